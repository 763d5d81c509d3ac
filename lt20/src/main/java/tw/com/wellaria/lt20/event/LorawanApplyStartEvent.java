/*
 * An empty marker event with no payload, matched only by class.
 */
package tw.com.wellaria.lt20.event;

public class LorawanApplyStartEvent {
}
