/*
 * Supplies the AS923 defaults: freq 923200000 within 915000000 to 928000000, and dr 0.
 */
package tw.com.wellaria.lt20.settings;

public class Rx2FdrAS923 extends Rx2Fdr {

    private static final int default_freq = 923200000;
    private static final int default_min_freq = 915000000;
    private static final int default_max_freq = 928000000;
    private static final int default_dr = 0;

    public Rx2FdrAS923() {
        super(default_freq, default_min_freq, default_max_freq, default_dr);
    }
}
