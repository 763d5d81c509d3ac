/*
 * Holds two integer settings, j0 and j7, each starting at its DEFAULT constant, with MIN and MAX
 * constants giving their bounds; equals compares both fields and clone copies them.
 */
package tw.com.wellaria.lt10.settings;

public class Battery implements Cloneable {
    public static final int MAX_J0 = 4300;
    public static final int MAX_J7 = 4302;
    public static final int MIN_J0 = 3000;
    public static final int MIN_J7 = 3000;
    public static final int DEFAULT_J0 = 3620;
    public static final int DEFAULT_J7 = 3900;

    public int j0;
    public int j7;

    public Battery() {
        j0 = DEFAULT_J0;
        j7 = DEFAULT_J7;
    }

    @Override
    public boolean equals(Object another) {
        if (!(another instanceof Battery)) {
            return false;
        }

        Battery anotherBattery = (Battery) another;
        if (anotherBattery.j0 != j0) {
            return false;
        } else if (anotherBattery.j7 != j7) {
            return false;
        }
        return true;
    }

    @Override
    public Battery clone() throws CloneNotSupportedException {
        return (Battery) super.clone();
    }

}
