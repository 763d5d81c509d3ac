package tw.com.wellaria.lt20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Tracker;
import tw.com.wellaria.lt20.bluetooth.LoraCoder;

/** Scan, connect, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * Reads the visible text of a view in the main activity; most of the checks below compare
     * these strings.
     */
    private String text(Harness h, int id) {
        return ((TextView) h.main.findViewById(id)).getText().toString();
    }

    @Test
    public void scanListsOnlyTheTrackerAndCancelStops() throws Exception {
        Harness h = new Harness(Harness.FW);
        // A second advertiser with another name and no firmware, so the test can show that only
        // the tracker gets into the list.
        Tracker other = new Tracker(h.app, "Phone", "11:22:33:44:55:60", "");
        h.click(R.id.toolbar_scan);
        h.tracker.advertise(false);
        other.advertise(false);
        RecyclerView list = (RecyclerView) h.inDialog("scan", R.id.dialog_scan_list);
        ScanListAdapter adapter = (ScanListAdapter) list.getAdapter();
        // The row name is the advertised name joined to the address without its colons.
        assertEquals("LT-20@AABBCCDDEEF0", adapter.getDevice(0).getName());
        // Past the last row the adapter returns null, so the other advertiser was filtered out
        // rather than listed.
        assertNull(adapter.getDevice(1));
        h.inDialog("scan", R.id.dialog_scan_cancel).performClick();
        h.idle(0);
        assertNull(h.dialog("scan"));
        // Cancel must also end the LE scan, so the shadow scanner is left with no callbacks.
        assertTrue(shadowOf(h.app.getSystemService(BluetoothManager.class).getAdapter()
                .getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void scanListKeepsItsDevicesAfterTheDialogIsClosedWithBackAndReopened() throws Exception {
        Harness h = new Harness(Harness.FW);
        h.click(R.id.toolbar_scan);
        // cancel() closes the dialog as the back key would, not through its cancel button; the 5 s
        // idle lets any pending scan work run.
        h.dialog("scan").getDialog().cancel();
        h.idle(5000);
        h.click(R.id.toolbar_scan);
        h.tracker.advertise(false);
        h.idle(5000);
        RecyclerView list = (RecyclerView) h.inDialog("scan", R.id.dialog_scan_list);
        // After the reopen, the tracker's advertisement still reaches the list.
        assertNotNull(((ScanListAdapter) list.getAdapter()).getDevice(0));
    }

    @Test
    public void aDeviceWithoutANameIsTakenAsInDfuModeAndOffersOnlyTheUpgrade() throws Exception {
        Harness h = new Harness(Harness.FW);
        h.click(R.id.toolbar_scan);
        h.tracker.advertise(false);
        h.idle(0);
        BluetoothAdapter adapter = h.app.getSystemService(BluetoothManager.class).getAdapter();
        // The name is cleared after the advertisement but before the pick, so the connect sees a
        // device with no name.
        shadowOf(adapter.getRemoteDevice("AA:BB:CC:DD:EE:F0")).setName(null);
        h.pickRow("scan", R.id.dialog_scan_list, 0);
        h.await("the battery reading", () -> DeviceModel.getInstance().getBattery() >= 0);
        // Opening the upgrade page and coming back rebuilds the menu for the DFU state checked
        // below.
        h.click(R.id.menu_upgrade);
        h.click(R.id.toolbar_back);
        assertEquals(DeviceModel.DeviceState.TRANS_DFU, DeviceModel.getInstance().deviceState);
        assertTrue(h.main.findViewById(R.id.menu_upgrade).isEnabled());
        assertFalse(h.main.findViewById(R.id.menu_button_reset).isEnabled());
        assertFalse(h.main.findViewById(R.id.menu_lora_wan).isEnabled());
    }

    @Test
    public void decoderReadsUtf8TextAndOnlyTheCurrentMessage() {
        List<String> decoded = new ArrayList<>();
        // Only non-empty decoded strings are kept, so the list holds just the finished messages.
        LoraCoder coder = new LoraCoder(new LoraCoder.LocaCoderCallback() {
            public void onEncode(byte[] data) {
            }

            public void onEncodeEnd() {
            }

            public void onDecode(String data) {
                if (!data.isEmpty()) decoded.add(data);
            }
        });
        // Each frame starts with three header bytes, except the last frame, which starts with two
        // different ones.
        coder.receiveLoRa(frame("W0=ABCDEFGHIJKLM", 0xC0, 0x80, 1));
        coder.receiveLoRa(frame("A1=1", 0xC0, 0x80, 1));
        coder.receiveLoRa(frame("W0=Caf\u00e9", 0xC0, 0x80, 1));
        coder.receiveLoRa(frame("W3=0,W0=Stra\u00dfe,", 0xC0, 0x80, 2));
        coder.receiveLoRa(frame("W1=bat", 1, 0x20));
        // Each three-byte frame is decoded as a new message, and the UTF-8 letters come back
        // whole. The two-byte frame "W1=bat" is added onto the previous text, so it comes back as
        // one string.
        assertEquals(List.of("W0=ABCDEFGHIJKLM", "A1=1", "W0=Caf\u00e9", "W3=0,W0=Stra\u00dfe,W1=bat"), decoded);
    }

    /** A frame: its header bytes, then the text as UTF-8. */
    private static byte[] frame(String text, int... head) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // frame("A1=1", 0xC0, 0x80, 1), for example, gives 7 bytes: the three header bytes, then
        // the four text bytes; casting keeps the low 8 bits, so 0xC0 is stored as -64.
        byte[] frame = new byte[head.length + body.length];
        for (int i = 0; i < head.length; i++) frame[i] = (byte) head[i];
        System.arraycopy(body, 0, frame, head.length, body.length);
        return frame;
    }

    @Test
    public void connectReadsTheSettingsAndUnlocksTheMenu() throws Exception {
        Harness h = new Harness(Harness.FW);
        h.connect();
        // Battery shows up before the whole settings read finishes, so the test waits for the
        // other-setting group too.
        h.await("the last setting", () -> DeviceModel.getInstance().getOtherSetting() != null);
        h.idle(0);
        assertEquals("87%", text(h, R.id.menu_battery_edit));
        assertEquals("70B3D57ED0000001", text(h, R.id.menu_mac_edit));
        assertEquals(Harness.FW, text(h, R.id.menu_fw_edit));
        // While connected, the scan button reads Stop.
        assertEquals("Stop", text(h, R.id.toolbar_scan));
        assertTrue(h.main.findViewById(R.id.menu_lora_wan).isEnabled());
        assertEquals(60, DeviceModel.getInstance().getGps().c1);
        assertEquals(3600, DeviceModel.getInstance().getOperationMode().p0);
        // The first two lines the tracker received are the start line and the first settings
        // query, in that order.
        assertTrue(h.tracker.received.get(0).startsWith("LT-20 StartBLE"));
        assertEquals("GSC,L1(O7)", h.tracker.received.get(1));
    }

    @Test
    public void stopDropsTheLinkAndLocksTheMenu() throws Exception {
        Harness h = new Harness(Harness.FW);
        h.connect();
        // Pressing the button while it reads Stop asks to disconnect, and Harness.confirm answers
        // that prompt.
        h.click(R.id.toolbar_scan);
        h.confirm("disconnect");
        assertFalse(h.main.bleService.isConnected());
        assertEquals("Scan", text(h, R.id.toolbar_scan));
        // Disconnecting also clears the values shown in the menu.
        assertEquals("", text(h, R.id.menu_battery_edit));
        assertFalse(h.main.findViewById(R.id.menu_lora_wan).isEnabled());
    }
}
