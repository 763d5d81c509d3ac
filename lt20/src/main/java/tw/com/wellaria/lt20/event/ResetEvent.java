/*
 * An empty marker event whose type is its whole message.
 */
package tw.com.wellaria.lt20.event;

public class ResetEvent {
}
