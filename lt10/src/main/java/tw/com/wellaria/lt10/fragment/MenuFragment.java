/*
 * MenuFragment shows a device settings menu whose eight entry rows pass taps to a MenuCallback set
 * by the host, while two buttons open a confirm dialog and then send restore or reset over the
 * host activity's BleService and disconnect. It is subscribed to the default EventBus only while
 * visible: onShow registers it and onHide unregisters it, and they are driven by resume, pause and
 * hidden changes. Battery, device EUI and firmware text come from the DeviceModel singleton, both
 * when the fragment is shown and when battery, data-update and ready events arrive. Every entry
 * starts disabled until a ConnectEvent enables the menu according to the device state.
 */
package tw.com.wellaria.lt10.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tw.com.wellaria.lt10.DeviceModel;
import tw.com.wellaria.lt10.MainActivity;
import tw.com.wellaria.lt10.R;
import tw.com.wellaria.lt10.bluetooth.BleService;
import tw.com.wellaria.lt10.command.LtCommand;
import tw.com.wellaria.lt10.dialog.OptionDialog;
import tw.com.wellaria.lt10.event.BatteryEvent;
import tw.com.wellaria.lt10.event.ConnectEvent;
import tw.com.wellaria.lt10.event.DataUpdateEvent;
import tw.com.wellaria.lt10.event.DeviceReadyEvent;

public class MenuFragment extends MyFragment implements View.OnClickListener {
    LinearLayout loraView;
    LinearLayout gpsView;
    LinearLayout batteryView;
    LinearLayout operaionModeView;
    LinearLayout otherSettingView;
    LinearLayout upgradeView;
    LinearLayout wifiWhiteListView;
    LinearLayout specificView;

    TextView batteryText;
    TextView macText;
    TextView fwText;

    private Button restore;
    private Button reset;

    /**
     * Set through setCallback; every entry row calls it without a null check, so it must be set
     * before the user can tap the menu.
     */
    private MenuCallback callback;

    boolean device_reset = false;

    public void setCallback(MenuCallback callback) {
        this.callback = callback;
    }

    public interface MenuCallback {
        void onSelectLoraWan();

        void onSelectGps();

        void onSelectBattery();

        void onSelectOperaionMode();

        void onSelectOtherSetting();

        void onSelectUpgrade();

        void onSelectWifiWhiteList();

        void onSelectSpecific();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findView must run before enableView, because enableView dereferences the view fields
        // that findView fills; getView() is already set here from onCreateView.
        findView();
        // The menu stays disabled until onDeviceConnect sees a ConnectEvent.
        enableView(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        onShow();
    }

    @Override
    public void onPause() {
        super.onPause();
        onHide();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onHide();
        } else {
            onShow();
        }
    }

    private void onShow() {
        // onShow can run from both onResume and onHiddenChanged, and EventBus throws if the same
        // subscriber is registered twice, so the check keeps repeated calls harmless.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Casts the host to MainActivity; any other host activity would throw ClassCastException
        // here.
        BleService bleService = ((MainActivity) getActivity()).bleService;
        // With no LoraWan data yet, the fragment returns early: it stays registered, but the
        // battery, MAC and firmware text keep their old values.
        if (DeviceModel.getInstance().getLoraWan() == null) {
            return;
        }

        if (bleService != null && bleService.isConnected()) {
            // Only requests a fresh battery value; the text below shows the value DeviceModel
            // already holds.
            bleService.getBattery();
        }
        int battery = DeviceModel.getInstance().getBattery();
        // A negative value means no reading, so for example -1 shows an empty field; a reading of
        // 80 shows "80" with no percent sign.
        if (battery >= 0) {
            batteryText.setText(String.valueOf(battery));
        } else {
            batteryText.setText("");
        }

        // The device EUI from the LoraWan settings is what the MAC field displays.
        String devEui = DeviceModel.getInstance().getLoraWan().devEui;
        macText.setText(devEui);
        fwText.setText(DeviceModel.getInstance().getFwVersion());
    }

