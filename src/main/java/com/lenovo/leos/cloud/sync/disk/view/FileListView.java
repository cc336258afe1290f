/*
 * ListView that can carry a FileListViewTipWrapper, which initTipWrapper builds when asked.
 */
package com.lenovo.leos.cloud.sync.disk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class FileListView extends ListView {
    private FileListViewTipWrapper mFileListViewTipWrapper;

    public FileListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public FileListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FileListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileListView(Context context) {
        super(context);
    }

    /**
     * Must run after this view has a parent, because the wrapper constructor throws otherwise and
     * moves this view into a new container; a second call wraps it again.
     */
    public void initTipWrapper() {
        mFileListViewTipWrapper = new FileListViewTipWrapper(this);
    }

    /**
     * Returns null until initTipWrapper has run.
     */
    public FileListViewTipWrapper getFileListViewTipWrapper() {
        return mFileListViewTipWrapper;
    }
}
