/*
 * Keeps one BLE GATT link to the device for bound clients and runs a firmware-update (DFU) flow on
 * top of it. connect builds a BleConnectHandler as the GATT callback, and the command methods
 * forward to it only while it exists. Update progress is kept in the shared DeviceModel
 * singleton's deviceState, which EventBus connect and disconnect events advance. In NORMAL state,
 * enterDfuMode sends the enter-DFU command, the disconnect that follows triggers transToDfuMode,
 * the reconnect triggers startDfu, and a 15 s timeout rescans and reconnects if the update has not
 * begun.
 */
package tw.com.wellaria.lt10.bluetooth;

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

import tw.com.wellaria.lt10.DeviceModel;
import tw.com.wellaria.lt10.Utils;
import tw.com.wellaria.lt10.command.LtCommand;
import tw.com.wellaria.lt10.dfu.DfuService;
import tw.com.wellaria.lt10.event.ConnectEvent;
import tw.com.wellaria.lt10.event.DeviceReadyEvent;
import tw.com.wellaria.lt10.event.DisconnectEvent;

public class BleService extends Service {
    private final String TAG = getClass().getSimpleName();
    private IBinder binder = new LocalBinder();
    /**
     * Read only by the retry scan in dfuFailRunnable: while true, any scan result that is not
     * retryAddress stops that scan.
     */
    private boolean stopScan = false;

    public void SetStopScan(boolean b) {
        stopScan = b;
    }

    // Service Binder class
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    // Main BLE device connectHandler
    private BleConnectHandler connectHandler;
    private BluetoothDevice device;

    /**
     * Set only by isEnableBLE, so that method must run before scan, which dereferences it
     * directly; connect and disconnect just log and return while it is null.
     */
    private BluetoothAdapter bluetoothAdapter;

    @Override
    public IBinder onBind(Intent intent) {
        // Registering here and unregistering in onUnbind limits event delivery to onDeviceConnect
        // and onDeviceDisconnect to the bound period.
        EventBus.getDefault().register(this);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closes the GATT but leaves the gatt field set, so a later connect closes the same object
        // again before replacing it.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        EventBus.getDefault().unregister(this);
        return super.onUnbind(intent);
    }



    /**
     * Besides reporting whether Bluetooth is on, this caches the adapter in bluetoothAdapter as a
     * side effect.
     */
    public boolean isEnableBLE() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isConnected() {
        return gatt != null && device != null && connectHandler != null
                && connectHandler.isConnected();
    }

    /**
     * Tracks whether a scan is running, so a repeated start or stop with the same value is ignored
     * instead of reaching the scanner.
     */
    private boolean scanning = false;

    /**
     * Stopping must pass the same callback object that started the scan, since the platform
     * scanner identifies a scan by its callback; the retry scan passes itself for this reason.
     */
    public void scan(boolean enable, android.bluetooth.le.ScanCallback callback) {
        if (this.scanning == enable) {
            return;
        }
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (enable) {
            bluetoothLeScanner.startScan(callback);
        } else {
            bluetoothLeScanner.stopScan(callback);
        }
        this.scanning = enable;
    }

    /**
     * Only clears the flag and makes no scanner call, so the next scan(true) starts a new scan
     * even if one is still running.
     */
    public void set_scanning_false(){
        scanning = false;
    }

    private BluetoothGatt gatt;



    /**
     * Needs a live gatt; after disconnect sets it to null this call throws.
     */
    public String get_address(){
        return gatt.getDevice().getAddress();
    }


    /**
     * Synchronized so that concurrent callers, such as the retry scan callback, cannot interleave
     * the replacement of gatt and connectHandler. It returns true once the connection attempt has
     * started, not when the link is up; that is reported later through the handler.
     */
    public synchronized boolean connect(Context context, String address) {
        if (bluetoothAdapter == null || TextUtils.isEmpty(address)) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address. " + address);
            return false;
        }

        BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(address);
        if (remoteDevice == null) {
            Log.w(TAG, "Device not found. Unable to connect.");
            return false;
        }
        // A GATT left from an earlier connect is closed first, so its client is released and its
        // handler gets no more callbacks.
        if (gatt != null) {
            gatt.close();
        }
        // The handler must exist before connectGatt so it can be passed as the callback, so it is
        // built with the old, just-closed or null gatt and given the new one after connectGatt.
        this.connectHandler = new BleConnectHandler(gatt);
        this.device = remoteDevice;
        Log.v(TAG, "Connect to " + address);

