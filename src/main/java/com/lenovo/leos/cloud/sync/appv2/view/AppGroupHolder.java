/*
 * Item holder for a group row: it finds all of the base item views and also the app_item_bar
 * TextView.
 */
package com.lenovo.leos.cloud.sync.appv2.view;

import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class AppGroupHolder extends AppItemViewHolder{
	
	private TextView itemBar;
	
	public AppGroupHolder(View item) {
		super(item);
		itemBar = (TextView)item.findViewById(R.id.app_item_bar);
	}

	public TextView getItemBar() {
		return itemBar;
	}

}
