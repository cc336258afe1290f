/*
 * Reads the stored login flag, account type and user name, and obtains ST tickets for a rid
 * through PsUserServerToolkitL, either on the caller's thread or on a new thread that reports
 * through OnAuthenListener. When the asynchronous path finds no login, it shows a login dialog
 * whose OK button logs in and then requests the ticket. Every ticket or login reply is classified
 * by its first three characters: a reply starting with "USS" in any case is an error, and its code
 * runs from index 5 on. That code is kept in the static mErrorCode and turned into localized text
 * by setErrorString, and both are read back through getLastError and getLastErrorString.
 */
package com.lenovo.leos.uss.push;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

import java.io.InputStreamReader;

public class PsAuthenServiceL {

	/**
	 * Code of the most recent operation: "" after success, "cancel" after the login dialog is
	 * backed out of, or the code cut from a "USS" reply; static, so every caller and thread writes
	 * the same value.
	 */
	private static String mErrorCode = null;
	/**
	 * Localized text for mErrorCode, set by setErrorString or directly on cancel; verifyUserPasswd
	 * updates only the code, so this keeps the text of the operation before it.
	 */
	private static String mErrorString = null;

	/**
	 * Lenovo用户登录状态：未登录
	 */
	public static final int LENOVOUSER_OFFLINE = 1;

	/**
	 * Lenovo用户登录状态：已登录
	 */
	public static final int LENOVOUSER_ONLINE = 2;

	/**
	 * Lenovo用户登录账户：电子邮箱
	 */
	public static final String ACCOUNT_EMAIL = "email";

	/**
	 * Lenovo用户登录账户：手机
	 */
	public static final String ACCOUNT_MSISDN = "msisdn";

	private static final String TAG = " PsAuthenServiceL ";

	/**
	 * 获取当前 Lenovo 用户的登录状态。
	 * 
	 * @param context
	 * 
	 * @return 返回当前登录状态，返回值只有 LENOVOUSER_ONLINE 和 LENOVOUSER_OFFLINE 两种。
	 * 
	 * @see 关于返回值请参照本类里定义的常量。
	 */
	public static int getStatus(Context context) {
		String isLogon = PsPushUserData.getValue(context, "LenovoUser", "IsLogon");
		Log.i(TAG, "isLogon: " + isLogon);
		// The flag is stored as text: null or a value parsing to 0 means offline, and any other
		// integer, such as "1", means online.
		if (isLogon == null || Integer.valueOf(isLogon) == 0)
			return LENOVOUSER_OFFLINE;
		else
			return LENOVOUSER_ONLINE;
	}

	/**
	 * 获取当前 Lenovo 用户的账户类型。
	 * 
	 * @param context
	 * 
	 * @return 返回当前登录账户类型，如 ACCOUNT_EMAIL 或 ACCOUNT_MSISDN。
	 * 
	 * @see 关于返回值请参照本类里定义的常量。
	 */
	public static String getType(Context context) {
		// Returned as stored; it is not checked against ACCOUNT_EMAIL or ACCOUNT_MSISDN here.
		String datatype = PsPushUserData.getValue(context, "LenovoUser", "AccountType");
		return datatype;
	}

	/**
	 * 获取当前 Lenovo 用户的用户名。
	 * 
	 * @param context
	 * 
	 * @return 返回当前登录用户名。
	 */
	public static String getUserName(Context context) {
		// Reads the LenovoUser record, not the DataCache record that prefills the login dialog's
		// name field.
		String user = PsPushUserData.getValue(context, "LenovoUser", "UserName");
		return user;
	}

	/**
	 * 申请指定 rid 的 ST 授权鉴证。
	 * 
	 * @param context
	 * @param rid 指定要申请授权的 rid。
	 * 
	 * @return IDESP 返回的 ST 授权鉴证，如果失败则返回 null 值。
	 */
	public static String getStData(Context context, String rid) {
		String st = PsUserServerToolkitL.getStData(context, rid);
		// Failures come back in-band: a reply whose characters from index 5 on are "202" gives
		// code "202", and null is returned instead of the reply.
		if (st.substring(0, 3).equalsIgnoreCase("USS")) {
			mErrorCode = st.substring(5);
			setErrorString(context);
			st = null;
		} else {
			// Resetting to "" keeps getLastError from reporting an earlier failure; "" matches no
			// case in setErrorString, so the error text becomes error8 even on success.
			mErrorCode = "";
			setErrorString(context);
		}
		return st;
	}

