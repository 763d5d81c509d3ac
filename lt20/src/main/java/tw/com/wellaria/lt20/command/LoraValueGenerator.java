/*
 * Parses text replies from the device of the form name=value and writes the values into the
 * DeviceModel singleton, posting an EventBus event after each recognised update. generate routes
 * each message. Messages containing ':' are first tried against three structured groups whose
 * values are comma-separated key:value pairs. Other comma-containing messages are split into
 * several name=value pairs, and anything else is treated as a single pair by generateValue. Each
 * group handler checks its group's inGroup, lazily creates its settings object on DeviceModel, and
 * then matches the name by substring. The LoraWan object is created on first need by initLoraWan,
 * which picks a regional subclass.
 */
package tw.com.wellaria.lt20.command;

import org.greenrobot.eventbus.EventBus;

import tw.com.wellaria.lt20.DeviceModel;
import tw.com.wellaria.lt20.event.ChangeBandEvent;
import tw.com.wellaria.lt20.event.ChangeChannelEvent;
import tw.com.wellaria.lt20.event.DataUpdateEvent;
import tw.com.wellaria.lt20.settings.Gps;
import tw.com.wellaria.lt20.settings.LoraWan;
import tw.com.wellaria.lt20.settings.LoraWanAS923;
import tw.com.wellaria.lt20.settings.LoraWanAu;
import tw.com.wellaria.lt20.settings.LoraWanEu;
import tw.com.wellaria.lt20.settings.LoraWanUs;
import tw.com.wellaria.lt20.settings.OperationMode;
import tw.com.wellaria.lt20.settings.OtherSetting;
import tw.com.wellaria.lt20.settings.WifiWhiteList;

public class LoraValueGenerator {
    private static final String TAG = "LoraValueGenerator";

    /**
     * Synchronized on the class, so two messages never write DeviceModel at the same time through
     * this path. A message without '=' is dropped silently. A null message throws
     * NullPointerException at the first contains call.
     */
    public synchronized static void generate(String message){
        if(!message.contains("=")) return;

        if(message.contains(":")){  //處理多層資料
            // Each structured match posts its own event type: DataUpdateEvent for the
            // receive-window group, ChangeChannelEvent for the channel and ChangeBandEvent for the
            // band. A ':' message that matches none of the three falls through to the comma or
            // single-pair handling below.
            if(generateRx2FDr(message)){
                EventBus.getDefault().post(new DataUpdateEvent());
                return;
            }
            if(generateTxChannel(message)){
                EventBus.getDefault().post(new ChangeChannelEvent());
                return;
            }
            if(generateTxBand(message)){
                EventBus.getDefault().post(new ChangeBandEvent());
                return;
            }
        }
        if(message.contains(",")){
            //處理有多組資料的回傳
            if(message.contains("(")){
                // Keeps only the text between the first '(' and the first ')'. For example,
                // "X(A1=1,D5=0)" becomes "A1=1,D5=0". If ')' is missing, end is -1 and substring
                // throws StringIndexOutOfBoundsException.
                int start = message.indexOf("(");
                int end = message.indexOf(")");
                message =  message.substring(start+1, end);
            }

            if(message.contains("Gss")){
                message = message.substring(message.indexOf("Gss") + 1);
            }

            // Each element is split on '='. A pair such as "A6=" yields a one-element array, so
            // its value becomes the empty string.
            String[] data = message.split(",");
            String settingName;
            String settingValue;
            for(int i=0;i<data.length;i++){
                String[] setting = data[i].split("=");
                settingName = setting[0];
                settingValue = "";
                if(setting.length > 1){
                    settingValue = setting[1];
                }
                // The handlers are tried in a fixed order and the first one returning true claims
                // the pair. That order decides which group wins when a name could match several.
                // One DataUpdateEvent is posted per recognised pair, so a message with three known
                // pairs posts three events.
                if(generateLoraValue(settingName, settingValue)){
                    EventBus.getDefault().post(new DataUpdateEvent());
                    continue;
                }
                if(generateOperationMode(settingName, settingValue)){
                    EventBus.getDefault().post(new DataUpdateEvent());
                    continue;
                }
                if(generateOtherSetting(settingName, settingValue)){
                    EventBus.getDefault().post(new DataUpdateEvent());
                    continue;
                }
                if(generateGps(settingName, settingValue)){
                    EventBus.getDefault().post(new DataUpdateEvent());
                    continue;
                }
                if(generateWifiWhiteList(settingName, settingValue)){
                    EventBus.getDefault().post(new DataUpdateEvent());
                    continue;
                }
                if(generateCommanValue(settingName, settingValue)) {
                    EventBus.getDefault().post(new DataUpdateEvent());
                }
            }
            // Returning here keeps comma messages from also being parsed as a single pair by
            // generateValue.
            return;
        }
        generateValue(message);
    }

