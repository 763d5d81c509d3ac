/*
 * Edits the device's operation mode. A spinner picks the mode, and that choice decides which other
 * controls are enabled: P0, or R0, R1 and the RH switch. Every control writes into newSetting, a
 * clone of the OperationMode held by DeviceModel, and then calls dataChange, which enables the
 * apply button only while newSetting differs from the model. Apply asks for confirmation, then
 * sendValue writes newSetting to the device over Bluetooth and leaves the screen. While the
 * fragment is visible it is registered on EventBus, and each DataUpdateEvent replaces newSetting
 * with the model's current value and redraws.
 */
package tw.com.wellaria.lt20.fragment;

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

import tw.com.wellaria.lt20.DeviceModel;
import tw.com.wellaria.lt20.MainActivity;
import tw.com.wellaria.lt20.R;
import tw.com.wellaria.lt20.bluetooth.BleService;
import tw.com.wellaria.lt20.command.LtCommand;
import tw.com.wellaria.lt20.dialog.OperatorEditDialog;
import tw.com.wellaria.lt20.dialog.OptionDialog;
import tw.com.wellaria.lt20.event.DataUpdateEvent;
import tw.com.wellaria.lt20.settings.OperationMode;

/**
 * 操作模式
 */
public class OperationModeFragment extends MyFragment implements View.OnClickListener{
    private final String TAG = getClass().getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container; the views are looked up later in
        // onActivityCreated, once getView() returns this layout.
        return inflater.inflate(R.layout.fragment_operation_mode, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each init method stores its view in a field and installs its listener, and updateUI and
        // changeMode read those fields, so all five must run before the fragment first resumes.
        initO4();
        initP0();
        initR0();
        initR1();
        initRH();

        // These two section containers are only enabled or disabled by changeMode.
        periodicView = getView().findViewById(R.id.operation_mode_periodic);
        motionView = getView().findViewById(R.id.operation_mode_motion);

        // The fragment is the click listener, and apply is the only view given it, so onClick
        // never checks which view was tapped.
        apply = getView().findViewById(R.id.operaion_mode_apply);
        apply.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Restores the RH switch to the model's value. If the state actually changes, setChecked
        // fires the switch's listener, which copies the value into newSetting and rechecks the
        // apply button.
        rh.setChecked(DeviceModel.getInstance().getOperationMode().rh);
    }

    // Overriding
    @Override
    public void onResume() {
        super.onResume();
        // The fragment is resumed at this point, so the updateUI call inside onShow does not
        // return early.
        onShow();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused the fragment is unregistered, so events sent then are not delivered;
        // newSetting changes again only on the next event or setSetting call.
        onHide();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding through a fragment transaction does not pause the fragment, so the subscription
        // follows visibility here too.
        if (hidden) {
            onHide();
        } else {
            onShow();
        }
    }

    private void onShow(){
        // The isRegistered check stops EventBus from throwing on a second register when both
        // onResume and onHiddenChanged call onShow.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        updateUI();
    }

