/*
 * Carries a battery level as a final int to event subscribers.
 */
package tw.com.wellaria.lt20.event;

public class BatteryEvent {

    public final int battery;

    public BatteryEvent(int battery) {
        this.battery = battery;
    }
}
