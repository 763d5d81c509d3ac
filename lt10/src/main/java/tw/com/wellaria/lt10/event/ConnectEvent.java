/*
 * Immutable event carrying one address string, set once in the constructor.
 */
package tw.com.wellaria.lt10.event;

public class ConnectEvent
{
    public final  String address;
    public ConnectEvent(String address)
    {
        this.address = address;
    }
}
