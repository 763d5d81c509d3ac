/*
 * Transmit-band setting with default power 5 and maximum 10; setBand only stores the band.
 */
package tw.com.wellaria.lt10.settings;

public class TxBandAu extends TxBand {


	private static final int default_tx_power = 5;
	private static final int default_max_tx_power = 10;

	public TxBandAu() {
		super(default_tx_power, default_max_tx_power);
		DEFAULT_DUTY_CYCLE = 1;
	}

	@Override
	public void setBand(int band) {
		this.band = band;
	}

}
