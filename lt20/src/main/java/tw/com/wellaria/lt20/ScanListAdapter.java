/*
 * Backs a RecyclerView list of BLE scan results, keeping only devices whose name contains "LT-20"
 * and showing each address once. Scan results arrive through addData or setData, rows are bound
 * from the list by position, and row clicks are forwarded to a single listener set with
 * setListener.
 */
package tw.com.wellaria.lt20;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScanListAdapter extends RecyclerView.Adapter<ScanItemViewHolder> implements View.OnClickListener {

    /**
     * Addresses already added, used by addData to skip repeat scan results for the same device;
     * clearData empties it together with the list.
     */
    private HashMap<String, String> map = new HashMap<>();
    private List<ScanResult> data = new ArrayList<>();
    private View.OnClickListener listener;

    @Override
    public ScanItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_item, parent, false);
        ScanItemViewHolder holder = new ScanItemViewHolder(view);
        holder.itemView.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(ScanItemViewHolder holder, int position) {
        if (position < data.size()) {
            holder.bind(data.get(position).getDevice());
        } else {
            holder.bind(null);
        }
    }

    @Override
    public int getItemCount() {
        // The list always shows at least five rows: with 2 results it reports 5, and
        // onBindViewHolder binds positions 2 to 4 blank.
        if (data.size() >= 5) {
            return data.size();
        } else {
            return 5;
        }
    }

    public void setData(List<ScanResult> data) {
        // The caller's list object is kept, so later addData and clearData calls change that same
        // list; the address map is left as it is.
        this.data = data;
        notifyDataSetChanged();
    }

    public void clearData() {
        data.clear();
        map.clear();
        notifyDataSetChanged();
    }

    public void addData(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        if (map.containsKey(device.getAddress())) {
            return;
        }
        if (!TextUtils.isEmpty(device.getName()) && device.getName().contains("LT-20")) {
            data.add(result);
            map.put(device.getAddress(), device.getName());
            notifyDataSetChanged();
        }
    }

    public BluetoothDevice getDevice(int position) {
        if (position >= data.size()) {
            return null;
        }
        return data.get(position).getDevice();
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.onClick(v);
    }
}
