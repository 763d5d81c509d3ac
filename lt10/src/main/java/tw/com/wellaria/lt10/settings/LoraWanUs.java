/*
 * Supplies the US defaults to LoraWan: duty cycle off, RX1 open time 150 and RX2 open time 250
 * within 150..800, maximum data rate 4, and dwell-time flags off. The base constructor attaches
 * the US receive and transmit settings.
 */
package tw.com.wellaria.lt10.settings;

public class LoraWanUs extends LoraWan {
    private final static boolean default_enable_dutu_cycle = false;
    private final static int default_rx1_open_time = 150;
    private static final int default_rx2_open_time = 250;
    private static final int default_min_rx_open_time = 150;
    private static final int default_max_rx_open_time = 800;
    private static final int default_max_dr = 4;
    private static final boolean default_enable_downlink_dwell_time = false;

    public LoraWanUs() {
        super(default_enable_dutu_cycle, default_rx1_open_time, default_rx2_open_time,
                default_min_rx_open_time, default_max_rx_open_time, default_max_dr,
                default_enable_downlink_dwell_time, Standard.US);
    }
}
