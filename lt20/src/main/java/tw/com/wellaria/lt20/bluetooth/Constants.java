/*
 * Package-private, for this package's classes: a battery service with its level characteristic, a
 * data service with its data characteristic, and the descriptor that switches notifications.
 */
package tw.com.wellaria.lt20.bluetooth;

import java.util.UUID;

/**
 * GATT service and characteristic UUIDs used to talk to the device.
 */
public class Constants {
    static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    static final UUID DATA_CHARACTERISTIC_SERVICE_UUID = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
    static final UUID DATA_CHARACTERISTIC_UUID = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
