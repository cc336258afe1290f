/*
 * Shows a guide screen that offers login or registration through external account screens, and
 * moves on to the sync settings screen once the user is logged in. Login state is read from
 * LsfWrapper in three places: on a button tap, when a login or register screen returns its result,
 * and on resume. Any of these that sees a logged-in user calls loginOrRegeditSuccess, which starts
 * the restore tasks, opens ZuiSyncSettingActivity and finishes this screen. Static fields keep the
 * multi-window mode across instances and pick between the normal and multi-window layouts. A
 * receiver registered in onCreate finishes the activity when the setup-complete broadcast arrives,
 * and onDestroy unregisters it.
 */
package com.lenovo.leos.cloud.sync.zuiguide.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.track.TrackService;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.boot.task.BootWizardTask;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

public class GuideLoginActivity extends Activity implements View.OnClickListener {
    public static final String EXTRA_IS_LAUNCHER = "extra_is_launcher";
    public static final String EXTRA_FROM_GUIDE_LOGIN = "extra_from_guide_login";

	
	/**
	 * Read from the launching intent in init; it hides the back button and is passed on to the
	 * settings screen.
	 */
	private boolean mIsLauncher;
	/**
	 * Set only after a login or register screen is started; onActivityResult clears it for both
	 * request codes, so the onResume check acts only when no such result arrived.
	 */
	private boolean onResumeCheckLogin = false;
	/**
	 * True only once registerReceiver has succeeded, so onDestroy never unregisters a receiver
	 * that was not registered, which would throw IllegalArgumentException.
	 */
	private boolean regedit = false;
	private FinishBroadcastReceiver receiver = null;

	private final String CLOUD_SUCCESS = "com.syteza.setupwizard.action.CLOUD_SUCCESS";
	private final String SETUP_COMPLETE = "com.syteza.setupwizard.action.SETUP_COMPLETE";
	private final String USERREGISTER = "com.lenovo.lsf.action.USERREGISTER";
	private final String USERLOGGIN = "com.lenovo.lsf.action.USERLOGIN";
	private final String CURRENT_ACCOUNT = "current_account";

	private final int REQ_REGISTER = 100;
	private final int REQ_LOGIN = 101;

	/**
	 * Both static flags are shared by every instance; onDestroy resets isFirstInto so the next
	 * instance samples the window mode again.
	 */
	private static boolean isFirstInto = true;
	private static boolean isMultiWindowMod;


