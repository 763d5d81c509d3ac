/*
 * Drives restore, reset and the hidden log dump from the menu page through Harness, checking the
 * commands the Tracker receives. Restore and reset both end disconnected with the menu locked, as
 * assertLocked checks. The dump test taps back ten times, saves into Downloads, compares the file
 * with the Tracker's log and follows the share chooser.
 */
package tw.com.wellaria.lt10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Restore, reset and log dump from the menu page. */
@RunWith(RobolectricTestRunner.class)
public class MenuActionTest {
    /**
     * Shared end state after restore or reset: the service is disconnected, the toolbar reads
     * "Scan" and the LoRaWAN entry is disabled.
     */
    private void assertLocked(Harness h) {
        assertFalse(h.main.bleService.isConnected());
        assertEquals("Scan", ((TextView) h.main.findViewById(R.id.toolbar_scan)).getText().toString());
        assertFalse(h.main.findViewById(R.id.menu_lora_wan).isEnabled());
    }

    @Test
    public void restoreBringsBackTheDefaultsAndDisconnects() throws Exception {
        Harness h = new Harness(Harness.FW);
        h.connect();
        // C1 is changed on the Tracker first, so the later wait for "60" shows that restore put
        // the default back.
        h.tracker.settings.put("C1", "99");
        h.click(R.id.menu_button_restore);
        h.confirm("restore");
        h.await("the restore", () -> h.tracker.received.contains("AAT1 Restore\r\n"));
        h.await("the defaults", () -> "60".equals(h.tracker.settings.get("C1")));
        // Restore also sends "GSC,LA" alongside "AAT1 Restore".
        assertTrue(h.tracker.received.contains("GSC,LA"));
        assertLocked(h);
    }

    @Test
    public void resetResetsTheDeviceAndDisconnects() throws Exception {
        Harness h = new Harness(Harness.FW);
        h.connect();
        h.click(R.id.menu_button_reset);
        h.confirm("reset");
        h.await("the reset", () -> h.tracker.received.contains("GSC,LH"));
        assertLocked(h);
    }

    @Test
    public void tenQuickTapsDumpTheLogAndShareTheFile() throws Exception {
        Harness h = new Harness(Harness.FW);
        h.connect();
        File folder = h.downloads();
        // A file in Downloads gives the file dialog a row 0 to tap.
        assertTrue(new File(folder, "notes.txt").createNewFile());
        // The ten taps come with no clock advance between them, counting as quick taps.
        for (int i = 0; i < 10; i++) h.click(R.id.toolbar_back);
        h.confirm("dump log");
        // tapping a file keeps its folder as the one to save in
        h.pickRow("File", R.id.dialog_file_list, 0);
        h.inDialog("File", R.id.dialog_confirm).performClick();
        h.idle(0);
        h.await("the saved dialog", () -> h.dialog("OptionDialog") != null);
        assertTrue(h.tracker.received.contains("AAT1 DumpLog\r\n"));
        // Name pattern: eight digits, a dash, six digits, a dash, the address without colons, then
        // ".txt", and exactly one file must match.
        File[] files = folder.listFiles((d, n) -> n.matches("\\d{8}-\\d{6}-AABBCCDDEEF0\\.txt"));
        assertEquals(1, files.length);
        // The saved content must equal the Tracker's log pieces joined in order.
        assertEquals(String.join("", h.tracker.log), new String(Files.readAllBytes(files[0].toPath())));
        // Confirming the saved dialog starts a chooser that wraps an ACTION_SEND carrying a
        // content Uri from the app's file provider.
        h.confirm("OptionDialog");
        Intent chooser = shadowOf(h.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("tw.com.wellaria.lt10.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(files[0].getName()));
    }

    @Test
    public void slowOrTooFewTapsOpenNothing() throws Exception {
        Harness h = new Harness(Harness.FW);
        // Nine taps, a 2100 ms pause, then one more tap; neither run reaches ten quick taps, so no
        // dump dialog appears.
        for (int i = 0; i < 9; i++) h.click(R.id.toolbar_back);
        h.idle(2100);
        h.click(R.id.toolbar_back);
        assertNull(h.dialog("dump log"));
    }
}
