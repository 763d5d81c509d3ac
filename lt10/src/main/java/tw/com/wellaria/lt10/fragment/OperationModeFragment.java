/*
 * Lets the user edit the device's operation mode (O4, P0, R0, R1, RH) and send it. setSetting
 * stores a clone of DeviceModel's mode in newSetting; the spinner, three edit dialogs and the
 * switch change newSetting, and dataChange enables Apply only while it differs from the mode
 * DeviceModel holds. Apply opens a confirmation whose confirm runs sendValue. The fragment listens
 * on the default EventBus only while shown and resumed, and each DataUpdateEvent reloads
 * newSetting from DeviceModel, replacing unsent edits.
 */
package tw.com.wellaria.lt10.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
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
import tw.com.wellaria.lt10.settings.OperationMode;

public class OperationModeFragment extends MyFragment implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();

    // O4
    private Spinner o4Spinner;

    // P0
    private TextView p0Text;
    private View periodicView;

    // R0
    private TextView r0Text;

    // R1
    private TextView r1Text;

    // RH
    private View motionView;
    private Switch rhSwitch;
    private View rhView;

    private Button apply;

    /**
     * Working copy edited by the controls and sent on Apply; null until setSetting stores one.
     */
    private OperationMode newSetting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_operation_mode, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initO4();
        initP0();
        initR0();
        initR1();
        initRH();

        periodicView = getView().findViewById(R.id.operation_mode_periodic);
        motionView = getView().findViewById(R.id.operation_mode_motion);
        // apply is the only view given this fragment as its click listener, so onClick always
        // means Apply.
        apply = getView().findViewById(R.id.operaion_mode_apply);
        apply.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Only RH is reset; setChecked fires the switch listener when the state changes, which
        // writes newSetting.rh and re-evaluates Apply.
        rhSwitch.setChecked(DeviceModel.getInstance().getOperationMode().rh);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume and onHiddenChanged cover both ways the page appears: resumed, or shown by a
        // transaction that does not resume it.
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
        // The check prevents a second register when both paths fire; EventBus throws if a
        // subscriber registers twice.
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

    public void setSetting(OperationMode setting) {
        if (setting == null) {
            // A null setting is ignored and the previous edits stay.
            return;
        }
        try {
            newSetting = setting.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateUI();
    }

    private void updateUI() {
        if (!isResumed()) {
            // Views update only while resumed; onResume reaches updateUI through onShow, so a
            // setting stored earlier appears then.
            return;
        }
        o4Spinner.setSelection(OperationMode.getO4Index(newSetting.o4));
        p0Text.setText(String.valueOf(newSetting.p0));
        r0Text.setText(String.valueOf(newSetting.r0));
        r1Text.setText(String.valueOf(newSetting.r1));
        rhSwitch.setChecked(newSetting.rh);
        changeMode(isPeriodic());
        dataChange();
    }

    private void changeMode(boolean periodic) {
        // Spinner index 0 is periodic and enables only the P0 field and its view; any other index
        // enables RH, R0, R1 and the motion view instead.
        p0Text.setEnabled(periodic);
        periodicView.setEnabled(periodic);
        rhSwitch.setEnabled(!periodic);
        rhView.setEnabled(!periodic);
        r0Text.setEnabled(!periodic);
        r1Text.setEnabled(!periodic);
        motionView.setEnabled(!periodic);
    }

    private boolean isPeriodic() {
        return OperationMode.getO4Index(newSetting.o4) == 0;
    }

    private void initO4() {
        o4Spinner = getView().findViewById(R.id.operaion_mode_o4_edit);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.operating_mode, android.R.layout.simple_spinner_dropdown_item);
        o4Spinner.setAdapter(adapter);
        o4Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // This callback may run before setSetting has stored a setting, and the assignment
                // below would then fail.
                if (newSetting == null) {
                    return;
                }
                newSetting.o4 = OperationMode.getO4ValueFromIndex(position);
                changeMode(isPeriodic());
                dataChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void initP0() {
        p0Text = getView().findViewById(R.id.operaion_mode_p0_edit);
        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                p0Text.setText(value);
                // parseInt throws NumberFormatException on non-integer text; the dialog is opened
                // with MIN_P0 and MAX_P0 as its bounds.
                newSetting.p0 = Integer.parseInt(value);
                dataChange();
            }
        };
        p0Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog("(P0)", newSetting.p0, OperationMode.MIN_P0, OperationMode.MAX_P0, callback);
            }
        });
    }

    private void initR0() {
        r0Text = getView().findViewById(R.id.operaion_mode_r0);
        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                r0Text.setText(value);
                newSetting.r0 = Integer.parseInt(value);
                dataChange();
            }
        };
        r0Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog("(R0)", newSetting.r0, OperationMode.MIN_R0, OperationMode.MAX_R0, callback);
            }
        });
    }

    private void initR1() {
        r1Text = getView().findViewById(R.id.operaion_mode_r1);
        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                r1Text.setText(value);
                newSetting.r1 = Integer.parseInt(value);
                dataChange();
            }
        };
        r1Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog("(R1)", newSetting.r1, OperationMode.MIN_R1, OperationMode.MAX_R1, callback);
            }
        });
    }

    private void initRH() {
        rhView = getView().findViewById(R.id.operaion_mode_rh_view);
        rhSwitch = getView().findViewById(R.id.operaion_mode_rh);
        rhSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                newSetting.rh = isChecked;
                dataChange();
            }
        });
    }

    private void dataChange() {
        boolean isChange = !DeviceModel.getInstance().getOperationMode().equals(newSetting);
        apply.setEnabled(isChange);
    }

    /**
     * The set command carries o4, p0, r0, r1 and rh. A get follows at once so the stored mode is read
     * back from the device. Without a connection nothing is sent and the screen stays open.
     */
    private void sendValue() {
        // The cast requires the host activity to be MainActivity.
        BleService bleService = ((MainActivity) getActivity()).bleService;
        if (bleService != null && bleService.isConnected()) {
            String commandSend = LtCommand.setOperationMode(newSetting.o4, newSetting.p0, newSetting.r0, newSetting.r1, newSetting.rh);
            bleService.sendData(commandSend);
            String commandGet = LtCommand.getOperationMode();
            bleService.sendData(commandGet);

            getActivity().onBackPressed();
            ((MainActivity) getActivity()).ShowSaveMessage();
        }
    }

    private void showEditDialog(String title, int oldValue, int min, int max, OperatorEditDialog.EditDialogCallback callback) {
        OperatorEditDialog dialog = new OperatorEditDialog();
        dialog.setTitle(title);
        dialog.setMin(min);
        dialog.setMax(max);
        dialog.setDefault(oldValue);
        dialog.setCallback(callback);
        // setLength gets the digit counts of min and max, so min 1 and max 3600 give 1 and 4; a
        // negative min counts its minus sign.
        dialog.setLength(String.valueOf(min).length(), String.valueOf(max).length());
        dialog.show(getFragmentManager(), "OperatorEditDialog");
    }

    @Override
    public void onClick(View view) {
        OptionDialog dialog = new OptionDialog();
        dialog.setTitle(R.string.dialog_title_apply);
        dialog.setMessage(R.string.dialog_title_apply_message);
        dialog.setConfirmText(R.string.dialog_confirm);
        dialog.setCallback(new OptionDialog.OptionDialogCallback() {
            @Override
            public void onConfirm() {
                // Only confirm sends; cancel leaves newSetting and the enabled Apply button as
                // they were.
                sendValue();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show(getFragmentManager(), "apply");
    }

    /**
     * ThreadMode.MAIN delivers on the UI thread, so setSetting may touch views; every event
     * discards unsent edits.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataUpdate(DataUpdateEvent event) {
        Log.v(TAG, "onDataUpdate");
        setSetting(DeviceModel.getInstance().getOperationMode());
    }
}
