/*
 * Lets the user choose a firmware file and start a DFU upload, then tracks that upload in
 * DeviceModel and on screen. The FileDialog callback fills firmware and enables Start. Start sets
 * canUpgrade and passes the file to BleService. A progress listener is registered in
 * onActivityCreated and removed in onDestroy. It sets deviceState to DFU_UPGRADING on start,
 * updates the bar and percent text, and on completion or error resets the state through onDfuEnd
 * and posts the matching event.
 */
package tw.com.wellaria.lt20.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.EventBus;

import tw.com.wellaria.lt20.DeviceModel;
import tw.com.wellaria.lt20.MainActivity;
import tw.com.wellaria.lt20.R;
import tw.com.wellaria.lt20.bluetooth.BleService;
import tw.com.wellaria.lt20.dialog.FileDialog;
import tw.com.wellaria.lt20.event.DfuCompleteEvent;
import tw.com.wellaria.lt20.event.DfuFailEvent;
import tw.com.wellaria.lt20.event.DfuStartEvent;

/**
 * Firmware upgrade page: picks the firmware zip with a FileDialog and, on Start, has BleService
 * bring the connected device into DFU mode. It follows the DFU service's progress for as long as
 * it lives; completion or failure puts the device state back and MainActivity shows the menu.
 */
public class UpgradeFragment extends MyFragment
{
    private TextView file;
    private Button start;
    private ProgressBar progress;
    private TextView percent;
    /**
     * Stays null until a file is selected in the dialog. Start passes whatever it holds to
     * enterDfuMode.
     */
    private File firmware;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_upgrade, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        file = getView().findViewById(R.id.upgrade_file);
        start = getView().findViewById(R.id.upgrade_start);
        progress = getView().findViewById(R.id.upgrade_progress);
        percent = getView().findViewById(R.id.upgrade_percent);
        file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileDialog();
            }
        });
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BleService service = ((MainActivity) getActivity()).bleService;
                // Without a service, or with a disconnected one, the click does nothing and
                // canUpgrade is left unchanged.
                if (service != null && service.isConnected()) {
                    // canUpgrade is set before enterDfuMode is called, and onDfuEnd clears it
                    // again when the upload completes or fails.
                    DeviceModel.getInstance().canUpgrade = true;
                    service.enterDfuMode(firmware);
                }
            }
        });
        // Registered with the activity, so DFU progress reaches this fragment. onDestroy
        // unregisters this same listener instance, which is why it is kept in a field.
        DfuServiceListenerHelper.registerProgressListener(getActivity(), dfuProgressListener);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        DfuServiceListenerHelper.unregisterProgressListener(getActivity(), dfuProgressListener);
    }

    private void showFileDialog()
    {
        final FileDialog dialog = new FileDialog();
        dialog.setCallback(new FileDialog.FileDialogCallback() {
            @Override
            public void onSelect(File selected) {
                // Selecting a file stores it, shows only its name, enables Start and closes the
                // dialog. onConfirm and onCancel do nothing.
                firmware = selected;
                file.setText(selected.getName());
                start.setEnabled(true);
                dialog.dismiss();
            }

            @Override
            public void onConfirm(String path) {
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show(getFragmentManager(), "File");
    }

    /**
     * Puts the device state back after the upload ended and tells MainActivity with the event.
     */
    private void onDfuEnd(Object event)
    {
        DeviceModel.getInstance().deviceState = DeviceModel.DeviceState.NORMAL;
        DeviceModel.getInstance().canUpgrade = false;
        // The service can be absent, so the scan stop is requested only when it exists. The state
        // reset and the event post happen either way.
        BleService service = ((MainActivity) getActivity()).bleService;
        if (service != null)
            service.SetStopScan(true);
        EventBus.getDefault().post(event);
    }

    private DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            // The state is set before DfuStartEvent is posted, so it is already DFU_UPGRADING when
            // the event goes out.
            DeviceModel.getInstance().deviceState = DeviceModel.DeviceState.DFU_UPGRADING;
            EventBus.getDefault().post(new DfuStartEvent());
        }

        @Override
        public void onProgressChanged(String deviceAddress, int value, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // value is the percent reported by the DFU listener. For a value of 42, the bar is set
            // to 42 and the label reads 42%.
            progress.setProgress(value);
            percent.setText(value + "%");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            onDfuEnd(new DfuCompleteEvent());
        }

        // Every error, whatever its code or type, ends the same way as completion, except that
        // DfuFailEvent is posted instead.
        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            onDfuEnd(new DfuFailEvent());
        }
    };
}
