/*
 * Edits the GPS settings c0, c1, c2 and cd on a working copy, newSetting, which setSetting clones
 * from the Gps that DeviceModel holds. A DataUpdateEvent triggers setSetting, setSetting triggers
 * updateUI, and updateUI pushes the copy into the widgets. Widget listeners and edit dialogs write
 * changes back into the copy, and dataChange enables Apply only while the copy differs from the
 * model. Apply opens a confirmation dialog, and after confirmation sendValue writes the copy to
 * the device over BleService. The fragment is registered on EventBus only while it is resumed and
 * not hidden.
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
import tw.com.wellaria.lt20.settings.Gps;

public class GpsFragment extends MyFragment implements View.OnClickListener {

    /**
     * The simple class name, used as the log tag.
     */
    private final String TAG = getClass().getSimpleName();
    private TextView c1, c2;
    private Switch c0, cd;
    /**
     * The copy that the widgets edit, null until setSetting first succeeds; updateUI and every
     * listener read it.
     */
    private Gps newSetting;
    private Button apply;
    private View c1Layout, c2Layout, cdLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gps,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here because getView is available only after onCreateView has
        // returned.
        initC0();
        initC1();
        initC2();
        initCD();

        apply = getView().findViewById(R.id.gps_apply);
        apply.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // setChecked fires a switch's listener only when the state actually changes, and those
        // listeners copy the model's values back into newSetting. The edited c1 and c2 values are
        // left as they are.
        cd.setChecked(DeviceModel.getInstance().getGps().cd);
        c0.setChecked(DeviceModel.getInstance().getGps().c0);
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

        // Hiding or showing a fragment through a transaction does not pause or resume it, so
        // registration is switched here as well. The isRegistered checks stop a second
        // registration, which EventBus would reject with an exception.
        if(hidden){
            onHide();
        } else {
            onShow();
        }
    }

    private void onShow(){
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        updateUI();
    }

    private void onHide(){
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    public void setSetting(Gps gps){
        if(gps == null) {
            return;
        }

        try {
            // Cloning keeps the widget edits from changing the model's own Gps. If clone throws,
            // the exception is only printed and newSetting keeps its earlier value.
            newSetting = gps.clone();
        } catch (Exception e){
            e.printStackTrace();
        }
        updateUI();
    }

    private void updateUI(){
        // Calls that arrive before the fragment is resumed are dropped, because onResume calls
        // updateUI again through onShow.
        if(!isResumed()){
            return;
        }

        c0.setChecked(newSetting.c0);
        c1.setText(String.valueOf(newSetting.c1));
        c2.setText(String.valueOf(newSetting.c2));
        cd.setChecked(newSetting.cd);
        // The cd row is shown only for type3 devices.
        cdLayout.setVisibility(DeviceModel.getInstance().isType3() ? View.VISIBLE : View.GONE);

        // The other three controls can be edited only while cd is on. For example, with cd false
        // the c0 switch and the C1 and C2 fields are disabled. On devices that are not type3 the
        // cd row is hidden, so this state comes only from the device.
        c0.setEnabled(newSetting.cd);
        c1.setEnabled(newSetting.cd);
        c1Layout.setEnabled(newSetting.cd);
        c2.setEnabled(newSetting.cd);
        c2Layout.setEnabled(newSetting.cd);

        dataChange();
    }

    private void initCD() {
        cd = getView().findViewById(R.id.gps_cd);
        cdLayout = getView().findViewById(R.id.gps_cd_layout);
        cd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                newSetting.cd = isChecked;
                // Toggling cd changes which controls are enabled, so the whole view is refreshed
                // instead of only calling dataChange.
                updateUI();
            }
        });
    }

    private void initC0() {
        c0 = getView().findViewById(R.id.gps_c0);
        c0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                newSetting.c0 = isChecked;
                dataChange();
            }
        });
    }

    private void initC1(){
        c1 = getView().findViewById(R.id.gps_c1_edit);
        final OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                c1.setText(value);
                // The dialog returns text, which is shown as it is and stored as an int.
                newSetting.c1 = Integer.parseInt(value);
                dataChange();
            }
        };

        c1Layout = getView().findViewById(R.id.gps_c1);
        // For C1 only the text view opens the editor, while for C2 below the whole row c2Layout
        // does.
        c1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog("(C1)", newSetting.c1, Gps.MIN_C1, Gps.MAX_C1, callback);
            }
        });
    }

    private void initC2(){
        c2 = getView().findViewById(R.id.gps_c2_edit);
        final OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                c2.setText(value);
                newSetting.c2 = Integer.parseInt(value);
                dataChange();
            }
        };
        c2Layout = getView().findViewById(R.id.gps_c2);
        c2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog("(C2)",newSetting.c2, Gps.MIN_C2, Gps.MAX_C2, callback);
            }
        });
    }

    private void dataChange() {
        // Apply is enabled exactly while Gps.equals reports that the copy differs from the model's
        // current setting.
        boolean change = !DeviceModel.getInstance().getGps().equals(newSetting);
        apply.setEnabled(change);
    }

    private void showEditDialog(String name, int value, int min, int max, OperatorEditDialog.EditDialogCallback callback){
        OperatorEditDialog dialog = new OperatorEditDialog();
        dialog.setTitle(name);
        dialog.setMin(min);
        dialog.setMax(max);
        dialog.setDefault(value);
        dialog.setCallback(callback);
        // The field lengths are the digit counts of the bounds. For example, bounds of 5 and 120
        // give lengths of 1 and 3.
        dialog.setLength(String.valueOf(min).length(), String.valueOf(max).length());

        dialog.show(getFragmentManager(), "OperatorEditDialog");
    }

    private void sendValue(){
        // When there is no service or no connection, nothing is sent and the screen stays open.
        BleService bleService = ((MainActivity)getActivity()).bleService;

        if(bleService != null && bleService.isConnected()){
            // Type3 devices get the command that includes cd, and other devices get the
            // three-value form.
            if(DeviceModel.getInstance().isType3()) {
                bleService.sendData(LtCommand.setGps(newSetting.c0, newSetting.c1, newSetting.c2, newSetting.cd));
            } else {
                bleService.sendData(LtCommand.setGps(newSetting.c0, newSetting.c1, newSetting.c2));
            }
            // The setting is read back from the device right after it is written.
            bleService.sendData(LtCommand.getGps());
            getActivity().onBackPressed();
            ((MainActivity) getActivity())
                    .ShowSaveMessage();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicking Apply only asks for confirmation, and the values are sent only in onConfirm.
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
     * Runs on the main thread because it updates the widgets, reloading newSetting from the model.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataUpdate(DataUpdateEvent event) {
        Log.v(TAG, "onDataUpdate");
        setSetting(DeviceModel.getInstance().getGps());
    }
}
