/*
 * An activity that shows two fragment pages of apps in a ViewPager, switched by a tab toggle, with
 * total and remaining cloud space above them. The task holder comes from initTaskHolder and is
 * shared by every check. isTaskRunning gates page switching, the toggle and the back key, and
 * decides at create and resume whether to only rebuild the list or reload everything. loadData
 * shows the loading state, fetches cloud space after a login check and asks the holder to load.
 * The holder's reply message then selects the list, auth-error or network-error state.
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
import com.lenovo.leos.cloud.sync.app.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.app.fragment.DelAppAndDataFragment;
import com.lenovo.leos.cloud.sync.app.fragment.DelAppFragment;
import com.lenovo.leos.cloud.sync.app.fragment.OnStateListener;
import com.lenovo.leos.cloud.sync.app.task.AppTaskHolder;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.activity.IOSActivity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OperateAppActivityV4 extends IOSActivity implements OnStateListener {
	protected TabToggleButton mToggleButton;
	protected boolean isBackup = true;
	private Activity mContext = this;
	protected AppTaskHolder holder;
	protected ViewPager mViewPager;
	protected AppFragmentPageAdapter adapter;
	protected List<Fragment> fragments;
	protected TextView cloudSpaceTotalTextView;
	protected TextView cloudSpaceRemainTextView;

	/**
	 * Written into both slots when the space query throws, which makes onPostExecute skip the
	 * display.
	 */
	public final static long CLOUD_SPACE_NOT_AVAILABLE = -999;

	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		setContentView(getLayoutId());
		setTitle(R.string.operate_app);

		// Must run before any isTaskRunning call below, since that method reads holder.
		initTaskHolder();

		mToggleButton = (TabToggleButton) findViewById(R.id.app_tab);
		findViewById(R.id.app_group_error_tab).setVisibility(View.GONE);
		findViewById(R.id.app_loading_tab).setVisibility(View.GONE);

		cloudSpaceTotalTextView = (TextView) findViewById(R.id.cloud_total_number);
		cloudSpaceRemainTextView = (TextView) findViewById(R.id.cloud_remain_number);

		// Shared by two buttons: app_list_set opens network settings, and any other view id (the
		// refresh button) triggers state 10, which reloads the data.
		View.OnClickListener networdButtonListenner = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.app_list_set) {
					Networks.opentNetworkSettingActivity(OperateAppActivityV4.this);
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
				if (mViewPager != null) {
					// While a task runs the toggle is disabled and the click does not change
					// pages.
					if (isTaskRunning()) {
						mToggleButton.setEnabled(false);
					} else {
						mToggleButton.setEnabled(true);
						if (v.getId() == R.id.tab_toggle_left) {
							mViewPager.setCurrentItem(0);
						} else {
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
				// When a page is swiped to during a task, the pager snaps back to curPostion, the
				// page recorded when the task started.
				if (!isTaskRunning()) {
					mToggleButton.setButtonSelected(position);
					onFragmentEnterd(position);
					return;
				}
				mViewPager.setCurrentItem(curPostion);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		setGaldevioContext();

		// During a running task the list is rebuilt in reload mode from the holder's existing data
		// instead of loading again.
		if (isTaskRunning()) {
			updateListData(true);
		} else {
			loadData();
		}
	}

	protected void onFragmentEnterd(int position) {
		BaseFragment item = (BaseFragment) adapter.getItem(position);
		if (item != null) {
			item.onPageEntered();
		}
	}

	protected int curPostion;
	/**
	 * Given to each fragment; it records the current page at task start so onPageSelected can
	 * return to it.
	 */
	private TaskStartListener startListener = new TaskStartListener() {

		@Override
		public void onTaskStart() {
			curPostion = mViewPager.getCurrentItem();

		}
	};

	private void setGaldevioContext() {
		Application application = getApplication();
		if (application != null)
			RootUtils.setGaldevioContext(application);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the list on resume only while a task is running.
		if (isTaskRunning()) {
			updateListData(true);
		}
	}

	protected void getSpaceInfo() {
		LoginAuthenticator loginAuthenticator = new LoginAuthenticator(mContext);
		// Only a successful login starts the space query; failure or an unreachable server leaves
		// the space texts unchanged.
		loginAuthenticator.hasLogin("photo.cloud.sync.example", new LoginAuthenticator.Callback() {
			@Override
			public void onSuccess(String lpsust, String realmId) {
				new RefreshCloudSpaceTask().execute();
			}

			@Override
			public void onFail(int error, String errorMsg) {
			}

			@Override
			public void onServerUnReachable() {
			}
		});
	}

	private class RefreshCloudSpaceTask extends AsyncTask<Boolean, Void, long[]> {

		@Override
		protected long[] doInBackground(Boolean... params) {
			// Slot 0 holds total space and slot 1 holds remaining space, clamped at zero: max 100
			// with used 120 gives 0. A null response leaves both at zero, which onPostExecute
			// shows as "0.00KB".
			long[] spaces = new long[2];
			try {
				HttpURIMaker uriMaker = Utility.getNetdiskURIMaker(mContext, "v2/queryspace");
				// 获取云空间
				String response = BaseNetWorker.doGet(mContext, uriMaker);
				if (response != null) {
					JSONObject jo = new JSONObject(response);
					long totalSpace = jo.getLong("max");
					long usedSpace = jo.getLong("used");
					spaces[0] = totalSpace;
					spaces[1] = totalSpace - usedSpace;
					spaces[1] = spaces[1] < 0 ? 0 : spaces[1];
				}
			} catch (Exception e) {
				e.printStackTrace();
				spaces[0] = CLOUD_SPACE_NOT_AVAILABLE;
				spaces[1] = CLOUD_SPACE_NOT_AVAILABLE;
			}
			return spaces;
		}

		/**
		 * Unlike the row's formatter, KB keeps two decimals and has no 1 KB floor: 512 bytes gives
		 * "0.50KB".
		 */
		private String getDisplayStringBySpace(long space) {
			String s;
			double temp = (double) space / (double) 1024;
			if (temp < 1024) {
				s = String.format("%.2fKB", temp);
			} else {
				temp = temp / (double) 1024;
				if (temp < 1024) {
					s = String.format("%.2fMB", temp);
				} else {
					temp = temp / (double) 1024;
					s = String.format("%.2fGB", temp);
				}
			}
			return s;
		}

		@Override
		protected void onPostExecute(long[] integers) {
			super.onPostExecute(integers);
			// Checking slot 0 is enough because both slots are set to the sentinel together.
			if (integers[0] != CLOUD_SPACE_NOT_AVAILABLE) {
				long totalCloudSpace = integers[0];
				long availableCloudSpace = integers[1];
				AppBackupContext appBackupContext = AppBackupContext.getInstance();
				// The remaining space is stored in the AppBackupContext instance, where other code
				// can read it.
				appBackupContext.setAvailableSpace(availableCloudSpace);

				cloudSpaceTotalTextView.setText(getDisplayStringBySpace(totalCloudSpace));
				String displayAvailableCloudSpace = getDisplayStringBySpace(availableCloudSpace);
				cloudSpaceRemainTextView.setText(displayAvailableCloudSpace);

			}
		}
	}

	protected void initTaskHolder() {
		holder = AppTaskHolder.getDeleteTaskHolder();
		// Hides the back button while a task runs and shows it again when the task stops. Both
		// changes are posted through ThreadUtil.runOnUiThread, so the callbacks need not arrive on
		// the main thread.
		holder.setLifeCircleListener(new AppTaskHolder.AppLifeCircleListener() {

			@Override
			public void onTaskStop() {
				ThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						backButton.setVisibility(View.VISIBLE);
					}
				});
			}

			@Override
			public void onTaskStart() {
				ThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						backButton.setVisibility(View.GONE);
					}
				});
			}
		});
	}

	protected boolean isTaskRunning() {
		TaskStatus status = holder.getCurrentStatus();
		// 1 means the task is running
		return status.taskStatus == 1;
	}

	@Override
	public void onBackPressed() {
		// Back is refused with a toast while a task runs.
		if (isTaskRunning()) {
			toast(R.string.dialog_process_desc, Toast.LENGTH_SHORT);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public final void onUpdateCount() {
		doUpdateToggleText();
	}

	@Override
	public void onStateChanged(int state) {
		// Every state view is hidden first, then the state shows one. 10 reloads the data, and
		// loadData switches straight to state 1 (loading). 0 shows the toggle and pager, 4 the
		// network error, and 3 the blank view with the authorization text. Any other value leaves
		// everything hidden.
		View loading = findViewById(R.id.app_loading_tab);
		View error = findViewById(R.id.app_group_error_tab);
		View blank = findViewById(R.id.app_blank_tab);
		TextView blankText = (TextView) findViewById(R.id.blank_info);
		error.setVisibility(View.GONE);
		loading.setVisibility(View.GONE);
		blank.setVisibility(View.GONE);
		mToggleButton.setVisibility(View.GONE);
		mViewPager.setVisibility(View.GONE);
		switch (state) {
		case 10:
			mViewPager.setVisibility(View.GONE);
			loadData();
			Log.d("State", "STATE_INTO_LOADING");
			break;
		case 1:
			loading.setVisibility(View.VISIBLE);
			Log.d("State", "STATE_LOADING");
			break;
		case 0:
			mToggleButton.setEnabled(true);
			mToggleButton.setVisibility(View.VISIBLE);
			mViewPager.setVisibility(View.VISIBLE);
			Log.d("State", "STATE_NORMAL");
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

	@Override
	public void onFragmentUpdate() {
		loadData();
	}

	/**
	 * Both fragments are created once and cached, so the reload flag only matters on the first
	 * call. Each is registered with the holder as a ProgressListener, which the cast requires it
	 * to be.
	 */
	protected List<Fragment> getFragments(boolean reload) {
		if (fragments == null) {
			fragments = new ArrayList<Fragment>();
			BaseFragment fragment = new DelAppFragment();
			fragment.setOnStateListener(this);
			fragment.setInitInOperating(reload);
			holder.registerListener((ProgressListener) fragment);
			fragment.setStateListener(startListener);
			fragments.add(fragment);

			fragment = new DelAppAndDataFragment();
			fragment.setOnStateListener(this);
			fragment.setInitInOperating(reload);
			holder.registerListener((ProgressListener) fragment);
			fragment.setStateListener(startListener);
			fragments.add(fragment);

		}
		return fragments;
	}

	public void updateToggleButtonText(int unbackup, int backuped) {
		if (mToggleButton != null) {
			// The left label includes the count passed as unbackup; the right label is fixed text.
			String left = getString(R.string.app_backup_toggle_button_left, unbackup);
			String right = getString(R.string.app_regain_toggle_button_middle);
			mToggleButton.updateButtonText(left, right);
		}
	}

	public void updateListData() {
		updateListData(false);
	}

	public void updateListData(boolean reload) {
		onStateChanged(0);
		// The adapter is built once; later calls only select the page, notify the adapter and
		// refresh the toggle text.
		if (adapter == null) {
			adapter = new AppFragmentPageAdapter(this, getSupportFragmentManager());
			adapter.setFragments(getFragments(reload));
			mViewPager.setAdapter(adapter);
		}
		enterToLastFragment();
		adapter.notifyDataSetChanged();
		doUpdateToggleText();
	}

	protected void enterToLastFragment() {
		// With no task running the first page is always chosen. During a task the holder's current
		// group picks the page: group 3 maps to page 1, and any group other than 2 or 3 maps to
		// page 0.
		int curGroup = 0;
		if (isTaskRunning()) {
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
			break;
		}
	}

	protected void onSetCurrentFragment(ViewPager viewPager) {

	}

	protected void doUpdateToggleText() {
		int[] size = holder.getRegainContext().groupSize();
		// Skipped when the holder has no group sizes; otherwise entries 0 and 2 are passed on.
		if (size != null) {
			updateToggleButtonText(size[0], size[2]);
		}
	}

	protected void loadData() {
		onStateChanged(1);
		getSpaceInfo();
		Context context = getApplicationContext();
		// A Handler made with no looper argument binds to the calling thread's looper, so loadData
		// must run on the main thread for these view changes to happen there. Message 0 shows the
		// list, 401 the auth error, and anything else the network error.
		holder.loadData(context, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					updateListData();
				} else if (msg.what == 401) {
					onStateChanged(3);
				} else {
					onStateChanged(4);
				}
			}
		});
	}

	protected int getLayoutId() {
		return R.layout.app_backup_layout;
	}

	private void trackUserActionReturn() {
		if (isBackup) {
			ReaperUtil.trackUserAction("appBackupReturn", "appBackupSelect");
		} else {
			ReaperUtil.trackUserAction("appRestoreReturn", "appRestoreSelect");
		}
	}

	@Override
	public void onClick(View v) {
		// Records the return action before the superclass handles the click.
		if (v.getId() == R.id.backButton) {
			trackUserActionReturn();
		}
		super.onClick(v);
	}
}
