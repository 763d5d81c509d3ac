/*
 * Channel setting with highest channel 15 and frequency range 863000000 to 870000000; equals only
 * delegates to the base comparison.
 */
package tw.com.wellaria.lt10.settings;

public class TxChannelEu extends TxChannel {

	private static final int default_max_channel = 15;
	private static final int default_min_freq = 863000000;
	private static final int default_max_freq = 870000000;
	
	public TxChannelEu() {
		super(default_max_channel, default_min_freq, default_max_freq,true);
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}
	
}
