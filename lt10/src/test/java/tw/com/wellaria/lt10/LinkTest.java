/*
 * Each Harness-based test clears the DeviceModel and EventBus singletons, starts SplashActivity
 * then MainActivity with BleService bound, and drives the app against a Tracker through toolbar
 * clicks and dialogs. Results are checked on the Tracker's received command list, on DeviceModel
 * and on MainActivity's views. One test skips the Harness and passes frames from one LoraCoder
 * straight into another.
 */
package tw.com.wellaria.lt10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Tracker;
import tw.com.wellaria.lt10.bluetooth.LoraCoder;

/** Scan, connect, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * Reads from MainActivity's whole view tree, so it suits ids that exist only once, such as the
     * toolbar and menu fields.
     */
    private String text(Harness h, int id) {
        return ((TextView) h.main.findViewById(id)).getText().toString();
    }

    @Test
    public void scanListsOnlyTheTrackerAndCancelStops() throws Exception {
        Harness h = new Harness(Harness.FW);
        // A second advertiser with another name and an empty firmware string, so the list can be
        // checked to leave it out.
        Tracker other = new Tracker(h.app, "Phone", "11:22:33:44:55:60", "");
        h.click(R.id.toolbar_scan);
        h.tracker.advertise(false);
        other.advertise(false);
        RecyclerView list = (RecyclerView) h.inDialog("scan", R.id.dialog_scan_list);
        ScanListAdapter adapter = (ScanListAdapter) list.getAdapter();
        // The row name joins the advertised name and the address without colons: "LT-10" plus "@"
        // plus "AABBCCDDEEF0".
        assertEquals("LT-10@AABBCCDDEEF0", adapter.getDevice(0).getName());
        // No second row, so the "Phone" advertiser was filtered out.
        assertNull(adapter.getDevice(1));
        h.inDialog("scan", R.id.dialog_scan_cancel).performClick();
        h.idle(0);
        assertNull(h.dialog("scan"));
        // No scan callbacks left on the shadow LE scanner, so cancelling the dialog also stopped
        // scanning.
        assertTrue(shadowOf(h.app.getSystemService(BluetoothManager.class).getAdapter()
                .getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectReadsTheSettingsAndUnlocksTheMenu() throws Exception {
        Harness h = new Harness(Harness.FW);
        h.connect();
        // connect() only waits for the battery value, so this waits longer for the other settings
        // to be read.
        h.await("the last setting", () -> DeviceModel.getInstance().getOtherSetting() != null);
        h.idle(0);
        assertEquals("87%", text(h, R.id.menu_battery_edit));
        assertEquals("70B3D57ED0000001", text(h, R.id.menu_mac_edit));
        assertEquals(Harness.FW, text(h, R.id.menu_fw_edit));
        assertEquals("Stop", text(h, R.id.toolbar_scan));
        assertTrue(h.main.findViewById(R.id.menu_lora_wan).isEnabled());
        assertEquals(60, DeviceModel.getInstance().getGps().c1);
        assertEquals(3600, DeviceModel.getInstance().getOperationMode().p0);
        // Order of traffic: the StartBLE greeting, then the password the Tracker holds under Z5
        // (here 00000000), then the first settings read.
        assertTrue(h.tracker.received.get(0).startsWith("LT-10 StartBLE"));
        assertEquals("KEY=00000000", h.tracker.received.get(1));
        assertEquals("GSC,L1(O7)", h.tracker.received.get(2));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndKeepsTheDialog() throws Exception {
        Harness h = new Harness(Harness.FW);
        h.pickAndLogIn("12345678");
        // The refusal comes back asynchronously, so the test waits for the KEY command before
        // looking for the error line.
        h.await("the refusal", () -> h.tracker.received.contains("KEY=12345678"));
        h.await("the error line", () -> h.inDialog("PasswordDialog",
                R.id.dialog_password_error_message).getVisibility() == View.VISIBLE);
        // A second of idle time lets any delayed dismissal run before the dialog is checked as
        // still showing.
        h.idle(1000);
        assertTrue(h.dialog("PasswordDialog").getDialog().isShowing());
        assertEquals("Scan", text(h, R.id.toolbar_scan));
        // No LoraWan in DeviceModel means no settings were read after the refusal.
        assertNull(DeviceModel.getInstance().getLoraWan());
    }

    @Test
    public void aShortReplyAfterALongerOneIsDecodedAlone() {
        // One sink serves both coders: the first coder's frames land in frames, and decoded
        // non-empty strings land in replies.
        List<byte[]> frames = new ArrayList<>();
        List<String> replies = new ArrayList<>();
        LoraCoder.LocaCoderCallback sink = new LoraCoder.LocaCoderCallback() {
            public void onEncode(byte[] b) { frames.add(b); }
            public void onEncodeEnd() { }
            public void onDecode(String data) { if (!data.isEmpty()) replies.add(data); }
        };
        LoraCoder device = new LoraCoder(sink);
        device.sendLoRa("DevEui=70B3D57ED0000001");
        device.sendLoRa("A6=3");
        LoraCoder app = new LoraCoder(sink);
        // Iterates over a copy, so the loop stays fixed even if decoding calls onEncode and adds
        // to the same list.
        for (byte[] frame : new ArrayList<>(frames)) app.receiveLoRa(frame);
        // "A6=3" is shorter than the first reply, so any bytes left over from it would corrupt the
        // second decode.
        assertEquals(List.of("DevEui=70B3D57ED0000001", "A6=3"), replies);
    }

    @Test
    public void stopDropsTheLinkAndLocksTheMenu() throws Exception {
        Harness h = new Harness(Harness.FW);
        h.connect();
        // While connected the toolbar button reads "Stop", so a click asks to disconnect through
        // the "disconnect" dialog.
        h.click(R.id.toolbar_scan);
        h.confirm("disconnect");
        assertFalse(h.main.bleService.isConnected());
        assertEquals("Scan", text(h, R.id.toolbar_scan));
        assertEquals("", text(h, R.id.menu_battery_edit));
        assertFalse(h.main.findViewById(R.id.menu_lora_wan).isEnabled());
    }
}
