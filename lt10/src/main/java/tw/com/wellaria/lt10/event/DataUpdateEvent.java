/*
 * Field-less event; GpsFragment reloads its GPS settings from DeviceModel on receiving it.
 */
package tw.com.wellaria.lt10.event;

public class DataUpdateEvent
{
    public DataUpdateEvent()
    {

    }
}
