/*
 * Edits a working copy of the device's BLE beacon and Wi-Fi AP whitelist and sends it to the
 * device over BLE. Each of the two switches turns its three ID fields on or off. Tapping a field
 * opens an edit dialog that writes into the copy. The apply button is enabled only while the copy
 * differs from DeviceModel's list; confirming sends set commands and then get commands. The
 * fragment listens on EventBus only while visible, and a DataUpdateEvent replaces the copy with
 * DeviceModel's list. updateUI reads newSetting, so setSetting must supply it before the fragment
 * resumes.
 */
package tw.com.wellaria.lt10.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tw.com.wellaria.lt10.DeviceModel;
import tw.com.wellaria.lt10.MainActivity;
import tw.com.wellaria.lt10.R;
import tw.com.wellaria.lt10.bluetooth.BleService;
import tw.com.wellaria.lt10.command.LtCommand;
import tw.com.wellaria.lt10.dialog.OperatorEditDialog;
import tw.com.wellaria.lt10.dialog.OptionDialog;
import tw.com.wellaria.lt10.event.DataUpdateEvent;
import tw.com.wellaria.lt10.operator.LessEqual;
import tw.com.wellaria.lt10.settings.WifiWhiteList;

public class WifiWhiteListFragment extends MyFragment implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    private Button apply;
    private Switch wifi;
    private TextView w0,w1,w2;
    private Switch beacon;
    private TextView b0,b1,b2;
    /**
     * Working copy cloned in setSetting; the switches and dialogs write here, and dataChange
     * compares it with DeviceModel's list.
     */
    private WifiWhiteList newSetting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wifi_white_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();

        // Looked up after initView; dataChange needs it, and it first runs from onResume, after
        // this method.
        apply = getView().findViewById(R.id.ble_setting_apply);
        apply.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // setChecked fires the checked listeners only when the state actually changes, so this
        // puts both toggles in newSetting back to the device values; edited ID texts are kept.
        beacon.setChecked(DeviceModel.getInstance().getWifiWhiteList().beacon);
        wifi.setChecked(DeviceModel.getInstance().getWifiWhiteList().wifi);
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
        // Hiding and showing through a fragment transaction skips onPause/onResume, so
        // registration follows the hidden flag here too.
        if (hidden) onHide();
        else onShow();
    }

    private void onShow() {
        // onResume and onHiddenChanged can both call this, and EventBus throws when an object is
        // registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        updateUI();
    }

    private void onHide() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void setSetting(WifiWhiteList setting) {
        try {
            // If clone throws, newSetting keeps its previous value and the UI is still refreshed
            // from it.
            newSetting = setting.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateUI();
    }

    private void updateUI() {
        // Views are only touched while resumed; onResume calls this again through onShow.
        if (!isResumed()) return;

        boolean enableBeacon = newSetting.beacon;
        boolean enableWifi = newSetting.wifi;

        // The switch listeners call back into updateUI, but the second pass sets the same values,
        // so no further change event fires and the loop stops.
        beacon.setChecked(enableBeacon);
        wifi.setChecked(enableWifi);

        // A disabled field ignores taps, so an ID cannot be edited while its switch is off.
        b0.setEnabled(enableBeacon); b1.setEnabled(enableBeacon); b2.setEnabled(enableBeacon);
        w0.setEnabled(enableWifi); w1.setEnabled(enableWifi); w2.setEnabled(enableWifi);

        b0.setText(newSetting.b0); b1.setText(newSetting.b1); b2.setText(newSetting.b2);
        w0.setText(newSetting.w0); w1.setText(newSetting.w1); w2.setText(newSetting.w2);

        dataChange();
    }

    private void initView() {
        beacon = getView().findViewById(R.id.ble_setting_o2);
        wifi = getView().findViewById(R.id.ble_setting_w3);
        b0 = getView().findViewById(R.id.ble_setting_b0);
        b1 = getView().findViewById(R.id.ble_setting_b1);
        b2 = getView().findViewById(R.id.ble_setting_b2);
        w0 = getView().findViewById(R.id.ble_setting_w0);
        w1 = getView().findViewById(R.id.ble_setting_w1);
        w2 = getView().findViewById(R.id.ble_setting_w2);

        // One listener serves all three SSID fields; showWifiDialog picks the field by view ID.
        View.OnClickListener onClickWifi = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view instanceof TextView)
                    showWifiDialog((TextView) view);
            }
        };
        View.OnClickListener onClickBeacon = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view instanceof TextView)
                    showBeaconDialog((TextView) view);
            }
        };

        b0.setOnClickListener(onClickBeacon); b1.setOnClickListener(onClickBeacon); b2.setOnClickListener(onClickBeacon);
        w0.setOnClickListener(onClickWifi); w1.setOnClickListener(onClickWifi); w2.setOnClickListener(onClickWifi);

        beacon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                newSetting.beacon = b;
                updateUI();
                dataChange();
            }
        });

        wifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                newSetting.wifi = b;
                updateUI();
                dataChange();
            }
        });
    }

    /**
     * Unknown view IDs return without a dialog; the callback switches on the same ID to decide
     * which beacon field to write.
     */
    private void showBeaconDialog(final TextView view) {
        String tmp;
        String title;
        switch (view.getId()) {
            default: return;
            case R.id.ble_setting_b0:
                tmp = newSetting.b0; title = "BLE Beacon ID1";
                break;
            case R.id.ble_setting_b1:
                tmp = newSetting.b1; title = "BLE Beacon ID2";
                break;
            case R.id.ble_setting_b2:
                tmp = newSetting.b2; title = "BLE Beacon ID3";
                break;
        }
        final OperatorEditDialog dialog = OperatorEditDialog.createEditDialog(title, tmp, null,
                WifiWhiteList.MAX_BEACON_ID, new OperatorEditDialog.EditDialogCallback() {
                    @Override
                    public void onEnter(String s) {
                        switch (view.getId()) {
                            default: return;
                            case R.id.ble_setting_b0:
                                newSetting.b0 = s;
                                break;
                            case R.id.ble_setting_b1:
                                newSetting.b1 = s;
                                break;
                            case R.id.ble_setting_b2:
                                newSetting.b2 = s;
                                break;
                        }
                        view.setText(s);
                        dataChange();
                    }
                });
        // Beacon IDs are hex input checked with LessEqual against WifiWhiteList.MAX_BEACON_ID,
        // with length up to 40 under LENGTH_CONDITION_MOD_2.
        dialog.setBase(OperatorEditDialog.Base.HEX);
        dialog.setOperator(new LessEqual());
        dialog.setLength(OperatorEditDialog.LENGTH_CONDITION_MOD_2, 40);
        dialog.setMessage("Hex String, Min 2 char, Max 40 char");
        dialog.show(getFragmentManager(), "EditDialog");
    }
    /**
     * Same flow as showBeaconDialog, but for SSIDs: free text with no operator, 1 to 15
     * characters, and the pattern for parentheses and comma passed to setFilter.
     */
    private void showWifiDialog(final TextView view) {
        String title;
        String tmp;
        switch (view.getId()) {
            default: return;
            case R.id.ble_setting_w0:
                tmp = newSetting.w0; title = "AP SSID 1";
                break;
            case R.id.ble_setting_w1:
                tmp = newSetting.w1; title = "AP SSID 2";
                break;
            case R.id.ble_setting_w2:
                tmp = newSetting.w2; title = "AP SSID 3";
                break;
        }

        OperatorEditDialog dialog = OperatorEditDialog.createEditDialog(title, tmp, new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String s) {
                switch (view.getId()) {
                    default: return;
                    case R.id.ble_setting_w0:
                        newSetting.w0 = s;
                        break;
                    case R.id.ble_setting_w1:
                        newSetting.w1 = s;
                        break;
                    case R.id.ble_setting_w2:
                        newSetting.w2 = s;
                        break;
                }
                view.setText(s);
                dataChange();
            }
        });
        dialog.setBase(OperatorEditDialog.Base.NONE);
        dialog.setOperator(null);
        dialog.setFilter("[(),]");
        dialog.setLength(1, 15);
        dialog.setMessage("Max 15 char");
        dialog.show(getFragmentManager(), "EditDialog");
    }

    /**
     * Enables apply only while the working copy is not equal to DeviceModel's list, so switching a
     * toggle back to its stored value can disable the button again.
     */
    private void dataChange() {
        boolean dataChanged = !newSetting.equals(DeviceModel.getInstance().getWifiWhiteList());
        apply.setEnabled(dataChanged);
    }

    /**
     * Does nothing, and gives no message, unless a BLE service exists and is connected.
     */
    private void sendValue() {
        MainActivity main = (MainActivity) getActivity();
        BleService ble = main.bleService;
        if (ble != null && ble.isConnected()) {
            String data;
            // Both settings are written first and then both are requested back from the device, in
            // this order.
            data = LtCommand.setBeaconSetting(newSetting.beacon, newSetting.b0, newSetting.b1, newSetting.b2);
            ble.sendData(data);
            data = LtCommand.setWifiSetting(newSetting.wifi, newSetting.w0, newSetting.w1, newSetting.w2);
            ble.sendData(data);
            data = LtCommand.getBeaconSetting();
            ble.sendData(data);
            data = LtCommand.getWifiSetting();
            ble.sendData(data);
            // Leaves the screen after sending, then shows the save message.
            getActivity().onBackPressed();
            main.ShowSaveMessage();
        }
    }

    /**
     * Only the apply button uses this listener; nothing is sent until the user confirms, and
     * cancel does nothing.
     */
    @Override
    public void onClick(View view) {
        OptionDialog dialog = new OptionDialog();
        dialog.setTitle(R.string.dialog_title_apply);
        dialog.setMessage(R.string.dialog_title_apply_message);
        dialog.setConfirmText(R.string.dialog_confirm);
        dialog.setCallback(new OptionDialog.OptionDialogCallback() {
            @Override
            public void onConfirm() {
                sendValue();
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show(getFragmentManager(), "apply");
    }
    /**
     * Runs on the main thread because it updates views; any unsaved edits are replaced with
     * DeviceModel's list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataUpdate(DataUpdateEvent event) {
        Log.v(TAG,"onDataUpdate");
        setSetting(DeviceModel.getInstance().getWifiWhiteList());
    }
}
