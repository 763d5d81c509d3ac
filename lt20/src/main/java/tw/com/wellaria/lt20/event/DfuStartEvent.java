/*
 * An empty marker event that subscribers receive purely by type.
 */
package tw.com.wellaria.lt20.event;

public class DfuStartEvent {
}
