/*
 * Supplies the AU defaults: freq 923300000 within 915200000 to 927800000, and dr 8.
 */
package tw.com.wellaria.lt20.settings;

public class Rx2FdrAu extends Rx2Fdr {
    private static final int default_freq = 923300000;
    private static final int default_min_freq = 915200000;
    private static final int default_max_freq = 927800000;
    private static final int default_dr = 8;

    public Rx2FdrAu() {
        super(default_freq, default_min_freq, default_max_freq, default_dr);
    }
}
