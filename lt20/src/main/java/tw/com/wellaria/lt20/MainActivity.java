/*
 * Hosts the toolbar and the settings pages for a Bluetooth LE device, swapping fragments inside
 * one container and reacting to device events delivered through EventBus. onCreate binds
 * BleService, whose connection callback asks for Bluetooth and then, on Android M and later, for
 * location. The scan button either opens a scan dialog fed by scanCallback or offers to
 * disconnect. Ten quick taps on the hidden back button in the menu start a log dump: a folder is
 * picked, the device streams its log into a timestamped file, and a quiet timeout or an erase
 * event ends the dump with an offer to email the file. The flags showDialogDump and showDumpFinish
 * let onResume show again the dialog that onPause dismissed.
 */
package tw.com.wellaria.lt20;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.icu.text.SimpleDateFormat;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tw.com.wellaria.lt20.bluetooth.BleConnectHandler;
import tw.com.wellaria.lt20.bluetooth.BleService;
import tw.com.wellaria.lt20.dialog.FileDialog;
import tw.com.wellaria.lt20.dialog.OptionDialog;
import tw.com.wellaria.lt20.dialog.ScanDialog;
import tw.com.wellaria.lt20.event.BatteryEvent;
import tw.com.wellaria.lt20.event.ConnectEvent;
import tw.com.wellaria.lt20.event.DeviceReadyEvent;
import tw.com.wellaria.lt20.event.DfuCompleteEvent;
import tw.com.wellaria.lt20.event.DfuFailEvent;
import tw.com.wellaria.lt20.event.DisconnectEvent;
import tw.com.wellaria.lt20.event.LorawanApplyStartEvent;
import tw.com.wellaria.lt20.event.RestoreStartEvent;
import tw.com.wellaria.lt20.fragment.BatteryFragment;
import tw.com.wellaria.lt20.fragment.GpsFragment;
import tw.com.wellaria.lt20.fragment.LoraWanFragment;
import tw.com.wellaria.lt20.fragment.MenuFragment;
import tw.com.wellaria.lt20.fragment.MyFragment;
import tw.com.wellaria.lt20.fragment.OperationModeFragment;
import tw.com.wellaria.lt20.fragment.OtherSettingFragment;
import tw.com.wellaria.lt20.fragment.UpgradeFragment;
import tw.com.wellaria.lt20.fragment.WifiWhiteListFragment;

public class MainActivity extends AppCompatActivity {

    /**
     * Taken from the runtime class name and used by the Log calls in the service connection.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Request codes for startActivityForResult; onActivityResult acts only on REQUEST_ENABLE_BLE,
     * and a result for REQUEST_ENABLE_LOCATION falls through to default.
     */
    private final int REQUEST_ENABLE_BLE = 99;
    private final int REQUEST_ENABLE_LOCATION = 98;

    /**
     * The page last chosen from the menu; the only reader is resetView, which compares it against
     * UPGRADE.
     */
    private enum Page {
        MENU,
        LORA_WAN,
        GPS,
        OPERATION_MODE,
        BLE,
        OTHER_SETTING,
        UPGRADE
    }

    private TextView scan;
    private TextView title;
    private View back;

    /**
     * Set by the menu callbacks and onBackPressed; the battery page leaves it unchanged and the
     * Wi-Fi white-list page records BLE.
     */
    private Page page;
    private MenuFragment menuFragment;
    private LoraWanFragment loraWanFragment;
    private GpsFragment gpsFragment;
    private BatteryFragment batteryFragment;
    private OperationModeFragment operationModeFragment;
    private WifiWhiteListFragment wifiWhiteListFragment;
    private OtherSettingFragment otherSettingFragment;
    private UpgradeFragment upgradeFragment;
    /**
     * The fragment now shown, null until the first switchFragment; comparing it with menuFragment
     * drives both the toolbar state and the back behaviour.
     */
    private MyFragment currentFragment;

    private ScanDialog scanDialog;
    private OptionDialog disconnectDialog;
    private OptionDialog optionDialog;
    private ProgressDialog progressDialog;
    private ProgressDialog progressDialogDump;
    private FileDialog fileDialog;

    /**
     * Null until onServiceConnected runs and reset to null by onServiceDisconnected; the click
     * handlers and event subscribers call it without a null check.
     */
    public BleService bleService;

