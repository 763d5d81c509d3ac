/*
 * Binds one transmit-channel editing panel to a TxChannel settings object. The constructor looks
 * up the widgets and attaches their listeners, and setSetting later loads an object into them.
 * Widget edits write straight into that held object and then notify the host through
 * ChangeCallback, except a channel change, which goes to SelectCallback instead. The frequency row
 * opens an OperatorEditDialog, so setFragmentManager must be called before that row is tapped.
 * Until setSetting runs, most listeners return early because there is no object to write into.
 */
package tw.com.wellaria.lt10.controller;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import tw.com.wellaria.lt10.DeviceModel;
import tw.com.wellaria.lt10.R;
import tw.com.wellaria.lt10.Utils;
import tw.com.wellaria.lt10.dialog.OperatorEditDialog;
import tw.com.wellaria.lt10.settings.TxChannel;

public class TxChannelViewController {

    private final String TAG = getClass().getSimpleName();

    /**
     * The settings object being edited, held by reference, so every widget edit changes the
     * caller's instance directly.
     */
    private TxChannel newSetting = null;
    private ChangeCallback callback;
    private SelectCallback selectCallback;
    private View view;

    private Spinner txChannel;
    private Switch txChEnable;
    private TextView txChFreq;
    private TextView txMaxDr;
    private TextView txMinDr;
    private Spinner band;

    private View txChFreqView;

    private FragmentManager fragmentManager;
    /**
     * False while the constructor wires the widgets, so the spinner listeners ignore any selection
     * made during setup.
     */
    private boolean isViewInited;

    public TxChannelViewController(View v, ChangeCallback callback, SelectCallback selectCallback) {
        view = v;
        this.callback = callback;
        this.selectCallback = selectCallback;
        isViewInited = false;

        initTxChannel();
        initTxChEnable();
        initTxChFreq();
        initTxMaxDr();
        initTxMinDr();
        initBand();

        isViewInited = true;
    }

    public void setSetting(TxChannel setting) {

        Log.v(TAG, "setSetting");

        newSetting = setting;
        // Adapters are replaced first because the setSelection calls below pick positions in these
        // new lists.
        updateRange();
        
        // Spinner positions are used as values: position n stands for channel n here and for band
        // n below.
        txChannel.setSelection(newSetting.channel);
        txChEnable.setChecked(newSetting.enable);
        txChFreq.setText(String.valueOf(newSetting.freq));
        txMaxDr.setText(String.valueOf(newSetting.drMax));
        txMinDr.setText(String.valueOf(newSetting.drMin));
        band.setSelection(newSetting.band);

        // Applied after the values so the editable rows match the switch state just loaded.
        changeEnable(newSetting.enable);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    private void updateRange() {
        ArrayAdapter<Integer> txChannelAdapter = getArrayAdapter(newSetting.DEFAULT_MIN_CHANNEL, newSetting.DEFAULT_MAX_CHANNEL);
        txChannel.setAdapter(txChannelAdapter);

        ArrayAdapter<Integer> bandAdapter = getArrayAdapter(newSetting.DEFAULT_MIN_BAND, newSetting.DEFAULT_MAX_BAND);
        band.setAdapter(bandAdapter);
    }

    private void initTxChannel() {
        txChannel = view.findViewById(R.id.lora_wan_tx_channel_edit);
        txChannel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!isViewInited || newSetting == null) return;
                int channel = position;
                // Selecting the channel already stored, as setSelection in setSetting does, is
                // ignored so the host is not asked to switch channels.
                if (channel == newSetting.channel) return;
                newSetting.channel = channel;
                // A channel switch is reported through SelectCallback rather than ChangeCallback,
                // since it picks another channel instead of editing a value.
                selectCallback.onSelect(channel);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private void initTxChEnable() {
        txChEnable = view.findViewById(R.id.lora_wan_tx_enable);
        txChEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // CompoundButton fires this only on an actual state change, so setChecked in
                // setSetting reports a change only when the loaded value differs from the switch.
                if (newSetting == null) return;

                newSetting.enable = isChecked;
                changeEnable(isChecked);
                callback.onChange();
            }
        });
    }

    private void initTxChFreq() {
        OperatorEditDialog.EditDialogCallback editCallback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String text) {
                txChFreq.setText(text);
                // With the dialog's default operator, onEnter is reached only for text that parsed
                // as a decimal number, so parseInt gets digits here.
                newSetting.freq = Integer.parseInt(text);
                callback.onChange();
            }
        };

        txChFreq = view.findViewById(R.id.lora_wan_tx_channel_freq_edit);

        txChFreqView = view.findViewById(R.id.lora_wan_tx_channel_freq);
        txChFreqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OperatorEditDialog dialog = OperatorEditDialog.createEditDialog("Frequency", newSetting.freq, newSetting.DEFAULT_MIN_FREQ, newSetting.DEFAULT_MAX_FREQ, editCallback);
                // Input length is limited to the digit counts of the bounds; a minimum written
                // with 3 digits and a maximum with 4 allows 3 to 4 characters.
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
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isViewInited && newSetting != null) {
                    newSetting.band = position;
                    callback.onChange();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private ArrayAdapter<Integer> getArrayAdapter(int min, int max) {
        // Spinner items are the values from Utils.getIntArray(min, max), shown with the platform
        // dropdown item layout.
        return new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_dropdown_item, Utils.getIntArray(min, max));
    }

    private void changeEnable(boolean isEnable) {
        txChFreq.setEnabled(isEnable);
        txChFreqView.setEnabled(isEnable);

        // Band stays locked unless the row is enabled and the device reports the EU standard; the
        // parent container is toggled too so the whole row matches.
        boolean isEuStandard = DeviceModel.getInstance().isEuStandard();
        band.setEnabled(isEnable && isEuStandard);
        ((View)band.getParent()).setEnabled(isEnable && isEuStandard);
    }

    public interface SelectCallback {
        void onSelect(int channel);
    }
}
