/*
 * Binds one TxChannel settings object to a row of widgets: a channel spinner, an enable switch, a
 * frequency row that opens an edit dialog, read-only data-rate texts and a band spinner. The
 * constructor looks up the views and wires their listeners. setSetting then keeps a reference to
 * the caller's TxChannel, and user edits are written straight into that object. A channel pick is
 * reported through SelectCallback, while enable, frequency and band edits are reported through
 * ChangeCallback.onChange. setFragmentManager must be called before the frequency row is tapped,
 * because the dialog is shown with that manager.
 */
package tw.com.wellaria.lt20.controller;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import tw.com.wellaria.lt20.DeviceModel;
import tw.com.wellaria.lt20.R;
import tw.com.wellaria.lt20.Utils;
import tw.com.wellaria.lt20.dialog.OperatorEditDialog;
import tw.com.wellaria.lt20.settings.TxChannel;

public class TxChannelViewController {

    private final String  TAG=getClass().getSimpleName();
    private Spinner        txChannel, band;
    private Switch txChEnable;
    private TextView txChFreq, txMinDr, txMaxDr;
    private View           view, txChFreqView;
    private ChangeCallback     callback;
    private SelectCallback     selectCallback;
    /**
     * Null until setSetting is called; while it is null, the channel, enable and band listeners
     * skip their work.
     */
    private TxChannel      newSetting      = null;
    /**
     * Stays false while the constructor wires the listeners, so the spinner listeners ignore any
     * selection events fired during setup.
     */
    private boolean            isViewInited=false;
    private FragmentManager fragmentManager;

    public interface SelectCallback{
        void onSelect(int ch);
    }

    public TxChannelViewController(View selfView, ChangeCallback changeCallback, SelectCallback selectCallback) {
        view = selfView;
        callback = changeCallback;
        this.selectCallback=selectCallback;
        isViewInited=false;
        initTxChannel();
        initTxChEnable();
        initTxChFreq();
        initTxMaxDr();
        initTxMinDr();
        initBand();
        isViewInited=true;

    }

    /**
     * The adapters are rebuilt before any selection is set, so positions refer to the new item
     * lists. The object is kept by reference, so later edits change the caller's TxChannel.
     */
    public void setSetting(TxChannel setting) {
        Log.v(TAG,"setSetting");
        newSetting = setting;
        updateRange();
        // newSetting.channel already equals this position, so the listener's equality check
        // returns early on the resulting event and onSelect is not called.
        txChannel.setSelection(setting.channel);
        // setChecked calls the switch listener when the checked state changes; that listener
        // stores the same value and reports onChange.
        txChEnable.setChecked(setting.enable);
        txChFreq.setText(String.valueOf(setting.freq));
        txMaxDr.setText(String.valueOf(setting.drMax));
        txMinDr.setText(String.valueOf(setting.drMin));
        band.setSelection(setting.band);
        changeEnable(setting.enable);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Each spinner lists the integers from the TxChannel's default minimum to its default maximum.
     */
    private void updateRange() {
        ArrayAdapter<Integer> adapter = getArrayAdapter(newSetting.DEFAULT_MIN_CHANNEL, newSetting.DEFAULT_MAX_CHANNEL);
        txChannel.setAdapter(adapter);

        adapter = getArrayAdapter(newSetting.DEFAULT_MIN_BAND, newSetting.DEFAULT_MAX_BAND);
        band.setAdapter(adapter);
    }

    private void initTxChannel() {
        txChannel = view.findViewById(R.id.lora_wan_tx_channel_edit);
        txChannel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(!isViewInited)return;
                if(newSetting==null)return;
                // The position index, not the displayed item, becomes the channel number.
                int value = i;
                if (value == newSetting.channel) return;
                newSetting.channel = value;
                // Only a changed channel reaches SelectCallback; ChangeCallback is not called for
                // a channel pick.
                selectCallback.onSelect(newSetting.channel);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void initTxChEnable() {
        txChEnable = view.findViewById(R.id.lora_wan_tx_enable);
        txChEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enable) {
                if (newSetting == null) return;
                newSetting.enable = enable;
                changeEnable(enable);
                callback.onChange();
            }
        });
    }

    private void initTxChFreq() {
        OperatorEditDialog.EditDialogCallback editCallback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                txChFreq.setText(value);
                // Runs only after OperatorEditDialog has accepted the text. Both the shown text
                // and the setting are updated before onChange is called.
                newSetting.freq = Integer.parseInt(value);
                callback.onChange();
            }
        };
        txChFreq = view.findViewById(R.id.lora_wan_tx_channel_freq_edit);
        txChFreqView = view.findViewById(R.id.lora_wan_tx_channel_freq);
        txChFreqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog checks input against the setting's default frequency range. Both
                // length limits come from the digit counts of those bounds, so bounds of 5 and 7
                // digits accept 5 to 7 characters.
                OperatorEditDialog dialog = OperatorEditDialog.createEditDialog("Frequency", newSetting.freq, newSetting.DEFAULT_MIN_FREQ, newSetting.DEFAULT_MAX_FREQ, editCallback);
                dialog.setLength(String.valueOf(newSetting.DEFAULT_MIN_FREQ).length(), String.valueOf(newSetting.DEFAULT_MAX_FREQ).length());
                dialog.show(fragmentManager, "Dialog");
            }
        });
    }

    private void initTxMaxDr() {
        txMaxDr = view.findViewById(R.id.lora_wan_tx_channel_dr_max_edit);
    }

    private void initTxMinDr() {
        txMinDr = view.findViewById(R.id.lora_wan_tx_channel_dr_min_edit);
    }

    private void initBand() {
        band = view.findViewById(R.id.lora_wan_tx_channel_band_edit);
        band.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(!isViewInited)return;
                if(newSetting==null)return;
                // There is no equality check here, unlike the channel listener, so any selection
                // event, including the one caused by setSetting, rewrites band and calls onChange.
                newSetting.band = i;
                callback.onChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private ArrayAdapter<Integer> getArrayAdapter(int min, int max) {
        return new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_dropdown_item, Utils.getIntArray(min, max));
    }

    /**
     * The frequency row follows the enable flag alone. The band spinner and its parent are enabled
     * only when the channel is enabled and the device model reports the EU standard.
     */
    private void changeEnable(boolean enable) {
        txChFreq.setEnabled(enable);
        txChFreqView.setEnabled(enable);
        boolean euStandard=DeviceModel.getInstance().isEuStandard();
        band.setEnabled(enable&&euStandard);
        ((View)band.getParent()).setEnabled(enable&&euStandard);
    }
}
