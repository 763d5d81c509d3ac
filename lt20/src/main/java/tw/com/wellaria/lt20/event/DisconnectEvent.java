/*
 * Carries a device address string that is final and constructor-set.
 */
package tw.com.wellaria.lt20.event;

public class DisconnectEvent {

    public final String address;

    public DisconnectEvent(String address) {
        this.address = address;
    }
}
