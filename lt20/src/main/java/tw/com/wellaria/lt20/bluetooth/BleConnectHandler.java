/*
 * Drives one BLE connection to the device as a GATT callback: on connect it discovers services,
 * picks out the battery and data characteristics, enables data notifications, sends a start string
 * and then queries the device's settings. Every GATT operation goes through taskQueue, which runs
 * one task at a time and starts the next from the completion callback of the current one. Text
 * commands pass through LoraCoder, whose encoded bytes arrive in onEncode and are queued as
 * writes; notified bytes go back into LoraCoder, and each decoded reply in onDecode is matched in
 * order with a key from commandList and handed to LoraValueGenerator. Connection, readiness,
 * battery, reset and restore changes are posted on the default EventBus.
 */
package tw.com.wellaria.lt20.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;

import tw.com.wellaria.lt20.DeviceModel;
import tw.com.wellaria.lt20.command.LoraValueGenerator;
import tw.com.wellaria.lt20.command.LtCommand;
import tw.com.wellaria.lt20.event.BatteryEvent;
import tw.com.wellaria.lt20.event.ConnectEvent;
import tw.com.wellaria.lt20.event.DeviceReadyEvent;
import tw.com.wellaria.lt20.event.DisconnectEvent;
import tw.com.wellaria.lt20.event.ResetEvent;
import tw.com.wellaria.lt20.event.RestoreStartEvent;

public class BleConnectHandler extends BluetoothGattCallback implements LoraCoder.LocaCoderCallback {

    private final String TAG = getClass().getSimpleName();

    /**
     * Last state seen in onConnectionStateChange; isConnected compares it with STATE_CONNECTED.
     */
    private int connectState = BluetoothProfile.STATE_DISCONNECTED;
    private BluetoothGatt gatt;
    /**
     * The head stays in the queue until its completion callback polls it; addTask only starts a
     * task when the queue was empty. Tasks are added from worker and UI threads and completed on
     * the GATT callback thread, so addTask and the completions are synchronized.
     */
    private Queue<BluetoothTask> taskQueue = new ConcurrentLinkedQueue<>();
    private BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;
    /**
     * Set by enableReconnect, possibly from other threads; here it is only logged on connect and
     * returned by isReconnect.
     */
    private volatile boolean reconnect = false;
    private LoraCoder loraCoder;
    /**
     * Keys of sent LoRa commands in sending order. Each decoded reply polls one key, so replies
     * are paired with commands purely by order; the queue is cleared on disconnect.
     */
    private Queue<String> commandList = new ConcurrentLinkedQueue<>();

    /**
     * Listeners are static, so one setter call serves every handler instance and a later call
     * replaces the earlier listener.
     */
    private static OnCustomEventListener mListener;

    public static void setOnCustomEventListener(OnCustomEventListener listener) {
        mListener = listener;
    }

    private static OnLogEventListener mLogListener;

    public static void setOnLogEventListener(OnLogEventListener listener) {
        mLogListener = listener;
    }

    private static OnEraseEventListener mEraseListener;

    public static void setOnEraseEventListener(OnEraseEventListener listener) {
        mEraseListener = listener;
    }

    /**
     * The LoraCoder is given this handler as its callback.
     */
    public BleConnectHandler(BluetoothGatt gatt) {
        this.gatt = gatt;
        loraCoder = new LoraCoder(this);
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public void enableReconnect(boolean reconnect) {
        this.reconnect = reconnect;
    }

    public boolean isReconnect() {
        return reconnect;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        connectState = newState;
        Log.i(TAG, "onConnectionStateChange state = " + newState);
        String address = gatt.getDevice().getAddress();
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i(TAG, "Connect to " + address + " need reconnect " + reconnect);
            try {
                // The 600 ms sleep blocks this callback thread before discovery starts;
                // ConnectEvent is posted afterwards even when discoverServices threw, since the
                // catch only prints the trace.
                Thread.sleep(600);
                gatt.discoverServices();
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventBus.getDefault().post(new ConnectEvent(gatt.getDevice().getAddress()));
        } else if (newState == BluetoothProfile.STATE_CONNECTING) {
            Log.i(TAG, "Connecting to " + address);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i(TAG, address + " is disconnected");
            EventBus.getDefault().post(new DisconnectEvent(address));
            // Cached firmware version and battery in the shared DeviceModel are reset, the battery
            // to -1.
            DeviceModel.getInstance().setFwVersion("");
            DeviceModel.getInstance().setBattery(-1);
            // The gatt is closed and queued tasks and pending command keys are dropped, so nothing
            // pending carries over to a later connection.
            gatt.close();
            taskQueue.clear();
            commandList.clear();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // On a failed discovery nothing else happens: no characteristics are found, no task is
        // queued and no DeviceReadyEvent is posted.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.i(TAG, "onServicesDiscovered");
            initCharacteristic(gatt.getServices());
        }
    }

    @Override
    public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i(TAG, "onCharacteristicRead");
        if (characteristic == null) {
            return;
        }
        // Only a read at the head is completed here. The queue advances before the value is
        // handled, so the next operation starts even when the read failed.
        BluetoothTask head = taskQueue.peek();
        if (head != null && (head.type == BluetoothTask.Type.READ || head.type == BluetoothTask.Type.BATTERY)) {
            taskQueue.poll();
            executeTask(taskQueue.peek());
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The battery level is stored and posted; any other characteristic's value is decoded
            // like a notification.
            if (characteristic.getUuid().equals(Constants.BATTERY_LEVEL_UUID)) {
                receiveBattery(characteristic);
            } else {
                receiveData(characteristic.getValue());
            }
        }
    }

