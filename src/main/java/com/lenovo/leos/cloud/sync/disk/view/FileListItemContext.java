/*
 * Pairs a FileItem with an int that picks the right-hand icon for its row: directories start in
 * the directory state and files start in the invisible state. genFileListItemContext wraps a whole
 * list. Equality and hashing use the file name alone, so two items with the same name in different
 * folders count as equal in collections.
 */
package com.lenovo.leos.cloud.sync.disk.view;

import com.lenovo.leos.cloud.sync.disk.mode.FileItem;

import java.util.ArrayList;
import java.util.List;

public class FileListItemContext {
    public static final int FILE_RIGHT_IMAGE_STATE_INVISIBLE = 0;
    public static final int FILE_RIGHT_IMAGE_STATE_SELECTED = 1;
    public static final int FILE_RIGHT_IMAGE_STATE_UNSELECTED = 2;
    public static final int FILE_RIGHT_IMAGE_STATE_DIRECTORY = 3;

    private final FileItem mFileItem;
    private int mState;

    public FileListItemContext(FileItem item) {
        mFileItem = item;
        initState();
    }

    private void initState() {
        if(mFileItem.isDirectory()) {
            mState = FILE_RIGHT_IMAGE_STATE_DIRECTORY;
        }else {
            mState = FILE_RIGHT_IMAGE_STATE_INVISIBLE;
        }
    }

    public FileItem getFileItem() {
        return mFileItem;
    }

    public int getSate() {
        return mState;
    }

    public void setSate(int state) {
        mState = state;
    }

    /**
     * A null input yields an empty, modifiable list rather than null.
     */
    public static List<FileListItemContext> genFileListItemContext(List<FileItem> itemList) {
        List<FileListItemContext> list = new ArrayList<FileListItemContext>();
        if(itemList == null) {
            return list;
        }
        for(FileItem item : itemList) {
            list.add(new FileListItemContext(item));
        }
        return list;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof FileListItemContext) {
            return mFileItem.getName().equals(((FileListItemContext) o).mFileItem.getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mFileItem.getName().hashCode();
    }
}