    private void onHide(){
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    // Setter & Getter
    public void setSetting(OperationMode setting) {
        // A null setting is ignored, and the current working copy is kept.
        if(setting == null)
            return;

        try {
            // If clone throws, the stack trace is printed and newSetting keeps its previous value,
            // which is still null if no earlier call succeeded.
            this.newSetting = setting.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateUI();
    }

    // UI
    private void updateUI(){
        // Views are touched only while the fragment is resumed, because onShow redraws on resume.
        // The fields of newSetting are read without a null check, so setSetting must have
        // succeeded first.
        if(!isResumed())
            return;

        // Setting the selection can make the spinner call onItemSelected, which writes the o4
        // value for that index back into newSetting.
        o4.setSelection(OperationMode.getO4Index(newSetting.o4));
        p0.setText(String.valueOf(newSetting.p0));
        r0.setText(String.valueOf(newSetting.r0));
        r1.setText(String.valueOf(newSetting.r1));
        rh.setChecked(newSetting.rh);

        changeMode(isPeriodic());

        dataChange();
    }

    /**
     * The two groups exclude each other. True enables P0 and the periodic section and disables RH,
     * R0, R1 and the motion section; false does the reverse.
     */
    private void changeMode(boolean isPeriodic){
        p0.setEnabled(isPeriodic);
        periodicView.setEnabled(isPeriodic);

        rh.setEnabled(!isPeriodic);
        rhView.setEnabled(!isPeriodic);
        r0.setEnabled(!isPeriodic);
        r1.setEnabled(!isPeriodic);
        motionView.setEnabled(!isPeriodic);
    }

    private boolean isPeriodic(){
        // Periodic means that o4 maps to spinner index 0 in OperationMode's table. The result is
        // derived each time and never stored.
        return OperationMode.getO4Index(newSetting.o4) == 0;
    }

    private TextView p0;
    private TextView r0;
    private TextView r1;
    private Switch rh;
    private Spinner o4;
    private View rhView;

    private View periodicView;
    private View motionView;
    private Button apply;

    private void initO4(){
        o4 = getView().findViewById(R.id.operaion_mode_o4_edit);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(),
                R.array.operating_mode,
                android.R.layout.simple_spinner_dropdown_item);
        o4.setAdapter(adapter);
        o4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Selections made before any setting has arrived are ignored. Otherwise the o4
                // value for the chosen index is stored and the enabled fields switch at once.
                if(newSetting == null)
                    return;

                newSetting.o4 = OperationMode.getO4ValueFromIndex(position);
                changeMode(isPeriodic());
                dataChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void initP0(){
        p0 = getView().findViewById(R.id.operaion_mode_p0_edit);
        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                p0.setText(value);
                // parseInt throws NumberFormatException on text that is not a plain integer, so
                // this relies on the dialog returning digits within P0's bounds.
                newSetting.p0 = Integer.parseInt(value);
                dataChange();
            }
        };

        p0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the current working value, limited to P0's bounds from
                // OperationMode.
                showEditDialog("(P0)", newSetting.p0, OperationMode.MIN_P0, OperationMode.MAX_P0, callback);
            }
        });
    }

    /**
     * R0 and R1 are handled exactly like P0, each with its own bounds.
     */
    private void initR0(){
        r0 = getView().findViewById(R.id.operaion_mode_r0);
        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                r0.setText(value);
                newSetting.r0 = Integer.parseInt(value);
                dataChange();
            }
        };

        r0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog("(R0)", newSetting.r0, OperationMode.MIN_R0, OperationMode.MAX_R0, callback);
            }
        });
    }

    private void initR1(){
        r1 = getView().findViewById(R.id.operaion_mode_r1);
        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                r1.setText(value);
                newSetting.r1 = Integer.parseInt(value);
                dataChange();
            }
        };

        r1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog("(R1)", newSetting.r1, OperationMode.MIN_R1, OperationMode.MAX_R1, callback);
            }
        });
    }

    private void initRH(){
        rhView = getView().findViewById(R.id.operaion_mode_rh_view);
        rh = getView().findViewById(R.id.operaion_mode_rh);
        rh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Every real toggle, including one caused by setChecked in onBackPressed, is
                // copied into newSetting.
                newSetting.rh = b;
                dataChange();
            }
        });
    }

    /**
     * The working copy that the controls edit and dataChange compares with the model; it is null
     * until setSetting succeeds.
     */
    private OperationMode newSetting;

    private void dataChange(){
        // Relies on OperationMode.equals. For example, if P0 is changed and then set back to its
        // old value, apply becomes disabled again.
        boolean changed = !DeviceModel.getInstance().getOperationMode().equals(newSetting);

        apply.setEnabled(changed);
    }

    private void sendValue(){
        // Assumes the host activity is MainActivity; its bleService may be null.
        BleService bleService = ((MainActivity)getActivity()).bleService;
        // Without a connected service nothing is sent and the screen stays open, so the edits stay
        // pending.
        if(bleService != null && bleService.isConnected()) {
            // The set command carries all five fields, and the get command is sent after it on the
            // same service.
            bleService.sendData(LtCommand.setOperationMode(
                    newSetting.o4,
                    newSetting.p0,
                    newSetting.r0,
                    newSetting.r1,
                    newSetting.rh
            ));
            bleService.sendData(LtCommand.getOperationMode());

            // Leaves the screen first, then shows the save message through the activity.
            getActivity().onBackPressed();
            ((MainActivity)getActivity()).ShowSaveMessage();
        }
    }

    private void showEditDialog(String title, int value, int min, int max, OperatorEditDialog.EditDialogCallback callback){
        OperatorEditDialog editDialog = new OperatorEditDialog();
        editDialog.setTitle(title);
        editDialog.setMin(min);
        editDialog.setMax(max);
        editDialog.setDefault(value);
        editDialog.setCallback(callback);
        // The input length limits are the digit counts of the bounds: min 1 and max 600 give 1 and
        // 3. A negative min also counts its minus sign.
        editDialog.setLength(String.valueOf(min).length(), String.valueOf(max).length());
        editDialog.show(getFragmentManager(), "OperatorEditDialog");
    }

    // Handler
    @Override
    public void onClick(View view) {
        // Nothing is sent until the user confirms; cancelling leaves newSetting and the apply
        // button as they are.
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

    // Event
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataUpdate(DataUpdateEvent event) {
        Log.v(TAG, "onDataUpdate");

        // Any edits not yet applied are replaced by the model's current value.
        setSetting(DeviceModel.getInstance().getOperationMode());
    }
}
