/*
 * Base class for the LoRaWAN parameter set: join mode, addresses and keys, receive timing, data
 * rate and dwell-time flags. Each subclass passes its standard's defaults and limits into the
 * single constructor, which also builds the matching Rx2Fdr, TxChannel and TxBand objects. equals
 * walks every field and the three nested objects and logs the first difference it finds. clone
 * also clones those nested objects. The static tag list answers whether a tag belongs to this
 * group.
 */
package tw.com.wellaria.lt10.settings;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class LoraWan implements Cloneable {
	/**
	 * Taken from the runtime class, so log lines carry the subclass name, for example LoraWanEu.
	 */
	private String TAG = this.getClass().getSimpleName();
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

	/**
	 * Matches the tags listed above exactly and case-sensitively, in the same way as the other
	 * settings classes.
	 */
	public static boolean inGroup(String tag) {
		return groups.contains(tag);
	}

	public final static int MIN_A6 = 1;
	public final static int MAX_A6 = 8;
	public final static int DEFAULT_A6 = 2;

	/**
	 * Bounds are kept as upper-case hex strings of fixed width: eight digits for the address,
	 * sixteen for the EUIs and thirty-two for the keys.
	 */
	public final static String MIN_DEV_ADDR = "00000001";
	public final static String MAX_DEV_ADDR = "FFFFFFFF";
	public final static String MIN_DEV_EUI = "0000000000000001";
	public final static String MAX_DEV_EUI = "FFFFFFFFFFFFFFFF";
	public final static String MIN_APP_EUI = "0000000000000001";
	public final static String MAX_APP_EUI = "FFFFFFFFFFFFFFFF";
	public final static String MIN_NWK_SKEY = "00000000000000000000000000000001";
	public final static String MAX_NWK_SKEY = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
	public final static String MIN_APP_SKEY = "00000000000000000000000000000001";
	public final static String MAX_APP_SKEY = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
	public final static String MIN_APP_KEY = "00000000000000000000000000000001";
	public final static String MAX_APP_KEY = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";

	public final static boolean DEFAULT_A1_ENABLE = false;
	/**
	 * This is an instance field rather than a static one because each subclass passes its own
	 * default into the constructor.
	 */
	public final boolean DEFAULT_DUTY_CYCLE;
	public final static boolean DEFAULT_D5_ENABLE = false;
	public final static int DEFAULT_JOIN_MODE = 0;
	public final static String DEFAULT_DEV_ADDR = "00000001";
	public final static String DEFAULT_DEV_EUI = "0000000000000000";
	public final static String DEFAULT_APP_EUI = "0000000000010203";
	public final static String DEFAULT_NWK_SKEY = "28AED22B7E1516A609CFABF715884F3C";
	public final static String DEFAULT_APP_SKEY = "1628AE2B7E15D2A6ABF7CF4F3C158809";
	public final static String DEFAULT_APP_KEY = "0123456789ABCDEFEFCDAB8967452301";


	public static final int DEFAULT_RX_DELAY1 = 980000;

    public boolean a1Enable = DEFAULT_A1_ENABLE;
    public int a6;
    public boolean d5Enable;
    public int joinMode;
	public boolean dutyCycle;
    public String devAddr;
    public String devEui;
    public String appEui;
    public String nwkSKey;
    public String appSKey;
    public String appKey;
    /**
     * The default lies between MIN_RX_DELAY1 (800000) and MAX_RX_DELAY1 (1200000), which are
     * declared below.
     */
    public int rxDelay1 = DEFAULT_RX_DELAY1;
	public boolean enableUplinkDwellTime;
	public boolean enableDownlinkDwellTime;

	/**
	 * Limits and defaults that differ between standards are final instance fields, filled once by
	 * the constructor from subclass arguments. RX1 and RX2 share the same minimum and maximum.
	 */
	public final int MIN_RX1_OPEN_TIME;
	public final int MAX_RX1_OPEN_TIME;
	public final int DEFAULT_RX1_OPEN_TIME;
	public final int MIN_RX2_OPEN_TIME;
	public final int MAX_RX2_OPEN_TIME;
	public final int DEFAULT_RX2_OPEN_TIME;

	/**
	 * DEFAULT_DR is always 0. MAX_DR comes from the subclass, for example 5 for LoraWanEu and 4
	 * for LoraWanUs.
	 */
	public final int DEFAULT_DR;
	public final int MAX_DR;
	public static final int MIN_RX_DELAY1 = 800000;
	public static final int MAX_RX_DELAY1 = 1200000;

	/**
	 * The constructor does not assign these, so they start at 0. The per-standard starting values
	 * are held only in DEFAULT_RX1_OPEN_TIME and DEFAULT_RX2_OPEN_TIME.
	 */
	public int rx1OpenTime;
	public int rx2OpenTime;
	public int dr;

	public enum Standard {US, EU, AS923, AU};

	/**
	 * These are region-specific sub-settings chosen by the Standard passed to the constructor.
	 * Both equals and clone dereference them.
	 */
	public Rx2Fdr rx2Fdr = null;
	public TxChannel txChannel = null;
	public TxBand txBand = null;

	/**
	 * Resets the shared fields to their defaults, stores the subclass limits, then builds the
	 * sub-settings for the standard. For LoraWanEu this gives dutyCycle true, RX1 and RX2
	 * open-time bounds of 250..800, and MAX_DR 5.
	 */
	public LoraWan(boolean dutyCycle, int rx1OpenTime, int rx2OpenTime,
			int rxOpenTimeMin, int rxOpenTimeMax, int max_dr, boolean enable_dnDwellTime,
			Standard standard) {
		DEFAULT_DR = 0;
		a1Enable = DEFAULT_A1_ENABLE;
		a6 = DEFAULT_A6;
		d5Enable = DEFAULT_D5_ENABLE;
		DEFAULT_DUTY_CYCLE = dutyCycle;
		joinMode = DEFAULT_JOIN_MODE;
		devAddr = DEFAULT_DEV_ADDR;
		devEui = DEFAULT_DEV_EUI;
		appEui = DEFAULT_APP_EUI;
		nwkSKey = DEFAULT_NWK_SKEY;
		appSKey = DEFAULT_APP_SKEY;
		appKey = DEFAULT_APP_KEY;
		rxDelay1 = DEFAULT_RX_DELAY1;
		DEFAULT_RX1_OPEN_TIME = rx1OpenTime;
		MIN_RX1_OPEN_TIME = rxOpenTimeMin;
		MAX_RX1_OPEN_TIME = rxOpenTimeMax;
		DEFAULT_RX2_OPEN_TIME = rx2OpenTime;
		MIN_RX2_OPEN_TIME = rxOpenTimeMin;
		MAX_RX2_OPEN_TIME = rxOpenTimeMax;
		MAX_DR = max_dr;
		this.dutyCycle = DEFAULT_DUTY_CYCLE;
		Log.v(TAG, "Standard = " + standard);
		// Each case creates a fresh set of the matching Rx2Fdr, TxChannel and TxBand subclasses,
		// so every new instance owns its own three objects.
		switch (standard){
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
		// Both dwell-time flags start from the same argument. LoraWanAS923 passes true, and the
		// other three subclasses pass false.
		this.enableDownlinkDwellTime = enable_dnDwellTime;
		this.enableUplinkDwellTime = enable_dnDwellTime;
	}

	@Override
	public boolean equals(Object another) {
		if (!(another instanceof LoraWan)) {
			return false;
		}
		LoraWan anotherLoraWan = (LoraWan) another;

		// Checks fields in a fixed order and returns false at the first mismatch, logging the
		// field name and both values. Strings are compared with TextUtils.equals, so two nulls
		// count as equal.
		if (anotherLoraWan.a1Enable != a1Enable) {
			Log.i(TAG, "a1Enable " + a1Enable + " : " + anotherLoraWan.a1Enable);
			return false;
		} else if (anotherLoraWan.a6 != a6) {
			Log.i(TAG, "a6 " + a6 + " : " + anotherLoraWan.a6);
			return false;
		} else if (anotherLoraWan.d5Enable != d5Enable) {
			Log.i(TAG, "d5Enable " + d5Enable + " : " + anotherLoraWan.d5Enable);
			return false;
		} else if (anotherLoraWan.dutyCycle != dutyCycle) {
			Log.i(TAG, "dutyCycle " + dutyCycle + " : " + anotherLoraWan.dutyCycle);
			return false;
		} else if (anotherLoraWan.joinMode != joinMode) {
			Log.i(TAG, "joinMode " + joinMode + " : " + anotherLoraWan.joinMode);
			return false;
		} else if (!TextUtils.equals(anotherLoraWan.devAddr, devAddr)) {
			Log.i(TAG, "devAddr " + devAddr + " : " + anotherLoraWan.devAddr);
			return false;
		} else if (!TextUtils.equals(anotherLoraWan.devEui, devEui)) {
			Log.i(TAG, "devEui " + devEui + " : " + anotherLoraWan.devEui);
			return false;
		} else if (!TextUtils.equals(anotherLoraWan.appEui, appEui)) {
			Log.i(TAG, "appEui " + appEui + " : " + anotherLoraWan.appEui);
			return false;
		} else if (!TextUtils.equals(anotherLoraWan.nwkSKey, nwkSKey)) {
			// key values are not logged
			Log.i(TAG, "nwkSKey differs");
			return false;
		} else if (!TextUtils.equals(anotherLoraWan.appSKey, appSKey)) {
			Log.i(TAG, "appSKey differs");
			return false;
		} else if (!TextUtils.equals(anotherLoraWan.appKey, appKey)) {
			Log.i(TAG, "appKey differs");
			return false;
		} else if (anotherLoraWan.rxDelay1 != rxDelay1) {
			Log.i(TAG, "rxDelay1 " + rxDelay1 + " : " + anotherLoraWan.rxDelay1);
			return false;
		} else if (anotherLoraWan.rx1OpenTime != rx1OpenTime) {
			Log.i(TAG, "rx1OpenTime " + rx1OpenTime + " : " + anotherLoraWan.rx1OpenTime);
			return false;
		} else if (anotherLoraWan.rx2OpenTime != rx2OpenTime) {
			Log.i(TAG, "rx2OpenTime " + rx2OpenTime + " : " + anotherLoraWan.rx2OpenTime);
			return false;
		}else if (anotherLoraWan.dr != dr) {
			Log.i(TAG, "Default DR " + dr + " : " + anotherLoraWan.dr);
			return false;
		}else if (!rx2Fdr.equals(anotherLoraWan.rx2Fdr)) {
			return false;
		}else if (!txChannel.equals(anotherLoraWan.txChannel)) {
			return false;
		}else if (!txBand.equals(anotherLoraWan.txBand)) {
			return false;
		} else if (anotherLoraWan.enableDownlinkDwellTime != enableDownlinkDwellTime){
			Log.i(TAG, "Default enableDownlinkDwellTime " + enableDownlinkDwellTime + " : " + anotherLoraWan.enableDownlinkDwellTime);
			return false;
		}else if (anotherLoraWan.enableUplinkDwellTime != enableUplinkDwellTime){
			Log.i(TAG, "Default enableUplinkDwellTime " + enableUplinkDwellTime + " : " + anotherLoraWan.enableUplinkDwellTime);
			return false;
		}
		return true;
	}

	@Override
	public LoraWan clone() throws CloneNotSupportedException {
		try{
			// super.clone copies primitives and references, so the three sub-settings are then
			// cloned separately to give the copy and the original distinct nested objects.
			LoraWan copy = (LoraWan) super.clone();
			copy.rx2Fdr = rx2Fdr.clone();
			copy.txChannel = txChannel.clone();
			copy.txBand = txBand.clone();
			return copy;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}


	}

}