    /**
     * Handles a message holding one pair, using the same bracket stripping and handler order as
     * the comma path. Because the else-if chain stops at the first match, at most one
     * DataUpdateEvent is posted.
     */
    private static void generateValue(String message) {
        if(message.contains("(")){
            int start = message.indexOf("(");
            int end = message.indexOf(")");
            message =  message.substring(start+1, end);
        }
        String settingName;
        String settingValue;
        String[] setting = message.split("=");
        settingName = setting[0];
        settingValue = "";
        if(setting.length > 1){
            settingValue = setting[1];
        }
        if(generateLoraValue(settingName, settingValue))
            EventBus.getDefault().post(new DataUpdateEvent());
        else if(generateOperationMode(settingName, settingValue))
            EventBus.getDefault().post(new DataUpdateEvent());
        else if(generateOtherSetting(settingName, settingValue))
            EventBus.getDefault().post(new DataUpdateEvent());
        else if(generateGps(settingName, settingValue))
            EventBus.getDefault().post(new DataUpdateEvent());
        else if(generateWifiWhiteList(settingName, settingValue))
            EventBus.getDefault().post(new DataUpdateEvent());
        else if(generateCommanValue(settingName, settingValue))
            EventBus.getDefault().post(new DataUpdateEvent());
    }

    /**
     * Matches any name containing "O7" and stores the raw value string as the firmware version.
     */
    private static boolean generateCommanValue(String settingName, String settingValue){
        if(settingName.contains("O7")){ // Rev
            DeviceModel.getInstance().setFwVersion(settingValue);
            return true;
        }
        return false;
    }

