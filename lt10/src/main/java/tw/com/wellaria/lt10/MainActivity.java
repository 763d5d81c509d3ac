/*
 * Main screen of an Android app that configures a Bluetooth LE device through a bound BleService:
 * it prompts the user to turn on Bluetooth and location, scans, asks for a password, connects, and
 * then shows a menu of settings pages as fragments in one container. Connection progress comes
 * back as EventBus events on the main thread, and these close dialogs, change the scan/stop label
 * and return the screen to the menu. A hidden gesture of ten quick back-button taps on the menu
 * starts a log dump, which appends chunks from BleConnectHandler to a timestamped file and then
 * offers to email it. The showDialogDump and showDumpFinish flags let onResume bring back dump
 * dialogs that onPause closed. Click handlers and dialog callbacks call bleService directly, so
 * they rely on the service binding having completed.
 */
package tw.com.wellaria.lt10;

import android.app.Activity;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tw.com.wellaria.lt10.bluetooth.BleConnectHandler;
import tw.com.wellaria.lt10.bluetooth.BleService;
import tw.com.wellaria.lt10.dialog.FileDialog;
import tw.com.wellaria.lt10.dialog.OptionDialog;
import tw.com.wellaria.lt10.dialog.PasswordDialog;
import tw.com.wellaria.lt10.dialog.ScanDialog;
import tw.com.wellaria.lt10.event.BatteryEvent;
import tw.com.wellaria.lt10.event.ConnectEvent;
import tw.com.wellaria.lt10.event.DeviceReadyEvent;
import tw.com.wellaria.lt10.event.DfuCompleteEvent;
import tw.com.wellaria.lt10.event.DfuFailEvent;
import tw.com.wellaria.lt10.event.DisconnectEvent;
import tw.com.wellaria.lt10.event.LorawanApplyStartEvent;
import tw.com.wellaria.lt10.event.PwResultEvent;
import tw.com.wellaria.lt10.event.RestoreStartEvent;
import tw.com.wellaria.lt10.fragment.BatteryFragment;
import tw.com.wellaria.lt10.fragment.GpsFragment;
import tw.com.wellaria.lt10.fragment.LoraWanFragment;
import tw.com.wellaria.lt10.fragment.MenuFragment;
import tw.com.wellaria.lt10.fragment.MyFragment;
import tw.com.wellaria.lt10.fragment.OperationModeFragment;
import tw.com.wellaria.lt10.fragment.OtherSettingFragment;
import tw.com.wellaria.lt10.fragment.SpecificFragment;
import tw.com.wellaria.lt10.fragment.UpgradeFragment;
import tw.com.wellaria.lt10.fragment.WifiWhiteListFragment;

public class MainActivity extends AppCompatActivity {
    /**
     * Request codes for startActivityForResult. Only a successful REQUEST_ENABLE_BLE result leads
     * anywhere, in onActivityResult.
     */
    private final int REQUEST_ENABLE_BLE = 99;
    private final int REQUEST_ENABLE_LOCATION = 98;

    private final String TAG = getClass().getSimpleName();
    private TextView scan;
    private TextView title;
    private View back;
    private MenuFragment menuFragment;
    private LoraWanFragment loraWanFragment;
    private GpsFragment gpsFragment;
    private BatteryFragment batteryFragment;
    private OperationModeFragment operationModeFragment;
    private WifiWhiteListFragment wifiWhiteListFragment;
    private OtherSettingFragment otherSettingFragment;
    private UpgradeFragment upgradeFragment;
    private SpecificFragment specificFragment;

