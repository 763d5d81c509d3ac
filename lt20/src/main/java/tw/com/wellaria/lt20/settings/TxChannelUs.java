/*
 * Channel settings with channels up to 71 and frequency bounds 902000000 to 928000000, starting
 * disabled. equals uses only the base comparison.
 */
package tw.com.wellaria.lt20.settings;

public class TxChannelUs extends TxChannel {  

  private static final int default_max_channel = 71;
  private static final int default_min_freq = 902000000;
  private static final int default_max_freq = 928000000;
  
  public TxChannelUs() { super(default_max_channel, default_min_freq, default_max_freq, false); }
  
  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);  
  }  
}