    /**
     * The inGroup gate runs before initLoraWan, so a LoraWan object is only created for names this
     * group accepts. Branches match by substring, so their order matters: a name containing "A1"
     * is claimed by the first branch before any later test. Integer.parseInt throws
     * NumberFormatException on an empty or non-numeric value. For example, "A6=" gives "" and the
     * exception propagates out of generate.
     */
    private static boolean generateLoraValue(String settingName, String settingValue){
        if(!LoraWan.inGroup(settingName)){
            return false;
        }
        initLoraWan();
        if(settingName.contains("A1")){
            // contains("1") treats any value holding the digit 1, such as "10", as enabled. D5 and
            // DutyCycle below use equals, so only exactly "1" counts there.
            DeviceModel.getInstance().getLoraWan().a1Enable = settingValue.contains("1");
            return true;
        }else if(settingName.contains("A6")){
            DeviceModel.getInstance().getLoraWan().a6 = Integer.parseInt(settingValue);
            return true;
        }else if(settingName.contains("D5")){
            DeviceModel.getInstance().getLoraWan().d5Enable = settingValue.equals("1");
            return true;
        }else if(settingName.contains("DutyCycle")){
            DeviceModel.getInstance().getLoraWan().dutyCycle = settingValue.equals("1");
            return true;
        }else if(settingName.contains("JoinMode")){
            DeviceModel.getInstance().getLoraWan().joinMode = Integer.parseInt(settingValue);
            return true;
        }else if(settingName.contains("DevAddr")){
            DeviceModel.getInstance().getLoraWan().devAddr = settingValue;
            return true;
        }else if(settingName.contains("DevEui")){
            DeviceModel.getInstance().getLoraWan().devEui = settingValue;
            return true;
        }else if(settingName.contains("AppEui")){
            DeviceModel.getInstance().getLoraWan().appEui = settingValue;
            return true;
        }else if(settingName.contains("NwkSKey")){
            DeviceModel.getInstance().getLoraWan().nwkSKey = settingValue;
            return true;
        }else if(settingName.contains("AppSKey")){
            DeviceModel.getInstance().getLoraWan().appSKey = settingValue;
            return true;
        }else if(settingName.contains("AppKey")){
            DeviceModel.getInstance().getLoraWan().appKey = settingValue;
            return true;
        }else if(settingName.contains("RxDelay1")){
            DeviceModel.getInstance().getLoraWan().rxDelay1 = Integer.parseInt(settingValue);
            return true;
        }else if(settingName.contains("Rx1_OpenTime")){
            DeviceModel.getInstance().getLoraWan().rx1OpenTime = Integer.parseInt(settingValue);
            return true;
        }else if(settingName.contains("Rx2_OpenTime")){
            DeviceModel.getInstance().getLoraWan().rx2OpenTime = Integer.parseInt(settingValue);
            return true;
        }else if(settingName.contains("Default_DR")){
            DeviceModel.getInstance().getLoraWan().dr = Integer.parseInt(settingValue);
            return true;
        }else if(settingName.contains("Down_DwellTime")){
            DeviceModel.getInstance().getLoraWan().enableDownlinkDwellTime = settingValue.contains("1");
            return true;
        }else if(settingName.contains("Up_DwellTime")){
            DeviceModel.getInstance().getLoraWan().enableUplinkDwellTime = settingValue.contains("1");
            return true;
        }
        return false;
    }

    /**
     * Same pattern as the LoraWan handler. The OtherSetting object is created only when a name
     * passes the group check, and boolean fields are true only for the exact value "1".
     */
    private static boolean generateOtherSetting(String settingName, String settingValue){
        if(!OtherSetting.inGroup(settingName)){
            return false;
        }
        if(DeviceModel.getInstance().getOtherSetting() == null){
            DeviceModel.getInstance().setOtherSetting(new OtherSetting());
        }
        if(settingName.contains("O0")){
            DeviceModel.getInstance().getOtherSetting().o0 = settingValue.equals("1");
            return true;
        }else if(settingName.contains("O1")){
            DeviceModel.getInstance().getOtherSetting().o1 = Integer.parseInt(settingValue);
            return true;
        }else if(settingName.contains("Gt")){
            DeviceModel.getInstance().getOtherSetting().gt = Integer.parseInt(settingValue);
            return true;
        }else if(settingName.contains("RS")){
            DeviceModel.getInstance().getOtherSetting().rs = settingValue.equals("1");
            return true;
        }else if(settingName.contains("RT")){
            DeviceModel.getInstance().getOtherSetting().rt = Integer.parseInt(settingValue);
            return true;
        }
        return false;
    }

    /**
     * Creates OperationMode on first use. Four fields are parsed as integers, so a blank value
     * throws; RH is a flag set only by the exact value "1".
     */
    private static boolean generateOperationMode(String settingName, String settingValue){
        if(!OperationMode.inGroup(settingName)){
            return false;
        }
        if(DeviceModel.getInstance().getOperationMode() == null){
            DeviceModel.getInstance().setOperationMode(new OperationMode());
        }
        if(settingName.contains("O4")){
            DeviceModel.getInstance().getOperationMode().o4 = Integer.parseInt(settingValue);
            return true;
        }
        else if(settingName.contains("P0")){
            DeviceModel.getInstance().getOperationMode().p0 = Integer.parseInt(settingValue);
            return true;
        }
        else if(settingName.contains("R0")){
            DeviceModel.getInstance().getOperationMode().r0 = Integer.parseInt(settingValue);
            return true;
        }
        else if(settingName.contains("R1")){
            DeviceModel.getInstance().getOperationMode().r1 = Integer.parseInt(settingValue);
            return true;
        }
        else if(settingName.contains("RH")){
            DeviceModel.getInstance().getOperationMode().rh = settingValue.equals("1");
            return true;
        }
        return false;
    }

