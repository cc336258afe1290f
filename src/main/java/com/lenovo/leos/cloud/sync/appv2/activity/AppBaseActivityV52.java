/*
 * Base activity for the app list screens: it switches one layout among four panels (loading, blank
 * or permission, error, list) through a single state field and routes clicks to hooks that
 * subclasses fill in. onCreate builds the views, lets the subclass set up its list, resolves the
 * output storage path and then calls loadPageData. That call sets the loading state and hands off
 * to doLoadPageData. The subclass ends loading by calling showDataView, showEmptyView,
 * showPermissionView or showErrorView. Selection changes come back through the shared count
 * listener, which updates the top-right button and the bottom operation button.
 */
package com.lenovo.leos.cloud.sync.appv2.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.ShellUtils;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.adapter.SelectCountChangeListener;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseActivity;

public abstract class AppBaseActivityV52 extends V52BaseActivity implements ISupportPageReport{
	private View mBlankView;
	protected TextView opBtn;
	protected ListView listView;
	private View mLoadingView;
	private View mNetworkErrView;
	private TextView errorInfoView;
	private View netWorkSetView;
	private View mListContanerView;

	/**
	 * State codes passed to updateState; STATE_EMPTY and STATE_PERMISSION both show the blank
	 * panel and differ only in the text initBlankLayout puts on it.
	 */
	protected final int STATE_EMPTY = 1;
	protected final int STATE_LOADING = 2;
	protected final int STATE_NETWORK_ERROR = 3;
	protected final int STATE_NORMAL = 4;
	protected final int STATE_PERMISSION = 5;
	/**
	 * Starts at -1, which matches no state, so the first updateState call is never skipped by its
	 * same-state check.
	 */
	private int mCurrentState = -1;
	protected boolean mRestoredFromBundle;

	protected String operationStorage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only tells whether there was a saved bundle; subclasses read it to tell a restore from a
		// fresh start.
		mRestoredFromBundle = (savedInstanceState != null);
		// The layout must be set before initUI, since every findViewById there reads from it.
		setContentView(R.layout.v52_app_list_layout);
		setStartTitle(getTitleRes());
        showRightBtn(false);		
		setStatusBarWhite();
		// initUI assigns listView, so setupListView must come after it.
		initUI();
		setupListView(savedInstanceState);
		
		// Storage is resolved before loading so subclasses can read operationStorage while they
		// load.
		initOperationStorage();
		
