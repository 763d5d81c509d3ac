/*
 * Holds the c0, c1, c2 and cd settings with their defaults and bounds, plus a static tag list that
 * tells callers whether a tag such as "C1" belongs to this group. Instances compare field by
 * field, and clone produces a copy that has its own primitive fields.
 */
package tw.com.wellaria.lt10.settings;

import java.util.ArrayList;
import java.util.List;

public class Gps implements Cloneable {
    private static List<String> groups = new ArrayList<>();

    static {
        groups.add("C0");
        groups.add("C1");
        groups.add("C2");
        groups.add("CD");
    }

    /**
     * Returns true only for the four listed tags, matched exactly and case-sensitively, so "c1" or
     * null gives false.
     */
    public static boolean inGroup(String tag) {
        return groups.contains(tag);
    }

    public static final int MIN_C1 = 60;
    public static final int MAX_C1 = 600;
    public static final int MIN_C2 = 10;
    public static final int MAX_C2 = 120;
    public static final boolean DEFAULT_C0 = false;
    public static final int DEFAULT_C1 = 120;
    public static final int DEFAULT_C2 = 40;
    public static final boolean DEFAULT_CD = true;
    public boolean c0;
    public int c1;
    public int c2;
    public boolean cd;

    public Gps() {
        c0 = DEFAULT_C0;
        c1 = DEFAULT_C1;
        c2 = DEFAULT_C2;
        cd = DEFAULT_CD;
    }

    @Override
    public boolean equals(Object another) {
        if (!(another instanceof Gps)) {
            return false;
        }

        Gps anotherGps = (Gps) another;

        // Stops at the first field that differs; all four fields must match for the result to be
        // true.
        if (anotherGps.c0 != c0) {
            return false;
        } else if (anotherGps.c1 != c1) {
            return false;
        } else if (anotherGps.c2 != c2) {
            return false;
        } else if (anotherGps.cd != cd) {
            return false;
        }

        return true;
    }

    @Override
    public Gps clone() throws CloneNotSupportedException {
        return (Gps) super.clone();
    }

}
