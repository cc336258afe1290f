/*
 * Runs the app's main screen, which shows one of two modes: a first-run setting page
 * (MainSettingFragment in content_frame plus a bottom button), or a vertical two-page pager of
 * entry and more-function fragments with indicator dots and an arrow that track the page. The
 * app_first_entry flag read in onCreate picks the starting mode. initState switches modes, and
 * showMainPageFromInit leaves the first-run page for the pager. A shared statistics data source
 * pushes username changes to the account label. The back key must be pressed twice within three
 * seconds to exit.
 */
package com.lenovo.leos.cloud.sync.common.activity.v4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v4.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.common.activity.v4.fragment.MainEntryFragment;
import com.lenovo.leos.cloud.sync.common.activity.v4.fragment.MainMoreFunctionFragment;
import com.lenovo.leos.cloud.sync.common.activity.v4.fragment.MainSettingFragment;
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.task.BackupTipTask;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DeviceUtil;
import com.lenovo.leos.cloud.sync.common.util.DrawableUtil;
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.RestartFailedTaskUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.VersionUpdateUtil;
import com.lenovo.leos.cloud.sync.common.view.v3.SyncTaskWindow;
import com.lenovo.leos.cloud.sync.common.view.v4.DirectionalViewPager;
import com.lenovo.leos.cloud.sync.settings.activity.SyncSettingActivity;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivityV4 extends SyncReaperActivity {

	/**
	 * Public static flag. onStart clears it and switches from the first-run page to the pager;
	 * onCreate resets it to false.
	 */
	public static boolean EXTRA_FROM_SYNCSERVICE = false;

	/**
	 * Set by the account click when no user is logged in. In onResume, once a login is seen, it is
	 * cleared and initState(true) shows the setting page.
	 */
	public static boolean NEED_SHOW_MORE = false;

	private View mBottomBtnLayout;

	private StatisticsInfoDataSource mDataSource;

	/**
	 * Last mode passed to initState: true means the first-run setting page is showing. initState
	 * ignores a call that repeats this value.
	 */
	private boolean mLastInitState;
	private List<BaseFragment> mFragments;

	private DirectionalViewPager mViewPager;

	private ImageView mIndicateView1;
	private ImageView mIndicateView2;

	private MainMoreFunctionFragment mMoreFunctionFragment;
	private MainEntryFragment mEntryFragment;

	private MainFragmentPagerAdapter mAdapter;

	private static final int PAGE_FIRST = 0;
	private static final int PAGE_SECOND = 1;


	private View mIndicateLayout;

	private GestureDetector mGestureDetector;

	private ImageView mArrowView;

	private TextView mAccountTV;

	private ImageView mSettingView;

	/**
	 * True while the indicator marks page 0; it decides where a tap on the arrow goes and which
	 * way a drag snaps.
	 */
	private boolean mIsFirstPage;

	private View mMainSettingContainer;

	/**
	 * Back presses counted in the current three-second window.
	 */
	private int quitCount = 0;

	/**
	 * Non-null only after initState(true) placed the setting fragment; showMainPageFromInit treats
	 * it as the sign that the fragment must be removed.
	 */
	private FragmentTransaction mFragmentTransaction;

	private MainSettingFragment mMainSettingFragment;

	/**
	 * True between onStart and onStop; passed to BackupTipTask.startBackupTip.
	 */
	private boolean isStart = true;

	/**
	 * Holds the backup-tip check result, then whatever startBackupTip returns.
	 */
	private boolean mCanBeTip = false;

	/**
	 * Registered under the class name in onCreate and removed in onDestroy; the label update is
	 * posted to the UI thread because the view must be touched there.
	 */
	StatisticsInfoDataSource.DataChangeListener dataChangeListener = new StatisticsInfoDataSource.DataChangeListener() {

		@Override
		public void onDataChange(int type, final Map<String, String> statisticsData) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A missing USERNAME key yields null, which setAccount shows as the
					// account-setting text.
					String userName = statisticsData
							.get("USERNAME");
					 setAccount(userName);
				}
			});
		}
	};



	private View.OnClickListener mBottomBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showMainPageFromInit();
		}
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_main);
		doCheckUpdata();

		// initState needs both the fragment list and the pager view, so these two calls must come
		// before it.
		initFragment();
		initView();
		EXTRA_FROM_SYNCSERVICE = false;

		// The stored value is inverted so the first initState call is never skipped: on first run
		// readBoolean gives true, mLastInitState becomes false, and initState(true) then proceeds.
		mLastInitState = !SyncSwitcherManager.readBoolean("app_first_entry", true);
		initState(!mLastInitState);


		DeviceUtil.logScreenInfo(this);
		SyncTaskWindow.initSyncTaskWindow(this);
		mDataSource = StatisticsInfoDataSource.getInstance(ApplicationUtil.getAppContext());
		mDataSource.addDataChangeListener(getClass().getName(), dataChangeListener);

		checkBackupTip();

		LeSyncAppInitWork.getInstance(getApplicationContext()).setUiRuning(true);
		NEED_SHOW_MORE = false;
		// Fetches a server ticket for a logged-in user off the UI thread; any failure is only
		// logged.
		ThreadUtil.runOnNewThread(new Runnable() {

			@Override
			public void run() {
				try {
					if(LsfWrapper.isUserLogin(getApplicationContext())){
						LsfWrapper.getServerST_Contact(MainActivityV4.this);
					}
					LogUtil.d("get st ok ##########");
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		});

		RestartFailedTaskUtil.restartFailedTaskByWifi(getApplicationContext());
	}

	@Override
	protected void onStart() {
		isStart = true;
		if (EXTRA_FROM_SYNCSERVICE) {
			EXTRA_FROM_SYNCSERVICE = false;
			showMainPageFromInit();
		}

		super.onStart();
	}



	@Override
	protected void onStop() {
		isStart = false;
		super.onStop();
	}

	/**
	 * True only while no setting fragment is held, that is, outside first-run mode.
	 */
	private boolean needCheck(){
		return (mMainSettingFragment == null);
	}

	private void checkBackupTip() {
		if(!needCheck()){
			LogUtil.devDebug("feier"," not need check ");
			return ;
		}
		BackupTipTask.getInstance().startCheckBackupTip(new PreloadTask.PreloadCallback() {
			@Override
			public void onFinish(PreloadTask.PreloadData data) {
				// Null data or a null payload leaves mCanBeTip unchanged; the payload is cast to
				// Boolean.
				if(data == null || data.getData() == null){
					return ;
				}
				mCanBeTip = (Boolean)data.getData();
				LogUtil.devDebug("feier"," onFinish mCanBeTip "+ mCanBeTip);
				// The tip is shown only when password protection is not required right now.
				if(!needPwdProtect()){
					mCanBeTip = BackupTipTask.getInstance().startBackupTip(MainActivityV4.this, isStart, mCanBeTip);
				} else {
					LogUtil.devDebug("feier"," isInPwdActivity ");
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the username on each resume; the result reaches the label through
		// dataChangeListener.
		if (mDataSource != null)
			mDataSource.loadUsername();
		if (NEED_SHOW_MORE) {
			if (LsfWrapper.isUserLogin(this)) {
				NEED_SHOW_MORE = false;
				initState(true);
			}
		}
		SyncTaskWindow.setSyncTaskWindowVisible(getApplication(), true);
	}



	/**
	 * Switches between the first-run setting page (true) and the pager (false).
	 */
	private void initState(boolean isFirst) {
		if (this.mLastInitState == isFirst){
			return;
		}

		mLastInitState = isFirst;
		// The adapter is created once, even in first-run mode, so the pager already has pages when
		// it is later shown.
		if(mAdapter==null){
			mAdapter = new MainFragmentPagerAdapter(getSupportFragmentManager(), mFragments);
			mViewPager.setAdapter(mAdapter);
		}
		if (isFirst) {
			// first entry: show the setting page instead of the pager
			SyncSwitcherManager.saveBoolean("app_first_entry", false);
			setViewVisibility(mBottomBtnLayout, View.VISIBLE);
			setViewVisibility(mMainSettingContainer, View.VISIBLE);

			setViewVisibility(mIndicateLayout, View.GONE);
			setViewVisibility(mViewPager, View.GONE);
			mFragmentTransaction = getSupportFragmentManager().beginTransaction();
			mMainSettingFragment = new MainSettingFragment();

			mFragmentTransaction.replace(R.id.content_frame, mMainSettingFragment);
			// commitAllowingStateLoss keeps the commit from throwing if the activity's state has
			// already been saved.
			mFragmentTransaction.commitAllowingStateLoss();

		} else {
			setViewVisibility(mIndicateLayout, View.VISIBLE);
			// setCurrent clears mCanScrollTo; it is set back at once and the indicator is updated
			// directly, not through the scroll callback.
			setCurrent(PAGE_FIRST);
			mCanScrollTo = true;
			switchIndicate(true);
		}
	}

	/**
	 * Runs the automatic version check only when this is not the first entry.
	 */
	private void doCheckUpdata() {
		boolean first_entry = SettingTools.readBoolean("app_first_entry", true);
		if (!first_entry) {
			VersionUpdateUtil.autoVersionByMenu(this, false);
		}
	}

	/**
	 * False while a programmatic page change is in progress. onPageScrolled sets it true once the
	 * pager settles exactly on page 0 or 1, and suppresses the drag snap until then.
	 */
	private boolean mCanScrollTo = true;
	private void setCurrent(int index) {
		if (mViewPager != null) {
			mCanScrollTo = false;
			mViewPager.setCurrentItem(index);
		}
	}

	public void setViewPagerCanScroll(boolean canScroll){
		mViewPager.setCanScroll(canScroll);
	}

	private void showMainPageFromInit() {

		setViewVisibility(mBottomBtnLayout, View.GONE);
		setViewVisibility(mViewPager, View.VISIBLE);
		setViewVisibility(mMainSettingContainer, View.GONE);// hidden directly, without animation

		// The setting fragment is removed only if this activity added it.
		if(mFragmentTransaction!=null){
			getSupportFragmentManager().beginTransaction().remove(mMainSettingFragment).commitAllowingStateLoss();
			mFragmentTransaction = null;
		}

		if(mMainSettingFragment!=null){
			mMainSettingFragment = null;
		}
		// Shows the indicator and page 0; this does nothing if the pager mode is already active.
		initState(false);


	}


	private void setAccount(String username) {
		// The trailing spaces pad the text from the right-side arrow drawable.
		mAccountTV.setCompoundDrawables(null, null, DrawableUtil.getStateDrawable(this, R.drawable.v4_arrow_right), null);
		if (!TextUtils.isEmpty(username)) {
			mAccountTV.setText(username + "  ");
		} else {
			mAccountTV.setText(getString(R.string.account_setting) + "  ");
		}

	}

	private void initView() {
		// Fed only by touches on the arrow view, through mOnArrowTouchListener.
		mGestureDetector = new GestureDetector(this, new MyGestureListener());

		mAccountTV = (TextView)findViewById(R.id.main_top_account);
		mMainSettingContainer = findViewById(R.id.content_frame);


		ImageView accountImageView = (ImageView)findViewById(R.id.main_top_account_img);
		accountImageView.setOnClickListener(mAccountClickListener);
		accountImageView.setImageDrawable(DrawableUtil.getStateDrawable(this, R.drawable.v4_main_account_icon));
		findViewById(R.id.main_top_account).setOnClickListener(mAccountClickListener);

		findViewById(R.id.bottom_btn).setOnClickListener(mBottomBtnClickListener);

		mIndicateLayout = findViewById(R.id.indication_layout);
		mSettingView = (ImageView)findViewById(R.id.main_entry_setting_img);
		mSettingView.setOnClickListener(mSettingClickListener);

		mBottomBtnLayout = findViewById(R.id.bottom_btn_layout);

		mArrowView = (ImageView)findViewById(R.id.main_arrow);
		mArrowView.setOnTouchListener(mOnArrowTouchListener);
		mIndicateView1 = (ImageView)findViewById(R.id.main_indicate_1);
		mIndicateView2 = (ImageView)findViewById(R.id.main_indicate_2);

		mViewPager = (DirectionalViewPager)findViewById(R.id.main_view_pager);
		// Pages stack vertically: page 0 is the entry fragment and page 1 holds the more
		// functions.
		mViewPager.setOrientation(DirectionalViewPager.VERTICAL);
		mViewPager.setOnPageChangeListener(mPageChangeListener);

	}

	@Override
	public void onDestroy() {
		LeSyncAppInitWork.getInstance(getApplicationContext()).setUiRuning(false);
		StatisticsInfoDataSource dataSource = StatisticsInfoDataSource.getInstance(ApplicationUtil.getAppContext());
		dataSource.removeDataChangeListener(getClass().getName());
		super.onDestroy();
	}

	/**
	 * On SDK 14 and later a single arrow image is rotated (0 points up, -180 down); older versions
	 * swap between two images.
	 */
	private void switchIndicate(boolean isFirst) {
		mIsFirstPage = isFirst;
		if (isFirst) {
			showFirstFragmentIcon(true);
			if (ApplicationUtil.getSDKVersion() >= 14) {
				mArrowView.setRotation(0);
			} else {
				mArrowView.setImageResource(R.drawable.v4_main_arrow_up);
			}

			mIndicateView1.setImageResource(R.drawable.v4_main_indicate_1_press);
			mIndicateView2.setImageResource(R.drawable.v4_main_indicate_2_nor);
		} else {
			showFirstFragmentIcon(false);
			if (ApplicationUtil.getSDKVersion() >= 14) {
				mArrowView.setRotation(-180);
			} else {
				mArrowView.setImageResource(R.drawable.v4_main_arrow_down);
			}
			mIndicateView1.setImageResource(R.drawable.v4_main_indicate_1_nor);
			mIndicateView2.setImageResource(R.drawable.v4_main_indicate_2_press);
		}
	}

	/**
	 * true gives the entry fragment (true, true) and the more fragment (false, false); false gives
	 * the reverse.
	 */
	private void showFirstFragmentIcon(boolean isShow) {
		if (mMoreFunctionFragment != null) {
			mMoreFunctionFragment.showAllItemIcon(!isShow, isShow?false:true);
		}
		if (mEntryFragment != null) {
			mEntryFragment.showAllItemIcon(isShow, isShow);
		}
	}

	private void initFragment() {
		// Fragments are appended, so list order sets the page index: 0 entry, 1 more.
		if (mFragments == null) {
			mFragments = new ArrayList<BaseFragment>();
		}
		mEntryFragment = new MainEntryFragment();
		mMoreFunctionFragment = new MainMoreFunctionFragment();

		mFragments.add(mEntryFragment);
		mFragments.add(mMoreFunctionFragment);
	}

	private void setViewVisibility(View v, int status) {
		// A null view is ignored, and setVisibility is skipped when the state would not change.
		if (v != null && v.getVisibility() != status) {
			v.setVisibility(status);
		}
	}

	// fragment
	class MainFragmentPagerAdapter extends FragmentStatePagerAdapter {

		private List<BaseFragment> fragments;

		public MainFragmentPagerAdapter(FragmentManager fm,	List<BaseFragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int index) {

			// Returns the held instances instead of creating new ones, so mEntryFragment and
			// mMoreFunctionFragment stay the live pages.
			return fragments.get(index);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged, called from setDataList, rebuild every
			// page.
			return POSITION_NONE;
		}

		public void setDataList(List<BaseFragment> list) {
			this.fragments = list;
			notifyDataSetChanged();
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
	}

	private View.OnTouchListener mOnArrowTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			mGestureDetector.onTouchEvent(arg1);
			// Every arrow touch goes to the gesture detector and is always consumed.
			return true;
		}
	};

	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// A settled pager after setCurrent: for example, after setCurrent(1) a callback with
			// position 1 and offset 0 re-arms mCanScrollTo, locks dragging and marks page 2.
			if(mCanScrollTo == false && arg0==0 && arg1==0.0f){
				mCanScrollTo = true;
				setViewPagerCanScroll(false);
				switchIndicate(true);
			}else if(mCanScrollTo == false && arg0==1 && arg1==0.0f){
				mCanScrollTo = true;
				setViewPagerCanScroll(false);
				switchIndicate(false);
			}else{
				// a small drag snaps the pager to the other page
				if(mIsFirstPage){
					// A user drag on page 0 past 10 percent (offset above 0.1) jumps to page 1. On
					// page 1, dragging back reports position 0, and any offset below 0.9 jumps to
					// page 0.
					if(mCanScrollTo && arg0==0 && arg1>0.1f){
						setCurrent(1);
					}
				}else{
					if(mCanScrollTo && arg0==0 && arg1<0.9f){
						setCurrent(0);
					}
				}

				if (ApplicationUtil.getSDKVersion() >= 14) {
					// The arrow turns with the offset: offset 0.5 gives -90 degrees. On page 1, an
					// offset equal to 0 uses factor 1, so the arrow stays at -180 instead of
					// flipping to 0.
					mArrowView.setRotation(-180 * ((!mIsFirstPage && ApplicationUtil.equals(0.0f, arg1))?1:arg1));
				}

			}

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};


	private View.OnClickListener mAccountClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clears the password-passed flag before opening the account page; without a login,
			// NEED_SHOW_MORE lets onResume react after the user returns logged in.
			ApplicationUtil.setPasswordPassed(false);
			if(!LsfWrapper.isUserLogin(MainActivityV4.this)){
				NEED_SHOW_MORE = true;
			}
			LsfWrapper.showAccountPage(MainActivityV4.this);
			overridePendingTransition(R.anim.common_slide_right_in, R.anim.common_slide_left_out);
		}
	};

	private View.OnClickListener mSettingClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Ignored unless both pager fragments report they can accept a click.
			if(!mEntryFragment.canClick() || !mMoreFunctionFragment.canClick()){
				return ;
			}
			Intent intent = new Intent();
			intent.setClass(MainActivityV4.this, SyncSettingActivity.class);
			startActivity(intent);
		}
	};

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Arrow taps flip pages only in pager mode (indicator visible) and only while
			// OperationEnableTimer allows it.
			if(mIndicateLayout.getVisibility() != View.VISIBLE){
				return super.onSingleTapUp(e);
			}
			if(!OperationEnableTimer.isEnable()){
				return super.onDown(e);
			}
			setCurrent(mIsFirstPage?PAGE_SECOND:PAGE_FIRST);
			// Blocks further operations for 1500 ms so repeated taps cannot start another page
			// change mid-animation.
			OperationEnableTimer.disableOperation(1500);
			return super.onDown(e);
		}

	}

	// resets the back-press counter after three seconds
	private void countThreeSecondForNextBackPress() {
		// One-shot timer that cancels itself after firing; the counter is reset on the UI thread,
		// where onBackPressed reads it.
		final Timer timer = new Timer("name");
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				timer.cancel();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						quitCount = 0;
					}
				});
			}
		}, 3000);
	}

	private void doOnExitApp() {
		LeSyncAppInitWork.getInstance(getApplicationContext()).setUiRuning(false);
		ApplicationUtil.setPasswordPassed(false);
		// With tasks running, a task-list notification is shown, and the listener shows it again
		// once a finish callback finds nothing running. Otherwise the background process is
		// killed.
		if (TaskHoldersManager.isTaskRunning(false)) {
			NotificationUtil.showTaskListNotification(getApplicationContext());
			TaskHoldersManager.registerMasterListener(new TaskHoldersManager.MasterHolderListener() {
				@Override
				public void onStart(List<TaskStatus> statusList) {

				}

				@Override
				public void onProgress(int totalPercent, List<TaskStatus> statusList) {

				}

				@Override
				public void onFinish(int totalPercent, List<TaskStatus> statusList) {
					if(!TaskHoldersManager.isTaskRunning(false)){
						NotificationUtil.showTaskListNotification(getApplicationContext());
					}
				}
			});

		}else{
			ApplicationUtil.killBackgroudProcess(getApplicationContext());
		}
		SyncTaskWindow.closeSyncTaskWindow(this);
		finish();
	}
	@Override
	public void onBackPressed() {
		// First press: count 1, a toast, and a three-second reset. A second press within that
		// window makes the count 2, which exits; after the reset it starts again from 0.
		quitCount++;
		if (quitCount > 1) {
			doOnExitApp();
		} else {
			ToastUtil.showMessage(this, R.string.comfirm_exit_app);
			countThreeSecondForNextBackPress();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 3 with RESULT_OK retries the backup tip one second later through a Handler
		// created on this thread.
		if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mCanBeTip = BackupTipTask.getInstance().startBackupTip(MainActivityV4.this, isStart, mCanBeTip);
				}
			}, 1000);
		}
	}

}
