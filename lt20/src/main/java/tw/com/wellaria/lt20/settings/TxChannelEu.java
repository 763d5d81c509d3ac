/*
 * Channel settings with channels up to 15 and frequency bounds 863000000 to 870000000, starting
 * enabled. equals uses only the base comparison.
 */
package tw.com.wellaria.lt20.settings;

public class TxChannelEu extends TxChannel {  

  private static final int default_max_channel = 15;
  private static final int default_min_freq = 863000000;
  private static final int default_max_freq = 870000000;
  
  public TxChannelEu() { super(default_max_channel, default_min_freq, default_max_freq, true); }
  
  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);  
  }  
}
