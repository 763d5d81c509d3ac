/*
 * Carries a device address string that the constructor sets once.
 */
package tw.com.wellaria.lt20.event;

public class ConnectEvent {

    public final String address;

    public ConnectEvent(String address) {
        this.address = address;
    }
}
