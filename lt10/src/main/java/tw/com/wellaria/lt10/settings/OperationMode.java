/*
 * Holds the o4, p0, r0, r1 and rh settings with their defaults and bounds, plus a tag list for
 * group membership checks. o4 takes its values from O4_RANGE, and two static helpers convert
 * between such a value and its position in that array. equals logs and stops at the first field
 * that differs, and clone copies all the primitive fields.
 */
package tw.com.wellaria.lt10.settings;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class OperationMode implements Cloneable {
	private static List<String> groups = new ArrayList<>();
	static {
		groups.add("O4");
		groups.add("P0");
		groups.add("R0");
		groups.add("R1");
		groups.add("RH");
	}

	public static boolean inGroup(String tag) {
		return groups.contains(tag);
	}

	/**
	 * The allowed o4 values in order: index 0 holds 2 and index 1 holds 4.
	 */
	private static final int[] O4_RANGE = {2,4};

	public final static int MIN_P0 = 3600;
	public final static int MAX_P0 = 9999999;
	public final static int MIN_R0 = 3600;
	public final static int MAX_R0 = 9999999;
	public final static int MIN_R1 = 3600;
	public final static int MAX_R1 = 9999999;
	public final static int DEFAULT_O4 = 2;
	public final static int DEFAULT_P0 = 3600;
	public final static int DEFAULT_R0 = 3600;
	public final static int DEFAULT_R1 = 3600;
	public final static boolean DEFAULT_RH = true;

    public int o4;
    public int p0;
    public int r0;
    public int r1;
    public boolean rh;

	/**
	 * Does a linear search, so getO4Index(4) returns 1, and a value not in the array, such as 3,
	 * returns -1.
	 */
	public static int getO4Index(int suntonO4Value) {
		for(int i = 0; i < O4_RANGE.length; i ++) {
			if(O4_RANGE[i] == suntonO4Value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reverses getO4Index: index 1 gives 4, and index 2 or more gives -1. A negative index reaches
	 * the array access and throws ArrayIndexOutOfBoundsException.
	 */
	public static int getO4ValueFromIndex(int index) {
		if(index >= O4_RANGE.length) {
			return -1;
		} else {
			return O4_RANGE[index];
		}		
	}

	public OperationMode() {
		o4 = DEFAULT_O4;
		p0 = DEFAULT_P0;
		r0 = DEFAULT_R0;
		r1 = DEFAULT_R1;
		rh = DEFAULT_RH;
	}

	@Override
	public boolean equals(Object another) {
		if (!(another instanceof OperationMode)) {
			return false;
		}

		OperationMode anotherOperationMode = (OperationMode) another;
		if (anotherOperationMode.o4 != o4) {
			// Log.v gets the field name and this value as its tag, and the other object's value as
			// its message.
			Log.v("Operation O4 " + o4, "Target " + anotherOperationMode.o4);
			return false;
		} else if (anotherOperationMode.p0 != p0) {
			Log.v("Operation P0 " + p0, "Target " + anotherOperationMode.p0);
			return false;
		} else if (anotherOperationMode.r0 != r0) {
			Log.v("Operation R0 " + r0, "Target " + anotherOperationMode.r0);
			return false;
		} else if (anotherOperationMode.r1 != r1) {
			Log.v("Operation R1 " + r1, "Target " + anotherOperationMode.r1);
			return false;
		} else if (anotherOperationMode.rh != rh) {
			Log.v("Operation RH " + rh, "Target " + anotherOperationMode.rh);
			return false;
		}

		return true;
	}

	@Override
	public OperationMode clone() throws CloneNotSupportedException {
		return (OperationMode) super.clone();
	}
}
