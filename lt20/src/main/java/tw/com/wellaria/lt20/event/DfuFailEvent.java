/*
 * An empty marker event that holds no data beyond its type.
 */
package tw.com.wellaria.lt20.event;

public class DfuFailEvent {
}
