/*
 * Checks the specific page. A new password goes out as Z5 and is read back, followed by GSC,LH and
 * a disconnect. Whether the power-off button is enabled depends on the firmware string given to
 * Harness.
 */
package tw.com.wellaria.lt10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Specific page: device password, power off by firmware date. */
@RunWith(RobolectricTestRunner.class)
public class SpecificTest {
    @Test
    public void newPasswordReachesTheDeviceThenResetAndDisconnect() throws Exception {
        Harness h = new Harness(Harness.FW);
        h.ready();
        h.click(R.id.menu_specific);
        assertTrue(h.on(R.id.power_off_apply).isEnabled());
        // With Harness.FW, power off starts enabled and password Apply starts disabled. The text
        // set below is what the click then sends.
        assertFalse(h.on(R.id.password_apply).isEnabled());
        ((TextView) h.on(R.id.other_setting_z5_edit)).setText("12345678");
        h.click(R.id.password_apply);
        h.confirm("apply");
        h.awaitCommand("GSC,LH");
        // Only the last three commands are compared, so anything sent earlier in the session does
        // not affect the result.
        int n = h.tracker.received.size();
        assertEquals(java.util.List.of("GSC,L2(Z5=12345678)", "GSC,L1(Z5)", "GSC,LH"),
                h.tracker.received.subList(n - 3, n));
        assertEquals("12345678", h.tracker.settings.get("Z5"));
        h.idle(500);
        assertFalse(h.main.bleService.isConnected());
        assertEquals("Scan", ((TextView) h.main.findViewById(R.id.toolbar_scan)).getText().toString());
    }

    @Test
    public void powerOffStaysDisabledForFirmwareOf2301010() throws Exception {
        Harness h = new Harness("LT10-V1-8C-2301010");
        h.ready();
        h.click(R.id.menu_specific);
        assertFalse(h.on(R.id.power_off_apply).isEnabled());
    }
}
