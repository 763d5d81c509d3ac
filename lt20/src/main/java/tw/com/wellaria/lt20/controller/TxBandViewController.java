/*
 * Binds a TxBand setting to a band spinner, a duty-cycle field and a TX power spinner. Duty-cycle
 * and power edits are written into the setting and reported through ChangeCallback.onChange. A
 * band change is written with setBand and reported only through SelectCallback.onSelect, which
 * leaves the reaction to that listener. setSetting fills the adapters from the setting's bounds,
 * selects the current values, and enables band and duty-cycle editing only on EU-standard devices;
 * it and setFragmentManager must run before the duty-cycle field is tapped.
 */
package tw.com.wellaria.lt20.controller;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import tw.com.wellaria.lt20.DeviceModel;
import tw.com.wellaria.lt20.R;
import tw.com.wellaria.lt20.Utils;
import tw.com.wellaria.lt20.dialog.OperatorEditDialog;
import tw.com.wellaria.lt20.settings.TxBand;

public class TxBandViewController {
    private final String TAG = this.getClass().getSimpleName();

    private View view;
    private ChangeCallback callback;
    private TxBand newSetting;
    private SelectCallback selectCallback;

    private Spinner band;
    private TextView dutyCycle;
    private Spinner txPower;
    /**
     * Blocks listener writes during construction; together with the null check, it keeps early
     * selection events away from the setting.
     */
    private boolean isViewReady;
    private FragmentManager fragmentManager;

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

    public void setSetting(TxBand newSetting) {
        Log.v(TAG, "setSetting");
        this.newSetting = newSetting;
        // Adapters are replaced before any selection is made, because setSelection indexes into
        // the adapter just installed.
        updateRange();
        // Spinner positions are used as the values themselves, with no offset from the adapter's
        // minimum, for both band and TX power.
        band.setSelection(newSetting.getBand());
        dutyCycle.setText(String.valueOf(newSetting.dutyCycle));
        txPower.setSelection(newSetting.txPower);

        boolean isEu = DeviceModel.getInstance().isEuStandard();
        // Only band and duty cycle follow this flag, with their parent views too, so the whole row
        // turns on or off together; TX power stays editable on all models.
        band.setEnabled(isEu);
        ((View)band.getParent()).setEnabled(isEu);

        ((View)dutyCycle.getParent()).setEnabled(isEu);
        dutyCycle.setEnabled(isEu);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }


    private void updateRange() {
        ArrayAdapter<Integer> bandAdapter = getArrayAdapter(newSetting.DEFAULT_MIN_BAND, newSetting.DEFAULT_MAX_BAND);
        band.setAdapter(bandAdapter);
        ArrayAdapter<Integer> powerAdapter = getArrayAdapter(newSetting.DEFUALT_MIN_TX_POWER, newSetting.DEFUALT_MAX_TX_POWER);
        txPower.setAdapter(powerAdapter);
    }

    private void initBand() {
        band = view.findViewById(R.id.lora_wan_tx_band_edit);

        band.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if(!isViewReady || newSetting == null) {
                    return;
                }
                // A selection of the band already stored is ignored, which also covers a selection
                // event caused by setSetting choosing the stored band.
                int oldBand = newSetting.getBand();
                int curBand = position;
                if(curBand == oldBand){
                    return;
                }

                // The band changes on the setting and the select listener is told; ChangeCallback
                // is not called on this path.
                newSetting.setBand(curBand);
                selectCallback.onSelect(curBand);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initDutyCycle() {

        dutyCycle = view.findViewById(R.id.lora_wan_tx_band_duty_cycle_edit);

        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                dutyCycle.setText(value);
                // The text is parsed as an int, so the dialog must return digits; the setting
                // changes before onChange fires.
                newSetting.dutyCycle = Integer.parseInt(value);
                TxBandViewController.this.callback.onChange();
            }
        };

        dutyCycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperatorEditDialog dialog = OperatorEditDialog.createEditDialog("Duty Cycle", newSetting.dutyCycle,
                        newSetting.DEFAULT_MIN_DUTY_CYCLE, newSetting.DEFAULT_MAX_DUTY_CYCLE, callback);

                // Length limits are the digit counts of the bounds, e.g. bounds 0 and 100 allow 1
                // to 3 characters.
                dialog.setLength(String.valueOf(newSetting.DEFAULT_MIN_DUTY_CYCLE).length(), String.valueOf(newSetting.DEFAULT_MAX_DUTY_CYCLE).length());

                dialog.show(fragmentManager, "Dialog");
            }
        });

    }

    private void initTxPower() {
        txPower = view.findViewById(R.id.lora_wan_tx_power_edit);
        txPower.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(!isViewReady || newSetting == null) {
                    return;
                }
                // The position is stored as the power value without a shift, matching setSetting's
                // setSelection(txPower).
                newSetting.txPower = position;
                callback.onChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Builds a dropdown adapter over the values Utils.getIntArray returns for min and max; both
     * the band and power spinners use it.
     */
    private ArrayAdapter<Integer> getArrayAdapter(int min, int max) {
        return new ArrayAdapter<>(view.getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                Utils.getIntArray(min, max));
    }


    /**
     * Receives the newly chosen band number; the spinner handler calls it only when that band
     * differs from the stored one.
     */
    public interface SelectCallback {
        public void onSelect(int band);
    }
}
