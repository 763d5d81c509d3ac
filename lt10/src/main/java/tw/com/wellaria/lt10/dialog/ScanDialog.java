/*
 * Shows Bluetooth LE scan results in a RecyclerView backed by ScanListAdapter. The host pushes
 * results through addData and learns of row picks, rescan taps and cancel through
 * ScanDialogCallback. While the dialog is started, a Handler empties the list every 7500 ms, so
 * only results added since the last clear stay listed; onStop and dismiss stop that loop. The
 * dialog is its own row click listener and maps the tapped view back to an adapter position.
 */
package tw.com.wellaria.lt10.dialog;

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

import tw.com.wellaria.lt10.R;
import tw.com.wellaria.lt10.ScanListAdapter;

public class ScanDialog extends DialogFragment implements View.OnClickListener
{
    private ScanDialogCallback callback;
    private TextView scan;
    private View dialog;
    private ScanListAdapter adapter;
    private RecyclerView listView;
    /**
     * This reposts itself every 7500 ms from onStart until onStop or dismiss removes it.
     */
    private Handler handler; private Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            // After each clear, only results that addData delivers again within the next 7500 ms
            // reappear.
            adapter.clearData();
            handler.postDelayed(this, 7500);
        }
    };


    public interface ScanDialogCallback
    {
        void onSelect(BluetoothDevice device);
        void onScan();
        void onCancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        initView();
        builder.setView(dialog);
        return builder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A new Handler is made on each start, bound to the main looper where onStart runs; the
        // first clear comes 7500 ms later, not at once.
        handler = new Handler();
        handler.postDelayed(clearRunnable, 7500);
    }

    private void initView()
    {
        // Runs from onCreateDialog; addData needs the adapter built here, so results must not be
        // pushed before the dialog is created.
        dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_scan, null);
        listView = dialog.findViewById(R.id.dialog_scan_list);
        View cancel;
        scan = dialog.findViewById(R.id.dialog_scan_confirm);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is emptied before onScan so that results from the new scan don't mix
                // with old ones.
                adapter.clearData();
                if(callback != null)
                    callback.onScan();
            }
        });
        cancel = dialog.findViewById(R.id.dialog_scan_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callback != null)
                    callback.onCancel();
                dismiss();
            }
        });

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(dialog.getContext());
        adapter = new ScanListAdapter();
        // Rows report clicks to this dialog's onClick, which finds the row from the clicked view.
        adapter.setListener(this);
        listView.setAdapter(adapter);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(layoutManager);
    }

    /**
     * Also runs when the dialog goes away by back or an outside touch, which skip dismiss below.
     */
    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(clearRunnable);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Removing again after onStop has no effect, because removeCallbacks ignores a runnable
        // that isn't queued.
        handler.removeCallbacks(clearRunnable);
    }


    public void setCallback(ScanDialogCallback callback)
    {
        this.callback = callback;
    }

    public void addData(ScanResult result)
    {
        adapter.addData(result);
    }

    @Override
    public void onClick(View v)
    {
        // Gives NO_POSITION (-1) when the view is not a bound child, for example during a pending
        // layout update.
        int position = listView.getChildAdapterPosition(v);
        if(position <0) {

            return;
        }
        BluetoothDevice device = adapter.getDevice(position);

        if(device != null)
            callback.onSelect(device);
    }
}
