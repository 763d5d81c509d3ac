/*
 * Builds the text commands for the device in three shapes: GSC,L2(KEY=value,...) writes settings,
 * GSC,L1(KEY,...) reads them, and AAT1/AAT2 lines ending in CR LF carry actions and network
 * parameters such as DevEui and AppKey. Every method is static and only joins strings; nothing is
 * sent or checked here. Booleans become "1" or "0". The GPS and other-setting readers ask
 * DeviceModel whether the device is type 3, and if so they request the extra keys that the longer
 * setter overloads write.
 */
package tw.com.wellaria.lt20.command;

import tw.com.wellaria.lt20.DeviceModel;

public class LtCommand {

    /**
     * Prefix of the one-line action commands; its trailing space separates it from the command
     * word, as in "AAT1 Save\r\n".
     */
    private static final String AAT1 = "AAT1 ";
    private static final String AAT2 = "AAT2 ";
    /**
     * Ends only the AAT1/AAT2 commands; none of the GSC strings built here carry it.
     */
    private static final String END = "\r\n";
    private static final String GSC_L1 = "GSC,L1";
    private static final String GSC_L2 = "GSC,L2";

    /**
     * For example, setGps(true, 30, 5) yields "GSC,L2(C0=1,C1=30,C2=5)"; integers are written in
     * decimal with no range check.
     */
    public static String setGps(boolean c0, int c1, int c2) {
        return GSC_L2 + "(C0=" + getBooleanValue(c0) +
                ",C1=" + c1 + ",C2=" + c2 + ")";
    }

    /**
     * Same as the three-argument form with CD added; getGps reads CD back only when the device is
     * type 3.
     */
    public static String setGps(boolean c0, int c1, int c2, boolean cd) {
        return GSC_L2 + "(C0=" + getBooleanValue(c0) +
                ",C1=" + c1 + ",C2=" + c2 + ",CD=" + getBooleanValue(cd) + ")";
    }

    /**
     * Requests keys without values, so the key list must match what the setter for this model
     * writes.
     */
    public static String getGps() {
        if(DeviceModel.getInstance().isType3()) {
            return  GSC_L1 + "(C0,C1,C2,CD)";
        } else {
            return  GSC_L1 + "(C0,C1,C2)";
        }
    }

    /**
     * Writes five keys in one L2 frame, e.g. setOperationMode(1, 2, 3, 4, false) gives
     * "GSC,L2(O4=1,P0=2,R0=3,R1=4,RH=0)".
     */
    public static String setOperationMode(int o4, int p0, int r0, int r1, boolean rh) {
        return GSC_L2 + "(O4=" + o4 +
                ",P0=" + p0 +
                ",R0=" + r0 +
                ",R1=" + r1 +
                ",RH=" + getBooleanValue(rh) +
                ")";
    }

    public static String setOtherSetting(boolean o0, int o1, int gt) {
        return GSC_L2 + "(O0=" + getBooleanValue(o0) +
                ",O1=" + o1 +
                ",Gt=" + gt + ")";
    }

    /**
     * Longer overload that adds RS and RT, the two keys getOtherSetting requests only on type 3
     * devices.
     */
    public static String setOtherSetting(boolean o0, int o1, int gt, boolean rs, int rt) {
        return GSC_L2 + "(O0=" + getBooleanValue(o0) +
                ",O1=" + o1 +
                ",Gt=" + gt +
                ",RS=" + getBooleanValue(rs) +
                ",RT=" + rt +
                ")";
    }

    public static String getOtherSetting() {
        if(DeviceModel.getInstance().isType3()) {
            return GSC_L1 + "(O0,O1,Gt,RS,RT)";
        } else {
            return GSC_L1 + "(O0,O1,Gt)";
        }
    }

    /**
     * String values are inserted as given, so they must not contain a comma or closing
     * parenthesis, or the frame would read as different fields.
     */
    public static String setBeaconSetting(boolean o2, String b0, String b1, String b2) {
        return GSC_L2 + "(O2=" + getBooleanValue(o2) +
                ",B0=" + b0 +
                ",B1=" + b1 +
                ",B2=" + b2 +
                ")";
    }

