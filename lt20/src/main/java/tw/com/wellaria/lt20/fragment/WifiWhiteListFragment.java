/*
 * Lets the user edit a device's beacon and Wi-Fi whitelist: two on/off switches plus three beacon
 * IDs and three access-point SSIDs. Edits go into newSetting, a working copy cloned from the
 * setting DeviceModel holds. After every change, dataChange compares that copy with DeviceModel's
 * setting, so Apply is enabled only while they differ. Confirming Apply sends both settings over
 * BleService and then queues reads of both back. While shown and resumed, the fragment listens on
 * EventBus for DataUpdateEvent and reloads the copy from DeviceModel, which replaces any unsent
 * edits.
 */
package tw.com.wellaria.lt20.fragment;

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

import tw.com.wellaria.lt20.DeviceModel;
import tw.com.wellaria.lt20.MainActivity;
import tw.com.wellaria.lt20.R;
import tw.com.wellaria.lt20.bluetooth.BleService;
import tw.com.wellaria.lt20.command.LtCommand;
import tw.com.wellaria.lt20.dialog.OperatorEditDialog;
import tw.com.wellaria.lt20.dialog.OptionDialog;
import tw.com.wellaria.lt20.event.DataUpdateEvent;
import tw.com.wellaria.lt20.operator.LessEqual;
import tw.com.wellaria.lt20.settings.WifiWhiteList;

public class WifiWhiteListFragment extends MyFragment implements View.OnClickListener{
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Working copy that every UI control reads from and writes to. It must be set through
     * setSetting before the fragment resumes, because updateUI dereferences it.
     */
    private WifiWhiteList newSetting;
    private Switch beacon, wifi;
    private TextView b0, b1, b2, w0, w1, w2;
    private Button apply;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wifi_white_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        // Only the Apply button uses this fragment's own onClick; the text fields get separate
        // listeners in initView.
        apply = getView().findViewById(R.id.ble_setting_apply);
        apply.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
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