    /**
     * Both handlers are created in onCreate without a looper argument, so they post to the main
     * thread: one clears pressCount, the other ends a log dump.
     */
    private Handler handler;
    private Handler handler_log_finish;

    /**
     * Counts consecutive taps on the back view while the menu is shown; runnable clears it after a
     * two-second pause.
     */
    public int pressCount = 0;
    /**
     * showDialogDump is true while a dump is streaming; showDumpFinish is true from the end of a
     * dump until the finish dialog is answered.
     */
    private boolean showDialogDump = false;
    private boolean showDumpFinish = false;
    /**
     * Refreshed on every log chunk written, then read when the dump ends to build the attachment
     * URI and the mail subject.
     */
    public String final_file_path;
    public String file_name;

    // resets the hidden-menu press counter after a pause between presses
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            pressCount = 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // findView must run before initFragment, because initFragment ends in switchFragment,
        // which writes to title, back and scan.
        findView();
        initDialog();
        initFragment();

        // Registers the @Subscribe methods below; onDestroy unregisters them.
        EventBus.getDefault().register(this);

        // Binding is asynchronous, so bleService stays null until onServiceConnected is called.
        bindService();

        // Non-cancelable loading dialog, shown when a device is selected and dismissed by a
        // battery or device-ready event or by resetView.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.dialog_loading);
        progressDialog.setCancelable(false);

        progressDialogDump = new ProgressDialog(this);
        progressDialogDump.setTitle("Dump Log...");
        progressDialogDump.setCancelable(false);

        // One dialog instance is reused for every "dump finished" message, and its callback is
        // replaced each time before it is shown.
        optionDialog = new OptionDialog();
        optionDialog.setTitle(R.string.dialog_title_save_complete);
        optionDialog.setMessage(R.string.dialog_title_save_complete_message);
        optionDialog.setConfirmText(R.string.dialog_confirm);

        handler = new Handler();

        handler_log_finish = new Handler();

        // The file dialog's callbacks use progressDialogDump, optionDialog and handler_log_finish,
        // all created above.
        initFileDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // unbindService does nothing if the service connection never delivered a BleService.
        unbindService();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so if the user declines Bluetooth the location screen is not
        // opened. For example, Bluetooth accepted on API 23+ with every location provider off
        // leads to the location settings.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ENABLE_BLE: {
                    if (needLocation()) {
                        enableLocation();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // On a sub-page, back lets the fragment run its own handling and then returns to the menu;
        // on the menu it clears the device settings and the menu view, then closes the activity.
        if (currentFragment != menuFragment) {
            currentFragment.onBackPressed();
            page = Page.MENU;
            switchFragment(menuFragment);
        } else {
            // reset settings
            DeviceModel.getInstance().resetSetting();
            // reset menu
            menuFragment.resetView();
            finish();
        }
    }