    /**
     * Same layout as the beacon setter, with W3 as the flag followed by three strings inserted as
     * given.
     */
    public static String setWifiSetting(boolean w3, String w0, String w1, String w2) {
        return GSC_L2 + "(W3=" + getBooleanValue(w3) +
                ",W0=" + w0 +
                ",W1=" + w1 +
                ",W2=" + w2 +
                ")";
    }

    /**
     * common command
     */
    public static String save() {
        // Yields "AAT1 Save\r\n"; the other AAT1 methods below differ only in the command word.
        return AAT1 + "Save" + END;
    }

    public static String reset() {
        return AAT1 + "Reset" + END;
    }

    public static String loadDefaultValue() {
        return GSC_L1 + "(LA)";
    }

    public static String loadAllSetting() {
        return GSC_L1 + "(L1)";
    }

    public static String DumpLog() {
        return AAT1 + "DumpLog" + END;
    }

    public static String EraseFlash() {
        return AAT1 + "EraseFlash" + END;
    }

    public static String enterDFU() {
        return AAT1 + "EnterDFU" + END;
    }

    /**
     * Bare GSC form with no parentheses or terminator, unlike loadDefaultValue, which wraps LA as
     * "GSC,L1(LA)".
     */
    public static String beforeRestore() {
        return "GSC,LA";
    }

    public static String restore() {
        return AAT1 + "Restore" + END;
    }

    /**
     * Another bare GSC form, sent as "GSC,LH" with no key list and no terminator.
     */
    public static String resetdevice() {
        return "GSC,LH";
    }

    public static String setA1(boolean a1) {
        return GSC_L2 + "(A1=" + getBooleanValue(a1) + ")";
    }

    public static String getA1() {
        return GSC_L1 + "(A1)";
    }

    public static String setA6(int a6) {
        return GSC_L2 + "(A6=" + a6 + ")";
    }

    public static String getA6() {
        return GSC_L1 + "(A6)";
    }

    public static String setD5(boolean OTAA) {
        return GSC_L2 + "(D5=" + getBooleanValue(OTAA) + ")";
    }

    public static String getD5() {
        return GSC_L1 + "(D5)";
    }

    public static String setDutyCycle(boolean enable) {
        // Uses an inline 1/0 mapping that matches getBooleanValue, e.g. "AAT2 DutyCycle=1\r\n".
        return AAT2 + "DutyCycle=" + (enable ? 1 : 0) + END;
    }

    public static String getDutyCycle() {
        // Queries put "=?" in place of a value; every AAT2 getter here follows this pattern.
        return AAT2 + "DutyCycle=?" + END;
    }

    public static String setJoinMode(int mode) {
        return AAT2 + "JoinMode=" + mode + END;
    }

    public static String getJoinMode() {
        return AAT2 + "JoinMode=?" + END;
    }

    /**
     * Address and key strings are passed through with no formatting or length check.
     */
    public static String setDevAddr(String addr) {
        return AAT2 + "DevAddr=" + addr + END;
    }

    public static String getDevAddr() {
        return AAT2 + "DevAddr=?" + END;
    }

    public static String setDevEui(String OTAADevEUI) {
        return AAT2 + "DevEui=" + OTAADevEUI + END;
    }

    public static String getDevEui() {
        return AAT2 + "DevEui=?" + END;
    }

    public static String setAppEui(String appEUI) {
        return AAT2 + "AppEui=" + appEUI + END;
    }

    public static String getAppEui() {
        return AAT2 + "AppEui=?" + END;
    }

    public static String setNwkSKey(String nwkSKey) {
        return AAT2 + "NwkSKey=" + nwkSKey + END;
    }

    public static String getNwkSKey() {
        return AAT2 + "NwkSKey=?" + END;
    }

    public static String setAppSKey(String appSKey) {
        return AAT2 + "AppSKey=" + appSKey + END;
    }

    public static String getAppSKey() {
        return AAT2 + "AppSKey=?" + END;
    }

    public static String setAppKey(String appKey) {
        return AAT2 + "AppKey=" + appKey + END;
    }

