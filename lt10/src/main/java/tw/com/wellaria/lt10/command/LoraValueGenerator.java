/*
 * Parses text replies from the device and stores the values in the DeviceModel singleton's
 * settings objects, creating each settings object lazily on first use. A reply is either a single
 * key=value pair, several comma-separated pairs (optionally inside parentheses), or one of the
 * structured Rx2_Freq_DR, Tx_Channel or Tx_Band forms whose fields are written name:value. Each
 * plain pair is tried against the LoraWan, OperationMode, OtherSetting, Gps and WifiWhiteList
 * groups in that order, then against the firmware version key. The first handler that stores the
 * pair stops the search for that pair. After a successful store an EventBus event is posted:
 * ChangeChannelEvent for Tx_Channel, ChangeBandEvent for Tx_Band, and DataUpdateEvent otherwise.
 */
package tw.com.wellaria.lt10.command;

import org.greenrobot.eventbus.EventBus;

import tw.com.wellaria.lt10.DeviceModel;
import tw.com.wellaria.lt10.event.ChangeBandEvent;
import tw.com.wellaria.lt10.event.ChangeChannelEvent;
import tw.com.wellaria.lt10.event.DataUpdateEvent;
import tw.com.wellaria.lt10.settings.Gps;
import tw.com.wellaria.lt10.settings.LoraWan;
import tw.com.wellaria.lt10.settings.LoraWanAS923;
import tw.com.wellaria.lt10.settings.LoraWanAu;
import tw.com.wellaria.lt10.settings.LoraWanEu;
import tw.com.wellaria.lt10.settings.LoraWanUs;
import tw.com.wellaria.lt10.settings.OperationMode;
import tw.com.wellaria.lt10.settings.OtherSetting;
import tw.com.wellaria.lt10.settings.WifiWhiteList;

public class LoraValueGenerator {
    private final static String TAG = LoraValueGenerator.class.getSimpleName();

    /**
     * Synchronized so that two replies cannot update the shared DeviceModel at the same time. A
     * message without '=' is dropped. In the multi-pair path, each recognised pair posts its own
     * DataUpdateEvent, so a message with three recognised pairs posts three events.
     */
    public static synchronized void generate(String message) {
        if (!message.contains("="))
            return;

        //code for rx2fdr & tx channel & tx band
        if (message.contains(":")) {
            // Each structured parser returns false unless its own marker appears in the message. A
            // message that has a colon but none of the three markers therefore falls through to
            // ordinary pair parsing.
            if (generateRx2FDr(message)) {
                EventBus.getDefault().post(new DataUpdateEvent());
                return;
            } else if (generateTxChannel(message)) {
                EventBus.getDefault().post(new ChangeChannelEvent());
                return;
            } else if (generateTxBand(message)) {
                EventBus.getDefault().post(new ChangeBandEvent());
                return;
            }
        }

        //for one value
        if (!message.contains(",")) {
            // A single pair such as "(A6=3)" is handled here, giving key "A6" and value "3".
            generateValue(message);
            return;
        }

        //for multiple values
        if (message.contains("("))
            message = message.substring(message.indexOf("(") + 1, message.indexOf(")"));

        if (message.contains("Gss")) {
            message = message.substring(message.indexOf("Gss") + 1);
        }

        // If the message contained '(', only the text inside the first parentheses remains at this
        // point. A '(' with no later ')' makes the substring call throw
        // StringIndexOutOfBoundsException.
        String[] ms = message.split(",");
        for (String msg : ms) {
            String key;
            String value;
            // String.split drops trailing empty strings, so "DevAddr=" gives a single element and
            // the value becomes "". A value that itself contains '=' is cut off at that character.
            String[] values = msg.split("=");
            key = values[0];

            if (values.length > 1) {
                value = values[1];
            } else {
                value = "";
            }

            // Group order matters because matching uses contains on the key; a key accepted by an
            // earlier group's inGroup never reaches a later group.
            if (generateLoraValue(key, value)) {
                EventBus.getDefault().post(new DataUpdateEvent());
            } else if (generateOperationMode(key, value)) {
                EventBus.getDefault().post(new DataUpdateEvent());
            } else if (generateOtherSetting(key, value)) {
                EventBus.getDefault().post(new DataUpdateEvent());
            } else if (generateGps(key, value)) {
                EventBus.getDefault().post(new DataUpdateEvent());
            } else if (generateWifiWhiteList(key, value)) {
                EventBus.getDefault().post(new DataUpdateEvent());
            } else if (generateCommanValue(key, value)) {
                EventBus.getDefault().post(new DataUpdateEvent());
            }
        }
    }

