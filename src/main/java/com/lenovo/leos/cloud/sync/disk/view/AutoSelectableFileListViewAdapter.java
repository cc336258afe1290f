/*
 * Adds long-press selection to an adapter over a fixed item list. A long press outside select
 * state enters select state, sets the pressed item's state to 1, selects it and notifies the
 * optional listener. Unlike the paging variant, it has no edit-mode check.
 */
package com.lenovo.leos.cloud.sync.disk.view;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

public class AutoSelectableFileListViewAdapter extends FileListViewAdapter {
	private OnEnterSelectStateListener mOnEnterSelectStateListener;

	public AutoSelectableFileListViewAdapter(FileListView listView, List<FileListItemContext> fileListItemContexts) {
		super(listView, fileListItemContexts);
	}

	@Override
	public void registerListViewListener(FileListView listView){
		super.registerListViewListener(listView);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Returning false leaves the press unconsumed once select state is active.
				if (isSelectState()) {
					return false;
				}
				FileListItemContext fileListItemContext = mFileListItemContexts.get(position);
				enterSelectState();
				fileListItemContext.setSate(1);
				selectFile(fileListItemContext);
				if(mOnEnterSelectStateListener != null){
					mOnEnterSelectStateListener.onEnter();
				}

				return true;
			}
		});
	}
	public void setOnEnterSelectStateListener(OnEnterSelectStateListener mOnEnterSelectStateListener) {
		this.mOnEnterSelectStateListener = mOnEnterSelectStateListener;
	}

	public interface OnEnterSelectStateListener {
		public void onEnter();
	}
}