    /**
     * The fragment now in the container. Only switchFragment assigns it, and onBackPressed and the
     * back button compare it with menuFragment to tell whether the menu is showing.
     */
    private MyFragment currentFragment;
    /**
     * The settings page last opened from the menu. resetView reads it so it does not pull the user
     * off the upgrade page.
     */
    private Page page;
    private PasswordDialog passwordDialog;
    private ScanDialog scanDialog;
    private OptionDialog disconnectDialog;
    private ProgressDialog progressDialog;
    private ProgressDialog progressDialogDump;
    private OptionDialog optionDialog;
    private FileDialog fileDialog;
    /**
     * handler runs the back-button tap-count reset. connecthandler runs the 30-second connect
     * timeout that starts after a password is confirmed.
     */
    private Handler handler;
    private Handler handler_log_finish;
    private Handler connecthandler;

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected. Callers in
     * this class call it without a null check.
     */
    public BleService bleService;
    /**
     * True only while a bindService call has returned true, so unbindService never releases a
     * binding that was not made.
     */
    private boolean bound = false;
    /**
     * Back-button taps on the menu page. It returns to 0 when ten taps are reached or when 2
     * seconds pass without a tap.
     */
    public int pressCount = 0;

    /**
     * Set when a device is picked in the scan dialog, and read when the password dialog confirms,
     * to get the address to connect to.
     */
    BluetoothDevice deviceChoose;
    /**
     * Filled by the password dialog's confirm. The same password is also stored in DeviceModel.
     */
    public String password = "";
    public boolean rememberPw = false;
    /**
     * Absolute path and name of the dump file, rewritten after each chunk is written. The share
     * dialog reads them to build the email.
     */
    public String final_file_path;
    public String file_name;
    /**
     * showDialogDump is true from the start of a dump until it ends. showDumpFinish is true from
     * the end of a dump until the user answers the save-complete dialog.
     */
    private boolean showDialogDump = false;
    private boolean showDumpFinish = false;

    /**
     * Receives the service through its LocalBinder, then prompts for Bluetooth and location in
     * turn. When both are off, both settings activities are launched one after the other.
     */
    private ServiceConnection bleServiceConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            BleService.LocalBinder binder = (BleService.LocalBinder) service;
            bleService = binder.getService();
            if (!bleService.isEnableBLE()) {
                Log.d(TAG, "enable BLE");
                enableBLE();
            }

            if (needLocation()) {
                Log.d(TAG, "enable Location");
                enableLocation();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            // Set to null when the service goes away. The binding stays held, so unbindService()
            // still releases it.
            bleService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findView();
        initDialog();
        initFragment();
        EventBus.getDefault().register(this);
        bindService();

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.dialog_loading);
        progressDialog.setCancelable(false);

        progressDialogDump = new ProgressDialog(this);
        progressDialogDump.setTitle("Dump Log...");
        progressDialogDump.setCancelable(false);

        optionDialog = new OptionDialog();
        optionDialog.setTitle(R.string.dialog_title_save_complete);
        optionDialog.setMessage(R.string.dialog_title_save_complete_message);
        optionDialog.setConfirmText(R.string.dialog_confirm);