    /**
     * Runs the same key/value dispatch as the loop in generate, but for a message holding exactly
     * one pair.
     */
    private static void generateValue(String msg) {
        if (msg.contains("(")) {
            msg = msg.substring(msg.indexOf("(") + 1, msg.indexOf(")"));
        }

        String key;
        String value;
        String[] values = msg.split("=");
        key = values[0];

        if (values.length > 1) {
            value = values[1];
        } else {
            value = "";
        }

        if (generateLoraValue(key, value)) {
            EventBus.getDefault().post(new DataUpdateEvent());
        } else if (generateOperationMode(key, value)) {
            EventBus.getDefault().post(new DataUpdateEvent());
        } else if (generateOtherSetting(key, value)) {
            EventBus.getDefault().post(new DataUpdateEvent());
        } else if (generateGps(key, value)) {
            EventBus.getDefault().post(new DataUpdateEvent());
        } else if (generateWifiWhiteList(key, value)) {
            EventBus.getDefault().post(new DataUpdateEvent());
        } else if (generateCommanValue(key, value)) {
            EventBus.getDefault().post(new DataUpdateEvent());
        }
    }

    /**
     * A key containing "O7" carries the firmware version, which is stored as raw text.
     */
    private static boolean generateCommanValue(String key, String value) {
        if (key.contains("O7")) {
            DeviceModel.getInstance().setFwVersion(value);
            return true;
        }

        return false;
    }

    /**
     * Keys are matched with contains, so a key with extra text around a known name still matches.
     * Integer.parseInt throws NumberFormatException on an empty or non-numeric value, and that
     * exception leaves generate. A1 and the dwell-time flags become true when the value contains
     * '1' anywhere; the D5 and DutyCycle flags become true only when the value is exactly "1".
     */
    private static boolean generateLoraValue(String key, String value) {
        if (!LoraWan.inGroup(key))
            return false;

        // The LoraWan object may not exist yet, so it is created from the region flags before any
        // field is written.
        initLoraWan();

        if (key.contains("A1")) {
            DeviceModel.getInstance().getLoraWan().a1Enable = value.contains("1");
            return true;
        }

        if (key.contains("A6")) {
            DeviceModel.getInstance().getLoraWan().a6 = Integer.parseInt(value);
            return true;
        }

        if (key.contains("D5")) {
            DeviceModel.getInstance().getLoraWan().d5Enable = value.equals("1");
            return true;
        }

        if (key.contains("DutyCycle")) {
            DeviceModel.getInstance().getLoraWan().dutyCycle = value.equals("1");
            return true;
        }

        if (key.contains("JoinMode")) {
            DeviceModel.getInstance().getLoraWan().joinMode = Integer.parseInt(value);
            return true;
        }

        if (key.contains("DevAddr")) {
            DeviceModel.getInstance().getLoraWan().devAddr = value;
            return true;
        }

        if (key.contains("DevEui")) {
            DeviceModel.getInstance().getLoraWan().devEui = value;
            return true;
        }

        if (key.contains("AppEui")) {
            DeviceModel.getInstance().getLoraWan().appEui = value;
            return true;
        }

        if (key.contains("NwkSKey")) {
            DeviceModel.getInstance().getLoraWan().nwkSKey = value;
            return true;
        }

        if (key.contains("AppSKey")) {
            DeviceModel.getInstance().getLoraWan().appSKey = value;
            return true;
        }

        if (key.contains("AppKey")) {
            DeviceModel.getInstance().getLoraWan().appKey = value;
            return true;
        }

        if (key.contains("RxDelay1")) {
            DeviceModel.getInstance().getLoraWan().rxDelay1 = Integer.parseInt(value);
            return true;
        }

        if (key.contains("Rx1_OpenTime")) {
            DeviceModel.getInstance().getLoraWan().rx1OpenTime = Integer.parseInt(value);
            return true;
        }

        if (key.contains("Rx2_OpenTime")) {
            DeviceModel.getInstance().getLoraWan().rx2OpenTime = Integer.parseInt(value);
            return true;
        }

        if (key.contains("Default_DR")) {
            DeviceModel.getInstance().getLoraWan().dr = Integer.parseInt(value);
            return true;
        }

        if (key.contains("Down_DwellTime")) {
            DeviceModel.getInstance().getLoraWan().enableDownlinkDwellTime = value.contains("1");
            return true;
        }

        if (key.contains("Up_DwellTime")) {
            DeviceModel.getInstance().getLoraWan().enableUplinkDwellTime = value.contains("1");
            return true;
        }

        return false;
    }

