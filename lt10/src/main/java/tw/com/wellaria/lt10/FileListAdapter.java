/*
 * Lists one folder under a fixed root in a RecyclerView, folders first and then files, each group
 * sorted by name. Below the root, an extra ".." row sits at position 0, so binding and clicking
 * both shift the position down by one before indexing fileList. Short listings are padded with
 * blank rows up to five. A click is turned into a position by the callback's onSelect; setFile
 * then either enters a folder and refreshes the list, or hands a regular file to onSelectFile.
 */
package tw.com.wellaria.lt10;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<FileItemViewHolder> implements View.OnClickListener {
    public interface FileListAdapterCallback {
        /**
         * 選取 fileList 第 position 個項目
         * @param view
         * @return position
         */
        int onSelect(View view);

        /**
         * 選取到檔案時
         * @param file
         */
        void onSelectFile(File file);
    }

    private FileListAdapterCallback callback;
    private List<File> fileList = new ArrayList<>();
    //用來路徑比較的
    private File rootFile, nowFile;

    private String path;

    /**
     * The root must be a listable folder, because only then does setFile set nowFile, which
     * isRootFile reads.
     */
    public FileListAdapter(File root) {
        super();
        this.rootFile = root;
        setFile(this.rootFile);
    }

    @NonNull
    @Override
    public FileItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_item, parent, false);
        FileItemViewHolder holder = new FileItemViewHolder(view);
        holder.itemView.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull FileItemViewHolder holder, int position) {
        //顯示回上一層
        if (!isRootFile()) {
            if (position == 0) {
                holder.showPrevFolder();
                return;
            }
            // After the shift, position indexes fileList; any row past its end is padding added by
            // getItemCount.
            --position;
        }
        //fileList裡的資料
        if (position < fileList.size())
            holder.bindData(fileList.get(position));
            // 隱藏資料
        else
            holder.showEmptyData();
    }

    @Override
    public int getItemCount() {
        // Example: 3 entries at the root give 5 rows, the last 2 blank; 7 entries below the root
        // give 8, the ".." row plus 7. Padding to 5 also leaves room for the ".." row, since a
        // listing below the root with under 5 entries needs at most 5 rows.
        int size = fileList.size();
        //fileList.size() 少於5 會回傳5
        if (size < 5) return 5;
            //看現在在不在根目錄，如果不是要回上層
        else if (!isRootFile()) return size + 1;
        //現在在根目錄，正常回傳fileList
        else return size;
    }

    @Override
    public void onClick(View view) {
        if (callback == null) return;
        // An empty listing at the root ignores every click. Below the root the ".." row still
        // goes up.
        if (fileList.size() == 0 && isRootFile()) return;
        // The callback maps the clicked view back to its adapter position, because this adapter
        // keeps no link from view to position.
        int pos = callback.onSelect(view);
        //點到回上一層
        if (!isRootFile()) {
            if (pos == 0) {
                // If the parent is null or cannot be listed, setFile leaves the current folder and
                // list as they were.
                setFile(nowFile.getParentFile());
                return;
            }
            // 列表向下
            --pos;
        }
        //剪裁在範圍內
        if (pos >= fileList.size()) {
            return;
        }
        //按到 file 就用callback傳給handler
        File file = setFile(fileList.get(pos));
        // setFile returns null after entering a folder, so only a regular file, or a folder whose
        // listing is null, reaches onSelectFile.
        if (file != null) callback.onSelectFile(file);
    }

    public void setCallback(FileListAdapterCallback cb) {
        callback = cb;
    }

    //判斷在不再根目錄
    private boolean isRootFile() {
        // Compares the absolute path strings, so the same folder reached by a differently spelled
        // path does not count as the root.
        return nowFile.getAbsolutePath().equals(rootFile.getAbsolutePath());
    }

    /**
     * Returns null for a null argument and after switching to a listable folder; otherwise it
     * returns the argument itself.
     */
    public File setFile(File file) {
        if (file == null) {
            Log.e("FileListAdapter", "Null File!!");
            return null;
        }
        Log.i("FileListAdapter", "setFile " + file.getName());
        Log.v("FileListAdapter", "Path = " + file.getAbsolutePath());
        Log.v("FileListAdapter", "isDirectory?? " + file.isDirectory());
        Log.v("FileListAdapter", "isNull?? " + (file.listFiles() == null));
        //如果是true就表式是資料夾

        if (file.isDirectory() && file.listFiles() != null) {
            // Only a folder becomes the current one, so a regular file leaves nowFile and path as
            // they were.
            nowFile = file;
            //目前資料夾裡的路徑
            path = nowFile.getAbsolutePath();
            //下面有檔案資料夾
            //僅用filelist 來分類列印出來的資料夾&檔案，並沒有判斷裡面有沒有檔案
            dividerFolder(file.listFiles());
            return null;
        } else {
            //是檔案
            return file;
        }
    }

    //目前資料夾路徑
    public String getPath() {
        return path;
    }

    /**
     * 讀檔案分類資料夾跟檔案
     *
     * @param files
     */
    private void dividerFolder(File[] files) {
        // Splits the entries so folders can be listed ahead of files, then replaces fileList in
        // one step and redraws every row.
        List<File> leftFolders = new ArrayList<>();
        List<File> leftFiles = new ArrayList<>();
        //依dir和 file 加入不同list
        for (File file : files) {
            if (file.isDirectory()) {
                //是資料夾
                leftFolders.add(file);
            } else {
                //不是資料夾
                leftFiles.add(file);
            }
        }
        //進行排序
        Collections.sort(leftFolders, new FileNameComparator());
        Collections.sort(leftFiles, new FileNameComparator());

        //先清空原先陣列加入資料夾，再加入檔案
        fileList.clear();
        fileList.addAll(leftFolders);
        fileList.addAll(leftFiles);
        //顯示在視窗
        notifyDataSetChanged();
    }

    /**
     * 轉換兩個file比較成字串比較時
     */
    private class FileNameComparator implements Comparator<File> {
        @Override
        public int compare(File file, File t1) {
            // A null entry compares as equal to anything.
            if (file == null || t1 == null)
                return 0;
            // String.compareTo orders by character code, so uppercase sorts before lowercase:
            // "Zeta" comes before "alpha".
            return file.getName().compareTo(t1.getName());
        }

        @Override
        public boolean equals(Object obj) {
            return false;
        }
    }
}
