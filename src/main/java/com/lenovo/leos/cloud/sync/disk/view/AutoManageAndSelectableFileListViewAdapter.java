/*
 * Adds long-press selection to the paging adapter it extends. A long press on an item, outside
 * edit mode and select state, enters select state, sets that item's state to 1, selects it, then
 * notifies the optional listener.
 */
package com.lenovo.leos.cloud.sync.disk.view;

import android.view.View;
import android.widget.AdapterView;

import com.lenovo.leos.cloud.sync.disk.manager.DiskManager;
import com.lenovo.leos.cloud.sync.disk.session.ExploreStack;

public class AutoManageAndSelectableFileListViewAdapter extends
		AutoManageFileListViewAdapter {
	private OnEnterSelectStateListener mOnEnterSelectStateListener;
	public AutoManageAndSelectableFileListViewAdapter(FileListView listView,
			DiskManager diskManager, ExploreStack exploreStack) {
		super(listView, diskManager, exploreStack);
	}
	
	@Override
	public void registerListViewListener(FileListView listView){
		super.registerListViewListener(listView);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {


			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// Returning false leaves the long press unconsumed, so nothing changes while
				// editing or already selecting.
				if (mIsEditMode || isSelectState()) {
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
	
	public void setOnEnterSelectStateListener(OnEnterSelectStateListener onEnterSelectStateListener) {
		this.mOnEnterSelectStateListener = onEnterSelectStateListener;
	}

	/**
	 * Called once each time a long press starts select state.
	 */
	public interface OnEnterSelectStateListener{
		public void onEnter();
	}
}
