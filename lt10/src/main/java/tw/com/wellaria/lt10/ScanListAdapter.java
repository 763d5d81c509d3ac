/*
 * Shows BLE scan results in a RecyclerView padded to at least five rows, with blank rows beyond
 * the data. addData appends results one at a time, keeping only devices whose name contains
 * "LT-10" and skipping addresses already added; setData swaps in a whole list. Row clicks go to
 * the listener given to setListener, and getDevice maps a row position back to its device,
 * returning null for a padding row.
 */
package tw.com.wellaria.lt10;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScanListAdapter extends RecyclerView.Adapter<ScanItemViewHolder> implements View.OnClickListener {

    /**
     * Keys are the addresses added through addData, used only to skip repeats; setData does not
     * fill it.
     */
    private HashMap<String, String> map = new HashMap<>();
    private List<ScanResult> data = new ArrayList<>();
    private View.OnClickListener listener;

    @NonNull
    @Override
    public ScanItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_item, parent, false);
        ScanItemViewHolder holder = new ScanItemViewHolder(view);
        holder.itemView.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ScanItemViewHolder holder, int position) {
        if (position < data.size()) {
            holder.bind(data.get(position).getDevice());
        }
        else {
            holder.bind(null);
        }
    }

    @Override
    public int getItemCount() {
        if (data.size() < 5)
            return 5;
        else
            return data.size();
    }

    public void setData(List<ScanResult> list) {
        // Keeps the caller's list object itself, so later calls to clearData and addData change
        // that same list.
        data = list;
        notifyDataSetChanged();
    }

    public void clearData() {
        data.clear();
        map.clear();
        notifyDataSetChanged();
    }

    /**
     * 要有"LT-10"才會加入
     * @param result
     */
    public void addData(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        // A device is added once per address even if its later results differ, so the first result
        // seen for it is the one kept.
        if (map.containsKey(device.getAddress()))
            return;
        if (!TextUtils.isEmpty(device.getName()) && device.getName().contains("LT-10")) {
            data.add(result);
            map.put(device.getAddress(), device.getName());
            notifyDataSetChanged();
        }
    }

    public BluetoothDevice getDevice(int position) {
        if (position >= data.size())
            return null;
        return data.get(position).getDevice();
    }

    public void setListener(View.OnClickListener callback) {
        listener = callback;
    }

    @Override
    public void onClick(View view) {
        // setListener must be called before any row can be clicked, because the click is passed
        // straight on.
        listener.onClick(view);
    }
}
