/*
 * Transmit-band setting with default power 1 and maximum 7 whose default duty cycle follows
 * setBand: 1000 for band 2, otherwise 100, leaving dutyCycle itself unchanged.
 */
package tw.com.wellaria.lt10.settings;

public class TxBandEu  extends TxBand {

	private static final int default_tx_power = 1;
	private static final int default_max_tx_power = 7;
	private static int DEFAULT_DUTY_CYCLE_E0 = 100; 
	private static int DEFAULT_DUTY_CYCLE_E2 = 1000; 
	public TxBandEu() {
		super(default_tx_power, default_max_tx_power);
	}

	@Override
	public void setBand(int band) {
		this.band = band;
		DEFAULT_DUTY_CYCLE = this.band==2?DEFAULT_DUTY_CYCLE_E2:DEFAULT_DUTY_CYCLE_E0;
	}

}
