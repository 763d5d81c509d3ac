/*
 * Holds one shared, in-memory record of the connected device: its setting objects, battery level,
 * firmware string, the fields parsed from that string, a password and the upgrade state.
 * getInstance creates the record on first use. setFwVersion parses the firmware string into the
 * radio standard, the number that enableLC compares and the type. resetSetting clears the settings
 * and the battery but keeps the firmware-derived fields and the password.
 */
package tw.com.wellaria.lt10;

import android.text.TextUtils;
import android.util.Log;

import tw.com.wellaria.lt10.settings.Gps;
import tw.com.wellaria.lt10.settings.LoraWan;
import tw.com.wellaria.lt10.settings.OperationMode;
import tw.com.wellaria.lt10.settings.OtherSetting;
import tw.com.wellaria.lt10.settings.WifiWhiteList;

public class DeviceModel {
    public enum Standard {
        US, EU, AS923, AU
    }
    private Standard standard;
    private LoraWan loraWan = null;
    private Gps gps = null;
    private OperationMode operationMode = null;
    private OtherSetting otherSetting = null;
    private WifiWhiteList wifiWhiteList = null;

    /**
     * Holds -1 until a battery value is set, and again after resetSetting.
     */
    private int battery = -1;
    private String fwVersion = "";
    private int fwDate = 0;
    private int type = 2;
    private String password = "";

    public enum DeviceState {
        NORMAL, //一般狀態
        ENTER_DFU, //進入 Dfu Mode
        TRANS_DFU, //透過BLE傳資料到Sdfu，準備升級
        START_DFU, //開始傳升級檔
        DFU_UPGRADING, //升級中
    }

    /**
     * volatile, so a write made on one thread is seen by reads on another.
     */
    public volatile boolean canUpgrade = false;
    public DeviceState deviceState = DeviceState.NORMAL;

    private static DeviceModel instance;

    /**
     * Created on the first call and then shared by every caller, so all screens read and write the
     * same settings.
     */
    public static DeviceModel getInstance() {
        if (instance == null)
            instance = new DeviceModel();
        return instance;
    }

    public void setPw(String pw) {
        this.password = pw;
    }

    public String getPw()
    {
        return password;
    }

    public void setBattery(int bat) {
        battery = bat;
    }

    public int getBattery() {
        return battery;
    }

    /**
     * Expects a dash-separated string with at least four fields, the fourth of them an integer. A
     * string without "-" is stored but changes nothing else. Example: "a-b-x8-12" sets standard to
     * EU, fwDate to 12 and type to 2.
     */
    public void setFwVersion(String fw) {
        fwVersion = fw;
        if (!TextUtils.isEmpty(fw) && fw.contains("-")) {
            String[] fields = fw.split("-");
            String version = fields[2];
            // The first character that matches wins, in this order, so a third field of "8H" gives
            // US. A third field that matches none keeps the previous standard, which starts null,
            // and then every is*Standard check returns false.
            if (version.contains("7")) standard = Standard.US;
            else if (version.contains("H")) standard = Standard.US;
            else if (version.contains("8")) standard = Standard.EU;
            else if (version.contains("9")) standard = Standard.AS923;
            else if (version.contains("B")) standard = Standard.AU;
            fwDate = Integer.parseInt(fields[3]);

            // Reset to 2 on each parse, so a later string without "3" in its third field does not
            // keep an old 3.
            type = 2;
            if (fields[2].contains("3"))
                type = 3;

        }
    }

    public boolean enableLC() {
        Log.e("date= ", "" + fwDate);
        // fwDate stays 0 until a firmware string is parsed, so this is false before then. It is
        // true only when fwDate is strictly above the threshold.
        if (fwDate > 2301010)
            return true;
        return false;
    }

    public boolean isUsStandard() {
        return standard == Standard.US;
    }

    public boolean isAS923Standard() {
        return standard == Standard.AS923;
    }

    public boolean isAuStandard() {
        return standard == Standard.AU;
    }
    public boolean isEuStandard() {
        return standard == Standard.EU;
    }

    public boolean isType3() {
        return false;

    }

    public String getFwVersion() {
        return fwVersion;
    }

    public LoraWan getLoraWan() {
        return loraWan;
    }

    public Gps getGps() {
        return gps;
    }


    public OperationMode getOperationMode() {
        return operationMode;
    }

    public OtherSetting getOtherSetting() {
        return otherSetting;
    }


    public WifiWhiteList getWifiWhiteList() {
        return wifiWhiteList;
    }

    public void setLoraWan(LoraWan loraWan) {
        this.loraWan = loraWan;
    }

    public void setGps(Gps gps) {
        this.gps = gps;
    }

    public void setOtherSetting(OtherSetting otherSetting) {
        this.otherSetting = otherSetting;
    }

    public void setOperationMode(OperationMode operationMode) {
        this.operationMode = operationMode;
    }

    public void setWifiWhiteList(WifiWhiteList wifiWhiteList) {
        this.wifiWhiteList = wifiWhiteList;
    }
    /**
     * Leaves the firmware version, standard, fwDate, type, password and upgrade state unchanged.
     */
    public void resetSetting() {
        loraWan = null;
        gps = null;
        operationMode = null;
        otherSetting = null;
        wifiWhiteList = null;
        battery = -1;
    }
}
