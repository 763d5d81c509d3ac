/*
 * Holds one scan-list row's two text views and fills them from a Bluetooth device, or blanks both
 * when given null.
 */
package tw.com.wellaria.lt20;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ScanItemViewHolder extends RecyclerView.ViewHolder {

    private TextView uuid;
    private TextView address;

    public ScanItemViewHolder(View itemView) {
        super(itemView);
        uuid = itemView.findViewById(R.id.scan_uuid);
        address = itemView.findViewById(R.id.scan_address);
    }

    public void bind(BluetoothDevice device) {
        if (device == null) {
            uuid.setText("");
            address.setText("");
        } else {
            // A null or empty device name is shown as the literal text "Null"; the address is
            // shown as returned.
            String name = TextUtils.isEmpty(device.getName()) ? "Null" : device.getName();
            uuid.setText(name);
            address.setText(device.getAddress());
        }
    }
}
