/*
 * Runs one BLE session with the device: as the GATT callback it tracks connection state, finds the
 * battery and data characteristics, enables notifications, sends a start string and the password,
 * and then queries the device settings. Every GATT operation goes through taskQueue, one at a
 * time, and callbacks start the next one. LoRa commands are encoded by LoraCoder, which has this
 * object as its callback; encoded bytes come back through onEncode as write tasks. Notifications
 * go into the coder, and each decoded reply returns through onDecode, where it is paired in order
 * with commandList. Results go out as EventBus events, static listeners or LoraValueGenerator, and
 * a disconnect clears both queues.
 */
package tw.com.wellaria.lt10.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;

import tw.com.wellaria.lt10.DeviceModel;
import tw.com.wellaria.lt10.Utils;
import tw.com.wellaria.lt10.command.LoraValueGenerator;
import tw.com.wellaria.lt10.command.LtCommand;
import tw.com.wellaria.lt10.event.BatteryEvent;
import tw.com.wellaria.lt10.event.ConnectEvent;
import tw.com.wellaria.lt10.event.DeviceReadyEvent;
import tw.com.wellaria.lt10.event.DisconnectEvent;
import tw.com.wellaria.lt10.event.PwResultEvent;
import tw.com.wellaria.lt10.event.ResetEvent;
import tw.com.wellaria.lt10.event.RestoreStartEvent;

public class BleConnectHandler extends BluetoothGattCallback implements LoraCoder.LocaCoderCallback {

    private final String TAG = getClass().getSimpleName();

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;
    /**
     * Holds the newState of the last connection callback. It starts at 0, which isConnected does
     * not count as connected.
     */
    private int connectState = 0;
    private Queue<BluetoothTask> taskQueue = new ConcurrentLinkedQueue<>();
    /**
     * Handler() binds to the Looper of the thread that builds this object, so getsettingRunnable
     * runs on that thread and not on the GATT callback thread.
     */
    private Handler handler = new Handler();
    /**
     * Set by enableReconnect and only read back by isReconnect and one log line here.
     */
    private volatile boolean reconnect = false;
    private LoraCoder loraCoder;
    /**
     * Command names in send order. handleLoraFormat polls one for each decoded reply, so replies
     * must arrive in the order their commands were sent.
     */
    private Queue<String> commandList = new ConcurrentLinkedQueue<>();
    /**
     * Posted 1000 ms after the password is sent. A matching error notification or a disconnect
     * removes it, so PwResultEvent(true) means no rejection came within that window.
     */
    private Runnable getsettingRunnable = new Runnable(){
        public void run() {
            EventBus.getDefault().post(new PwResultEvent(true));
            String name = gatt.getDevice().getName();
            // A device without a name or with "#" in it (DFU mode, as BleService.connect tells)
            // skips the settings queries and reports the device ready at once.
            if (TextUtils.isEmpty(name) || name.contains("#")) {
                EventBus.getDefault().post(new DeviceReadyEvent());
            } else {
                initDeviceValue();
            }
        }
    };

    /**
     * The gatt given here can later be swapped with setGatt. Its callbacks use their own gatt
     * argument, not this field.
     */
    public BleConnectHandler(BluetoothGatt gatt) {
        this.gatt = gatt;
        loraCoder = new LoraCoder(this);
    }

///////////////Log//////////////////

    private static OnLogEventListener mLogListener;

    public interface OnLogEventListener {
        void onLogEvent(String event);
    }

    public static void setOnLogEventListener(OnLogEventListener eventListener) {
        mLogListener = eventListener;
    }

    /////////////////Erase Flash/////////////////

    private static OnEraseEventListener mEraseListener;
    public interface OnEraseEventListener {
        void onEraseEvent();
    }

    public static void setOnEraseEventListener(OnEraseEventListener eventListener) {
        mEraseListener = eventListener;
    }

///////////Custom Listener/////////
    private static OnCustomEventListener mListener;

    public interface OnCustomEventListener {
        void onEvent();
    }

    public static void setOnCustomEventListener(OnCustomEventListener eventListener) {
        mListener = eventListener;
    }

    /**
     * Formats each byte with Utils.toHex and adds a space after it. An empty array gives "". The
     * byte-pattern check in onCharacteristicChanged relies on this format.
     */
    public static String GetString(byte[] data) {
        String retStr = "";
        for (int i = 0; i < data.length; i++) {
            retStr += Utils.toHex(data[i]) + " ";
        }
         return retStr;
    }

    /**
     * Copies data1 first, then data2 right after it. For example, 4 bytes plus 8 bytes gives a
     * 12-byte array with data2 starting at index 4.
     */
    public static byte[] addBytes(byte[] data1, byte[] data2) {
        byte[] result = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, result, 0, data1.length);
        System.arraycopy(data2, 0, result, data1.length, data2.length);
        return result;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public void enableReconnect(boolean isOn) {
        this.reconnect = isOn;
    }

