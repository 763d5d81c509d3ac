/*
 * Holds beacon and Wi-Fi list settings: an on/off flag and three ID strings for each, every ID
 * starting empty, plus a static set of group codes that inGroup checks. Equality compares both
 * flags and all six IDs with String.equals, so none of the other object's IDs may be null when
 * compared. clone copies the fields and shares the immutable strings.
 */
package tw.com.wellaria.lt10.settings;

import java.util.ArrayList;
import java.util.List;

public class WifiWhiteList implements Cloneable{
	/**
	 * Static and filled once when the class loads; inGroup is an exact, case-sensitive match, e.g.
	 * "W0" matches and "w0" does not.
	 */
	private static List<String> groups = new ArrayList<>();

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
	
	public static final String DEFAULT_ID = "";
	public boolean beacon ;
	public String b0 ;
	public String b1 ;
	public String b2 ;
	public boolean wifi ;
	public String w0 ;
	public String w1 ;
	public String w2 ;
	
	public static final String MIN_BEACON_ID = "0000000000000000000000000000000000000000";

	public static final String MAX_BEACON_ID = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";

	public WifiWhiteList() {
		super();
		beacon = true;
		b0 = DEFAULT_ID;
		b1 = DEFAULT_ID;
		b2 = DEFAULT_ID;
		wifi = true;
		w0 = DEFAULT_ID;
		w1 = DEFAULT_ID;
		w2 = DEFAULT_ID;
	}
	
	public static boolean inGroup(String group){
		return groups.contains(group);
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof WifiWhiteList))
			return false;
		
		WifiWhiteList other = (WifiWhiteList)obj;
		if(other.beacon!=this.beacon)
			return false;
		if(!other.b0.equals(this.b0))
			return false;
		if(!other.b1.equals(this.b1))
			return false;
		if(!other.b2.equals(this.b2))
			return false;
		
		if(other.wifi!=this.wifi)
			return false;
		if(!other.w0.equals(this.w0))
			return false;
		if(!other.w1.equals(this.w1))
			return false;
		if(!other.w2.equals(this.w2))
			return false;
		
		
		return true;
	}
	
	@Override
	public WifiWhiteList clone() throws CloneNotSupportedException {
		return (WifiWhiteList) super.clone();
	}
}
