/*
 * Immutable event carrying one integer battery value, fixed at construction.
 */
package tw.com.wellaria.lt10.event;

public class BatteryEvent
{
    public final int battery;

    public BatteryEvent(int battery)
    {
        this.battery = battery;
    }
}
