/*
 * Holds two whitelists, beacon and wifi, each with an on/off flag and three id strings, plus a
 * fixed set of accepted group codes. inGroup tests a code against that set. equals compares both
 * flags and all six ids. clone copies the fields, and the copy shares only immutable strings.
 */
package tw.com.wellaria.lt20.settings;

import java.util.ArrayList;
import java.util.List;

public class WifiWhiteList implements Cloneable {

  public static final String MAX_BEACON_ID = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
  public static final String MIN_BEACON_ID = "0000000000000000000000000000000000000000";
  public static final String DEFAULT_ID = "";

  public boolean beacon = true;  
  public String b0 = DEFAULT_ID, b1 = DEFAULT_ID, b2 = DEFAULT_ID;      
  public boolean wifi = true;
  public String w0 = DEFAULT_ID, w1 = DEFAULT_ID, w2 = DEFAULT_ID;

  /**
   * Filled once by the static block below and shared by all instances.
   */
  private static List<String> groups = new ArrayList<String>();
  static {
    groups.add("W3");  
    groups.add("W0");  
    groups.add("W1");
    groups.add("W2");  
    groups.add("O2");
    groups.add("B0");  
    groups.add("B1");
    groups.add("B2");        
  }
      
  /**
   * Exact, case-sensitive match: "W1" gives true, while "w1" or "W4" give false.
   */
  public static boolean inGroup(String grp) { return groups.contains(grp); }
  
  public WifiWhiteList() { }
  
  @Override
  public boolean equals(Object obj) {  
    if(!(obj instanceof WifiWhiteList))
      return false;
    
    WifiWhiteList wifiWhiteList = (WifiWhiteList)obj;
    if(wifiWhiteList.beacon != this.beacon) return false;
    // Calls equals on the argument's strings, so these must not be null.
    if(!wifiWhiteList.b0.equals(this.b0)) return false;
    if(!wifiWhiteList.b1.equals(this.b1)) return false;
    if(!wifiWhiteList.b2.equals(this.b2)) return false;
    
    if(wifiWhiteList.wifi != this.wifi) return false;
    if(!wifiWhiteList.w0.equals(this.w0)) return false;
    if(!wifiWhiteList.w1.equals(this.w1)) return false;
    if(!wifiWhiteList.w2.equals(this.w2)) return false;
    
    return true;
  }
 
  @Override
  public WifiWhiteList clone() throws CloneNotSupportedException { 
    return (WifiWhiteList) super.clone();
  } 
}
