/*
 * An empty marker event that carries nothing beyond its class.
 */
package tw.com.wellaria.lt20.event;

public class RestoreStartEvent {
}
