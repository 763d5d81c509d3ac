/*
 * Holds five settings, o0, o1, gt, rs and rt, each starting at its default, with bounds for o1 and
 * rt and a fixed list of allowed gt values. Static helpers convert gt between a value and its list
 * position. equals compares all five fields and logs the first one that differs.
 */
package tw.com.wellaria.lt20.settings;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class OtherSetting implements Cloneable {
    private static List<String> groups = new ArrayList<String>();
    static {
        groups.add("O0");
        groups.add("O1");
        groups.add("Gt");
        groups.add("RS");
        groups.add("RT");
    }
    public static final boolean DEFAULT_O0 = true;
    public static final int DEFAULT_O1 = 5;
    public static final int MIN_O1 = 1;
    public static final int MAX_O1 = 100;
    public static final int DEFAULT_GT = 10;
    /**
     * Allowed gt values in index order; the default 10 sits at index 1.
     */
    private static final int[] GT_RANGE = {5, 10, 25};
    public static final boolean DEFAULT_RS = false;
    public static final int DEFAULT_RT = 3000;
    public static final int MIN_RT = 3000;
    public static final int MAX_RT = 60000;

    public static boolean inGroup(String str) {
        return groups.contains(str);
    }
    /**
     * Returns the position of the first equal entry, or -1 if there is none; 25 gives 2, and 15
     * gives -1.
     */
    public static int getGtIndex(int value) {

        for (int i = 0; i < GT_RANGE.length; i++)
            if (GT_RANGE[i] == value)
                return i;
        return -1;
    }
    /**
     * The inverse of getGtIndex: index 0 gives 5, and an index of 3 or more gives -1.
     */
    public static int getGtValueFromIndex(int index) {
        if (index >= GT_RANGE.length)
            return -1;
        else
            return GT_RANGE[index];
    }

    public boolean o0 = DEFAULT_O0;
    public int o1 = DEFAULT_O1;
    public int gt = DEFAULT_GT;
    public boolean rs = DEFAULT_RS;
    public int rt = DEFAULT_RT;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OtherSetting)) return false;
        OtherSetting target = (OtherSetting) obj;
        // Each mismatch is logged verbose, with a tag made of the field name and this value, such
        // as "OtherSetting O1 5", and the other value as the message.
        if (target.o0 != o0) {
            Log.v("OtherSetting O0 " + o0, "Target " + target.o0);
            return false;
        }
        if (target.o1 != o1) {
            Log.v("OtherSetting O1 " + o1, "Target " + target.o1);
            return false;
        }
        if (target.gt != gt) {
            Log.v("OtherSetting GT " + gt, "Target " + target.gt);
            return false;
        }
        if (target.rs != rs) {
            Log.v("OtherSetting RS " + rs, "Target " + target.rs);
            return false;
        }
        if (target.rt != rt) {
            Log.v("OtherSetting RT " + rt, "Target " + target.rt);
            return false;
        }
        return true;
    }

    @Override
    public OtherSetting clone() throws CloneNotSupportedException {
        return (OtherSetting) super.clone();
    }
}
