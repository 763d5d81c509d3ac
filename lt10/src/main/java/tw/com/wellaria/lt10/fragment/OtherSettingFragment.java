/*
 * Lets the user edit a working copy of the device's OtherSetting and write it to the device over
 * BLE. setSetting clones the model's setting into newSetting. It must run before the first
 * onResume, because initZ5 and initZ6 read that copy. onResume then binds every widget, and each
 * widget's listener writes straight back into newSetting and calls dataChange. updateUI pushes
 * newSetting into the widgets only while resumed, and dataChange compares the copy with
 * DeviceModel to enable the apply button. Apply asks for confirmation, then sendValue sends the
 * values and closes the screen. While the screen is shown, each DataUpdateEvent clones the model
 * again and replaces any unsaved edits.
 */
package tw.com.wellaria.lt10.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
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
import tw.com.wellaria.lt10.settings.OtherSetting;

public class OtherSettingFragment extends MyFragment implements View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Working copy that every widget listener edits. setSetting replaces it as a whole, and
     * dataChange compares it with DeviceModel's setting.
     */
    private OtherSetting newSetting;

    private TextView o1;
    private Spinner gt;
    private TextView z5;
    /**
     * Kept so initZ5 can detach the watcher it attached on the previous resume.
     */
    private TextWatcher z5Watcher;

    private Switch rs;
    private View reedSwitchLayout;
    private TextView rt;

    private TextView z5text;
    private TextView z6text;
    private Switch z6;

    private ImageView eye;
    /**
     * Whether z5 is shown masked. It survives across resumes because only the eye click flips it,
     * and initZ5 picks the eye icon from it.
     */
    private boolean hide = true;
    private Switch o0;
    private Button apply;


    public OtherSettingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup contrainer, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_other_setting, contrainer, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Reverts only the o0, z6 and rs switches to the model's values. Where a value differs, that
     * switch's listener copies it into newSetting and rechecks the apply button (rs does this
     * through updateUI). The o1, gt, z5 and rt edits are kept.
     */
    @Override
    public void onBackPressed() {
        o0.setChecked(DeviceModel.getInstance().getOtherSetting().o0);
        z6.setChecked(DeviceModel.getInstance().getOtherSetting().z6);
        rs.setChecked(DeviceModel.getInstance().getOtherSetting().rs);
    }

    @Override
    public void onResume() {
        super.onResume();

        initO0();
        initO1();
        initGt();
        initZ5();
        initZ6();
        initReedSwitch();

        // apply must be bound before onShow. onShow runs updateUI, whose setters trigger listeners
        // that end in dataChange, and dataChange uses apply.
        apply = getView().findViewById(R.id.other_setting_apply);
        apply.setOnClickListener(this);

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

        // Hiding and showing pair unregister and register the same way pause and resume do, so
        // events arrive only while the screen is visible.
        if (hidden) {
            onHide();
        }
        else {
            onShow();
        }
    }

    /**
     * Registers at most once, since EventBus refuses to register the same subscriber twice, then
     * refreshes the widgets from newSetting.
     */
    private void onShow() {
        if (EventBus.getDefault().isRegistered(this) == false) {
            EventBus.getDefault().register(this);
        }

        updateUI();
    }

    private void onHide() {
        if (EventBus.getDefault().isRegistered(this) == true) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * A null argument leaves the current copy untouched. Cloning keeps edits off the model's
     * object, so dataChange can still see differences. If cloning throws, the old copy stays and
     * the widgets are refreshed from it.
     */
    public void setSetting(OtherSetting other) {
        if (other == null) {
            return;
        }

        // copy
        try {
            this.newSetting = other.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateUI();
    }

    private void updateUI() {

        // The views are bound only in onResume, so calls made before that draw nothing; the next
        // onShow calls this again.
        if (!this.isResumed()) {
            return;
        }

        this.o0.setChecked(newSetting.o0);
        this.o1.setText(String.valueOf(this.newSetting.o1));
        this.gt.setSelection(OtherSetting.getGtIndex(this.newSetting.gt));
        // A disabled z5 field was blanked by initZ5 and stays blank instead of showing the stored
        // value.
        if (z5.isEnabled()) {
            this.z5.setText(this.newSetting.z5);
        }
        this.rs.setChecked(this.newSetting.rs);
        this.rt.setText(String.valueOf(this.newSetting.rt));
        // rt can be edited only while the reed switch is on.
        this.rt.setEnabled(this.rs.isChecked());
        this.z6.setChecked(this.newSetting.z6);

        // Recomputed after every refresh, because setters that leave a value unchanged fire no
        // listener.
        dataChange();

    }

    private void initZ6() {
        Log.e("init", "z6");

        this.z6 = getView().findViewById(R.id.other_setting_z6);
        z6text = getView().findViewById(R.id.other_setting_z6_text);
        // z6 can be edited only when the copy's getz6 flag is true; when it is off, sendValue also
        // skips z6.
        if (newSetting.getz6 == false) {
            z6.setEnabled(false);
            z6text.setEnabled(false);
        }
        else if (newSetting.getz6) {
            z6.setEnabled(true);
            z6text.setEnabled(true);
        }

        this.z6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                newSetting.z6 = isChecked;
                dataChange();
            }
        });
    }

    private void initO0() {
        this.o0 = getView().findViewById(R.id.other_setting_o0);
        this.o0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                newSetting.o0 = isChecked;
                dataChange();
            }
        });
    }

    private void initO1() {

        this.o1 = getView().findViewById(R.id.other_setting_o1_edit);

        // Shows the entered text and also stores it in newSetting as an int; the dialog opens with
        // MIN_O1 and MAX_O1 as its bounds.
        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String data) {
                o1.setText(data);
                newSetting.o1 = Integer.parseInt(data);
                dataChange();
            }
        };

        getView().findViewById(R.id.other_setting_o1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog("(O1)", newSetting.o1, OtherSetting.MIN_O1, OtherSetting.MAX_O1, callback);
            }
        });

    }

    private void initGt() {

        this.gt = getView().findViewById(R.id.other_setting_gt_edit);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.other_setting_gt, android.R.layout.simple_spinner_dropdown_item);
        this.gt.setAdapter(adapter);
        this.gt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores a selection that arrives while no setting has been set. Otherwise the
                // spinner position is mapped back to a gt value through OtherSetting.
                if (newSetting == null) {
                    return;
                }
                newSetting.gt = OtherSetting.getGtValueFromIndex(position);
                dataChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    private void initZ5() {
        z5text = getView().findViewById(R.id.other_setting_z5_text);
        this.z5 = getView().findViewById(R.id.other_setting_z5_edit);
        // The watcher added on an earlier resume is removed first, so it neither fires on the text
        // set below nor piles up with the new one.
        if (z5Watcher != null) {
            z5.removeTextChangedListener(z5Watcher);
        }
        // A stored z5 of 1 to 7 characters disables and blanks the field. An empty value, or one
        // of 8 or more characters, is shown and editable; for example, a 5-character value gives a
        // disabled, empty field. The text is set before the watcher is added, so blanking leaves
        // newSetting.z5 unchanged.
        if (newSetting.z5.length() > 0 && newSetting.z5.length() < 8) {
            z5.setEnabled(false);
            z5text.setEnabled(false);
            z5.setText("");
        } else {
            z5.setEnabled(true);
            z5text.setEnabled(true);
            this.z5.setText(newSetting.z5);
        }

        z5Watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field rather than the changed range, so newSetting.z5 always
                // mirrors what is shown.
                newSetting.z5 = z5.getText().toString();
                dataChange();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        this.z5.addTextChangedListener(z5Watcher);

        eye = getView().findViewById(R.id.eye);
        eye.setImageResource(hide ? R.drawable.eye_disable : R.drawable.eye_enable);
        eye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.eye) {
                    if (hide) {
                        // show
                        eye.setImageResource(R.drawable.eye_enable);
                        z5.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        hide = false;
                    } else {
                        // hide
                        eye.setImageResource(R.drawable.eye_disable);
                        z5.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        hide = true;
                    }
                }
            }
        });

    }

    private void initReedSwitch() {

        this.reedSwitchLayout = getView().findViewById(R.id.other_setting_rs_layout);

        this.rs = getView().findViewById(R.id.other_setting_rs);
        this.rt = getView().findViewById(R.id.other_setting_rt);

        // Calls updateUI rather than dataChange, so rt's enabled state follows the switch at once.
        // updateUI's own setChecked uses the same value and fires no further callback.
        this.rs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                newSetting.rs = isChecked;
                updateUI();
            }
        });

        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String data) {
                rt.setText(data);
                newSetting.rt = Integer.parseInt(data);
                dataChange();
            }
        };

        this.rt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog("(RT)", newSetting.rt, OtherSetting.MIN_RT, OtherSetting.MAX_RT, callback);
            }
        });

    }

    /**
     * Apply is enabled only when the copy differs from the model, and never while an enabled z5
     * holds 1 to 7 characters. For example, typing "abc" into z5 keeps apply disabled even if o1
     * was changed. Clearing z5, or typing 8 characters, lets the comparison decide.
     */
    private void dataChange() {

        boolean hasChanged = !DeviceModel.getInstance().getOtherSetting().equals(this.newSetting);

        if (z5.isEnabled() && (newSetting.z5.length() > 0 && newSetting.z5.length() < 8)) {
            hasChanged = false;
        }

        apply.setEnabled(hasChanged);
    }

    /**
     * The dialog's input lengths are the digit counts of the bounds, so min 0 and max 255 give
     * lengths 1 and 3. now is the value the dialog starts with.
     */
    private void showEditDialog(String title, int now, int min, int max, OperatorEditDialog.EditDialogCallback callback) {
        OperatorEditDialog dialog = new OperatorEditDialog();
        dialog.setTitle(title);
        dialog.setMin(min);
        dialog.setMax(max);
        dialog.setDefault(now);
        dialog.setCallback(callback);
        dialog.setLength(String.valueOf(min).length(), String.valueOf(max).length());
        dialog.show(this.getFragmentManager(), "OperatorEditDialog");
    }

    /**
     * Nothing is sent and the screen stays open unless the BLE service exists and is connected.
     * o0, o1, gt and the reed switch (rs, rt) go in the combined command. z5 is not sent from here.
     */
    private void sendValue() {
        // getActivity is cast to MainActivity, which supplies the BLE service.
        MainActivity activity = (MainActivity) this.getActivity();
        BleService bleService = activity.bleService;
        if (bleService != null && bleService.isConnected()) {
            bleService.sendData(LtCommand.setOtherSetting(this.newSetting.o0, this.newSetting.o1, this.newSetting.gt,
                    this.newSetting.rs, this.newSetting.rt));

            // Waits 100 ms after the write, then requests the setting back so the model is
            // refreshed from the device.
            try {
                Thread.sleep(100);
                bleService.sendData(LtCommand.getOtherSetting());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // z6 travels in its own command pair, sent only when initZ6 left the switch enabled.
            if (z6.isEnabled()) {
                bleService.sendData(LtCommand.setZ6(newSetting.z6));
                bleService.sendData(LtCommand.getZ6());
            }

            // Leaves the screen first, then shows the saved message.
            this.getActivity().onBackPressed();
            activity.ShowSaveMessage();
        }
    }

    /**
     * Only the apply button uses this listener. Nothing is sent until the user confirms, and
     * cancelling does nothing.
     */
    @Override
    public void onClick(View v) {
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

        dialog.show(this.getFragmentManager(), "apply");
    }

    /**
     * Delivered on the main thread while registered. It rereads the model and overwrites
     * newSetting, so each update discards edits that were not applied.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataUpdate(DataUpdateEvent event) {
        Log.v(TAG, "onDataUpdate");

        OtherSetting otherSetting = DeviceModel.getInstance().getOtherSetting();
        setSetting(otherSetting);
    }
}
