/*
 * An empty marker event whose type alone is the signal.
 */
package tw.com.wellaria.lt20.event;

public class ChangeBandEvent {
}
