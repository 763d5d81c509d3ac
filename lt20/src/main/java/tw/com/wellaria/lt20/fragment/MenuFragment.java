/*
 * Main menu for a connected device: it shows the battery level, firmware version and MAC read from
 * the DeviceModel singleton, and it forwards entry taps to a MenuCallback supplied by the host.
 * Restore and reset each ask for confirmation in an OptionDialog, then send their command through
 * the activity's BleService and disconnect. EventBus events are received only while the fragment
 * is resumed and not hidden, and they enable entries and refresh text. The host must be
 * MainActivity, because every service lookup casts getActivity() without a check.
 */
package tw.com.wellaria.lt20.fragment;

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

import tw.com.wellaria.lt20.DeviceModel;
import tw.com.wellaria.lt20.MainActivity;
import tw.com.wellaria.lt20.R;
import tw.com.wellaria.lt20.bluetooth.BleService;
import tw.com.wellaria.lt20.command.LtCommand;
import tw.com.wellaria.lt20.dialog.OptionDialog;
import tw.com.wellaria.lt20.event.BatteryEvent;
import tw.com.wellaria.lt20.event.ConnectEvent;
import tw.com.wellaria.lt20.event.DataUpdateEvent;
import tw.com.wellaria.lt20.event.DeviceReadyEvent;

/**
 * Main menu. Entries start disabled and are enabled by a connect or battery event.
 */
public class MenuFragment extends MyFragment implements View.OnClickListener {

    /**
     * Package-private and null until findView assigns them in onActivityCreated, so resetView or
     * an event arriving earlier would dereference null.
     */
    LinearLayout loraView, gpsView, operaionModeView,
            wifiWhiteListView, otherSettingView, batteryView,
            upgradeView;
    /**
     * Written by onShow, the event handlers and resetView. Each path formats the battery text
     * differently.
     */
    TextView batteryText, fwText, macText;
    private Button restore, reset;
    /**
     * Must be set before any entry is tapped, because the entry listeners call it without a null
     * check.
     */
    private MenuFragment.MenuCallback callback;

