/*
 * Band settings whose power starts at 5 with a maximum of 10 (5 + 5). Duty cycle stays 1.
 */
package tw.com.wellaria.lt20.settings;

public class TxBandAu extends TxBand {

  private static final int default_tx_power = 5;
  private static final int default_max_tx_power = default_tx_power + 5;  
  
  public TxBandAu() {
    super(default_tx_power, default_max_tx_power);
    
    DEFAULT_DUTY_CYCLE = 1;    
  }
  
  @Override
  public void setBand(int band) { this.band = band; }
}
