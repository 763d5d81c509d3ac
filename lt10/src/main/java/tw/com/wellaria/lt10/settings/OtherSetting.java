/*
 * Holds the o0, o1, gt, z5, z6, getz6, rs and rt settings with their defaults, bounds and a tag
 * list for membership checks. gt takes its values from GT_RANGE, and two static helpers convert
 * between such a value and its array position. equals compares every field except getz6, and
 * checks z5 only under extra length conditions. clone copies all the fields.
 */
package tw.com.wellaria.lt10.settings;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class OtherSetting implements Cloneable {

	private static List<String> groups = new ArrayList<>();
	static {
		groups.add("O0");
		groups.add("O1");
		groups.add("Gt");
		groups.add("Z5");
		groups.add("RS");
		groups.add("RT");
		groups.add("Z6");
	}

	public static boolean inGroup(String tag) {
		return groups.contains(tag);
	}

	/**
	 * The allowed gt values in order: indexes 0, 1 and 2 hold 5, 10 and 25.
	 */
	private static final int[] GT_RANGE = {5,10,25};

	public final static int MIN_O1 = 1;
	public final static int MAX_O1 = 100;
	public final static int MIN_RT = 3000;
	public final static int MAX_RT = 60000;
    public static final boolean DEFAULT_O0 = true;
    public static final int DEFAULT_O1 = 5;
    public static final int DEFAULT_GT = 10;
    public static final boolean DEFAULT_Z6 = true;
    public static final boolean DEFAULT_RS = false;
    public static final int DEFAULT_RT = 3000;
    public boolean o0;
    public int o1;
    public int gt;
    public String z5;
    public boolean z6;
    public boolean getz6;
    public boolean rs;
    public int rt;

	/**
	 * Does a linear search, so getGtIndex(10) returns 1, and a value missing from the array, such
	 * as 15, returns -1.
	 */
	public static int getGtIndex(int suntonGtValue) {
		for(int i = 0; i < GT_RANGE.length; i ++) {
			if(GT_RANGE[i] == suntonGtValue) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Index 2 gives 25, and index 3 or more gives -1. A negative index reaches the array access
	 * and throws ArrayIndexOutOfBoundsException.
	 */
	public static int getGtValueFromIndex(int index) {
		if(index >= GT_RANGE.length) {
			return -1;
		} else {
			return GT_RANGE[index];
		}		
	}

	public OtherSetting() {
		o0 = DEFAULT_O0;
		o1 = DEFAULT_O1;
		gt = DEFAULT_GT;
		// z5 starts as the one-character string "1". getz6 starts false and has no DEFAULT
		// constant.
		z5 = "1";
		z6 = DEFAULT_Z6;
		getz6 = false;
		rs = DEFAULT_RS;
		rt = DEFAULT_RT;
	}

	@Override
	public boolean equals(Object another) {
		if (!(another instanceof OtherSetting)) {
			return false;
		}

		OtherSetting anotherOtherSetting = (OtherSetting) another;
		if (anotherOtherSetting.o0 != o0) {
			Log.v("OtherSetting O0 " + o0, "Target " + anotherOtherSetting.o0);
			return false;
		} else if (anotherOtherSetting.o1 != o1) {
			Log.v("OtherSetting O1 " + o1, "Target " + anotherOtherSetting.o1);
			return false;
		} else if (anotherOtherSetting.gt != gt) {
			Log.v("OtherSetting GT " + gt, "Target " + anotherOtherSetting.gt);
			return false;
		} else if (!(anotherOtherSetting.z5.equals(z5)) && z5.length() > 1 && anotherOtherSetting.z5.length() == 8) {
			Log.v("OtherSetting Z5 " + z5, "Target " + anotherOtherSetting.z5);
			return false;
		} else if (anotherOtherSetting.z6 != z6) {
			Log.v("OtherSetting Z6 " + z6, "Target " + anotherOtherSetting.z6);
			return false;
		} else if (anotherOtherSetting.rs != rs) {
			Log.v("OtherSetting RS " + rs, "Target " + anotherOtherSetting.rs);
			return false;
		} else if (anotherOtherSetting.rt != rt) {
			Log.v("OtherSetting RT " + rt, "Target " + anotherOtherSetting.rt);
			return false;
		}

		return true;
	}

	@Override
	public OtherSetting clone() throws CloneNotSupportedException {
		return (OtherSetting) super.clone();
	}
}