    private static boolean generateOtherSetting(String key, String value) {
        if (!OtherSetting.inGroup(key))
            return false;

        // The OtherSetting object is created the first time one of its keys arrives.
        if (DeviceModel.getInstance().getOtherSetting() == null)
            DeviceModel.getInstance().setOtherSetting(new OtherSetting());

        if (key.contains("O0")) {
            DeviceModel.getInstance().getOtherSetting().o0 = value.equals("1");
            return true;
        }

        if (key.contains("O1")) {
            DeviceModel.getInstance().getOtherSetting().o1 = Integer.parseInt(value);
            return true;
        }

        if (key.contains("Gt")) {
            DeviceModel.getInstance().getOtherSetting().gt = Integer.parseInt(value);
            return true;
        }

        if (key.contains("Z5")) {
            DeviceModel.getInstance().getOtherSetting().z5 = value;
            return true;
        }

        if (key.contains("RS")) {
            DeviceModel.getInstance().getOtherSetting().rs = value.equals("1");
            return true;
        }

        if (key.contains("RT")) {
            DeviceModel.getInstance().getOtherSetting().rt = Integer.parseInt(value);
            return true;
        }

        if (key.contains("Z6")) {
            // getz6 records that a Z6 value has been received, separately from the value itself.
            DeviceModel.getInstance().getOtherSetting().getz6 = true;
            DeviceModel.getInstance().getOtherSetting().z6 = value.equals("1");
            return true;
        }

        return false;
    }

    private static boolean generateOperationMode(String key, String value) {
        if (!OperationMode.inGroup(key))
            return false;

        // The OperationMode object is created the first time one of its keys arrives.
        if (DeviceModel.getInstance().getOperationMode() == null)
            DeviceModel.getInstance().setOperationMode(new OperationMode());

        if (key.contains("O4")) {
            DeviceModel.getInstance().getOperationMode().o4 = Integer.parseInt(value);
            return true;
        }

        if (key.contains("P0")) {
            DeviceModel.getInstance().getOperationMode().p0 = Integer.parseInt(value);
            return true;
        }

        if (key.contains("R0")) {
            DeviceModel.getInstance().getOperationMode().r0 = Integer.parseInt(value);
            return true;
        }

        if (key.contains("R1")) {
            DeviceModel.getInstance().getOperationMode().r1 = Integer.parseInt(value);
            return true;
        }

        if (key.contains("RH")) {
            DeviceModel.getInstance().getOperationMode().rh = value.equals("1");
            return true;
        }

        return false;
    }

    private static boolean generateGps(String key, String value) {
        if (!Gps.inGroup(key))
            return false;

        // The Gps object is created the first time one of its keys arrives.
        if (DeviceModel.getInstance().getGps() == null)
            DeviceModel.getInstance().setGps(new Gps());

        if (key.contains("CD")) {
            DeviceModel.getInstance().getGps().cd = value.equals("1");
            return true;
        }

        if (key.contains("C0")) {
            DeviceModel.getInstance().getGps().c0 = value.equals("1");
            return true;
        }

        if (key.contains("C1")) {
            DeviceModel.getInstance().getGps().c1 = Integer.parseInt(value);
            return true;
        }

        if (key.contains("C2")) {
            DeviceModel.getInstance().getGps().c2 = Integer.parseInt(value);
            return true;
        }

        return false;
    }

    private static boolean generateWifiWhiteList(String key, String value) {
        if (!WifiWhiteList.inGroup(key))
            return false;

        if (DeviceModel.getInstance().getWifiWhiteList() == null)
            DeviceModel.getInstance().setWifiWhiteList(new WifiWhiteList());

        // The O2 key sets the beacon flag and W3 sets the wifi flag; the other keys are stored as
        // raw strings.
        if (key.contains("O2")) {
            DeviceModel.getInstance().getWifiWhiteList().beacon = value.equals("1");
            return true;
        }

        if (key.contains("B0")) {
            DeviceModel.getInstance().getWifiWhiteList().b0 = value;
            return true;
        }

        if (key.contains("B1")) {
            DeviceModel.getInstance().getWifiWhiteList().b1 = value;
            return true;
        }

        if (key.contains("B2")) {
            DeviceModel.getInstance().getWifiWhiteList().b2 = value;
            return true;
        }

        if (key.contains("W3")) {
            DeviceModel.getInstance().getWifiWhiteList().wifi = value.equals("1");
            return true;
        }

        if (key.contains("W0")) {
            DeviceModel.getInstance().getWifiWhiteList().w0 = value;
            return true;
        }

        if (key.contains("W1")) {
            DeviceModel.getInstance().getWifiWhiteList().w1 = value;
            return true;
        }

        if (key.contains("W2")) {
            DeviceModel.getInstance().getWifiWhiteList().w2 = value;
            return true;
        }

        return false;
    }

