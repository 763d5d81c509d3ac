package tw.com.wellaria.lt10.settings;

public class TxBandAS923 extends TxBand {

	private static final int default_tx_power = 5;
	private static final int default_max_tx_power = 7;

	public TxBandAS923() {
		super(default_tx_power, default_max_tx_power);
		// This runs after dutyCycle was set, so only the default becomes 100 and dutyCycle stays
		// 1.
		DEFAULT_DUTY_CYCLE = 100;
	}

	@Override
	public void setBand(int band) {
		this.band = band;
	}
	
}
