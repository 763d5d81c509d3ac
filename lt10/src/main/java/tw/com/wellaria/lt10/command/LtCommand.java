/*
 * Builds the text commands the app sends to the tracker; every method is static and only returns a
 * string, leaving sending to the caller. GSC commands read with "GSC,L1(...)", which lists keys,
 * and write with "GSC,L2(...)", which carries key=value pairs; a few are bare actions such as
 * "GSC,LH". AAT1 and AAT2 commands end in CR LF, and an AAT2 read ends in "=?" where a write puts
 * the value after "=". Booleans go out as "1" or "0", and arguments are inserted as given, with no
 * escaping or range check.
 */
package tw.com.wellaria.lt10.command;

public class LtCommand {

    /**
     * Terminator appended only to the AAT1 and AAT2 commands; no GSC command carries it.
     */
    private static final String END = "\r\n";
    /**
     * The trailing space separates the prefix from the command name, e.g. "AAT1 Save\r\n".
     */
    private static final String AAT1 = "AAT1 ";
    private static final String AAT2 = "AAT2 ";
    /**
     * Read prefix: the wanted keys follow in parentheses, comma-separated, e.g. "GSC,L1(O7)".
     */
    private static final String GSC_L1 = "GSC,L1";
    private static final String GSC_L2 = "GSC,L2";

    public static String getFw() {
        return GSC_L1 + "(O7)";
    }

    //B0
    public static String getBeaconSetting() {
        // Asks for the same four keys that setBeaconSetting writes, in the same order.
        return GSC_L1 + "(O2,B0,B1,B2)";
    }

    //B0
    public static String setBeaconSetting(boolean innerSensor, String outSensor, String keyPress,
                                          String timeInterval) {
        StringBuilder sb = new StringBuilder();
        // Example: true, "3", "1", "60" give GSC,L2(O2=1,B0=3,B1=1,B2=60). The three strings go in
        // unchanged, so a comma or ")" inside one would read as a field or command boundary.
        sb.append(GSC_L2).append("(O2=").append(getBooleanValue(innerSensor)).append(",B0=").
                append(outSensor).append(",B1=").
                append(keyPress).append(",B2=").
                append(timeInterval).append(")");
        return sb.toString();
    }

    //W0
    public static String getWifiSetting() {
        return GSC_L1 + "(W3,W0,W1,W2)";
    }

    //W0
    public static String setWifiSetting(boolean useGoogle, String clientId, String batId, String apiKey) {
        return GSC_L2 + "(W3=" + getBooleanValue(useGoogle) + ",W0=" + clientId + ",W1=" + batId +
                ",W2=" + apiKey + ")";
    }


    //C0
    public static String getGps() {
        // Reads CD as well as C0 to C2, so one reply covers the keys of both setGps overloads.
        return  GSC_L1 + "(CD,C0,C1,C2)";
    }

    //C0
    public static String setGps(boolean cdon, int staticDis, int speed) {
        StringBuilder sb = new StringBuilder();
        // This overload writes C0 from the boolean and C1, C2 from staticDis and speed, leaving CD
        // out; true, 50, 10 give GSC,L2(C0=1,C1=50,C2=10).
        sb.append(GSC_L2).append("(C0=").append(getBooleanValue(cdon)).append(",C1=").
                append(staticDis).append(",C2=").
                append(speed).append(")");
        return sb.toString();
    }

    //C1
    public static String setGps(int per, int time, boolean contactCapture) {
        // GSC,L2(C1=10,C2=30,CD=1)

        StringBuilder sb = new StringBuilder();
        // Writes the same C1 and C2 keys as the other overload, here from per and time, then CD;
        // C0 is not sent. The overloads are told apart only by parameter order: (int, int,
        // boolean) versus (boolean, int, int).
        sb.append(GSC_L2).append("(C1=").append(per).append(",C2=").
                append(time).append(",CD=").
                append(getBooleanValue(contactCapture)).append(")");
        return sb.toString();
    }

    //O4
    public static String getOperationMode() {
        return GSC_L1 + "(O4,P0,R0,R1,RH)";
    }

    //O4
    public static String setOperationMode(int  workingMode, int locateRate, int loraMacRate, int rtcMode, boolean rh) {
        StringBuilder sb = new StringBuilder();
        // Example: 1, 60, 5, 0, false give GSC,L2(O4=1,P0=60,R0=5,R1=0,RH=0), the keys in the
        // order getOperationMode reads them.
        sb.append(GSC_L2).append("(O4=").append(workingMode).append(",P0=").
                append(locateRate).append(",R0=").
                append(loraMacRate).append(",R1=").
                append(rtcMode).append(",RH=").
                append(getBooleanValue(rh)).append(")");

        return sb.toString();
    }

