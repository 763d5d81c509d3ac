/*
 * Runs the restore and reset menu actions against a connected tracker. It checks the commands each
 * one sends, and that the app ends up disconnected with the menu locked.
 */
package tw.com.wellaria.lt20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Restore, reset. */
@RunWith(RobolectricTestRunner.class)
public class MenuActionTest {
    /**
     * Shared end state of both actions: the link is down, the button reads Scan and the menu is
     * locked.
     */
    private void assertMenuReset(Harness h) {
        assertFalse(h.main.bleService.isConnected());
        assertEquals("Scan", ((TextView) h.main.findViewById(R.id.toolbar_scan)).getText().toString());
        assertFalse(h.main.findViewById(R.id.menu_gps).isEnabled());
    }

    @Test
    public void restoreSendsTheRestoreCommandsAndDisconnects() throws Exception {
        Harness h = new Harness(Harness.FW);
        h.connect();
        // C1 is changed on the tracker first, so the restore back to 60 can be seen.
        h.tracker.settings.put("C1", "5");
        h.click(R.id.menu_button_restore);
        h.confirm("restore");
        h.await("the restore", () -> h.tracker.received.contains("AAT1 Restore\r\n"));
        assertTrue(h.tracker.received.contains("GSC,LA"));
        // Waits until the tracker's C1 is back at 60.
        h.await("the defaults", () -> "60".equals(h.tracker.settings.get("C1")));
        assertMenuReset(h);
    }

    @Test
    public void resetResetsTheDeviceAndDisconnects() throws Exception {
        Harness h = new Harness(Harness.FW);
        h.connect();
        h.click(R.id.menu_button_reset);
        h.confirm("reset");
        h.await("the reset", () -> h.tracker.received.contains("GSC,LH"));
        assertMenuReset(h);
    }
}
