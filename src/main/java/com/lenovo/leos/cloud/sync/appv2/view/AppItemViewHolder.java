/*
 * Holds the child views of one app list row. The constructor looks them up once by id from the row
 * view, and getters expose them. button and dataSizeTextView are protected, so subclasses such as
 * AppGroupHolder can reach them directly.
 */
package com.lenovo.leos.cloud.sync.appv2.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class AppItemViewHolder {
	
	private TextView name;
	
	private ImageView icon;
	
	private TextView  version;
	
	private CheckBox  checkbox;
	
	private TextView  status;
	
	protected TextView button;
	
	private ImageView  statusImg;
	
	protected TextView  dataSizeTextView;

	public TextView getName() {
		return name;
	}

	public ImageView getIcon() {
		return icon;
	}

	public TextView getVersion() {
		return version;
	}

	public CheckBox getCheckbox() {
		return checkbox;
	}

	public TextView getStatus() {
		return status;
	}
	
	public TextView getDataSizeTextView() {
		return dataSizeTextView;
	}

	public TextView getButton() {
		return button;
	}
	
	public ImageView getStatusImg() {
		return statusImg;
	}



	/**
	 * findViewById returns null for any id missing from the given row layout, so the matching
	 * getter returns null for a row that lacks that view.
	 */
	public AppItemViewHolder(View item) {
		dataSizeTextView =(TextView)item.findViewById(R.id.app_data_size);
		button = (TextView)item.findViewById(R.id.app_btn);
		name = (TextView)item.findViewById(R.id.app_name);
		icon = (ImageView)item.findViewById(R.id.app_icon);
		checkbox = (CheckBox)item.findViewById(R.id.app_checkbox);
		status = (TextView)item.findViewById(R.id.app_status);
		version = (TextView)item.findViewById(R.id.app_version);
		statusImg = (ImageView) item.findViewById(R.id.app_status_img);
	}
}