    /**
     * Replaces any earlier callback. No null check is done here, so a null callback fails only
     * when an entry is tapped.
     */
    public void setCallback(MenuFragment.MenuCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findView relies on getView(), which is non-null only after onCreateView returned the
        // layout. Running it here guarantees that.
        findView();
        // Disabled until onDeviceConnect or onUpdateBattery enables the entries.
        enableView(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onShow both subscribes to events and refreshes the fields from the cached model.
        onShow();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribing here stops events from touching the views while the fragment is in the
        // background.
        onHide();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // A fragment hidden through a transaction gets no onPause or onResume, so this branch
        // gives the same subscribe and unsubscribe pairing for show and hide.
        if(hidden){
            onHide();
        } else {
            onShow();
        }
    }

    private void onShow(){
        // onResume and onHiddenChanged(false) can both reach this point. EventBus throws when the
        // same subscriber registers twice.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        // bleService can still be null if the service is not bound yet, which is why the
        // connection check below tests for null first.
        BleService bleService = ((MainActivity)getActivity()).bleService;

        // Asks the device for a fresh battery level while the cached one is shown below.
        if(bleService != null && bleService.isConnected()){
            bleService.getBattery();
        }
        // Example: a cached level of 85 shows "85", and -1 shows an empty field.
        int battery = DeviceModel.getInstance().getBattery();

        // A negative cached level means unknown and is shown blank. This path adds no percent
        // sign, unlike onUpdateBattery.
        if(battery >= 0) {
            batteryText.setText(String.valueOf(battery));
        } else {
            batteryText.setText("");
        }

        // Without LoRaWAN data, the MAC and firmware fields keep their previous text.
        if(DeviceModel.getInstance().getLoraWan() == null){
            return;
        }

        // The MAC field shows the LoRaWAN devEui.
        String mac = DeviceModel.getInstance().getLoraWan().devEui;
        macText.setText(mac);
        fwText.setText(DeviceModel.getInstance().getFwVersion());
    }

    private void onHide(){
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    private void findView(){
        loraView = getView().findViewById(R.id.menu_lora_wan);
        gpsView = getView().findViewById(R.id.menu_gps);
        batteryView = getView().findViewById(R.id.menu_battery);
        operaionModeView = getView().findViewById(R.id.menu_operation_mode);
        wifiWhiteListView = getView().findViewById(R.id.menu_wifi_white_list);
        otherSettingView = getView().findViewById(R.id.menu_other_mode);
        upgradeView = getView().findViewById(R.id.menu_upgrade);

        // Taps on an entry reach the callback only while the entry is enabled, because a disabled
        // view does not perform clicks.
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

        // The restore button uses this fragment's own onClick, which builds the restore dialog.
        restore = getView().findViewById(R.id.menu_button_restore);
        restore.setOnClickListener(this);

        reset = getView().findViewById(R.id.menu_button_reset);
        // Reset runs only after the user confirms, and cancel does nothing.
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

        // The text views are looked up last, and enableView never touches them.
        fwText = getView().findViewById(R.id.menu_fw_edit);
        macText = getView().findViewById(R.id.menu_mac_edit);
        batteryText = getView().findViewById(R.id.menu_battery_edit);
    }

    private void enableView(boolean enable){
        enableLayout(loraView, enable);
        enableLayout(gpsView, enable);
        enableLayout(batteryView, enable);
        enableLayout(operaionModeView, enable);
        // The Wi-Fi white list is available only on type 3 devices.
        enableLayout(wifiWhiteListView, enable && DeviceModel.getInstance().isType3());
        enableLayout(otherSettingView, enable);
        enableLayout(upgradeView, enable);
        // Buttons have no children, so they are enabled directly without enableLayout.
        restore.setEnabled(enable);
        reset.setEnabled(enable);
    }

    private void enableUpgradeView(){
        // Called after enableView(false) so that only the upgrade entry stays usable when the
        // device is not in NORMAL state.
        enableLayout(upgradeView, true);
    }

    /**
     * Children are disabled as well, since a parent's enabled state does not propagate to its
     * child views in Android.
     */
    private void enableLayout(LinearLayout layout, boolean enable){
        layout.setEnabled(enable);
        // Only direct children are changed, so views nested deeper keep their own enabled state.
        for(int i = 0; i < layout.getChildCount(); i++){
            layout.getChildAt(i).setEnabled(enable);
        }
    }

    private void restore(){

        BleService bleService = ((MainActivity)getActivity()).bleService;
        // The command is sent before disconnecting. bleService must be non-null here, with no
        // connection check.
        bleService.restore();
        bleService.disconnect();
    }
    private void reset(){
        BleService bleService = ((MainActivity)getActivity()).bleService;
        // Same order as restore: send reset, then drop the link.
        bleService.reset();
        bleService.disconnect();
    }

    /**
     * Returns the menu to its startup state: all entries disabled and device fields empty.
     */
    public void resetView(){
        // Public entry point for the host. It must not run before onActivityCreated, since it uses
        // the views that findView assigns.
        enableView(false);
        batteryText.setText("");
        macText.setText("");
        fwText.setText("");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceConnect(ConnectEvent event) {
        // Any state other than NORMAL leaves only the upgrade entry usable.
        if(DeviceModel.getInstance().deviceState == DeviceModel.DeviceState.NORMAL) {
            enableView(true);
        } else {
            enableView(false);
            enableUpgradeView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateBattery(BatteryEvent event){
        // Example: a BatteryEvent carrying 72 shows "72%".
        batteryText.setText(event.battery + "%");
        // Enables the entries as onDeviceConnect does: all of them in NORMAL state, otherwise only
        // the upgrade entry.
        enableView(DeviceModel.getInstance().deviceState == DeviceModel.DeviceState.NORMAL);
        // In NORMAL state enableView(true) has already enabled the upgrade entry, so this line
        // only matters in the other states.
        enableUpgradeView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataUpdate(DataUpdateEvent event) {
        // The firmware text is written on every update. The MAC is written only when LoRaWAN data
        // exists, otherwise the earlier MAC stays.
        fwText.setText(DeviceModel.getInstance().getFwVersion());
        if(DeviceModel.getInstance().getLoraWan() != null) {
            macText.setText(DeviceModel.getInstance().getLoraWan().devEui);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceReady(DeviceReadyEvent event) {
        // The activity must still be attached. getActivity() is not checked before the cast.
        BleService bleService = ((MainActivity)getActivity()).bleService;

        if(bleService != null && bleService.isConnected()){
            // Once the device is ready, asks for the firmware version and battery level.
            bleService.sendData(LtCommand.getFw());
            // The battery reply is expected to arrive later as a BatteryEvent, which
            // onUpdateBattery displays.
            bleService.getBattery();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the restore button is registered with this listener, so the clicked view is not
        // inspected.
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
        // The tag "restore" names this dialog in the fragment manager.
        dialog.show(getFragmentManager(), "restore");
    }

    /**
     * One method per menu entry. Each one is invoked from the matching click listener in findView,
     * and the host decides which screen to open.
     */
    public interface MenuCallback{
        void onSelectGps();
        void onSelectOperaionMode();
        void onSelectWifiWhiteList();
        void onSelectOtherSetting();
        void onSelectLoraWan();
        void onSelectUpgrade();
        void onSelectBattery();
    }
}
