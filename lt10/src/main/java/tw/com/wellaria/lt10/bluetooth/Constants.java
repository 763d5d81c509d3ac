/*
 * Holds the UUIDs the BLE code uses: the standard Battery Service, Battery Level characteristic
 * and Client Characteristic Configuration descriptor, and a custom data service with one data
 * characteristic.
 */
package tw.com.wellaria.lt10.bluetooth;

import java.util.UUID;

public class Constants {
    final static UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    final static UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    final static UUID DATA_CHARACTERISTIC_SERVICE_UUID = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb");

    final static UUID DATA_CHARACTERISTIC_UUID = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb");
    final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
