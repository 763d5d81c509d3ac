/*
 * Pairs a GATT characteristic with the kind of operation to run on it, both fixed at construction,
 * plus a notify flag and byte payload that callers set afterward; nothing here checks that the
 * flag or data fit the type.
 */
package tw.com.wellaria.lt10.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

public class BluetoothTask {
    enum Type {
        BATTERY,
        NOTIFY,
        WRITE,
        READ,
        WAIT_FOR_ACK
    }
    private boolean notify;
    private byte[] data;

    public final BluetoothGattCharacteristic characteristic;
    public final Type type;

    public BluetoothTask(BluetoothGattCharacteristic characteristic, Type type) {
        this.characteristic = characteristic;
        this.type = type;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
