/*
 * Presents a form for the device's LoRaWAN settings and pushes confirmed edits to the device over
 * BLE. All widget listeners write into newSetting, a cloned working copy, and then call
 * dataChange. dataChange compares that copy with the copy held by DeviceModel and enables the
 * apply button only while they differ. Showing the fragment (onResume or un-hiding) registers it
 * on the default EventBus, caches clones of the model's txBand and txChannel, and redraws the
 * form; hiding undoes the registration and clears the caches. updateUI reads newSetting, so a
 * setting has to arrive through setSetting or a DataUpdateEvent before the form can be drawn.
 * Confirming apply turns both copies into BLE command strings and posts LorawanApplyStartEvent.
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
import tw.com.wellaria.lt10.Utils;
import tw.com.wellaria.lt10.bluetooth.BleService;
import tw.com.wellaria.lt10.command.CommandGenerator;
import tw.com.wellaria.lt10.command.LtCommand;
import tw.com.wellaria.lt10.controller.ChangeCallback;
import tw.com.wellaria.lt10.controller.Rx2FreqDrViewController;
import tw.com.wellaria.lt10.controller.TxBandViewController;
import tw.com.wellaria.lt10.controller.TxChannelViewController;
import tw.com.wellaria.lt10.dialog.OperatorEditDialog;
import tw.com.wellaria.lt10.dialog.OptionDialog;
import tw.com.wellaria.lt10.event.ChangeBandEvent;
import tw.com.wellaria.lt10.event.ChangeChannelEvent;
import tw.com.wellaria.lt10.event.DataUpdateEvent;
import tw.com.wellaria.lt10.event.LorawanApplyStartEvent;
import tw.com.wellaria.lt10.settings.LoraWan;
import tw.com.wellaria.lt10.settings.TxBand;
import tw.com.wellaria.lt10.settings.TxChannel;

/**
 * The View.OnClickListener side is attached only to the apply button, in initView. The
 * ChangeCallback side is reached through onChange, which the view controllers can invoke after
 * their own edits.
 */
public class LoraWanFragment extends MyFragment implements View.OnClickListener, ChangeCallback {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * a1 and d5 mirror newSetting.a1Enable and newSetting.d5Enable; a1 also decides whether the a6
     * row is enabled.
     */
    private Switch a1;
    private Switch d5;
    /**
     * a6 shows the current value, while a6View is the clickable row that opens its edit dialog;
     * both are enabled only while a1 is checked.
     */
    private TextView a6;
    private View a6View;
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
    private Button apply;
    private Spinner defaultDr;
    /**
     * Working copy that every listener edits. It is always a clone, so edits never touch the
     * model's object until apply sends commands.
     */
    private LoraWan newSetting;
    /**
     * Offset between defaultDr spinner positions and DR values. Position 0 means DR minDr, so it
     * must match the adapter most recently built by updateAdapter.
     */
    private int minDr;
    private Switch dutyCycle;
    private Rx2FreqDrViewController rx2FreqDrViewController;
    private TxChannelViewController txChannelViewController;
    private TxBandViewController txBandViewController;


    /**
     * Clones taken in onShow and written back into the model by onBackPressed; null whenever the
     * fragment is hidden or paused.
     */
    private TxChannel txChannelCache = null;
    private TxBand txBandCache = null;

    private Switch downlinkDwellTime;
    private View downlinkLayout;

