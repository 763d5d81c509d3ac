/*
 * Marker event without data; subscribers react to its type alone.
 */
package tw.com.wellaria.lt10.event;

public class ResetEvent
{
    public ResetEvent()
    {

    }
}
