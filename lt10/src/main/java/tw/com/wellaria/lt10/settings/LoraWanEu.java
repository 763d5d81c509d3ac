/*
 * Supplies the EU defaults to LoraWan: duty cycle on, RX1 and RX2 open times of 250 within
 * 250..800, maximum data rate 5, and dwell-time flags off. The base constructor attaches the EU
 * receive and transmit settings.
 */
package tw.com.wellaria.lt10.settings;

public class LoraWanEu extends LoraWan {
    private final static boolean default_enable_dutu_cycle = true;
    private static final int default_rx1_open_time = 250;
    private static final int default_rx2_open_time = 250;
    private static final int default_min_rx_open_time = 250;
    private static final int default_max_rx_open_time = 800;
    private static final int default_max_dr = 5;
    private static final boolean default_enable_downlink_dwell_time = false;

    public LoraWanEu() {
        super(default_enable_dutu_cycle, default_rx1_open_time, default_rx2_open_time,
                default_min_rx_open_time, default_max_rx_open_time, default_max_dr,
                default_enable_downlink_dwell_time, Standard.EU);
    }
}
