/*
 * Keeps one GATT link to the device, forwards commands to that link's BleConnectHandler, and
 * drives the firmware-update sequence. isEnableBLE is the only method that sets bluetoothAdapter,
 * so it must run before connect or scan. connect replaces gatt and handler and sets the shared
 * DeviceModel.deviceState from the device name, which the EventBus handlers below read. An update
 * runs enterDfuMode, then a DisconnectEvent in ENTER_DFU calls transToDfuMode to connect at a
 * derived address, then a ConnectEvent in TRANS_DFU calls startDfu, which hands the zip to the
 * Nordic DFU library's DfuService.
 */
package tw.com.wellaria.lt20.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tw.com.wellaria.lt20.DeviceModel;
import tw.com.wellaria.lt20.Utils;
import tw.com.wellaria.lt20.command.LtCommand;
import tw.com.wellaria.lt20.dfu.DfuService;
import tw.com.wellaria.lt20.event.ConnectEvent;
import tw.com.wellaria.lt20.event.DeviceReadyEvent;
import tw.com.wellaria.lt20.event.DisconnectEvent;

public class BleService extends Service {
    private final String TAG = getClass().getSimpleName();
    /**
     * Set only by isEnableBLE; until then connect returns false.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice device;
    /**
     * Current link, replaced by each connect and set to null by disconnect or after an upload's
     * disconnect.
     */
    private BluetoothGatt gatt;
    private IBinder binder = new LocalBinder();
    /**
     * Kept by enterDfuMode so startDfu can use it after the device reconnects; startDfu does
     * nothing while it is null.
     */
    private File dfuFile;
    /**
     * When true, the fallback rescan also stops on a result whose address is not retryAddress.
     */
    private boolean stopScan = false;
    private BleConnectHandler connectHandler;
    /**
     * Address computed by transToDfuMode; matched by the fallback rescan and cleared by startDfu.
     */
    private String retryAddress;
    /**
     * Address in use before the switch to update mode, so enterNormalMode can reconnect to it.
     */
    private String normalAddress;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * service.
     */
    private Handler handler = new Handler();
    /**
     * One flag for all callbacks: while any scan runs, a second start is ignored, whatever
     * callback it brings.
     */
    private boolean scanning = false;
    private int dfuRetry = 0;
    /**
     * Fallback armed for 15 s by enterDfuMode and cancelled by startDfu or onUnbind. It drops the
     * link and rescans for retryAddress.
     */
    private Runnable dfuFailRunnable = new Runnable() {
        @Override
        public void run() {
            // An upload is already running, so the fallback must not drop the link.
            if (DeviceModel.getInstance().deviceState == DeviceModel.DeviceState.DFU_UPGRADING) {
                return;
            }
            dfuRetry++;
            disconnect();
            // Stopping needs the same callback object that started the scan, hence scan(false,
            // this) in both branches.
            scan(true, new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (TextUtils.equals(result.getDevice().getAddress(), retryAddress)) {
                        connect(BleService.this, retryAddress);
                        scan(false, this);
                    } else if (stopScan) {
                        scan(false, this);
                    }
                }
            });
        }
    };

    /**
     * Returned from onBind so clients in the same process can call getService and use this
     * instance directly.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    public void SetStopScan(boolean stop) {
        stopScan = stop;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Registration lets the @Subscribe methods below receive connect and disconnect events;
        // onUnbind undoes it.
        EventBus.getDefault().register(this);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The fallback is cancelled first so it cannot rescan and reconnect after the client has
        // gone.
        handler.removeCallbacks(dfuFailRunnable);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        EventBus.getDefault().unregister(this);
        return super.onUnbind(intent);
    }

    public boolean isEnableBLE() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * All three references must exist, then the handler's own state decides.
     */
    public boolean isConnected() {
        if (gatt == null
                || device == null
                || connectHandler == null) {
            return false;
        } else {
            return connectHandler.isConnected();
        }
    }

    /**
     * The early return makes repeated start or stop calls no-ops, so callers need not track scan
     * state.
     */
    public void scan(boolean enable, ScanCallback scanCallback) {
        if (scanning == enable) {
            return;
        }
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (enable) {
            scanner.startScan(scanCallback);
        } else {
            scanner.stopScan(scanCallback);
        }
        scanning = enable;
    }

    public String get_address() {
        // Needs a live link: gatt is null before the first connect and after disconnect.
        return gatt.getDevice().getAddress();
    }

    public synchronized boolean connect(Context context, final String address) {
        if (bluetoothAdapter == null || TextUtils.isEmpty(address)) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address. " + address);
            return false;
        }
        BluetoothDevice tmp_device = bluetoothAdapter.getRemoteDevice(address);
        if (tmp_device == null) {
            Log.w(TAG, "Device not found. Unable to connect.");
            return false;
        }
        // The handler is built with the previous gatt, possibly null, and receives the new one
        // through setGatt once connectGatt returns.
        connectHandler = new BleConnectHandler(gatt);
        device = tmp_device;
        Log.v(TAG, "Connect to " + address);
        // A device with no name, or a name containing '#', is taken as already in update mode;
        // TRANS_DFU makes onDeviceConnect start the upload.
        if (TextUtils.isEmpty(device.getName()) || device.getName().contains("#")) {
            DeviceModel.getInstance().deviceState = DeviceModel.DeviceState.TRANS_DFU;
        } else {
            DeviceModel.getInstance().deviceState = DeviceModel.DeviceState.NORMAL;
        }
        gatt = device.connectGatt(context, false, connectHandler);
        connectHandler.setGatt(gatt);
        // Reconnect stays on for this link until disconnect or startDfu turns it off.
        connectHandler.enableReconnect(true);
        return true;
    }

    public void disconnect() {
        if (bluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (gatt == null) {
            Log.w(TAG, "No device connected");
            return;
        }
        Log.v(TAG, "Try to disconnect " + gatt.getDevice().getAddress());
        // Reconnect is turned off before the link drops; both references are then cleared, so the
        // forwarding methods below do nothing until the next connect.
        connectHandler.enableReconnect(false);
        DeviceModel.getInstance().resetSetting();
        gatt.disconnect();
        gatt = null;
        connectHandler = null;
    }

    public void getBattery() {
        // Each command below is dropped without notice when no handler exists.
        if (connectHandler != null) {
            connectHandler.getBattery();
        }
    }

    public void sendData(String data) {
        if (connectHandler != null) {
            connectHandler.sendLora(data);
        }
    }

    public void reset() {
        if (connectHandler != null) {
            connectHandler.reset();
        }
    }

    public void EraseFlash() {
        if (connectHandler != null) {
            connectHandler.EraseFlash();
        }
    }

    public void DumpLog() {
        if (connectHandler != null) {
            connectHandler.DumpLog();
        }
    }

    public void restore() {
        if (connectHandler != null) {
            connectHandler.restore();
        }
    }

    /**
     * Arms the 15 s fallback first. In NORMAL state it sends the enter-update command and marks
     * ENTER_DFU, so the device's following disconnect leads to transToDfuMode; in any other state
     * it uploads on the current link at once.
     */
    public void enterDfuMode(File dfu) {
        Log.v(TAG, "enterDfuMode");
        dfuFile = dfu;
        // Removing before posting keeps a single pending fallback when this is called repeatedly.
        handler.removeCallbacks(dfuFailRunnable);
        handler.postDelayed(dfuFailRunnable, 15000);
        if (DeviceModel.getInstance().deviceState == DeviceModel.DeviceState.NORMAL) {
            sendData(LtCommand.enterDFU());
            DeviceModel.getInstance().deviceState = DeviceModel.DeviceState.ENTER_DFU;
        } else {
            startDfu();
        }
    }

    private void transToDfuMode() {
        Log.v(TAG, "transToDfuMode");
        // The name decides: with '#' the device is in update mode already; with '@' the text after
        // '@' is read as hex bytes, raised by one as a big-endian number and turned into a
        // colon-separated address; a name with neither does nothing.
        String deviceName = gatt.getDevice().getName();
        if (deviceName.contains("#")) {
            startDfu();
        } else if (deviceName.contains("@")) {
            normalAddress = gatt.getDevice().getAddress();
            String ad = deviceName.split("@")[1];
            String before = ad;
            byte[] adByte = Utils.hexStringToByteArray(ad);
            // Carry loop: a byte that wraps from 0xFF to 0 carries into the byte before it; index
            // 0 is never raised. With two hex digits per byte, C0FFEE0011FF becomes C0FFEE001200.
            for (int i = adByte.length - 1; i > 0; i--) {
                adByte[i]++;
                if (adByte[i] != 0) {
                    break;
                }
            }
            String after = "";
            for (byte b : adByte) {
                after += Utils.toHex(b);
            }
            char[] after_cs = after.toCharArray();
            ad = after_cs[0] + "";
            // A ':' goes before each even index, so C0FFEE001200 becomes C0:FF:EE:00:12:00.
            for (int i = 1; i < after_cs.length; i++) {
                if (i % 2 == 0) {
                    ad += ":";
                }
                ad += after_cs[i];
            }

            Log.v("enterDfuMode", "before " + before);
            Log.v("enterDfuMode", "after " + after);
            Log.v("enterDfuMode", "trans " + ad);

            // Kept so the fallback rescan can still find the device if this connect does not
            // complete.
            retryAddress = ad;
            connect(BleService.this, ad);
        }
    }

    public void enterNormalMode() {
        // Before transToDfuMode has saved an address this passes null, and connect returns false.
        connect(BleService.this, normalAddress);
    }

    /**
     * Needs dfuFile and a live gatt. Clears retry state, turns off the handler's reconnect before
     * the DFU library takes the device, starts DfuService with the zip, marks START_DFU and
     * cancels the fallback.
     */
    private void startDfu() {
        Log.v(TAG, "startDfu");
        if (dfuFile == null) {
            return;
        }
        retryAddress = null;
        dfuRetry = 0;
        final DfuServiceInitiator starter = new DfuServiceInitiator(gatt.getDevice().getAddress())
                .setDeviceName(gatt.getDevice().getName())
                .setKeepBond(true)
                .setForceDfu(true)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        starter.setZip(dfuFile.getAbsolutePath());
        connectHandler.enableReconnect(false);
        starter.start(BleService.this, DfuService.class);
        DfuServiceInitiator.createDfuNotificationChannel(this);
        DeviceModel.getInstance().deviceState = DeviceModel.DeviceState.START_DFU;
        handler.removeCallbacks(dfuFailRunnable);
    }

    @Subscribe
    public void onDeviceConnect(ConnectEvent event) {
        Log.v(TAG, "onDeviceConnect " + event.address);
        Log.v(TAG, "Device State " + DeviceModel.getInstance().deviceState);
        // Only a new link to a device already in update mode, with canUpgrade set, triggers the
        // upload: DeviceReadyEvent goes out, then after 3 s startDfu runs. The sleep blocks the
        // thread that posted the event, since @Subscribe without a thread mode delivers there.
        if (DeviceModel.getInstance().deviceState == DeviceModel.DeviceState.TRANS_DFU
                && DeviceModel.getInstance().canUpgrade) {
            EventBus.getDefault().post(new DeviceReadyEvent());
            try {
                Thread.sleep(3000);
                startDfu();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe
    public void onDeviceDisconnect(DisconnectEvent event) {
        Log.v(TAG, "onDeviceDisconnect " + event.address);
        Log.v(TAG, "Device State " + DeviceModel.getInstance().deviceState);
        // In ENTER_DFU this disconnect is the device leaving normal mode after enterDFU; after 3 s
        // transToDfuMode connects to it in update mode.
        if (DeviceModel.getInstance().deviceState == DeviceModel.DeviceState.ENTER_DFU) {
            try {
                Thread.sleep(3000);
                transToDfuMode();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (DeviceModel.getInstance().deviceState == DeviceModel.DeviceState.DFU_UPGRADING) {
            // Disconnect after an upload returns the service to NORMAL and clears retry state. The
            // handler has closed the gatt, so both are dropped.
            DeviceModel.getInstance().deviceState = DeviceModel.DeviceState.NORMAL;
            gatt = null;
            connectHandler = null;
            retryAddress = null;
            dfuRetry = 0;
        }
    }

}
