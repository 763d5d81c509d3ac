/*
 * Abstract transmit-band setting holding a band number, duty cycle and transmit power with their
 * fixed ranges; subclasses pass in the default and maximum power and decide how setBand stores the
 * band. Equality looks only at duty cycle and power, logging the first mismatch, and clone gives
 * an independent copy because every field is a primitive or a String.
 */
package tw.com.wellaria.lt10.settings;

import android.util.Log;

public abstract class TxBand  implements Cloneable{
	private final String TAG =this.getClass().getSimpleName();
	public final int DEFAULT_BAND = 0;
	public final int DEFAULT_MIN_BAND = 0;
	public final int DEFAULT_MAX_BAND = 2;
	protected int band = DEFAULT_BAND;

	/**
	 * Not final so subclasses can overwrite it, but dutyCycle below has already taken the value 1
	 * by then.
	 */
	public int DEFAULT_DUTY_CYCLE = 1;
	public final int DEFAULT_MIN_DUTY_CYCLE = 1;
	public final int DEFAULT_MAX_DUTY_CYCLE = 9999;
	public int dutyCycle = DEFAULT_DUTY_CYCLE;

	public final int DEFUALT_MIN_TX_POWER = 0;
	public final int DEFUALT_TX_POWER;
	public final int DEFUALT_MAX_TX_POWER;
	public int txPower;
	
	public TxBand(int default_tx_power,int default_max_tx_power ){
		super();
		DEFUALT_TX_POWER = default_tx_power;
		DEFUALT_MAX_TX_POWER = default_max_tx_power;
		txPower =DEFUALT_TX_POWER;
	}
	
	public int getBand(){
		return band;
	}
	
	public abstract void setBand(int band);
	
	@Override
	public boolean equals(Object obj) {
		if(!( obj instanceof TxBand))
			return false;
		TxBand other = (TxBand)obj;
		if(other.dutyCycle!=this.dutyCycle){
			Log.v(TAG,"dutyCycle "+this.dutyCycle+" : "+other.dutyCycle);
			return false;
		}
		if(other.txPower!=this.txPower){
			Log.v(TAG,"txPower "+this.txPower+" : "+other.txPower);
			return false;
		}
			
		return true;
	}
	
	@Override
	public TxBand clone() throws CloneNotSupportedException {
		return (TxBand) super.clone();
	}
}
