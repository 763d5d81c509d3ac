/*
 * Holds two integer settings, j0 and j7, which start at their defaults and come with public
 * bounds; equals compares both values and clone returns a field-by-field copy.
 */
package tw.com.wellaria.lt20.settings;

public class Battery implements Cloneable{
    public static final int DEFAULT_J0 = 3620;
    public static final int DEFAULT_J7 = 3900;
    public static final int MIN_J0 = 3000;
    public static final int MAX_J0 = 4300;
    public static final int MIN_J7 = 3000;
    public static final int MAX_J7 = 4302;

    /**
     * Public and assigned without a range check, so checks against MIN_J0 and MAX_J0 are left to
     * the caller.
     */
    public int j0 = DEFAULT_J0;
    public int j7 = DEFAULT_J7;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Battery)) return false;
        Battery target = (Battery) obj;
        if (target.j0 != j0) return false;
        if (target.j7 != j7) return false;
        return true;
    }

    @Override
    public Battery clone() throws CloneNotSupportedException {
        return (Battery) super.clone();
    }

}
