/*
 * Edits the device's other settings: the O0 switch, the O1 number, the GT spinner, and the RS
 * switch with its RT number. The controls write into newSetting, a clone of DeviceModel's
 * OtherSetting, and dataChange enables apply only while newSetting differs from the model. The
 * reed-switch row is shown only when DeviceModel reports type 3, and only then does sendValue
 * include RS and RT in the command it sends after confirmation. While the fragment is visible it
 * is registered on EventBus, and each DataUpdateEvent reloads newSetting from the model and
 * redraws.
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
import tw.com.wellaria.lt20.settings.OtherSetting;

/**
 * 其他設定
 */
public class OtherSettingFragment extends MyFragment implements View.OnClickListener{
    private final String TAG = getClass().getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_other_setting, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The init methods fill the view fields that updateUI reads, so they must run before the
        // fragment first resumes.
        initO0();
        initO1();
        initGt();
        initReedSwitch();

        // Apply is the only view given this listener, so onClick never checks which view was
        // tapped.
        apply = getView().findViewById(R.id.other_setting_apply);
        apply.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Both switches go back to the model's values. Each setChecked that changes state runs its
        // listener, and for RS that listener also redraws the whole screen.
        o0.setChecked(DeviceModel.getInstance().getOtherSetting().o0);
        rs.setChecked(DeviceModel.getInstance().getOtherSetting().rs);
    }

    // Overriding
    @Override
    public void onResume() {
        super.onResume();
        onShow();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused the fragment is unregistered, so events sent then are not delivered until
        // it is shown again.
        onHide();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding through a transaction does not pause the fragment, so the subscription follows
        // visibility here as well.
        if (hidden) {
            onHide();
        } else {
            onShow();
        }
    }

    private void onShow(){
        // The check stops EventBus from throwing on a second register when both resume and unhide
        // call onShow.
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
    public void setSetting(OtherSetting setting) {
        if(setting == null)
            return;

        try {
            // On failure the stack trace is printed and the previous newSetting, possibly null,
            // stays in use.
            this.newSetting = setting.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateUI();
    }

    // UI
    private void updateUI(){
        // Runs only while resumed, and reads newSetting without a null check, so setSetting must
        // have succeeded first.
        if(!isResumed())
            return;

        o0.setChecked(newSetting.o0);
        o1.setText(String.valueOf(newSetting.o1));
        gt.setSelection(OtherSetting.getGtIndex(newSetting.gt));
        rs.setChecked(newSetting.rs);
        rt.setText(String.valueOf(newSetting.rt));

        // RT is editable only while RS is on. Reading the switch right after setting it gives the
        // value of newSetting.rs.
        rt.setEnabled(rs.isChecked());
        // On devices that are not type 3 the row is GONE, so it takes no space.
        reedSwitchLayout.setVisibility(DeviceModel.getInstance().isType3() ? View.VISIBLE : View.GONE);

        dataChange();
    }

    private TextView o1;
    private Switch o0;
    private Spinner gt;
    private Switch rs;
    private TextView rt;
    private Button apply;

    private void initO0(){
        o0 = getView().findViewById(R.id.other_setting_o0);
        o0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                newSetting.o0 = b;
                dataChange();
            }
        });
    }

    private void initO1(){
        o1 = getView().findViewById(R.id.other_setting_o1_edit);
        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                o1.setText(value);
                // parseInt throws on non-integer text, so this relies on the dialog returning
                // digits within O1's bounds.
                newSetting.o1 = Integer.parseInt(value);
                dataChange();
            }
        };

        // The click target is the whole O1 row, not only its text view.
        getView().findViewById(R.id.other_setting_o1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog("(O1)", newSetting.o1, OtherSetting.MIN_O1, OtherSetting.MAX_O1, callback);
            }
        });
    }

    private void initGt(){
        gt = getView().findViewById(R.id.other_setting_gt_edit);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(),
                R.array.other_setting_gt,
                android.R.layout.simple_spinner_dropdown_item);
        gt.setAdapter(adapter);
        gt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Selections fired before any setting has arrived are ignored.
                if(newSetting == null)
                    return;

                // GT changes no enabled state, so only the apply button is rechecked.
                newSetting.gt = OtherSetting.getGtValueFromIndex(position);
                dataChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private View reedSwitchLayout;
    private void initReedSwitch(){
        reedSwitchLayout = getView().findViewById(R.id.other_setting_rs_layout);
        rs = getView().findViewById(R.id.other_setting_rs);
        rt = getView().findViewById(R.id.other_setting_rt);
        rs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                newSetting.rs = b;
                // Calls updateUI rather than dataChange so that RT's enabled state follows the
                // switch. updateUI calls setChecked again with the same value, and CompoundButton
                // fires its listener only on a real change, so this does not recurse.
                updateUI();
            }
        });

        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                rt.setText(value);
                // Same parsing rule as O1, limited by RT's bounds.
                newSetting.rt = Integer.parseInt(value);
                dataChange();
            }
        };

        rt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog("(RT)", newSetting.rt, OtherSetting.MIN_RT, OtherSetting.MAX_RT, callback);
            }
        });
    }

    /**
     * The working copy that the controls edit; it is null until setSetting succeeds.
     */
    private OtherSetting newSetting;

    private void dataChange(){
        // Relies on OtherSetting.equals. Toggling O0 twice, for example, disables apply again.
        boolean changed = !DeviceModel.getInstance().getOtherSetting().equals(newSetting);

        apply.setEnabled(changed);
    }

    private void showEditDialog(String title, int value, int min, int max, OperatorEditDialog.EditDialogCallback callback){
        OperatorEditDialog editDialog = new OperatorEditDialog();
        editDialog.setTitle(title);
        editDialog.setMin(min);
        editDialog.setMax(max);
        editDialog.setDefault(value);
        editDialog.setCallback(callback);
        // The length limits are the digit counts of the bounds: min 0 and max 255 give 1 and 3.
        editDialog.setLength(String.valueOf(min).length(), String.valueOf(max).length());
        editDialog.show(getFragmentManager(), "OperatorEditDialog");
    }

    private void sendValue(){
        BleService bleService = ((MainActivity)getActivity()).bleService;
        // Without a connected service nothing is sent and the screen stays open.
        if(bleService != null && bleService.isConnected()) {
            // Type 3 devices get the five-argument command with RS and RT. Other devices get only
            // O0, O1 and GT, so RS and RT edits are not sent to them.
            if(DeviceModel.getInstance().isType3()){
                bleService.sendData(LtCommand.setOtherSetting(
                        newSetting.o0,
                        newSetting.o1,
                        newSetting.gt,
                        newSetting.rs,
                        newSetting.rt
                ));
            }else {
                bleService.sendData(LtCommand.setOtherSetting(
                        newSetting.o0,
                        newSetting.o1,
                        newSetting.gt
                ));
            }

            // The get command follows the set command on the same service.
            bleService.sendData(LtCommand.getOtherSetting());

            // Leaves the screen before the activity shows the save message.
            getActivity().onBackPressed();
            ((MainActivity)getActivity()).ShowSaveMessage();
        }
    }

    // Handler
    @Override
    public void onClick(View view) {
        // Nothing is sent until the user confirms; cancelling keeps the pending edits.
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

        // Edits not yet applied are discarded in favour of the model's current value.
        setSetting(DeviceModel.getInstance().getOtherSetting());
    }
}
