/*
 * Binds FileListItemContext rows to a FileListView and tracks which rows the user has selected.
 * The constructor attaches the adapter to the list and installs a click handler. That handler
 * either forwards the click to an OnFileItemClickListener or, in edit mode or select state,
 * toggles the row's selection. Selection lives in mSelectionMap under a path-plus-name key and is
 * read in two ways: as the chosen items, or, once select-all is on, as the items left out of it.
 * getSelection, getSelectionCount, isAllSelected and the checkbox drawing all read the map through
 * mIsSelectAll, so the flag and the map must change together.
 */
package com.lenovo.leos.cloud.sync.disk.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.disk.session.ScrollState;
import com.lenovo.leos.cloud.sync.disk.util.DiskExtensionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileListViewAdapter extends BaseAdapter {
    protected final LayoutInflater mInflater;
    protected FileListView mListView;
    protected List<FileListItemContext> mFileListItemContexts;
    /**
     * Row count of the current data source; getNoDirCount subtracts mDirCount from it.
     */
    protected int mFileCount;
    protected int mDirCount;

    /**
     * Select state, entered through enterSelectState; edit mode also turns selection on, but there
     * directory rows are passed to the click listener instead of being toggled.
     */
    private boolean mCanSelect = false;
    protected boolean mIsEditMode = false;

    protected boolean mIsSelectAll = false;
    // Selected items keyed by path + name; when mIsSelectAll is set, it holds the excluded items instead
    protected Map<String, FileListItemContext> mSelectionMap = new HashMap<String, FileListItemContext>();

    private OnFileItemSelectionCountChangeListener mOnFileItemSelectStateChangeListener;
    private OnFileItemClickListener mOnFileItemClickListener;

    private OnFileItemSelectListener mFileItemSelectListener;

    public interface OnFileItemClickListener {
        public void onClick(FileListItemContext item);
    }

    /**
     * Returning true vetoes selecting the item, both on a tap and in selectAllFileListItem.
     */
    public interface OnFileItemSelectListener {
        boolean onSelect(FileListItemContext item);
    }

    public interface OnFileItemSelectionCountChangeListener {
        void onSelectionCountChange();
    }

    /**
     * A null list leaves mFileCount and getCount at zero; the adapter is attached to the list
     * before the click listener is registered.
     */
    public FileListViewAdapter(FileListView listView, List<FileListItemContext> itemContexts) {
        mInflater = LayoutInflater.from(listView.getContext());
        mFileListItemContexts = itemContexts;
        if(mFileListItemContexts != null) {
            mFileCount = mFileListItemContexts.size();
        }
        mListView = listView;
        mListView.setAdapter(this);

        registerListViewListener(mListView);
    }

    /**
     * Unlike the constructor, this reads size() directly, so the list must not be null;
     * mSelectionMap is left as it is.
     */
    public void resetDataSource(List<FileListItemContext> itemContexts) {
        mFileListItemContexts = itemContexts;
        mFileCount = mFileListItemContexts.size();
        notifyDataSetChanged();
    }

    public void setEditMode(boolean isEditMode) {
        mIsEditMode = isEditMode;
    }

    public int getFileCount() {
        return mFileCount;
    }

    /**
     * Clamps at zero so the result is never negative; for example, 10 rows with 3 directories
     * gives 7.
     */
    public int getNoDirCount() {
        return getFileCount() >= mDirCount ? getFileCount() - mDirCount : 0;
    }

    /**
     * Under select-all, everything is selected exactly when nothing is excluded. Otherwise the
     * chosen count must equal the selectable count, which skips directories in edit mode (7 of 10
     * rows when 3 are directories) and counts every row outside it.
     */
    public boolean isAllSelected() {
        if(mIsSelectAll) {
            return mSelectionMap.isEmpty();
        }else {
            int count = mIsEditMode ? getNoDirCount() : getCount();
            return mSelectionMap.size() == count;
        }
    }

    /**
     * Builds the full selection list first, so in select-all mode it scans every non-excluded row.
     */
    public boolean isSelectionContainsDir() {
        List<FileListItemContext> selectionList = getSelection();
        for(FileListItemContext item : selectionList) {
            if(item.getFileItem().isDirectory()) {
                return true;
            }
        }
        return false;
    }

    public boolean isListViewInitialized() {
        return mFileListItemContexts != null;
    }

    /**
     * Takes the first row whose name matches exactly, and scrolls nowhere if none matches. An
     * offset of 0 just selects the row; any other offset places the row that many pixels below the
     * top of the list.
     */
    public void scrollToFile(String fileName, int offset) {
        if(mFileListItemContexts == null) {
            return;
        }
        int position = -1;
        for(int i = 0; i < mFileListItemContexts.size(); i++) {
            FileListItemContext item = mFileListItemContexts.get(i);
            String name = item.getFileItem().getName();
            if(name.equals(fileName)) {
                position = i;
                break;
            }
        }
        if(position >= 0) {
            if(offset == 0) {
                mListView.setSelection(position);
            }else{
                mListView.setSelectionFromTop(position, offset);
            }
        }
    }

    /**
     * Estimates how far the named row sits from the list top by assuming every row is as tall as
     * the first visible child. Example: first visible position 3 with top -20 and height 100, and
     * the named row at 5, gives -20 + (5 - 3) * 100 = 180. An unknown name falls back to row 0, no
     * child gives 0, and index is always 0.
     */
    public ScrollState getFileScrollOffset(String fileName) {
        ScrollState state = new ScrollState();
        state.index = 0;
        if(mFileListItemContexts == null) {
            state.scrollOffset = 0;
            return state;
        }
        int position = 0;
        for(int i = 0; i < mFileListItemContexts.size(); i++) {
            FileListItemContext item = mFileListItemContexts.get(i);
            String name = item.getFileItem().getName();
            if(name.equals(fileName)) {
                position = i;
                break;
            }
        }
        View view = mListView.getChildAt(0);
        if(view == null) {
            state.scrollOffset = 0;
        }else {
            state.scrollOffset = view.getTop() + (position - mListView.getFirstVisiblePosition()) * view.getHeight();
        }
        return state;
    }

    /**
     * Returns "" for a null or empty list; otherwise it indexes the data by the list's first
     * visible position.
     */
    public String getFirstVisibleFileName() {
        if(mFileListItemContexts != null && mFileListItemContexts.size() > 0) {
            return mFileListItemContexts.get(mListView.getFirstVisiblePosition()).getFileItem().getName();
        }
        return "";
    }

    /**
     * Does nothing outside select state. Row states are reset first; notifyDataSetChanged only
     * requests a redraw, so the rows rebind after the flags and map below are already cleared.
     */
    public void exitSelectState() {
        if(mCanSelect) {
            resetFileListItemState();
            notifyDataSetChanged();
            mCanSelect = false;
            mIsSelectAll = false;
            mSelectionMap.clear();
        }
    }

    public void enterSelectState() {
        if(!mCanSelect) {
            notifyDataSetChanged();
            mCanSelect = true;
        }
    }

    public boolean isSelectState() {
        return mCanSelect;
    }

    /**
     * Does nothing outside edit mode and select state. It switches to exclusion mode with an empty
     * map, so getSelection at first returns every row. Each row the select listener rejects is
     * then put in the map, which here means excluded from the selection.
     */
    public void selectAllFileListItem() {
        if(mIsEditMode || mCanSelect) {
            mIsSelectAll = true;
            mSelectionMap.clear();
            if(mFileItemSelectListener != null) {
                List<FileListItemContext> selectionList = getSelection();
                for(FileListItemContext item : selectionList) {
                    if(mFileItemSelectListener.onSelect(item)) {
                        String key = item.getFileItem().getPath() + item.getFileItem().getName();
                        mSelectionMap.put(key, item);
                    }
                }
            }
        } else {
            return;
        }
        notifyDataSetChanged();
        notifySelectionCountChange();
    }

    /**
     * With the flag off and the map empty, no item counts as selected.
     */
    public void deSelectAllFileListItem() {
        if (mIsEditMode || mCanSelect) {
            mIsSelectAll = false;
            mSelectionMap.clear();
        } else {
            return;
        }
        notifyDataSetChanged();
        notifySelectionCountChange();
    }

    /**
     * In select-all mode this copies every row and drops the excluded ones; removeAll matches
     * through FileListItemContext.equals, so it matches by name only. Otherwise it returns the map
     * values in HashMap order, not list order. Either way the result is a new list.
     */
    public List<FileListItemContext> getSelection() {
        List<FileListItemContext> selection;
        if(mIsSelectAll) {
            selection = new ArrayList<FileListItemContext>(mFileListItemContexts);
            selection.removeAll(mSelectionMap.values());
        }else {
            selection = new ArrayList<FileListItemContext>(mSelectionMap.values());
        }
        return selection;
    }

    /**
     * Mirrors isAllSelected. In select-all mode the count is the selectable count minus the
     * exclusions; for example, 10 rows with 3 directories, edit mode and 2 exclusions give 7 - 2 =
     * 5.
     */
    public int getSelectionCount() {
        if(mIsSelectAll) {
            int count = mIsEditMode ? getNoDirCount() : getCount();
            return count - mSelectionMap.size();
        }else {
            return mSelectionMap.size();
        }
    }

    public void setOnFileItemSelectStateChangeListener(OnFileItemSelectionCountChangeListener listener) {
        mOnFileItemSelectStateChangeListener = listener;
    }

    public void setOnFileItemClickListener(OnFileItemClickListener listener) {
        mOnFileItemClickListener = listener;
    }

    /**
     * Puts each row back in the state its constructor gave it.
     */
    private void resetFileListItemState(){
        for (FileListItemContext item : mFileListItemContexts) {
            if(item.getFileItem().isDirectory()){
                item.setSate(FileListItemContext.FILE_RIGHT_IMAGE_STATE_DIRECTORY);
            }else {
                item.setSate(FileListItemContext.FILE_RIGHT_IMAGE_STATE_INVISIBLE);
            }
        }
    }

    protected void registerListViewListener(FileListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileListItemContext item = mFileListItemContexts.get(position);
                if(mIsEditMode || mCanSelect) {
                    // In edit mode a tap on a directory goes to the click listener instead of
                    // toggling its selection.
                    if(mIsEditMode && item.getFileItem().isDirectory()) {
                        if(mOnFileItemClickListener != null) {
                            mOnFileItemClickListener.onClick(item);
                        }
                    }else {
                        if(isItemSelected(item)) {
                            deSelectFile(item);
                        }else {
                            selectFile(item);
                        }
                        // Only the tapped row's checkbox is redrawn, so no full
                        // notifyDataSetChanged is needed.
                        ImageView stateImageView = (ImageView) view.findViewById(R.id.disk_file_right_image);
                        setFileStateDrawable(item, stateImageView);
                    }
                }else {
                    if(mOnFileItemClickListener != null) {
                        mOnFileItemClickListener.onClick(item);
                    }

                }
            }
        });
    }

    public void setOnFileItemSelectListener(OnFileItemSelectListener listener) {
        mFileItemSelectListener = listener;
    }

    /**
     * In select-all mode, selecting means removing the key from the exclusion map. The key joins
     * path and name, so "/docs/" and "a.txt" give "/docs/a.txt". A vetoed item returns early and
     * no count change is reported.
     */
    protected void selectFile(FileListItemContext item) {
        // A listener returning true rejects the selection
        if(mFileItemSelectListener != null) {
            if(mFileItemSelectListener.onSelect(item)) {
                return;
            }
        }
        String key = item.getFileItem().getPath() + item.getFileItem().getName();
        if(mIsSelectAll) {
            mSelectionMap.remove(key);
        }else {
            mSelectionMap.put(key, item);
        }
        notifySelectionCountChange();
    }

    /**
     * Reverse of selectFile, but it skips the select listener and always reports a count change.
     */
    private void deSelectFile(FileListItemContext item) {
        String key = item.getFileItem().getPath() + item.getFileItem().getName();
        if(mIsSelectAll) {
            mSelectionMap.put(key, item);
        }else {
            mSelectionMap.remove(key);
        }
        notifySelectionCountChange();
    }

    private void notifySelectionCountChange() {
        if(mOnFileItemSelectStateChangeListener != null) {
            mOnFileItemSelectStateChangeListener.onSelectionCountChange();
        }
    }
    
    @Override
    public int getCount() {
        return isListViewInitialized() ? mFileListItemContexts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mFileListItemContexts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses a recycled row and its ViewHolder when one is given. The size text is hidden for
     * directories and set back to visible for files, because a recycled row may have shown a
     * directory.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.v4_disk_file_list_item, parent, false);
            holder = new ViewHolder();
            holder.mFileNameTextView = (TextView) convertView.findViewById(R.id.disk_file_item_name_text);
            holder.mFileSizeTextView = (TextView) convertView.findViewById(R.id.disk_file_item_size_text);
            holder.mFileTimeTextView = (TextView) convertView.findViewById(R.id.disk_file_item_time_text);
            holder.mFileTypeImageView = (ImageView) convertView.findViewById(R.id.disk_file_item_type_icon);
            holder.mRightImageView = (ImageView) convertView.findViewById(R.id.disk_file_right_image);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        FileListItemContext item = mFileListItemContexts.get(position);

        holder.mFileNameTextView.setText(item.getFileItem().getName());
        if(item.getFileItem().isDirectory()) {
            holder.mFileSizeTextView.setVisibility(View.GONE);
        }else {
            holder.mFileSizeTextView.setVisibility(View.VISIBLE);
            holder.mFileSizeTextView.setText(StringUtils.formatFileSize(item.getFileItem().getSize()));
        }
        holder.mFileTimeTextView.setText(StringUtils.formatFileTime(item.getFileItem().getLastModifyTime()));

        setFileTypeDrawable(item, holder.mFileTypeImageView);
        setFileStateDrawable(item, holder.mRightImageView);
        return convertView;
    }

    /**
     * The same key means selected in normal mode and excluded in select-all mode, so the answer
     * flips with mIsSelectAll.
     */
    private boolean isItemSelected(FileListItemContext item) {
        String key = item.getFileItem().getPath() + item.getFileItem().getName();
        if(mIsSelectAll) {
            return !mSelectionMap.containsKey(key);
        }else {
            return mSelectionMap.containsKey(key);
        }
    }

    private static void setFileTypeDrawable(FileListItemContext item, ImageView imageView) {
        if(item.getFileItem().isDirectory()) {
            imageView.setImageResource(R.drawable.icon_file_dir);
        }else {
            imageView.setImageResource(DiskExtensionUtil.getFileIconRes(item.getFileItem().getType()));
        }
    }

    /**
     * In edit or select mode every row gets a checkbox, and in edit mode directories then have it
     * replaced by an arrow. Outside those modes the stored state decides: the invisible state
     * hides the image and the directory state shows the arrow.
     */
    private void setFileStateDrawable(FileListItemContext item, ImageView imageView) {
        if(mIsEditMode || mCanSelect) {
            if(isItemSelected(item)) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.v4_checkbox_square_true);
            }else {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.v4_checkbox_square_false);
            }
            if(mIsEditMode && item.getFileItem().isDirectory()) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.v4_arrow_right_gray);
            }
        }else {
            switch (item.getSate()) {
                case FileListItemContext.FILE_RIGHT_IMAGE_STATE_INVISIBLE: {
                    imageView.setVisibility(View.GONE);
                    break;
                }
                case FileListItemContext.FILE_RIGHT_IMAGE_STATE_DIRECTORY: {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.v4_arrow_right_gray);
                    break;
                }
            }
        }
    }

    /**
     * Caches the row's child views in the row tag so getView skips findViewById on recycled rows.
     */
    protected static class ViewHolder {
        ImageView mFileTypeImageView;
        TextView mFileNameTextView;
        TextView mFileSizeTextView;
        TextView mFileTimeTextView;
        ImageView mRightImageView;
    }

}
