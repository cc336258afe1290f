/*
 * Links a third-party sign-in, whose tokens and profile arrive as Intent extras, to a local
 * account, either from a typed account and password or through a one-key flow that sends an SMS
 * and polls for the resulting phone account. onCreate copies the extras into fields, and initViews
 * picks the visible layout and sets oneKey. onClick either validates the input and calls
 * startBinding(false) or starts startOneKeyAccountBindingProgress. That worker thread posts
 * MSG_STARTBINDING to MyHandler, which copies the returned username and password into the shared
 * fields and calls startBinding(true). startBinding runs the server call on a background thread,
 * shows error messages on the UI thread, and on success stores the user name and finishes;
 * mDeadFlag, set in onDestroy, stops late results from touching the UI.
 */
package com.lenovo.lsf.account;

import static com.lenovo.lsf.account.PsLoginActivity.getIdentifier;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lsf.account.view.AlertDialogBuilder;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * One onClick serves the OK button, the forget-password link and both bind-another views, telling
 * them apart by comparing the clicked view's id with ids looked up by name.
 */
public class AccountBindingActivity extends Activity implements
		OnClickListener {

	private static final String TAG = "AccountBindingActivity";
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; both dialogs offer a retry.
	 */
	private static final int DIALOG_LOGIN_FAILURE = 1;
	private static final int DIALOG_LOGIN_ONEKEYRESENDS = 11;
	private ImageView mPhoto;
	private MyHandler myHandler;

	private LinearLayout mAccountInputLinearLayout;
	private LinearLayout mAccountLinearLayout;
	private LinearLayout mErrorLinearLayout;
	private LinearLayout mBindingAnotherLayout;

	private TextView mError;
	private TextView accountBindingWelcome;
	private TextView mBinging_account_description;
	private TextView mBinging_account_name;
	private TextView mBinging_account_input_description;
	private TextView mBingingAcitivities;
	private TextView mBingingAcitivitiesDetails;
	private TextView mBindingAnother;
	private TextView mBindingForgetpwd;

	private EditText mAccountEdit;
	private EditText mPasswordEdit;

	private String appkey;
	private String accesstoken;
	private String refreshtoken;
	private String username;
	private String password;
	private String oauthversion;
	private String screenname;
	private String tid;
	private String thirdName;
	private String thirdDes;
	private String existed;
	private String profileimageurl;
	private String acitivities;
	/**
	 * When present, this replaces screenname in the welcome text.
	 */
	private String revealScreenname;
	
	private SmsReceiver receiver;
	private ToolUtil.OneKeyInfo oneKeyInfo;
	/**
	 * Set in onDestroy and checked by worker-thread callbacks before they touch dialogs or views.
	 */
	private boolean mDeadFlag = false;
	/**
	 * Static, so every instance shares it and each onCreate overwrites it; when null, a successful
	 * binding finishes without the getStData call.
	 */
	private static String rid = null;
	/**
	 * Chooses what the OK button does: true starts the SMS one-key flow, false validates the typed
	 * account and password.
	 */
	private boolean oneKey = false;
	/**
	 * Written by MyHandler on the main thread when the 90 second timeout fires, and read by the
	 * one-key polling loop to know when to stop.
	 */
	private boolean isTimeout = false;
	/**
	 * Set by the one-key worker from the server's password flag; when false, a successful binding
	 * also stores the one-key password under "onkey".
	 */
	private boolean isPasswordSet = true;

	private final int MSG_TIMEOUT = 1;
	private final int MSG_STARTBINDING = 2;

	private String url1 = "http://photos-a.example/uploads/avatar1.jpg";
	private String url2 = "http://photos-b.example/uploads/avatar2.jpg";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(PsLoginActivity.getIdentifier(this, "layout",
				"account_binding"));
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				PsLoginActivity.getIdentifier(this, "layout", "title"));
		Log.d(TAG, "onCreate");
		Intent i = this.getIntent();
		appkey = i.getStringExtra("appkey");
		accesstoken = i.getStringExtra("accesstoken");
		refreshtoken = i.getStringExtra("refreshtoken");
		oauthversion = i.getStringExtra("oauthversion");
		screenname = i.getStringExtra("screenname");
		tid = i.getStringExtra("tid");
		username = i.getStringExtra("email");
		thirdName = i.getStringExtra("name");
		thirdDes = i.getStringExtra("thirddesc");
		existed = i.getStringExtra("existed");
		profileimageurl = i.getStringExtra("profileimageurl");
		acitivities = i.getStringExtra("otherInfo");
		revealScreenname = i.getStringExtra("reveal_ScreenName");
		// Overwrites the static rid, so the latest activity's value is the one every instance
		// sees.
		rid = i.getStringExtra("rid");
		// Created here on the main thread, so its messages are handled on the UI thread.
		myHandler = new MyHandler();
		initViews();
		// The avatar is fetched off the main thread only when a URL was supplied; otherwise the
		// layout's default image stays.
		if (profileimageurl != null) {
			new GetPhotoTask().execute(profileimageurl);
		}

	}

	/**
	 * Reads the first response header, which is the status line, and only logs it when it lacks
	 * "200"; decoding is still attempted, and any exception leaves the result null.
	 */
	private static Bitmap getImage(String Url) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(Url);
			URLConnection conn = url.openConnection();
			String code = conn.getHeaderField(0);
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).disconnect();
			}
			if (code != null && code.indexOf("200") < 0) {

				Log.d(TAG, "getPhoto error：" + code);
			}
			InputStream is = url.openStream();
			try {
				bitmap = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {

			Log.d(TAG, "getImage  error");
		}
		return bitmap;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// setParam is called again before each tracking call throughout this class.
		AnalyticsTracker.getInstance().setParam(5,
				"SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
		AnalyticsTracker.getInstance().trackResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsTracker.getInstance().setParam(5,
				"SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
		AnalyticsTracker.getInstance().trackPause(this);
	}

	@Override
	protected void onDestroy() {
		// Set before the receiver is removed so that worker-thread callbacks still queued see the
		// activity as gone.
		mDeadFlag = true;
		unRegistSMSReceiver();
		super.onDestroy();
	}

	private void initViews() {

		mAccountLinearLayout = (LinearLayout) findViewById(getIdentifier(this,
				"id", "account_binding_layout"));
		mAccountInputLinearLayout = (LinearLayout) findViewById(getIdentifier(
				this, "id", "account_binging_input_layout"));
		mBindingAnotherLayout = (LinearLayout) findViewById(getIdentifier(this,
				"id", "binding_another_layout"));
		mBindingAnotherLayout.setOnClickListener(AccountBindingActivity.this);


		accountBindingWelcome = (TextView) findViewById(getIdentifier(this,
				"id", "binding_welcome"));
		mBinging_account_name = (TextView) findViewById(getIdentifier(this,
				"id", "binging_account_name"));
		mBinging_account_description = (TextView) findViewById(getIdentifier(
				this, "id", "account_binding_description"));
		mBinging_account_input_description = (TextView) findViewById(getIdentifier(
				this, "id", "account_binding_input_textview"));
		mBingingAcitivities = (TextView) findViewById(getIdentifier(this, "id",
				"binding_acitivities"));
		mBingingAcitivitiesDetails = (TextView) findViewById(getIdentifier(
				this, "id", "binding_acitivities_details"));
		mBindingAnother = (TextView) findViewById(getIdentifier(this, "id",
				"binding_another"));
		mBindingAnother.setOnClickListener(AccountBindingActivity.this);
		mBindingForgetpwd = (TextView) findViewById(getIdentifier(this, "id",
				"binding_text_forgetpwd"));
		mBindingForgetpwd.setOnClickListener(AccountBindingActivity.this);
		mAccountEdit = (EditText) findViewById(getIdentifier(this, "id",
				"account_binging_edit_account"));
		mPasswordEdit = (EditText) findViewById(getIdentifier(this, "id",
				"account_binging_edit_password"));

		
		// A non-null revealScreenname wins; otherwise screenname is shown, even if null.
		accountBindingWelcome.setText(revealScreenname == null ? screenname
				: revealScreenname);
		mPhoto = (ImageView) findViewById(getIdentifier(this, "id", "photo"));

		// With a ready SIM the screen offers one-key binding: it shows the phone-number label and
		// the bind-another link and hides the typed-input fields.
		if (PsLoginActivity.isSimReady(this)) {

			oneKey = true;
			mBindingAnotherLayout.setVisibility(View.VISIBLE);
			mAccountLinearLayout.setVisibility(View.VISIBLE);
			mAccountInputLinearLayout.setVisibility(View.GONE);
			mBinging_account_name.setText(getIdentifier(this, "string",
					"binding_account_phone_num"));
			String name;
			// A thirdName equal to the first checked value selects the first name string; any
			// other value, including null, falls back to the second.
			if (thirdName != null && thirdName.equals("qqsns")) {
				name = getString(getIdentifier(this, "string",
						"binding_account_name_qq"));
			} else {
				name = getString(getIdentifier(this, "string",
						"binding_account_name_sina"));
			}
			mBinging_account_description.setText(getResources().getString(
					getIdentifier(this, "string",
							"account_binding_description"), name));

		} else {
			// username comes from the "email" extra. An existed value of "0" shows the account
			// read-only with the bind-another link. Any other value pre-fills and locks the
			// account field, so only the password is typed.
			if (username != null) {
				if (existed != null && existed.equals("0")) {
					mAccountLinearLayout.setVisibility(View.VISIBLE);
					mBindingAnotherLayout.setVisibility(View.VISIBLE);
					mAccountInputLinearLayout.setVisibility(View.GONE);
					mBinging_account_name.setText(username);
				} else {
					mAccountLinearLayout.setVisibility(View.GONE);
					mBindingAnotherLayout.setVisibility(View.GONE);
					mAccountEdit.setText(username);
					mAccountEdit.setEnabled(false);
					String name;
					if (thirdName != null && thirdName.equals("qqsns")) {
						name = getString(getIdentifier(this, "string",
								"binding_account_name_qq"));
					} else {
						name = getString(getIdentifier(this, "string",
								"binding_account_name_sina"));
					}
					mBinging_account_description.setText(getResources()
							.getString(getIdentifier(this, "string",
									"account_binding_description"), name));
					mBinging_account_input_description.setText(getResources()
							.getString(
									getIdentifier(this, "string",
											"account_binding_exists_account_description"),
									name));
				}

			} else {
				mAccountInputLinearLayout.setVisibility(View.VISIBLE);
				mAccountLinearLayout.setVisibility(View.GONE);
				mBindingAnotherLayout.setVisibility(View.GONE);
			}
			oneKey = false;

		}

		mErrorLinearLayout = (LinearLayout) findViewById(getIdentifier(this,
				"id", "layout_error"));
		mError = (TextView) findViewById(getIdentifier(this, "id",
				"text_error"));
		// The error text is taken out of its layout at start, so the error area stays empty until
		// showErrorMessage adds it back.
		mErrorLinearLayout.removeView(mError);

		Button ok = (Button) findViewById(getIdentifier(this, "id",
				"account_binding_ok"));
		ok.setOnClickListener(AccountBindingActivity.this);

	}

	/**
	 * The view is removed before it is added because addView throws if the child already has a
	 * parent; this also makes repeated calls safe.
	 */
	private void showErrorMessage(String message) {
		mErrorLinearLayout.removeView(mError);
		mError.setText(message);
		mErrorLinearLayout.addView(mError);
	}

	private void showErrorMessage(int resid) {
		mErrorLinearLayout.removeView(mError);
		mError.setText(resid);
		mErrorLinearLayout.addView(mError);
	}

	private void hideErrorMessage() {
		mErrorLinearLayout.removeView(mError);
	}

	@Override
	public void onClick(View v) {
		int v_ID = v.getId();
		if (v_ID == getIdentifier(AccountBindingActivity.this, "id",
				"account_binding_ok")) {
			if (oneKey) {
				// In airplane mode the SMS cannot be sent, so only a toast is shown and nothing
				// starts.
				if(PsLoginActivity.isAirplaneModeOn(AccountBindingActivity.this)){
		    		Toast.makeText(this, getIdentifier(this,"string","onekey_airplanemode") ,Toast.LENGTH_LONG).show();
				}else{
				AnalyticsTracker.getInstance().setParam(5,
						"SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
				if (thirdName != null && thirdName.equals("qqsns")) {
					AnalyticsTracker.getInstance().trackEvent("lenovoid_login",
							"clk_login_qq_bind_phone_onekey", null, 0);
				} else if (thirdName != null && thirdName.equals("sina")) {
					AnalyticsTracker.getInstance().trackEvent("lenovoid_login",
							"clk_login_sina_bind_phone_onekey", null, 0);
				}
				startOneKeyAccountBindingProgress();
				}
			} else {

				// Checks run in this order and stop at the first failure: empty account, empty
				// password, an account with neither "@" nor exactly 11 characters, and a password
				// outside 4 to 20 characters. For example "12345678901" passes the format check,
				// while "abc" fails it.
				username = mAccountEdit.getText().toString();
				password = mPasswordEdit.getText().toString();
				Log.d(TAG, ("username === " + username));
				if (username.length() == 0) {
					showErrorMessage(getIdentifier(this, "string",
							"lenovouser_login_error5"));
					mAccountEdit.requestFocus();
				} else if (password.length() == 0) {
					showErrorMessage(getIdentifier(this, "string",
							"lenovouser_login_error4"));
					mPasswordEdit.requestFocus();
				} else if (!(username.contains("@") || username.length() == 11)) {
					showErrorMessage(getIdentifier(this, "string",
							"lenovouser_login_error7"));
					mAccountEdit.requestFocus();
				} else if (password.length() < 4 || password.length() > 20) {
					showErrorMessage(getIdentifier(this, "string",
							"lenovouser_register_error3"));
					mPasswordEdit.requestFocus();
				} else {
					startBinding(false);
				}
			}
		} else if (v_ID == getIdentifier(AccountBindingActivity.this, "id",
				"binding_text_forgetpwd")) {
			// The typed account and the isBinding flag go to the reset screen; the username it
			// returns is applied in onActivityResult.
			Intent forgetPwdIntent = new Intent(AccountBindingActivity.this,
					ForgetPasswordActivity.class);
			forgetPwdIntent.putExtra("username", mAccountEdit.getText()
					.toString());
			forgetPwdIntent.putExtra("isBinding", true);
			startActivityForResult(forgetPwdIntent, 0);
		} else if (v_ID == getIdentifier(AccountBindingActivity.this, "id",
				"binding_another")) {
			// Switches to typed-account mode and clears both fields; isBindAnother lets Back
			// restore the one-key view.
			hideErrorMessage();
			mAccountInputLinearLayout.setVisibility(View.VISIBLE);
			mAccountLinearLayout.setVisibility(View.GONE);
			mBindingAnotherLayout.setVisibility(View.GONE);
			mAccountEdit.setText("");
			mPasswordEdit.setText("");
			oneKey = false;
			isBindAnother = true;
		}
	}

	/**
	 * Loads the avatar in the background; a null bitmap from getImage leaves the current image in
	 * place.
	 */
	private class GetPhotoTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			Log.d(TAG, "doInBackground");
			String url = params[0];
			Bitmap bitmap = getImage(url);
			return bitmap;

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			Log.d(TAG, ("onPostExecute : result === " + result));
			if (result != null) {
				mPhoto.setImageBitmap(result);
			}
		}
	}

	/**
	 * Any earlier receiver is removed first, so at most one is registered. The action string must
	 * match the one SmsReceiver checks.
	 */
	private void registSMSReceiver() {
		unRegistSMSReceiver();
		receiver = new SmsReceiver();
		IntentFilter filter = new IntentFilter("SMS_SEND_ACTIOIN");
		registerReceiver(receiver, filter);
	}

	/**
	 * unregist SmsReceiver
	 */
	private void unRegistSMSReceiver() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * True only while the bind-another input view is showing; onBackPressed uses it to return to
	 * the previous view instead of leaving.
	 */
	private boolean isBindAnother = false;
	/**
	 * Any request code is accepted. A RESULT_OK reply carrying a username replaces the account
	 * field, clears the password and puts the cursor at the end.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			String myusername = data.getStringExtra("username");
			if (myusername != null) {
				mPasswordEdit.setText("");
				mAccountEdit.setText(myusername);
				mAccountEdit.setSelection(myusername.length());
				hideErrorMessage();
			}
		}
	}

	public void onBackPressed() {
		if (isBindAnother) {
			hideErrorMessage();
			mAccountInputLinearLayout.setVisibility(View.GONE);
			mAccountLinearLayout.setVisibility(View.VISIBLE);
			mBindingAnotherLayout.setVisibility(View.VISIBLE);
			// oneKey is recomputed from the current SIM state rather than restored, so a SIM that
			// is no longer ready leaves manual mode active behind the one-key layout.
			oneKey = PsLoginActivity.isSimReady(this);
			isBindAnother = false;
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_LOGIN_FAILURE) {
			String message = getString(getIdentifier(AccountBindingActivity.this, "string",
					"lenovouser_login_networkfailure"));
			dialog = new AlertDialogBuilder(this)
					.setTitle(
							getIdentifier(AccountBindingActivity.this, "string",
									"lenovouser_login_failure")).setMessage(message)
					.setPositiveButton(
							getIdentifier(AccountBindingActivity.this,"string", "lenovouser_btn_retry"),
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Retries with the current oneKey and the username and
									// password already held in the fields.
									startBinding(oneKey);
								}
							}).setNegativeButton(
							getIdentifier(AccountBindingActivity.this,"string", "lenovouser_btn_cancel"),
							null).create();
		} else if (id == DIALOG_LOGIN_ONEKEYRESENDS) {
			String message = getString(getIdentifier(AccountBindingActivity.this, "string",
					"lenovouser_register_sendfailure1"));
			dialog = new AlertDialogBuilder(this)
					.setTitle(
							getIdentifier(AccountBindingActivity.this, "string",
									"lenovouser_onekey_error_titlt"))
					.setMessage(message)
					.setPositiveButton(
							getIdentifier(AccountBindingActivity.this,"string", "lenovouser_btn_retry"),
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Restarts the whole one-key flow, including fetching new SMS
									// data.
									startOneKeyAccountBindingProgress();
								}
							}).setNegativeButton(
							getIdentifier(AccountBindingActivity.this,"string", "lenovouser_btn_cancel"),
							null).create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For manual binding a click event is logged first. The progress dialog is shown on the
	 * caller's thread, and the blocking server call runs on a new thread.
	 */
	private void startBinding(final boolean onekey) {
		
		if(!onekey){
			if (thirdName != null && thirdName.equals("qqsns")) {
				AnalyticsTracker.getInstance().trackEvent(
						"lenovoid_login", PsLoginActivity.isEmaiName(username)?"clk_login_qq_bind_email":"clk_login_qq_bind_phone", username, 0);
			} else if (thirdName != null && thirdName.equals("sina")) {
				AnalyticsTracker.getInstance().trackEvent(
						"lenovoid_login", PsLoginActivity.isEmaiName(username)?"clk_login_sina_bind_email":"clk_login_sina_bind_phone", username, 0);
				}	
		}
		
		String msg = this.getResources().getString(getIdentifier(this, "string", "account_binding_progress_description"));
		final ProgressDialog progressDialog = new ProgressDialog(this);
		PsLoginActivity.showDialog(this, progressDialog,msg);
		// Made here on the UI thread so the worker thread only needs to set its text and show it.
		final Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		new Thread() {
			@Override
			public void run() {
				final String data = PsUserServerToolkitL.bindingThirdPartyAccount(AccountBindingActivity.this,
						rid, username, password, appkey, accesstoken,
						refreshtoken, oauthversion, screenname, tid,
						thirdName, thirdDes, onekey);
				Log.d(TAG, "HHHHHHHHHHHHH startBinding  result = " + data);
				// A reply starting with "USS" in any case is an error code; any other reply counts
				// as success.
				if (data.substring(0, 3).equalsIgnoreCase("USS")) {
					setDataAnalytics(onekey, false, thirdName, data, username);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!mDeadFlag) {
								// Known codes become inline errors or toasts, and some also move
								// focus to the field involved; any unlisted code opens the retry
								// dialog.
								if (data.equalsIgnoreCase("USS-0100")) {
									showErrorMessage(getIdentifier(AccountBindingActivity.this,
											"string", "lenovouser_login_error7"));
									mAccountEdit.requestFocus();
								} else if (data
										.equalsIgnoreCase("USS-0101")) {
									showErrorMessage(getIdentifier(AccountBindingActivity.this,
											"string", "lenovouser_login_error2"));
									mPasswordEdit.requestFocus();
								} else if (data
										.equalsIgnoreCase("USS-0103")) {
									showErrorMessage(getIdentifier(AccountBindingActivity.this,
											"string", "lenovouser_login_error1"));
									mAccountEdit.requestFocus();
								} else if (data
										.equalsIgnoreCase("USS-0151")) {
									showErrorMessage(getIdentifier(AccountBindingActivity.this,
											"string", "lenovouser_login_error6"));
								} else if (data.equalsIgnoreCase("USS-0111")) {
									showErrorMessage(getIdentifier(AccountBindingActivity.this,
											"string", "lenovouser_login_error8"));
								} else if (data
										.equalsIgnoreCase("USS-0105")) {
									showErrorMessage(getIdentifier(AccountBindingActivity.this,
											"string", "lenovouser_login_error3"));
								} else if (data.equalsIgnoreCase("USS-0110")) {
									Toast.makeText(
											AccountBindingActivity.this,
											AccountBindingActivity.this
													.getResources()
													.getString(
															getIdentifier(
																	AccountBindingActivity.this,
																	"string", "lenovouser_onekey_imeiinvalid")),
											Toast.LENGTH_SHORT).show();
								} else if (data.equalsIgnoreCase("USS-0999")) {
									Toast.makeText(
											AccountBindingActivity.this,
											AccountBindingActivity.this
													.getResources()
													.getString(
															getIdentifier(
																	AccountBindingActivity.this,
																	"string", "psauthen_text20")),
											Toast.LENGTH_SHORT).show();
								} else if (data
										.equalsIgnoreCase("USS-0193")) {
									showErrorMessage(getIdentifier(AccountBindingActivity.this,
											"string", "account_binding_error"));
								} else if (data
										.equalsIgnoreCase("USS-0194")) {
									showErrorMessage(getIdentifier(AccountBindingActivity.this,
											"string", "account_has_binding_antheor"));
								} else if (data
										.equalsIgnoreCase("USS-0195")) {
									showErrorMessage(getIdentifier(AccountBindingActivity.this,
											"string",
											"thirdaccount_has_binding_antheor_lenovoid"));
								} else {
									showDialog(DIALOG_LOGIN_FAILURE);
								}
								// The progress dialog is dismissed only after the message is set,
								// and only while the activity is alive.
								if (progressDialog != null
										&& progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}
						}
					});

					if (!mDeadFlag && progressDialog != null
							&& progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} else {
					// Success path: a one-key account whose password the server reports as unset
					// gets the one-key password stored locally.
					setDataAnalytics(onekey, true, thirdName, null, username);
					if(!isPasswordSet)
						PsPushUserData.setValue(AccountBindingActivity.this,
							"LenovoUser", "onkey",
								password);
					// With rid set, getStData is called. An error reply drops its first five
					// characters before lookup, so "USS-0100" becomes "100" for PsErrorInfo, and
					// the activity stays open.
					if (rid != null) {
						String st = PsUserServerToolkitL.getStData(
								AccountBindingActivity.this, rid);
						if (!mDeadFlag && progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						if (st.substring(0, 3).equalsIgnoreCase("USS")) {
							String mErrorString = PsErrorInfo.getErrorString(
									AccountBindingActivity.this,
									st.substring(5));
							toast.setText(mErrorString);
							toast.show();
						} else {
							// The bound user name is cached under DataCache/UserName before the
							// activity closes.
							PsPushUserData.setValue(AccountBindingActivity.this,
									"DataCache", "UserName",
									username);
							AccountBindingActivity.this.finish();
						}
					} else {
						// Without rid the binding counts as complete: a toast is shown, the name
						// is cached and the activity finishes.
						if (!mDeadFlag && progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						toast.setText(getIdentifier(AccountBindingActivity.this, "string", "lenovouser_login_text7"));
						toast.show();
						PsPushUserData.setValue(AccountBindingActivity.this,
								"DataCache", "UserName",
								username);
						AccountBindingActivity.this.finish();
					}
				}

			}
		}.start();

	}

	/**
	 * Guarded by the same airplane-mode check as onClick, because the retry dialog calls this
	 * method directly.
	 */
	private void startOneKeyAccountBindingProgress() {
		if(PsLoginActivity.isAirplaneModeOn(AccountBindingActivity.this)){
    		Toast.makeText(this, getIdentifier(this,"string","onekey_airplanemode") ,Toast.LENGTH_LONG).show();
		}else{
		final ProgressDialog processDialog = new ProgressDialog(
				AccountBindingActivity.this);
		PsLoginActivity.showDialog(this, processDialog,getString(getIdentifier(this,"string","login_string_sendrequest")));
		new Thread() {
			@Override
			public void run() {
				try {
					oneKeyInfo = ToolUtil.getOneKeyRegisterDataNew(getApplicationContext());
					// An empty send body or an empty number list means the one-key data could not
					// be fetched; the failure is logged to analytics, and either error branch
					// shows the resend dialog.
					if ((oneKeyInfo.getSendBody().equals(""))
							|| (oneKeyInfo.getNumberSendList().size() <= 0)) {

						String errorMsg = oneKeyInfo.getErrorMessage();
						Log.d(TAG, "One Key Login: get key value from server error!--"
								+ errorMsg);
						setDataAnalytics(true, false, thirdName, errorMsg, null);
						if ("USS-0190".equals(errorMsg)) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (processDialog != null
											&& processDialog.isShowing()) {
										processDialog.dismiss();
									}
									showDialog(DIALOG_LOGIN_ONEKEYRESENDS);
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (processDialog != null
											&& processDialog.isShowing()) {
										processDialog.dismiss();
									}
									showDialog(DIALOG_LOGIN_ONEKEYRESENDS);
								}
							});
						}
						return;
					}
					// The receiver is registered before sending so that the send result broadcast
					// can trigger the resend in SmsReceiver.
					registSMSReceiver();
					ToolUtil.sendMessage(AccountBindingActivity.this,
							oneKeyInfo.getSendBody(),
							oneKeyInfo.getNumberSendList());
					// Posts MSG_TIMEOUT after 90000 ms, which is 90 seconds; MyHandler then sets
					// isTimeout, which ends the loop below.
					myHandler
							.sendEmptyMessageDelayed(MSG_TIMEOUT,
									90000L);
					isTimeout = false;
					// Polls once a second. "USS-0-1" and status -1 mean keep waiting; every other
					// reply is handled once and then the thread returns.
					while (!isTimeout) {
						sleep(1 * 1000);
						String data = ToolUtil
								.getOneKeyRegisterResultNew(
										getApplicationContext(),
										ToolUtil.oneKeyInfo.getQueryMessage());
						if (data.startsWith("USS-0")) {
							Log.i(TAG, "Uss Exception");
							if ("USS-0-1".equals(data)) {
								continue;
							} else {
								setDataAnalytics(true, false, thirdName, data, null);
								if (processDialog != null
										&& processDialog.isShowing()) {
									processDialog.dismiss();
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showDialog(DIALOG_LOGIN_ONEKEYRESENDS);

									}
								});
							}
						} else {
							// A non-error reply is split on ":". Field 0 is the account, field 2
							// the status and field 3 the password flag; for "name:x:1:0" the
							// status is 1 and isPasswordSet becomes false. A non-numeric status
							// throws and ends in the catch below.
							int status = Integer.valueOf(data.split(":")[2]);
							switch (status) {
							case 0:
							case 1:
							case 2:
								if (processDialog != null
										&& processDialog.isShowing()) {
									processDialog.dismiss();
								}
								// The bundle hands the account and password to MyHandler, which
								// starts the binding on the UI thread.
								Message msg = myHandler.obtainMessage();
								Bundle b = new Bundle();
								b.putCharSequence("username", data.split(":")[0]);
								b.putCharSequence("password", oneKeyInfo.getPassword());
								if(data.split(":")[3]!=null&&data.split(":")[3].equalsIgnoreCase("0")){
									b.putCharSequence("isPasswordSet", "false");
									isPasswordSet = false;
									}else {
										b.putCharSequence("isPasswordSet", "true");
										isPasswordSet = true;
									}
								msg.setData(b);
								msg.what = MSG_STARTBINDING;
								myHandler.sendMessage(msg);
								oneKeyInfo = null;
								break;
							case -1:
								Log.d(TAG, "retry 1s later");
								continue;
							case -2:
								if (processDialog != null
										&& processDialog.isShowing()) {
									processDialog.dismiss();
								}
								Log.d(TAG, "register progress at server failed");
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showDialog(DIALOG_LOGIN_ONEKEYRESENDS);
									}
								});
								break;
							default:
								break;
							}
						}
						// Reached after any final outcome, so the pending timeout is cancelled and
						// cannot show its message later.
						myHandler.removeMessages(MSG_TIMEOUT);
						Log.d(TAG, "getOneKeyRegisterResult=" + data);
						return;
					}
					// Reached only when the timeout ended the loop.
					if (processDialog != null && processDialog.isShowing()) {
						processDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!mDeadFlag) {
								if (processDialog != null
										&& processDialog.isShowing()) {
									processDialog.dismiss();
								}
								showDialog(DIALOG_LOGIN_ONEKEYRESENDS);
							}
						}
					});
				}
			}
		}.start();
		}
	}
	
	

	/**
	 * Runs on the main thread. MSG_TIMEOUT stops the polling loop and shows the time-out error;
	 * MSG_STARTBINDING copies the one-key result into the fields and starts the binding.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TIMEOUT:
				AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN","YOUR_ANALYTICS_TOKEN");
				AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_onekey_query_sms_timeout", null, 0);
				isTimeout = true;
				showErrorMessage(getResources().getString(getIdentifier(AccountBindingActivity.this, "string", "register_time_out")));
				break;
			case MSG_STARTBINDING:
				Bundle b = msg.getData();
				username = b.getString("username");
				password = b.getString("password");
				String isPasswordSet1 = b.getString("isPasswordSet");
				Log.d(TAG, "username "+ username+" isPasswordSet "+isPasswordSet1);
				// The returned account is written to system settings under this key before the
				// binding starts.
				Settings.System.putString(getContentResolver(), "lenovo_phone_number_tag", username);
				startBinding(true);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Receives the send result for the one-key SMS. A result code other than RESULT_OK retries
	 * through ToolUtil.sendMSimSms with the current oneKeyInfo, and the receiver unregisters
	 * itself after the first matching broadcast.
	 */
	public class SmsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((context == null) || (intent == null))
				return;
			int retCode = getResultCode();
			Log.d(TAG, "send msg to SmsService retCode = " + retCode);
			if ("SMS_SEND_ACTIOIN".equals(intent.getAction())) {
				// When getResultCode equals Activity.RESULT_OK
				// means SMS send success,
				if (Activity.RESULT_OK != retCode) {
					// when SMS send failed, retry send with backup
					// method(mSIMx)
					Log.d(TAG, "send msg to SmsService failed(error is !" + retCode + ")");
					ToolUtil.sendMSimSms(AccountBindingActivity.this,
							oneKeyInfo);
				} else {
					Log.d(TAG, "send msg to SmsService success!");
				}
				unRegistSMSReceiver();
			}
		}
	}

	/**
	 * status true records a success event, false a failure event plus a second event whose
	 * category adds the flow name and whose action adds errorMsg. onekey chooses the one-key
	 * events; otherwise isEmaiName chooses email or phone events. A thirdName matching neither
	 * checked value records nothing.
	 */
	private void setDataAnalytics(boolean onekey, boolean status, String thirdName, String errorMsg, String username){
		
		if(status){
			if(onekey){
				AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN","YOUR_ANALYTICS_TOKEN");
				 if(thirdName != null && thirdName.equals("qqsns")){
					 AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_qq_bind_phone_onekey_r_s", username, 0); 
				 }
				 else if(thirdName != null && thirdName.equals("sina")){
					 AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_sina_bind_phone_onekey_r_s", username, 0);
				}
			}
			else{
				 AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN","YOUR_ANALYTICS_TOKEN");
				 if(thirdName != null && thirdName.equals("qqsns")){
					 AnalyticsTracker.getInstance().trackEvent("lenovoid_login", PsLoginActivity.isEmaiName(username)?"clk_login_qq_bind_email_r_s":"clk_login_qq_bind_phone_r_s", username, 0); 
				 }
				 else if(thirdName != null && thirdName.equals("sina")){
					 AnalyticsTracker.getInstance().trackEvent("lenovoid_login", PsLoginActivity.isEmaiName(username)?"clk_login_sina_bind_email_r_s":"clk_login_sina_bind_phone_r_s", username, 0);
						}
			}
		}else{
			if (onekey) {
				if (thirdName != null && thirdName.equals("qqsns")) {
					AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN","YOUR_ANALYTICS_TOKEN");
					AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_qq_bind_phone_onekey_r_f", null, 0);
					AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN","YOUR_ANALYTICS_TOKEN");
					AnalyticsTracker.getInstance().trackEvent("lenovoid_"+"clk_login_qq_bind_phone_onekey_r_f", "error_"+errorMsg, username, 0);
				} else if (thirdName != null && thirdName.equals("sina")) {
					AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN","YOUR_ANALYTICS_TOKEN");
					AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_sina_bind_phone_onekey_r_f", null, 0);
					AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN","YOUR_ANALYTICS_TOKEN");
					AnalyticsTracker.getInstance().trackEvent("lenovoid_"+"clk_login_sina_bind_phone_onekey_r_f", "error_"+errorMsg, username, 0);
				}
			}else {
				 if(thirdName != null && thirdName.equals("qqsns")){
					 AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN","YOUR_ANALYTICS_TOKEN");
			     AnalyticsTracker.getInstance().trackEvent("lenovoid_login", PsLoginActivity.isEmaiName(username)?"clk_login_qq_bind_email_r_f":"clk_login_qq_bind_phone_r_f", username, 0); 	 
					 AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN","YOUR_ANALYTICS_TOKEN");
			     AnalyticsTracker.getInstance().trackEvent("lenovoid_"+(PsLoginActivity.isEmaiName(username)?"clk_login_qq_bind_email_r_f":"clk_login_qq_bind_phone_r_f"), "error_"+errorMsg, username, 0); 	 
				 }
				 else if(thirdName != null && thirdName.equals("sina")){
						AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN","YOUR_ANALYTICS_TOKEN");
					 AnalyticsTracker.getInstance().trackEvent("lenovoid_login", PsLoginActivity.isEmaiName(username)?"clk_login_sina_bind_email_r_f":"clk_login_sina_bind_phone_r_f", username, 0);
					 AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN","YOUR_ANALYTICS_TOKEN");
					 AnalyticsTracker.getInstance().trackEvent("lenovoid_"+(PsLoginActivity.isEmaiName(username)?"clk_login_sina_bind_email_r_f":"clk_login_sina_bind_phone_r_f"), "error_"+errorMsg, username, 0);
					}
			}
		}
		
			
				
	}
	
}
