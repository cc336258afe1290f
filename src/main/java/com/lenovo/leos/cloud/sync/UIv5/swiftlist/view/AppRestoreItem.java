/*
 * Binds app-restore data to a main-list card, which shows the apps' icons and a count line,
 * reports a show event and opens the app screen when its action is clicked. findViews wires the
 * listeners once, and bindOnMainThread later stores the data they read, so a click must not arrive
 * before the first bind. Closing marks the data closed and asks the list to refresh.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view;

import android.content.Intent;
import android.view.View;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.AppRestoreData;
import com.lenovo.leos.cloud.sync.appv2.activity.AppMainActivityV56;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;

public class AppRestoreItem extends MainListItem
		implements
			View.OnClickListener {

	private View root;
	private AppBackupView cardTextView;
	private List<String> images;

	private AppRestoreData mAppRestoreData;

	@Override
	public int layoutResId() {
		return R.layout.v5_main_apprestore;
	}

	@Override
	protected void findViews() {
		CardTitleView cv = (CardTitleView) findViewById(R.id.card_title);
		cv.setOnCloseListener(this);
		root = findViewById(R.id.root);
		root.setOnClickListener(this);
		
		cardTextView = (AppBackupView)findViewById(R.id.card_appstore);
		// Joins the package names with '/' for the click event (packages a, b and c give a/b/c),
		// then starts AppMainActivityV56 from the bound data's activity.
		cardTextView.setClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StringBuilder appNameBuilder = new StringBuilder();
				if(mAppRestoreData.appInfos != null){
					for(int i=0; i < mAppRestoreData.appInfos.size(); i++){
						appNameBuilder.append(mAppRestoreData.appInfos.get(i).getPackageName());
						if(i != mAppRestoreData.appInfos.size() - 1){
							appNameBuilder.append("/");
						}
					}
				}
				
				V5TraceEx.INSTANCE.clickEventGroup(mAppRestoreData.itemType().name(), "card", "Operate", appNameBuilder.toString(), "recover");
				
				Intent intent = new Intent(mAppRestoreData.activity,AppMainActivityV56.class);
				mAppRestoreData.activity.startActivity(intent);
			}
		});
	}

	@Override
	protected void bindOnMainThread(Object data) {
		if (data instanceof AppRestoreData) {
			mAppRestoreData = (AppRestoreData)data;
			// A new list is made on each bind, so icons from an earlier bind are not carried over.
			images = new ArrayList<String>();
			// With no apps, the card keeps its previous images and description and no show event
			// is sent.
			if(mAppRestoreData.appInfos != null && mAppRestoreData.appInfos.size() > 0){
				
				StringBuilder builder = new StringBuilder();
				// The description is the app count followed directly by the resource string: 3
				// apps give "3" and then that text, with no space added.
				builder.append(mAppRestoreData.appInfos.size()).append(mAppRestoreData.activity.getString(R.string.v5_appRestore_task_description));
				StringBuffer appNameBuffer = new StringBuffer();
				for(int i=0; i < mAppRestoreData.appInfos.size(); i++){
					images.add(mAppRestoreData.appInfos.get(i).getIconUrl());
					
					appNameBuffer.append(mAppRestoreData.appInfos.get(i).getPackageName());
					if(i != mAppRestoreData.appInfos.size() - 1){
						appNameBuffer.append("/");
					}
				}
				cardTextView.setImages(images);
				cardTextView.setDescription(builder);
				
				V5TraceEx.INSTANCE.contentShowEvent("Mainpage", "Group", mAppRestoreData.itemType().name(), appNameBuffer.toString());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only the close id acts; clicks on root also land here but do nothing.
		if (v.getId() == R.id.iv_close) {
			StringBuilder appNameBuilder = new StringBuilder();
			if(mAppRestoreData.appInfos != null){
				for(int i=0; i < mAppRestoreData.appInfos.size(); i++){
					appNameBuilder.append(mAppRestoreData.appInfos.get(i).getPackageName());
					if(i != mAppRestoreData.appInfos.size() - 1){
						appNameBuilder.append("/");
					}
				}
			}
			V5TraceEx.INSTANCE.clickEventGroup(mAppRestoreData.itemType().name(), "card", "Close", appNameBuilder.toString(), null);
			mAppRestoreData.setClosed(true);
			notifyViewChanged(mAppRestoreData.activity);
		} 
	}
}