    //Z5
    public static String getOtherSettingPw() {
        return GSC_L1 + "(Z5)";
    }

    public static String setZ6(boolean b) {
        return GSC_L2 + "(Z6=" + getBooleanValue(b) + ")";
    }

    //Z5
    public static String setZ5(String pw) {
         return GSC_L2 + "(Z5=" + pw + ")";
    }

    public static String getZ5() {
        return GSC_L1 + "(Z5)";
    }

    public static String getZ6() {
        return GSC_L1 + "(Z6)";
    }

    //other setting
     public static String getOtherSetting() {
        return GSC_L1 + "(O0,O1,Gt,RS,RT)";
    }

    public static String setOtherSetting(boolean autoBaud, int loraDelay, int txMax, boolean rs, int rt) {
         StringBuilder sb = new StringBuilder();
        // Writes the five keys read by getOtherSetting in the same order; autoBaud and rs become 1
        // or 0.
        sb.append(GSC_L2).append("(O0=").append(getBooleanValue(autoBaud)).append(",O1=").
                append(loraDelay).append(",Gt=").
                append(txMax).append(",RS=").
                append(getBooleanValue(rs)).append(",RT=").
                append(rt).append(")");
         return sb.toString();
    }

    public static String setOtherSettingAndPw(boolean autoBaud, int loraDelay, int txMax, String pw) {
        StringBuilder sb = new StringBuilder();
        // Starts like setOtherSetting but ends with Z5 carrying pw in place of RS and RT, so one
        // command updates O0, O1, Gt and the password.
        sb.append(GSC_L2).append("(O0=").append(getBooleanValue(autoBaud)).append(",O1=").
                append(loraDelay).append(",Gt=").
                append(txMax).append(",Z5=").append(pw).append(")");
        return sb.toString();
    }

    //D5
    public static String getD5() {
        return GSC_L1 + "(D5)";
    }

    public static String setD5(boolean b) {
        StringBuilder sb = new StringBuilder();
        sb.append(GSC_L2).append("(D5=").append(getBooleanValue(b)).append(")");
        return sb.toString();
    }

    //A1

    public static String getA1() {
        return GSC_L1 + "(A1)";
    }

    public static String setA1(boolean b) {
        StringBuilder sb = new StringBuilder();
        sb.append(GSC_L2).append("(A1=").append(getBooleanValue(b)).append(")");
        return sb.toString();
    }

    //A6

    public static String getA6() {
        return GSC_L1 + "(A6)";
    }

    public static String setA6(int a6) {
        StringBuilder sb = new StringBuilder();
        sb.append(GSC_L2).append("(A6=").append(a6).append(")");
        return sb.toString();
    }


    public static String resetdevice() {
        // Bare actions have no parentheses, unlike the read and write forms.
        return "GSC,LH";
    }

    public static String poweroff() {
        return "GSC,LC";
    }

    public static String beforeRestore() {
        // A bare action, while loadDefaultValue sends LA as a key inside a read: GSC,L1(LA).
        return "GSC,LA";
    }

    public static String loadAllSetting() {
        return GSC_L1 + "(L1)";
    }