    private void onHide() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void findView() {
        loraView = getView().findViewById(R.id.menu_lora_wan);
        gpsView = getView().findViewById(R.id.menu_gps);
        batteryView = getView().findViewById(R.id.menu_battery);
        operaionModeView = getView().findViewById(R.id.menu_operation_mode);
        wifiWhiteListView = getView().findViewById(R.id.menu_wifi_white_list);
        otherSettingView = getView().findViewById(R.id.menu_other_mode);
        upgradeView = getView().findViewById(R.id.menu_upgrade);
        specificView = getView().findViewById(R.id.menu_specific);

        loraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSelectLoraWan();
            }
        });

        gpsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSelectGps();
            }
        });

        batteryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSelectBattery();
            }
        });

        operaionModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSelectOperaionMode();
            }
        });

        wifiWhiteListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSelectWifiWhiteList();
            }
        });

        otherSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSelectOtherSetting();
            }
        });

        upgradeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSelectUpgrade();
            }
        });

        specificView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSelectSpecific();
            }
        });

        restore = getView().findViewById(R.id.menu_button_restore);
        restore.setOnClickListener(this);

        reset = getView().findViewById(R.id.menu_button_reset);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionDialog dialog = new OptionDialog();
                dialog.setTitle(R.string.dialog_title_apply);
                dialog.setMessage(R.string.dialog_title_save_message);
                dialog.setConfirmText(R.string.dialog_confirm);
                dialog.setIcon(R.drawable.warning_icon);
                dialog.setCallback(new OptionDialog.OptionDialogCallback() {
                    @Override
                    public void onConfirm() {
                        reset();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show(getFragmentManager(), "reset");
            }
        });

        fwText = getView().findViewById(R.id.menu_fw_edit);
        macText = getView().findViewById(R.id.menu_mac_edit);
        batteryText = getView().findViewById(R.id.menu_battery_edit);
    }

    private void enableView(boolean isEnable) {
        enableLayout(loraView, isEnable);
        enableLayout(gpsView, isEnable);
        enableLayout(batteryView, isEnable);
        enableLayout(operaionModeView, isEnable);
        // The Wi-Fi white list needs both an enabled menu and a type 3 device, so on a connected
        // device of another type that row stays disabled.
        enableLayout(wifiWhiteListView, isEnable && DeviceModel.getInstance().isType3());
        enableLayout(otherSettingView, isEnable);
        enableLayout(upgradeView, isEnable);
        enableLayout(specificView, isEnable);
        restore.setEnabled(isEnable);
        reset.setEnabled(isEnable);
    }

    private void enableUpgradeView() {
        enableLayout(upgradeView, true);
    }

    /**
     * Only the layout and its direct children are toggled; views nested deeper keep their own
     * enabled state.
     */
    private void enableLayout(LinearLayout layout, boolean isEnable) {
        layout.setEnabled(isEnable);
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setEnabled(isEnable);
        }
    }

    private void restore() {
        BleService bleService = ((MainActivity) getActivity()).bleService;
        // The restore command is issued before the link is dropped; reversing the two calls would
        // disconnect before the command is sent.
        bleService.restore();
        bleService.disconnect();
    }

    private void reset() {
        BleService bleService = ((MainActivity) getActivity()).bleService;
        // Same order as restore: send reset, then disconnect.
        bleService.reset();
        bleService.disconnect();
    }

    public void resetView() {
        // Clears the stored device settings as well as the screen, then disables the menu, as it
        // is before any connection.
        DeviceModel.getInstance().resetSetting();
        enableView(false);
        batteryText.setText("");
        macText.setText("");
        fwText.setText("");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceConnect(ConnectEvent event) {
        // In any state other than NORMAL, only the upgrade entry is re-enabled, so such a device
        // can do nothing but be upgraded from this menu.
        if (DeviceModel.getInstance().deviceState == DeviceModel.DeviceState.NORMAL) {
            enableView(true);
        } else {
            enableView(false);
            enableUpgradeView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateBattery(BatteryEvent event) {
        // Unlike onShow, this appends "%". It enables every entry only in the NORMAL state, so the
        // upgrade-only menu set by onDeviceConnect stays.
        batteryText.setText(event.battery + "%");
        if (DeviceModel.getInstance().deviceState == DeviceModel.DeviceState.NORMAL) {
            enableView(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataUpdate(DataUpdateEvent event) {
        // Both fields are filled only once LoraWan data exists, so an update that arrives earlier
        // leaves them as they were.
        if (DeviceModel.getInstance().getLoraWan() != null) {
            fwText.setText(DeviceModel.getInstance().getFwVersion());
        }
        if (DeviceModel.getInstance().getLoraWan() != null) {
            macText.setText(DeviceModel.getInstance().getLoraWan().devEui);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceReady(DeviceReadyEvent event) {
        // When the device reports ready, the fragment asks for the firmware version and the
        // battery level, but only over a live connection.
        BleService bleService = ((MainActivity) getActivity()).bleService;
        if (bleService != null && bleService.isConnected()) {
            bleService.sendData(LtCommand.getFw());
            bleService.getBattery();
        }
    }

    @Override
    public void onClick(View view) {
        // This listener is attached only to the restore button, so every click here opens the
        // restore confirmation; confirming calls restore(), and cancelling does nothing.
        OptionDialog dialog = new OptionDialog();
        dialog.setTitle(R.string.dialog_title_restore);
        dialog.setMessage(R.string.dialog_title_restore_message);
        dialog.setNotice(R.string.dialog_title_restore_notice);
        dialog.setConfirmText(R.string.dialog_restore);
        dialog.setIcon(R.drawable.warning_icon);
        dialog.setCallback(new OptionDialog.OptionDialogCallback() {
            @Override
            public void onConfirm() {
                restore();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show(getFragmentManager(), "restore");
    }
}
