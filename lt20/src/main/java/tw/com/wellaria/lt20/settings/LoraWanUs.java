/*
 * Configures LoraWan for the US region: duty cycle and downlink dwell time off, receive windows
 * defaulting to 150 within 150 to 800, a maximum data rate of 4, and the US sub-settings.
 */
package tw.com.wellaria.lt20.settings;

public class LoraWanUs  extends LoraWan {
    private static final int default_rx_open_time = 150;
    private static final int default_min_rx_open_time = 150;
    private static final int default_max_rx_open_time = 800;
    private static final int default_max_dr = 4;
    private static final boolean default_enable_dutu_cycle = false;
    private static final boolean default_enable_downlink_dwell_time = false;

    public LoraWanUs() {
        super(
                default_enable_dutu_cycle,
                default_rx_open_time,
                default_min_rx_open_time,
                default_max_rx_open_time,
                default_max_dr,
                default_enable_downlink_dwell_time,
                Standard.US
        );
    }
}
