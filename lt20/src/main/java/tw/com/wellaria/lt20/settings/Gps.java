/*
 * Holds four settings, c0, c1, c2 and cd, each starting at its default, with bounds for the two
 * integers. A static lookup tells which setting keys belong to this group. equals compares all
 * four fields and clone copies them.
 */
package tw.com.wellaria.lt20.settings;

import java.util.ArrayList;
import java.util.List;

public class Gps implements Cloneable {
    /**
     * Filled once by the static block below when the class loads, and read only by inGroup.
     */
    private static List<String> groups = new ArrayList<String>();
    static {
        groups.add("C0");
        groups.add("C1");
        groups.add("C2");
        groups.add("CD");
    }
    public static final boolean DEFAULT_C0 = false;
    public static final int DEFAULT_C1 = 120;
    public static final int MIN_C1 = 60;
    public static final int MAX_C1 = 600;
    public static final int DEFAULT_C2 = 40;
    public static final int MIN_C2 = 10;
    public static final int MAX_C2 = 120;
    public static final boolean DEFAULT_CD = true;

    /**
     * Matches keys exactly and with case, so "C0" is a member while "c0" is not.
     */
    public static boolean inGroup(String str) {
        return groups.contains(str);
    }

    public boolean c0 = DEFAULT_C0;
    public int c1 = DEFAULT_C1;
    public int c2 = DEFAULT_C2;
    public boolean cd = DEFAULT_CD;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Gps)) return false;
        Gps target = (Gps) obj;
        if (target.c0 != c0) return false;
        if (target.c1 != c1) return false;
        if (target.c2 != c2) return false;
        if (target.cd != cd) return false;
        return true;
    }

    @Override
    public Gps clone() throws CloneNotSupportedException {
        return (Gps) super.clone();
    }
}
