/*
 * Collects free-text feedback, shows how many of the 500 allowed characters remain, and on submit
 * hands the trimmed text to a worker thread that uploads it, optionally with the device log.
 * onCreateBody builds the screen and wires the advice box through registerAdviceTextBoxListener.
 * onClick validates the text, starts commit and finishes the activity at once. The upload result
 * therefore arrives as a toast, posted back to the UI thread by showToastMsg after the screen has
 * closed.
 */
package com.lenovo.leos.cloud.sync.settings.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.ThirdLoginHelper;
import com.lenovo.leos.cloud.sync.UIv5.util.IAsyncResult;
import com.lenovo.leos.cloud.sync.UIv5.util.V5Misc;
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.compnent.v4.BlueBorderEditText;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.wxapi.WeiXinUser;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

/**
 * 用户反馈页面
 */
public class UserAdviceActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = UserAdviceActivity.class.getSimpleName();
	/**
	 * Character budget for the counter only; input is not cut off, so the shown remainder can go
	 * negative.
	 */
	private static final int TOTAL = 500;
	private BlueBorderEditText adviceTextBox = null;
	private TextView numberView = null;

	private CheckBox upLog;

	@Override
	protected void onCreateBody(Bundle savedInstanseState) {
		setContentView(R.layout.v4_setting_user_advice);
		this.setTitle(R.string.setting_feedback);
		this.setWhiteHeader();
        hideTitleLine();
		getBottomBtnLayout().setVisibility(View.GONE);
        Button submitAdvice = (Button) findViewById(R.id.submit_user_advice);
        // On tablets the bottom area stacks vertically in portrait and sits side by side in
        // landscape, and the submit button is widened to fill its parent.
        if (getResources().getBoolean(R.bool.is_pad)) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.bottomView);
            linearLayout.setOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            ViewGroup.LayoutParams vp = submitAdvice.getLayoutParams();
            if (vp != null) {
                vp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                submitAdvice.setLayoutParams(vp);
            }
        }
        submitAdvice.setOnClickListener(this);
		TextView tv = (TextView)findViewById(R.id.user_advice_log_textview_v5);
		// The consent text is HTML whose links report a tag when clicked; only the two known tags
		// open a page, and any other tag is ignored.
		V5Misc.onClickLinkInHtml(tv, getString(R.string.user_advice_log_text1_v5), new IAsyncResult<String>() {
			public void onResult(String clickTag) {
				if ("jump-to-privacy".equals(clickTag)){
					IntentUtil.onClickGoTarget(UserAdviceActivity.this, "file:///android_asset/www/privacy.html");
				} else if ("jump-to-policy".equals(clickTag)){
					IntentUtil.onClickGoTarget(UserAdviceActivity.this, "https://s1.cloud.example/lecloud/android/html/agreement.html");
				}
			}
		});
        if (getResources().getBoolean(R.bool.is_pad)) {
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
        }
		numberView = (TextView) findViewById(R.id.prompt);
		// Shows the full budget before any typing, since the watcher only updates the counter
		// after an edit.
		setTotalNumber(TOTAL);
		upLog = (CheckBox) findViewById(R.id.upLog);
		// Must run before any click reaches onClick, because this call is what assigns
		// adviceTextBox.
		registerAdviceTextBoxListener();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.submit_user_advice) {
			String content = adviceTextBox.getText().toString().trim();
			// Whitespace-only input trims to empty and is rejected with a toast, leaving the
			// screen open.
			if("".equals(content)) {
				showToastMsg(R.string.user_advice_message);
				return;
			}
			commit(content);
			V5TraceEx.INSTANCE.clickEventPage("Feedback", "Submit", null, null, null);
			// The activity closes right away while the upload continues on its own thread.
			finish();
		}
	}

	private void registerAdviceTextBoxListener() {
		adviceTextBox = (BlueBorderEditText) super
				.findViewById(R.id.text);
		adviceTextBox.setPaddingBottom(ApplicationUtil.dip2px(this, 16));
		adviceTextBox.setTag(getString(R.string.user_advice_tip_v5));
		adviceTextBox.setHint(getString(R.string.user_advice_tip_v5));
		adviceTextBox.clearFocus();
		adviceTextBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Remaining count is the budget minus the current length; for example, 520 typed
				// characters show -20, which is the over-limit case noted on setTotalNumber.
				setTotalNumber(TOTAL - adviceTextBox.length());
			}
		});
	}

	/**
	 * 如果adviceContentLength是负值说明已超字数限制
	 * 
	 * @param adviceContentLength
	 */
	private void setTotalNumber(int adviceContentLength) {
		numberView.setText(String.valueOf(adviceContentLength));
	}

	private void commit(final String msg) {
		// The network upload runs off the UI thread, and the upLog checkbox is read from this
		// worker thread when it runs.
		Thread sendAdviceThread = new Thread(new Runnable() {
			@Override
			public void run() {
					String originalContent = msg;
					boolean uploadLog = false;
					// When the stored WeChat-authentication flag is set, the sender's WeChat
					// nickname is appended to the message after an "@wechatUser:" marker.
					if(SettingTools.readBoolean("V54_WE_CHAT_AUTHENTICATE", false)) {
						WeiXinUser weChatUser = ThirdLoginHelper.getWeiXinUserInfo();
						if(weChatUser != null) {
							originalContent += "@wechatUser:" + weChatUser.getNickname();
						} else {
							originalContent = "";
						}
					}
					// The log is attached only when storage permission is held and the box is
					// ticked; without permission the checkbox state is ignored.
					if (ExternalStorageHelper.hasStoragePermissions(UserAdviceActivity.this)) {
						uploadLog = upLog.isChecked();
					}
					boolean isSuccess = LogUtil.upload(originalContent, uploadLog);
					if (isSuccess) {
						LogUtil.i(TAG, "save user feedback success!");
						showToastMsg(R.string.user_advice_success);
						// The local user log is cleared only after a successful upload; a failed
						// attempt leaves it in place.
						LogUtil.clearUserLog();
					} else {
						LogUtil.i(TAG, "save user feedback fail!");
						showToastMsg(R.string.user_advice_fail);
					}
			}
		});
		sendAdviceThread.start();
	}

	/**
	 * Safe to call from the worker thread, because the toast is always shown through
	 * runOnUiThread.
	 */
	void showToastMsg(final int resId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showMessage(UserAdviceActivity.this, resId);
			}
		});
	}
}
