/*
 * Supplies the AS923 defaults to LoraWan: duty cycle on, RX1 and RX2 open times of 250 within
 * 150..800, maximum data rate 5, and both dwell-time flags on. It adds no fields or methods.
 */
package tw.com.wellaria.lt10.settings;

public class LoraWanAS923 extends LoraWan {
    private final static boolean default_enable_dutu_cycle = true;
    private static final int default_rx1_open_time = 250;
    private static final int default_rx2_open_time = 250;
    private static final int default_min_rx_open_time = 150;
    private static final int default_max_rx_open_time = 800;
    private static final int default_max_dr = 5;
    private static final boolean default_enable_downlink_dwell_time = true;

    public LoraWanAS923() {
        super(default_enable_dutu_cycle, default_rx1_open_time, default_rx2_open_time,
                default_min_rx_open_time, default_max_rx_open_time, default_max_dr,
                default_enable_downlink_dwell_time, Standard.AS923);
    }
}
