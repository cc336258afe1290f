/*
 * Drives a two-page screen for backing up apps, in which a toggle button and a ViewPager switch
 * between an unbacked-up app list and an app data page, both fed by a shared backup task holder.
 * On creation the activity wires its views, then either shows the lists at once when a task is
 * already running or calls loadData. loadData shows a loading state, asks for cloud space in the
 * background, and lets the holder's handler choose the normal, auth-error or network-error state.
 * While the holder reports a running task, page swipes, toggle taps and the back key are held back
 * so the user stays on the saved page.
 */
package com.lenovo.leos.cloud.sync.app.layout;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.TaskStartListener;
import com.lenovo.leos.cloud.sync.app.adapter.AppFragmentPageAdapter;
import com.lenovo.leos.cloud.sync.app.biz.AppBackupContext;
import com.lenovo.leos.cloud.sync.app.data.util.RootUtils;
import com.lenovo.leos.cloud.sync.app.fragment.AppDataBackupFragment;
import com.lenovo.leos.cloud.sync.app.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.app.fragment.OnStateListener;
import com.lenovo.leos.cloud.sync.app.fragment.UnBackupListFragment;
import com.lenovo.leos.cloud.sync.app.task.AppTaskHolder;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.activity.IOSActivity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BackupAppActivityV3 extends IOSActivity implements OnStateListener {

    /**
     * Page index saved by startListener when a task starts; the pager jumps back to it while the
     * task runs.
     */
    protected int curPostion;
    /**
     * Chooses between the backup and the restore labels when the return action is tracked.
     */
    protected boolean isBackup = true;
    protected AppTaskHolder holder;
    protected AppFragmentPageAdapter adapter;
    protected ViewPager mViewPager;
    protected TabToggleButton mToggleButton;
    
    protected List<Fragment> fragments;
    private Activity mContext = this;
    
    protected TextView cloudSpaceTotalTextView;
    protected TextView cloudSpaceRemainTextView;

	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		setContentView(getLayoutId());
        setTitle(R.string.backup_app);
        
        // Must run before any isTaskRunning call below, since that method reads holder.
        initTaskHolder();
        
        mToggleButton = (TabToggleButton)findViewById(R.id.app_tab);
        findViewById(R.id.app_group_error_tab).setVisibility(View.GONE);
        findViewById(R.id.app_loading_tab).setVisibility(View.GONE);
        
        cloudSpaceTotalTextView = (TextView)findViewById(R.id.cloud_total_number);
        cloudSpaceRemainTextView = (TextView)findViewById(R.id.cloud_remain_number);
        
        // The settings button opens the network settings, and any other view using this listener
        // (here the refresh button) reloads through state 10.
        View.OnClickListener networdButtonListenner = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.app_list_set) {
					Networks.opentNetworkSettingActivity(BackupAppActivityV3.this);
				} else {
					onStateChanged(10);
				}
			}
		};
        findViewById(R.id.app_list_set).setOnClickListener(networdButtonListenner);
        findViewById(R.id.app_list_refresh).setOnClickListener(networdButtonListenner);
		
        mToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pager is assigned only after this listener is set, so taps before that do
				// nothing. While a task runs, a tap disables the toggle instead of switching;
				// otherwise the left tab selects page 0 and any other tab selects page 1.
				if (mViewPager != null) {
					if (isTaskRunning()) {
						mToggleButton.setEnabled(false);
					} else {
						mToggleButton.setEnabled(true);
						if(v.getId()==R.id.tab_toggle_left){
							mViewPager.setCurrentItem(0);
						}else{
							mViewPager.setCurrentItem(1);
						}
					}
				}
			}
		});
        
	    mViewPager = (ViewPager) findViewById(R.id.app_view_pager);	
	    mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				System.out.println("positon = " + position);
				// A swipe during a task is undone by jumping back to the page saved in curPostion.
				if(isTaskRunning()){
					mViewPager.setCurrentItem(curPostion);
				}else{
					mToggleButton.setButtonSelected(position);
					onFragmentEnterd(position);
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	    
	    setGaldevioContext();
	    
        // A running task already holds its data in the holder, so the lists are shown directly
        // with reloadList true instead of being loaded again.
        if (isTaskRunning()) {
        	updateListData(true);
        } else {
        	loadData();
        }
	}
	
	/**
	 * Lets the fragment at that position refresh itself when it becomes visible; it is called on
	 * user page changes and from enterToLastFragment.
	 */
	protected void onFragmentEnterd(int position) {
		BaseFragment fragment = (BaseFragment) adapter.getItem(position);
		if (fragment != null) {
			fragment.onPageEntered();
		}
	}
    
	private void setGaldevioContext() {
		Application application = this.getApplication();
		if (application != null) {
			RootUtils.setGaldevioContext(application);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // Coming back to the screen during a task re-syncs the pager and the toggle text with the
        // holder.
        if(isTaskRunning()) {
        	updateListData(true);
        }
	}
	
	protected void getSpaceInfo(){
		LoginAuthenticator authenticator = new LoginAuthenticator(mContext);
		// Space is fetched only after the login check succeeds; an unreachable server or a failed
		// login leaves the space labels unchanged.
		authenticator.hasLogin("photo.cloud.lps.lenovo.com", new LoginAuthenticator.Callback() {
			
			@Override
			public void onSuccess(String lpsust, String realmId) {
				RefreshCloudSpaceTask task = new RefreshCloudSpaceTask();
				task.execute(new Boolean[]{});
			}
			
			@Override
			public void onServerUnReachable() {
	
			}
			
			@Override
			public void onFail(int errorStatus, String msg) {

			}
		});
	}
	
	protected void initTaskHolder() {
		holder = AppTaskHolder.getBackupTaskHolder();
        // The back button is hidden while the holder's task runs and shown again when it stops,
        // matching the blocked back key.
        holder.setLifeCircleListener(new AppTaskHolder.AppLifeCircleListener() {
			
			@Override
			public void onTaskStop() {
				backButton.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onTaskStart() {
				backButton.setVisibility(View.GONE);
			}
		});
	}
	
	protected boolean isTaskRunning() {
		TaskStatus status = holder.getCurrentStatus();
		// A status of 1 is the only value treated as running.
		return status.taskStatus == 1;
	}
	
	@Override
	public void onBackPressed() {
		// During a task the activity stays open, and a toast explains why.
		if(isTaskRunning()){
			toast(R.string.dialog_process_desc, Toast.LENGTH_SHORT);
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	public final void onUpdateCount() {
		doUpdateToggleText();
	}
	
	@Override
	public void onStateChanged(int state) {
		View loading = findViewById(R.id.app_loading_tab);
		View error = findViewById(R.id.app_group_error_tab);
		View blank = findViewById(R.id.app_blank_tab);
		TextView blankText = (TextView)findViewById(R.id.blank_info);
		
		// Every view is hidden first so that each case turns on only what it needs; an unlisted
		// state code leaves everything hidden.
		error.setVisibility(View.GONE);
		loading.setVisibility(View.GONE);
		blank.setVisibility(View.GONE);
		mToggleButton.setVisibility(View.GONE);
		mViewPager.setVisibility(View.GONE);
		
		switch (state) {
		case 0:
			mToggleButton.setEnabled(true);
			mToggleButton.setVisibility(View.VISIBLE);
			mViewPager.setVisibility(View.VISIBLE);
			Log.d("State", "STATE_NORMAL");
			break;
		// State 10 reloads the data, and loadData then switches to the loading state 1.
		case 10:
			mViewPager.setVisibility(View.GONE);
			loadData();
			Log.d("State", "STATE_INTO_LOADING");
			break;
		case 1:
			loading.setVisibility(View.VISIBLE);
			Log.d("State", "STATE_LOADING");
			break;
		case 4:
			error.setVisibility(View.VISIBLE);
			Log.d("State", "STATE_NETWORK_ERROR");
			break;
		case 3:
			blank.setVisibility(View.VISIBLE);
			blankText.setText(R.string.photo_authorization_failure);
			Log.d("State", "STATE_AUTH_ERROR");
			break;
		}
	}
	
	protected List<Fragment> getFragments(boolean reloadList) {
		// Fragments are built once and cached, so reloadList only matters on the first call. Only
		// the app list fragment is registered with the holder for progress updates, but both
		// fragments get startListener, so a task started from either page saves the current page.
		if (fragments == null) {
			fragments = new ArrayList<Fragment>();

			UnBackupListFragment appListFragment = new UnBackupListFragment();
			appListFragment.setOnStateListener(this);
			appListFragment.setInitInOperating(reloadList);
			holder.registerListener((ProgressListener) appListFragment);
			appListFragment.setStateListener(startListener);
			fragments.add(appListFragment);
			
			AppDataBackupFragment appDataBackupFragment = new AppDataBackupFragment();
			appDataBackupFragment.setOnStateListener(this);
			appDataBackupFragment.setStateListener(startListener);
			fragments.add(appDataBackupFragment);
		}
		return fragments;
	}
	
	/**
	 * The left label is formatted with the unbacked-up count, and the middle label is a fixed
	 * string.
	 */
	public void updateToggleButtonText(int unbackupCount, int backupedCount) {
		if(mToggleButton != null) {
			String leftString = this.getString(R.string.app_backup_toggle_button_left, unbackupCount);
			String middleString = this.getString(R.string.app_regain_toggle_button_middle);
			mToggleButton.updateButtonText(leftString, middleString);
		}
	}
	
	public void updateListData(){
		updateListData(false);
	}
	
	public void updateListData(boolean reloadList) {
		// The pager is made visible before the adapter is attached and the page is chosen.
		onStateChanged(0);
		// The adapter is created and attached only once; later calls only re-select the page and
		// refresh the counts.
		if (adapter == null) {
			adapter = new AppFragmentPageAdapter(this, getSupportFragmentManager());
			adapter.setFragments(getFragments(reloadList));
			mViewPager.setAdapter(adapter);
		}
		
		enterToLastFragment();
		adapter.notifyDataSetChanged();
		doUpdateToggleText();
		onSetCurrentFragment(mViewPager);
	}
	
	protected void enterToLastFragment() {
		int curGroup = 0;
		// Without a running task the first page is chosen. During a task the holder's current
		// group picks the page; for example, group 3 opens page 1.
		if(isTaskRunning()){
			curGroup = holder.getAppContext().getCurrentGroup();
		}
		switch (curGroup) {
		case 2:
			mViewPager.setCurrentItem(2);
			onFragmentEnterd(2);
			break;
		case 3:
			mViewPager.setCurrentItem(1);
			onFragmentEnterd(1);
			break;
		default:
			mViewPager.setCurrentItem(0);
			onFragmentEnterd(0);
		}
	}
	
	/**
	 * Hook called last in updateListData; it is empty here.
	 */
	protected void onSetCurrentFragment(ViewPager mViewPager) {
		
	}
	
	protected void doUpdateToggleText() {
		int[] size = holder.getBackupContext().groupSize();
		// Expects exactly two counts with the unbacked-up count first; for example, {5, 12} builds
		// the left label from 5. Any other shape leaves the text unchanged.
		if (size != null && size.length == 2) {
			updateToggleButtonText(size[0], size[1]);
		}
	}
	
	protected void loadData() {
		onStateChanged(1);
		getSpaceInfo();
		final Context context = this.getApplicationContext();
		holder.loadData(context, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A what value of 0 means the data loaded, 401 shows the auth error view, and any
				// other code shows the network error view.
				if(msg.what == 0) {
					updateListData();
				} else if(msg.what == 401) {
					onStateChanged(3);
				} else {
					onStateChanged(4);
				}
			}
		});
	}

	protected int getLayoutId(){
		return R.layout.app_backup_layout;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backButton) {
			// Tracking runs before the base class handles the click.
			trackUserActionReturn();
		}
		super.onClick(v);
	}
	
	private void trackUserActionReturn() {
		if (isBackup) {
			ReaperUtil.trackUserAction("appBackupReturn",
					"appBackupSelect");
		} else {
			ReaperUtil.trackUserAction("appRestoreReturn",
					"appRestoreSelect");
		}
	}
	
	@Override
	public void onFragmentUpdate() {
		adapter.notifyDataSetChanged();
	}
	
	private TaskStartListener startListener = new TaskStartListener() {
		
		@Override
		public void onTaskStart() {
			// 保存场景。 任务期间，不允许用户切换
			curPostion = mViewPager.getCurrentItem();
		}
	};

	/**
	 * Marker stored in both slots when the space query fails, so that onPostExecute can skip the
	 * update.
	 */
	public static final long CLOUD_SPACE_NOT_AVAILABLE = -999;
	private class RefreshCloudSpaceTask extends AsyncTask<Boolean, Void, long[]> {
		@Override
		protected long[] doInBackground(Boolean... params) {
			// Slot 0 holds the total bytes and slot 1 the remaining bytes; both stay 0 if the
			// response is null.
			long[] array = new long[2];
			try {
				HttpURIMaker mHurImaker = Utility.getNetdiskURIMaker(mContext, "v2/queryspace");
				
				String strResult = BaseNetWorker.doGet(mContext, mHurImaker);
				
				if (strResult != null) {
					JSONObject jo = new JSONObject(strResult);
					long totalSpace = jo.getLong("max");
					long usedSpace = jo.getLong("used");
					
					array[0] = totalSpace;
					array[1] = totalSpace - usedSpace;
					// Remaining space is clamped at zero; for example, max 100 and used 120 give
					// -20, which is stored as 0.
					array[1] = array[1] < 0 ? 0 : array[1];
				}
			} catch (Exception e) {
				e.printStackTrace();
				array[0] = CLOUD_SPACE_NOT_AVAILABLE;
				array[1] = CLOUD_SPACE_NOT_AVAILABLE;
			}
			return array;
		}
		
		/**
		 * Divides by 1024 per unit and keeps two decimals. For example, 5242880 becomes 5120 KB,
		 * which is not under 1024, so it is divided again and shown as 5.00MB.
		 */
		private String getDisplayStringBySpace(long numberOfSpace) {
			double numberInKbOfSpace = ((double) (numberOfSpace)) / 1024;
			String retString;
				
			if (numberInKbOfSpace < 1024) {
                retString = String.format("%.2fKB", numberInKbOfSpace);
            } else {
            	numberInKbOfSpace = numberInKbOfSpace / 1024;
                if (numberInKbOfSpace < 1024) {
                    retString = String.format("%.2fMB", numberInKbOfSpace);
                } else {
                    retString = String.format("%.2fGB", numberInKbOfSpace / 1024);
                }
            }
			
			return retString;
		}
		
		@Override
		protected void onPostExecute(final long[] result) {
			super.onPostExecute(result);
			// Only the first slot is checked because the failure path always sets both slots
			// together.
			if(result[0] == CLOUD_SPACE_NOT_AVAILABLE) {
				//Nothing to do
			} else {
				long totalCloudSpace = result[0];
				long availableCloudSpace = result[1];
				
				AppBackupContext appBackupContext = AppBackupContext.getInstance();
				// Besides filling the two labels, the remaining space is stored in the shared
				// backup context.
				appBackupContext.setAvailableSpace(availableCloudSpace);
				
				cloudSpaceTotalTextView.setText(getDisplayStringBySpace(totalCloudSpace));
				
				String displayAvailableCloudSpace = getDisplayStringBySpace(availableCloudSpace);
				cloudSpaceRemainTextView.setText(displayAvailableCloudSpace);
			}
		}
	}
}
