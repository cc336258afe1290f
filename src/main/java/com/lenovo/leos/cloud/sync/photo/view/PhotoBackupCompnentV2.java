/*
 * A LinearLayout that shows exactly one of four mutually exclusive child states: loading, network
 * error, blank (used for both "no photos" and "unauthorized"), and the photo grid. Each display
 * method sets one of them VISIBLE and the other three GONE. The children are looked up once in
 * onFinishInflate, which then shows the loading state. Every display method dereferences those
 * fields, so none may be called before inflation has finished. The empty and unauthorized states
 * share the blank panel and differ only in the text written into it.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

/**
 * 该布局中包含正式内容加载界面和状态加载界面: 
 * 1.状态加载界面有：数据异常界面，数据为空界面，无缴费权限界面，加载中界面(这四个界面互斥) 
 * 2.正式内容界面有：数据展示界面
 */
public class PhotoBackupCompnentV2 extends LinearLayout {

	/**
	 * Shared by the empty state and the unauthorized state; only the text inside it changes.
	 */
	private ViewGroup blankLayout;
	private ViewGroup networkErrorLayout;
	private ViewGroup networkLoadingLayout;
	private GridView photoList;

	/**
	 * Null until onFinishInflate has run.
	 */
	public ViewGroup getNetworkErrorLayout() {
		return networkErrorLayout;
	}

	/**
	 * A text id of zero means "use the default". For example, displayForNullPhotos() passes 0, so
	 * the text becomes R.string.photo_nodata.
	 */
	private void initNullPhotoView(int emptyTextResId, int emptyImageResId) {
		// The same photo_text view is rewritten by both the empty and unauthorized paths, so
		// whichever display call ran last decides the text.
		TextView tv = (TextView)findViewById(R.id.photo_text);
		if(emptyTextResId == 0) {
			tv.setText(R.string.photo_nodata);
		} else {
			tv.setText(emptyTextResId);
		}
	}
	
	private void initUnauthorizedView() {
		TextView tv = (TextView)findViewById(R.id.photo_text);
		tv.setText(R.string.authorization_failure);
	}

	public PhotoBackupCompnentV2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 调用时机：其所有子view创建完成的时候，调用这个方法
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Searched from the root view rather than from this layout, so the grid can sit anywhere
		// in the same view tree.
		photoList = (GridView) getRootView().findViewById(android.R.id.list);
		blankLayout = (ViewGroup) findViewById(R.id.photo_blank);
		networkErrorLayout = (ViewGroup) findViewById(R.id.photo_error);
		networkLoadingLayout = (ViewGroup) findViewById(R.id.photo_loading);
		// Must run after the four lookups above, because init dereferences every one of them.
		init();
	}

	/**
	 * 初始化默认加载中界面
	 */
	public void init() {
		photoList.setVisibility(View.GONE);
		blankLayout.setVisibility(View.GONE);
		networkErrorLayout.setVisibility(View.GONE);
		networkLoadingLayout.setVisibility(View.VISIBLE);
	}

	public void setListAdapter(BaseAdapter adapter) {
		photoList.setAdapter(adapter);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		photoList.setOnScrollListener(listener);
	}

	public void setOnNetworkErrorButtonListener(OnClickListener listener) {
		networkErrorLayout.setOnClickListener(listener);
	}

	/**
	 * Error state: only the error panel is visible; its click listener is set via
	 * setOnNetworkErrorButtonListener.
	 */
	public void displayForException() {
		photoList.setVisibility(View.GONE);
		blankLayout.setVisibility(View.GONE);
		networkErrorLayout.setVisibility(View.VISIBLE);
		networkLoadingLayout.setVisibility(View.GONE);
	}

	public void displayForNullPhotos() {
		displayForNullPhotos(0, 0);
	}

	/**
	 * Shows the blank panel first, then fills its text. Passing 0 for the text id selects the
	 * default message.
	 */
	public void displayForNullPhotos(int emptyTextResId, int emptyImageResId) {
		photoList.setVisibility(View.GONE);
		blankLayout.setVisibility(View.VISIBLE);
		networkErrorLayout.setVisibility(View.GONE);
		networkLoadingLayout.setVisibility(View.GONE);
		initNullPhotoView(emptyTextResId, emptyImageResId);
	}
	
	/**
	 * Reuses the blank panel with the authorization-failure text instead of a separate layout.
	 */
	public void displayForUnauthorized() {
		photoList.setVisibility(View.GONE);
		blankLayout.setVisibility(View.VISIBLE);
		networkErrorLayout.setVisibility(View.GONE);
		networkLoadingLayout.setVisibility(View.GONE);
		initUnauthorizedView();
	}

	public void displayForHasPhotos() {
		photoList.setVisibility(View.VISIBLE);
		blankLayout.setVisibility(View.GONE);
		networkErrorLayout.setVisibility(View.GONE);
		networkLoadingLayout.setVisibility(View.GONE);
	}

	/**
	 * Same visibility set as init(); used to return to loading after another state.
	 */
	public void displayLoadingView() {
		photoList.setVisibility(View.GONE);
		blankLayout.setVisibility(View.GONE);
		networkErrorLayout.setVisibility(View.GONE);
		networkLoadingLayout.setVisibility(View.VISIBLE);
	}
}
