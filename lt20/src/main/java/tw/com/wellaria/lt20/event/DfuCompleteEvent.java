/*
 * An empty marker event, so subscribers match on the class alone.
 */
package tw.com.wellaria.lt20.event;

public class DfuCompleteEvent {
}