    private Switch uplinkDwellTime;
    private View uplinkLayout;
    /**
     * Cleared in onHide; while false, the default DR listener ignores one selection and then sets
     * this flag.
     */
    private boolean isViewReady = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lora_wan, container, false);
    }

    /**
     * initView calls getView(), so widget wiring has to wait until onCreateView has returned the
     * inflated layout.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    /**
     * Rolls the model-backed state back to what it was when the form was shown. setChecked fires
     * each switch's change listener when the state flips, so newSetting and the apply button
     * follow as well. The caches are cloned again so that they stay separate from the objects now
     * held by the model. If nothing was cached (for example, after onHide), the model's band and
     * channel are left as they are.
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
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The widgets and controllers must be created before the three setFragmentManager calls at the
     * end. initDefaultDr must run before any updateAdapter call, because updateAdapter uses
     * defaultDr.
     */
    private void initView() {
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
     * Both the lifecycle callbacks and onHiddenChanged lead to onShow and onHide. This covers
     * screen pauses as well as show and hide fragment transactions.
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
     * The isRegistered guard stops a second registration when resume and un-hide both arrive. If a
     * clone fails, the error is only logged and that cache keeps its previous value, which is null
     * after onHide.
     */
    private void onShow() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        try {
            txBandCache = DeviceModel.getInstance().getLoraWan().txBand.clone();
            txChannelCache = DeviceModel.getInstance().getLoraWan().txChannel.clone();
        } catch (Exception e) {
            Log.e(TAG, "Set cache error " + e.getMessage());
        }
        updateUI();
    }

    /**
     * Clearing the caches means a later onBackPressed leaves the model alone. Resetting
     * isViewReady makes the next adapter-driven spinner selection be ignored again.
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
     * A null setting is ignored. The clone keeps edits away from the caller's object. If cloning
     * throws, newSetting keeps its previous value and the form is redrawn from that.
     */
    public void setSetting(LoraWan setting) {
        if (setting == null)
            return;

        try{
            newSetting = setting.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateUI();
    }

    /**
     * Does nothing unless the fragment is resumed, so a setting stored while paused is drawn by a
     * later call. Setting the switches and spinners here can fire their listeners; those listeners
     * write the same values back and recompute the apply button.
     */
    synchronized private void updateUI() {
        if (!isResumed())
            return;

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
        // The a6 row follows a1 here as well as in a1's listener, because setChecked above fires
        // no listener when the state is unchanged.
        a6.setEnabled(a1.isChecked());
        a6View.setEnabled(a1.isChecked());

        downlinkDwellTime.setChecked(newSetting.enableDownlinkDwellTime);
        uplinkDwellTime.setChecked(newSetting.enableUplinkDwellTime);

        // These are the values kept when no branch below overrides them. For example, the US and
        // AU branches never touch minDownlink, so they end with a downlink range of 8..13.
        int minUplink = 0;
        int minDownlink = 8;
        int maxDonwlink = 5;
        boolean isAs923Standard = DeviceModel.getInstance().isAS923Standard();
        // The dwell-time rows are shown only for AS923. AU shows the uplink row as well, because
        // its branch below also uses the uplink dwell flag.
        downlinkLayout.setVisibility(isAs923Standard ? View.VISIBLE : View.GONE);
        uplinkLayout.setVisibility(isAs923Standard ? View.VISIBLE : View.GONE);
        boolean isUsStandard = DeviceModel.getInstance().isUsStandard();
        boolean isEuStandard = DeviceModel.getInstance().isEuStandard();
        boolean isAuStandard = DeviceModel.getInstance().isAuStandard();
        if(isAuStandard){
            uplinkLayout.setVisibility(View.VISIBLE);
        }
        // Rx2 downlink DR range and default uplink DR minimum depend on the regional standard
        if (isAs923Standard) {
            // Example: AS923 with downlink dwell on gives an Rx2 range of 2..5, and with uplink
            // dwell on the default DR list starts at 2.
            minDownlink = newSetting.enableDownlinkDwellTime ? 2 : 0;
            minUplink = newSetting.enableUplinkDwellTime ? 2 : 0;
        } else if (isUsStandard) {
            maxDonwlink = 13;
        } else if(isEuStandard){
            minDownlink = 0;
        }else if(isAuStandard){
            minUplink = newSetting.enableUplinkDwellTime ? 2 : 0;
            maxDonwlink = 13;
        } else {
            minDownlink = 0;
            maxDonwlink = 15;
        }
        // The Rx2 controller gets the downlink DR bounds. updateAdapter rebuilds the default DR
        // spinner and may raise newSetting.dr up to minUplink.
        rx2FreqDrViewController.setMinDr(minDownlink, maxDonwlink);
        updateAdapter(minUplink);
    }

    /**
     * This fragment is passed in so that the controller can call back onChange, which reruns
     * dataChange.
     */
    private void initRx2FreqDr() {
        View root = getView().findViewById(R.id.rx2_freq_dr_layout);
        rx2FreqDrViewController = new Rx2FreqDrViewController(root, this);
    }

    /**
     * A channel pick is sent to the device at once through the MainActivity's BleService instead
     * of waiting for apply. The cast means this fragment only works when hosted by MainActivity.
     */
    private void initTxChannel() {
        View root = getView().findViewById(R.id.tx_channel_layout);
        txChannelViewController = new TxChannelViewController(root, this, new TxChannelViewController.SelectCallback() {
            @Override
            public void onSelect(int position) {
                BleService bleService = ((MainActivity) getActivity()).bleService;
                bleService.sendData(LtCommand.getTxChannel(position));
            }
        });
    }

    /**
     * Works like initTxChannel: a band pick immediately sends LtCommand.getTxBand for that
     * position over BLE.
     */
    private void initTxChBand() {
        View root = getView().findViewById(R.id.tx_band_layout);
        txBandViewController = new TxBandViewController(root, this, new TxBandViewController.SelectCallback() {
            @Override
            public void onSelect(int position) {
                BleService bleService = ((MainActivity) getActivity()).bleService;
                bleService.sendData(LtCommand.getTxBand(position));
            }
        });
    }

    /**
     * Toggling downlink dwell narrows or widens the Rx2 DR range to 2..5 or 0..5, the same bounds
     * updateUI uses for AS923, which is the only region where this row is shown.
     */
    private void initDownlinkDwellTime() {
        downlinkLayout = getView().findViewById(R.id.lora_wan_down_link_layout);
        downlinkDwellTime = getView().findViewById(R.id.lora_wan_down_link_dwell_time);
        downlinkDwellTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                newSetting.enableDownlinkDwellTime = isChecked;
                int min = isChecked ? 2 : 0;
                int max = 5;
                rx2FreqDrViewController.setMinDr(min, max);
                dataChange();
            }
        });
    }

    /**
     * Toggling uplink dwell rebuilds the default DR list starting at 2 or 0. dataChange runs
     * afterwards, so a dr raised by updateAdapter counts toward enabling apply.
     */
    private void initUplinkDwellTime() {
        uplinkLayout = getView().findViewById(R.id.lora_wan_up_link_layout);
        uplinkDwellTime = getView().findViewById(R.id.lora_wan_up_link_dwell_time);
        uplinkDwellTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                newSetting.enableUplinkDwellTime = isChecked;
                int minUplink = 0;
                if (isChecked) {
                    minUplink = 2;
                    updateAdapter(minUplink);
                } else {
                    minUplink = 0;
                    updateAdapter(minUplink);
                }
                dataChange();
            }
        });
    }

    private void initA1() {
        a1 = getView().findViewById(R.id.lora_wan_a1);
        a1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The a6 row is enabled and disabled together with this switch, so A6 can only be
                // edited while a1 is on.
                newSetting.a1Enable = isChecked;

                a6.setEnabled(a1.isChecked());
                a6View.setEnabled(a1.isChecked());
                dataChange();
            }
        });
    }

    /**
     * One callback instance serves every A6 dialog. The typed text is stored both as the displayed
     * value and, parsed as an integer, in newSetting.
     */
    private void initA6() {
        a6 = getView().findViewById(R.id.lora_wan_a6_edit);
        final OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                a6.setText(value);
                newSetting.a6 = Integer.parseInt(value);
                dataChange();
            }
        };
        a6View = getView().findViewById(R.id.lora_wan_a6);
        a6View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The int overload also caps the input length at the number of digits in
                // LoraWan.MAX_A6.
                createEditDialog(
                        "(A6)",
                        newSetting.a6,
                        LoraWan.MIN_A6,
                        LoraWan.MAX_A6,
                        callback
                );
            }
        });
    }

    private void initD5() {
        d5 = getView().findViewById(R.id.lora_wan_d5);
        d5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                newSetting.d5Enable = isChecked;
                dataChange();
            }
        });
    }

    private void initDutyCycle() {
        dutyCycle = getView().findViewById(R.id.lora_wan_duty_cycle);
        dutyCycle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                newSetting.dutyCycle = isChecked;
                dataChange();
            }
        });
    }

    /**
     * The spinner position is stored directly as newSetting.joinMode, and updateUI selects by the
     * same index, so the order of the R.array.join_mode entries defines the mode numbers.
     */
    private void initJoinMode() {
        joinMode = getView().findViewById(R.id.lora_wan_join_mode);
        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(getActivity(), R.array.join_mode, android.R.layout.simple_spinner_dropdown_item);
        joinMode.setAdapter(adapter);
        joinMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections that arrive while the fragment is not resumed are dropped, so they
                // neither change newSetting nor touch the apply button.
                if (!isResumed())
                    return;

                newSetting.joinMode = position;
                dataChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * The clickable row, not the text view, opens the dialog. The string overload is used, and the
     * returned dialog is switched to hexadecimal entry after show().
     */
    private void initDevAddr() {
        devAddr = getView().findViewById(R.id.lora_wan_dev_addr_edit);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
                    @Override
                    public void onEnter(String value) {
                        devAddr.setText(value);
                        newSetting.devAddr = value;
                        dataChange();
                    }
                };
                // The bounds are passed as strings (LoraWan.MIN_DEV_ADDR and MAX_DEV_ADDR), and no
                // length limit is set, unlike the integer fields.
                createEditDialog(
                        "DevAddr",
                        newSetting.devAddr,
                        LoraWan.MIN_DEV_ADDR,
                        LoraWan.MAX_DEV_ADDR,
                        callback
                ).setBase(OperatorEditDialog.Base.HEX);
            }
        };
        getView().findViewById(R.id.lora_wan_dev_addr).setOnClickListener(listener);
    }

    /**
     * Follows the same pattern as DevAddr: a hex string dialog whose result is stored as text in
     * newSetting.devEui.
     */
    private void initDevEui() {
        devEui = getView().findViewById(R.id.lora_wan_dev_eui_edit);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
                    @Override
                    public void onEnter(String value) {
                        devEui.setText(value);
                        newSetting.devEui = value;
                        dataChange();
                    }
                };
                createEditDialog(
                        "DevEui",
                        newSetting.devEui,
                        LoraWan.MIN_DEV_EUI,
                        LoraWan.MAX_DEV_EUI,
                        callback
                ).setBase(OperatorEditDialog.Base.HEX);
            }
        };
        getView().findViewById(R.id.lora_wan_dev_eui).setOnClickListener(listener);
    }

    /**
     * Same hex string dialog pattern, writing newSetting.appEui.
     */
    private void initAppEui() {
        appEui = getView().findViewById(R.id.lora_wan_app_eui_edit);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
                    @Override
                    public void onEnter(String value) {
                        appEui.setText(value);
                        newSetting.appEui = value;
                        dataChange();
                    }
                };
                createEditDialog(
                        "AppEui",
                        newSetting.appEui,
                        LoraWan.MIN_APP_EUI,
                        LoraWan.MAX_APP_EUI,
                        callback
                ).setBase(OperatorEditDialog.Base.HEX);
            }
        };
        getView().findViewById(R.id.lora_wan_app_eui).setOnClickListener(listener);
    }

    /**
     * Same hex string dialog pattern, writing newSetting.nwkSKey.
     */
    private void initNwkSKey() {
        nwkSKey = getView().findViewById(R.id.lora_wan_nwk_skey_edit);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
                    @Override
                    public void onEnter(String value) {
                        nwkSKey.setText(value);
                        newSetting.nwkSKey = value;
                        dataChange();
                    }
                };
                createEditDialog(
                        "NwkSKey",
                        newSetting.nwkSKey,
                        LoraWan.MIN_NWK_SKEY,
                        LoraWan.MAX_NWK_SKEY,
                        callback
                ).setBase(OperatorEditDialog.Base.HEX);
            }
        };
        getView().findViewById(R.id.lora_wan_nwk_skey).setOnClickListener(listener);
    }

    /**
     * Same hex string dialog pattern, writing newSetting.appSKey.
     */
    private void initAppSKey() {
        appSKey = getView().findViewById(R.id.lora_wan_app_skey_edit);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
                    @Override
                    public void onEnter(String value) {
                        appSKey.setText(value);
                        newSetting.appSKey = value;
                        dataChange();
                    }
                };
                createEditDialog(
                        "AppSKey",
                        newSetting.appSKey,
                        LoraWan.MIN_APP_SKEY,
                        LoraWan.MAX_APP_SKEY,
                        callback
                ).setBase(OperatorEditDialog.Base.HEX);
            }
        };
        getView().findViewById(R.id.lora_wan_app_skey).setOnClickListener(listener);
    }

    /**
     * Same hex string dialog pattern, writing newSetting.appKey.
     */
    private void initAppKey() {
        appKey = getView().findViewById(R.id.lora_wan_app_key_edit);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
                    @Override
                    public void onEnter(String value) {
                        appKey.setText(value);
                        newSetting.appKey = value;
                        dataChange();
                    }
                };
                createEditDialog(
                        "AppKey",
                        newSetting.appKey,
                        LoraWan.MIN_APP_KEY,
                        LoraWan.MAX_APP_KEY,
                        callback
                ).setBase(OperatorEditDialog.Base.HEX);
            }
        };
        getView().findViewById(R.id.lora_wan_app_key).setOnClickListener(listener);
    }

    /**
     * Decimal dialog through the int overload, so input is limited to the number of digits in
     * LoraWan.MAX_RX_DELAY1 and the result is parsed into newSetting.rxDelay1.
     */
    private void initRxDelay1() {
        rxDelay1 = getView().findViewById(R.id.lora_wan_rx_delay1_edit);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
                    @Override
                    public void onEnter(String value) {
                        rxDelay1.setText(value);
                        newSetting.rxDelay1 = Integer.parseInt(value);
                        dataChange();
                    }
                };
                createEditDialog(
                        "RxDelay1",
                        newSetting.rxDelay1,
                        LoraWan.MIN_RX_DELAY1,
                        LoraWan.MAX_RX_DELAY1,
                        callback
                );
            }
        };
        getView().findViewById(R.id.lora_wan_rx_delay1).setOnClickListener(listener);
    }

    /**
     * Decimal dialog whose bounds are read through the newSetting instance; the result is parsed
     * into rx1OpenTime.
     */
    private void initRx1OpenTime() {
        rx1OpenTime = getView().findViewById(R.id.lora_wan_rx1_open_time_edit);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
                    @Override
                    public void onEnter(String value) {
                        rx1OpenTime.setText(value);
                        newSetting.rx1OpenTime = Integer.parseInt(value);
                        dataChange();
                    }
                };
                createEditDialog(
                        "Rx1_OpenTime",
                        newSetting.rx1OpenTime,
                        newSetting.MIN_RX1_OPEN_TIME,
                        newSetting.MAX_RX1_OPEN_TIME,
                        callback
                );
            }
        };
        getView().findViewById(R.id.lora_wan_rx1_open_time).setOnClickListener(listener);
    }

    /**
     * Same decimal dialog pattern as Rx1_OpenTime, writing newSetting.rx2OpenTime.
     */
    private void initRx2OpenTime() {
        rx2OpenTime = getView().findViewById(R.id.lora_wan_rx2_open_time_edit);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
                    @Override
                    public void onEnter(String value) {
                        rx2OpenTime.setText(value);
                        newSetting.rx2OpenTime = Integer.parseInt(value);
                        dataChange();
                    }
                };
                createEditDialog(
                        "Rx2_OpenTime",
                        newSetting.rx2OpenTime,
                        newSetting.MIN_RX2_OPEN_TIME,
                        newSetting.MAX_RX2_OPEN_TIME,
                        callback
                );
            }
        };
        getView().findViewById(R.id.lora_wan_rx2_open_time).setOnClickListener(listener);
    }

    /**
     * This spinner has no adapter until updateAdapter builds one from the current uplink minimum.
     */
    private void initDefaultDr() {
        defaultDr = getView().findViewById(R.id.lora_wan_default_dr);

        defaultDr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first selection comes from setting the adapter, not from the user
                if(isViewReady){
                    // A position is turned back into a DR by adding minDr; for example, with minDr
                    // 2, position 3 stores dr 5.
                    newSetting.dr = minDr + position;
                    dataChange();
                }else{
                    isViewReady = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Rebuilds the default DR choices as newMinDr..MAX_DR. minDr must be set before the adapter
     * fires its selection callback, because the callback adds it to the position. A dr below
     * newMinDr is raised to it: with newMinDr 2 and dr 0, dr becomes 2 and index 0 is selected.
     * With dr 4, index 2 is selected.
     */
    private void updateAdapter(int newMinDr) {
        minDr = newMinDr;
        ArrayAdapter<Integer> adapter = getArrayAdapter(newMinDr, newSetting.MAX_DR);
        defaultDr.setAdapter(adapter);
        if (newSetting.dr < newMinDr) {
            newSetting.dr = newMinDr;
        }
        int count = newSetting.dr - newMinDr;
        defaultDr.setSelection(count);
        Log.i(TAG, "updateAdapter Default_DR minDr = " + newMinDr + " newDr " + newSetting.dr);
    }

    /**
     * The selection listener adds minDr to the position, so this list is relied on to start at min
     * and rise by one per entry.
     */
    private ArrayAdapter<Integer> getArrayAdapter(int min, int max) {
        return new ArrayAdapter<Integer>(
                getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                Utils.getIntArray(min, max)
        );
    }

    /**
     * Integer overload: the allowed length runs from 1 to the digit count of max; for example, max
     * 15 gives a length of 1..2. The dialog is returned so that callers can configure it further.
     */
    private OperatorEditDialog createEditDialog(
            String title,
            int value,
            int min,
            int max,
            OperatorEditDialog.EditDialogCallback callback) {
        OperatorEditDialog dialog = new OperatorEditDialog();
        dialog.setTitle(title);
        dialog.setMin(min);
        dialog.setMax(max);
        dialog.setDefault(value);
        dialog.setCallback(callback);
        dialog.setLength(1, String.valueOf(max).length());
        dialog.show(getFragmentManager(), "OperatorEditDialog");
        return dialog;
    }

    /**
     * String overload for the hex fields: it sets no length limit and leaves the base to the
     * caller through the returned dialog.
     */
    private OperatorEditDialog createEditDialog(
            String title,
            String value,
            String min,
            String max,
            OperatorEditDialog.EditDialogCallback callback
    ) {
        OperatorEditDialog dialog = new OperatorEditDialog();
        dialog.setTitle(title);
        dialog.setMin(min);
        dialog.setMax(max);
        dialog.setDefault(value);
        dialog.setCallback(callback);
        dialog.show(getFragmentManager(), "OperatorEditDialog");
        return dialog;
    }

    /**
     * Uses LoraWan.equals against the model's copy, so setting a field back to its original value
     * disables apply again.
     */
    private void dataChange() {
        boolean isChanged = !DeviceModel.getInstance().getLoraWan().equals(newSetting);
        apply.setEnabled(isChanged);
    }

    /**
     * The generator receives both the current model values and the working copy and produces the
     * command strings, which are sent in list order. The model itself is not updated here, and
     * apply stays disabled until the next dataChange.
     */
    private void applyChange() {
        BleService bleService = ((MainActivity) getActivity()).bleService;
        CommandGenerator generator = new CommandGenerator();
        generator.generateLoraWanCommand(DeviceModel.getInstance().getLoraWan(), newSetting);
        for (String command : generator.getCommandList()) {
            bleService.sendData(command);
        }
        apply.setEnabled(false);
        EventBus.getDefault().post(new LorawanApplyStartEvent());
    }



    /**
     * Only the apply button reaches this method. Nothing is sent unless the user confirms;
     * cancelling leaves the pending edits and the enabled button as they were.
     */
    @Override
    public void onClick(View view) {
        OptionDialog dialog = new OptionDialog();
        dialog.setTitle(R.string.dialog_title_apply);
        dialog.setMessage(R.string.dialog_title_apply_lora_wan_message);
        dialog.setConfirmText(R.string.dialog_confirm);
        dialog.setIcon(R.drawable.warning_icon);
        OptionDialog.OptionDialogCallback callback = new OptionDialog.OptionDialogCallback() {
            @Override
            public void onConfirm() {
                applyChange();
            }

            @Override
            public void onCancel() {

            }
        };
        dialog.setCallback(callback);
        dialog.show(getFragmentManager(), "apply");
    }

    /**
     * Lets the view controllers report edits so that the apply button is recomputed against the
     * model.
     */
    @Override
    public void onChange() {
        dataChange();
    }

    /**
     * Runs on the main thread because it redraws widgets. It replaces the whole working copy with
     * the model's values, so any unapplied edits are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataUpdate(DataUpdateEvent event) {
        Log.v(TAG, "onDataUpdate");
        setSetting(DeviceModel.getInstance().getLoraWan());
    }

    /**
     * Replaces only txChannel in the working copy and keeps other pending edits. If the clone
     * fails, the previous txChannel stays and the controller is still refreshed with it.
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
     * Works like onChangeChannel, but only for txBand.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeBand(ChangeBandEvent event) {
        Log.v(TAG, "onChangeBand");
        try {
            newSetting.txBand = DeviceModel.getInstance().getLoraWan().txBand.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        txBandViewController.setSetting(newSetting.txBand);
    }
}
