/*
 * Extends the base app row holder with a text bar found by id in the row view, which the restore
 * adapter uses as a section header.
 */
package com.lenovo.leos.cloud.sync.appv2.view;

import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class AppRestoreItemViewHolder extends AppItemViewHolder {


	private TextView itemTextBar;


	public TextView getItemTextBar() {
		return itemTextBar;
	}


	public AppRestoreItemViewHolder(View rootView) {
		super(rootView);
		itemTextBar = (TextView) rootView.findViewById(R.id.app_item_bar);
	}
}
