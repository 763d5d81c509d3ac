/*
 * Abstract transmit-channel setting: channel index, frequency, enable flag, band and data-rate
 * bounds, with the highest channel and the frequency range passed in by each subclass. Equality
 * checks enable, freq, drMax, drMin and band in that order, logging the first mismatch and
 * returning false there; channel and the default fields take no part. clone copies fields that are
 * all primitives or Strings, so the copy shares nothing mutable.
 */
package tw.com.wellaria.lt10.settings;

import android.util.Log;

public abstract class TxChannel implements Cloneable{
	private final String TAG =TxChannel.class.getSimpleName();
	public final int DEFAULT_CHANNEL = 0;
	public final int DEFAULT_MIN_CHANNEL = 0;
	public final int DEFAULT_MAX_CHANNEL;
	public int channel = DEFAULT_CHANNEL;

	public final int DEFAULT_MIN_FREQ;
	public final int DEFAULT_MAX_FREQ;
	public int freq;
	
	public final boolean DEFAULT_ENABLE = true;
	public boolean enable = DEFAULT_ENABLE;
	
	public final int DEFAULT_BAND = 0;
	public final int DEFAULT_MIN_BAND = 0;
	public final int DEFAULT_MAX_BAND = 2; 
	public int drMax = 3;
	public int drMin = 0;
	public int band = DEFAULT_BAND;


	public TxChannel(int default_max_channel 
			,int default_min_freq
			,int default_max_freq
			,boolean isUsBand){
		super();
		DEFAULT_MAX_CHANNEL = default_max_channel;
		DEFAULT_MIN_FREQ = default_min_freq;
		DEFAULT_MAX_FREQ = default_max_freq;
		
		// The frequency starts at the lower bound of the subclass range, e.g. 863000000 for the
		// 863000000 to 870000000 subclass.
		freq = DEFAULT_MIN_FREQ;
		
		
	}
	
	@Override
	public boolean equals(Object obj) {
		if(! (obj instanceof TxChannel))
			return false;
		TxChannel other = (TxChannel)obj;
		if(other.enable!=this.enable){
			Log.v(TAG,"enable "+this.enable+" : "+other.enable);
			return false;
		}
		
		if(other.freq!=this.freq){
			Log.v(TAG,"freq "+this.freq+" : "+other.freq);
			return false;
		}
		
		if(other.drMax!=this.drMax){
			Log.v(TAG,"drMax "+this.drMax+" : "+other.drMax);
			return false;
		}
		
		if(other.drMin!=this.drMin){
			Log.v(TAG,"drMin "+this.drMin+" : "+other.drMin);
			return false;
		}
			
		
		if(other.band!=this.band){
			Log.v(TAG,"band "+this.band+" : "+other.band);
			return false;
		}
		return true;
	}
	
	@Override
	public TxChannel clone() throws CloneNotSupportedException {
		return (TxChannel) super.clone();
	}
}
