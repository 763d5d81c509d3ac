/*
 * Fills one scan row with a Bluetooth device's name and address, or blanks both for a null device
 * so that padding rows show nothing.
 */
package tw.com.wellaria.lt10;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ScanItemViewHolder extends RecyclerView.ViewHolder{
    private TextView uuid, address;

    public ScanItemViewHolder(View itemView) {
        super(itemView);
        uuid = itemView.findViewById(R.id.scan_uuid);
        address = itemView.findViewById(R.id.scan_address);
    }

    public void bind(BluetoothDevice device) {
        if (device == null) {
            uuid.setText("");
            address.setText("");
            return;
        }

        // A device that reports no name shows the literal text "Null" rather than an empty field.
        String name = TextUtils.isEmpty(device.getName()) ? "Null" : device.getName();
        uuid.setText(name);
        address.setText(device.getAddress());
    }
}