    /**
     * Creates Gps on first use. CD and C0 are flags set only by the exact value "1"; C1 and C2 are
     * parsed as integers.
     */
    private static boolean generateGps(String settingName, String settingValue){
        if(!Gps.inGroup(settingName)){
            return false;
        }
        if(DeviceModel.getInstance().getGps() == null){
            DeviceModel.getInstance().setGps(new Gps());
        }
        if(settingName.contains("CD")){
            DeviceModel.getInstance().getGps().cd = settingValue.equals("1");
            return true;
        }else if(settingName.contains("C0")){
            DeviceModel.getInstance().getGps().c0 = settingValue.equals("1");
            return true;
        }else if(settingName.contains("C1")){
            DeviceModel.getInstance().getGps().c1 = Integer.parseInt(settingValue);
            return true;
        }else if(settingName.contains("C2")){
            DeviceModel.getInstance().getGps().c2 = Integer.parseInt(settingValue);
            return true;
        }
        return false;
    }

    /**
     * O2 and W3 set the beacon and wifi flags. The B0–B2 and W0–W2 entries are stored as raw
     * strings without parsing, so an empty value is kept as "".
     */
    private static boolean generateWifiWhiteList(String settingName, String settingValue){
        if(!WifiWhiteList.inGroup(settingName)){
            return false;
        }
        if(DeviceModel.getInstance().getWifiWhiteList() == null){
            DeviceModel.getInstance().setWifiWhiteList(new WifiWhiteList());
        }
        if(settingName.contains("O2")){
            DeviceModel.getInstance().getWifiWhiteList().beacon = settingValue.equals("1");
            return true;
        }else if(settingName.contains("B0")){
            DeviceModel.getInstance().getWifiWhiteList().b0= settingValue;
            return true;
        }else if(settingName.contains("B1")){
            DeviceModel.getInstance().getWifiWhiteList().b1= settingValue;
            return true;
        }else if(settingName.contains("B2")){
            DeviceModel.getInstance().getWifiWhiteList().b2= settingValue;
            return true;
        }else if(settingName.contains("W3")){
            DeviceModel.getInstance().getWifiWhiteList().wifi = settingValue.equals("1");
            return true;
        }else if(settingName.contains("W0")){
            DeviceModel.getInstance().getWifiWhiteList().w0= settingValue;
            return true;
        }else if(settingName.contains("W1")){
            DeviceModel.getInstance().getWifiWhiteList().w1= settingValue;
            return true;
        }else if(settingName.contains("W2")){
            DeviceModel.getInstance().getWifiWhiteList().w2= settingValue;
            return true;
        }
        return false;
    }

    /**
     * Parses everything after the first '=' as comma-separated key:value pairs. For example,
     * "Rx2_Freq_DR=Freq:923200000,DR:2" sets freq to 923200000 and dr to 2. Keys are matched
     * exactly and unknown keys are ignored. A Freq or DR entry without ':' throws
     * ArrayIndexOutOfBoundsException. The method returns true whenever the name is present, even
     * if no key matched.
     */
    private static boolean generateRx2FDr(String message){
        if(!message.contains("Rx2_Freq_DR")){
            return false;
        }
        initLoraWan();
        message = message.substring(message.indexOf("=") + 1);
        String[] data = message.split(",");
        for(int i = 0; i < data.length; i++){
            String[] setting = data[i].split(":");
            if(setting[0].equals("Freq")){
                DeviceModel.getInstance().getLoraWan().rx2Fdr.freq = Integer.parseInt(setting[1]);
            }else if(setting[0].equals("DR")){
                DeviceModel.getInstance().getLoraWan().rx2Fdr.dr = Integer.parseInt(setting[1]);
            }
        }
        return true;
    }

