/*
 * Lets the user edit the device's LoRaWAN settings and send the changed ones to it over Bluetooth.
 * Every widget writes into newSetting, a cloned working copy. dataChange enables the apply button
 * whenever that copy differs from the LoraWan held by DeviceModel. Apply asks for confirmation,
 * builds commands from the model and the copy, sends them through the activity's BleService and
 * posts LorawanApplyStartEvent. EventBus events refresh the copy only while the page is shown.
 * Band and channel snapshots taken on show are written back into the model on back press. initView
 * must run before any updateUI, and a setting must already be supplied by then, because updateUI
 * reads newSetting without a null check.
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
import tw.com.wellaria.lt20.Utils;
import tw.com.wellaria.lt20.bluetooth.BleService;
import tw.com.wellaria.lt20.command.CommandGenerator;
import tw.com.wellaria.lt20.command.LtCommand;
import tw.com.wellaria.lt20.controller.ChangeCallback;
import tw.com.wellaria.lt20.controller.Rx2FreqDrViewController;
import tw.com.wellaria.lt20.controller.TxBandViewController;
import tw.com.wellaria.lt20.controller.TxChannelViewController;
import tw.com.wellaria.lt20.dialog.OperatorEditDialog;
import tw.com.wellaria.lt20.dialog.OptionDialog;
import tw.com.wellaria.lt20.event.ChangeBandEvent;
import tw.com.wellaria.lt20.event.ChangeChannelEvent;
import tw.com.wellaria.lt20.event.DataUpdateEvent;
import tw.com.wellaria.lt20.event.LorawanApplyStartEvent;
import tw.com.wellaria.lt20.settings.LoraWan;
import tw.com.wellaria.lt20.settings.TxBand;
import tw.com.wellaria.lt20.settings.TxChannel;

public class LoraWanFragment extends MyFragment implements View.OnClickListener, ChangeCallback {

    /**
     * Built from the runtime class, so a subclass would log under its own simple name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Working copy the widgets edit. It is compared with DeviceModel's LoraWan in dataChange and
     * passed as the target to CommandGenerator on apply. It is replaced wholesale by setSetting
     * and field by field by the band and channel events.
     */
    private LoraWan newSetting;

    private Switch a1;
    /**
     * Shows the A6 value; it and a6View are enabled only while the a1 switch is checked.
     */
    private TextView a6;
    private Switch d5;
    private Switch dutyCycle;

    private Spinner joinMode;

    private TextView devAddr;
    private TextView devEui;

    private TextView appEui;
    private TextView nwkSKey;
    private TextView appSKey;
    private TextView appKey;

    private TextView rxDelay1;
    private TextView rx1OpenTime;
    private TextView rx2OpenTime;
    private Spinner defaultDr;

    private Rx2FreqDrViewController rx2FreqDrViewController;
    private TxChannelViewController txChannelViewController;
    private TxBandViewController txBandViewController;

    private Switch downlinkDwellTime;
    private Switch uplinkDwellTime;
    /**
     * The downlink and uplink layouts are shown only for AS923; the uplink one is also shown for
     * AU.
     */
    private View downlinkLayout;
    private TextView downlinkText;
    private View uplinkLayout;

    /**
     * Snapshots of the model's txChannel and txBand taken in onShow. onBackPressed writes them
     * back into the model, and onHide clears them so a later back press restores nothing.
     */
    private TxChannel txChannelCache = null;
    private TxBand txBandCache = null;

    private Button apply;
    private View a6View;

    /**
     * Offset of the default data rate spinner: position i stands for data rate i + minDr. It is
     * set by updateAdapter.
     */
    private int minDr;

    /**
     * Cleared on hide and starts false. The first defaultDr selection callback after that only
     * sets it back to true, so that callback is not taken as a user edit.
     */
    private boolean isViewReady = false;



    public LoraWanFragment (){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_lora_wan, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here because getView() is non-null once onCreateView has returned.
        initView();
    }

    /**
     * Resets the three switches to the model's values. Each change fires that switch's listener,
     * which writes the value into newSetting and re-runs dataChange. The model's band and channel
     * are then restored from clones of the snapshots, so the cache object itself is not shared
     * with the model.
     */
    @Override
    public void onBackPressed() {
        Log.v(TAG, "onBackPressed");

        a1.setChecked(DeviceModel.getInstance().getLoraWan().a1Enable);
        d5.setChecked(DeviceModel.getInstance().getLoraWan().d5Enable);
        dutyCycle.setChecked(DeviceModel.getInstance().getLoraWan().dutyCycle);

        try {
            if (txBandCache != null) {
                Log.e(TAG, "Cache TxBand");
                DeviceModel.getInstance().getLoraWan().txBand = txBandCache.clone();
            }

            if (txChannelCache != null) {
                Log.e(TAG, "Cache TxChannel");
                DeviceModel.getInstance().getLoraWan().txChannel = txChannelCache.clone();
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Finds every widget and wires its listener. apply is found before the user can touch
     * anything, so the listeners' dataChange calls always have a button to update. The three
     * controllers must exist before setFragmentManager is called on them.
     */
    private void initView(){

        initA1();
        initD5();
        initDutyCycle();
        initA6();
        initJoinMode();
        initDevAddr();
        initDevEui();
        initAppEui();

        initNwkSKey();
        initAppSKey();
        initAppKey();

        initRxDelay1();
        initRx1OpenTime();
        initRx2OpenTime();
        initDefaultDr();

        initRx2FreqDr();
        initTxChannel();
        initTxChBand();
        initDownlinkDwellTime();
        initUplinkDwellTime();

        apply = getView().findViewById(R.id.lora_wan_apply);
        apply.setOnClickListener(this);

        rx2FreqDrViewController.setFragmentManager(getFragmentManager());
        txChannelViewController.setFragmentManager(getFragmentManager());
        txBandViewController.setFragmentManager(getFragmentManager());

    }

    /**
     * onShow and onHide are driven both by resume/pause and by hide/show. A fragment can be hidden
     * or shown inside a running activity without being paused.
     */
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
        if (hidden) {
            onHide();
        } else {
            onShow();
        }
    }

    /**
     * The registration check is needed because both onResume and onHiddenChanged(false) reach this
     * method, and EventBus rejects registering the same subscriber twice. The catch also covers a
     * null band or channel in the model; in that case the caches keep their previous values.
     */
    private void onShow() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        try {
            txBandCache = DeviceModel.getInstance().getLoraWan().txBand.clone();
            txChannelCache = DeviceModel.getInstance().getLoraWan().txChannel.clone();
         }
        catch (Exception e) {
            Log.e(TAG, "Set cache error " + e.getMessage());
        }
        updateUI();
    }

    /**
     * Unregisters so events no longer rewrite newSetting while hidden or paused. Dropping the
     * caches and the ready flag makes the next onShow start fresh.
     */
    private void onHide() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        txChannelCache = null;
        txBandCache = null;
        isViewReady = false;
    }

    /**
     * Null is ignored. Cloning keeps edits away from the caller's object, usually the model's own
     * LoraWan. If the clone fails, the previous copy stays in place and is still redrawn.
     */
    public void setSetting (LoraWan newSetting) {
        if (newSetting == null) {
            return;
        }
        try {
            this.newSetting = newSetting.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateUI();

    }

    /**
     * Does nothing unless the fragment is resumed. Each setChecked that changes a switch runs that
     * switch's listener. The range block at the end runs after the dwell switches are set, so it
     * overrides the fixed 15 maximum that the downlink listener applies.
     */
    private synchronized void updateUI () {
        if (!isResumed()) {
            return;
        }
        a1.setChecked(newSetting.a1Enable);
        d5.setChecked(newSetting.d5Enable);
        dutyCycle.setChecked(newSetting.dutyCycle);

        a6.setText(String.valueOf(newSetting.a6));

        joinMode.setSelection(newSetting.joinMode);

        devAddr.setText(newSetting.devAddr);
        devEui.setText(newSetting.devEui);
        appEui.setText(newSetting.appEui);
        nwkSKey.setText(newSetting.nwkSKey);
        appSKey.setText(newSetting.appSKey);
        appKey.setText(newSetting.appKey);

        rxDelay1.setText(String.valueOf(newSetting.rxDelay1));
        rx1OpenTime.setText(String.valueOf(newSetting.rx1OpenTime));
        rx2OpenTime.setText(String.valueOf(newSetting.rx2OpenTime));
        rx2FreqDrViewController.setSetting(newSetting.rx2Fdr);
        txChannelViewController.setSetting(newSetting.txChannel);
        txBandViewController.setSetting(newSetting.txBand);

        a6.setEnabled(a1.isChecked());
        a6View.setEnabled(a1.isChecked());

        // dwell time setting
        downlinkDwellTime.setChecked(newSetting.enableDownlinkDwellTime);
        uplinkDwellTime.setChecked(newSetting.enableUplinkDwellTime);

        // Standards are tested in the order AS, US, EU, AU, and only the first match picks the
        // ranges below.
        boolean isAS = DeviceModel.getInstance().isAS923Standard();
        int visibility = View.GONE;
        if (isAS)
            visibility = View.VISIBLE;
        downlinkLayout.setVisibility(visibility);
        uplinkLayout.setVisibility(visibility);

        // AS923 with downlink dwell on gives an rx2 range of 2..15, and uplink dwell on raises the
        // lowest default to 2. US gives 8..13 and EU gives 0..5, both with a lowest default of 0.
        // AU keeps the initial 8..13 and uses a lowest default of 2 only when uplink dwell is on.
        // Any other standard gives 0..15.
        boolean isUSBand = DeviceModel.getInstance().isUsStandard();
        boolean isEUBand = DeviceModel.getInstance().isEuStandard();
        boolean isAUBand = DeviceModel.getInstance().isAuStandard();

        if (isAUBand) {
            uplinkLayout.setVisibility(View.VISIBLE);
        }

        // min / max are the rx2 data rate range, defaultDrMin the lowest default data rate
        int min = 8, max = 13;
        int defaultDrMin = 0;

        if (isAS) {
            max = 15;
            min = 0;
            defaultDrMin = 0;
            if (newSetting.enableDownlinkDwellTime) {
                min = 2;
            }

            if (newSetting.enableUplinkDwellTime) {
                defaultDrMin = 2;
            }
        }
        else if (isUSBand) {
            min = 8;
            max = 13;
            defaultDrMin = 0;
        }
        else if (isEUBand) {
            max = 5;
            min = 0;
        }
        else if (isAUBand) {
            if (newSetting.enableUplinkDwellTime) {
                defaultDrMin = 2;
            }
            else {
                defaultDrMin = 0;
            }
        }
        else {
            max = 15;
            min = 0;
        }

        rx2FreqDrViewController.setMinDr(min, max);
        // Runs after setMinDr and rebuilds the default data rate spinner from the chosen lowest
        // value.
        updateAdapter(defaultDrMin);

    }

    /**
     * The controller reports edits through this ChangeCallback, which lands in onChange and then
     * dataChange.
     */
    private void initRx2FreqDr () {

        View rx2FreqDrLayout = getView().findViewById(R.id.rx2_freq_dr_layout);
        rx2FreqDrViewController = new Rx2FreqDrViewController(rx2FreqDrLayout, this);

    }

    /**
     * Builds the channel controller. The host activity must be a MainActivity because the callback
     * casts to it. The command does not touch newSetting; onChangeChannel copies the model's
     * channel in when a ChangeChannelEvent arrives.
     */
    private void initTxChannel () {

        View txChannelLayout = getView().findViewById(R.id.tx_channel_layout);
        txChannelViewController = new TxChannelViewController(txChannelLayout, this, new TxChannelViewController.SelectCallback() {
            // Sends the command for the selected channel straight away instead of waiting for apply.
            @Override
            public void onSelect(int channel) {
                ((MainActivity)getActivity()).bleService.sendData(LtCommand.getTxChannel(channel));
            }
        });

    }

    /**
     * The band controller works like the channel one: a selection sends LtCommand.getTxBand at
     * once over BLE, and onChangeBand later copies the model's band into newSetting.
     */
    private void initTxChBand () {

        View txBandLayout = getView().findViewById(R.id.tx_band_layout);

        txBandViewController = new TxBandViewController(txBandLayout, this, new TxBandViewController.SelectCallback() {
            @Override
            public void onSelect(int band) {
                ((MainActivity)getActivity()).bleService.sendData(LtCommand.getTxBand(band));
            }
        });

    }

    /**
     * Turning downlink dwell on narrows the rx2 range to 2..15, and turning it off gives 0..15.
     * The fixed maximum of 15 matches the AS923 branch of updateUI, the only case where this
     * layout is shown.
     */
    private void initDownlinkDwellTime () {

        downlinkLayout = getView().findViewById(R.id.lora_wan_down_link_layout);
        downlinkText = getView().findViewById(R.id.lora_wan_down_link_text);
        downlinkDwellTime = getView().findViewById(R.id.lora_wan_down_link_dwell_time);
        downlinkDwellTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {

                newSetting.enableDownlinkDwellTime = on;

                // rx2 min dr
                int min = newSetting.enableDownlinkDwellTime ? 2 : 0;
                rx2FreqDrViewController.setMinDr(min, 15);

                dataChange();
            }
        });
    }

    /**
     * Rebuilding the spinner can raise the stored data rate. With dr 0, turning uplink dwell on
     * makes the lowest value 2, so dr becomes 2 and position 0 is selected.
     */
    private void initUplinkDwellTime () {

        uplinkLayout = getView().findViewById(R.id.lora_wan_up_link_layout);
        uplinkDwellTime = getView().findViewById(R.id.lora_wan_up_link_dwell_time);
        uplinkDwellTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {

                newSetting.enableUplinkDwellTime = on;

                int minDr = newSetting.enableUplinkDwellTime ? 2 : 0;
                updateAdapter(minDr);

                dataChange();
            }
        });
    }

    /**
     * a6 and a6View are assigned later, in initA6. This is fine because the listener only runs
     * after initView has finished.
     */
    private void initA1(){
        a1 = getView().findViewById(R.id.lora_wan_a1);
        a1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                newSetting.a1Enable = b;
                a6.setEnabled(a1.isChecked());
                a6View.setEnabled(a1.isChecked());
                dataChange();
            }
        });
    }

    /**
     * The dialog returns a decimal string, which is stored both as display text and as a parsed
     * int. The dialog bounds it to MIN_A6..MAX_A6.
     */
    private void initA6(){

        a6 = getView().findViewById(R.id.lora_wan_a6_edit);

        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String s) {
                a6.setText(s);
                newSetting.a6 = Integer.parseInt(s);
                dataChange();
            }
        };

        a6View = getView().findViewById(R.id.lora_wan_a6);
        a6View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createEditDialog("(A6)", newSetting.a6, LoraWan.MIN_A6, LoraWan.MAX_A6, callback);
            }
        });
    }

    private void initD5(){
        d5 = getView().findViewById(R.id.lora_wan_d5);
        d5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                newSetting.d5Enable = b;
                dataChange();
            }
        });
    }

    private void initDutyCycle(){
        dutyCycle = getView().findViewById(R.id.lora_wan_duty_cycle);
        dutyCycle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                newSetting.dutyCycle = b;
                dataChange();
            }
        });
    }


    /**
     * The selected position is stored directly as joinMode. Selections that arrive while the
     * fragment is not resumed are ignored, so they do not count as edits.
     */
    private void initJoinMode(){
        joinMode = getView().findViewById(R.id.lora_wan_join_mode);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.join_mode, android.R.layout.simple_spinner_dropdown_item);
        joinMode.setAdapter(adapter);
        joinMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!isResumed()){
                    return;
                }
                newSetting.joinMode = i;
                dataChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * String fields use the String overload of createEditDialog. The HEX base is set on the
     * returned dialog after show has been called. The entered text is stored unchanged.
     */
    private void initDevAddr(){
        devAddr = getView().findViewById(R.id.lora_wan_dev_addr_edit);
        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                devAddr.setText(value);
                newSetting.devAddr = value;
                dataChange();
            }
        };

        getView().findViewById(R.id.lora_wan_dev_addr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createEditDialog("DevAddr", newSetting.devAddr, LoraWan.MIN_DEV_ADDR, LoraWan.MAX_DEV_ADDR, callback)
                        .setBase(OperatorEditDialog.Base.HEX);
            }
        });
    }

    /**
     * Same flow as DevAddr: a HEX dialog bounded by MIN_DEV_EUI..MAX_DEV_EUI, with the text stored
     * as entered.
     */
    private void initDevEui(){
        devEui = getView().findViewById(R.id.lora_wan_dev_eui_edit);
        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                devEui.setText(value);
                newSetting.devEui = value;
                dataChange();
            }
        };

        getView().findViewById(R.id.lora_wan_dev_eui).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createEditDialog("DevEui", newSetting.devEui, LoraWan.MIN_DEV_EUI, LoraWan.MAX_DEV_EUI, callback)
                        .setBase(OperatorEditDialog.Base.HEX);
            }
        });
    }

    /**
     * Same flow, with a HEX dialog bounded by the LoraWan AppEui limits.
     */
    private void initAppEui(){
        appEui = getView().findViewById(R.id.lora_wan_app_eui_edit);
        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                appEui.setText(value);
                newSetting.appEui = value;
                dataChange();
            }
        };

        getView().findViewById(R.id.lora_wan_app_eui).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createEditDialog("AppEui", newSetting.appEui, LoraWan.MIN_APP_EUI, LoraWan.MAX_APP_EUI, callback)
                        .setBase(OperatorEditDialog.Base.HEX);
            }
        });
    }

    /**
     * Same flow, with a HEX dialog bounded by the NwkSKey limits.
     */
    private void initNwkSKey(){
        nwkSKey = getView().findViewById(R.id.lora_wan_nwk_skey_edit);
        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                nwkSKey.setText(value);
                newSetting.nwkSKey = value;
                dataChange();
            }
        };

        getView().findViewById(R.id.lora_wan_nwk_skey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createEditDialog("NwkSKey", newSetting.nwkSKey, LoraWan.MIN_NWK_SKEY,
                        LoraWan.MAX_NWK_SKEY, callback)
                        .setBase(OperatorEditDialog.Base.HEX);
            }
        });
    }

    /**
     * Same flow, with a HEX dialog bounded by the AppSKey limits.
     */
    private void initAppSKey(){
        appSKey = getView().findViewById(R.id.lora_wan_app_skey_edit);
        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                appSKey.setText(value);
                newSetting.appSKey = value;
                dataChange();
            }
        };

        getView().findViewById(R.id.lora_wan_app_skey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createEditDialog("AppSKey", newSetting.appSKey, LoraWan.MIN_APP_SKEY,
                        LoraWan.MAX_APP_SKEY, callback)
                        .setBase(OperatorEditDialog.Base.HEX);
            }
        });
    }

    /**
     * Same flow, with a HEX dialog bounded by the AppKey limits.
     */
    private void initAppKey(){
        appKey = getView().findViewById(R.id.lora_wan_app_key_edit);
        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                appKey.setText(value);
                newSetting.appKey = value;
                dataChange();
            }
        };

        getView().findViewById(R.id.lora_wan_app_key).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createEditDialog("AppKey", newSetting.appKey, LoraWan.MIN_APP_KEY,
                        LoraWan.MAX_APP_KEY, callback)
                        .setBase(OperatorEditDialog.Base.HEX);
            }
        });
    }

    /**
     * Numeric field: the dialog's decimal text is parsed into rxDelay1, and the bounds come from
     * LoraWan.
     */
    private void initRxDelay1(){

        rxDelay1 = getView().findViewById(R.id.lora_wan_rx_delay1_edit);
        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String s) {
                rxDelay1.setText(s);
                newSetting.rxDelay1 = Integer.parseInt(s);
                dataChange();
            }
        };

        getView().findViewById(R.id.lora_wan_rx_delay1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createEditDialog("RxDelay1", newSetting.rxDelay1, LoraWan.MIN_RX_DELAY1, LoraWan.MAX_RX_DELAY1, callback);
            }
        });
    }

    /**
     * Same numeric flow as RxDelay1, with bounds read through newSetting.
     */
    private void initRx1OpenTime(){

        rx1OpenTime = getView().findViewById(R.id.lora_wan_rx1_open_time_edit);
        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String s) {
                rx1OpenTime.setText(s);
                newSetting.rx1OpenTime = Integer.parseInt(s);
                dataChange();
            }
        };

        getView().findViewById(R.id.lora_wan_rx1_open_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createEditDialog("Rx1_OpenTime", newSetting.rx1OpenTime, newSetting.MIN_RX1_OPEN_TIME, newSetting.MAX_RX1_OPEN_TIME, callback);
            }
        });
    }

    /**
     * Same numeric flow as Rx1_OpenTime, storing rx2OpenTime.
     */
    private void initRx2OpenTime(){
        rx2OpenTime = getView().findViewById(R.id.lora_wan_rx2_open_time_edit);
        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String s) {
                rx2OpenTime.setText(s);
                newSetting.rx2OpenTime = Integer.parseInt(s);
                dataChange();
            }
        };

        getView().findViewById(R.id.lora_wan_rx2_open_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createEditDialog("Rx2_OpenTime", newSetting.rx2OpenTime, newSetting.MIN_RX2_OPEN_TIME, newSetting.MAX_RX2_OPEN_TIME, callback);
            }
        });
    }

    /**
     * A user pick maps back to a data rate through the current offset. With minDr 0, position 4
     * stores dr 4; with minDr 2, the same position stores 6.
     */
    private void initDefaultDr() {

        defaultDr = getView().findViewById(R.id.lora_wan_default_dr);
        defaultDr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(!isViewReady){
                    isViewReady = true;
                    return;
                }

                newSetting.dr = i + minDr;
                dataChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * minDr is stored before the new adapter is set, so any selection callback maps positions with
     * the new offset. A data rate below the new lowest value is raised to it before its position
     * is computed.
     */
    private void updateAdapter(int min) {

        minDr = min;

        ArrayAdapter<Integer> adapter = getArrayAdapter(min, newSetting.MAX_DR);
        defaultDr.setAdapter(adapter);

        if (newSetting.dr < min) {
            newSetting.dr = min;
        }

        // Example: min = 2 and dr = 5 select position 3.
        int index = newSetting.dr - min;

        defaultDr.setSelection(index);

        Log.i(TAG, "updateAdapter Default_DR minDr = " + min + " newDr " + newSetting.dr);

    }

    /**
     * The spinner entries are the integers Utils.getIntArray returns for min and max, shown in the
     * simple dropdown layout.
     */
    private ArrayAdapter<Integer> getArrayAdapter(int min, int max){
        return new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, Utils.getIntArray(min, max));
    }

    /**
     * The input length is limited to between 1 and the number of digits in max. For example, a max
     * of 255 allows 1 to 3 characters. The dialog is returned so the caller can configure it
     * further.
     */
    private OperatorEditDialog createEditDialog(String title, int defaultValue, int min, int max, OperatorEditDialog.EditDialogCallback callback){
        OperatorEditDialog dialog = new OperatorEditDialog();
        dialog.setTitle(title);
        dialog.setMin(min);
        dialog.setMax(max);
        dialog.setDefault(defaultValue);
        dialog.setCallback(callback);
        dialog.setLength(1, String.valueOf(max).length());
        dialog.show(getFragmentManager(), "OperatorEditDialog");
        return dialog;
    }

    /**
     * This overload sets no length limit. Callers set the HEX base on the returned dialog after it
     * is shown.
     */
    private OperatorEditDialog createEditDialog(String title, String defaultValue, String min, String max, OperatorEditDialog.EditDialogCallback callback){
        OperatorEditDialog dialog = new OperatorEditDialog();
        dialog.setTitle(title);
        dialog.setMin(min);
        dialog.setMax(max);
        dialog.setDefault(defaultValue);
        dialog.setCallback(callback);
        dialog.show(getFragmentManager(), "OperatorEditDialog");
        return dialog;
    }

    /**
     * Relies on LoraWan.equals. Reverting an edit to the model's value disables apply again.
     */
    private void dataChange(){
        boolean changed = !DeviceModel.getInstance().getLoraWan().equals(newSetting);
        apply.setEnabled(changed);
    }

    /**
     * The generator receives both the model's current settings and the edited copy. Its commands
     * are sent in list order. Neither object is changed here, so apply stays disabled until a
     * later edit makes them differ.
     */
    private void applyChange(){
        BleService ble = ((MainActivity)getActivity()).bleService;
        CommandGenerator generator = new CommandGenerator();
        generator.generateLoraWanCommand(DeviceModel.getInstance().getLoraWan(), newSetting);
        for (String command : generator.getCommandList()) {
            ble.sendData(command);
        }

        apply.setEnabled(false);

        EventBus.getDefault().post(new LorawanApplyStartEvent());
    }

    /**
     * In the shown code, only the apply button uses this listener. It asks for confirmation first;
     * cancel leaves everything as it is.
     */
    @Override
    public void onClick(View view) {
        OptionDialog dialog = new OptionDialog();
        dialog.setTitle(R.string.dialog_title_apply);
        dialog.setMessage(R.string.dialog_title_apply_lora_wan_message);
        dialog.setConfirmText(R.string.dialog_confirm);
        dialog.setIcon(R.drawable.warning_icon);
        dialog.setCallback(new OptionDialog.OptionDialogCallback() {
            @Override
            public void onConfirm() {
                applyChange();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show(getFragmentManager(), "apply");
    }

    /**
     * Called by the three view controllers when their settings are edited.
     */
    @Override
    public void onChange() {
        dataChange();
    }

    /**
     * Replaces the whole working copy with a clone of the model and discards unsaved edits. It
     * runs on the main thread because it updates views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataUpdate(DataUpdateEvent event) {
        Log.v(TAG, "onDataUpdate");
        setSetting(DeviceModel.getInstance().getLoraWan());
    }

    /**
     * Replaces only the channel, keeping other edits. If the clone fails, the old channel stays
     * and is redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeChannel(ChangeChannelEvent event) {
        Log.v(TAG, "onChangeChannel");
        try {
            newSetting.txChannel = DeviceModel.getInstance().getLoraWan().txChannel.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        txChannelViewController.setSetting(newSetting.txChannel);
    }

    /**
     * Band counterpart of onChangeChannel: only txBand is replaced and redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeBand(ChangeBandEvent event) {
        Log.v(TAG, "onChangeBand");
        try{
            newSetting.txBand = DeviceModel.getInstance().getLoraWan().txBand.clone();
        }catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        txBandViewController.setSetting(newSetting.txBand);
    }

}