	private TrackService trackService = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		trackService = LcpConfigHub.init().getTrackService();
		super.onCreate(savedInstanceState);
		init();
		initTransparentStatusBar();
		LogUtil.d("GuideLoginActivity", "onCreate--->");
		// A stored multi-window record is refreshed from the live mode, but a stored normal record
		// is only sampled by the first instance. For example, a first create in split screen
		// stores true, and a later create in full screen reads false; a later create with a stored
		// false keeps false until onMultiWindowModeChanged runs.
		if (Build.VERSION.SDK_INT >= 24) {
			LogUtil.d("GuideLoginActivity", "multi window mode--->" + isInMultiWindowMode() + ",current record mode:" + isMultiWindowMod);
			if (isMultiWindowMod) {
				isMultiWindowMod = isInMultiWindowMode();
			} else if (isFirstInto) {
				isFirstInto = false;
				isMultiWindowMod = isInMultiWindowMode();
				LogUtil.d("GuideLoginActivity", "fist into activity multi window mode--->" + isMultiWindowMod);
			}
		}
		if (isMultiWindowMod) {
			LogUtil.d("GuideLoginActivity", "onCreate--->multi window");
			setContentView(R.layout.zui_common_guide_login_no_sim_multiwindow);
		}else {
			LogUtil.d("GuideLoginActivity", "onCreate--->normal window");
			setContentView(R.layout.zui_common_guide_login_no_sim_normal);
		}
        V5TraceEx.INSTANCE.setStartUpOrigin(V5TraceEx.StartUpOrigin.from_zui);
		// A failed registration is swallowed and leaves regedit false, so the screen still works
		// but is not closed by the setup-complete broadcast.
		try {
			IntentFilter filter = new IntentFilter(SETUP_COMPLETE);
			receiver = new FinishBroadcastReceiver();
			this.registerReceiver(receiver, filter);
			regedit = true;
		} catch (Exception e) {
		}
		// Must follow setContentView, because initView looks up views in whichever layout is
		// current.
		initView();
	}

	@Override
	public void finish() {
		super.finish();
	}

	private void init() {
		mIsLauncher = getIntent().getBooleanExtra(EXTRA_IS_LAUNCHER, false);
	}

	/**
	 * On API 21 and above, lays content out behind a transparent status bar.
	 */
	private void initTransparentStatusBar() {
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
		}
	}

	/**
	 * isDark true sets LIGHT_STATUS_BAR, which gives dark icons; the OR and AND-NOT keep every
	 * other visibility bit as it was.
	 */
	private void setDarkStatusIcon(boolean isDark) {
		View decorView = getWindow().getDecorView();
		LogUtil.d("GuideLoginActivity","setDarkStatusIcon isDark:"+isDark +",decorView:"+decorView);
		if (decorView != null) {
			int vis = decorView.getSystemUiVisibility();
			if (isDark){
				vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			} else {
				vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			}
			decorView.setSystemUiVisibility(vis);
		}
	}

	private void autoRegistAndLogin() {
	}

	/**
	 * Finishes the outer activity on any broadcast matching the filter it is registered with.
	 */
	private class FinishBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			GuideLoginActivity.this.finish();
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.d("GuideLoginActivity", "onDestroy call");
		isFirstInto = true;
		if (regedit) {
			regedit = false;
			this.unregisterReceiver(receiver);
		}
	}

	/**
	 * Runs again after every layout swap, since the click listeners belong to the views of the old
	 * layout; the null check skips any id that the current layout lacks.
	 */
	private void initView() {
		((TextView) findViewById(R.id.title)).setTextColor(Color.parseColor("#191919"));

		if (mIsLauncher) {
			findViewById(R.id.left).setVisibility(View.GONE);
		}


		int[] viewIds = new int[]{R.id.left, R.id.register, R.id.login};
		for (int viewId : viewIds) {
			View view = findViewById(viewId);
			if (view != null) {
				view.setOnClickListener(this);
			}
		}
		
		((TextView) findViewById(R.id.guide_tips)).setText(R.string.guide_desc_noserch_phone);
	}

	@Override
	public void onClick(View v) {
		// For both buttons the click is tracked with 0 if the user is already logged in and 1
		// otherwise. An existing login skips the external screen and goes straight to success.
		switch (v.getId()) {
			case R.id.left:
				onBackPressed();
				break;
			case R.id.login: {
				boolean isLogin = LsfWrapper.isUserLogin(getApplicationContext());
				trackService.trackClickEvent("Z1_GUIDE_ACTIVITY_LOGIN_OTHER", isLogin ? 0 : 1);
				if (isLogin) {
					loginOrRegeditSuccess();
				} else {
					try {
						Intent i = new Intent(USERLOGGIN);
						startActivityForResult(i, REQ_LOGIN);
						overridePendingTransition(R.anim.in_from_bottom,R.anim.out_to_top);
						// Reached only if startActivityForResult did not throw; when no activity
						// handles the action, the exception is only logged and the flag stays
						// false.
						onResumeCheckLogin = true;
						LogUtil.d("butnet","startActivity " + USERLOGGIN);
					} catch (Exception e) {
						LogUtil.d("butnet","startActivity " + USERLOGGIN + " exception",e);
					}
				}
			}
			break;
			case R.id.register: {
				boolean isLogin = LsfWrapper.isUserLogin(getApplicationContext());
				trackService.trackClickEvent("Z1_GUIDE_ACTIVITY_REGISTER", isLogin ? 0 : 1);
				if (isLogin) {
					loginOrRegeditSuccess();
				} else {
					try {
						Intent i = new Intent(USERREGISTER);
						startActivityForResult(i, REQ_REGISTER);
						overridePendingTransition(R.anim.in_from_bottom,R.anim.out_to_top);
						onResumeCheckLogin = true;
						LogUtil.d("butnet","startActivity " + USERREGISTER);
					} catch (Exception e) {
						LogUtil.d("butnet","startActivity " + USERREGISTER + " exception",e);
					}
				}
			}
			break;

		}
	}

	/**
	 * Exceptions from sending are logged, not rethrown.
	 */
	private void sendBroadcast(String intentName) {
		try {
			Intent intent = new Intent(intentName);
			sendBroadcast(intent);
			LogUtil.d("butnet","sendBroadcast " + intentName);
		} catch (Exception e) {
			LogUtil.d("butnet","sendBroadcast " + intentName + " exception",e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (onResumeCheckLogin) {
			onResumeCheckLogin = false;
			if (LsfWrapper.isUserLogin(getApplicationContext())) {
				loginOrRegeditSuccess();
			}
		}

			if (Build.VERSION.SDK_INT >= 24) {
				LogUtil.d("GuideLoginActivity", "onResume multi window mode--->" + isInMultiWindowMode()+",current record mode:"+isMultiWindowMod);
			}
		setDarkStatusIcon(true);
		// The navigation bar colour is applied only in normal window mode.
		if (!isMultiWindowMod) {
			XUIUtil.setNavbarColor(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Success is decided by LsfWrapper's login state, not by resultCode. Both request codes
		// log their result code together with that state.
		if (requestCode == REQ_LOGIN || requestCode == REQ_REGISTER) {
			onResumeCheckLogin = false;
			boolean isLogin = LsfWrapper.isUserLogin(getApplicationContext());

			if (requestCode == REQ_LOGIN) {
				trackService.trackClickEvent("Z1_GUIDE_ACTIVITY_LOGIN_OTHER_RESULT",
						resultCode,
						"isLogin",String.valueOf(isLogin));
			} else if (requestCode == REQ_REGISTER) {
				trackService.trackClickEvent("Z1_GUIDE_ACTIVITY_REGISTER_RESULT",
						resultCode,
						"isLogin",String.valueOf(isLogin));

				// Registration returned these codes: continue with the login page for the same account
				if (resultCode == 61 || resultCode == 62){
					// The account returned by registration is passed to the login screen under the
					// same extra key, and its result comes back here as REQ_LOGIN.
					Intent i = new Intent(USERLOGGIN);
					i.putExtra(CURRENT_ACCOUNT, data.getStringExtra(CURRENT_ACCOUNT));
					startActivityForResult(i, REQ_LOGIN);
					overridePendingTransition(R.anim.in_from_bottom,R.anim.out_to_top);
				}
			}

			if (isLogin) {
				loginOrRegeditSuccess();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Records the first-entry flag and starts the restore tasks before leaving for the settings
	 * screen. finish() closes this guide, so a back press from settings does not return to it.
	 */
	private void loginOrRegeditSuccess(){
		SettingTools.saveBoolean("app_first_entry",true);
        BootWizardTask.startRestoreTasks();
		Intent intent = new Intent(this, ZuiSyncSettingActivity.class);
		// If a settings screen is already in the task, the activities above it are cleared instead
		// of a second copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_IS_LAUNCHER, mIsLauncher);
        intent.putExtra(EXTRA_FROM_GUIDE_LOGIN, true);
		startActivity(intent);
		finish();
	}

	/**
	 * Stores the new mode for later instances and rebuilds the matching layout, then calls
	 * initView to rebind its views.
	 */
	@Override
	public void onMultiWindowModeChanged(boolean mode) {
		LogUtil.d("GuideLoginActivity", "onMultiWindowModeChanged:"+mode);
		isMultiWindowMod = mode;
		if (mode) {
			LogUtil.d("GuideLoginActivity", "onMultiWindowModeChanged--->multi window");
			setContentView(R.layout.zui_common_guide_login_no_sim_multiwindow);
		} else {
			LogUtil.d("GuideLoginActivity", "onMultiWindowModeChanged--->normal window");
			setContentView(R.layout.zui_common_guide_login_no_sim_normal);
		}
		initView();
	}

	/**
	 * On success it follows the same path as the buttons; on failure or an unreachable server it
	 * tracks the event and shows a toast.
	 */
	private LoginAuthenticator.Callback mCallback = new LoginAuthenticator.Callback() {

		@Override
		public void onSuccess(String account, String userName) {
			trackService.trackClickEvent("Z1_GUIDE_ACTIVITY_QUICK_LOGIN_SUCCESS", 0);
			loginOrRegeditSuccess();
		}

		@Override
		public void onFail(int errCode, String errDesc) {
			trackService.trackClickEvent("Z1_GUIDE_ACTIVITY_QUICK_LOGIN_FAIL", errCode);
			ToastUtil.showMessage(GuideLoginActivity.this, R.string.login_fail);
		}

		@Override
		public void onServerUnReachable() {
			trackService.trackClickEvent("Z1_GUIDE_ACTIVITY_QUICK_LOGIN_SERVER_UNREACHABLE", 0);
			ToastUtil.showMessage(GuideLoginActivity.this, R.string.net_not_connect);
		}

	};
}
