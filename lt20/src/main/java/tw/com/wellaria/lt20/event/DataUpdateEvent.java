/*
 * An empty marker event, and GpsFragment reloads its GPS settings on it.
 */
package tw.com.wellaria.lt20.event;

public class DataUpdateEvent {
}
