/*
 * Compares two LoraWan snapshots field by field and builds an ordered list of command strings, one
 * for each field whose value differs, using the LtCommand factory methods. Scalar fields are
 * compared with != and strings with TextUtils.equals. The three nested groups (rx2Fdr, txChannel,
 * txBand) are compared with equals, and each emits a single command carrying the whole group. The
 * list lives in an instance field that every generate call clears first, so getCommandList only
 * reflects the most recent call.
 */
package tw.com.wellaria.lt20.command;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import tw.com.wellaria.lt20.settings.LoraWan;
import tw.com.wellaria.lt20.settings.Rx2Fdr;
import tw.com.wellaria.lt20.settings.TxBand;
import tw.com.wellaria.lt20.settings.TxChannel;

public class CommandGenerator {
    /**
     * Shared by all generate helpers. It is cleared at the start of generateLoraWanCommand and
     * filled in the fixed order of the checks below.
     */
    private List<String> commandList = new ArrayList<>();

    /**
     * Both snapshots must be non-null, and so must the old snapshot's rx2Fdr, txChannel and
     * txBand, because equals is called on them. If nothing differs, the list still ends up holding
     * two entries: save and reset.
     */
    public void generateLoraWanCommand(LoraWan oldLoraWan, LoraWan newLoraWan){
        commandList.clear();
        if(oldLoraWan.a1Enable != newLoraWan.a1Enable){
            commandList.add(LtCommand.setA1(newLoraWan.a1Enable));
        }
        if(oldLoraWan.a6 != newLoraWan.a6){
            commandList.add(LtCommand.setA6(newLoraWan.a6));
        }
        if(oldLoraWan.d5Enable != newLoraWan.d5Enable){
            commandList.add(LtCommand.setD5(newLoraWan.d5Enable));
        }
        if(oldLoraWan.dutyCycle != newLoraWan.dutyCycle){
            commandList.add(LtCommand.setDutyCycle(newLoraWan.dutyCycle));
        }
        if(oldLoraWan.joinMode != newLoraWan.joinMode){
            commandList.add(LtCommand.setJoinMode(newLoraWan.joinMode));
        }
        // TextUtils.equals treats two nulls as equal, but null versus a non-null string as
        // different. Clearing a value to null therefore emits a command built from null.
        if(!TextUtils.equals(oldLoraWan.devAddr, newLoraWan.devAddr)){
            commandList.add(LtCommand.setDevAddr(newLoraWan.devAddr));
        }
        if(!TextUtils.equals(oldLoraWan.devEui, newLoraWan.devEui)){
            commandList.add(LtCommand.setDevEui(newLoraWan.devEui));
        }
        if(!TextUtils.equals(oldLoraWan.appEui, newLoraWan.appEui)){
            commandList.add(LtCommand.setAppEui(newLoraWan.appEui));
        }
        if(!TextUtils.equals(oldLoraWan.nwkSKey, newLoraWan.nwkSKey)){
            commandList.add(LtCommand.setNwkSKey(newLoraWan.nwkSKey));
        }
        if(!TextUtils.equals(oldLoraWan.appSKey, newLoraWan.appSKey)){
            commandList.add(LtCommand.setAppSKey(newLoraWan.appSKey));
        }
        if(!TextUtils.equals(oldLoraWan.appKey, newLoraWan.appKey)){
            commandList.add(LtCommand.setAppKey(newLoraWan.appKey));
        }
        if(!TextUtils.equals(oldLoraWan.appKey, newLoraWan.appKey)){
            commandList.add(LtCommand.setAppKey(newLoraWan.appKey));
        }
        if(oldLoraWan.rxDelay1 != newLoraWan.rxDelay1){
            commandList.add(LtCommand.setRxDelay1(newLoraWan.rxDelay1));
        }
        if(oldLoraWan.rx1OpenTime != newLoraWan.rx1OpenTime){
            commandList.add(LtCommand.setRx1OpenTime(newLoraWan.rx1OpenTime));
        }
        if(oldLoraWan.rx2OpenTime != newLoraWan.rx2OpenTime){
            commandList.add(LtCommand.setRx2OpenTime(newLoraWan.rx2OpenTime));
        }
        if(oldLoraWan.dr != newLoraWan.dr){
            commandList.add(LtCommand.setDefaultDr(newLoraWan.dr));
        }
        // Whichever inner field changed, the helper sends both freq and dr together in one
        // command.
        if(!oldLoraWan.rx2Fdr.equals(newLoraWan.rx2Fdr)){
            generateRx2FdrCommand(newLoraWan.rx2Fdr);
        }
        if(!oldLoraWan.txChannel.equals(newLoraWan.txChannel)){
            generateTxChannelCommand(newLoraWan.txChannel);
        }
        if(!oldLoraWan.txBand.equals(newLoraWan.txBand)){
            generateTxBandCommand(newLoraWan.txBand);
        }
        if(oldLoraWan.enableDownlinkDwellTime != newLoraWan.enableDownlinkDwellTime){
            commandList.add(LtCommand.setDownlinkDwellTime(newLoraWan.enableDownlinkDwellTime));
        }
        if(oldLoraWan.enableUplinkDwellTime != newLoraWan.enableUplinkDwellTime){
            commandList.add(LtCommand.setUplinkDwellTime(newLoraWan.enableUplinkDwellTime));
        }
        // These two are appended after every setting command, whether or not any setting changed.
        commandList.add(LtCommand.save());
        commandList.add(LtCommand.reset());
    }

    private void generateRx2FdrCommand(Rx2Fdr fdr){
        commandList.add(LtCommand.setRx2FreqDR(fdr.freq, fdr.dr));
    }

    private void generateTxChannelCommand(TxChannel txChannel){
        // drMax is passed before drMin.
        commandList.add(LtCommand.setTxChannel(txChannel.channel, txChannel.freq, txChannel.drMax,
                txChannel.drMin, txChannel.enable, txChannel.band));
    }

    private void generateTxBandCommand(TxBand txBand){
        // The band is read through getBand(), while dutyCycle and txPower are read directly as
        // fields.
        commandList.add(LtCommand.setTxBand(txBand.getBand(), txBand.dutyCycle, txBand.txPower));
    }

    /**
     * Returns the live internal list, not a copy. A later generateLoraWanCommand call clears it
     * and refills it under any caller still holding it.
     */
    public List<String> getCommandList() {
        return commandList;
    }

}
