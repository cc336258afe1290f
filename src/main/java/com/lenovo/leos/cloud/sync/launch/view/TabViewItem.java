/*
 * Holds the icon view, label view, target class and drawable ids for one tab, and switches the
 * icon and label between a selected and an unselected look. The setters wire the views in first.
 * Then updateTabState swaps the icon drawable and the label colour together.
 */
package com.lenovo.leos.cloud.sync.launch.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

public class TabViewItem {

	private int mIndex;
	/** the tag string for tab **/
	private String mTag;
	private View mTabContainer;
	private ImageView mTabButton;
	private TextView mTabDetail;
	private Class<?> mIntentClass;
	private int mBgNormal;
	private int mBgPressed;
	/**
	 * Both text colours are read once, when the object is built, through the application context.
	 * So ApplicationUtil must already hold a context before any TabViewItem is created.
	 */
	private final int mTextColorNormal = ApplicationUtil
			.getAppContext().getResources().getColor(R.color.v4_black);
	private final int mTextColorPressed = ApplicationUtil
			.getAppContext().getResources().getColor(R.color.v4_blue);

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
		// The container is tagged with the index held at this moment. A later setmIndex does not
		// update the tag, so set the index before the container.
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
	 * The icon and label views must both be set first, or this throws NullPointerException. True
	 * gives the pressed drawable and colour; false gives the normal ones.
	 */
	public void updateTabState(boolean isSelected) {
		if (isSelected) {
			mTabButton.setImageResource(mBgPressed);
			mTabDetail.setTextColor(mTextColorPressed);
		} else {
			mTabButton.setImageResource(mBgNormal);
			mTabDetail.setTextColor(mTextColorNormal);
		}
	}

}
