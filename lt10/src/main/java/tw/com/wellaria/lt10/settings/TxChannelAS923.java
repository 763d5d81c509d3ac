/*
 * Channel setting with highest channel 15 and frequency range 915000000 to 928000000; equals only
 * delegates to the base comparison.
 */
package tw.com.wellaria.lt10.settings;

public class TxChannelAS923 extends TxChannel {

	private static final int default_max_channel = 15;
	private static final int default_min_freq = 915000000;
	private static final int default_max_freq = 928000000;

	public TxChannelAS923() {
		super(default_max_channel, default_min_freq, default_max_freq,true);
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}
}
