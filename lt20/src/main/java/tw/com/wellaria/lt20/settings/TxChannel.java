/*
 * Holds one channel's transmit settings: channel index, enable flag, frequency, data-rate range
 * and band. It also holds channel and frequency bounds that subclasses fix through the
 * constructor. Frequency starts at the minimum bound. equals checks enable, freq, drMax, drMin and
 * band in that order, logs the first mismatch and ignores channel.
 */
package tw.com.wellaria.lt20.settings;

import android.util.Log;

public abstract class TxChannel implements Cloneable {
	/**
	 * Fixed to the base class name, so every subclass logs as TxChannel.
	 */
	private final String TAG = TxChannel.class.getSimpleName();
	  
	public final int DEFAULT_CHANNEL = 0, DEFAULT_MIN_CHANNEL = 0, DEFAULT_MAX_CHANNEL; 
	public final boolean DEFAULT_ENABLE = true;     
  public final int DEFAULT_BAND = 0, DEFAULT_MIN_BAND = 0, DEFAULT_MAX_BAND = 2;
  
	public final int DEFAULT_MIN_FREQ, DEFAULT_MAX_FREQ;
	
	public int channel = DEFAULT_CHANNEL;
	public boolean enable = DEFAULT_ENABLE;
	public int freq;	
	/**
	 * The default data-rate range runs from drMin 0 to drMax 3.
	 */
	public int drMax = 3;
	public int drMin = 0;
	  
	public int band = DEFAULT_BAND;  
	
	public TxChannel(int max_cannel, int min_freq, int max_freq, boolean enable) {
		DEFAULT_MAX_CHANNEL = max_cannel;
	  DEFAULT_MIN_FREQ = min_freq;
	  DEFAULT_MAX_FREQ = max_freq;
	  // Overwrites the field initializer, so the subclass decides whether new channels start
	  // enabled.
	  this.enable = enable;
	 
	  this.freq = DEFAULT_MIN_FREQ;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof TxChannel))
			return false;
		
		TxChannel txChannel = (TxChannel)obj;
		
		if(txChannel.enable != this.enable) {
			Log.v(TAG, "enable " + this.enable + " : " + txChannel.enable);
			return false;
		}

		if(txChannel.freq != this.freq) {
			Log.v(TAG, "freq " + this.freq + " : " + txChannel.freq);
			return false;
		}

		if(txChannel.drMax != this.drMax) {
			Log.v(TAG, "drMax " + this.drMax + " : " + txChannel.drMax);
			return false;
		}

    if(txChannel.drMin != this.drMin) {
      Log.v(TAG, "drMin " + this.drMin + " : " + txChannel.drMin);
      return false;
    }

    if(txChannel.band != this.band) {
      Log.v(TAG, "band " + this.band + " : " + txChannel.band);
      return false;
    }   		
		return true;
	}	
	
	@Override
	public TxChannel clone() throws CloneNotSupportedException { 
	  return (TxChannel) super.clone();
	}	
}
