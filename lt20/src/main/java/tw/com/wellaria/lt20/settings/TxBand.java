/*
 * Holds one band's transmit settings: band index, duty cycle and transmit power, with per-instance
 * bounds. Subclasses pass the default and maximum power to the constructor and define setBand.
 * equals compares only duty cycle and power, and clone gives a field-by-field copy.
 */
package tw.com.wellaria.lt20.settings;

import android.util.Log;

public abstract class TxBand implements Cloneable {
	/**
	 * Resolves to the runtime subclass name, so a TxBandEu logs under its own name.
	 */
	private final String TAG = this.getClass().getSimpleName();
	
	public final int DEFAULT_BAND = 0, DEFAULT_MIN_BAND = 0, DEFAULT_MAX_BAND = 2;
	/**
	 * Not final, so subclass constructors or setBand can overwrite it.
	 */
	public int DEFAULT_DUTY_CYCLE = 1;
	public final int DEFAULT_MIN_DUTY_CYCLE = 1, DEFAULT_MAX_DUTY_CYCLE = 9999;
	public final int DEFUALT_TX_POWER, DEFUALT_MIN_TX_POWER = 0, DEFUALT_MAX_TX_POWER;
  
	protected int band = DEFAULT_BAND;
	public int dutyCycle = DEFAULT_DUTY_CYCLE;
	public int txPower ;
	
	public TxBand(int tx, int tx_max) {
		DEFUALT_TX_POWER = tx;
	  DEFUALT_MAX_TX_POWER = tx_max;
	  this.txPower = DEFUALT_TX_POWER; 
	}

  public int getBand() { return band; }
  
  public abstract void setBand(int band);  
  
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof TxBand))
			return false;
		
		TxBand txBand = (TxBand)obj;
		
		if(txBand.dutyCycle != this.dutyCycle) {
			Log.v(TAG, "dutyCycle " + this.dutyCycle + " : " + txBand.dutyCycle);
			return false;
		}

		if(txBand.txPower != this.txPower) {
			Log.v(TAG, "txPower " + this.txPower + " : " + txBand.txPower);
			return false;
		}
		
		return true;
	}
	
	@Override
	public TxBand clone() throws CloneNotSupportedException { 
	  return (TxBand) super.clone();
	}	
}
