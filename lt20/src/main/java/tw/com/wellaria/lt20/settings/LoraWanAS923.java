/*
 * Configures LoraWan for the AS923 region: duty cycle and downlink dwell time on, receive windows
 * defaulting to 250 within 150 to 800, a maximum data rate of 5, and the AS923 sub-settings.
 */
package tw.com.wellaria.lt20.settings;

public class LoraWanAS923 extends LoraWan {
    private static final int default_rx_open_time = 250;
    private static final int default_min_rx_open_time = 150;
    private static final int default_max_rx_open_time = 800;
    private static final int default_max_dr = 5;
    private static final boolean default_enable_dutu_cycle = true;
    private static final boolean default_enable_downlink_dwell_time = true;

    public LoraWanAS923() {
        super(
                default_enable_dutu_cycle,
                default_rx_open_time,
                default_min_rx_open_time,
                default_max_rx_open_time,
                default_max_dr,
                default_enable_downlink_dwell_time,
                Standard.AS923
        );
    }
}
