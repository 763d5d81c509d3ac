/*
 * Binds a TX band spinner, a duty-cycle text row and a TX power spinner to a TxBand object that it
 * edits in place. After construction, setSetting fills both spinners with value lists and selects
 * the stored values, and setFragmentManager supplies the manager that the duty-cycle dialog needs.
 * Power and duty-cycle edits call the ChangeCallback. A band change instead stores the index
 * through setBand and then calls SelectCallback. Band and duty cycle can be edited only when
 * DeviceModel reports the EU standard.
 */
package tw.com.wellaria.lt10.controller;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import tw.com.wellaria.lt10.DeviceModel;
import tw.com.wellaria.lt10.R;
import tw.com.wellaria.lt10.Utils;
import tw.com.wellaria.lt10.dialog.OperatorEditDialog;
import tw.com.wellaria.lt10.settings.TxBand;

public class TxBandViewController {
    private final String TAG = getClass().getSimpleName();
    private Spinner band;
    private TextView dutyCycle;
    private Spinner txPower;
    /**
     * False while the constructor installs listeners; the spinner listeners act only once it is
     * true and newSetting is set.
     */
    private boolean isViewReady;
    private ChangeCallback callback;
    private SelectCallback selectCallback;
    private TxBand newSetting;
    private View view;
    private FragmentManager fragmentManager;

    /**
     * Told the new band index when the user picks a different band; band changes do not go through
     * ChangeCallback.
     */
    public interface SelectCallback {
        void onSelect(int index);
    }

    public TxBandViewController(View view, ChangeCallback callback, SelectCallback selectCallback) {
        this.view = view;
        this.callback = callback;
        this.selectCallback = selectCallback;
        isViewReady = false;
        initBand();
        initTxPower();
        initDutyCycle();
        isViewReady = true;
    }

    public void setSetting(TxBand setting) {
        Log.v(TAG, "setSetting");
        newSetting = setting;
        // Adapters must be installed before the setSelection calls below, which index into their
        // lists.
        updateRange();
        band.setSelection(setting.getBand());
        dutyCycle.setText(String.valueOf(setting.dutyCycle));
        // The stored power is used directly as a spinner position, matching the position-to-value
        // mapping in initTxPower.
        txPower.setSelection(setting.txPower);

        // Outside the EU standard, band and duty cycle stay visible but are disabled, together
        // with their parent rows.
        boolean enable = DeviceModel.getInstance().isEuStandard();
        band.setEnabled(enable);
        ((View)band.getParent()).setEnabled(enable);
        dutyCycle.setEnabled(enable);
        ((View)dutyCycle.getParent()).setEnabled(enable);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    private void updateRange() {

        // band range 0..2
        ArrayAdapter<Integer> adapter = getArrayAdapter(newSetting.DEFAULT_MIN_BAND, newSetting.DEFAULT_MAX_BAND);
        band.setAdapter(adapter);

        adapter = getArrayAdapter(newSetting.DEFUALT_MIN_TX_POWER, newSetting.DEFUALT_MAX_TX_POWER);
        txPower.setAdapter(adapter);
    }

    private void initBand  () {
        band = view.findViewById(R.id.lora_wan_tx_band_edit);
        band.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(isViewReady && newSetting != null) {
                    final int newBand = position + 0;
                    // Ignores a selection equal to the stored band, such as one reported after
                    // setSetting's own setSelection, so only a real change reaches setBand and the
                    // select callback.
                    if(newBand == newSetting.getBand()) {
                        return;
                    }
                    newSetting.setBand(newBand);
                    selectCallback.onSelect(newBand);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initDutyCycle () {

        dutyCycle = view.findViewById(R.id.lora_wan_tx_band_duty_cycle_edit);
        OperatorEditDialog.EditDialogCallback dialogCallback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                dutyCycle.setText(value);
                // The entered string is parsed as a decimal int before it is stored and the change
                // is reported.
                newSetting.dutyCycle = Integer.parseInt(value);
                callback.onChange();
            }
        };

        dutyCycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // duty cycle range 1..9999
                OperatorEditDialog dialog = OperatorEditDialog.createEditDialog("Duty Cycle", newSetting.dutyCycle,
                        newSetting.DEFAULT_MIN_DUTY_CYCLE, newSetting.DEFAULT_MAX_DUTY_CYCLE, dialogCallback);
                // Caps input length at the digit counts of the duty-cycle bounds' decimal strings.
                dialog.setLength(String.valueOf(newSetting.DEFAULT_MIN_DUTY_CYCLE).length(), String.valueOf(newSetting.DEFAULT_MAX_DUTY_CYCLE).length());
                dialog.show(fragmentManager, "Dialog");
            }
        });
    }

    private void initTxPower () {
        txPower = view.findViewById(R.id.lora_wan_tx_power_edit);
        txPower.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(isViewReady && newSetting != null) {
                    // Position maps straight to power, so position 0 is power 0 and position 3 is
                    // power 3.
                    newSetting.txPower = position + 0;
                    callback.onChange();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Builds a dropdown adapter over Utils.getIntArray(min, max); updateRange uses it for both
     * spinners.
     */
    private  ArrayAdapter<Integer> getArrayAdapter(int min, int max) {
        return new ArrayAdapter<Integer>(view.getContext(),
                android.R.layout.simple_spinner_dropdown_item, Utils.getIntArray(min, max));
    }
}