        // Devices without a name or with '#' in it are in DFU mode
        if (TextUtils.isEmpty(remoteDevice.getName()) == false && !remoteDevice.getName().contains("#")) {
            // For example a name "LT10" gives NORMAL, while a null name or "LT10#" gives
            // TRANS_DFU, which onDeviceConnect uses to start the update once connected.
            DeviceModel.getInstance().deviceState = DeviceModel.DeviceState.NORMAL;
        } else {
            DeviceModel.getInstance().deviceState = DeviceModel.DeviceState.TRANS_DFU;
        }

        // autoConnect false asks for a direct connection attempt rather than a background one.
        gatt = remoteDevice.connectGatt(context, false, connectHandler);
        connectHandler.setGatt(gatt);
        connectHandler.enableReconnect(true);

        return true;
    }

    /**
     * Reconnect is turned off first so the handler does not bring the link back. A connected GATT
     * is closed by the handler when the disconnect arrives; one that is not connected gets no such
     * callback and is closed here. Clearing connectHandler turns every command method below into a
     * no-op until the next connect.
     */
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

        connectHandler.enableReconnect(false);
        DeviceModel.getInstance().resetSetting();
        gatt.disconnect();
        if (!connectHandler.isConnected()) {
            gatt.close();
        }
        gatt = null;
        connectHandler = null;
    }

    public void getBattery() {
        if (connectHandler != null) {
            connectHandler.getBattery();
        }
    }

    /**
     * Also used by enterDfuMode to send the enter-DFU command, which is therefore lost when no
     * handler exists.
     */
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


    public void poweroff() {
        if (connectHandler != null) {
            connectHandler.poweroff();
        }
    }




    ///////////////////////////////// DFU mode ///////////////////////////////////////////////////
    private File dfuFile;
    /**
     * Incremented on each timeout retry and reset to 0 when DFU starts or an upgrading device
     * disconnects.
     */
    private int dfuRetry = 0;
    /**
     * Created when the service object is built, so it uses that thread's Looper and
     * dfuFailRunnable runs there.
     */
    private Handler handler = new Handler();
    /**
     * The DFU-mode address computed by transToDfuMode. The retry scan matches against it, and
     * startDfu clears it.
     */
    private String retryAddress;
    /**
     * The pre-DFU address saved by transToDfuMode so enterNormalMode can return to it.
     */
    private String normalAddress;
    /**
     * Fires 15 s after enterDfuMode unless startDfu cancels it first. If the device is not yet
     * upgrading, it drops the current link and scans until retryAddress is seen, then connects.
     * When retryAddress is null, no result matches, so only stopScan ends the scan.
     */
    private Runnable dfuFailRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e("dfu", "fail retry");
            if (DeviceModel.getInstance().deviceState != DeviceModel.DeviceState.DFU_UPGRADING) {
                dfuRetry++;
                disconnect();
                scan(true, new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        Log.e("dfu", result.getDevice().getAddress() + ", " + retryAddress);
                        if (TextUtils.equals(result.getDevice().getAddress(), retryAddress)) {
                            connect(BleService.this, retryAddress);
                            scan(false, this);
                        } else if (stopScan) {
                            scan(false, this);
                        }
                    }
                });
            }
        }
    };

    /**
     * A pending timeout is removed before a new one is posted, so repeated calls leave one 15 s
     * timer. In NORMAL state the device is told to reboot into DFU, and ENTER_DFU makes the coming
     * disconnect call transToDfuMode. In any other state the update starts at once on the current
     * link.
     */
    public void enterDfuMode(File file) {
        Log.v(TAG, "enterDfuMode");
        dfuFile = file;
        handler.removeCallbacks(dfuFailRunnable);
        handler.postDelayed(dfuFailRunnable, 15000);
        if (DeviceModel.getInstance().deviceState == DeviceModel.DeviceState.NORMAL) {
            this.sendData(LtCommand.enterDFU());
            DeviceModel.getInstance().deviceState = DeviceModel.DeviceState.ENTER_DFU;
        } else {
            startDfu();
        }
    }

    /**
     * Expects a connected gatt. A name containing '#' means the device is already in DFU mode. A
     * name containing '@' carries a hex address after the '@' that is turned into the DFU address.
     * A name with neither does nothing.
     */
    private void transToDfuMode() {
        Log.v(TAG, "transToDfuMode");
        String deviceName = gatt.getDevice().getName();
        if (deviceName.contains("#")) {
            startDfu();
        } else if (deviceName.contains("@")) {
            normalAddress = gatt.getDevice().getAddress();
            // The DFU address is the address after '@' in the name, incremented by one
            String[] nameParts = deviceName.split("@");
            // Only the text between the first and second '@' is used.
            String litAddr = nameParts[1];
            String before;
            String after;
            byte[] byteAddress = Utils.hexStringToByteArray(litAddr);
            int sign = 1;
            // Adds one to the last byte and carries leftward while a byte wraps to zero, stopping
            // at index 1, so byte 0 never changes: bytes ..., 0xE5, 0xFF become ..., 0xE6, 0x00.
            for (int i = byteAddress.length - 1; i > 0; i--) {
                byteAddress[i] = (byte) (byteAddress[i] + sign);
                if (byteAddress[i] != 0) {
                    break;
                }
            }
            StringBuilder hexString = new StringBuilder();
            for (byte b : byteAddress) {
                String value = Utils.toHex(b);
                hexString.append(value);
            }
            before = hexString.toString();
            char[] afterChar = before.toCharArray();
            after = afterChar[0] + "";
            // A colon goes before every even character position after the first, so "A1B2C3"
            // becomes "A1:B2:C3", the colon-separated form getRemoteDevice expects.
            for (int i = 1; i < afterChar.length; i++) {
                if (i % 2 == 0) {
                    after += ":";
                }
                after += afterChar[i];
            }
            Log.v("enterDfuMode", "before " + litAddr);
            Log.v("enterDfuMode", "after " + before);
            Log.v("enterDfuMode", "trans " + after);
            // Saved before connecting so the timeout retry can rescan for this address if the DFU
            // link does not come up.
            retryAddress = after;
            connect(this, after);
        }
    }

    /**
     * If transToDfuMode never saved an address, this passes null and connect logs and returns
     * false.
     */
    public void enterNormalMode() {
        connect(this, normalAddress);
    }

    /**
     * Needs both dfuFile and a non-null gatt; returning early for either leaves the 15 s timeout
     * armed. The target address and name come from the current link, which must already be the
     * DFU-mode device.
     */
    private void startDfu() {
        Log.v(TAG, "startDfu");
        if (dfuFile == null) {
            return;
        }

        final String mac;
        final String name;

        if (gatt != null) {
            Log.e("gatt", "not null");
            mac = gatt.getDevice().getAddress();
            name = gatt.getDevice().getName();
        } else {
            Log.e("gatt", "null");
            return;
        }

        // Clearing retry state here, and cancelling the timeout at the end, keeps dfuFailRunnable
        // from tearing down the link during the update.
        retryAddress = null;
        dfuRetry = 0;

        final DfuServiceInitiator starter = new DfuServiceInitiator(mac)
                .setDeviceName(name)
                .setKeepBond(true)
                .setForceDfu(true)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        starter.setZip(dfuFile.getAbsolutePath());
        // Reconnect is switched off so the handler does not re-open the link while the DFU service
        // takes over the device.
        connectHandler.enableReconnect(false);
        starter.start(this, DfuService.class);

        DfuServiceInitiator.createDfuNotificationChannel(this);
        DeviceModel.getInstance().deviceState = DeviceModel.DeviceState.START_DFU;
        handler.removeCallbacks(dfuFailRunnable);
    }

    ///////////////////////////////// DFU mode ///////////////////////////////////////////////////

    @Subscribe
    public void onDeviceConnect(ConnectEvent event) {
        // Acts only on a connect in TRANS_DFU with canUpgrade set. With EventBus's default thread
        // mode, the 3 s sleep blocks the posting thread before startDfu runs.
        Log.v(TAG, "onDeviceConnect " + event.address);
        Log.v(TAG, "Device State " + DeviceModel.getInstance().deviceState);
        if (DeviceModel.getInstance().deviceState == DeviceModel.DeviceState.TRANS_DFU) {
            if (DeviceModel.getInstance().canUpgrade) {
                EventBus.getDefault().post(new DeviceReadyEvent());
                try {
                    Thread.sleep(3000);
                    startDfu();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * In ENTER_DFU the disconnect is the device rebooting into DFU mode, so after a 3 s pause the
     * DFU address is computed and connected. In DFU_UPGRADING the update has ended, so state
     * returns to NORMAL and the handler is dropped, which turns the command methods into no-ops
     * while gatt stays set.
     */
    @Subscribe
    public void onDeviceDisconnect(DisconnectEvent event) {
        Log.v(TAG, "onDeviceDisconnect " + event.address);
        Log.v(TAG, "Device State " + DeviceModel.getInstance().deviceState);
        if (DeviceModel.getInstance().deviceState == DeviceModel.DeviceState.ENTER_DFU) {
            try {
                Thread.sleep(3000);
                transToDfuMode();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (DeviceModel.getInstance().deviceState == DeviceModel.DeviceState.DFU_UPGRADING) {
            DeviceModel.getInstance().deviceState = DeviceModel.DeviceState.NORMAL;
            connectHandler = null;
            retryAddress = null;
            dfuRetry = 0;
        }
    }
}