    public boolean isReconnect() {
        return reconnect;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Stored before any branch, so isConnected also reflects the connecting and disconnected
        // states.
        connectState = newState;
        Log.i(TAG, "onConnectionStateChange state = " + newState);
        String address = gatt.getDevice().getAddress();
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            Log.i(TAG, "Connect to " + address + " need reconnect " + reconnect);
            try{
                // Sleeps 600 ms on the callback thread before discovery. If it throws, discovery
                // is skipped, but ConnectEvent is still posted below.
                Thread.sleep(600);
                gatt.discoverServices();
            }catch(Exception e){
                e.printStackTrace();
            }

            // Posted once discoverServices returns. The discovery result arrives later in
            // onServicesDiscovered.
            EventBus.getDefault().post(new ConnectEvent(gatt.getDevice().getAddress()));
        } else if (newState == BluetoothGatt.STATE_CONNECTING) {
            Log.i(TAG, "Connecting to " + address);
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            Log.i(TAG, address + " is disconnected");
            EventBus.getDefault().post(new DisconnectEvent(address));
            // The model's firmware version and battery are reset to "" and -1, so values from the
            // dropped session are not kept.
            DeviceModel.getInstance().setFwVersion("");
            DeviceModel.getInstance().setBattery(-1);
            // The GATT is closed, pending tasks and commands are dropped and a pending settings
            // fetch is cancelled, so nothing stale is sent or paired with a later reply.
            gatt.close();
            taskQueue.clear();
            commandList.clear();
            handler.removeCallbacks(getsettingRunnable);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // If discovery fails, nothing happens: no characteristics are set and no tasks are queued.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.i(TAG, "onServicesDiscovered");
            initCharacteristic(gatt.getServices());
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i(TAG, "onCharacteristicRead");
        if (characteristic == null) {
            return;
        }
        // A finished queued read is dequeued and the next task started before this result is
        // handled. A null characteristic returns early and leaves the head in the queue.
        completeTask(BluetoothTask.Type.READ, BluetoothTask.Type.BATTERY);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The battery level is handled here; any other characteristic that was read goes to
            // the LoRa decoder.
            if (characteristic.getUuid().equals(Constants.BATTERY_LEVEL_UUID)) {
                receiveBattery(characteristic);
            } else {
                receiveData(characteristic.getValue());
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i(TAG, "onCharacteristicWrite");
        // Completes a WRITE head whatever the status, so a failed write still lets the queue move
        // on.
        completeTask(BluetoothTask.Type.WRITE);

    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.i(TAG, "onCharacteristicChanged");
        if (characteristic != null) {
            // The raw value goes to the coder before the error check below, so a rejection reply
            // is decoded like any other reply.
            loraCoder.receiveLoRa(characteristic.getValue());
            String Str = GetString(characteristic.getValue());
            // A notification whose hex dump contains this byte sequence cancels the pending
            // settings fetch, so neither DeviceReadyEvent nor the settings queries follow it.
            if (Str.contains("4B 45 59 20 45 52 52")) {
                handler.removeCallbacks(getsettingRunnable);
                EventBus.getDefault().post(new PwResultEvent(false));
            }
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.i(TAG, "onDescriptorRead");
        // Unlike completeTask, this polls the head without checking its type and outside the lock.
        taskQueue.poll();
        executeTask(taskQueue.peek());
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.i(TAG, "onDescriptorWrite");
        // The CCCD write completes the NOTIFY task. Only then do the start string and password
        // writes queued behind it begin.
        completeTask(BluetoothTask.Type.NOTIFY);
    }

    private void initCharacteristic(List<BluetoothGattService> services) {
        Log.v(TAG, "initCharacteristic");
        for (BluetoothGattService service : services) {
            Log.i(TAG, "Service UUID " + service.getUuid().toString());

            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                Log.v(TAG, "Characteristic " + ch.getUuid());
            }
            // Services with a null UUID are skipped. A characteristic keeps its earlier value when
            // its service is not found.
            if (service.getUuid() == null) {
                continue;
            } else if (service.getUuid().equals(Constants.BATTERY_SERVICE_UUID)) {
                batteryCharacteristic = service.getCharacteristic(Constants.BATTERY_LEVEL_UUID);
            } else if (service.getUuid().equals(Constants.DATA_CHARACTERISTIC_SERVICE_UUID)) {
                dataCharacteristic = service.getCharacteristic(Constants.DATA_CHARACTERISTIC_UUID);
            }
        }
        // Queued first, so notifications are on before the start string and password go out, and
        // their replies can arrive.
        addTask(createNotifyTask(dataCharacteristic, true));
        String startCmd = "LT-10 StartBLE";
        sendString(startCmd);
        try {
            // Blocks the discovery callback thread for 300 ms between queuing the start string and
            // queuing the password.
            Thread.sleep(300);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        String pw = DeviceModel.getInstance().getPw();
        // Any password shorter than 8 characters is replaced by "00000000". Longer ones are sent
        // unchanged.
        if(pw.length()<8)
        {
            pw="00000000";
        }
        sendPassWord(pw);
        handler.postDelayed(getsettingRunnable, 1000);
    }

    /**
     * Each query adds its name to commandList and queues its encoded bytes, and the replies are
     * matched in this same order. The type-3, AS923 and AU checks add queries. A device that
     * passes both standard checks gets the uplink dwell query twice. The battery read at the end
     * goes outside the queue.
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
        // The channel and band queries take as their arguments the values currently held in
        // DeviceModel.
        sendLora(LtCommand.getTxChannel(DeviceModel.getInstance().getLoraWan().txChannel.channel));
        sendLora(LtCommand.getTxBand(DeviceModel.getInstance().getLoraWan().txBand.getBand()));
        sendLora(LtCommand.getGps());
        sendLora(LtCommand.getOperationMode());
        sendLora(LtCommand.getOtherSetting());
        sendLora(LtCommand.getOtherSettingPw());
        sendLora(LtCommand.getZ6());
        if (DeviceModel.getInstance().isType3()) {
            sendLora(LtCommand.getWifiSetting());
            sendLora(LtCommand.getBeaconSetting());
        }

        if (DeviceModel.getInstance().isAS923Standard())
        {
            sendLora(LtCommand.getDownlinkDwellTime());
            sendLora(LtCommand.getUplinkDwellTime());
        }
        if (DeviceModel.getInstance().isAuStandard())
        {
            sendLora(LtCommand.getUplinkDwellTime());
        }

        getBattery();

    }

    /**
     * Enables notification locally and then writes the CCCD. The onDescriptorWrite that follows
     * completes the NOTIFY task.
     */
    private void enableCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (characteristic == null || characteristic.getUuid() == null) {
            return;
        }

        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Constants.CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    public boolean isConnected() {
        return connectState == BluetoothGatt.STATE_CONNECTED;
    }

    private void read(BluetoothGattCharacteristic characteristic) {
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
        // No-response write type. The return value of writeCharacteristic is only logged.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        boolean sccess = gatt.writeCharacteristic(characteristic);
        Log.d(TAG, "write success? " + sccess);
    }

    private void receiveData(byte[] data) {
        loraCoder.receiveLoRa(data);
    }

    /**
     * Sends raw UTF-8 bytes, bypassing LoraCoder and commandList, so no reply is paired with this
     * string.
     */
    public void sendString(String data) {
        byte[] b = null;
        try {
            b = data.getBytes("UTF-8");
            addTask(createWriteTask(dataCharacteristic, b));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "KEY=" followed by the password; with the default password that is 12 bytes. It goes
     * straight to onEncode as one write task, without LoraCoder encoding and without a commandList
     * entry.
     */
    public void sendPassWord(String password) {
        String keyword = "KEY=";
        byte[] keywordBytes = new byte[0];
        try {
            keywordBytes = keyword.getBytes("UTF-8");
            byte[] passwordBytes = password.getBytes("UTF-8");
            onEncode(addBytes(keywordBytes, passwordBytes));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void sendLora(String data) {
        // the command is remembered without its "?" query part, but sent in full
        String cmd = data;
        // For example, "abc?1" is recorded as "abc" while "abc?1" is sent. Data without "?" is
        // recorded whole.
        int index = data.indexOf("?");
        if(index >= 0){
            cmd = data.substring(0, index);
        }
        commandList.add(cmd);
        loraCoder.sendLoRa(data);
    }

    public void getBattery() {
        // This reads directly rather than through taskQueue, so its result completes no queued
        // task.
        read(batteryCharacteristic);
    }


    public void EraseFlash() {
        // The reply is recognised by the "EraseFlash" name in commandList and goes to the erase
        // listener.
        sendLora(LtCommand.EraseFlash());
    }

    public void DumpLog() {
        // Replies paired with this name go to the log listener, not to LoraValueGenerator's usual
        // parsing.
        sendLora(LtCommand.DumpLog());
    }

    public void restore() {
        sendLora(LtCommand.beforeRestore());
        try {
            // Blocks the caller for 250 ms between the two commands. If the sleep is interrupted,
            // neither the restore command nor RestoreStartEvent is sent.
            Thread.sleep(250);
            sendLora(LtCommand.restore());
            EventBus.getDefault().post(new RestoreStartEvent());
        } catch (Exception e) {
        }
    }

    public void poweroff(){
        sendLora(LtCommand.poweroff());
        // ResetEvent is posted as soon as the command is queued, without waiting for a reply;
        // reset below does the same.
        EventBus.getDefault().post(new ResetEvent());
    }

    public void reset(){
        sendLora(LtCommand.resetdevice());
        EventBus.getDefault().post(new ResetEvent());
    }


    private void receiveBattery(BluetoothGattCharacteristic characteristic) {
        // The first byte of the value is read as a signed 8-bit battery level.
        int battery = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
        Log.v(TAG, "getBattery " + battery);
        DeviceModel.getInstance().setBattery(battery);
        EventBus.getDefault().post(new BatteryEvent(battery));
    }

    /**
     * Only the head of taskQueue is ever in flight. A task runs at once only when the queue was
     * empty; otherwise it waits until a callback polls the finished head and starts the next one.
     * Synchronized with completeTask, since tasks are added and completed on different threads.
     */
    private synchronized void addTask(BluetoothTask task) {
        if (taskQueue.isEmpty()) {
            taskQueue.add(task);
            executeTask(task);
        } else {
            taskQueue.add(task);
        }
    }

    /**
     * Polls the head and starts the next task only when the head is of one of the given types,
     * so a callback completes only the task it belongs to.
     */
    private synchronized void completeTask(BluetoothTask.Type... types) {
        BluetoothTask head = taskQueue.peek();
        for (BluetoothTask.Type type : types) {
            if (head != null && head.type == type) {
                taskQueue.poll();
                executeTask(taskQueue.peek());
                return;
            }
        }
    }

    private void executeTask(BluetoothTask task) {
        if(task == null) {
            return;
        }
        Log.v(TAG, "executeTask " + task.type);
        // A WAIT_FOR_ACK task starts nothing and stays at the head until onDecode completes it.
        if (task.type == BluetoothTask.Type.WAIT_FOR_ACK) {
            return;
        }

        if (task.type == BluetoothTask.Type.BATTERY) {
            getBattery();
        } else if (task.type == BluetoothTask.Type.NOTIFY) {
            enableCharacteristicNotification(task.characteristic, task.isNotify());
        } else if (task.type == BluetoothTask.Type.READ) {
            read(task.characteristic);
        } else {
            write(task.characteristic, task.getData());
        }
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
    public void onEncode(byte[] data) {
        Log.i(TAG, "onEncode: " + LoraCoder.showDebugString(data));
        // Each encoded chunk becomes its own write task, so chunks go out in the order the coder
        // produces them.
        addTask(createWriteTask(dataCharacteristic, data));
    }

    @Override
    public void onEncodeEnd() {

    }

    @Override
    public void onDecode(String result) {
        // An empty result consumes no commandList entry and releases no WAIT_FOR_ACK task.
        if(TextUtils.isEmpty(result))
            return;

        Log.v("onDecode", result);
        handleLoraFormat(result);
        // A decoded reply completes only a WAIT_FOR_ACK head. This is the only place one is
        // released, since executeTask starts nothing for it.
        completeTask(BluetoothTask.Type.WAIT_FOR_ACK);
    }

    private void handleLoraFormat(String result) {
        // A null command, meaning no command is waiting, is treated like DumpLog output.
        String cmd = commandList.poll();
        Log.v("handleLoraFormat " + cmd, "Result " + result);

        if (cmd == null || cmd.contains("DumpLog")) {
            // Results containing "KEY", the prefix sendPassWord uses, are kept from the log
            // listener. For every other chunk the coder buffer is cleared after delivery.
            if (!result.contains("KEY")) {
                mLogListener.onLogEvent(result);
                loraCoder.clear_lora_array();
            }
        } else if (cmd.contains("EraseFlash")) {
            mEraseListener.onEraseEvent();
        } else {
            // The second line of a multi-line reply is kept. For example, "x\r\nA1=5\r\nOK" gives
            // "A1=5".
            String[] strings = result.split("\r\n");
            if(strings.length > 1)
                result = strings[1];

            // Covers a single line with a trailing break: "A1=5\r\n" splits into one element, so
            // the split above leaves it whole, and here it is cut to "A1=5".
            if(result.contains("\r\n")){
                result = result.substring(0, result.indexOf("\r\n"));
            }

            // Keeps the text after the first space, so a command "GET A1" becomes "A1".
            if(cmd.contains(" ")){
                cmd = cmd.substring(cmd.indexOf(" ") + 1);
            }

            // A bare value gets the command name put in front of it: command "A1" with result "5"
            // gives "A15".
            if(!result.contains("=")){
                result = cmd + result;
            }
        }

        // Every branch ends here, so log, erase and settings results all go to LoraValueGenerator.
        LoraValueGenerator.generate(result);
    }
}
