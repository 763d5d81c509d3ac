/*
 * Abstract base for a LoRaWAN device configuration: join identifiers and keys, receive-window
 * timings, duty-cycle and dwell-time flags, and per-region sub-settings. A regional subclass
 * passes its limits to the constructor, which fixes the final DEFAULT_/MIN_/MAX_ fields, seeds the
 * timing fields and builds the Rx2Fdr, TxChannel and TxBand objects for the chosen Standard.
 * equals walks the fields in a fixed order and logs the first difference. clone also copies the
 * three nested objects, so a copy can be edited apart from the original.
 */
package tw.com.wellaria.lt20.settings;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class LoraWan implements Cloneable {
    public static final String DEFAULT_DEV_ADDR = "00000001";
    public static final String MIN_DEV_ADDR = "00000001";
    public static final String MAX_DEV_ADDR = "FFFFFFFF";
    public static final String DEFAULT_DEV_EUI = "0000000000000000";
    public static final String MIN_DEV_EUI = "0000000000000001";
    public static final String MAX_DEV_EUI = "FFFFFFFFFFFFFFFF";
    public static final String DEFAULT_APP_EUI = "0000000000010203";
    public static final String MIN_APP_EUI = "0000000000000001";
    public static final String MAX_APP_EUI = "FFFFFFFFFFFFFFFF";
    public static final String DEFAULT_NWK_SKEY = "28AED22B7E1516A609CFABF715884F3C";
    public static final String MIN_NWK_SKEY = "00000000000000000000000000000001";
    public static final String MAX_NWK_SKEY = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
    public static final String DEFAULT_APP_SKEY = "1628AE2B7E15D2A6ABF7CF4F3C158809";
    public static final String MIN_APP_SKEY = "00000000000000000000000000000001";
    public static final String MAX_APP_SKEY = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
    public static final String DEFAULT_APP_KEY = "0123456789ABCDEFEFCDAB8967452301";
    public static final String MIN_APP_KEY = "00000000000000000000000000000001";
    public static final String MAX_APP_KEY = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";


    public static final boolean DEFAULT_A1_ENABLE = false;
    public static final int DEFAULT_A6 = 2;
    public static final int MIN_A6 = 1;
    public static final int MAX_A6 = 8;
    public static final boolean DEFAULT_D5_ENABLE = false;
    public static final int DEFAULT_JOIN_MODE = 0;
    public static final int DEFAULT_RX_DELAY1 = 980000;
    public static final int MIN_RX_DELAY1 = 800000;
    public static final int MAX_RX_DELAY1 = 1200000;
    /**
     * Keys of the settings handled by this class; inGroup matches them exactly, so "RxDelay1" is
     * found but "rxdelay1" is not.
     */
    private static List<String> groups = new ArrayList<String>();
    static {
        groups.add("A1");
        groups.add("A6");
        groups.add("D5");
        groups.add("JoinMode");
        groups.add("DutyCycle");
        groups.add("DevAddr");
        groups.add("DevEui");
        groups.add("AppEui");
        groups.add("NwkSKey");
        groups.add("AppSKey");
        groups.add("AppKey");
        groups.add("RxDelay1");
        groups.add("Default_DR");
        groups.add("Rx1_OpenTime");
        groups.add("Rx2_OpenTime");
        groups.add("Down_DwellTime");
        groups.add("Up_DwellTime");
    }
    public static boolean inGroup(String str) {
        return groups.contains(str);
    }
    // end public static constant

    // Custom (non LoRaWAN setting) constant
    private final String TAG = getClass().getSimpleName();

    // end Custom setting

    // LoRaWAN a-type command


    public boolean a1Enable = DEFAULT_A1_ENABLE;
    public int a6 = DEFAULT_A6;
    // end a-type command

    // LoRaWAN D-type command
    public boolean d5Enable = DEFAULT_D5_ENABLE;
    public int joinMode = DEFAULT_JOIN_MODE;
    public String devAddr = DEFAULT_DEV_ADDR;
    public String devEui = DEFAULT_DEV_EUI;
    public String appEui = DEFAULT_APP_EUI;
    public String nwkSKey = DEFAULT_NWK_SKEY;
    public String appSKey = DEFAULT_APP_SKEY;
    public String appKey = DEFAULT_APP_KEY;
    public int rxDelay1 = DEFAULT_RX_DELAY1;
    /**
     * These have no initializer because their defaults depend on the region; the constructor
     * copies DEFAULT_RX1_OPEN_TIME and DEFAULT_RX2_OPEN_TIME into them.
     */
    public int rx1OpenTime;
    public int rx2OpenTime;
    public Rx2Fdr rx2Fdr = null;
    public boolean dutyCycle;
    // end d-type command


    // LoRaWAN S-type command
    public TxChannel txChannel = null;
    public TxBand txBand = null;
    /**
     * The constructor does not set this, so it starts at the int default 0, the same value as
     * DEFAULT_DR.
     */
    public int dr;
    public boolean enableDownlinkDwellTime;
    public boolean enableUplinkDwellTime;

    /**
     * These are per-instance finals rather than static constants because each subclass supplies
     * its own values through the constructor; equals does not compare them, and clone copies them
     * unchanged.
     */
    public final int DEFAULT_DR;
    public final boolean DEFAULT_DUTY_CYCLE;
    public final int DEFAULT_RX1_OPEN_TIME;
    public final int MIN_RX1_OPEN_TIME;
    public final int MAX_RX1_OPEN_TIME;
    public final int DEFAULT_RX2_OPEN_TIME;
    public final int MIN_RX2_OPEN_TIME;
    public final int MAX_RX2_OPEN_TIME;
    public final int MAX_DR;
    public enum Standard{
        US,
        EU,
        AS923,
        AU
    }
    // end S-type command

    public LoraWan(boolean defaultDutyCycle,
                   int defaultRxOpenTime,
                   int minRxOpenTime,
                   int maxRxOpenTime,
                   int maxDr,
                   boolean enableDownlinkDwellTime,
                   Standard standard) {
        // Fixed at 0 for every region rather than taken from an argument.
        DEFAULT_DR = 0;
        DEFAULT_DUTY_CYCLE = defaultDutyCycle;
        // One set of window arguments feeds both receive windows: with LoraWanEu, the values 250,
        // 250 and 800 become DEFAULT, MIN and MAX for RX1 and RX2 alike.
        DEFAULT_RX1_OPEN_TIME = defaultRxOpenTime;
        MIN_RX1_OPEN_TIME = minRxOpenTime;
        MAX_RX1_OPEN_TIME = maxRxOpenTime;
        DEFAULT_RX2_OPEN_TIME = defaultRxOpenTime;
        MIN_RX2_OPEN_TIME = minRxOpenTime;
        MAX_RX2_OPEN_TIME = maxRxOpenTime;
        MAX_DR = maxDr;

        // dutyCycle, rx1OpenTime and rx2OpenTime start at the region defaults. dr is not assigned
        // here, so it stays 0 until set.
        dutyCycle = DEFAULT_DUTY_CYCLE;
        rx1OpenTime = DEFAULT_RX1_OPEN_TIME;
        rx2OpenTime = DEFAULT_RX2_OPEN_TIME;

        Log.v(TAG, "Standard = " + standard);
        // Each of the four Standard values builds its own trio of regional objects, for example EU
        // gives Rx2FdrEu, TxChannelEu and TxBandEu, so rx2Fdr, txChannel and txBand are non-null
        // after this.
        switch (standard) {
            case US:
                rx2Fdr = new Rx2FdrUs();
                txChannel = new TxChannelUs();
                txBand = new TxBandUs();
                break;
            case EU:
                rx2Fdr = new Rx2FdrEu();
                txChannel = new TxChannelEu();
                txBand = new TxBandEu();
                break;
            case AS923:
                rx2Fdr = new Rx2FdrAS923();
                txChannel = new TxChannelAS923();
                txBand = new TxBandAS923();
                break;
            case AU:
                rx2Fdr = new Rx2FdrAu();
                txChannel = new TxChannelAu();
                txBand = new TxBandAu();
                break;
        }

        this.enableDownlinkDwellTime = enableDownlinkDwellTime;
        this.enableUplinkDwellTime = enableDownlinkDwellTime;
    }

    @Override
    public boolean equals(Object obj) {
        // Only checks that obj is some LoraWan, so instances of two regional subclasses are equal
        // when every compared field and nested object matches.
        if (!(obj instanceof LoraWan)) return false;
        LoraWan target = (LoraWan) obj;
        // Each mismatch is logged at info level with this object's value first, and the comparison
        // stops at the first one found.
        if (target.a1Enable != a1Enable) {
            Log.i(TAG, "a1Enable " + a1Enable + " : " + target.a1Enable);
            return false;
        }
        if (target.a6 != a6) {
            Log.i(TAG, "a6 " + a6 + " : " + target.a6);
            return false;
        }
        if (target.d5Enable != d5Enable) {
            Log.i(TAG, "d5Enable " + d5Enable + " : " + target.d5Enable);
            return false;
        }
        if (target.dutyCycle != dutyCycle) {
            Log.i(TAG, "dutyCycle " + dutyCycle + " : " + target.dutyCycle);
            return false;
        }
        if (target.joinMode != joinMode) {
            Log.i(TAG, "joinMode " + joinMode + " : " + target.joinMode);
            return false;
        }
        // TextUtils.equals counts two nulls as equal and a null against a non-null as different,
        // so null identifiers do not throw here.
        if (!TextUtils.equals(target.devAddr, devAddr)) {
            Log.i(TAG, "devAddr " + devAddr + " : " + target.devAddr);
            return false;
        }
        if (!TextUtils.equals(target.devEui, devEui)) {
            Log.i(TAG, "devEui " + devEui + " : " + target.devEui);
            return false;
        }
        if (!TextUtils.equals(target.appEui, appEui)) {
            Log.i(TAG, "appEui " + appEui + " : " + target.appEui);
            return false;
        }
        // key values are not logged
        if (!TextUtils.equals(target.nwkSKey, nwkSKey)) {
            Log.i(TAG, "nwkSKey differs");
            return false;
        }
        if (!TextUtils.equals(target.appSKey, appSKey)) {
            Log.i(TAG, "appSKey differs");
            return false;
        }
        if (!TextUtils.equals(target.appKey, appKey)) {
            Log.i(TAG, "appKey differs");
            return false;
        }
        if (target.rxDelay1 != rxDelay1) {
            Log.i(TAG, "rxDelay1 " + rxDelay1 + " : " + target.rxDelay1);
            return false;
        }
        if (target.rx1OpenTime != rx1OpenTime) {
            Log.i(TAG, "rx1OpenTime " + rx1OpenTime + " : " + target.rx1OpenTime);
            return false;
        }
        if (target.rx2OpenTime != rx2OpenTime) {
            Log.i(TAG, "rx2OpenTime " + rx2OpenTime + " : " + target.rx2OpenTime);
            return false;
        }
        if (target.dr != dr) {
            Log.i(TAG, "Default DR " + dr + " : " + target.dr);
            return false;
        }

        // These delegate to this object's own sub-objects, for example Rx2Fdr.equals compares only
        // freq and dr; a false result here returns without a LoraWan-level log line.
        if (!rx2Fdr.equals(target.rx2Fdr)) return false;
        if (!txChannel.equals(target.txChannel)) return false;
        if (!txBand.equals(target.txBand)) return false;

        if (target.enableDownlinkDwellTime != enableDownlinkDwellTime) {
            Log.i(TAG, "Default enableDownlinkDwellTime " + enableDownlinkDwellTime + " : " + target.enableDownlinkDwellTime);
            return false;
        }

        if (target.enableUplinkDwellTime != enableUplinkDwellTime) {
            Log.i(TAG, "Default enableUplinkDwellTime " + enableUplinkDwellTime + " : " + target.enableUplinkDwellTime);
            return false;
        }
        return true;
    }

    @Override
    public LoraWan clone() throws CloneNotSupportedException {
        try {
            // super.clone copies every field, including the final limits and the String
            // identifiers and keys, which can be shared because Strings are immutable.
            LoraWan temp = (LoraWan) super.clone();
            // The three mutable nested objects are replaced by their own clones; without this,
            // setting rx2Fdr.freq on the copy would also change the original.
            temp.rx2Fdr = this.rx2Fdr.clone();
            temp.txChannel = this.txChannel.clone();
            temp.txBand = this.txBand.clone();
            return temp;
        } catch (Exception e) {
            // Any exception, such as a failing nested clone, is printed, and the method then
            // returns null instead of throwing.
            e.printStackTrace();
        }
        return null;
    }
}
