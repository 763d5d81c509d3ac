/*
 * Base class holding a frequency and data rate, each with default values and bounds. Subclasses
 * pass in the default frequency, its minimum and maximum, and the default data rate, and each new
 * object starts at those defaults. The data-rate bounds are fixed at 0..15 for every subclass.
 */
package tw.com.wellaria.lt10.settings;

import android.util.Log;

public abstract class Rx2Fdr implements Cloneable {
    private final String TAG = getClass().getSimpleName();
    public final int id;
    public final int DEFAULT_MIN_DR;
    public final int DEFAULT_MAX_DR;
    public final int DEFAULT_FREQ;
    public final int DEFAULT_MIN_FREQ;
    public final int DEFAULT_MAX_FREQ;
    public final int DEFAULT_DR;
    public int freq;
    public int dr;

    public Rx2Fdr(int default_freq, int dfeault_min_freq, int default_max_freq, int default_dr) {
        // A random number from 0 to 4999, set once per construction. equals ignores it, and clone
        // keeps the same value.
        id = (int)(Math.random() * 5000);
        DEFAULT_MIN_DR = 0;
        DEFAULT_MAX_DR = 15;
        DEFAULT_FREQ = default_freq;
        DEFAULT_MIN_FREQ = dfeault_min_freq;
        DEFAULT_MAX_FREQ = default_max_freq;
        DEFAULT_DR = default_dr;
        this.freq = DEFAULT_FREQ;
        this.dr = DEFAULT_DR;
    }

    @Override
    public boolean equals(Object another) {
        if (!(another instanceof Rx2Fdr)) {
            return false;
        }

        Rx2Fdr tmp = (Rx2Fdr) another;
        // Only freq and dr decide equality; the final DEFAULT values are not compared.
        if (tmp.freq != freq) {
            Log.v(TAG, "freq " + freq + " : " + tmp.freq);
            return false;
        } else if (tmp.dr != dr) {
            Log.v(TAG, "dr " + dr + " : " + tmp.dr);
            return false;
        }

        return true;
    }

    @Override
    public Rx2Fdr clone() throws CloneNotSupportedException {
        return (Rx2Fdr) super.clone();
    }
}
