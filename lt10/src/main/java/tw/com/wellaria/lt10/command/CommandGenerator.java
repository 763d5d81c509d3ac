/*
 * Builds an ordered list of device command strings by comparing two LoraWan snapshots field by
 * field. A setter command from LtCommand is added only for a field whose new value differs from
 * the old one. Rx2Fdr, TxChannel and TxBand are compared as whole objects, and any difference
 * yields one combined command through a private helper. Save and reset commands are always
 * appended last. The list is one shared instance that each generation call clears, so callers
 * should read getCommandList after a call and before the next one.
 */
package tw.com.wellaria.lt10.command;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import tw.com.wellaria.lt10.settings.LoraWan;
import tw.com.wellaria.lt10.settings.Rx2Fdr;
import tw.com.wellaria.lt10.settings.TxBand;
import tw.com.wellaria.lt10.settings.TxChannel;

import static tw.com.wellaria.lt10.command.LtCommand.*;

public class CommandGenerator {

    /**
     * Lives as long as the generator and is handed out directly by getCommandList, so whoever
     * holds it sees it refilled by the next generation call.
     */
    private List<String> commandList = new ArrayList<>();

    public void generateLoraWanCommand(LoraWan oldLoraWan, LoraWan newLoraWan) {
        // Clearing first makes the result hold only this comparison's commands, with nothing left
        // over from a previous call.
        getCommandList().clear();
        if (oldLoraWan.a1Enable != newLoraWan.a1Enable)
            getCommandList().add(setA1(newLoraWan.a1Enable));

        if (oldLoraWan.a6 != newLoraWan.a6)
            getCommandList().add(setA6(newLoraWan.a6));

        if (oldLoraWan.d5Enable != newLoraWan.d5Enable)
            getCommandList().add(setD5(newLoraWan.d5Enable));

        if (oldLoraWan.dutyCycle != newLoraWan.dutyCycle)
            getCommandList().add(setDutyCycle(newLoraWan.dutyCycle));

        if (oldLoraWan.joinMode != newLoraWan.joinMode)
            getCommandList().add(setJoinMode(newLoraWan.joinMode));

        // TextUtils.equals treats two nulls as equal and does not throw on null, so a string field
        // that is null on both sides produces no command.
        if (!TextUtils.equals(oldLoraWan.devAddr, newLoraWan.devAddr))
            getCommandList().add(setDevAddr(newLoraWan.devAddr));

        if (!TextUtils.equals(oldLoraWan.devEui, newLoraWan.devEui))
            getCommandList().add(setDevEui(newLoraWan.devEui));

        if (!TextUtils.equals(oldLoraWan.appEui, newLoraWan.appEui))
            getCommandList().add(setAppEui(newLoraWan.appEui));

        if (!TextUtils.equals(oldLoraWan.nwkSKey, newLoraWan.nwkSKey))
            getCommandList().add(setNwkSKey(newLoraWan.nwkSKey));

        if (!TextUtils.equals(oldLoraWan.appSKey, newLoraWan.appSKey))
            getCommandList().add(setAppSKey(newLoraWan.appSKey));

        if (!TextUtils.equals(oldLoraWan.appKey, newLoraWan.appKey))
            getCommandList().add(setAppKey(newLoraWan.appKey));

        if (!TextUtils.equals(oldLoraWan.appKey, newLoraWan.appKey))
            getCommandList().add(setAppKey(newLoraWan.appKey));

        if (oldLoraWan.rxDelay1 != newLoraWan.rxDelay1)
            getCommandList().add(setRxDelay1(newLoraWan.rxDelay1));

        if (oldLoraWan.rx1OpenTime != newLoraWan.rx1OpenTime)
            getCommandList().add(setRx1OpenTime(newLoraWan.rx1OpenTime));

        if (oldLoraWan.rx2OpenTime != newLoraWan.rx2OpenTime)
            getCommandList().add(setRx2OpenTime(newLoraWan.rx2OpenTime));

        if (oldLoraWan.dr != newLoraWan.dr)
            getCommandList().add(setDefaultDr(newLoraWan.dr));

        // equals is called on the old snapshot's nested object, so oldLoraWan.rx2Fdr, txChannel
        // and txBand must be non-null here.
        if (!oldLoraWan.rx2Fdr.equals(newLoraWan.rx2Fdr))
            generateRx2FdrCommand(newLoraWan.rx2Fdr);

        if (!oldLoraWan.txChannel.equals(newLoraWan.txChannel))
            generateTxChannelCommand(newLoraWan.txChannel);

        if (!oldLoraWan.txBand.equals(newLoraWan.txBand))
            generateTxBandCommand(newLoraWan.txBand);

        if (oldLoraWan.enableDownlinkDwellTime != newLoraWan.enableDownlinkDwellTime)
            getCommandList().add(setDownlinkDwellTime(newLoraWan.enableDownlinkDwellTime));

        if (oldLoraWan.enableUplinkDwellTime != newLoraWan.enableUplinkDwellTime)
            getCommandList().add(setUplinkDwellTime(newLoraWan.enableUplinkDwellTime));

        //save settings and reset device
        getCommandList().add(save());
        // These two are added even when nothing differs, so two identical snapshots still give a
        // list of exactly two commands: save, then reset.
        getCommandList().add(reset());

    }

    private void generateRx2FdrCommand(Rx2Fdr rx2Fdr) {
        getCommandList().add(setRx2FreqDR(rx2Fdr.freq, rx2Fdr.dr));
    }

    private void generateTxChannelCommand(TxChannel txChannel) {
        // LtCommand.setTxChannel takes the maximum data rate before the minimum.
        getCommandList().add(setTxChannel(txChannel.channel, txChannel.freq, txChannel.drMax, txChannel.drMin, txChannel.enable, txChannel.band));
    }

    private void generateTxBandCommand(TxBand txBand) {
        getCommandList().add(setTxBand(txBand.getBand(), txBand.dutyCycle, txBand.txPower));
    }

    /**
     * Returns the live list itself, which the next generateLoraWanCommand call clears and refills.
     */
    public List<String> getCommandList() {
        return commandList;
    }

}
