package tw.com.wellaria.lt20.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

import tw.com.wellaria.lt20.MainActivity;

/**
 * The Nordic DFU service that BleService.startDfu starts to upload the firmware zip. Its
 * notification opens MainActivity.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