    public static String loadDefaultValue() {
        return GSC_L1 + "(LA)";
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
     * Shared boolean encoding for GSC and AAT2 writes: true gives "1", false gives "0".
     */
    private static String getBooleanValue(boolean value) {
         return value ? "1" : "0";
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    //Lora-Wan commands
    ///////////////////////////////////////////////////////////////////////////////////////////
    public static String getDutyCycle()
    {
        return AAT2 + "DutyCycle=?" + END;
    }

    public static String setDutyCycle(boolean dutycycle)
    {
        // Uses its own ternary instead of getBooleanValue with the same result: true gives "AAT2
        // DutyCycle=1\r\n".
        return AAT2 + "DutyCycle=" + (dutycycle? 1 : 0) + END;
    }

    public static String getJoinMode()
    {
        return AAT2 + "JoinMode=?" + END;
    }

    public static String setJoinMode(int mode)
    {
        return AAT2 + "JoinMode=" + mode + END;
    }

    public static String getDevAddr()
    {
        return AAT2 + "DevAddr=?" + END;
    }

    public static String setDevAddr(String addr)
    {
        return AAT2 + "DevAddr=" + addr + END;
    }

    public static String getDevEui() {
        return AAT2 + "DevEui=?" + END;
    }

    public static String setDevEui(String addr) {
        return AAT2 + "DevEui=" + addr + END;
    }

    public static String getAppEui() {
        return AAT2 + "AppEui=?" + END;
    }

    public static String setAppEui(String addr) {
        return AAT2 + "AppEui=" + addr + END;
    }


    public static String getNwkSKey() {
        return AAT2 + "NwkSKey=?" + END;
    }

    public static String setNwkSKey(String key) {
        return AAT2 + "NwkSKey=" + key + END;
    }

    public static String getAppSKey() {
        return AAT2 + "AppSKey=?" + END;
    }

    public static String setAppSKey(String key) {
        return AAT2 + "AppSKey=" + key + END;
    }

    public static String getAppKey() {
        return AAT2 + "AppKey=?" + END;
    }

    public static String setAppKey(String key) {
        return AAT2 + "AppKey=" + key + END;
    }

    public static String getRxDelay1() {
        return AAT2 + "RxDelay1=?" + END;
    }

    public static String setRxDelay1(int delay) {
        return AAT2 + "RxDelay1=" + delay + END;
    }

    public static String getRx1OpenTime() {
        return AAT2 + "Rx1_OpenTime=?" + END;
    }

    public static String setRx1OpenTime(int delay) {
        return AAT2 + "Rx1_OpenTime=" + delay + END;
    }

    public static String getRx2OpenTime() {
        return AAT2 + "Rx2_OpenTime=?" + END;
    }

    public static String setRx2OpenTime(int delay) {
        return AAT2 + "Rx2_OpenTime=" + delay + END;
    }

    public static String getDefaultDr() {
        return AAT2 + "Default_DR=?" + END;
    }

    public static String setDefaultDr(int dr) {
        return AAT2 + "Default_DR=" + dr + END;
    }

    public static String getRx2FreqDR() {
        return AAT2 + "Rx2_Freq_DR=?" + END;
    }

    public static String setRx2FreqDR(int freq, int dr) {
        // Both values follow one "=", joined by a comma: 5 and 2 give "AAT2 Rx2_Freq_DR=5,2\r\n".
        return AAT2 + "Rx2_Freq_DR=" + freq + "," + dr + END;
    }

    public static String getTxChannel(int index)
    {
        // The index joins the name with no separator, so 2 gives "AAT2 Tx_Channel2=?\r\n", whereas
        // setTxChannel sends the index as the first field after "=".
        return AAT2 + "Tx_Channel" + index + "=?" +END;
    }

    public static String setTxChannel(int index, int freq, int maxDr, int minDr, boolean on, int cid) {
        // maxDr and minDr are packed into one decimal field: maxDr 5, minDr 3 gives 53, and maxDr
        // 0, minDr 5 gives 5. A minDr of 10 or more would overlap the maxDr digit.
        String onStr =  on? "1":"0";
        // Whole command example: index 1, freq 100, maxDr 5, minDr 0, on true, cid 3 give "AAT2
        // Tx_Channel=1,100,50,1,3\r\n".
        return AAT2 + "Tx_Channel=" + index + "," + freq + "," + (maxDr *10 + minDr) + "," + onStr + "," +cid + END;
    }

    public static String getTxBand(int index)
    {
        // As in getTxChannel, the index joins the name (0 gives "Tx_Band0=?"), while setTxBand
        // puts the band first after "=".
        return AAT2 + "Tx_Band" + index + "=?" +END;
    }

    public static String setTxBand(int band, int dutyCycle, int txPower) {
        return AAT2 + "Tx_Band=" + band + "," + dutyCycle + "," + txPower + END;
    }

    public static String getDownlinkDwellTime() {
        return AAT2 + "Down_DwellTime=?" + END;
    }

    public static String setDownlinkDwellTime(boolean b) {
        return AAT2 + "Down_DwellTime=" + getBooleanValue(b) + END;
    }

    public static String getUplinkDwellTime() {
        return AAT2 + "Up_DwellTime=?" + END;
    }

    public static String setUplinkDwellTime(boolean b) {
        return AAT2 + "Up_DwellTime=" + getBooleanValue(b) + END;
    }

    public static String save() {
        return AAT1 + "Save" + END;
    }

    public static String reset() {
        return AAT1 + "Reset" + END;
    }

    public static String restore() {
        return AAT1 + "Restore" + END;
    }

}
