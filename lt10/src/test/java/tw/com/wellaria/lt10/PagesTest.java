/*
 * Drives the GPS, operation mode and other settings pages through their Apply buttons. Each test
 * checks the exact commands the tracker received, the settings it stored and, where awaited, the
 * read-back in DeviceModel. The GPS and operation mode tests end on the apply dialog: one keeps
 * the link, the other saves, which sends GSC,LH and disconnects. The battery test only checks the
 * toolbar and title on the way into the page and back out.
 */
package tw.com.wellaria.lt10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GPS, operation mode, other settings, battery, save prompt. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /** Confirms Apply and gives what the stand-in took then (count commands). */
    private List<String> apply(Harness h, int applyId, int count) {
        // Taking the count before the click means only commands caused by this Apply are returned.
        // After the confirm the scan button is visible again and the apply dialog is still open
        // for the caller.
        int from = h.tracker.received.size();
        h.click(applyId);
        h.confirm("apply");
        assertTrue(h.main.findViewById(R.id.toolbar_scan).isShown());
        assertTrue(h.dialog("apply").getDialog().isShowing());
        return h.sent(from, count);
    }

    @Test
    public void gpsApplySendsReadsBackAndContinueKeepsTheLink() throws Exception {
        Harness h = new Harness(Harness.FW);
        h.ready();
        h.click(R.id.menu_gps);
        assertEquals("60", ((TextView) h.on(R.id.gps_c1_edit)).getText().toString());
        h.click(R.id.gps_c1_edit);
        h.enter("120");
        h.click(R.id.gps_c0);
        // The first write carries C1 with C2 and CD, the second carries C0 (now toggled to 0) with
        // C1 and C2, and then one L1 reads CD, C0, C1 and C2 back.
        assertEquals(List.of("GSC,L2(C1=120,C2=30,CD=1)", "GSC,L2(C0=0,C1=120,C2=30)", "GSC,L1(CD,C0,C1,C2)"),
                apply(h, R.id.gps_apply, 3));
        assertEquals("120", h.tracker.settings.get("C1"));
        assertEquals("0", h.tracker.settings.get("C0"));
        // Waits until the read-back has reached DeviceModel, so the page holds the new C1 before
        // the dialog is answered.
        h.await("the read-back", () -> DeviceModel.getInstance().getGps().c1 == 120);
        // The positive button here leaves the link up, unlike confirm in the next test, which ends
        // in GSC,LH and a disconnect.
        h.inDialog("apply", R.id.dialog_option_positive).performClick();
        h.idle(1000);
        assertTrue(h.main.bleService.isConnected());
        assertEquals("Stop", ((TextView) h.main.findViewById(R.id.toolbar_scan)).getText().toString());
    }

    @Test
    public void operationModeApplyThenSaveResetsAndDisconnects() throws Exception {
        Harness h = new Harness(Harness.FW);
        h.ready();
        h.click(R.id.menu_operation_mode);
        ((Spinner) h.on(R.id.operaion_mode_o4_edit)).setSelection(1);
        h.idle(100);
        h.click(R.id.operaion_mode_r0);
        h.enter("7200");
        h.click(R.id.operaion_mode_rh);
        // Spinner position 1 is sent as O4=4. The 7200 entered for R0 also goes out as R1, and
        // P0=3600 goes along unedited.
        assertEquals(List.of("GSC,L2(O4=4,P0=3600,R0=7200,R1=7200,RH=1)", "GSC,L1(O4,P0,R0,R1,RH)"),
                apply(h, R.id.operaion_mode_apply, 2));
        assertEquals("4", h.tracker.settings.get("O4"));
        assertEquals("1", h.tracker.settings.get("RH"));
        h.await("the read-back", () -> DeviceModel.getInstance().getOperationMode().r0 == 7200);
        // Confirming the still-open apply dialog this time sends GSC,LH, after which the link
        // drops and the button reads Scan again.
        h.confirm("apply");
        h.awaitCommand("GSC,LH");
        assertFalse(h.main.bleService.isConnected());
        assertEquals("Scan", ((TextView) h.main.findViewById(R.id.toolbar_scan)).getText().toString());
    }

    @Test
    public void otherSettingsApplySendsO0O1GtReedSwitchAndZ6() throws Exception {
        Harness h = new Harness(Harness.FW);
        h.ready();
        h.click(R.id.menu_other_mode);
        h.click(R.id.other_setting_o0);
        h.click(R.id.other_setting_o1);
        h.enter("20");
        ((Spinner) h.on(R.id.other_setting_gt_edit)).setSelection(2);
        h.idle(100);
        h.click(R.id.other_setting_rs);
        h.click(R.id.other_setting_rt);
        h.enter("5000");
        h.click(R.id.other_setting_z6);
        // Z6 is written and read in its own pair after the O0 to RT group, and spinner position 2
        // becomes Gt=25.
        assertEquals(List.of("GSC,L2(O0=1,O1=20,Gt=25,RS=1,RT=5000)", "GSC,L1(O0,O1,Gt,RS,RT)", "GSC,L2(Z6=1)",
                "GSC,L1(Z6)"), apply(h, R.id.other_setting_apply, 4));
        assertEquals("25", h.tracker.settings.get("Gt"));
        assertEquals("1", h.tracker.settings.get("RS"));
        assertEquals("5000", h.tracker.settings.get("RT"));
        assertEquals("1", h.tracker.settings.get("Z6"));
    }

    @Test
    public void batteryPageOpensAndGoesBackToTheMenu() throws Exception {
        Harness h = new Harness(Harness.FW);
        h.connect();
        h.click(R.id.menu_battery);
        // On a sub page the scan button and the menu are hidden. Back restores both and the menu
        // title.
        assertFalse(h.main.findViewById(R.id.toolbar_scan).isShown());
        assertFalse(h.main.findViewById(R.id.menu_lora_wan).isShown());
        assertEquals(h.app.getString(R.string.menu_battery),
                ((TextView) h.main.findViewById(R.id.toolbar_title)).getText().toString());
        h.click(R.id.toolbar_back);
        assertTrue(h.main.findViewById(R.id.toolbar_scan).isShown());
        assertEquals(h.app.getString(R.string.toolbar_menu),
                ((TextView) h.main.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