	/**
	 * 申请指定 rid 的 ST 授权鉴证，但不会使用缓存。
	 * 
	 * @param context
	 * @param rid 指定要申请授权的 rid。
	 * @param force 是否不使用缓存。
	 * 
	 * @return IDESP 返回的 ST 授权鉴证，如果失败则返回 null 值。
	 */
	public static String getStData(Context context, String rid, boolean force) {
		String st;
		// force picks newStData over getStData; error handling is the same as in the two-argument
		// version.
		if (!force)
			st = PsUserServerToolkitL.getStData(context, rid);
		else
			st = PsUserServerToolkitL.newStData(context, rid);
		if (st.substring(0, 3).equalsIgnoreCase("USS")) {
			mErrorCode = st.substring(5);
			setErrorString(context);
			st = null;
		} else {
			mErrorCode = "";
			setErrorString(context);
		}
		return st;
	}

	/**
	 * Network results arrive on a worker thread, but the cancel, register and password-check
	 * results are delivered from dialog button handlers, so implementations cannot assume one
	 * thread.
	 */
	public interface OnAuthenListener {

		/**
		 * 开始异步授权后，完成授权后会回调此接口方法。
		 * 
		 * @param success 回调 ST 授权鉴证是否成功
		 * 
		 * @param st
		 *            <p>
		 *            <b>成功情况：</b> 此参数为有效的 ST 授权鉴证
		 *            </p>
		 *            <p>
		 *            <b>失败情况：</b> 此参数为以 USS 开头的错误信息，或者 cancel、none 等
		 *            </p>
		 */
		public void onFinished(boolean success, String st);
	}

	/**
	 * 开始异步授权申请指定 rid 的 ST 授权鉴证，如果还未登录，将弹出登录对话框。
	 * 
	 * @param context
	 * @param rid 指定要申请授权的 rid。
	 * 
	 * @see 关于返回值请参照 OnAuthenListener 定义。
	 */
	public static void getStData(final Context context, final String rid, final OnAuthenListener callback) {
		final Context fcontext = context;
		final String frid = rid;
		final OnAuthenListener fcallback = callback;

		String isLogon = PsPushUserData.getValue(context, "LenovoUser", "IsLogon");
		// Without a login the ticket is requested only after the dialog's login succeeds, inside
		// showLoginRegisterDialog.
		if (isLogon == null || Integer.valueOf(isLogon) == 0) {
			showLoginRegisterDialog(context, rid, callback);
		} else {
			// Unlike the synchronous version, a failure passes the raw "USS" reply to the callback
			// instead of null.
			new Thread() {

				@Override
				public void run() {
					String st = PsUserServerToolkitL.getStData(fcontext, frid);
					if (st.substring(0, 3).equalsIgnoreCase("USS")) {
						mErrorCode = st.substring(5);
						setErrorString(fcontext);
						fcallback.onFinished(false, st);
					} else {
						mErrorCode = "";
						setErrorString(fcontext);
						fcallback.onFinished(true, st);
					}
				}
			}.start();
		}
	}

