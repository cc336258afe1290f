/*
 * Shows the cloud disk's transfer lists in a two-page pager, restore (download) tasks first and
 * backup (upload) tasks second, with a tab bar kept in step with the pager. Each page's list
 * adapter reports when it enters selection mode and when its selection count changes. The activity
 * then swaps in a select-all button at the top, shows the bottom delete button and locks paging
 * until selection mode ends. Deleting runs as a chain of background job steps that stop the tasks,
 * remove their database rows and files, then clear saved progress, while small UI jobs update the
 * progress dialog and the list.
 */
package com.lenovo.leos.cloud.sync.disk.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.compnent.v4.TopSlidebar;
import com.lenovo.leos.cloud.sync.common.pipeline.IoJobStep;
import com.lenovo.leos.cloud.sync.common.pipeline.Job;
import com.lenovo.leos.cloud.sync.common.pipeline.UiJobStep;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.CustomViewPager;
import com.lenovo.leos.cloud.sync.disk.fragment.DiskSyncListFragment;
import com.lenovo.leos.cloud.sync.disk.mode.SyncItem;
import com.lenovo.leos.cloud.sync.disk.persist.DiskDownloadItemDBUtil;
import com.lenovo.leos.cloud.sync.disk.persist.DiskUploadItemDBUtil;
import com.lenovo.leos.cloud.sync.disk.task.DiskSyncDataChooser;
import com.lenovo.leos.cloud.sync.disk.task.DiskTaskHolder;
import com.lenovo.leos.cloud.sync.disk.task.session.SessionHelper;
import com.lenovo.leos.cloud.sync.disk.view.DiskSyncListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DiskSyncDetailActivity extends BaseActivity {
	/**
	 * Passed to setOffscreenPageLimit; one page on each side of the current one means both pages
	 * stay alive at once.
	 */
	private static final int TOTAL_PAGE = 1;
	protected TopSlidebar mToggleButton;
	private CustomViewPager mViewPager; // 页卡内容
	private List<DiskSyncListFragment> mFragments; // Tab页面列表

	private DiskSyncListFragment mBackupFragment;
	private DiskSyncListFragment mRestoreFragment;
	
	/**
	 * Works on whichever page is showing, and reads that page's fragment and upload flag when the
	 * button is tapped, so the dialog callback still deletes from the page that was open when the
	 * button was pressed.
	 */
	private View.OnClickListener mOnDeleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final DiskSyncListFragment fragment = mFragments.get(mViewPager.getCurrentItem());
			// An empty selection only shows a toast, so deleteSelectedTasks never runs with zero
			// items and its progress division never sees a zero length.
			if(fragment.getAdapter().getSelectionCount()==0){
				ToastUtil.showMessage(DiskSyncDetailActivity.this, R.string.disk_download_none_toast);
				return;
			}
			final boolean isUpload = fragment.getIsUpload();
			DialogUtil.showTipDialog(DiskSyncDetailActivity.this, getString(R.string.dialog_reminder), getString(R.string.disk_delete_task_tips), getString(R.string.text_ok), getString(R.string.text_cancel), false, new DialogInterface.OnClickListener() {								
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//点击确定删除
					if (which == DialogInterface.BUTTON_POSITIVE){
						deleteSelectedTasks(isUpload,fragment);
					}	
				}
			});
		}
	};
	/**
	 * Runs when a list switches into selection mode: the top-right select-all button appears, the
	 * delete bar is shown, and swiping is turned off so the user stays on the page being edited.
	 */
	private DiskSyncListAdapter.OnEnterSelectStateListener mOnEnterSelectStateListener= new DiskSyncListAdapter.OnEnterSelectStateListener() {
		@Override
		public void onEnter() {
			showTopRightImageBtn(true);
			initTopRightImageButton(R.drawable.v4_check_all_ture, mCheckAllClickListener);
			showBottomLayout(true);
			mViewPager.setCanScroll(false);
		}
	};
	private View.OnClickListener mCheckAllClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DiskSyncListFragment fragment = mFragments.get(mViewPager.getCurrentItem());
			// Toggles between selecting everything and nothing, based on whether every row is
			// already selected.
			if(fragment.getAdapter().isAllSelected()){
				fragment.getAdapter().deselectAll();
			}else{
				fragment.getAdapter().selectAll();
			}
		}
	};
	
	private DiskSyncListAdapter.OnSyncItemSelectionCountChangeListener mOnSyncItemSelectionCountChangeListener = new DiskSyncListAdapter.OnSyncItemSelectionCountChangeListener() {
		
		@Override
		public void onSelectionCountChange() {
			// Keeps the top bar in step with the adapter: when every row is selected the icon
			// switches to the unchecked image, since the next tap will deselect all.
			DiskSyncListFragment fragment = mFragments.get(mViewPager.getCurrentItem());
			if(fragment.getAdapter().isAllSelected()){
				initTopRightImageButton(R.drawable.v4_check_all_false, mCheckAllClickListener);
			}else{
				initTopRightImageButton(R.drawable.v4_check_all_ture, mCheckAllClickListener);
			}
			// The title shows the live count, for example 3 selected rows fill 3 into the format
			// string.
			setTitle(String.format(getString(R.string.disk_file_select_count_title), fragment.getAdapter().getSelectionCount()));
			
		}
	};

	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		// Order matters: initView looks up the pager and tabs that initFragment and initPage use,
		// and initPage runs last because it needs the pager adapter already set.
		setContentView(R.layout.v4_disk_sync_detail);
		initView(); // 初始化各控件
        initFragment();
        initTopBar();
        initPage();
	}
	
	private DiskSyncListFragment.OnTaskRunningStateListener mOnTaskRunningStateListener = new DiskSyncListFragment.OnTaskRunningStateListener() {
		
		@Override
		public void onTaskFinish() {
			checkCancel();
		}
	};
	
	// Page 0 is the restore (download) list, page 1 the backup (upload) list
	private void initPage(){
		// The flag passed in picks the list, true for backup (upload) and false for restore
		// (download).
		boolean backUpRunning = DiskTaskHolder.getInstance().isTaskRunning(true) || DiskSyncDataChooser.hasRunningTask(true);
		boolean reStoreRunning = DiskTaskHolder.getInstance().isTaskRunning(false) || DiskSyncDataChooser.hasRunningTask(false);
		int backUpCount = DiskSyncDataChooser.getFailedCount(true) + DiskSyncDataChooser.getSuccessCount(true);
		int reStoreCount = DiskSyncDataChooser.getFailedCount(false) + DiskSyncDataChooser.getSuccessCount(false);
		// Priority is a running backup, then a running restore, then any finished or failed
		// backups, then restore results; with nothing at all the default is page 0. Example:
		// nothing running, 0 backup results and 3 restore results gives page 0.
		int currentItem = 0;
		if(backUpRunning){
			currentItem = 1;
		}else if(reStoreRunning){
			currentItem = 0;
		}else if(backUpCount>0){
			currentItem =1;
		}else if(reStoreCount>0){
			currentItem =0;
		}
		mViewPager.setCurrentItem(currentItem);
		// The tab bar is set by hand as well, so its highlight matches the page chosen here.
		mToggleButton.clickTabState(currentItem);
	}

	public void initView() {
		mViewPager = (CustomViewPager) findViewById(R.id.disk_view_pager);
		mToggleButton = (TopSlidebar) findViewById(R.id.disk_tab);
		mToggleButton.initInflater(RUtil.getString(R.string.disk_sync_tab_download),RUtil.getString(R.string.disk_sync_tab_upload));
		mToggleButton.setOnSlideBarChangeListener(new TopSlidebar.OnSlideBarChangeListener() {
			@Override
			public void onSlideBarChanged(int tabId) {
				int current = mViewPager.getCurrentItem();
				DiskSyncListFragment fragment = mFragments.get(current);
				// While the current page is in selection mode, a tap on the other tab is undone by
				// highlighting the current tab again, which matches the swipe lock set when
				// selection mode starts.
				if (tabId != current && fragment.getAdapter() != null && fragment.getAdapter().isSelectState()) {
					mToggleButton.clickTabState(current);
					return;
				}
				mViewPager.setCurrentItem(tabId);
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// Keeps the tab highlight in step when the page changes by swiping.
				mToggleButton.clickTabState(arg0);
				hideKeyboard();
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				LogUtil.d("SmsBackupActivity", "-----onPageScrolled-------arg0=" + arg0+",-----arg1=" + arg1+"-----arg2=" + arg2);
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
				LogUtil.d("SmsBackupActivity", "-----onPageScrollStateChanged-------arg0=" + arg0);
			}
			
		});
		checkCancel();
	}
	
	private void initTopBar() {
		setTitle(R.string.disk_sync_title);
		showTopRightTextBtn(false);
	}
	
	protected void hideKeyboard() {
	    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    View view = getCurrentFocus();
	    if (imm != null && view != null) {
	        imm.hideSoftInputFromWindow(view.getWindowToken(),
	                InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}

	public void initFragment() {
		// Fragments are built only once; later calls reuse them and only reset the bottom bar and
		// the pager adapter.
		if (mFragments == null) {
			mFragments = new ArrayList<DiskSyncListFragment>();
			mBackupFragment = new DiskSyncListFragment();
			mBackupFragment.setIsUpload(true);
			mRestoreFragment = new DiskSyncListFragment();
			mRestoreFragment.setIsUpload(false);
			// The order added here fixes the page index: the restore list is index 0 and the
			// backup list index 1, which initPage and the tab labels rely on.
			mFragments.add(mRestoreFragment);
			mFragments.add(mBackupFragment);
			mRestoreFragment.setmOnTaskRunningStateListener(mOnTaskRunningStateListener);
			mBackupFragment.setmOnTaskRunningStateListener(mOnTaskRunningStateListener);
			// The adapter listeners are set from each fragment's init callback rather than here,
			// because the code here never touches getAdapter().
			mRestoreFragment.setOnInitListener(new Runnable() {
				
				@Override
				public void run() {
					mRestoreFragment.getAdapter().setOnEnterSelectStateListener(mOnEnterSelectStateListener);
					mRestoreFragment.getAdapter().setOnFileItemSelectStateChangeListener(mOnSyncItemSelectionCountChangeListener);
				}
			});
			mBackupFragment.setOnInitListener(new Runnable() {
				
				@Override
				public void run() {
					mBackupFragment.getAdapter().setOnEnterSelectStateListener(mOnEnterSelectStateListener);
					mBackupFragment.getAdapter().setOnFileItemSelectStateChangeListener(mOnSyncItemSelectionCountChangeListener);
				}
			});
		}
		initBottomBtn(getString(R.string.deleted), mOnDeleteListener);
		showBottomLayout(false);
		// A new pager adapter is attached on every call, built on the shared mFragments list.
		mViewPager.setAdapter(new DiskFragmentPagerAdapter(
				getSupportFragmentManager(), mFragments));
		mViewPager.setOffscreenPageLimit(TOTAL_PAGE);
	}

	private void deleteSelectedTasks(final boolean isUpload, final DiskSyncListFragment fragment) {
		showProgressDialog(getString(R.string.disk_tip_delete_progress));			
		
		// Three background steps run in order, each taking the previous step's result. The first
		// stops every selected task and passes the same selection list along.
		new Job().addFirstSetp(new IoJobStep<Object, Object>() {
			@Override
			public Object execute(Object t) {
				List<SyncItem> selection = fragment.getAdapter().getSelection();
				int length = selection.size();
				int i = 0;
				for(SyncItem item : selection){
					DiskTaskHolder.getInstance().stopTask(isUpload , item);
					// The first step fills the bar from 0 to under 50; with 4 items it posts 0,
					// 12, 25 and 37 (integer division).
					setProgressBarProgress(i*50/length);
					i++;
				}					
				return selection;
			}
			},null).addNextStep(new IoJobStep<List<SyncItem>, List<SyncItem>>() {
			@Override
			public List<SyncItem> execute(List<SyncItem> t) {
				int length = t.size();
				int i = 0;
				for (SyncItem item : t) {
					// Finished and unfinished items are stored apart, so each goes through a
					// different delete call. Only downloads also remove the local file at the
					// item's download path.
					if(isUpload){
						if(item.isFinish ==true){
							DiskUploadItemDBUtil.getInstance().delFinishItem(item);
						}else{
							DiskUploadItemDBUtil.getInstance().delUploadItem(item);
						}
					}else{
						if(item.isFinish ==true){
							DiskDownloadItemDBUtil.getInstance().delFinishItem(item);
						}else{
							DiskDownloadItemDBUtil.getInstance().delDownloadItem(item);
						}
						new File(item.getDownloadPath()).delete();
					}							
					deleteOne(item,isUpload,fragment);
					// The second step fills the bar from 50 upward; with 4 items it posts 50, 62,
					// 75 and 87.
					setProgressBarProgress(i*50/length+50);
					i++;
				}
				
				// Posted as a UI step because exitSelectState and the dialog touch views. It is
				// queued before the third step starts, so the dialog can close while saved
				// progress is still being cleared.
				new Job().addFirstSetp(new UiJobStep<List<SyncItem>, List<SyncItem>>() {
					@Override
					public List<SyncItem> execute(List<SyncItem> t) {
						exitSelectState(fragment);
						hideProgressDialog();
						return t;
					}
				},null).beginJob();
				return t;
			}
		}).addNextStep(new IoJobStep<List<SyncItem>, Object>() {

			@Override
			public Object execute(List<SyncItem> t) {
				for(SyncItem item : t){
					if(isUpload){
						// For uploads, the saved settings entry is keyed by the prefix plus the
						// item's path, a file separator and its name, and the session's saved
						// progress is dropped as well.
						SettingTools.remove("Write4FileTask_BLOCKS_NAME"+item.path+File.separator+item.name);
						SessionHelper.removeUploadSyncItemProgress(item);
					}else{
						SessionHelper.removeDownloadSyncItemProgress(item);
					}
				}
				return null;
			}
		}).beginJob();
	}
	
	/**
	 * Removes one item from the in-memory list that matches its state, then refreshes the page,
	 * all on the UI side. Each list is checked for null before remove is called.
	 */
	private void deleteOne(SyncItem item , final boolean isUpload, final DiskSyncListFragment fragment){
		new Job().addFirstSetp(new UiJobStep<SyncItem, Object>() {
			@Override
			public Object execute(SyncItem t) {
				if(t.isFinish){
					// state -100 marks a successfully finished item
					if(-100 == t.state){
						if(DiskSyncDataChooser.getSuccessList(isUpload)!=null)
							DiskSyncDataChooser.getSuccessList(isUpload).remove(t);
					}else{
						if(DiskSyncDataChooser.getFailedList(isUpload)!=null)
							DiskSyncDataChooser.getFailedList(isUpload).remove(t);
					}
				}else{
					if(DiskSyncDataChooser.getRunningList(isUpload)!=null)
						DiskSyncDataChooser.getRunningList(isUpload).remove(t);
				}
				fragment.getAdapter().notifyDataSetChanged();
				return null;
			}
		}, item).beginJob();		
	}
	
	/**
	 * Called from the background steps, so every update is posted as its own UI job; the progress
	 * value is captured in the final parameter.
	 */
	private void setProgressBarProgress(final int progress ){
		new Job().addFirstSetp(new UiJobStep<SyncItem, Object>() {			
			@Override
			public Object execute(SyncItem t) {
				DialogUtil.setProgressBarProgress(progress);
				return null;
			}
		}, null).beginJob();
	}
	
	private void showProgressDialog(String title){
		// The dialog is shown with the last flag false and 0 as its last value, and it stays up
		// until hideProgressDialog runs at the end of the second delete step.
		DialogUtil.showProgressBarDialog(this, getString(R.string.disk_file_progress_title), title,null,null,null,null,false,0);
	}
	
	private void hideProgressDialog(){
		DialogUtil.dismissDialog();
	}

	/**
	 * The top-bar back button and the system back key act the same way: the first press leaves
	 * selection mode, and only a press outside selection mode goes back normally.
	 */
	@Override
	protected void doClickBack() {
		DiskSyncListFragment fragment = mFragments.get(mViewPager.getCurrentItem());
		if(fragment.getAdapter().isSelectState()){
			exitSelectState(fragment);
		}else{
			super.doClickBack();
		}
	}
	
	@Override
	public void onBackPressed() {
		DiskSyncListFragment fragment = mFragments.get(mViewPager.getCurrentItem());
		if(fragment.getAdapter().isSelectState()){
			exitSelectState(fragment);
		}else{
			super.onBackPressed();
		}  
	}
	
	/**
	 * Reverses everything the enter-select listener turned on: the select-all button, the delete
	 * bar, the count title and the swipe lock.
	 */
	private void exitSelectState(DiskSyncListFragment fragment){
		fragment.getAdapter().exitSelectState();
		showTopRightImageBtn(false);
		showBottomLayout(false);
        setTitle(R.string.disk_sync_title);
        mViewPager.setCanScroll(true);
	}
	
	private void checkCancel(){
	}
	
	/**
	 * Serves pages straight from the shared fragment list, so page positions follow that list's
	 * order.
	 */
	public class DiskFragmentPagerAdapter extends
			FragmentStatePagerAdapter {

		private List<DiskSyncListFragment> fragments;

		public DiskFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		public DiskFragmentPagerAdapter(FragmentManager fm,
				List<DiskSyncListFragment> fragments) {
			this(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes ViewPager treat every page as changed when
			// notifyDataSetChanged is called, so the pages are rebuilt rather than kept as they
			// were.
			return POSITION_NONE;
		}
	}
}