    /**
     * Uses the same key:value parsing as the receive-window group, writing into the LoraWan
     * txChannel object.
     */
    private static boolean generateTxChannel(String message){
        //Tx_Channel=Channel:0,Freq:140800000,DR:20,Enabled:1,Band:4
        if(!message.contains("Tx_Channel")){
            return false;
        }
        initLoraWan();
        message = message.substring(message.indexOf("=") + 1);
        String[] data = message.split(",");
        for(int i = 0; i < data.length; i++){
            String[] setting = data[i].split(":");
            if(setting[0].equals("Channel")){
                DeviceModel.getInstance().getLoraWan().txChannel.channel = Integer.parseInt(setting[1]);
            }else if(setting[0].equals("Freq")){
                DeviceModel.getInstance().getLoraWan().txChannel.freq = Integer.parseInt(setting[1]);
            }else if(setting[0].equals("DR")){
                // DR carries two digits in one number: the tens digit is the maximum and the units
                // digit the minimum. For example, DR:20 gives drMax 2 and drMin 0, and DR:53 gives
                // drMax 5 and drMin 3.
                int dr = Integer.parseInt(setting[1]);
                DeviceModel.getInstance().getLoraWan().txChannel.drMin = dr%10;
                DeviceModel.getInstance().getLoraWan().txChannel.drMax = dr/10;
            }else if(setting[0].equals("Enabled")){
                DeviceModel.getInstance().getLoraWan().txChannel.enable = setting[1].equals("1");
            }else if(setting[0].equals("Band")){
                DeviceModel.getInstance().getLoraWan().txChannel.band = Integer.parseInt(setting[1]);
            }
        }
        return true;
    }

    /**
     * Uses the same key:value parsing. For "Band:4,DutyCycle:100,TxPower:14", the band goes
     * through setBand(4), while dutyCycle becomes 100 and txPower 14 by direct assignment.
     */
    private static boolean generateTxBand(String message){
        //Tx_Band=Band:4,DutyCycle:100,TxPower:14
        if(!message.contains("Tx_Band")){
            return false;
        }
        initLoraWan();
        message = message.substring(message.indexOf("=") + 1);
        String[] data = message.split(",");
        for(int i = 0; i < data.length; i++){
            String[] setting = data[i].split(":");
            if(setting[0].equals("Band")){
                DeviceModel.getInstance().getLoraWan().txBand.setBand(Integer.parseInt(setting[1]));
            }else if(setting[0].equals("DutyCycle")){
                DeviceModel.getInstance().getLoraWan().txBand.dutyCycle = Integer.parseInt(setting[1]);
            }else if(setting[0].equals("TxPower")){
                DeviceModel.getInstance().getLoraWan().txBand.txPower = Integer.parseInt(setting[1]);
            }
        }
        return true;
    }

    /**
     * Only acts when no LoraWan exists yet, so a LoraWan already created keeps its subclass even
     * if the region flags change later. The flags are tested EU first, then US, then AU, with
     * AS923 as the fallback, so if both the EU and US flags are true, the EU subclass is chosen.
     */
    private static void initLoraWan() {
        if (DeviceModel.getInstance().getLoraWan() == null) {
            boolean is_us_std = DeviceModel.getInstance().isUsStandard();
            boolean is_eu_std = DeviceModel.getInstance().isEuStandard();
            boolean is_au_std = DeviceModel.getInstance().isAuStandard();
            LoraWan loraWan;
            if (is_eu_std) {
                loraWan = new LoraWanEu();
            } else if (is_us_std) {
                loraWan = new LoraWanUs();
            }else if(is_au_std){
                loraWan = new LoraWanAu();
            }else {
                loraWan = new LoraWanAS923();
            }
            DeviceModel.getInstance().setLoraWan(loraWan);
        }
    }
}
