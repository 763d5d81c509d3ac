/*
 * Tests the LoRaWAN page and the helpers it uses. On EU firmware the page shows the values read
 * from the tracker and checks edits in OperatorEditDialog. Apply stays disabled until a change is
 * made, then sends only the changed values followed by Save and Reset. Outside the EU the band and
 * duty-cycle controls are locked. Other tests cover the CommandGenerator diff, the hex checks of
 * the edit dialog, and LoraValueGenerator filling groups from bracketed replies and replies with
 * nested name:value pairs.
 */
package tw.com.wellaria.lt20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.wellaria.lt20.command.CommandGenerator;
import tw.com.wellaria.lt20.command.LoraValueGenerator;
import tw.com.wellaria.lt20.dialog.OperatorEditDialog;
import tw.com.wellaria.lt20.operator.LessEqual;
import tw.com.wellaria.lt20.settings.LoraWan;
import tw.com.wellaria.lt20.settings.LoraWanEu;
import tw.com.wellaria.lt20.settings.WifiWhiteList;

/** LoRaWAN page, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LoraWanTest {
    private String text(Harness h, int id) {
        return ((TextView) h.main.findViewById(id)).getText().toString();
    }

    @Test
    public void pageEditsAskAndAppliesOnlyTheChanges() throws Exception {
        // FW_EU has 'R' in its third part, which the app treats as an EU device.
        Harness h = new Harness(Harness.FW_EU);
        h.connect();
        h.await("the last setting", () -> DeviceModel.getInstance().getOtherSetting() != null);
        h.click(R.id.menu_lora_wan);
        assertEquals("3", text(h, R.id.lora_wan_a6_edit));
        assertEquals("26011B01", text(h, R.id.lora_wan_dev_addr_edit));
        assertTrue(((Switch) h.main.findViewById(R.id.lora_wan_a1)).isChecked());
        assertFalse(h.main.findViewById(R.id.lora_wan_apply).isEnabled());

        h.click(R.id.lora_wan_a6);
        // 9 is refused with a toast and the dialog stays open, so it is cancelled and the shown
        // value stays 3, leaving Apply disabled.
        h.enter("OperatorEditDialog", "9");
        assertEquals("Value out of range", ShadowToast.getTextOfLatestToast());
        h.inDialog("OperatorEditDialog", R.id.dialog_edit_cancel).performClick();
        h.idle(0);
        assertEquals("3", text(h, R.id.lora_wan_a6_edit));
        assertFalse(h.main.findViewById(R.id.lora_wan_apply).isEnabled());

        // Toggling D5 is the first real change, which enables Apply.
        h.click(R.id.lora_wan_d5);
        assertTrue(h.main.findViewById(R.id.lora_wan_apply).isEnabled());
        ((Spinner) h.main.findViewById(R.id.lora_wan_join_mode)).setSelection(1);
        h.idle(0);
        h.click(R.id.lora_wan_dev_addr);
        // Entered in lower case, the address is stored and sent as 26011B02.
        h.enter("OperatorEditDialog", "26011b02");

        ((Spinner) h.main.findViewById(R.id.lora_wan_tx_channel_edit)).setSelection(2);
        h.idle(0);
        // The channel's frequency comes from a read after the selection, so the test waits for it.
        h.await("channel 2", () -> text(h, R.id.lora_wan_tx_channel_freq_edit).equals("868500000"));
        // Set on the tracker before band 1 is picked, so that the read returns duty cycle 100 and
        // power 3.
        h.tracker.settings.put("Tx_Band1", "Band:1,DutyCycle:100,TxPower:3");
        ((Spinner) h.main.findViewById(R.id.lora_wan_tx_band_edit)).setSelection(1);
        h.idle(0);
        h.await("band 1", () -> text(h, R.id.lora_wan_tx_band_duty_cycle_edit).equals("100"));
        // The power spinner lands on position 3, matching TxPower:3.
        assertEquals(3, ((Spinner) h.main.findViewById(R.id.lora_wan_tx_power_edit)).getSelectedItemPosition());

        // Only the commands sent from this point on are compared, which leaves out those from the
        // connect.
        int before = h.tracker.received.size();
        h.click(R.id.lora_wan_apply);
        h.confirm("apply");
        h.await("the reset", () -> h.tracker.received.contains("AAT1 Reset\r\n"));
        // Only the three edits are sent, in this order, before Save and Reset; picking a channel
        // or band adds no command.
        assertEquals(List.of("GSC,L2(D5=1)", "AAT2 JoinMode=1\r\n",
                "AAT2 DevAddr=26011B02\r\n", "AAT1 Save\r\n", "AAT1 Reset\r\n"),
                h.tracker.received.subList(before, h.tracker.received.size()));
        assertEquals("1", h.tracker.settings.get("D5"));
        assertEquals("1", h.tracker.settings.get("JoinMode"));
        assertEquals("26011B02", h.tracker.settings.get("DevAddr"));
    }

    @Test
    public void dutyCycleOfTheBandIsLockedOutsideTheEu() throws Exception {
        // FW has no 'R', so the band controls stay disabled.
        Harness h = new Harness(Harness.FW);
        h.connect();
        h.await("the last setting", () -> DeviceModel.getInstance().getOtherSetting() != null);
        h.click(R.id.menu_lora_wan);
        assertFalse(h.main.findViewById(R.id.lora_wan_tx_band_edit).isEnabled());
        assertFalse(h.main.findViewById(R.id.lora_wan_tx_band_duty_cycle_edit).isEnabled());
    }

    @Test
    public void diffSendsTheChangedChannelWhole() throws Exception {
        LoraWan old = new LoraWanEu();
        LoraWan edited = old.clone();
        // Only the frequency changes, yet the whole channel line is sent, with the other fields
        // taken from the LoraWanEu defaults.
        edited.txChannel.freq = 868500000;
        CommandGenerator generator = new CommandGenerator();
        generator.generateLoraWanCommand(old, edited);
        assertEquals(List.of("AAT2 Tx_Channel=0,868500000,30,1,0\r\n", "AAT1 Save\r\n", "AAT1 Reset\r\n"),
                generator.getCommandList());
    }

    @Test
    public void hexDialogChecksLengthThenRangeAndBeaconIdsNeedEvenLength() throws Exception {
        Harness h = new Harness(Harness.FW);
        String[] entered = {null};
        OperatorEditDialog dialog = OperatorEditDialog.createEditDialog("DevAddr", "26011B01",
                "00000001", "FFFFFFFF", v -> entered[0] = v);
        dialog.setBase(OperatorEditDialog.Base.HEX);
        dialog.show(h.main.getSupportFragmentManager(), "hex");
        h.idle(0);
        // Seven digits against an eight-digit value fail on length before the range is checked.
        h.enter("hex", "1234567");
        assertEquals("Wrong length", ShadowToast.getTextOfLatestToast());
        // The right length, but below the minimum of 00000001.
        h.enter("hex", "00000000");
        assertEquals("Value out of range", ShadowToast.getTextOfLatestToast());
        // Neither refused entry reached the callback.
        assertNull(entered[0]);

        // No minimum and LessEqual against MAX_BEACON_ID, with the mod-2 length condition set, so
        // an odd number of digits is refused.
        dialog = OperatorEditDialog.createEditDialog("Beacon", "", null, WifiWhiteList.MAX_BEACON_ID,
                v -> entered[0] = v);
        dialog.setBase(OperatorEditDialog.Base.HEX);
        dialog.setOperator(new LessEqual());
        dialog.setLength(OperatorEditDialog.LENGTH_CONDITION_MOD_2, 40);
        dialog.show(h.main.getSupportFragmentManager(), "beacon");
        h.idle(0);
        h.enter("beacon", "abc");
        assertNull(entered[0]);
        h.enter("beacon", "abcd");
        // The accepted value reaches the callback in upper case, and the dialog closes.
        assertEquals("ABCD", entered[0]);
        assertNull(h.dialog("beacon"));
    }

    @Test
    public void nestedAndBracketedRepliesFillTheirGroups() throws Exception {
        // Started only to reset the DeviceModel singleton for this test; no connection is made.
        new Harness(Harness.FW_EU);
        // A value made of nested name:value pairs fills the two fields of rx2Fdr.
        LoraValueGenerator.generate("Rx2_Freq_DR=Freq:869100000,DR:3");
        // A bracketed GSC reply fills the named GPS fields.
        LoraValueGenerator.generate("GSC,L2(C1=90,C2=20)");
        assertEquals(869100000, DeviceModel.getInstance().getLoraWan().rx2Fdr.freq);
        assertEquals(3, DeviceModel.getInstance().getLoraWan().rx2Fdr.dr);
        assertEquals(90, DeviceModel.getInstance().getGps().c1);
        assertEquals(20, DeviceModel.getInstance().getGps().c2);
    }
}
