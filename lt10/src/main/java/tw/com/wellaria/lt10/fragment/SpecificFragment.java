/*
 * Offers three device actions, each behind a confirmation dialog: saving the z5 value, a factory
 * restore and a power-off. setSetting clones the model's OtherSetting into newSetting, and it must
 * run before the first onResume because initZ5 reads that copy. The z5 field and its watcher then
 * edit the copy, and dataChange enables the password button whenever the copy differs from
 * DeviceModel. The z5 save, the restore and the power-off each end by disconnecting the BleService
 * held by MainActivity. While shown, the fragment is registered on EventBus, and each
 * DataUpdateEvent clones the model again and refreshes both the field and the power-off state.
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
import android.widget.Button;
import android.widget.ImageView;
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
import tw.com.wellaria.lt10.event.DataUpdateEvent;
import tw.com.wellaria.lt10.settings.OtherSetting;

public class SpecificFragment extends MyFragment {

    private final String TAG = this.getClass().getSimpleName();

    private TextView z5text;
    private TextView z5hinttext;
    private TextView z5;
    private TextWatcher z5Watcher;

    /**
     * Working copy of the model's setting. Only z5 is edited here, but the equality check in
     * dataChange covers every field.
     */
    private OtherSetting newSetting;
    private Button passwordApply;
    private ImageView eye;
    /**
     * Masking state for z5, kept across resumes and flipped only by the eye.
     */
    private boolean hide = true;

    private Button restoreApply;
    private Button poweroffApply;
    /**
     * Label that is enabled and disabled together with poweroffApply.
     */
    private TextView poweroff;




    public SpecificFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup contrainer, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_specific, contrainer, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }



    @Override
    public void onResume() {
        super.onResume();

        initZ5();

        // Each resume binds a fresh listener; the z5 value is sent only after the dialog is
        // confirmed.
        passwordApply = getView().findViewById(R.id.password_apply);
        passwordApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                OptionDialog dialog = new OptionDialog();
                dialog.setTitle(R.string.dialog_title_apply);
                dialog.setMessage(R.string.dialog_title_save_password_message);
                dialog.setConfirmText(R.string.dialog_confirm);
                dialog.setIcon(R.drawable.warning_icon);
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
        });

        // These three views are looked up in the activity's whole view tree rather than in this
        // fragment's view.
        restoreApply = getActivity().findViewById(R.id.restore_apply);
        poweroffApply = getActivity().findViewById(R.id.power_off_apply);
        poweroff = getActivity().findViewById(R.id.specific_poweroff_text);
        restoreApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        });

        poweroffApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionDialog dialog = new OptionDialog();
                dialog.setTitle(R.string.dialog_title_poweroff);
                dialog.setMessage(R.string.dialog_title_poweroff_message);
                dialog.setNotice(R.string.dialog_title_restore_notice);
                dialog.setConfirmText(R.string.dialog_confirm);
                dialog.setIcon(R.drawable.warning_icon);

                dialog.setCallback(new OptionDialog.OptionDialogCallback() {
                    @Override
                    public void onConfirm() {
                        poweroff();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show(getFragmentManager(), "poweroff");
            }
        });
        // Power-off is allowed only while DeviceModel.enableLC() is true; updateUI repeats this
        // check after each data update.
        if (DeviceModel.getInstance().enableLC()) {
            poweroffApply.setEnabled(true);
            poweroff.setEnabled(true);
        }
        else if (!DeviceModel.getInstance().enableLC()) {
            poweroffApply.setEnabled(false);
            poweroff.setEnabled(false);
        }


        // Runs last, after every button is bound, because updateUI reaches dataChange, which uses
        // passwordApply.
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

        // Hiding and showing stop and start event delivery in the same way that pause and resume
        // do.
        if (hidden) {
            onHide();
        }
        else {
            onShow();
        }
    }

    /**
     * Registers only when not already registered, then refreshes from newSetting.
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
     * A null argument leaves the copy alone. A failed clone keeps the previous copy and still
     * refreshes from it.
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

        // The views are bound only in onResume, so earlier calls do nothing.
        if (!this.isResumed()) {
            return;
        }

        // A disabled z5 was blanked by initZ5 and is not refilled here.
        if (z5.isEnabled()) {
            this.z5.setText(this.newSetting.z5);
        }
        if (DeviceModel.getInstance().enableLC()) {
            poweroffApply.setEnabled(true);
            poweroff.setEnabled(true);
        }
        else if (!DeviceModel.getInstance().enableLC()) {
            poweroffApply.setEnabled(false);
            poweroff.setEnabled(false);
        }

        dataChange();
    }

    private void initZ5() {

        z5text = getView().findViewById(R.id.other_setting_z5_text);
        z5hinttext = getView().findViewById(R.id.other_setting_z5_hint_text);
        this.z5 = getView().findViewById(R.id.other_setting_z5_edit);
        // The watcher added on an earlier resume is removed first, so it neither fires on the text
        // set below nor piles up with the new one.
        if (z5Watcher != null) {
            z5.removeTextChangedListener(z5Watcher);
        }

        // A stored z5 of 1 to 7 characters disables the field, its label and the hint, gives the
        // hint one fixed color and blanks the field. An empty value, or one of 8 or more
        // characters, enables all three, gives the hint another color and shows the value. The
        // text is set before the watcher exists, so newSetting.z5 is not overwritten.
        if (newSetting.z5.length() > 0 && newSetting.z5.length() < 8) {
            z5.setEnabled(false);
            z5text.setEnabled(false);
            z5hinttext.setTextColor(0xffdcdcdc);
            z5hinttext.setEnabled(false);
            z5.setText("");
        } else {
            z5.setEnabled(true);
            z5text.setEnabled(true);
            z5hinttext.setEnabled(true);
            z5hinttext.setTextColor(0xffff0000);
            this.z5.setText(newSetting.z5);
        }

        z5Watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Copies the whole field text into the copy on each change.
                newSetting.z5 = z5.getText().toString();
                dataChange();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        this.z5.addTextChangedListener(z5Watcher);

        // hide starts true with the eye_disable icon. Each click swaps between the two
        // transformation methods and flips hide; the icon shown follows hide.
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

    /**
     * No length rule applies here: any difference from the model, including a z5 of 1 to 7
     * characters, enables the button.
     */
    private void dataChange() {
        boolean hasChanged = !DeviceModel.getInstance().getOtherSetting().equals(this.newSetting);
        passwordApply.setEnabled(hasChanged);
    }

    /**
     * Acts only when the service exists and is connected. It writes z5, requests z5 back, waits
     * 100 ms, then resets and disconnects the service. When not connected, nothing happens.
     */
    private void sendValue() {
        MainActivity activity = (MainActivity) this.getActivity();
        BleService bleService = activity.bleService;
        if (bleService != null && bleService.isConnected()) {
            bleService.sendData(LtCommand.setZ5(this.newSetting.z5));
            bleService.sendData(LtCommand.getZ5());

            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            bleService.reset();
            bleService.disconnect();

        }
    }

    /**
     * Runs only from the restore dialog's confirm, and follows the command with a disconnect, as
     * poweroff does.
     */
    private void restore() {
        MainActivity activity = (MainActivity) this.getActivity();
        BleService bleService = activity.bleService;
        bleService.restore();
        bleService.disconnect();
    }

    /**
     * Runs only from the power-off dialog's confirm, which can be reached only while enableLC()
     * kept the button enabled.
     */
    private void poweroff() {
        MainActivity activity = (MainActivity) this.getActivity();
        BleService bleService = activity.bleService;
        bleService.poweroff();
        bleService.disconnect();
    }

    /**
     * On the main thread, replaces newSetting with a fresh clone of the model, dropping any typed
     * z5, and checks the power-off state again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataUpdate(DataUpdateEvent event) {
        Log.v(TAG, "specific onDataUpdate");

        OtherSetting otherSetting = DeviceModel.getInstance().getOtherSetting();
        setSetting(otherSetting);
    }
}
