package tw.com.wellaria.lt20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GPS, operation mode, Wi-Fi / BLE white list, other settings, battery, save prompt. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
    private Harness ready(String firmware) throws Exception {
        Harness h = new Harness(firmware);
        h.connect();
        h.await("the last setting", () -> DeviceModel.getInstance().getOtherSetting() != null);
        h.idle(0);
        return h;
    }

    /** Applies the page, confirms, and waits until the device holds the value. */
    private void apply(Harness h, int applyId, String key, String value) {
        assertTrue(h.main.findViewById(applyId).isEnabled());
        h.click(applyId);
        h.confirm("apply");
        h.await(key + " on the device", () -> value.equals(h.tracker.settings.get(key)));
        assertNotNull(h.dialog("apply"));
    }

    private void answer(Harness h, int button) {
        h.inDialog("apply", button).performClick();
        h.idle(0);
    }

    @Test
    public void gpsAppliesAndReadsBack() throws Exception {
        Harness h = ready(Harness.FW);
        h.click(R.id.menu_gps);
        h.click(R.id.gps_c1_edit);
        h.enter("OperatorEditDialog", "120");
        apply(h, R.id.gps_apply, "C1", "120");
        h.await("the read back", () -> DeviceModel.getInstance().getGps().c1 == 120);
        assertTrue(h.tracker.received.contains("GSC,L2(C0=1,C1=120,C2=30)"));
        answer(h, R.id.dialog_option_positive);
        assertTrue(h.main.bleService.isConnected());
    }

    @Test
    public void operationModeAppliesMotion() throws Exception {
        Harness h = ready(Harness.FW);
        h.click(R.id.menu_operation_mode);
        ((Spinner) h.main.findViewById(R.id.operaion_mode_o4_edit)).setSelection(1);
        h.idle(0);
        h.click(R.id.operaion_mode_rh);
        h.click(R.id.operaion_mode_r0);
        h.enter("OperatorEditDialog", "1800");
        apply(h, R.id.operaion_mode_apply, "R0", "1800");
        assertEquals("4", h.tracker.settings.get("O4"));
        assertEquals("1", h.tracker.settings.get("RH"));
        h.await("the read back", () -> DeviceModel.getInstance().getOperationMode().r0 == 1800);
    }

    @Test
    public void whiteListAppliesOnType3() throws Exception {
        Harness h = ready(Harness.FW_TYPE3);
        h.await("the beacon list", () -> DeviceModel.getInstance().getWifiWhiteList() != null
                && "0".equals(DeviceModel.getInstance().getWifiWhiteList().b2));
        h.click(R.id.menu_wifi_white_list);
        h.click(R.id.ble_setting_o2);
        h.click(R.id.ble_setting_b0);
        h.enter("EditDialog", "a1b2");
        h.click(R.id.ble_setting_w0);
        h.enter("EditDialog", "AP1");
        apply(h, R.id.ble_setting_apply, "W0", "AP1");
        assertEquals("A1B2", h.tracker.settings.get("B0"));
        assertEquals("1", h.tracker.settings.get("O2"));
        h.await("the read back", () -> "AP1".equals(DeviceModel.getInstance().getWifiWhiteList().w0));
    }

    @Test
    public void otherSettingsApplyReedSwitchOnType3() throws Exception {
        Harness h = ready(Harness.FW_TYPE3);
        h.click(R.id.menu_other_mode);
        h.click(R.id.other_setting_o1);
        h.enter("OperatorEditDialog", "20");
        h.click(R.id.other_setting_rs);
        h.click(R.id.other_setting_rt);
        h.enter("OperatorEditDialog", "5000");
        apply(h, R.id.other_setting_apply, "RT", "5000");
        assertTrue(h.tracker.received.contains("GSC,L2(O0=0,O1=20,Gt=10,RS=1,RT=5000)"));
        h.await("the read back", () -> DeviceModel.getInstance().getOtherSetting().rt == 5000);
    }

    @Test
    public void batteryPageReturnsToTheMenu() throws Exception {
        Harness h = ready(Harness.FW);
        h.click(R.id.menu_battery);
        assertEquals("Battery", ((TextView) h.main.findViewById(R.id.toolbar_title)).getText().toString());
        assertFalse(h.main.findViewById(R.id.menu_lora_wan).isShown());
        h.click(R.id.toolbar_back);
        assertTrue(h.main.findViewById(R.id.menu_lora_wan).isShown());
    }

    @Test
    public void saveResetsAndDisconnects() throws Exception {
        Harness h = ready(Harness.FW);
        h.click(R.id.menu_gps);
        h.click(R.id.gps_c0);
        apply(h, R.id.gps_apply, "C0", "0");
        answer(h, R.id.dialog_option_negative);
        h.await("the link to drop", () -> !h.main.bleService.isConnected());
        assertTrue(h.tracker.received.contains("GSC,LH"));
        assertFalse(h.main.findViewById(R.id.menu_lora_wan).isEnabled());
    }
}
