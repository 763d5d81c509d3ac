/*
 * Shows scanned Bluetooth LE results in an AlertDialog and passes the user's choices to a
 * ScanDialogCallback. onCreateDialog builds the view through initView, which creates the adapter
 * that addData fills, so addData works only after the dialog has been created. The scan button
 * empties the list and asks for a new scan. Cancel notifies the callback and dismisses. A row
 * click is mapped to its adapter position and handed on as a BluetoothDevice. While the dialog is
 * started, a handler clears the list periodically, and onStop and dismiss cancel it.
 */
package tw.com.wellaria.lt20.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tw.com.wellaria.lt20.R;
import tw.com.wellaria.lt20.ScanListAdapter;

public class ScanDialog extends DialogFragment implements View.OnClickListener {

    private View dialog;
    private RecyclerView listView;
    private ScanListAdapter adapter;
    private ScanDialogCallback callback;
    private TextView scan;
    /**
     * Created in onStart, so it stays null until the dialog first starts.
     */
    private Handler handler;
    /**
     * Empties the list every 7500 ms and then reschedules itself, so devices that are no longer
     * reported drop out. onStart starts it and onStop, which also follows a back key or an
     * outside touch, removes it.
     */
    private Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            adapter.clearData();
            handler.postDelayed(this, 7500);
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // initView must run before setView because it inflates the layout into the dialog field
        // and creates the adapter.
        initView();
        builder.setView(dialog);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A transparent window background lets only the inflated layout's own background show
        // around the content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        handler = new Handler();
        // A fresh Handler is made on each start, and the first clear comes 7500 ms after it.
        handler.postDelayed(clearRunnable, 7500);
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(clearRunnable);
    }

    private void initView(){
        dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_scan, null);
        listView = dialog.findViewById(R.id.dialog_scan_list);
        scan = dialog.findViewById(R.id.dialog_scan_confirm);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old results are dropped before the callback starts a new scan, so the two scans
                // don't mix in the list.
                adapter.clearData();
                if(callback != null) {
                    callback.onScan();
                }
            }
        });
        dialog.findViewById(R.id.dialog_scan_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback != null) {
                    callback.onCancel();
                }
                dismiss();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(dialog.getContext());
        adapter = new ScanListAdapter();
        // The dialog itself is the adapter's click listener, so row clicks arrive in onClick
        // below.
        adapter.setListener(this);

        listView.setAdapter(adapter);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(layoutManager);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // This also removes the pending clear when the dialog is closed in code rather than only
        // through onStop.
        handler.removeCallbacks(clearRunnable);
    }

    public void setCallback(ScanDialogCallback callback){
        this.callback = callback;
    }

    public void addData(ScanResult device){
        adapter.addData(device);
    }

    @Override
    public void onClick(View v) {
        // getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) when the view has no bound
        // position, so negative results are ignored.
        int position = listView.getChildAdapterPosition(v);

        if(position < 0){
            return;
        }

        BluetoothDevice device = adapter.getDevice(position);
        // onSelect is skipped when the adapter has no device for that position.
        if (device != null) {
            callback.onSelect(device);
        }
    }

    public interface ScanDialogCallback {
        void onCancel();
        void onScan();
        void onSelect(BluetoothDevice device);
    }
}
