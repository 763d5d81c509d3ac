/*
 * Binds an Rx2Fdr setting to a frequency field and a data-rate spinner. User edits are written
 * straight into that object, and ChangeCallback.onChange is called after each one. The constructor
 * wires the views; after that, setSetting must be called with a non-null setting, and
 * setFragmentManager must be called before the frequency row is tapped, because both handlers use
 * these values. The spinner lists DRs starting from a minimum, so positions are offset by minDr in
 * both directions.
 */
package tw.com.wellaria.lt20.controller;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import tw.com.wellaria.lt20.R;
import tw.com.wellaria.lt20.Utils;
import tw.com.wellaria.lt20.dialog.OperatorEditDialog;
import tw.com.wellaria.lt20.settings.Rx2Fdr;

public class Rx2FreqDrViewController {
    private final String TAG = this.getClass().getSimpleName();

    private View view;
    private ChangeCallback callback;
    private Rx2Fdr newSetting;

    private TextView rx2Freq;
    private View rx2FreqView;
    private Spinner rx2Dr;
    private ArrayAdapter<Integer> rx2Dradapter;
    /**
     * False while the constructor wires listeners; together with the null check, it keeps spinner
     * selection events from writing into the setting before one is attached.
     */
    private boolean isViewReady;

    /**
     * DR shown at spinner position 0; position p stands for DR p + minDr.
     */
    private int minDr;

    private FragmentManager fragmentManager;

    public Rx2FreqDrViewController(View view, ChangeCallback callback) {
        this.view = view;
        this.callback = callback;

        isViewReady = false;
        initRx2Freq();
        initRx2Dr();
        isViewReady = true;
    }

    public void setSetting(Rx2Fdr newSetting) {
        Log.v(TAG, "setSetting");
        this.newSetting = newSetting;
        setMinDr(newSetting.DEFAULT_MIN_DR, newSetting.DEFAULT_MAX_DR);
        rx2Freq.setText(String.valueOf(newSetting.freq));
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }


    private void initRx2Freq() {
        rx2Freq = view.findViewById(R.id.lora_wan_rx2_freq_edit);

        OperatorEditDialog.EditDialogCallback callback = new OperatorEditDialog.EditDialogCallback() {
            @Override
            public void onEnter(String value) {
                rx2Freq.setText(value);
                // The text is parsed as an int, so the dialog must return digits only; the setting
                // changes before the listener is told.
                newSetting.freq = Integer.parseInt(value);
                Rx2FreqDrViewController.this.callback.onChange();
            }
        };

        rx2FreqView = view.findViewById(R.id.lora_wan_rx2_freq);
        rx2FreqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperatorEditDialog dialog = OperatorEditDialog.createEditDialog("Frequency", newSetting.freq,
                        newSetting.DEFAULT_MIN_FREQ, newSetting.DEFAULT_MAX_FREQ, callback);
                // Input length limits come from the digit counts of the bounds, e.g. bounds 100
                // and 9999 allow 3 to 4 digits.
                dialog.setLength(String.valueOf(newSetting.DEFAULT_MIN_FREQ).length(),
                        String.valueOf(newSetting.DEFAULT_MAX_FREQ).length());
                dialog.show(fragmentManager, "Dialog");
            }
        });
    }

    private void initRx2Dr() {
        rx2Dr = view.findViewById(R.id.lora_wan_rx2_dr_edit);
        rx2Dr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(!isViewReady || newSetting == null) {
                    return;
                }
                // Maps back from position to DR: with minDr 2, position 3 stores DR 5.
                newSetting.dr = position + minDr;
                callback.onChange();

                Log.d(TAG, "onItemSelected new DR = " + newSetting.dr);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Rebuilds the adapter for min..max and reselects the current DR; a setting must already be
     * stored, because this reads and may change newSetting.dr.
     */
    public void setMinDr(int min, int max) {
        minDr = min;
        rx2Dradapter = new ArrayAdapter<>(view.getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                Utils.getIntArray(min, max));
        rx2Dr.setAdapter(rx2Dradapter);

        // A DR below the new minimum is raised to it, e.g. DR 0 with min 2 becomes 2 at position
        // 0, so the selection index is never negative.
        if(newSetting.dr < min){
            newSetting.dr = minDr;
        }
        rx2Dr.setSelection(newSetting.dr - minDr);

        Log.d(TAG, "setMinDr min = " + min + " newDr " + newSetting.dr);
    }

}
