/*
 * Process-wide, lazily created holder of the connected device's state: the settings objects,
 * battery level, firmware version, and the region and type parsed from that version. setFwVersion
 * sets the region and type that the is... methods read. resetSetting clears the settings and
 * battery but keeps firmware, region, type, deviceState and canUpgrade.
 */
package tw.com.wellaria.lt20;

import android.text.TextUtils;
import android.util.Log;

import tw.com.wellaria.lt20.settings.Gps;
import tw.com.wellaria.lt20.settings.LoraWan;
import tw.com.wellaria.lt20.settings.OperationMode;
import tw.com.wellaria.lt20.settings.OtherSetting;
import tw.com.wellaria.lt20.settings.WifiWhiteList;

public class DeviceModel {
    private static DeviceModel instance;

    public enum Standard{US, EU,AS923, AU}

    private Standard standard;

    private LoraWan loraWan = null;

    private Gps gps = null;

    private OperationMode operationMode = null;

    private OtherSetting otherSetting = null;

    private WifiWhiteList wifiWhiteList = null;

    /**
     * -1 means the battery level is not known yet; resetSetting restores it.
     */
    private int battery = -1;

    private String fwVersion = "";

    private int type = 2;   //2:type 2, 3:Type 3

    public enum DeviceState{NORMAL, ENTER_DFU, TRANS_DFU, START_DFU, DFU_UPGRADING }
    public DeviceState deviceState = DeviceState.NORMAL;
    /**
     * Volatile, so a write on one thread is seen by reads on other threads.
     */
    public volatile boolean canUpgrade = false;

    public static DeviceModel getInstance(){
        if(instance == null){
            instance = new DeviceModel();
        }
        return instance;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getBattery() {
        return battery;
    }

    public void setFwVersion(String fwVersion){
        this.fwVersion = fwVersion;
        // Only a non-empty version containing '-' is parsed; otherwise standard and type keep
        // their earlier values, and while standard is still null every is...Standard check returns
        // false.
        if(!TextUtils.isEmpty(fwVersion) && fwVersion.contains("-")) {
            String[] ver = fwVersion.split("-");
            // The third dash-separated field drives region and type, e.g. "A-B-Q3" gives "Q3", so
            // US and type 3; the version needs at least two dashes, otherwise ver[2] is out of
            // range and throws.
            String fwStandard_ver = ver[2];
            Log.e("fwStandard_ver",fwStandard_ver);
            // Letters are tested in the order Q, R, Z, Y, so a field holding several takes the
            // first match, and a field holding none leaves standard unchanged.
            if(fwStandard_ver.contains("Q"))
                standard = Standard.US;
            else if(fwStandard_ver.contains("R"))
                standard = Standard.EU;
            else if(fwStandard_ver.contains("Z"))
                standard = Standard.AS923;
            else if(fwStandard_ver.contains("Y"))
                standard = Standard.AU;
            // Any '3' in the field gives type 3; everything else gives type 2.
            type  = ver[2].contains("3") ? 3: 2;

        }
    }

    public boolean isType3() {
        return type == 3;
    }

    public boolean isUsStandard() {
        return standard == Standard.US;
    }

    public boolean isAS923Standard() {
        return standard == Standard.AS923;
    }

    public boolean isEuStandard() {
        return standard == Standard.EU;
    }

    public boolean isAuStandard() {
        return standard == Standard.AU;
    }

    public String getFwVersion(){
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

    public void resetSetting() {
        loraWan = null;
        gps = null;
        operationMode = null;
        otherSetting = null;
        wifiWhiteList = null;
        battery = -1;
    }
}
