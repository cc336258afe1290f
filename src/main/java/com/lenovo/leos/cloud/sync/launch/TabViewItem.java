/*
 * Holds one tab's index, tag, container, icon and label views, target class and two icon
 * resources, and switches the tab between its normal and pressed look. Both text colors are read
 * from the app context's resources when an instance is created, so that context must already
 * exist.
 */
package com.lenovo.leos.cloud.sync.launch;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

public class TabViewItem {

	private int mIndex;
	private String mTag;
	private final int mTextColorNormal = ApplicationUtil.getAppContext()
			.getResources().getColor(R.color.v4_tab_nor);
	private final int mTextColorPressed = ApplicationUtil.getAppContext()
			.getResources().getColor(R.color.v4_tab_click);
	private View mTabContainer;

	private ImageView mTabButton;

	private TextView mTabDetail;

	private Class<?> mIntentClass;
	private int mBgNormal;
	private int mBgPressed;

	public int getmIndex() {
		return mIndex;
	}

	public void setmIndex(int mIndex) {
		this.mIndex = mIndex;
	}

	public String getmTag() {
		return mTag;
	}

	public void setmTag(String mTag) {
		this.mTag = mTag;
	}

	public int getmTextColorNormal() {
		return mTextColorNormal;
	}

	public int getmTextColorPressed() {
		return mTextColorPressed;
	}

	public View getmTabContainer() {
		return mTabContainer;
	}

	public void setmTabContainer(View mTabContainer) {
		// The container is tagged with the current mIndex, so setmIndex must run first; a later
		// setmIndex leaves the old tag in place.
		mTabContainer.setTag(mIndex);
		this.mTabContainer = mTabContainer;
	}

	public ImageView getmTabButton() {
		return mTabButton;
	}

	public void setmTabButton(ImageView mTabButton) {
		this.mTabButton = mTabButton;
	}

	public TextView getmTabDetail() {
		return mTabDetail;
	}

	public void setmTabDetail(TextView mTabDetail) {
		this.mTabDetail = mTabDetail;
	}

	public Class<?> getmIntentClass() {
		return mIntentClass;
	}

	public void setmIntentClass(Class<?> mIntentClass) {
		this.mIntentClass = mIntentClass;
	}

	public int getmBgNormal() {
		return mBgNormal;
	}

	public void setmBgNormal(int mBgNormal) {
		this.mBgNormal = mBgNormal;
	}

	public int getmBgPressed() {
		return mBgPressed;
	}

	public void setmBgPressed(int mBgPressed) {
		this.mBgPressed = mBgPressed;
	}
	
	/**
	 * Needs setmTabButton and setmTabDetail called first; pressed shows mBgPressed with the
	 * pressed color, otherwise mBgNormal with the normal color.
	 */
	public void updateTabState(boolean pressed) {
		if(pressed){
			this.mTabButton.setImageResource(this.mBgPressed);
			this.mTabDetail.setTextColor(this.mTextColorPressed);
		}else{
			this.mTabButton.setImageResource(this.mBgNormal);
			this.mTabDetail.setTextColor(this.mTextColorNormal);
		}
	}

}
