/*
 * Lets the user browse files under the public Downloads directory in a list built by
 * FileListAdapter and reports the outcome through FileDialogCallback. initView runs inside
 * onCreateDialog, so setConfirmButton must be called before the dialog is shown, and setTitle
 * works only after that point because the title view does not exist earlier. A picked file is
 * passed on at once through onSelect; the confirm button instead reports the adapter's current
 * path, and cancel reports onCancel. onStart checks storage permission and asks for it if missing.
 */
package tw.com.wellaria.lt10.dialog;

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

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import tw.com.wellaria.lt10.FileListAdapter;
import tw.com.wellaria.lt10.R;

public class FileDialog extends DialogFragment {

    private final String TAG = getClass().getSimpleName();

    private View dialog;
    private TextView title;
    private RecyclerView listView;
    private FileListAdapter adapter;
    private View confirm;

    /**
     * Read only in initView; when true the confirm button is shown and the title starts at the
     * Downloads path.
     */
    boolean confirmEnable = false;

    private FileDialogCallback callback;

    /**
     * Path shown in the title: the Downloads root when confirm is enabled, then the adapter's path
     * on confirm.
     */
    private String path = "";

    public FileDialog() {
    }

    @NonNull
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

        Log.v("File", "isStoragePermissionGranted " + isStoragePermissionGranted());
        // A transparent window lets only the inflated layout's own background show.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setConfirmButton() {
        confirmEnable = true;
    }

    public void setTitle(String path) {
        title.setText(path);
    }

    private void initView() {
        dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_file, null);

        dialog.findViewById(R.id.dialog_scan_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) callback.onCancel();
                // The dialog closes whether or not a callback was set.
                dismiss();
            }
        });

        title = dialog.findViewById(R.id.dialog_file_title);

        confirm = dialog.findViewById(R.id.dialog_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    // The adapter's path is read only when a callback exists; without one the
                    // button just closes the dialog.
                    path = adapter.getPath();
                    setTitle(path);
                    callback.onConfirm(path);
                }
                dismiss();
            }
        });

        if (confirmEnable) {
            confirm.setVisibility(View.VISIBLE);
            path = getRootPath().getAbsolutePath();
            setTitle(path);
        }

        listView = dialog.findViewById(R.id.dialog_file_list);
        adapter = new FileListAdapter(getRootPath());
        adapter.setCallback(new FileListAdapter.FileListAdapterCallback() {
            @Override
            public int onSelect(View v) {
                // The adapter learns which row was tapped by asking the RecyclerView for that
                // view's position.
                return listView.getChildAdapterPosition(v);
            }

            @Override
            public void onSelectFile(File file) {
                callback.onSelect(file);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(dialog.getContext());
        listView.setAdapter(adapter);
        listView.setLayoutManager(layoutManager);
        // Tells the RecyclerView that content changes do not change its own size, so it can skip
        // relayout of itself.
        listView.setHasFixedSize(true);
    }

    private File getRootPath() {
        // Root of the listing and the starting title path: the shared Downloads directory.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public void setCallback(FileDialogCallback callback) {
        this.callback = callback;
    }

    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            Context context = getActivity().getApplicationContext();
            int readPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            int writePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED) {
                Log.v("juno","Permission is granted");
                return true;
            } else {
                Log.v("juno", "Permission is revoked");
                // The request is asynchronous with request code 1; its result goes to the
                // activity's permission callback, and this call still returns false.
                ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("juno", "Permission is granted");
            return true;
        }
    }

    public interface FileDialogCallback {
        void onSelect(File file);
        void onConfirm(String path);
        void onCancel();
    }
}