	/**
	 * 开始异步授权申请指定 rid 的 ST 授权鉴证，如果还未登录，将弹出登录对话框。
	 * 
	 * @param context
	 * @param rid 指定要申请授权的 rid。
	 * @param callback 授权完成后的回调。
	 * @param force 是否不使用缓存。
	 * 
	 * @see 关于返回值请参照 OnAuthenListener 定义。
	 */
	public static void getStData(final Context context, final String rid, final OnAuthenListener callback, final boolean force) {
		final Context fcontext = context;
		final String frid = rid;
		final OnAuthenListener fcallback = callback;
		final boolean fforce = force;

		// Starting at "0" means a read that throws leaves the user treated as offline, so the
		// login dialog is shown.
		String isLogon = "0";
		try {
			isLogon = PsPushUserData.getValue(context, "LenovoUser", "IsLogon");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (isLogon == null || Integer.valueOf(isLogon) == 0) {
			showLoginRegisterDialog(context, rid, callback);
		} else {
			new Thread() {

				@Override
				public void run() {
					String st;
					if (!fforce)
						st = PsUserServerToolkitL.getStData(fcontext, frid);
					else
						st = PsUserServerToolkitL.newStData(fcontext, frid);
					if (st.substring(0, 3).equalsIgnoreCase("USS")) {
						mErrorCode = st.substring(5);
						setErrorString(fcontext);
						fcallback.onFinished(false, st);
					} else {
						mErrorCode = "";
						setErrorString(fcontext);
						fcallback.onFinished(true, st);
					}
				}
			}.start();
		}
	}

	/**
	 * Builds the login form in code: prompt, user name, password, a forgot-password button and a
	 * register button, stacked in a vertical layout inside a ScrollView.
	 */
	private static void showLoginRegisterDialog(final Context context, final String rid, final OnAuthenListener callback) {
		final Context fcontext = context;
		final String frid = rid;
		final OnAuthenListener fcallback = callback;

		LinearLayout cv = new LinearLayout(context);
		cv.setOrientation(LinearLayout.VERTICAL);
		// params spaces the headings, params1 the fields and the forgot-password button, and
		// params2 adds a bottom margin under the last button.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 20;
		params.rightMargin = 20;
		params.topMargin = 20;
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params1.leftMargin = 20;
		params1.rightMargin = 20;
		params1.topMargin = 15;
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.leftMargin = 20;
		params2.rightMargin = 20;
		params2.topMargin = 8;
		params2.bottomMargin = 15;

		TextView tv0 = new TextView(context);
		tv0.setText(R.string.lenovouser_psauthen_info);
		tv0.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		cv.addView(tv0, params);

		TextView tv1 = new TextView(context);
		tv1.setText(R.string.lenovouser_psauthen_text1);
		tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		cv.addView(tv1, params);

		final EditText UsernameEdit = new EditText(context);
		UsernameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		// Prefilled from the DataCache record, which can differ from the logged-in name that
		// getUserName reads.
		String name = PsPushUserData.getValue(context, "DataCache", "UserName");
		UsernameEdit.setText(name);
		cv.addView(UsernameEdit, params1);

		TextView tv2 = new TextView(context);
		tv2.setText(R.string.lenovouser_psauthen_text2);
		tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		cv.addView(tv2, params1);

		final EditText PasswdEdit = new EditText(context);
		PasswdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		PasswdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		cv.addView(PasswdEdit, params1);

		Button forget = new Button(context);
		forget.setText(R.string.lenovouser_psauthen_text6);
		forget.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Opens the forgot-password screen by explicit class name, passing whatever name
				// is typed at that moment.
				intent.setClassName("com.lenovo.leos.cloud.sync", "com.lenovo.leos.uss.pushsetting.PsForgetPasswdActivity");
				intent.putExtra("username", "" + UsernameEdit.getText().toString());
				fcontext.startActivity(intent);
			}
		});
		cv.addView(forget, params1);

		ScrollView sv = new ScrollView(context);
		// Backing out of the dialog reports the same "cancel" result and error9 text as the Cancel
		// button below.
		final AlertDialog loginDialog = new AlertDialog.Builder(context).setTitle(R.string.lenovouser_psauthen_text0).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mErrorCode = "cancel";
				mErrorString = fcontext.getString(R.string.lenovouser_psauthen_error9);
				fcallback.onFinished(false, "cancel");
			}
		}).setView(sv).setPositiveButton(R.string.lenovouser_psauthen_text3, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final ProgressDialog progress = new ProgressDialog(fcontext);
				String msg = fcontext.getString(R.string.lenovouser_psauthen_progress);
				progress.setMessage(msg);
				progress.setTitle("");
				progress.setIndeterminate(true);
				// Not cancelable, so the user waits until the worker thread dismisses it after
				// loginUser returns.
				progress.setCancelable(false);
				progress.show();

				// Field values are read here on the dialog's thread before the worker starts.
				final String username = UsernameEdit.getText().toString();
				final String passwd = PasswdEdit.getText().toString();

				new Thread() {

					@Override
					public void run() {
						String tgt = PsUserServerToolkitL.loginUser(fcontext, username, passwd);
						progress.dismiss();
						// A login error ends the flow with that error; only a successful login
						// goes on to request the ticket for frid, whose result is reported the
						// same way as in getStData.
						if (tgt.substring(0, 3).equalsIgnoreCase("USS")) {
							mErrorCode = tgt.substring(5);
							setErrorString(fcontext);
							fcallback.onFinished(false, tgt);
						} else {
							String st = PsUserServerToolkitL.getStData(fcontext, frid);
							if (st.substring(0, 3).equalsIgnoreCase("USS")) {
								mErrorCode = st.substring(5);
								setErrorString(fcontext);
								fcallback.onFinished(false, st);
							} else {
								mErrorCode = "";
								setErrorString(fcontext);
								fcallback.onFinished(true, st);
							}
						}
					}
				}.start();
			}
		}).setNegativeButton(R.string.lenovouser_psauthen_text5, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mErrorCode = "cancel";
				mErrorString = fcontext.getString(R.string.lenovouser_psauthen_error9);
				fcallback.onFinished(false, "cancel");
			}
		}).create();

		// Created after loginDialog so its handler can refer to that final local.
		Button register = new Button(context);
		register.setText(R.string.lenovouser_psauthen_text4);
		register.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder data = null;
				try {
					data = new StringBuilder(2048);
					char[] tmp = new char[2048];
					int numRead;
					PackageManager pm = fcontext.getPackageManager();
					// Reads the agreement text from the sync package's assets, for example
					// "license1_en-US.txt" when getLanguage returns "en-US", in 2048-character
					// chunks until read returns -1.
					InputStreamReader inputReader = new InputStreamReader(pm.getResourcesForApplication("com.lenovo.leos.cloud.sync").getAssets().open("license1_" + PsDeviceInfo.getLanguage(fcontext) + ".txt"));
					while ((numRead = inputReader.read(tmp)) >= 0) {
						data.append(tmp, 0, numRead);
					}
					if (inputReader != null) {
						inputReader.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// OK closes the login dialog, reports a "none" failure and opens the registration
				// screen; Cancel does nothing, leaving the login dialog in place.
				AlertDialog legalDialog = new AlertDialog.Builder(fcontext).setTitle(R.string.lenovouser_psauthen_registerlegalt).setCancelable(true).setMessage(data.toString()).setPositiveButton(R.string.lenovouser_psauthen_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (loginDialog != null) {
							loginDialog.dismiss();
							fcallback.onFinished(false, "none");
						}
						Intent intent = new Intent();
						intent.setClassName("com.lenovo.leos.cloud.sync", "com.lenovo.leos.uss.pushsetting.PsRegisterActivity");
						fcontext.startActivity(intent);
					}
				}).setNegativeButton(R.string.lenovouser_psauthen_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
				legalDialog.show();
			}
		});
		cv.addView(register, params2);

		sv.addView(cv);
		loginDialog.show();
	}

	/**
	 * 开始异步校验Lenovo用户密码，将弹出对话框。
	 * 
	 * @param context
	 * @param callback 校验完成后的回调。
	 * 
	 * @return 回调onfinished，true校验通过，false校验失败。
	 */
	public static void verifyUserPasswd(final Context context, final OnAuthenListener callback) {
		// Checks the typed password against the stored Password value locally, with no network
		// call, and reports true or false through the callback from the button handler.
		final Context fcontext = context;
		final OnAuthenListener fcallback = callback;

		LinearLayout cv = new LinearLayout(context);
		cv.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 10;
		params.rightMargin = 10;
		params.topMargin = 5;

		TextView tv1 = new TextView(context);
		tv1.setText(R.string.lenovouser_psauthen_text11);
		cv.addView(tv1, params);
		final String username = PsPushUserData.getValue(context, "LenovoUser", "UserName");
		TextView t = new TextView(context);
		t.setText(username);
		cv.addView(t, params);

		TextView tv2 = new TextView(context);
		tv2.setText(R.string.lenovouser_psauthen_text12);
		cv.addView(tv2, params);
		final EditText PasswdEdit = new EditText(context);
		PasswdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		PasswdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		cv.addView(PasswdEdit, params);

		Button forget = new Button(context);
		forget.setText(R.string.lenovouser_psauthen_text6);
		forget.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClassName("com.lenovo.leos.cloud.sync", "com.lenovo.leos.uss.pushsetting.PsForgetPasswdActivity");
				intent.putExtra("username", "" + username);
				fcontext.startActivity(intent);
			}
		});
		cv.addView(forget, params);

		// Not cancelable, so the dialog ends only through a button and the callback is always
		// called.
		new AlertDialog.Builder(context).setTitle(R.string.lenovouser_psauthen_text10).setCancelable(false).setView(cv).setPositiveButton(R.string.lenovouser_psauthen_text13, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String passwd = PasswdEdit.getText().toString();
				String oldpasswd = PsPushUserData.getValue(fcontext, "LenovoUser", "Password");
				// Exact, case-sensitive comparison; a wrong password reports false with "" as the
				// second argument, while Cancel passes "cancel".
				if (oldpasswd.equals(passwd)) {
					mErrorCode = "";
					fcallback.onFinished(true, "");
				} else {
					mErrorCode = "";
					fcallback.onFinished(false, "");
				}
			}
		}).setNegativeButton(R.string.lenovouser_psauthen_text14, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mErrorCode = "";
				fcallback.onFinished(false, "cancel");
			}
		}).create().show();
	}

	// 设置错误返回值
	private static void setErrorString(Context context) {
		// Matching ignores case; "100", "103" and "135" share error3, and "200", "", "cancel" and
		// any unlisted code fall to error8, while "202", for example, gives error2.
		if (mErrorCode.equalsIgnoreCase("-1")) {
			mErrorString = context.getString(R.string.lenovouser_psauthen_error1);
		} else if (mErrorCode.equalsIgnoreCase("101")) {
			mErrorString = context.getString(R.string.lenovouser_psauthen_error4);
		} else if (mErrorCode.equalsIgnoreCase("100") || mErrorCode.equalsIgnoreCase("103") || mErrorCode.equalsIgnoreCase("135")) {
			mErrorString = context.getString(R.string.lenovouser_psauthen_error3);
		} else if (mErrorCode.equalsIgnoreCase("105")) {
			mErrorString = context.getString(R.string.lenovouser_psauthen_error5);
		} else if (mErrorCode.equalsIgnoreCase("111")) {
			mErrorString = context.getString(R.string.lenovouser_psauthen_error6);
		} else if (mErrorCode.equalsIgnoreCase("151")) {
			mErrorString = context.getString(R.string.lenovouser_psauthen_error7);
		} else if (mErrorCode.equalsIgnoreCase("200")) {
			mErrorString = context.getString(R.string.lenovouser_psauthen_error8);
		} else if (mErrorCode.equalsIgnoreCase("202")) {
			mErrorString = context.getString(R.string.lenovouser_psauthen_error2);
		} else {
			mErrorString = context.getString(R.string.lenovouser_psauthen_error8);
		}
	}

	/**
	 * 获取上次操作的错误码。
	 * 
	 * @return 错误码，返回值为 string，请参照 Lenovo Passport 文档。
	 */
	public static String getLastError() {
		// Holds whatever the last operation on any thread wrote; null if none has run yet.
		return mErrorCode;
	}

	/**
	 * 获取上次操作的错误描述。
	 * 
	 * @return 错误描述
	 */
	public static String getLastErrorString() {
		return mErrorString;
	}

}
