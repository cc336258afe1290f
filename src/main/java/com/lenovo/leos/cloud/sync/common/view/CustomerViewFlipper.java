/*
 * Fills a ViewFlipper from a BaseAdapter. setAdapter, notifyDataChange and attaching to a window
 * each rebuild the children, one per adapter item. Without an adapter, nothing changes.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ViewFlipper;

public class CustomerViewFlipper extends ViewFlipper {
	
	private BaseAdapter mAdapter;

	public CustomerViewFlipper(Context context) {
		this(context, null);
	}
	
	public CustomerViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(BaseAdapter adapter) {
		mAdapter = adapter;
		notifyDataChange();
	}

	public void notifyDataChange() {
		drawView();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		drawView();
	}

	/**
	 * Replaces the children with a freshly created view for each adapter item, on every call from
	 * setAdapter, notifyDataChange or reattachment.
	 */
	private void drawView() {
		if (mAdapter == null) {
			return;
		}

		removeAllViews();
		int count = mAdapter.getCount();
		View v = null;
		for (int i = 0; i < count; i++) {
			// convertView is null, so no view is reused and the adapter builds every view anew; a
			// count of 0 leaves the flipper empty.
			v = mAdapter.getView(i, null, this);
			addView(v);
		}

	}

}