    public static String getAppKey() {
        return AAT2 + "AppKey=?" + END;
    }

    public static String setRxDelay1(int rxDelay1) {
        return AAT2 + "RxDelay1=" + rxDelay1 + END;
    }

    public static String getRxDelay1() {
        return AAT2 + "RxDelay1=?" + END;
    }

    public static String setRx1OpenTime(int rx1OpenTime) {
        return AAT2 + "Rx1_OpenTime=" + rx1OpenTime + END;
    }

    public static String getRx1OpenTime() {
        return AAT2 + "Rx1_OpenTime=?" + END;
    }

    public static String setRx2OpenTime(int rx2OpenTime) {
        return AAT2 + "Rx2_OpenTime=" + rx2OpenTime + END;
    }

    public static String getRx2OpenTime() {
        return AAT2 + "Rx2_OpenTime=?" + END;
    }

    public static String setDefaultDr(int defaultDr) {
        return AAT2 + "Default_DR=" + (defaultDr) + END;
    }

    public static String getDefaultDr() {
        return AAT2 + "Default_DR=?" + END;
    }

    /**
     * Two comma-separated values, e.g. setRx2FreqDR(100, 2) gives "AAT2 Rx2_Freq_DR=100,2\r\n".
     */
    public static String setRx2FreqDR(int freq, int dr) {
        return AAT2 + "Rx2_Freq_DR=" + freq + "," + dr + END;
    }

    public static String getRx2FreqDR() {
        return AAT2 + "Rx2_Freq_DR=?" + END;
    }

    /**
     * drMax and drMin share one decimal field as drMax*10+drMin. For example, max 5 and min 3 send
     * "53", and max 3 and min 0 send "30". drMin must stay within 0..9 to be read back correctly.
     */
    public static String setTxChannel(int channel, int freq, int drMax, int drMin,
                                      boolean enable, int band) {
        // Field order is channel, freq, packed DR, enable as 1 or 0, then band; e.g. (1, 100, 5,
        // 3, true, 0) gives "AAT2 Tx_Channel=1,100,53,1,0\r\n".
        return AAT2 + "Tx_Channel=" + channel + "," + freq + "," +
                (drMax * 10 + drMin) + "," + (enable ? 1 : 0) + "," + band + END;
    }

    /**
     * The index is joined to the key with no separator, so getTxChannel(3) yields "AAT2
     * Tx_Channel3=?\r\n"; getTxBand builds its query the same way.
     */
    public static String getTxChannel(int idx) {
        return AAT2 + "Tx_Channel" + idx + "=?" + END;
    }

    public static String setTxBand(int band, int dutyCycle, int txPower) {
        return AAT2 + "Tx_Band=" + band + "," + dutyCycle + "," + txPower + END;
    }

    public static String getTxBand(int band) {
        return AAT2 + "Tx_Band" + band + "=?" + END;
    }

    public static String setDownlinkDwellTime(boolean enable) {
        return AAT2 + "Down_DwellTime=" + getBooleanValue(enable) + END;
    }

    public static String getDownlinkDwellTime() {
        return AAT2 + "Down_DwellTime=?" + END;
    }

    public static String setUplinkDwellTime(boolean enable) {
        return AAT2 + "Up_DwellTime=" + getBooleanValue(enable) + END;
    }

    public static String getUplinkDwellTime() {
        return AAT2 + "Up_DwellTime=?" + END;
    }

    /**
     * Shared 1/0 encoding for booleans in both the GSC and AAT2 commands.
     */
    private static String getBooleanValue(boolean enable) {
        return (enable ? "1" : "0");
    }

    public static String getFw() {
        return  GSC_L1 + "(O7)";
    }

    /**
     * Reader counterparts of the Wi-Fi, beacon and operation-mode setters; each lists the same
     * keys in the same order as its setter.
     */
    public static String getWifiSetting() {
        return  GSC_L1 + "(W3,W0,W1,W2)";
    }
    public static String getBeaconSetting() {
        return  GSC_L1 + "(O2,B0,B1,B2)";
    }

    public static String getOperationMode() {
        return  GSC_L1 + "(O4,P0,R0,R1,RH)";
    }

}
