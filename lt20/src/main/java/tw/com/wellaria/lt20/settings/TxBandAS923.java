package tw.com.wellaria.lt20.settings;

public class TxBandAS923 extends TxBand {

  private static final int default_tx_power = 1;
  private static final int default_max_tx_power = default_tx_power + 6;    
  
  public TxBandAS923() {
    super(default_tx_power, default_max_tx_power);
    
    // dutyCycle already holds 1 here, so it takes the new default too.
    DEFAULT_DUTY_CYCLE = 100;
    dutyCycle = DEFAULT_DUTY_CYCLE;
  }
  
  @Override
  public void setBand(int band) { this.band = band; }
}
