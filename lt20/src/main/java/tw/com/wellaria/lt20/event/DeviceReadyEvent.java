/*
 * An empty marker event with no fields, identified only by type.
 */
package tw.com.wellaria.lt20.event;

public class DeviceReadyEvent {
}
