/*
 * A list-row view holder that shows one transfer data category with icon, title and count, plus
 * either a checkbox or a permission prompt. bindOnMainThread chooses the visible controls and the
 * row's click behaviour from the item's grant state and count. onClick then either toggles
 * selection or asks for permission.
 */
package com.lenovo.leos.cloud.biz.trans.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.base.lib.swiftlist.IViewHolder;
import com.lenovo.leos.cloud.biz.trans.PTChooserActivity;
import com.lenovo.leos.cloud.sync.R;

public class VHPTItem extends IViewHolder.DefaultImp implements View.OnClickListener {

	private ImageView itemIcon;
	private TextView itemName;
	private TextView itemCount;
	private View rowLayout;
	private CheckBox selectCheckBox;
	private TextView permissionBtn;
	private PTChooserActivity.TransferData transData;
	

	@Override
	protected void findViews() {
		itemIcon = (ImageView) findViewById(R.id.item_icon);
		rowLayout = findViewById(R.id.item_row);
		itemName = (TextView) findViewById(R.id.item_name);
		itemCount = (TextView) findViewById(R.id.item_count);
		selectCheckBox = (CheckBox) findViewById(R.id.item_checkbox);
		permissionBtn = (TextView) findViewById(R.id.item_checkbox_permission);
		// Makes the row clickable by default; bindOnMainThread may later remove or restore the
		// listener per item.
		rowLayout.setOnClickListener(this);
	}

	@Override
	protected void bindOnMainThread(Object data) {
		// Data of any other type is ignored, so the views and transData keep their previous
		// binding.
		if (data instanceof PTChooserActivity.TransferData) {
			transData = (PTChooserActivity.TransferData) data;
			itemName.setText(transData.getTitle());
			if (transData.isGranted()) {
				// Full-width parentheses wrap the count, e.g. 12 shows as （12）.
				itemCount.setText("（"+transData.getCount()+"）");
				permissionBtn.setVisibility(View.INVISIBLE);
				selectCheckBox.setVisibility(View.VISIBLE);
			} else {
				itemCount.setText(R.string.v53_no_permission);
				permissionBtn.setVisibility(View.VISIBLE);
				selectCheckBox.setVisibility(View.GONE);
			}
			selectCheckBox.setChecked(transData.getChecked());
			itemIcon.setImageResource(transData.getIconres());
			// With a count of 0, a granted row loses its click listener because there is nothing
			// to select. An ungranted row stays clickable so the user can still request
			// permission.
			if(transData.getCount()<=0){
				selectCheckBox.setEnabled(false);
				if(transData.isGranted()){
					rowLayout.setOnClickListener(null);
				}else{
					rowLayout.setOnClickListener(this);
				}
			}else{
				selectCheckBox.setEnabled(true);
				rowLayout.setOnClickListener(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Granted rows toggle the stored checked flag and mirror it on the checkbox; ungranted
		// rows start a permission request.
		if (transData != null) {
			if(transData.isGranted()){
				transData.setChecked(!transData.getChecked());
				selectCheckBox.setChecked(transData.getChecked());
			}else{
				transData.requestPermission();
			}
		}
	}

	@Override
	public int layoutResId() {
		return R.layout.pt_chooser_data_row;
	}

}
