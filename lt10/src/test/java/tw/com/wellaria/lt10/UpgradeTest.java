/*
 * Covers the upgrade page: picking a zip through the file dialog, and starting the upgrade, which
 * sends EnterDFU over the link and then starts DfuService at DFU_ADDRESS. It also checks how the
 * page reacts to the DFU library's progress and error broadcasts. Broadcasts are faked by sending
 * the library's own intents locally. Both ending paths must restore DeviceState NORMAL, clear
 * canUpgrade and show the menu.
 */
package tw.com.wellaria.lt10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import no.nordicsemi.android.dfu.DfuBaseService;
import tw.com.wellaria.lt10.dfu.DfuService;

/** Firmware upgrade: the page, the way into DFU and the page's handling of its end. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Used both in the faked broadcasts and as the address the started DFU service must carry.
     */
    private static final String DFU_ADDRESS = "AA:BB:CC:DD:EE:F1";

    private String text(Harness h, int id) {
        return ((TextView) h.main.findViewById(id)).getText().toString();
    }

    /** Sends the DFU library's broadcast, as its service does. */
    private void dfu(Harness h, String action, int data) {
        LocalBroadcastManager.getInstance(h.app).sendBroadcast(new Intent(action)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, DFU_ADDRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, data));
        // LocalBroadcastManager delivers through the main looper, so idling lets the queued
        // delivery reach the page before the caller asserts.
        h.idle(0);
    }

    /** Connects, opens the upgrade page and shows an upload under way at 42%. */
    private Harness uploading() throws Exception {
        Harness h = new Harness(Harness.FW);
        h.connect();
        h.click(R.id.menu_upgrade);
        // canUpgrade is set directly so that assertBackOnTheMenu can show the ending clears it.
        // Progress 0 then 42 moves the state to DFU_UPGRADING.
        DeviceModel.getInstance().canUpgrade = true;
        dfu(h, DfuBaseService.BROADCAST_PROGRESS, 0);
        dfu(h, DfuBaseService.BROADCAST_PROGRESS, 42);
        assertEquals(DeviceModel.DeviceState.DFU_UPGRADING, DeviceModel.getInstance().deviceState);
        assertEquals("42%", text(h, R.id.upgrade_percent));
        assertEquals(42, ((ProgressBar) h.main.findViewById(R.id.upgrade_progress)).getProgress());
        return h;
    }

    private void assertBackOnTheMenu(Harness h) {
        assertEquals(DeviceModel.DeviceState.NORMAL, DeviceModel.getInstance().deviceState);
        assertFalse(DeviceModel.getInstance().canUpgrade);
        assertTrue(h.main.findViewById(R.id.menu_lora_wan).isShown());
        assertFalse(h.main.findViewById(R.id.upgrade_start).isShown());
    }

    @Test
    public void startEntersDfuAndStartsTheDfuServiceAtTheTarget() throws Exception {
        Harness h = new Harness(Harness.FW);
        File zip = new File(h.downloads(), "fw.zip");
        try (FileOutputStream out = new FileOutputStream(zip)) {
            // Only the name and presence of this four-byte file matter here: the picker selects it
            // and its path is checked in the started intent.
            out.write(new byte[] {'P', 'K', 3, 4});
        }
        assertTrue(new File(h.downloads(), "empty").mkdir());
        h.connect();
        h.click(R.id.menu_upgrade);
        h.click(R.id.upgrade_file);
        // into the empty folder and back up through its ".." row
        h.pickRow("File", R.id.dialog_file_list, 0);
        h.pickRow("File", R.id.dialog_file_list, 0);
        // Back at the root, folders come before files, so row 1 is fw.zip.
        h.pickRow("File", R.id.dialog_file_list, 1);
        assertEquals("fw.zip", text(h, R.id.upgrade_file));
        assertTrue(h.main.findViewById(R.id.upgrade_start).isEnabled());
        // Clearing first means the next started service is the one the Start click caused.
        shadowOf(h.app).clearStartedServices();
        h.click(R.id.upgrade_start);
        h.await("the DFU service", () -> shadowOf(h.app).peekNextStartedService() != null);
        // EnterDFU must have reached the tracker by the time the DFU service starts.
        assertTrue(h.tracker.received.contains("AAT1 EnterDFU\r\n"));
        Intent started = shadowOf(h.app).getNextStartedService();
        assertEquals(DfuService.class.getName(), started.getComponent().getClassName());
        assertEquals(DFU_ADDRESS, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(zip.getAbsolutePath(), started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    }

    @Test
    public void completionReturnsToTheMenu() throws Exception {
        Harness h = uploading();
        // Completion is signalled as a progress broadcast carrying PROGRESS_COMPLETED, not as a
        // separate action.
        dfu(h, DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
        assertBackOnTheMenu(h);
    }

    @Test
    public void failureReturnsToTheMenu() throws Exception {
        Harness h = uploading();
        // A lost-progress error must end the same way as completion.
        dfu(h, DfuBaseService.BROADCAST_ERROR, DfuBaseService.ERROR_PROGRESS_LOST);
        assertBackOnTheMenu(h);
    }
}