    /**
     * For example "Rx2_Freq_DR=Freq:100,DR:2" sets freq to 100 and dr to 2. Field names it does
     * not know are ignored. A known name with no ':' after it throws
     * ArrayIndexOutOfBoundsException when values[1] is read.
     */
    private static boolean generateRx2FDr(String message) {
        if (!message.contains("Rx2_Freq_DR"))
            return false;

        initLoraWan();

        // Only the text after the first '=' holds the name:value fields.
        message = message.substring(message.indexOf("=") + 1);
        String ms[] = message.split(",");

        for (int i = 0; i < ms.length; i++) {
            String values[] = ms[i].split(":");
            if (values[0].equals("Freq")) {
                DeviceModel.getInstance().getLoraWan().rx2Fdr.freq = Integer.parseInt(values[1]);
            } else if (values[0].equals("DR")) {
                DeviceModel.getInstance().getLoraWan().rx2Fdr.dr = Integer.parseInt(values[1]);
            }
        }

        return true;
    }

    private static boolean generateTxChannel(String message) {
        if (!message.contains("Tx_Channel"))
            return false;

        initLoraWan();

        message = message.substring(message.indexOf("=") + 1);
        String ms[] = message.split(",");

        for (int i = 0; i < ms.length; i++) {
            String values[] = ms[i].split(":");
            if (values[0].equals("Channel")) {
                DeviceModel.getInstance().getLoraWan().txChannel.channel = Integer.parseInt(values[1]);
            } else if (values[0].equals("Freq")) {
                DeviceModel.getInstance().getLoraWan().txChannel.freq = Integer.parseInt(values[1]);
            } else if (values[0].equals("DR")) {
                // tens digit is the max DR, units digit the min DR
                int value = Integer.parseInt(values[1]);
                // For example "DR:52" gives drMin 2 and drMax 5, while a single digit such as
                // "DR:3" gives drMax 0 and drMin 3.
                DeviceModel.getInstance().getLoraWan().txChannel.drMin = value % 10;
                DeviceModel.getInstance().getLoraWan().txChannel.drMax = value / 10;
            } else if (values[0].equals("Enabled")) {
                DeviceModel.getInstance().getLoraWan().txChannel.enable = values[1].equals("1");
            } else if (values[0].equals("Band")) {
                DeviceModel.getInstance().getLoraWan().txChannel.band = Integer.parseInt(values[1]);
            }
        }
        // Returns true whenever the marker is present, even if no field was recognised, so
        // ChangeChannelEvent is still posted.
        return true;
    }

    private static boolean generateTxBand(String message) {
        if (!message.contains("Tx_Band"))
            return false;

        initLoraWan();

        message = message.substring(message.indexOf("=") + 1);
        String ms[] = message.split(",");

        for (int i = 0; i < ms.length; i++) {
            String values[] = ms[i].split(":");
            if (values[0].equals("Band")) {
                // The band goes through setBand rather than being assigned directly, as the other
                // two fields are.
                DeviceModel.getInstance().getLoraWan().txBand.setBand(Integer.parseInt(values[1]));
            } else if (values[0].equals("DutyCycle")) {
                DeviceModel.getInstance().getLoraWan().txBand.dutyCycle = Integer.parseInt(values[1]);
            } else if (values[0].equals("TxPower")) {
                DeviceModel.getInstance().getLoraWan().txBand.txPower = Integer.parseInt(values[1]);
            }
        }
        return true;
    }

    /**
     * A LoraWan subclass is created only when none exists, chosen by region flags checked in the
     * order EU, US, AU, with AS923 as the fallback. An existing object is kept even if the region
     * flags change later.
     */
    private static void initLoraWan() {
        if (DeviceModel.getInstance().getLoraWan() == null) {
            boolean isUsStandard = DeviceModel.getInstance().isUsStandard();
            boolean isEuStandard = DeviceModel.getInstance().isEuStandard();
            boolean isAuStandard = DeviceModel.getInstance().isAuStandard();

            LoraWan loraWan;
            if (isEuStandard) {
                loraWan = new LoraWanEu();
            } else if (isUsStandard) {
                loraWan = new LoraWanUs();
            } else if (isAuStandard) {
                loraWan = new LoraWanAu();
            } else { // Default setting: AS923
                loraWan = new LoraWanAS923();
            }

            DeviceModel.getInstance().setLoraWan(loraWan);
        }
    }


}
