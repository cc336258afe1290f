/*
 * Dialog that shows a list of contacts as name cells in a ContactThirdItemLayout. setContactList
 * keeps the caller's list itself rather than a copy. onCreate inflates the layout, sets it as the
 * dialog view and fills one cell per entry before the base onCreate runs, so the list must be set
 * before the dialog is created.
 */
package com.lenovo.leos.cloud.sync.combine.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class CustomThirdContactTipDialog extends CustomDialog {
	private List<ContactSimpleInfo> list =new ArrayList<ContactSimpleInfo>();
	public static final int MAX_ITEM_COUNT=5;
	
	public CustomThirdContactTipDialog(Context context) {
		super(context);
	}
	private ContactThirdItemLayout moreLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.contact_third_tip_dialog, null);		
		setView(view);
		moreLayout = (ContactThirdItemLayout)view.findViewById(R.id.more_layout);
		initItems();
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Entries past the layout's eight cells are passed on but get no cell. The list must not be
	 * null here.
	 */
	private void initItems() {
		for (int i = 0; i < list.size(); i++) {
			moreLayout.addView(i,list.get(i));
		}
	}
	
	public void setContactList(List<ContactSimpleInfo> simpleInfos){
		list=simpleInfos;
	}
}