    @Override
    public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i(TAG, "onCharacteristicWrite");
        // Any write completion removes the head, which is taken to be the write just issued, then
        // starts the next task.
        taskQueue.poll();
        executeTask(taskQueue.peek());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.i(TAG, "onCharacteristicChanged");
        if (characteristic != null) {
            // Reply bytes from the device arrive here and are fed to the same decoder as
            // successful reads.
            loraCoder.receiveLoRa(characteristic.getValue());
        }
    }

    @Override
    public synchronized void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.i(TAG, "onDescriptorRead");
        taskQueue.poll();
        executeTask(taskQueue.peek());
    }

    @Override
    public synchronized void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.i(TAG, "onDescriptorWrite");
        // The CCCD write issued by a NOTIFY task completes here, which lets the queued
        // start-string write go out.
        taskQueue.poll();
        executeTask(taskQueue.peek());
    }

    //============================private function=========================================
    private void initCharacteristic(List<BluetoothGattService> list) {
        // If several services match, the last one found sets the field; an absent service leaves
        // its field unchanged, which is null on a new handler.
        Log.v(TAG, "initCharacteristic");
        for (BluetoothGattService service : list) {
            Log.i(TAG, "Service UUID " + service.getUuid().toString());
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                Log.v(TAG, "Characteristic " + characteristic.getUuid());
            }
            if (service.getUuid() == null) {
                continue;
            }
            if (service.getUuid().equals(Constants.BATTERY_SERVICE_UUID)) {
                batteryCharacteristic = service.getCharacteristic(Constants.BATTERY_LEVEL_UUID);
            } else if (service.getUuid().equals(Constants.DATA_CHARACTERISTIC_SERVICE_UUID)) {
                dataCharacteristic = service.getCharacteristic(Constants.DATA_CHARACTERISTIC_UUID);
            }
        }
        // Tasks run in the order added, so notifications are enabled before the start string is
        // written.
        addTask(createNotifyTask(dataCharacteristic, true));
        sendString("LT-20 StartBLE");
        // A name that is empty or contains "#" (DFU mode, as in BleService.connect) reports ready
        // at once. Otherwise all settings are read from a worker thread after 300 ms.
        if (TextUtils.isEmpty(gatt.getDevice().getName()) || gatt.getDevice().getName().contains("#")) {
            EventBus.getDefault().post(new DeviceReadyEvent());
        } else {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(300);
                        initDeviceValue();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Queues the settings queries in order; each sendLora records its key in commandList, so
     * replies must come back in this same order. The TX channel and band queries use values
     * already in DeviceModel, and its type and standard flags choose the extra queries: uplink
     * dwell time is asked for both AS923 and AU, downlink only for AS923.
     */
    private void initDeviceValue() {
        sendLora(LtCommand.getFw());
        sendLora(LtCommand.getA1());
        sendLora(LtCommand.getA6());
        sendLora(LtCommand.getD5());
        sendLora(LtCommand.getDutyCycle());
        sendLora(LtCommand.getJoinMode());
        sendLora(LtCommand.getDevAddr());
        sendLora(LtCommand.getDevEui());
        sendLora(LtCommand.getAppEui());
        sendLora(LtCommand.getNwkSKey());
        sendLora(LtCommand.getAppSKey());
        sendLora(LtCommand.getAppKey());
        sendLora(LtCommand.getRxDelay1());
        sendLora(LtCommand.getRx1OpenTime());
        sendLora(LtCommand.getRx2OpenTime());
        sendLora(LtCommand.getDefaultDr());
        sendLora(LtCommand.getRx2FreqDR());
        sendLora(LtCommand.getTxChannel(DeviceModel.getInstance().getLoraWan().txChannel.channel));
        sendLora(LtCommand.getTxBand(DeviceModel.getInstance().getLoraWan().txBand.getBand()));
        sendLora(LtCommand.getGps());
        sendLora(LtCommand.getOperationMode());
        sendLora(LtCommand.getOtherSetting());
        if (DeviceModel.getInstance().isType3()) {
            sendLora(LtCommand.getWifiSetting());
            sendLora(LtCommand.getBeaconSetting());
        }
        if (DeviceModel.getInstance().isAS923Standard()) {
            sendLora(LtCommand.getDownlinkDwellTime());
            sendLora(LtCommand.getUplinkDwellTime());
        }
        if (DeviceModel.getInstance().isAuStandard()) {
            sendLora(LtCommand.getUplinkDwellTime());
        }
        // Queues the battery read behind the queries.
        getBattery();
    }

    private void enableCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (characteristic == null || characteristic.getUuid() == null) {
            return;
        }
        // Notifications are enabled locally and then on the device by writing the CCCD; that
        // descriptor write's completion in onDescriptorWrite advances the queue.
        gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Constants.CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    public boolean isConnected() {
        return connectState == BluetoothProfile.STATE_CONNECTED;
    }

    private void read(BluetoothGattCharacteristic characteristic) {
        // A missing gatt or characteristic issues no GATT call, so no completion callback arrives
        // and the queue stays on this task.
        if (gatt == null) {
            Log.e(TAG, "GATT is Null!!!");
            return;
        }
        if (characteristic == null || characteristic.getUuid() == null) {
            return;
        }
        gatt.readCharacteristic(characteristic);
    }

    private void write(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (characteristic == null) {
            return;
        }
        characteristic.setValue(data);
        // Writes are sent without response; the boolean from writeCharacteristic is only logged,
        // and the queue still waits for onCharacteristicWrite.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        boolean success = gatt.writeCharacteristic(characteristic);
        Log.d(TAG, "write success? " + success);
    }

    private void receiveData(byte[] bytes) {
        loraCoder.receiveLoRa(bytes);
    }

    public interface OnCustomEventListener {
        void onEvent();
    }

    public interface OnLogEventListener {
        void onLogEvent(String value);
    }

    public interface OnEraseEventListener {
        void onEraseEvent();
    }

    public void sendString(String value) {
        try {
            // The string goes out as raw UTF-8 in one write task, bypassing LoraCoder, and no key
            // is added to commandList.
            byte[] data = value.getBytes("UTF-8");
            addTask(createWriteTask(dataCharacteristic, data));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void sendLora(String value) {
        // The key is the text before the first "?", so "ABC?1" gives "ABC", and a command without
        // "?" is its own key. It is recorded before encoding so it is in place before any reply is
        // decoded.
        String cmdKey = value.contains("?") ? value.substring(0, value.indexOf("?")) : value;
        commandList.add(cmdKey);
        loraCoder.sendLoRa(value);
    }

    public void getBattery() {
        addTask(createBatteryTask());
    }

    public void EraseFlash() {
        sendLora(LtCommand.EraseFlash());
    }

    public void DumpLog() {
        sendLora(LtCommand.DumpLog());
    }

    public void restore() {
        sendLora(LtCommand.beforeRestore());
        try {
            // The 250 ms sleep blocks the calling thread between the two commands; if interrupted,
            // the restore command and RestoreStartEvent are both skipped.
            Thread.sleep(250);
            sendLora(LtCommand.restore());
            EventBus.getDefault().post(new RestoreStartEvent());
        } catch (Exception e) {
        }
    }

    public void reset() {
        sendLora(LtCommand.resetdevice());
        EventBus.getDefault().post(new ResetEvent());
    }

    private void receiveBattery(BluetoothGattCharacteristic characteristic) {
        // The level is the first byte read as signed 8-bit, so 0x64 gives 100.
        int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
        Log.v(TAG, "getBattery " + value);
        DeviceModel.getInstance().setBattery(value);
        EventBus.getDefault().post(new BatteryEvent(value));
    }

    private synchronized void addTask(BluetoothTask task) {
        // The empty check and the add share the lock with the completion callbacks; otherwise a
        // poll could empty the queue between them and the new task would sit unstarted.
        if (taskQueue.isEmpty()) {
            taskQueue.add(task);
            executeTask(task);
        } else {
            taskQueue.add(task);
        }
    }

    /**
     * Dispatches on task type: BATTERY and READ read, NOTIFY sets notifications, WAIT_FOR_ACK
     * waits, and every other type, such as WRITE, writes its data.
     */
    private void executeTask(BluetoothTask task) {
        if (task == null) {
            // queue is empty
            return;
        }
        Log.v(TAG, "executeTask " + task.type);
        // WAIT_FOR_ACK stays at the head until a decoded reply polls it in onDecode.
        if (task.type == BluetoothTask.Type.WAIT_FOR_ACK) {
            // do nothing
            return;
        }
        if (task.type == BluetoothTask.Type.BATTERY) {
            // read battery
            read(task.characteristic);
            return;
        } else if (task.type == BluetoothTask.Type.NOTIFY) {
            // enable CharacteristicNotification
            enableCharacteristicNotification(task.characteristic, task.isNotify());
            return;
        } else if (task.type == BluetoothTask.Type.READ) {
            read(task.characteristic);
            return;
        }
        // default is write data
        write(task.characteristic, task.getData());
    }

    private BluetoothTask createBatteryTask() {
        return new BluetoothTask(batteryCharacteristic, BluetoothTask.Type.BATTERY);
    }

    private BluetoothTask createNotifyTask(BluetoothGattCharacteristic characteristic, boolean enable) {
        BluetoothTask task = new BluetoothTask(characteristic, BluetoothTask.Type.NOTIFY);
        task.setNotify(enable);
        return task;
    }

    private BluetoothTask createWriteTask(BluetoothGattCharacteristic characteristic, byte[] data) {
        BluetoothTask task = new BluetoothTask(characteristic, BluetoothTask.Type.WRITE);
        task.setData(data);
        return task;
    }

    private BluetoothTask createReadTask(BluetoothGattCharacteristic characteristic) {
        return new BluetoothTask(characteristic, BluetoothTask.Type.READ);
    }

    @Override
    public void onEncode(byte[] bytes) {
        Log.i(TAG, "onEncode: " + LoraCoder.showDebugString(bytes));
        // Each onEncode call's bytes become a separate write task on the data characteristic, so
        // they go out in order, one at a time.
        addTask(createWriteTask(dataCharacteristic, bytes));
    }

    @Override
    public void onEncodeEnd() {

    }

    /**
     * Synchronized with the queue callbacks because it may poll the head.
     */
    @Override
    public synchronized void onDecode(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        Log.v("onDecode", value);
        handleLoraFormat(value);
        // A decoded reply completes only a WAIT_FOR_ACK head; a write at the head is completed by
        // onCharacteristicWrite.
        BluetoothTask head = taskQueue.peek();
        if (head != null && head.type == BluetoothTask.Type.WAIT_FOR_ACK) {
            taskQueue.poll();
            executeTask(taskQueue.peek());
        }
    }

    private void handleLoraFormat(String result) {
        // Takes the oldest pending key; a null key (more replies than recorded commands) or a
        // DumpLog key sends the raw text to mLogListener, which must already be set since it is
        // called without a check, and calls clear_lora_array on the decoder.
        String key = commandList.poll();
        Log.v("handleLoraFormat " + key, "Result " + result);
        if (key != null && !key.contains("DumpLog")) {
            if (key.contains("EraseFlash")) {
                // mEraseListener is called without a null check, so it must be set before
                // EraseFlash is sent; the raw result still reaches the generator.
                mEraseListener.onEraseEvent();
            } else {
                // Example: key "CMD K=" and reply "CMD K=\r\n5\r\nOK" keep the second line "5",
                // trim the key to "K=" after its first space, and since "5" has no "=" give "K=5".
                String[] values = result.split("\r\n");
                if (values.length > 1) {
                    result = values[1];
                }
                if (result.contains("\r\n")) {
                    result = result.substring(0, result.indexOf("\r\n"));
                }
                if (key.contains(" ")) {
                    key = key.substring(key.indexOf(" ") + 1);
                }
                if (!result.contains("=")) {
                    result = key + result;
                }
            }
        } else {
            mLogListener.onLogEvent(result);
            loraCoder.clear_lora_array();
        }
        // Every reply, normalized or raw, is passed on to LoraValueGenerator.
        LoraValueGenerator.generate(result);
    }

    public static void testLora() {
        // Feeds a fixed sample reply straight to LoraValueGenerator with no BLE involved.
        String text = "O7=F-0LR-1Z-2303091,A1=1";

        LoraValueGenerator.generate(text);
    }
}
