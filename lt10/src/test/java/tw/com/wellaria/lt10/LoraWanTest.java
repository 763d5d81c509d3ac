/*
 * Opens the LoRaWAN page after ready() has waited for the last setting, edits it through a switch,
 * spinners and OperatorEditDialog, and checks that Apply sends only the changed settings followed
 * by Save and Reset, which the Tracker stores. The final test bypasses the UI: it resets
 * DeviceModel, feeds one channel reply to LoraValueGenerator, and diffs two LoraWan objects with
 * CommandGenerator.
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
import org.robolectric.shadows.ShadowToast;

import tw.com.wellaria.lt10.command.CommandGenerator;
import tw.com.wellaria.lt10.command.LoraValueGenerator;
import tw.com.wellaria.lt10.settings.LoraWan;

/** LoRaWAN page (and the white list entry that stays locked on lt10); its diff and reply rules. */
@RunWith(RobolectricTestRunner.class)
public class LoraWanTest {
    /**
     * Goes through Harness.on, so it finds the view on the visible page even where pages share
     * ids.
     */
    private String text(Harness h, int id) {
        return ((TextView) h.on(id)).getText().toString();
    }

    @Test
    public void editsAreCheckedAndApplySendsOnlyTheChanges() throws Exception {
        Harness h = new Harness(Harness.FW);
        h.ready();
        assertFalse(h.main.findViewById(R.id.menu_wifi_white_list).isEnabled());
        h.click(R.id.menu_lora_wan);
        assertEquals("26011B01", text(h, R.id.lora_wan_dev_addr_edit));
        assertEquals("3", text(h, R.id.lora_wan_a6_edit));
        // Apply stays disabled until something differs from the values read.
        assertFalse(h.on(R.id.lora_wan_apply).isEnabled());
        // a switch, a spinner, edit dialogs (decimal, then hex)
        h.click(R.id.lora_wan_a6);
        // 9 is above MAX_A6 8, so the dialog shows the invalid toast and cancelling leaves 3.
        h.enter("9");
        assertEquals(h.app.getString(R.string.dialog_invalid), ShadowToast.getTextOfLatestToast());
        h.inDialog("OperatorEditDialog", R.id.dialog_edit_cancel).performClick();
        h.idle(0);
        assertEquals("3", text(h, R.id.lora_wan_a6_edit));
        // Toggles D5, which is later sent as "GSC,L2(D5=1)" rather than as an AAT2 command.
        h.click(R.id.lora_wan_d5);
        ((Spinner) h.on(R.id.lora_wan_join_mode)).setSelection(1);
        h.idle(100);
        h.click(R.id.lora_wan_dev_addr);
        // "1234" has 4 characters where DevAddr needs 8, giving the length toast; "00000000" is
        // below MIN_DEV_ADDR "00000001", giving the invalid toast.
        h.enter("1234");
        assertEquals(h.app.getString(R.string.dialog_length), ShadowToast.getTextOfLatestToast());
        h.enter("00000000");
        assertEquals(h.app.getString(R.string.dialog_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals("26011B01", text(h, R.id.lora_wan_dev_addr_edit));
        // Lower-case hex is accepted and shown in upper case.
        h.enter("26011b02");
        assertEquals("26011B02", text(h, R.id.lora_wan_dev_addr_edit));
        assertTrue(h.on(R.id.lora_wan_apply).isEnabled());
        // channel and band picks ask the device
        ((Spinner) h.on(R.id.lora_wan_tx_channel_edit)).setSelection(2);
        h.idle(100);
        h.awaitCommand("AAT2 Tx_Channel2=?\r\n");
        h.await("channel 2", () -> text(h, R.id.lora_wan_tx_channel_freq_edit).equals("868500000"));
        // The Tracker's band 1 value is set before the pick, so the reply carries duty cycle 100.
        h.tracker.settings.put("Tx_Band1", "Band:1,DutyCycle:100,TxPower:3");
        ((Spinner) h.on(R.id.lora_wan_tx_band_edit)).setSelection(1);
        h.idle(100);
        h.awaitCommand("AAT2 Tx_Band1=?\r\n");
        h.await("band 1", () -> text(h, R.id.lora_wan_tx_band_duty_cycle_edit).equals("100"));
        // Counts earlier commands so that only the ones sent by Apply are compared.
        int before = h.tracker.received.size();
        h.click(R.id.lora_wan_apply);
        h.confirm("apply");
        h.awaitCommand("AAT1 Reset\r\n");
        // The channel and band queries do not appear here; only D5, JoinMode and DevAddr go out,
        // then Save and Reset.
        assertEquals(List.of("GSC,L2(D5=1)", "AAT2 JoinMode=1\r\n",
                "AAT2 DevAddr=26011B02\r\n", "AAT1 Save\r\n", "AAT1 Reset\r\n"),
                h.tracker.received.subList(before, h.tracker.received.size()));
        assertEquals("1", h.tracker.settings.get("D5"));
        assertEquals("1", h.tracker.settings.get("JoinMode"));
        assertEquals("26011B02", h.tracker.settings.get("DevAddr"));
    }

    @Test
    public void outsideEuTheBandAndItsDutyCycleStayLocked() throws Exception {
        // This firmware string differs from Harness.FW only in "9C", and the test expects it to be
        // handled as outside EU.
        Harness h = new Harness("LT10-V1-9C-2303091");
        h.ready();
        h.click(R.id.menu_lora_wan);
        assertFalse(h.on(R.id.lora_wan_tx_band_edit).isEnabled());
        assertFalse(h.on(R.id.lora_wan_tx_band_duty_cycle_edit).isEnabled());
    }

    @Test
    public void channelReplyAndDiffKeepTheDrPacking() throws Exception {
        // Without a Harness, the singleton is cleared by hand and given the firmware, which
        // getLoraWan needs for its region.
        Harness.clear(DeviceModel.class, "instance");
        DeviceModel.getInstance().setFwVersion(Harness.FW);
        LoraValueGenerator.generate("Tx_Channel3=Channel:3,Freq:868700000,DR:53,Enabled:1,Band:0");
        LoraWan old = DeviceModel.getInstance().getLoraWan();
        // DR:53 is split so that drMax is 5 and drMin is 3.
        assertEquals(5, old.txChannel.drMax);
        assertEquals(3, old.txChannel.drMin);
        // clone copies txChannel too, so changing freq on the copy leaves old unchanged and the
        // diff sees the change.
        LoraWan edited = old.clone();
        edited.txChannel.freq = 868300000;
        CommandGenerator generator = new CommandGenerator();
        generator.generateLoraWanCommand(old, edited);
        // Only freq changed, yet the whole channel is sent, with the DR packed back into 53.
        assertEquals(List.of("AAT2 Tx_Channel=3,868300000,53,1,0\r\n", "AAT1 Save\r\n", "AAT1 Reset\r\n"),
                generator.getCommandList());
    }
}
