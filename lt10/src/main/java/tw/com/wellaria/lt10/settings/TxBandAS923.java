package tw.com.wellaria.lt10.settings;

public class TxBandAS923 extends TxBand {

	private static final int default_tx_power = 5;
	private static final int default_max_tx_power = 7;

	public TxBandAS923() {
		super(default_tx_power, default_max_tx_power);
		// This runs after dutyCycle was set from the base default, so dutyCycle takes the region
		// default 100 as well.
		DEFAULT_DUTY_CYCLE = 100;
		dutyCycle = DEFAULT_DUTY_CYCLE;
	}

	@Override
	public void setBand(int band) {
		this.band = band;
	}
	
}
