/*
 * Immutable event carrying one address string, fixed when it is constructed.
 */
package tw.com.wellaria.lt10.event;

public class DisconnectEvent
{
    public final String address;
    public DisconnectEvent(String address)
    {
        this.address = address;
    }
}
