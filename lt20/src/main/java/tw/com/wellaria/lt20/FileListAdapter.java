/*
 * RecyclerView adapter that browses folders below a fixed root, listing the current folder's
 * subfolders and then its files, each group sorted by name. Below the root a leading ".." row is
 * added, and the list is padded to at least five rows. A click goes through the callback, which
 * maps the row view to its position: ".." or a listable folder is opened in place, and anything
 * else goes to onSelectFile. setFile changes the current folder, path and rows, and the
 * constructor's call for the root must come before isRootFile is used.
 */
package tw.com.wellaria.lt20;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<FileItemViewHolder> implements View.OnClickListener{
    private FileListAdapterCallback callback;
    private List<File> fileList = new ArrayList<>();
    private File rootFile, nowFile;
    private String path;

    public FileListAdapter(File file) {
        this.rootFile = file;
        setFile(rootFile);
    }

    @Override
    public FileItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_item, parent, false);
        FileItemViewHolder holder =  new FileItemViewHolder(view);
        holder.itemView.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(FileItemViewHolder holder, int position) {
        // p indexes fileList; below the root, row 0 is ".." and every file row is shifted down by
        // one.
        int p = position;
        if(!isRootFile()) {
            if(position == 0) {
                holder.showPrevFolder();
                return;
            }else{
                p--;
            }
        }

        // Rows past the list are padding from getItemCount and stay blank.
        if(p < fileList.size()){
            holder.bindData(fileList.get(p));
        }else{
            holder.showEmptyData();
        }
    }

    @Override
    public int getItemCount() {
        //最少顯示5筆資料列
        int size = fileList.size();
        // Padding ignores the ".." row, e.g. 3 files below the root give 5 rows: "..", three files
        // and one blank; 6 files below the root give 7.
        if(size < 5) return 5;
        if(isRootFile()) return size;
        else return size + 1;
    }

    @Override
    public void onClick(View v) {
        // While the root listing is empty, every click is ignored; below the root ".." still works.
        if(callback == null || (fileList.size() == 0 && isRootFile())) return;
        // The callback must return the clicked view's adapter position, which is shifted the same
        // way as in onBindViewHolder.
        int position = callback.onSelect(v);
        if(!isRootFile()) {
            if(position == 0) {
                // If there is no parent, setFile logs and returns null, leaving the listing
                // unchanged.
                setFile(nowFile.getParentFile());
                return;
            }else{
                position--;
            }
        }
        // Clicks on padding rows are ignored.
        if(position >= fileList.size()) return;
        // setFile returns null after opening a folder, so only files and folders that can't be
        // listed reach onSelectFile.
        File file = setFile(fileList.get(position));
        if(file != null) callback.onSelectFile(file);
    }

    public void setCallback(FileListAdapterCallback callback) {
        this.callback = callback;
    }

    private boolean isRootFile(){
        // Compares absolute paths, so a different File object for the same path still counts as
        // the root.
        return nowFile.getAbsolutePath().equals(rootFile.getAbsolutePath());
    }

    /**
     * A folder that can be listed reloads the rows, moves nowFile and path to it and returns null.
     * Any other file leaves the rows, nowFile and path unchanged and is returned; only the first
     * call, for the root, sets nowFile and path whatever the root is.
     */
    public File setFile(File file) {
        if(file == null){
            Log.e("FileListAdapter", "Null File!!");
            return null;
        }
        Log.i("FileListAdapter", "setFile " + file.getName());
        Log.v("FileListAdapter", "Path = " + file.getAbsolutePath());
        Log.v("FileListAdapter", "isDirectory?? " + file.isDirectory());
        Log.v("FileListAdapter", "isNull?? " +(file.listFiles() == null));
        if(nowFile != null && (!file.isDirectory() || file.listFiles() == null)) return file;
        nowFile = file;
        path = nowFile.getAbsolutePath();
        if(!file.isDirectory() || file.listFiles() == null) return file;
        else dividerFolder(file.listFiles());
        return null;
    }

    public String getPath() {
        return path;
    }

    private void dividerFolder(File[] fileList_tem){
        List<File> folderList = new ArrayList<>();
        List<File> fileList = new ArrayList<>();

        for(File temp : fileList_tem){
            if(temp.isDirectory()) folderList.add(temp);
            else fileList.add(temp);
        }

        // Sorting by String.compareTo is case-sensitive, e.g. "B.txt" sorts before "a.txt".
        FileNameComparator comparator = new FileNameComparator();
        Collections.sort(folderList, comparator);
        Collections.sort(fileList, comparator);
        // The rows are replaced only after both groups are sorted, and notifyDataSetChanged
        // redraws every row, including ".." and the padding.
        this.fileList.clear();
        this.fileList.addAll(folderList);
        this.fileList.addAll(fileList);
        notifyDataSetChanged();
    }

    private class FileNameComparator implements Comparator<File> {

        @Override
        public boolean equals(Object obj) {
            // Always false; sorting uses only compare.
            return false;
        }

        @Override
        public int compare(File f1, File f2) {
            int result = 0;
            // A null on either side counts as equal, e.g. compare(null, f) returns 0.
            if(f1 != null && f2 != null)  result = f1.getName().compareTo(f2.getName());

            return result;
        }
    }

    /**
     * onSelect maps a clicked row view to its adapter position; onSelectFile receives the chosen
     * file or folder that can't be listed.
     */
    public interface FileListAdapterCallback{
        int onSelect(View item);
        void onSelectFile(File file);
    }
}
