package tw.com.wellaria.lt20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.wellaria.lt20.dfu.DfuService;

/** Firmware upgrade. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private static final String DFU_ADDRESS = "AA:BB:CC:DD:EE:F1";

    private String text(Harness h, int id) {
        return ((TextView) h.main.findViewById(id)).getText().toString();
    }

    /** Connects and opens the upgrade page. */
    private Harness open() throws Exception {
        Harness h = new Harness(Harness.FW);
        h.connect();
        h.click(R.id.menu_upgrade);
        return h;
    }

    /** Sends what the DFU library's service broadcasts. */
    private void broadcast(Harness h, String action, int data) {
        Intent intent = new Intent(action).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, DFU_ADDRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, data)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_DFU_REMOTE);
        LocalBroadcastManager.getInstance(h.app).sendBroadcast(intent);
        h.idle(0);
    }

    /** The page shows the progress; the end puts the state back and shows the menu. */
    private void assertEndsOnTheMenu(Harness h, String action, int data) {
        broadcast(h, DfuBaseService.BROADCAST_PROGRESS, 0);
        assertEquals(DeviceModel.DeviceState.DFU_UPGRADING, DeviceModel.getInstance().deviceState);
        broadcast(h, DfuBaseService.BROADCAST_PROGRESS, 42);
        assertEquals("42%", text(h, R.id.upgrade_percent));
        DeviceModel.getInstance().canUpgrade = true;
        broadcast(h, action, data);
        assertEquals(DeviceModel.DeviceState.NORMAL, DeviceModel.getInstance().deviceState);
        assertFalse(DeviceModel.getInstance().canUpgrade);
        assertTrue(h.main.findViewById(R.id.menu_upgrade).isShown());
        assertEquals("Menu", text(h, R.id.toolbar_title));
    }

    @Test
    public void startEntersDfuAndStartsTheDfuServiceOnTheTarget() throws Exception {
        File zip = new File(Harness.downloads(), "fw.zip");
        Files.write(zip.toPath(), new byte[] {'P', 'K', 3, 4});
        Harness h = open();
        h.click(R.id.upgrade_file);
        h.pickRow("File", R.id.dialog_file_list, 0);
        assertEquals("fw.zip", text(h, R.id.upgrade_file));
        assertTrue(h.main.findViewById(R.id.upgrade_start).isEnabled());
        h.click(R.id.upgrade_start);
        Intent[] started = new Intent[1];
        h.await("the DFU service", () -> (started[0] = shadowOf(h.app).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(DfuService.class.getName()));
        assertTrue(h.tracker.received.contains("AAT1 EnterDFU\r\n"));
        assertEquals(DFU_ADDRESS, started[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(zip.getAbsolutePath(), started[0].getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    }

    @Test
    public void completionReturnsToTheMenu() throws Exception {
        assertEndsOnTheMenu(open(), DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
    }

    @Test
    public void failureReturnsToTheMenu() throws Exception {
        assertEndsOnTheMenu(open(), DfuBaseService.BROADCAST_ERROR, 4096);
    }
}