        handler = new Handler();
        handler_log_finish = new Handler();
        connecthandler = new Handler();
        initFileDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unbindService();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_ENABLE_BLE) {
            if (needLocation()) {
                enableLocation();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (currentFragment == menuFragment) {
            DeviceModel.getInstance().resetSetting();
            menuFragment.resetView();
            finish();
            return;
        }
        currentFragment.onBackPressed();
        page = Page.MENU;
        switchFragment(menuFragment);
    }

    @Override
    public void onPause() {
        try {
            progressDialogDump.dismiss();
            optionDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();

    }

    @Override
    public void onResume() {
        if (showDumpFinish) {
            optionDialog.setCallback(new OptionDialog.OptionDialogCallback() {
                @Override
                public void onConfirm() {
                    showDumpFinish = false;
                    // Confirming builds a FileProvider URI for the dump file and opens a mail
                    // chooser with the file attached.
                    Uri uri = getUri(final_file_path) ;
                    String subject = "Send Device Log " + file_name ;
                    sendLog(subject, uri);
                }

                @Override
                public void onCancel() {
                    showDumpFinish = false;
                }
            });
            optionDialog.show(getSupportFragmentManager(), "OptionDialog");

        } else if (showDialogDump) {
            progressDialogDump.show();
        }
        super.onResume();
    }

    /**
     * Each fragment is created only once thanks to the null checks. Each menu choice copies the
     * matching section of the DeviceModel singleton into its page before switching to it. The
     * method ends on the menu, which also sets currentFragment for the first time.
     */
    private void initFragment() {
        if (menuFragment == null) {
            menuFragment = new MenuFragment();
            menuFragment.setCallback(new MenuFragment.MenuCallback() {
                @Override
                public void onSelectLoraWan() {
                    title.setText(R.string.menu_lorawan);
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

                @Override
                public void onSelectSpecific() {
                    title.setText(R.string.menu_specific);
                    // The specific page gets the same getOtherSetting() object that the
                    // other-settings page is given.
                    specificFragment.setSetting(DeviceModel.getInstance().getOtherSetting());
                    page = Page.SPECIFIC_SETTING;
                    switchFragment(specificFragment);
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

        if (specificFragment == null) {
            specificFragment = new SpecificFragment();
        }

        switchFragment(menuFragment);
    }

    /**
     * The file dialog hands back a directory in onConfirm, and a dump starts only if the device is
     * connected at that moment. The onSelect and onCancel callbacks do nothing.
     */
    private void initFileDialog() {
        fileDialog = new FileDialog();

        fileDialog.setCallback(new FileDialog.FileDialogCallback() {
            @Override
            public void onSelect(File file) {

            }

            @Override
            public void onConfirm(String path) {
                if(bleService.isConnected()) {
                    progressDialogDump.show();
                    showDialogDump = true;
                    // A "/" is added because makeFilePath joins directory and name by plain
                    // concatenation.
                    String final_path = path + "/";
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
                    Date date = new Date(System.currentTimeMillis());
                    // The name is the local time as yyyyMMdd-HHmmss, a dash, the device address
                    // with its colons removed, and ".txt". A 17-character colon-separated address
                    // becomes 12 characters.
                    String mac_address = bleService.get_address();
                    mac_address = mac_address.replaceAll(":", "");
                    final String fileName = simpleDateFormat.format(date) + "-" + mac_address + ".txt" ;
                    // Creates the empty file before any data arrives. An existing file of the same
                    // name is kept.
                    makeFilePath(final_path, fileName);

                    final String strFilePath = final_path + fileName;
                    // The listener is set before DumpLog() starts the transfer, so it is in place
                    // when chunks arrive.
                    BleConnectHandler.setOnLogEventListener(new BleConnectHandler.OnLogEventListener() {
                        @Override
                        public void onLogEvent(String log) {
                            try {
                                File fileflag = new File(strFilePath);
                                // Append each received chunk to the end of the log file
                                RandomAccessFile out = new RandomAccessFile(fileflag,"rwd");
                                out.seek(fileflag.length());
                                out.write(log.getBytes());
                                out.close();
                                // Updated after each successful write, so the share dialog always
                                // points at the file being filled.
                                final_file_path = fileflag.getAbsolutePath();
                                file_name = fileflag.getName();

                                // A chunk containing this text ends the dump. The media scan
                                // registers the file with the media store. The device is reset,
                                // the progress state becomes finished, and the save-complete
                                // dialog appears.
                                if(log.contains("Read log finish")) {
                                    MediaScannerConnection.scanFile(MainActivity.this, new String[] { final_file_path }, null, null);
                                    progressDialogDump.dismiss();
                                    showDialogDump = false;
                                    showDumpFinish = true;
                                    bleService.reset();
                                    optionDialog.setCallback(new OptionDialog.OptionDialogCallback() {
                                        @Override
                                        public void onConfirm() {
                                            showDumpFinish = false;
                                            Uri uri = getUri(final_file_path) ;
                                            String subject = "Send Device Log " + file_name ;
                                            sendLog(subject, uri);
                                        }

                                        @Override
                                        public void onCancel() {
                                            showDumpFinish = false;
                                        }
                                    });
                                    optionDialog.show(getSupportFragmentManager(), "OptionDialog");
                                }
                            } catch (Exception e) {
                                Log.e("TestFile", "Error on write File:" + e);
                                // A failed write of the chunk with the end marker still ends the
                                // dump, and the user is told the file is not saved.
                                if (log.contains("Read log finish")) {
                                    progressDialogDump.dismiss();
                                    showDialogDump = false;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(MainActivity.this, R.string.dialog_dump_fail, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            // Each chunk is logged whether or not it was written.
                            Log.e("LogEvent", "log: " + log);
                        }
                    });

                    // Asks the service to start sending log chunks, which arrive through the
                    // listener above.
                    bleService.DumpLog();

                    // An erase event also ends the dump and shows the same save-complete dialog,
                    // but without a media scan or device reset. Any exception here is swallowed.
                    BleConnectHandler.setOnEraseEventListener(new BleConnectHandler.OnEraseEventListener() {
                        @Override
                        public void onEraseEvent() {
                            try {
                                progressDialogDump.dismiss();
                                showDialogDump = false;
                                showDumpFinish = true;
                                optionDialog.setCallback(new OptionDialog.OptionDialogCallback() {
                                    @Override
                                    public void onConfirm() {
                                        showDumpFinish = false;
                                        Uri uri = getUri(final_file_path) ;
                                        String subject = "Send Device Log " + file_name ;
                                        sendLog(subject, uri);
                                    }

                                    @Override
                                    public void onCancel() {
                                        showDumpFinish = false;
                                    }
                                });
                                optionDialog.show(getSupportFragmentManager(), "OptionDialog");
                            } catch (Exception e) {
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

    /**
     * The dump file is sent as EXTRA_STREAM with type message/rfc822, and the user picks the app
     * from a chooser titled "Send mail".
     */
    public void sendLog(String subject, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setData(Uri.parse("mailto:"));
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, "Send mail"));
    }

    /**
     * The authority is the package name plus ".fileprovider" and must match a FileProvider
     * declared for the app. FileProvider throws IllegalArgumentException for a path outside its
     * configured roots.
     */
    public Uri getUri(String get_path) {
        File file = new File(get_path);
        Uri uri;
        String mPackageName = this.getPackageName();
        uri = FileProvider.getUriForFile(MainActivity.this, mPackageName + ".fileprovider", file);
        return uri;
    }

    /**
     * filePath must end with a separator, because it is joined to fileName without one. A failure
     * to create the file is printed, and the File object is still returned.
     */
    public File makeFilePath(String filePath, String fileName) {
        File file = null;
        try {
            file = new File(filePath+fileName);
            if(!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Looks up the toolbar views and wires the back and scan buttons.
     */
    private void findView() {
        scan = findViewById(R.id.toolbar_scan);
        title = findViewById(R.id.toolbar_title);
        back = findViewById(R.id.toolbar_back);
        back.setOnClickListener(new View.OnClickListener() {
            // Each tap re-posts this reset 2000 ms ahead, so the count grows only while taps are
            // less than 2 s apart. Taps at 0 s, 1.5 s and 3 s reach 3, and a pause of 2 s or more
            // then resets the count to 0.
            private Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    pressCount = 0;
                }
            };
            @Override
            public void onClick(View view) {
                if (currentFragment == menuFragment) {
                    // Ten quick taps on the menu page open the log dump dialog
                    pressCount = pressCount + 1;
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 2000);
                    Log.e("count ", "press: " + pressCount);
                    // On the tenth tap, the count and the pending reset are cleared and a
                    // non-cancelable warning opens. Confirming it opens the file dialog in confirm
                    // mode to pick the target folder.
                    if (pressCount == 10) {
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
                                fileDialog.setConfirmButton();
                                fileDialog.show(getSupportFragmentManager(), "File");

                            }
                            @Override
                            public void onCancel() {
                            }
                        });
                        dialog.show(getSupportFragmentManager(), "dump log");
                    }
                } else {
                    // Away from the menu, the toolbar back button acts like the system back key.
                    onBackPressed();
                }
            }
        });

        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While connected, a label reading "Stop" makes the button offer a disconnect;
                // otherwise it starts a scan and opens the scan dialog. The showing checks keep a
                // second tap from showing the same dialog twice.
                if (bleService.isConnected() && scan.getText().toString().contains("Stop")) {
                    if(!isDialogFragmentShowing(disconnectDialog)) {
                        disconnectDialog.show(getSupportFragmentManager(), "disconnect");
                        disconnectDialog.setIcon(R.drawable.warning_icon);
                    }
                } else {
                    if(!isDialogFragmentShowing(scanDialog)) {
                        bleService.set_scanning_false();
                        bleService.scan(true, scanCallback);
                        scanDialog.show(getSupportFragmentManager(), "scan");
                    }
                }
            }
        });
    }

    /**
     * False before the dialog's first show, after it is dismissed, and for null.
     */
    public boolean isDialogFragmentShowing(DialogFragment dialogFragment) {
        return (dialogFragment != null &&  dialogFragment.getDialog() != null &&
                dialogFragment.getDialog().isShowing());
    }

    /**
     * Builds the connect chain: a device picked in the scan dialog opens the password dialog, and
     * confirming it connects and shows the loading dialog. The outcome comes back as a
     * PwResultEvent.
     */
    private void initDialog() {
        passwordDialog = new PasswordDialog();
        passwordDialog.setCancelable(false);
        passwordDialog.setCallback(new PasswordDialog.OptionDialogCallback() {
            @Override
            public void onConfirm(String pw, boolean checked) {
                password = pw;
                DeviceModel.getInstance().setPw(pw);
                rememberPw = checked;
                bleService.connect(MainActivity.this, deviceChoose.getAddress());
                progressDialog.show();
                // Removing before posting leaves only one timeout pending, restarted at 30 seconds
                // for each confirm.
                connecthandler.removeCallbacks(connectfailrunnable);
                connecthandler.postDelayed(connectfailrunnable, 30000);
            }

            @Override
            public void onCancel() {
            }
        });
        scanDialog = new ScanDialog();
        scanDialog.setCallback(new ScanDialog.ScanDialogCallback() {
            @Override
            public void onScan() {
                bleService.scan(true, scanCallback);
            }

            @Override
            public void onSelect(BluetoothDevice device) {
                deviceChoose = device;
                passwordDialog.show(getSupportFragmentManager(), "PasswordDialog");
            }

            @Override
            public void onCancel() {
                // Cancelling the scan dialog stops scanning with the same callback that started
                // it.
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
                // Confirming the disconnect dialog asks the service to drop the connection.
                bleService.disconnect();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Besides the fragment switch, it updates the toolbar. On the menu the back view gets alpha 0
     * and stays clickable, which is how the ten-tap gesture reaches it, and the scan button is
     * shown only there. commitAllowingStateLoss lets the switch run after the state is saved, at
     * the cost that such a switch is not restored.
     */
    protected void switchFragment(MyFragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // A fragment is added to the container the first time it is shown. After that it is only
        // hidden or shown, so each page keeps its view and state across switches. The current
        // page is hidden either way.
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.containr, fragment);
        }
        transaction.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commitAllowingStateLoss();
        currentFragment = fragment;

        boolean isMenu = currentFragment == menuFragment;
        if (isMenu) {
            title.setText(R.string.toolbar_menu);
            back.setAlpha(0);
        } else {
            back.setAlpha(1);
        }

        scan.setVisibility(isMenu ? View.VISIBLE : View.GONE);
    }

    /**
     * Releasing any earlier binding first keeps repeated calls from holding two bindings. bound
     * records whether the new bind succeeded.
     */
    private void bindService() {
        unbindService();
        bound = bindService(new Intent(this, BleService.class), bleServiceConnect, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        if (!bound) return;
        unbindService(bleServiceConnect);
        bound = false;
    }

    /**
     * Puts the scan label back. The menu is shown again only when the user is not on the upgrade
     * page and the device state is NORMAL. The menu view is reset and the loading dialog closed in
     * every case.
     */
    private void resetView() {
        scan.setText(R.string.toolbar_scan);
        if (page != Page.UPGRADE) {
            if (DeviceModel.getInstance().deviceState == DeviceModel.DeviceState.NORMAL) {
                switchFragment(menuFragment);
            }
        }

        menuFragment.resetView();
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * "Save" resets the device and then disconnects it, while "continue" leaves everything as it
     * is.
     */
    public void ShowSaveMessage() {
        final OptionDialog dialog = new OptionDialog();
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
        dialog.show(getSupportFragmentManager(), "apply");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPwResultEvent(PwResultEvent event) {
        if (event.getResult()) {
            passwordDialog.dismiss();
            scanDialog.dismiss();
            scan.setText(R.string.toolbar_stop);
            bleService.scan(false, scanCallback);
        } else {
            progressDialog.dismiss();
            passwordDialog.pwErrorMsg();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceConnect(ConnectEvent event) {
        if(isDialogFragmentShowing(passwordDialog)) {
            return;
        }
        scanDialog.dismiss();
        scan.setText(R.string.toolbar_stop);
        bleService.scan(false, scanCallback);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceDisconnect(DisconnectEvent event) {
        if(isDialogFragmentShowing(passwordDialog)) {
            return;
        }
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
     * Without a threadMode, EventBus uses its default POSTING mode, so this switch runs on the
     * thread that posted the failure or completion event.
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
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLE);
    }

    /**
     * True when the GPS or network provider is on. A provider whose check throws counts as off.
     */
    public boolean isEnableLocation() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return gps_enabled | network_enabled;
    }

    public void enableLocation() {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_ENABLE_LOCATION);
    }

    /**
     * Location is requested only on API 23 (M) or later, and only when neither provider is on.
     */
    private boolean needLocation() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isEnableLocation());
    }

    /**
     * Pages a menu choice can open. The value is stored in page and read by resetView.
     */
    private enum Page {
        MENU,
        LORA_WAN,
        GPS,
        OPERATION_MODE,
        BLE,
        OTHER_SETTING,
        UPGRADE,
        SPECIFIC_SETTING,
    }

    /**
     * Adds each scan result to the scan dialog's list. The same instance is passed to scan(true)
     * and scan(false), so starting and stopping refer to one callback.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            scanDialog.addData(result);
            Log.v("ScanResult", "onScanResult " + result.getDevice().getAddress());
        }
    };

    private Runnable runnable_log_finish = new Runnable() {
        @Override
        public void run() {
            MediaScannerConnection.scanFile(MainActivity.this, new String[] { final_file_path }, null, null);
            bleService.reset();
            progressDialogDump.dismiss();
            showDialogDump = false;
            showDumpFinish = true;
            optionDialog.setCallback(new OptionDialog.OptionDialogCallback() {
                @Override
                public void onConfirm() {
                    showDumpFinish = false;
                    Uri uri = getUri(final_file_path) ;
                    String subject = "Send Device Log " + file_name ;
                    sendLog(subject, uri);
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
     * Runs 30 seconds after a password confirm. It closes the password dialog if it is still open
     * and dismisses the loading dialog. When the connection already went through, the password
     * dialog is closed and only the loading dialog is affected.
     */
    private Runnable connectfailrunnable = new Runnable() {
        @Override
        public void run() {
            if (isDialogFragmentShowing(passwordDialog)) {
                passwordDialog.dismiss();
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };
}
