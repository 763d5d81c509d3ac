/*
 * An empty marker event whose class carries all of its meaning.
 */
package tw.com.wellaria.lt20.event;

public class ChangeChannelEvent {
}
