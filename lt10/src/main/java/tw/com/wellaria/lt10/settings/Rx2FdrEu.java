/*
 * Gives Rx2Fdr the EU values: a starting frequency of 869525000 within 863000000..870000000 and a
 * starting data rate of 0.
 */
package tw.com.wellaria.lt10.settings;

public class Rx2FdrEu extends Rx2Fdr {
    private static final int default_freq = 869525000;
    private static final int default_min_freq = 863000000;
    private static final int default_max_freq = 870000000;
    private static final int default_dr = 0;

    public Rx2FdrEu() {
        super(default_freq, default_min_freq, default_max_freq, default_dr);
    }
}
