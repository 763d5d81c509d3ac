/*
 * Holds five settings, o4, p0, r0, r1 and rh, each starting at its default, with bounds for p0, r0
 * and r1 and a fixed list of allowed o4 values. Static helpers map an o4 value to its list
 * position and back. equals compares all five fields and logs the first one that differs.
 */
package tw.com.wellaria.lt20.settings;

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
    public static final int DEFAULT_O4 = 2;
    /**
     * Allowed o4 values in index order; the two helpers below translate between a value and its
     * position, so 4 sits at index 1.
     */
    private static final int[] O4_RANGE = {2, 4};
    public static final int MIN_P0 = 1200;
    public static final int DEFAULT_P0 = 3600;
    public static final int MAX_P0 = 9999999;
    public static final int MIN_R0 = 1200;
    public static final int DEFAULT_R0 = 3600;
    public static final int MAX_R0 = 9999999;
    public static final int MIN_R1 = 1200;
    public static final int DEFAULT_R1 = 3600;
    public static final int MAX_R1 = 9999999;
    public static final boolean DEFAULT_RH = true;

    public static boolean inGroup(String str) {
        return groups.contains(str);
    }
    /**
     * A linear search that returns the first matching position, or -1 for a value not in the list;
     * the default 2 gives 0, and 3 gives -1.
     */
    public static int getO4Index(int value) {

        for (int i = 0; i < O4_RANGE.length; i++)
            if (O4_RANGE[i] == value)
                return i;
        return -1;
    }
    /**
     * The inverse of getO4Index: index 1 gives 4, and any index of 2 or more gives -1.
     */
    public static int getO4ValueFromIndex(int index) {
        if (index >= O4_RANGE.length)
            return -1;
        else
            return O4_RANGE[index];
    }

    public int o4 = DEFAULT_O4;
    public int p0 = DEFAULT_P0;
    public int r0 = DEFAULT_R0;
    public int r1 = DEFAULT_R1;
    public boolean rh = DEFAULT_RH;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OperationMode)) return false;
        OperationMode target = (OperationMode) obj;
        // Log.v takes the field name and this value as its tag and the other value as its message.
        if (target.o4 != o4) {
            Log.v("Operation O4 " + o4, "Target " + target.o4);
            return false;
        }
        if (target.p0 != p0) {
            Log.v("Operation P0 " + p0, "Target " + target.p0);
            return false;
        }
        if (target.r0 != r0) {
            Log.v("Operation R0 " + r0, "Target " + target.r0);
            return false;
        }
        if (target.r1 != r1) {
            Log.v("Operation R1 " + r1, "Target " + target.r1);
            return false;
        }
        if (target.rh != rh) {
            Log.v("Operation RH " + rh, "Target " + target.rh);
            return false;
        }
        return true;
    }

    @Override
    public OperationMode clone() throws CloneNotSupportedException {
        return (OperationMode) super.clone();
    }
}
