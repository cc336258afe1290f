/*
 * Runs the about screen: it shows the app version and wires three rows to sharing, update checking
 * and a contact screen. The share row checks the network, shows a non-cancelable progress dialog,
 * confirms login, then asks WeiboUtils for a stored token. Without a token it starts authorization
 * and publishListener.onAuthorized finishes the job; with one it publishes and follows at once.
 * Publish results can drop the stored token and restart authorization through the same
 * publishListener, and follow results set the WEIBO_ATTENTIONED flag in SettingTools. The update
 * row hands updateVersionHandler to VersionUpdateUtil, which answers through messages handled at
 * the end of the class.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.VersionUpdateUtil;
import com.lenovo.leos.cloud.sync.common.weibo.HttpResult;
import com.lenovo.leos.cloud.sync.common.weibo.HttpResultBuilder;
import com.lenovo.leos.cloud.sync.common.weibo.OnSuccessCallback;
import com.lenovo.leos.cloud.sync.common.weibo.TokenRequestCallback;
import com.lenovo.leos.cloud.sync.common.weibo.WeiboUtils;
import com.lenovo.leos.cloud.sync.share.sina.weibo.AccessToken;
import com.lenovo.leos.cloud.sync.share.sina.weibo.DialogError;
import com.lenovo.leos.cloud.sync.share.sina.weibo.WeiboException;

public class AboutActivity extends SyncReaperActivity {

	public static final String TAG = "AboutActivity";
	public static final String INTRODUCE_FROM_ABOUT = "introducefromabout";
	/**
	 * Created in onCreate and made non-cancelable, so only the dismiss calls in the login and
	 * token callbacks close it.
	 */
	private ProgressDialog loadingDialog;

	/**
	 * Setting key saved as true once a follow succeeds or the account is already in the follow
	 * list.
	 */
	public static final String WEIBO_ATTENTIONED = "WEIBO_ATTENTIONED";

	// 当前应用的版本号
	private String getAppVersionName() {
		// Stays empty when the package lookup throws; the "0.1.0" fallback applies only when the
		// lookup works but reports a null or empty name.
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				versionName = "0.1.0";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setActivityName("setAbout");
		setContentView(R.layout.about_info2);
		initMainTopBar();
		loadingDialog = new ProgressDialog(this);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setMessage("Loading...");
		loadingDialog.setCancelable(false);
		TextView about_version = (TextView) findViewById(R.id.about_version);
		about_version.setText(getAppVersionName());
		// 关于应用——微博分享
		View weibo = findViewById(R.id.weibo_layout);
		weibo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/**
				 * 检测网络
				 */
				onClickListener();
			}
		});
		// 检查新版本的操作
		findViewById(R.id.update_version_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The handler lets VersionUpdateUtil report back by message;
							// exceptions thrown while starting the check are only printed.
							VersionUpdateUtil.autoVersionByMenu(
									AboutActivity.this, updateVersionHandler);

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
		// 联系我们的操作
		findViewById(R.id.contact_us_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent openAbout = new Intent(AboutActivity.this,
								ContactUsActivity.class);
						startActivity(openAbout);
					}
				});
	}
	protected MainTopBar _mainTopBar;

	protected void initMainTopBar() {
		_mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
		_mainTopBar.initInflater();
		_mainTopBar.setTitle(R.string.setting_about);
		_mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {
			public void onClick(View clickTarget) {
				finish();
			}
		}, R.string.lesync_common_top_bar_left_button);
	}
	/**
	 * Returns false after already showing the no-network dialog, so callers only need to stop.
	 */
	private boolean checkNetwork() {
		boolean result = true;
		if (!Utility.isNetworkConnected(getBaseContext())) {
			result = false;
			Dialog dialog = Utility.getNetDialog(this);
			dialog.show();
		}

		return result;
	}

	private void onClickListener() {
		if (checkNetwork()) {
			// Shown before the login check; onFail and onServerUnReachable dismiss it, and on
			// success it stays up until the token lookup answers.
			loadingDialog.show();
			new LoginAuthenticator(this).hasLogin(
					"share.cloud.lps.lenovo.com",
					new LoginAuthenticator.Callback() {
						@Override
						public void onSuccess(String lpsust, String realmId) {
							WeiboUtils.requestLocalToken(
									new TokenRequestCallback() {
										@Override
										public void onResultToken(
												AccessToken accessToken) {
											loadingDialog.dismiss();
											// No stored token: authorization starts, and
											// publishListener.onAuthorized later runs the same
											// publish and follow pair as the branch below.
											if (accessToken == null) {
												WeiboUtils.authorize(
														AboutActivity.this,
														publishListener);

											} else {
												// Both requests use the same token; only the publish
												// callback reacts to an expired token by
												// reauthorizing.
												publishWeibo(accessToken);
												attentionWeibo(accessToken);
											}
										}
									}, getBaseContext());
						}

						@Override
						public void onFail(int error, String errorMsg) {
							loadingDialog.dismiss();
							// 2: login cancelled by the user
							if (error == 2) {
								Toast.makeText(
										getBaseContext(),
										getString(R.string.login_cancel),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(getBaseContext(),
										getString(R.string.login_fail),
										Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void onServerUnReachable() {
							// An unreachable server only closes the dialog; no message is shown.
							loadingDialog.dismiss();
						}

					});
		}
	}

	/**
	 * Shared authorization listener: onClickListener uses it when no token is stored, and
	 * publishWeibo reuses it after an expired token, so each successful authorization triggers a
	 * new publish and follow.
	 */
	private WeiboUtils.WeiboDialogCallback publishListener = new WeiboUtils.WeiboDialogCallback() {

		@Override
		public void onError(DialogError e) {
			// Dialog errors and Weibo exceptions are both turned into a result by
			// HttpResultBuilder and shown as the same kind of publish error toast; a cancel is
			// only logged.
			Toast.makeText(
					getApplicationContext(),
					HttpResultBuilder.buildPublishErrorMessage(getBaseContext(),
							HttpResultBuilder.buildErrorResult(e)),
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Log.i(TAG, "取消操作");
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(
					getApplicationContext(),
					HttpResultBuilder.buildPublishErrorMessage(getBaseContext(),
							HttpResultBuilder.buildErrorResult(e)),
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onAuthorized(AccessToken accessToken) {
			publishWeibo(accessToken);
			attentionWeibo(accessToken);
		}
	};

	private void publishWeibo(AccessToken accessToken) {
		WeiboUtils.publish(getApplicationContext(), accessToken,
				new OnSuccessCallback() {

					@Override
					public void onCallback(HttpResult result) {
						// Each branch first requires a non-null result, so a null result falls
						// through to the final branch.
						if (result != null && result.result == 1) {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.weibo_publish_success),
									Toast.LENGTH_LONG).show();
						} else if (result != null && result.errorCode == 21327) {
							// EXPIRED_TOKEN
							WeiboUtils.removeLocalToken(getBaseContext());
							WeiboUtils.authorize(AboutActivity.this,
									publishListener);
						} else if (result != null && result.errorCode == 20506) {
							Toast.makeText(
									getApplicationContext(),
									HttpResultBuilder.buildPublishErrorMessage(
											getBaseContext(), result),
									Toast.LENGTH_LONG).show();
						} else if (result != null && result.errorCode == 20019) {
							// repeat
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.weibo_publish_error_repeat_content),
									Toast.LENGTH_LONG).show();
						} else {
							// Any other outcome, including a null result, removes the stored
							// token; the error message is logged only for a non-null result.
							WeiboUtils.removeLocalToken(getBaseContext());
							if (result != null) {
								Log.e(TAG, result.errorMessage);
							}
						}
					}
				}, getString(R.string.weibo_publish_message));

	}

	private void attentionWeibo(AccessToken accessToken) {
		WeiboUtils.attention(getApplicationContext(), accessToken,
				new OnSuccessCallback() {

					@Override
					public void onCallback(HttpResult result) {
						// Follow outcomes never show a toast: success and the already-followed
						// code both set WEIBO_ATTENTIONED, an expired token is only logged, and
						// reauthorization is left to publishWeibo, which gets the same token.
						if (result != null && result.result == 1) {
							Log.i(TAG,
									getString(R.string.weibo_attention_success));
							SettingTools.saveBoolean(getBaseContext(),
									WEIBO_ATTENTIONED, true);
						} else if (result != null && result.errorCode == 21327) {
							Log.e(TAG, "EXPIRED_TOKEN");
						} else if (result != null && result.errorCode == 20506) {
							// 已经在关注列表中
							SettingTools.saveBoolean(getBaseContext(),
									WEIBO_ATTENTIONED, true);
							Log.e(TAG,
									HttpResultBuilder.buildAttensionErrorMessage(getBaseContext(),
											result));
						} else if (result != null) {
							Log.e(TAG, result.errorMessage);
						}
					}

				});
	}

/**
 * Created with no Looper argument, so it runs on the thread that builds the activity. what 1 calls
 * autoUpdateVersion with this same handler, so later update messages come back here; what 2 shows
 * the no-network dialog; other values are ignored.
 */
private Handler updateVersionHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1: { // 验证应用是否更新
				VersionUpdateUtil.autoUpdateVersion(AboutActivity.this, updateVersionHandler);
			}
				break;
			case 2:
				Utility.getNetDialog(AboutActivity.this).show();
				break;

			}
		}
	};	
}
