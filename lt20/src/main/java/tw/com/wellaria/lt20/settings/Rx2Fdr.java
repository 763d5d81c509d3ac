/*
 * Abstract holder for a frequency and a data rate. Each regional subclass passes its default
 * frequency, frequency bounds and default data rate to the constructor, which also seeds freq and
 * dr from them.
 */
package tw.com.wellaria.lt20.settings;

import android.util.Log;

public abstract class Rx2Fdr implements Cloneable {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Random per instance from 0 to 4999, since Math.random stays below 1; clone copies it, and
     * equals ignores it.
     */
    public final int id = (int) (Math.random() * 5000);
    public int freq;
    public int dr;


    public final int DEFAULT_FREQ;
    public final int DEFAULT_MIN_FREQ;
    public final int DEFAULT_MAX_FREQ;

    /**
     * The data-rate bounds of 0 to 15 are the same for every subclass, unlike the frequency
     * bounds.
     */
    public final int DEFAULT_MIN_DR = 0;
    public final int DEFAULT_MAX_DR = 15;
    public final int DEFAULT_DR;


    public Rx2Fdr(int defaultFreq, int defaultMinFreq, int defaultMaxFreq, int defaultDr) {
        this.DEFAULT_FREQ = defaultFreq;
        this.DEFAULT_MIN_FREQ = defaultMinFreq;
        this.DEFAULT_MAX_FREQ = defaultMaxFreq;
        this.DEFAULT_DR = defaultDr;
        freq = DEFAULT_FREQ;
        dr = DEFAULT_DR;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Rx2Fdr)) return false;
        Rx2Fdr target = (Rx2Fdr) obj;
        if (target.freq != freq) {
            Log.v(TAG, "freq " + freq + " : " + target.freq);
            return false;
        }
        if (target.dr != dr) {
            Log.v(TAG, "dr " + dr + " : " + target.dr);
            return false;
        }
        return true;
    }

    @Override
    public Rx2Fdr clone() throws CloneNotSupportedException {
        return (Rx2Fdr) super.clone();
    }
}
