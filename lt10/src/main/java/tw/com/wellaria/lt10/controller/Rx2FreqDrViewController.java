/*
 * Binds the RX2 frequency row and the data-rate spinner of a view to an Rx2Fdr object, editing
 * that object in place and calling the ChangeCallback after each user edit. The constructor looks
 * up the views and installs listeners. Before the frequency row is clicked, setSetting must supply
 * the object and setFragmentManager the manager, because the click reads the setting and shows an
 * OperatorEditDialog through that manager. Frequency edits arrive through the dialog's onEnter,
 * and data-rate picks turn a spinner position into a value by adding minDr.
 */
package tw.com.wellaria.lt10.controller;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import tw.com.wellaria.lt10.R;
import tw.com.wellaria.lt10.Utils;
import tw.com.wellaria.lt10.dialog.OperatorEditDialog;
import tw.com.wellaria.lt10.settings.Rx2Fdr;

public class Rx2FreqDrViewController {
   private final String TAG = getClass().getSimpleName();
    private TextView rx2Freq;
    private Spinner rx2Dr;
    private View rx2FreqView;
    /**
     * Stays false while the constructor installs listeners; the data-rate listener ignores
     * selections until it is true and a setting is present.
     */
    private boolean isViewReady;
    /**
     * Value shown at spinner position 0, so position p stands for data rate p + minDr.
     */
    private int minDr;
    private ArrayAdapter<Integer> rx2Dradapter;
    private ChangeCallback callback;
    /**
     * Held by reference, so every edit here writes straight into the caller's Rx2Fdr.
     */
    private Rx2Fdr newSetting;
    private View view;
    private FragmentManager fragmentManager;

    public Rx2FreqDrViewController(View view, ChangeCallback callback)  {
        this.view = view;
        this.callback = callback;
        isViewReady = false;
        initRx2Freq();
        initRx2Dr();
        isViewReady = true;
    }

    public void setSetting(Rx2Fdr setting){
        Log.v(TAG, "setSetting");
        newSetting = setting;
        // data rate range 0..15
        setMinDr(setting.DEFAULT_MIN_DR, setting.DEFAULT_MAX_DR);
        rx2Freq.setText(String.valueOf(setting.freq));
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
                newSetting.freq = Integer.parseInt(value);
                // Qualified because the local dialog callback declared above shadows the field of
                // the same name.
                Rx2FreqDrViewController.this.callback.onChange();
            }
        };

        rx2FreqView = view.findViewById(R.id.lora_wan_rx2_freq);
        rx2FreqView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OperatorEditDialog dialog = OperatorEditDialog.createEditDialog("Frequency", newSetting.freq,
                                newSetting.DEFAULT_MIN_FREQ, newSetting.DEFAULT_MAX_FREQ, callback);
                        // Limits input length to the digit counts of the frequency bounds' decimal
                        // strings.
                        dialog.setLength(String.valueOf(newSetting.DEFAULT_MIN_FREQ).length(), String.valueOf(newSetting.DEFAULT_MAX_FREQ).length());
                        dialog.show(fragmentManager, "Dialog");
                    }
                });
    }

    private void initRx2Dr(){
        rx2Dr = view.findViewById(R.id.lora_wan_rx2_dr_edit);
        rx2Dr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(isViewReady && newSetting != null) {
                    newSetting.dr = position + minDr;
                    callback.onChange();
                    Log.d(TAG, "onItemSelected new DR = " +newSetting.dr);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    public void setMinDr(int min, int max) {
        minDr = min;
        rx2Dradapter = new ArrayAdapter<>(view.getContext(),
                android.R.layout.simple_spinner_dropdown_item, Utils.getIntArray(min, max));
        rx2Dr.setAdapter(rx2Dradapter);
        // A stored rate below the list start is raised to min so the selection index is never
        // negative; with min 2, dr 1 becomes 2 at position 0, while dr 5 selects position 3.
        if(newSetting.dr < min ) {
            newSetting.dr = min;
        }
        rx2Dr.setSelection(newSetting.dr - min);
        Log.d(TAG, "setMinDr min = " + min + " newDr " + newSetting.dr);
    }
}
