/*
 * Binds one row of the file browser: a folder or file icon with the entry's name, a ".." row for
 * going up a level, or a blank row used as padding.
 */
package tw.com.wellaria.lt10;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

public class FileItemViewHolder extends RecyclerView.ViewHolder {
    private ImageView icon;
    private TextView name;

    public FileItemViewHolder(@NonNull View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.file_icon);
        name = itemView.findViewById(R.id.file_name);
    }

    public void bindData(File file) {
        int resId;
        if (file.isDirectory()) {
            resId = R.drawable.icon_folder;
        }
        else {
            resId = R.drawable.icon_file;
        }
        icon.setImageResource(resId);
        name.setText(file.getName());
    }

    public void showEmptyData() {
        // Resource 0 clears the image, so a recycled row shows no stale icon or name.
        icon.setImageResource(0);
        name.setText("");
    }

    public void showPrevFolder() {
        icon.setImageResource(R.drawable.icon_folder);
        name.setText("..");
    }
}