		loadPageData();
	}

	@Override
	protected void onDestroy() {
		// Marks this screen's preload entry dirty, keyed by getPreloadTaskId, before the activity
		// is torn down.
		PreloadTask.getInstance().setDirty(getPreloadTaskId());		
		super.onDestroy();
	}

	private void initUI() {
		// Runs while mCurrentState is still -1, so the blank panel first gets getBlankTextRes(-1)
		// and the non-permission layout.
		initBlankLayout();
		initNetworkErrLayout();
		initLoadingLayout();
		mListContanerView = findViewById(R.id.list_container);
		listView = (ListView) findViewById(R.id.list);
		opBtn = (TextView) findViewById(R.id.op_btn);
		opBtn.setOnClickListener(this);
	}
	protected void setOpBtnVisible(boolean visible){
		opBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	private SelectCountChangeListener countChangeListener;	
	/**
	 * Builds the listener once and returns the same instance after that, so every adapter reports
	 * into one callback.
	 */
	protected SelectCountChangeListener getSelectCountChangeListener() {
		if(countChangeListener == null){
			countChangeListener = new SelectCountChangeListener(){
				@Override
				public void onCountChange(int selectCount, int totalCount) {
					// The right button shows "all selected" only for a non-empty list that is
					// fully selected: 3 of 3 gives true, 2 of 3 and 0 of 0 give false.
					setRightBtnStatus((totalCount > 0) && (selectCount == totalCount));
					updateOpButton(selectCount);
				}
				
			};
		}
		return countChangeListener;
	}
	private void initOperationStorage() {
		// Only fills the path when it is still empty, so a value a subclass assigned earlier is
		// kept.
		if(TextUtils.isEmpty(operationStorage)){
			operationStorage = ShellUtils.getShellOutputPath();
		}		
	}
	
	/**
	 * With nothing selected the button is disabled and the title is plain. Otherwise the count and
	 * a unit suffix are added to the title, so selecting 2 shows the title text followed by "2"
	 * and the suffix.
	 */
	protected void updateOpButton(int selectCount){
		if (selectCount <= 0) {
			opBtn.setEnabled(false);
			opBtn.setText(getBottomBtnTextRes());
			setStartTitle(getTitleRes());
		} else {
			opBtn.setEnabled(true);
			opBtn.setText(getBottomBtnTextRes());
			setStartTitle(getString(getTitleRes()) + selectCount + "个");			
		}		
	}
	

	private void initBlankLayout() {
		mBlankView = findViewById(R.id.blank_layout);
		TextView mBlankTip1 = (TextView) findViewById(R.id.blank_tips);
		mBlankTip1.setVisibility(View.VISIBLE);
		TextView permissionTip = (TextView) findViewById(R.id.tips_permission);
		TextView mBlankButton = (TextView) findViewById(R.id.empty_list_btn);
		// In the permission state the permission tip takes the main line, and the state text moves
		// to the second tip with the action button shown. Every other state shows only the state
		// text.
		if(mCurrentState == STATE_PERMISSION){
			mBlankTip1.setText(getPermissionTip());
			mBlankButton.setVisibility(View.VISIBLE);
			permissionTip.setVisibility(View.VISIBLE);
			permissionTip.setText(getBlankTextRes(mCurrentState));
		}else {
			mBlankTip1.setText(getBlankTextRes(mCurrentState));
			permissionTip.setVisibility(View.GONE);
			mBlankButton.setVisibility(View.GONE);
		}
		
		mBlankButton.setOnClickListener(this);
		// A resource id of 0 means no button label, so the layout's own text is left as it is.
		if (getBlankBtnRes() != 0) {
			mBlankButton.setText(getBlankBtnRes());
		}
		if(getBlankImgRes(mCurrentState) != 0) {
			ImageView mImageView = (ImageView) findViewById(R.id.blank_image);
			mImageView.setImageResource(getBlankImgRes(mCurrentState));
		}
		
	}

	private void initLoadingLayout() {
		mLoadingView = findViewById(R.id.app_loading_tab);
	}

	private void initNetworkErrLayout() {
		mNetworkErrView = findViewById(R.id.network_group_error_tab);

		errorInfoView = (TextView) findViewById(R.id.error_info);
		netWorkSetView = findViewById(R.id.network_set);
		netWorkSetView.setOnClickListener(this);
		View netWorkRefreshView = findViewById(R.id.network_refresh);
		netWorkRefreshView.setOnClickListener(this);
	}

	
	
	/**
	 * A call made while already loading is dropped, so a repeated refresh tap starts no second
	 * load.
	 */
	protected void loadPageData() {
		if(mCurrentState == STATE_LOADING) {
			return;
		}
		
		if(!NetworksUtil.isNetworkAvailable(this)) {
			// 699 matches neither special code, so the error panel shows the generic network text
			// and the settings link.
			showErrorView(699);
			return;
		}
		updateState(STATE_LOADING);
		doLoadPageData();
	}
	protected abstract void doLoadPageData();
	

	/**
	 * The text is set before updateState, so it still changes when the screen is already in the
	 * error state and updateState returns early.
	 */
	protected void showErrorView(int errorCode) {
		// Codes 7 and 4 get their own messages and hide the network-settings link. Any other code
		// is treated as a network failure.
		if(errorCode == 7){
			errorInfoView.setText(R.string.no_sdcard);
			netWorkSetView.setVisibility(View.GONE);
		}else if(errorCode == 4){
			errorInfoView.setText(R.string.authorization_failure);
			netWorkSetView.setVisibility(View.GONE);
		}else {
			errorInfoView.setText(R.string.recommend_network_error1);	
			netWorkSetView.setVisibility(View.VISIBLE);
		}
		
		updateState(STATE_NETWORK_ERROR);
	}

	protected void showDataView() {
		updateState(STATE_NORMAL);
	}
	
	/**
	 * The state must change before initBlankLayout, because that method picks its texts from
	 * mCurrentState.
	 */
	protected void showEmptyView() {
		updateState(STATE_EMPTY);
		initBlankLayout();
	}
	protected void showPermissionView(){
		updateState(STATE_PERMISSION);
		initBlankLayout();
	}
 
	protected boolean isDataView() {
		return mCurrentState == STATE_NORMAL;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.op_btn:
			onClickOpBtn();
			break;
		case R.id.empty_list_btn:
			onBlankBtnClick();
			break;
		case R.id.network_set:
			NetworksUtil.opentNetworkSettingActivity(this);
			break;
		case R.id.network_refresh:
			loadPageData();
			break;
		default:
			break;
		}
	}	
	@Override
	protected String getRightText(boolean selectAll) {
		return getString(selectAll ? R.string.deselect_all : R.string.select_all);
	}
	
	protected void onBlankBtnClick(){
		
	}
	protected int getBlankImgRes(int state){
		return R.drawable.app_cloud_empty;
	}	
	protected abstract int getBlankTextRes(int state);

	protected int getBlankBtnRes(){
		return 0;
	}	
	protected abstract int getBottomBtnTextRes();
	protected abstract void onClickOpBtn();
	protected abstract void onLoadSuccess(Object result);
	protected abstract void setupListView(Bundle savedInstanceState);
	protected abstract String getPreloadTaskId();
	protected abstract int getTitleRes();
	protected boolean isAppData(){
		return false;
	}
	protected int getPermissionTip(){
		return R.string.v55_tips_permission_lost_title;
	}
	@Override
	protected boolean needRightBtn() {
		return true;
	}
	
	@Override
	public void showLoadingDialog(String text) {
		super.showLoadingDialog(text);
	}
	protected void hideLoadingDialog() {
		dismissDialog();
	}
	/**
	 * Hides all four panels and then shows only the one for the new state. Only STATE_NORMAL makes
	 * the right button visible and enabled; every other listed state disables it.
	 */
	private void updateState(int state) {
		// Repeating the current state is a no-op, which leaves panel visibility and the right
		// button as they are.
		if (mCurrentState == state) {
			return;
		}
		mCurrentState = state;
		mNetworkErrView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mBlankView.setVisibility(View.GONE);
		mListContanerView.setVisibility(View.GONE);
		switch (state) {
		case STATE_EMPTY:
			setRightBtnEnable(false);		
			mBlankView.setVisibility(View.VISIBLE);
			break;
		case STATE_LOADING:
			setRightBtnEnable(false);
			mLoadingView.setVisibility(View.VISIBLE);
			break;
		case STATE_NETWORK_ERROR:
			setRightBtnEnable(false);		
			mNetworkErrView.setVisibility(View.VISIBLE);
			break;
		case STATE_NORMAL:
			showRightBtn(true);
			setRightBtnEnable(true);		
			mListContanerView.setVisibility(View.VISIBLE);
			break;
		case STATE_PERMISSION:
			setRightBtnEnable(false);		
			mBlankView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	protected int getTaskMode() {
		return 3;
	}
	
}