    /**
     * Hiding and showing a fragment does not pause or resume it, so the subscription is also
     * toggled here.
     */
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
        // The isRegistered check is needed because onResume and onHiddenChanged can both call
        // this, and EventBus throws if a subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        updateUI();
    }

    private void onHide() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * If clone throws, the exception is only logged and newSetting keeps its previous value.
     */
    public void setSetting(WifiWhiteList wifiWhiteList) {
        try {
            newSetting = wifiWhiteList.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateUI();
    }

    private void updateUI() {

        // Before the fragment is resumed the views may not exist yet, so nothing is drawn.
        // onResume calls this again later.
        if (!isResumed()) {
            return;
        }
        boolean isBeaconEnabled = newSetting.beacon;
        boolean isWifiEnabled = newSetting.wifi;

        // Setting a switch to the state it already has does not fire its listener, so calling this
        // from the listeners does not loop.
        beacon.setChecked(isBeaconEnabled);
        wifi.setChecked(isWifiEnabled);

        // The ID and SSID fields can be edited only while their group's switch is on.
        b0.setEnabled(isBeaconEnabled);
        b1.setEnabled(isBeaconEnabled);
        b2.setEnabled(isBeaconEnabled);

        w0.setEnabled(isWifiEnabled);
        w1.setEnabled(isWifiEnabled);
        w2.setEnabled(isWifiEnabled);

        b0.setText(newSetting.b0);
        b1.setText(newSetting.b1);
        b2.setText(newSetting.b2);
        w0.setText(newSetting.w0);
        w1.setText(newSetting.w1);
        w2.setText(newSetting.w2);

        dataChange();
    }

    /**
     * Must run after onCreateView, because it looks views up through getView().
     */
    private void initView() {
        beacon = getView().findViewById(R.id.ble_setting_o2);
        wifi = getView().findViewById(R.id.ble_setting_w3);

        b0 = getView().findViewById(R.id.ble_setting_b0);
        b1 = getView().findViewById(R.id.ble_setting_b1);
        b2 = getView().findViewById(R.id.ble_setting_b2);
        w0 = getView().findViewById(R.id.ble_setting_w0);
        w1 = getView().findViewById(R.id.ble_setting_w1);
        w2 = getView().findViewById(R.id.ble_setting_w2);

        // Each listener handles only TextViews. The dialog it opens chooses the field from the
        // view id.
        final View.OnClickListener wifiDialog = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view instanceof TextView) {
                    showWifiDialog((TextView) view);
                }
            }
        };
        final View.OnClickListener bleDialog = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view instanceof TextView) {
                    showBeaconDialog((TextView) view);
                }
            }
        };

        b0.setOnClickListener(bleDialog);
        b1.setOnClickListener(bleDialog);
        b2.setOnClickListener(bleDialog);
        w0.setOnClickListener(wifiDialog);
        w1.setOnClickListener(wifiDialog);
        w2.setOnClickListener(wifiDialog);


        // Flipping a switch changes only the working copy, re-enables the matching fields, and
        // re-checks whether Apply should be enabled.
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

    private void showBeaconDialog(final TextView view) {
        String originalValue = "";
        String title = "";
        // Any view id other than the three beacon fields returns without opening a dialog.
        switch (view.getId()) {
            case R.id.ble_setting_b0:
                originalValue = newSetting.b0;
                title = "BLE Beacon ID1";
                break;
            case R.id.ble_setting_b1:
                originalValue = newSetting.b1;
                title = "BLE Beacon ID2";
                break;
            case R.id.ble_setting_b2:
                originalValue = newSetting.b2;
                title = "BLE " +
                        "Beacon ID3";
                break;
            default:
                return;
        }

        OperatorEditDialog editDialog = OperatorEditDialog.createEditDialog(title, originalValue, null, WifiWhiteList.MAX_BEACON_ID, new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String result) {
                // The view id is read again when the dialog returns, to decide which field
                // receives the result. The text is updated in place instead of redrawing
                // everything.
                switch (view.getId()) {
                    case R.id.ble_setting_b0:
                        newSetting.b0 = result;
                        break;
                    case R.id.ble_setting_b1:
                        newSetting.b1 = result;
                        break;
                    case R.id.ble_setting_b2:
                        newSetting.b2 = result;
                        break;
                    default:
                        return;
                }
                view.setText(result);
                dataChange();
            }
        });
        // Beacon IDs are entered as hex and checked with LessEqual against MAX_BEACON_ID. The
        // length rule follows the message: an even number of characters, up to 40.
        editDialog.setBase(OperatorEditDialog.Base.HEX);
        editDialog.setOperator(new LessEqual());
        editDialog.setLength(OperatorEditDialog.LENGTH_CONDITION_MOD_2, 40);
        editDialog.setMessage("Hex String, Min 2 char, Max 40 char");
        editDialog.show(getFragmentManager(), "EditDialog");
    }

    private void showWifiDialog(final TextView view) {
        String originalValue = "";
        String title = "";
        switch (view.getId()) {
            case R.id.ble_setting_w0:
                originalValue = newSetting.w0;
                title = "AP SSID 1";
                break;
            case R.id.ble_setting_w1:
                originalValue = newSetting.w1;
                title = "AP SSID 2";
                break;
            case R.id.ble_setting_w2:
                originalValue = newSetting.w2;
                title = "AP SSID 3";
                break;
            default:
                return;
        }

        OperatorEditDialog editDialog = OperatorEditDialog.createEditDialog(title, originalValue,new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String result) {
                switch (view.getId()) {
                    case R.id.ble_setting_w0:
                        newSetting.w0 = result;
                        break;
                    case R.id.ble_setting_w1:
                        newSetting.w1 = result;
                        break;
                    case R.id.ble_setting_w2:
                        newSetting.w2 = result;
                        break;
                    default:
                        return;
                }
                view.setText(result);
                dataChange();
            }
        });
        // SSIDs have no numeric base and no operator. They are 1 to 15 characters long, with the
        // filter given as a regex class that matches parentheses and commas.
        editDialog.setBase(OperatorEditDialog.Base.NONE);
        editDialog.setOperator(null);
        editDialog.setFilter("[(),]");
        editDialog.setLength(1, 15);
        editDialog.setMessage("Max 15 char");
        editDialog.show(getFragmentManager(), "EditDialog");
    }

    private void dataChange() {
        // Relies on WifiWhiteList.equals comparing contents. Apply stays disabled while the copy
        // matches what the device reported.
        boolean flag = !newSetting.equals(DeviceModel.getInstance().getWifiWhiteList());
        apply.setEnabled(flag);
    }

    private void sendValue() {
        BleService bleService = ((MainActivity) getActivity()).bleService;
        // If there is no service or no connection, nothing is sent and the screen stays open
        // without a message.
        if (bleService != null) {
            if (bleService.isConnected()) {
                bleService.sendData(LtCommand.setBeaconSetting(newSetting.beacon, newSetting.b0, newSetting.b1, newSetting.b2));

                bleService.sendData(LtCommand.setWifiSetting(newSetting.wifi, newSetting.w0, newSetting.w1, newSetting.w2));

                // The two reads are queued after the two writes so the device reports its stored
                // values back.
                bleService.sendData(LtCommand.getBeaconSetting());

                bleService.sendData(LtCommand.getWifiSetting());

                // Leaves the screen and then shows the save notice through MainActivity.
                getActivity().onBackPressed();
                ((MainActivity) getActivity()).ShowSaveMessage();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Sending happens only after the user confirms; Cancel does nothing.
        OptionDialog optionDialog = new OptionDialog();
        optionDialog.setTitle(R.string.dialog_title_apply);
        optionDialog.setMessage(R.string.dialog_title_apply_message);
        optionDialog.setConfirmText(R.string.dialog_confirm);
        optionDialog.setCallback(new OptionDialog.OptionDialogCallback() {
            @Override
            public void onConfirm() {
                sendValue();
            }

            @Override
            public void onCancel() {

            }
        });
        optionDialog.show(getFragmentManager(), "apply");
    }

    /**
     * Delivered on the main thread, so the views can be touched here. It replaces newSetting with
     * a fresh copy of DeviceModel's setting.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataUpdate(DataUpdateEvent event) {
        Log.v(TAG, "onDataUpdate");
        setSetting(DeviceModel.getInstance().getWifiWhiteList());
    }
}