    @Override
    public void onPause() {
        // Dismissal failures are printed and ignored so that super.onPause still runs; the dump
        // flags are left as they are so onResume can restore the dialog.
        try {
            progressDialogDump.dismiss();
            optionDialog.dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // The finish dialog takes priority over the progress dialog, and its callback is installed
        // again before it is shown.
        if(showDumpFinish){
            optionDialog.setCallback(new OptionDialog.OptionDialogCallback() {
                @Override
                public void onConfirm() {
                    showDumpFinish = false;
                    Uri path = getUri(final_file_path);
                    String subject = "Send Device Log " + file_name;
                    sendLog(subject, path);

                }

                @Override
                public void onCancel() {
                    showDumpFinish = false;
                }
            });
            optionDialog.show(this.getSupportFragmentManager(), "OptionDialog");
        }else if(showDialogDump){
            progressDialogDump.show();
        }
        super.onResume();
    }

    /**
     * Each fragment is created only if its field is still null. The menu callbacks set the title,
     * pass the current setting from the DeviceModel singleton, record the page and switch
     * fragments. The method ends by showing the menu.
     */
    private void initFragment() {
        if (menuFragment == null) {
            menuFragment = new MenuFragment();
            menuFragment.setCallback(new MenuFragment.MenuCallback() {
                @Override
                public void onSelectLoraWan() {
                    title.setText(R.string.menu_lorawan);
                    // The setting is handed over before the switch, so the fragment already holds
                    // its data when it becomes visible.
                    loraWanFragment.setSetting(DeviceModel.getInstance().getLoraWan());
                    page = Page.LORA_WAN;
                    switchFragment(loraWanFragment);
                }

                @Override
                public void onSelectGps() {
                    title.setText(R.string.menu_gps);
                    gpsFragment.setSetting(DeviceModel.getInstance().getGps());
                    page = Page.GPS;
                    switchFragment(gpsFragment);
                }

                @Override
                public void onSelectBattery() {
                    title.setText(R.string.menu_battery);
                    // The battery page gets no setting and does not update page, so page keeps its
                    // previous value.
                    switchFragment(batteryFragment);
                }

                @Override
                public void onSelectOperaionMode() {
                    title.setText(R.string.menu_operation_mode);
                    operationModeFragment.setSetting(DeviceModel.getInstance().getOperationMode());
                    page = Page.OPERATION_MODE;
                    switchFragment(operationModeFragment);
                }

                @Override
                public void onSelectWifiWhiteList() {
                    title.setText(R.string.menu_wifi_white_list);
                    wifiWhiteListFragment.setSetting(DeviceModel.getInstance().getWifiWhiteList());
                    // The Wi-Fi white-list page is recorded as Page.BLE.
                    page = Page.BLE;
                    switchFragment(wifiWhiteListFragment);
                }

                @Override
                public void onSelectOtherSetting() {
                    title.setText(R.string.menu_other_setting);
                    otherSettingFragment.setSetting(DeviceModel.getInstance().getOtherSetting());
                    page = Page.OTHER_SETTING;
                    switchFragment(otherSettingFragment);
                }

                @Override
                public void onSelectUpgrade() {
                    title.setText(R.string.menu_upgrade);
                    page = Page.UPGRADE;
                    switchFragment(upgradeFragment);
                }
            });
        }

        if (loraWanFragment == null) {
            loraWanFragment = new LoraWanFragment();
        }

        if (gpsFragment == null) {
            gpsFragment = new GpsFragment();
        }

        if (batteryFragment == null) {
            batteryFragment = new BatteryFragment();
        }

        if (operationModeFragment == null) {
            operationModeFragment = new OperationModeFragment();
        }

        if (wifiWhiteListFragment == null) {
            wifiWhiteListFragment = new WifiWhiteListFragment();
        }

        if (otherSettingFragment == null) {
            otherSettingFragment = new OtherSettingFragment();
        }

        if (upgradeFragment == null) {
            upgradeFragment = new UpgradeFragment();
        }

        switchFragment(menuFragment);
    }

    /**
     * Of the three callbacks, only onConfirm does anything: it starts a dump into the chosen
     * folder, and only while a device is connected.
     */
    private void initFileDialog() {
        fileDialog = new FileDialog();
        fileDialog.setCallback(new FileDialog.FileDialogCallback() {
            @Override
            public void onSelect(File file) {

            }

            @Override
            public void onConfirm(String dirPath) {

                if(bleService.isConnected()){
                    progressDialogDump.show();
                    showDialogDump = true;

                    // The file name is the local time in yyyyMMdd-HHmmss form, a dash, the device
                    // address with its colons removed (six hex pairs become 12 characters) and
                    // ".txt".
                    String path = dirPath +  "/";
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
                    Date date = new Date(System.currentTimeMillis());
                    String address = bleService.get_address().replaceAll(":","");
                    String fileName = dateFormat.format(date) + "-" + address + ".txt";
                    // Creates the empty file up front; the returned File is not used, because
                    // later writes rebuild it from strFilePath.
                    makeFilePath(path, fileName);
                    final String strFilePath = path + fileName;
                    // The log listener is installed before DumpLog is called. Each chunk opens the
                    // file in "rwd" mode, seeks to its current length so the chunk is appended,
                    // writes the bytes in the default charset and closes the file. The
                    // three-second finish timer is then restarted, so chunks at 0 s, 1 s and 2 s
                    // end the dump at about 5 s.
                    BleConnectHandler.setOnLogEventListener(new BleConnectHandler.OnLogEventListener() {
                        @Override
                        public void onLogEvent(String log) {
                            try {
                                File file = new File(strFilePath);
                                RandomAccessFile content = new RandomAccessFile(file, "rwd");
                                content.seek(file.length());
                                content.write(log.getBytes());
                                content.close();
                                final_file_path = file.getAbsolutePath();
                                file_name = file.getName();
                                handler_log_finish.removeCallbacks(runnable_log_finish);
                                handler_log_finish.postDelayed(runnable_log_finish, 3000);
                            }catch (Exception e){
                                // A failed write is only logged, and the finish timer is not
                                // restarted for that chunk.
                                Log.e("TestFile", "Error on write File:" + e);
                            }
                            Log.e("LogEvent", "log: " + log);
                        }
                    });
                    bleService.DumpLog();


                    // The erase event ends the dump directly: it does not scan the file or reset
                    // the device the way runnable_log_finish does.
                    BleConnectHandler.setOnEraseEventListener(new BleConnectHandler.OnEraseEventListener() {
                        @Override
                        public void onEraseEvent() {
                            try{
                                // The pending quiet-timeout finish is cancelled, so it neither
                                // resets the device nor shows the dialog a second time.
                                handler_log_finish.removeCallbacks(runnable_log_finish);
                                progressDialogDump.dismiss();
                                showDialogDump = false;
                                showDumpFinish = true;
                                optionDialog.setCallback(new OptionDialog.OptionDialogCallback() {
                                    @Override
                                    public void onConfirm() {
                                        showDumpFinish = false;
                                        Uri path = getUri(final_file_path);
                                        String subject = "Send Device Log " + file_name;
                                        sendLog(subject, path);
                                    }

                                    @Override
                                    public void onCancel() {
                                        showDumpFinish = false;
                                    }
                                });
                                // Any exception while the dialog is shown is swallowed, so the
                                // erase path never propagates a failure.
                                optionDialog.show(getSupportFragmentManager(), "OptionDialog");

                            }catch (Exception e){

                            }
                        }
                    });
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    // runs once no more log data has arrived for a while
    private Runnable runnable_log_finish = new Runnable() {
        @Override
        public void run() {
            // Registers the finished file with the media scanner so that other apps can see it; no
            // MIME type or completion listener is passed.
            String[] toSCANF = { final_file_path };
            MediaScannerConnection.scanFile(MainActivity.this,
                    toSCANF,
                    null,
                    null);
            // Resets the device, then drops the progress dialog and raises the finish flag before
            // showing the dialog, so onResume can show it again if the activity was paused.
            bleService.reset();
            progressDialogDump.dismiss();
            showDialogDump = false;
            showDumpFinish = true;

            optionDialog.setCallback(new OptionDialog.OptionDialogCallback() {
                @Override
                public void onConfirm() {
                    showDumpFinish = false;
                    Uri path = getUri(final_file_path);
                    String subject = "Send Device Log " + file_name;
                    sendLog(subject, path);
                }

                @Override
                public void onCancel() {
                    showDumpFinish = false;
                }
            });
            optionDialog.show(getSupportFragmentManager(), "OptionDialog");
        }
    };

    /**
     * Builds a share intent of type message/rfc822 with the subject and the file as EXTRA_STREAM,
     * then lets the user choose an app from a chooser titled "Send mail".
     */
    public void sendLog(String subject , Uri path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setData(Uri.parse("mailto:"));
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_STREAM, path);
        startActivity(Intent.createChooser(intent,"Send mail"));
    }

    /**
     * Returns a content URI through the FileProvider whose authority is the package name plus
     * ".fileprovider"; getUriForFile throws IllegalArgumentException if the file lies outside that
     * provider's configured paths.
     */
    public Uri getUri(String path) {
        File fl = new File(path);
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", fl);
        return uri;
    }

    /**
     * Returns the File whether or not it already existed or could be created; it is null only if
     * building the File object threw. createNewFile needs the parent directory to exist.
     */
    public File makeFilePath(String path, String fileName)
    {
        //merge the path and file name, create the file if missing
        File file = null;

        try
        {
            file = new File(path + fileName);
            if(!file.exists())
            {
                file.createNewFile();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return file;
    }




    private void findView() {
        scan = findViewById(R.id.toolbar_scan);
        title = findViewById(R.id.toolbar_title);
        back = findViewById(R.id.toolbar_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a sub-page the back view acts as back. On the menu it is invisible but still
                // clickable, and its taps feed the hidden dump gesture.
                boolean is_menu = currentFragment == menuFragment;
                if (!is_menu) {
                    onBackPressed();
                }else{
                    // Each tap restarts the two-second reset. With ten taps, each under two
                    // seconds after the one before, the tenth clears the counter, cancels the
                    // reset and opens the dump warning.
                    pressCount++;
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable,2000);
                    Log.e("count ", "press: " + pressCount);
                    if(pressCount == 10){
                        pressCount = 0;
                        handler.removeCallbacks(runnable);
                        OptionDialog dialog = new OptionDialog();
                        dialog.setTitle(R.string.dialog_title_dump);
                        dialog.setMessage(R.string.dialog_title_dump_message);
                        dialog.setNotice(R.string.dialog_title_dump_notice);
                        dialog.setConfirmText(R.string.dialog_confirm);
                        dialog.setIcon(R.drawable.warning_icon);
                        dialog.setCancelable(false);
                        dialog.setCallback(new OptionDialog.OptionDialogCallback() {
                            @Override
                            public void onConfirm() {
                                // Confirming opens the folder picker, and its onConfirm starts the
                                // dump.
                                fileDialog.setConfirmButton();
                                fileDialog.show(getSupportFragmentManager(), "File");
                            }

                            @Override
                            public void onCancel() {

                            }
                        });

                        dialog.show(MainActivity.this.getSupportFragmentManager(), "dump log");
                    }
                }
            }
        });
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles the connection: when connected it offers to disconnect,
                // otherwise it starts scanning and opens the list that scanCallback fills.
                if (bleService.isConnected()) {
                    disconnectDialog.show(MainActivity.this.getSupportFragmentManager(), "disconnect");
                    // The icon is set after show is requested.
                    disconnectDialog.setIcon(R.drawable.warning_icon);
                } else {
                    bleService.scan(true, scanCallback);
                    scanDialog.show(MainActivity.this.getSupportFragmentManager(), "scan");
                }
            }
        });
    }

    /**
     * The scan dialog maps its callbacks to starting a scan, connecting to the chosen device (with
     * the loading dialog shown) and stopping the scan. Scanning also stops when a ConnectEvent
     * arrives.
     */
    private void initDialog() {
        scanDialog = new ScanDialog();
        scanDialog.setCallback(new ScanDialog.ScanDialogCallback() {
            @Override
            public void onScan() {
                bleService.scan(true, scanCallback);
            }

            @Override
            public void onSelect(BluetoothDevice device) {
                bleService.connect(MainActivity.this, device.getAddress());
                progressDialog.show();
            }

            @Override
            public void onCancel() {
                bleService.scan(false, scanCallback);
            }
        });

        disconnectDialog = new OptionDialog();
        disconnectDialog.setTitle(R.string.dialog_title_disconnect);
        disconnectDialog.setMessage(R.string.dialog_title_disconnect_message);
        disconnectDialog.setConfirmText(R.string.dialog_confirm);
        disconnectDialog.setCallback(new OptionDialog.OptionDialogCallback() {
            @Override
            public void onConfirm() {
                // Only requests the disconnect; the DisconnectEvent handler then clears the
                // settings and resets the view.
                bleService.disconnect();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    protected void switchFragment(MyFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The current fragment is hidden; a fragment shown for the first time is added, one
        // already added is shown again.
        if (currentFragment != null)
            transaction.hide(currentFragment);
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.containr, fragment);
        }
        // commitAllowingStateLoss lets switches happen from event handlers even after the state
        // has been saved; such a transaction can be lost if the activity is restored.
        transaction.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commitAllowingStateLoss();
        currentFragment = fragment;
        // In the menu the toolbar shows the menu title and the scan button, and the back view is
        // made fully transparent. On every other page back is opaque and scan is removed.
        boolean is_menu = currentFragment == menuFragment;
        if (is_menu) {
            title.setText(R.string.toolbar_menu);
            back.setAlpha(0);
        } else {
            back.setAlpha(1);
        }
        scan.setVisibility(is_menu ? View.VISIBLE : View.GONE);
    }

    private ServiceConnection bleServiceConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            BleService.LocalBinder binder = (BleService.LocalBinder) service;
            // The cast assumes a local binder from a BleService in the same process.
            bleService = binder.getService();
            // After binding, the Bluetooth prompt is shown first; the location settings screen
            // follows it through onActivityResult, or opens here when Bluetooth is already on.
            if (!bleService.isEnableBLE()) {
                Log.d(TAG, "enable BLE");
                enableBLE();
            } else if (needLocation()) {
                Log.d(TAG, "enable Location");
                enableLocation();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected");
            bleService = null;
        }
    };

    private void bindService() {
        // Any existing binding is released first; during onCreate bleService is still null, so
        // this does nothing.
        unbindService();
        Intent intent = new Intent(this, BleService.class);
        bindService(intent, bleServiceConnect, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        // Unbinds only after onServiceConnected has delivered the service.
        if (bleService == null) return;
        unbindService(bleServiceConnect);
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Every scan result is handed to the scan dialog as it arrives.
            scanDialog.addData(result);
            Log.v("ScanResult", "onScanResult " + result.getDevice().getAddress());
        }
    };

    /**
     * Restores the toolbar text and returns to the menu, unless the upgrade page is active or the
     * device state is not NORMAL. It then resets the menu and dismisses any loading dialog.
     */
    private void resetView() {
        scan.setText(R.string.toolbar_scan);
        if (page != Page.UPGRADE && DeviceModel.getInstance().deviceState == DeviceModel.DeviceState.NORMAL) {
            switchFragment(menuFragment);
        }
        menuFragment.resetView();
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    /**
     * Asks whether to save. Confirming resets and then disconnects the device; continuing leaves
     * the connection as it is.
     */
    public void ShowSaveMessage() {
        OptionDialog dialog = new OptionDialog();
        dialog.setTitle(R.string.dialog_title_apply);
        dialog.setMessage(R.string.dialog_title_save_message);
        dialog.setConfirmText(R.string.dialog_save);
        dialog.setCancelText(R.string.dialog_continue);
        dialog.setIcon(R.drawable.warning_icon);
        dialog.setCallback(new OptionDialog.OptionDialogCallback() {
            @Override
            public void onConfirm() {
                bleService.reset();
                bleService.disconnect();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show(MainActivity.this.getSupportFragmentManager(), "apply");
    }

    /**
     * Once connected, the scan dialog closes, the button label changes to stop and scanning ends.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceConnect(ConnectEvent event) {
        scanDialog.dismiss();
        scan.setText(R.string.toolbar_stop);
        bleService.scan(false, scanCallback);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceDisconnect(DisconnectEvent event) {
        // Disconnect and restore both clear the cached settings before resetting the view; a
        // LoRaWAN apply only resets the view and keeps them.
        DeviceModel.getInstance().resetSetting();
        resetView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRestoreStart(RestoreStartEvent event) {
        DeviceModel.getInstance().resetSetting();
        resetView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLorawanApplyStart(LorawanApplyStartEvent event) {
        resetView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateBattery(BatteryEvent event) {
        // Either a battery update or DeviceReadyEvent ends the loading dialog shown at connect.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceReady(DeviceReadyEvent event) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Without a threadMode, EventBus delivers these two events on the posting thread, and both
     * return to the menu after a firmware update.
     */
    @Subscribe
    public void onDfuFail(DfuFailEvent event) {
        switchFragment(menuFragment);
    }

    @Subscribe
    public void onDfuComplete(DfuCompleteEvent event) {
        switchFragment(menuFragment);
    }

    public void enableBLE() {
        // Shows the system prompt to turn Bluetooth on; onActivityResult receives the answer under
        // REQUEST_ENABLE_BLE.
        Intent ble = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(ble, REQUEST_ENABLE_BLE);
    }

    /**
     * Returns true if either the GPS or the network provider is enabled; a provider whose check
     * throws counts as disabled. The non-short-circuit | only combines two values that are already
     * computed.
     */
    public boolean isEnableLocation() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        //getting GPS status
        boolean isGPSEnabled = false;
        try {
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {

        }

        //getting network status
        boolean isNetworkEnabled = false;
        try {
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {

        }

        return isGPSEnabled | isNetworkEnabled;
    }

    public void enableLocation() {
        // Opens the system location settings; the result comes back under REQUEST_ENABLE_LOCATION,
        // which onActivityResult does not handle.
        Intent location = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(location, REQUEST_ENABLE_LOCATION);
    }

    private boolean needLocation() {
        // Location is requested only on API 23 (M) or later and only when both providers are off.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isEnableLocation();
    }
}
