/*
 * Row view for the file list: it shows a folder or file icon with the name, a blank row, or a ".."
 * row for the parent folder, and its views are looked up once in the constructor.
 */
package tw.com.wellaria.lt20;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

public class FileItemViewHolder extends RecyclerView.ViewHolder {
    private ImageView icon;
    private TextView name;

    public FileItemViewHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.file_icon);
        name = itemView.findViewById(R.id.file_name);
    }

    public void bindData(File file){
        int iconId;
        if(file.isDirectory()){
            iconId = R.drawable.icon_folder;
        }else {
            iconId = R.drawable.icon_file;
        }

        icon.setImageResource(iconId);
        name.setText(file.getName());
    }

    public void showEmptyData(){
        // Resource id 0 clears the image.
        icon.setImageResource(0);
        name.setText("");
    }

    public void showPrevFolder(){
        icon.setImageResource(R.drawable.icon_folder);
        name.setText("..");
    }
}
