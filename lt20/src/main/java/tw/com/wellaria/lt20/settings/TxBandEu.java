/*
 * Band settings with power 1 and maximum 7. Until setBand runs, the default duty cycle keeps the
 * base value 1.
 */
package tw.com.wellaria.lt20.settings;

public class TxBandEu extends TxBand {

  private static final int default_tx_power = 1;  
  private static final int default_max_tx_power = default_tx_power + 6;  
  
  private static int DEFAULT_DUTY_CYCLE_E0 = 100;
  private static int DEFAULT_DUTY_CYCLE_E2 = 1000;

  public TxBandEu() {
    super(default_tx_power, default_max_tx_power);        
  }
  
  @Override
  public void setBand(int band) { 
    this.band = band;
    // Only the default changes and dutyCycle keeps its value: setBand(2) gives 1000, and
    // setBand(0) or 1 gives 100.
    DEFAULT_DUTY_CYCLE = (this.band==2)? DEFAULT_DUTY_CYCLE_E2:DEFAULT_DUTY_CYCLE_E0;
  }  
}
