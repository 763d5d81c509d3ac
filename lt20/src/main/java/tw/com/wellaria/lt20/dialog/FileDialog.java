/*
 * Shows a dialog that lists files under the public Downloads directory through FileListAdapter and
 * passes picks on to a FileDialogCallback. onCreateDialog builds the view in initView, so
 * setConfirmButton and setCallback must be called before the dialog is shown. setTitle works only
 * after the view exists. A tapped file is reported through onSelect; confirm reports the adapter's
 * current path and cancel reports onCancel, and both buttons close the dialog. onStart also checks
 * storage permissions and asks for them when they are missing, but only logs the outcome.
 */
package tw.com.wellaria.lt20.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import tw.com.wellaria.lt20.FileListAdapter;
import tw.com.wellaria.lt20.R;

public class FileDialog extends DialogFragment {
    private final String TAG=getClass().getSimpleName();
    private   View                 dialog;
    private RecyclerView  listView;
    private FileListAdapter  adapter;
    private FileDialogCallback     callback;
    private View                   confirm;
    private TextView title;
    /**
     * Read once, in initView; setting it after the dialog is created has no effect.
     */
    boolean                        confirmEnable=false;
    private String   path="";
    public interface FileDialogCallback {
        void onSelect(File file);
        void onCancel();
        void onConfirm(String path);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        initView();
        builder.setView(dialog);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called for its side effect; the result is only logged and does not block the list.
        Log.v("File","isStoragePermissionGranted "+isStoragePermissionGranted());
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    public void setConfirmButton(){
        this.confirmEnable=true;
    }
    /**
     * title is assigned in initView, so calling this before the dialog is created throws
     * NullPointerException.
     */
    public void setTitle(String path){
        title.setText(path);
    }
    private void initView() {
        dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_file, null);
        View cancel=dialog.findViewById(R.id.dialog_scan_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callback!=null)callback.onCancel();
                dismiss();
            }
        });
        title=dialog.findViewById(R.id.dialog_file_title);
        confirm=dialog.findViewById(R.id.dialog_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a callback the path is neither read nor shown, and the dialog just
                // closes.
                if(callback!=null){
                    path=adapter.getPath();
                    setTitle(path);
                    callback.onConfirm(path);
                }
                dismiss();
            }
        });
        // With confirm enabled, the title starts as the Downloads root path until confirm replaces
        // it with the adapter's path.
        if(confirmEnable){
            confirm.setVisibility(View.VISIBLE);
            path=getRootPath().getAbsolutePath();
            setTitle(path);
        }
        listView = dialog.findViewById(R.id.dialog_file_list);
        adapter = new FileListAdapter(getRootPath());
        adapter.setCallback(new FileListAdapter.FileListAdapterCallback() {
            @Override
            public int onSelect(View view) {
                // Lets the adapter map a tapped row view back to its position in the list.
                return listView.getChildAdapterPosition(view);
            }

            @Override
            public void onSelectFile(File file) {
                if(callback!=null)callback.onSelect(file);
            }
        });
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(dialog.getContext());
        listView.setAdapter(adapter);
        listView.setLayoutManager(layoutManager);
        listView.setHasFixedSize(true);
    }

    private File getRootPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public void setCallback(FileDialogCallback callback) {
        this.callback = callback;
    }

    /**
     * On API 23 and above, both read and write external storage must be granted. If either is
     * missing, it requests both with request code 1 and returns false at once, without waiting for
     * the user's answer.
     */
    public  boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            Context applicationContext = getActivity().getApplicationContext();

            int permissionCheck1 = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE);
            int permissionCheck2 = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck1 == PackageManager.PERMISSION_GRANTED && permissionCheck2 == PackageManager.PERMISSION_GRANTED) {
                Log.v("juno","Permission is granted");
                return true;
            } else {
                Log.v("juno","Permission is revoked");
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v("juno","Permission is granted");
            return true;
        }
    }
}
