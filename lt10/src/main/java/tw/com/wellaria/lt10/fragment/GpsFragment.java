/*
 * Edits the device's GPS settings (cd, c0, c1, c2) in a working Gps object and sends them over
 * BLE. While the fragment is resumed and not hidden, it is registered with EventBus, and each
 * DataUpdateEvent reloads newSetting from DeviceModel and refreshes the views. Switch toggles and
 * OperatorEditDialog entries write into newSetting, and after each one dataChange enables Apply
 * only while newSetting differs from the model's Gps. Apply asks for confirmation through
 * OptionDialog; sendValue then sends two set commands and a read request, navigates back and shows
 * the save message.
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
import tw.com.wellaria.lt10.settings.Gps;

public class GpsFragment extends MyFragment implements View.OnClickListener
{
    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();
    private View cdLayout, c1Layout, c2Layout;
    private Switch cd, c0;
    private TextView c1, c2;
    /**
     * Working value that the controls edit; it is set from gps.clone() in setSetting and compared
     * with DeviceModel's Gps to decide whether Apply is enabled.
     */
    private Gps newSetting;
    private Button apply;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_gps, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Views and listeners are bound here, once getView() exists and before onResume calls
        // updateUI on them.
        initC0();
        initC1();
        initC2();
        initCD();
        apply = getView().findViewById(R.id.gps_apply);
        apply.setOnClickListener(this);
    }

    /**
     * Resets only the cd and c0 switches to the model's values; when a switch actually changes,
     * its listener copies the value into newSetting. Edited C1 and C2 values are kept.
     */
    @Override
    public void onBackPressed() {
        cd.setChecked(DeviceModel.getInstance().getGps().cd);
        c0.setChecked(DeviceModel.getInstance().getGps().c0);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        onShow();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        onHide();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // Fragments toggled with hide and show are not paused, so registration also follows the
        // hidden flag.
        if(hidden)
            onHide();
        else
            onShow();
    }

    private void onShow()
    {
        // Guarded because both onResume and onHiddenChanged can call this, and EventBus throws
        // when an already registered subscriber registers again.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        updateUI();
    }

    private void onHide()
    {
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    public void setSetting(Gps gps)
    {
        if(gps == null)
            return;
        try {
            // If clone throws, the stack trace is printed and newSetting keeps its previous value,
            // but the views are still refreshed.
            newSetting = gps.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateUI();
    }

    private void updateUI()
    {
        // Skipped until the fragment is resumed; onResume reaches updateUI through onShow, so a
        // setting received earlier is shown then.
        if(!isResumed())
            return;
        // setChecked fires c0's listener only when the state changes; the listener writes the same
        // value back and rechecks Apply.
        c0.setChecked(newSetting.c0);
        c1.setText(String.valueOf(newSetting.c1));
        c2.setText(String.valueOf(newSetting.c2));

        //cd enables/disables the other settings
        cd.setChecked(newSetting.cd);
        // cdLayout is never disabled, so cd itself stays usable to turn the other controls back
        // on.
        c0.setEnabled(newSetting.cd);
        c1.setEnabled(newSetting.cd);
        c1Layout.setEnabled(newSetting.cd);
        c2.setEnabled(newSetting.cd);
        c2Layout.setEnabled(newSetting.cd);
        dataChange();
    }

    private void initCD()
    {
        cd = getView().findViewById(R.id.gps_cd);
        cdLayout = getView().findViewById(R.id.gps_cd_layout);
        cd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                newSetting.cd = isChecked;
                // Running updateUI again refreshes which controls cd enables, as well as the Apply
                // button.
                updateUI();
            }
        });
    }

    private void initC0()
    {
        c0 = getView().findViewById(R.id.gps_c0);
        c0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                newSetting.c0 = isChecked;
                dataChange();
            }
        });
    }

    private void initC1()
    {
        c1 = getView().findViewById(R.id.gps_c1_edit);
        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String text) {
                c1.setText(text);
                // The text is shown first, then parsed into newSetting before Apply is rechecked.
                newSetting.c1 = Integer.parseInt(text);
                dataChange();
            }
        };
        c1Layout = getView().findViewById(R.id.gps_c1);
        c1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog("(C1)", newSetting.c1, Gps.MIN_C1, Gps.MAX_C1, callback);
            }
        });
    }

    private void initC2()
    {
        c2 = getView().findViewById(R.id.gps_c2_edit);
        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String text) {
                c2.setText(text);
                newSetting.c2 = Integer.parseInt(text);
                dataChange();

            }
        };
        c2Layout = getView().findViewById(R.id.gps_c2);
        // C2 opens its editor from the whole row, while C1 opens it from the value view only.
        c2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog("(C2)", newSetting.c2, Gps.MIN_C2, Gps.MAX_C2, callback);
            }
        });
    }

    private void dataChange() {

        // Apply is enabled only while Gps.equals reports newSetting as different from the model's
        // current Gps.
        boolean changed = !DeviceModel.getInstance().getGps().equals(newSetting);
        apply.setEnabled(changed);
    }

    private void showEditDialog(String title, int defaultValue, int min, int max, OperatorEditDialog.EditDialogCallback callback) {
        OperatorEditDialog dialog = new OperatorEditDialog();
        dialog.setTitle(title);
        dialog.setMin(min);
        dialog.setMax(max);
        dialog.setDefault(defaultValue);
        dialog.setCallback(callback);
        // Input length bounds come from digit counts; for example, min 5 and max 3600 give 1 and
        // 4.
        dialog.setLength(String.valueOf(min).length(),String.valueOf(max).length());
        dialog.show(getFragmentManager(), "OperatorEditDialog");
    }

    private void sendValue()
    {
        BleService service = ((MainActivity) getActivity()).bleService;
        // With no service or no connection, nothing is sent and the fragment stays open.
        if(service != null && service.isConnected()) {
            // Two setGps overloads, (c1, c2, cd) and then (c0, c1, c2), are sent in this order,
            // followed by getGps.
            service.sendData(LtCommand.setGps( newSetting.c1, newSetting.c2, newSetting.cd));
            service.sendData(LtCommand.setGps(newSetting.c0, newSetting.c1, newSetting.c2));
            service.sendData(LtCommand.getGps());
            // Navigates back first, then asks MainActivity to show its save message.
            getActivity().onBackPressed();
            ((MainActivity)getActivity()).ShowSaveMessage();
        }
    }

    @Override
    public void onClick(View v) {
        // Every Apply tap opens a confirmation; only confirm calls sendValue, and cancel does
        // nothing.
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

    //==============================================================================================
    //Eventbus
    //==============================================================================================
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataUpdate(DataUpdateEvent event)
    {
        Log.v(TAG, "onDataUpdate");
        // Reloads from the model, which discards any edits not yet applied.
        setSetting(DeviceModel.getInstance().getGps());
    }
}
