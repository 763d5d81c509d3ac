/*
 * Describes one GATT operation on a characteristic; the characteristic and Type are fixed at
 * construction, while the notify flag and data bytes are set afterwards and start as false and
 * null.
 */
package tw.com.wellaria.lt20.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

public class BluetoothTask {
    public final BluetoothGattCharacteristic characteristic;
    public final Type type;
    private boolean notify;
    private byte[] data;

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

    /**
     * Package-private, so only this package can name a task's kind.
     */
    enum Type {
        BATTERY,
        NOTIFY,
        WRITE,
        READ,
        WAIT_FOR_ACK;
    }
}
