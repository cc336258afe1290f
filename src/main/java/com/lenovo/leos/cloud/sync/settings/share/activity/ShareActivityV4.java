/*
 * Lets the user edit a prefilled message, counted against a 140-character budget, and share it
 * through the channel chosen by the launching intent's share_mod_index. onCreateBody reads the
 * intent, prefills the text, titles the screen with the passed label and wires the bottom button
 * to commit. commit picks a ShareBase implementation, runs it and closes the screen. The hint is
 * swapped in and out through the view tag as focus changes, and onResume refreshes the
 * remaining-character counter.
 */
package com.lenovo.leos.cloud.sync.settings.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.compnent.v4.BlueBorderEditText;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.settings.share.base.QzoneShare;
import com.lenovo.leos.cloud.sync.settings.share.base.ShareBase;
import com.lenovo.leos.cloud.sync.settings.share.base.SmsShare;
import com.lenovo.leos.cloud.sync.settings.share.base.WeiboShare;
import com.lenovo.leos.cloud.sync.settings.share.weixin.WeixinShare;
import com.lenovo.leos.cloud.sync.settings.share.weixin.WeixinquanShare;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 分享页面
 */
public class ShareActivityV4 extends BaseActivity implements View.OnFocusChangeListener {
	public static final String TAG = "ShareActivity";
	public static final int TIME_OUT =5000;
	/**
	 * Budget for the counter only; longer text is still accepted and the counter goes negative.
	 */
	private static final int TOTAL = 140;
	private BlueBorderEditText adviceTextBox = null;
	private TextView numberView = null;
	private String label = null;
	/**
	 * Selects both the default text and the share channel.
	 */
	private int shareIndex;
	@Override
	protected void onCreateBody(Bundle savedInstanseState) {
		setContentView(R.layout.v4_setting_share_content);
		initIntentParams();
		initEditViewParams();
		setTitle(label);
		initBottomBtn(getString(R.string.share_btn_text), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = adviceTextBox.getText().toString().trim();
				if ("".equals(content)) {
					showToastMsg(R.string.share_pls_input_msg);
					return;
				}
				commit(content);
			}
		});
		registerAdviceTextBoxListener();
	}
	private void initIntentParams(){
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}	
		// The index falls back to 1 when the extra is absent.
		shareIndex = intent.getIntExtra("share_mod_index", 1);
		label = intent.getStringExtra("share_mod_label");
		numberView = (TextView) findViewById(R.id.prompt);
	}
	private void initEditViewParams(){
		adviceTextBox = (BlueBorderEditText) super.findViewById(R.id.v4_share_text);
		adviceTextBox.setPaddingBottom(ApplicationUtil.dip2px(this, 16));
		// Indexes 1 and 2 get the same default content; every other index, including 3 and 4, gets
		// the other one.
		switch (shareIndex) {
		case 1:
			adviceTextBox.setText(R.string.share_dft_content2);
			break;
		case 2:
			adviceTextBox.setText(R.string.share_dft_content2);
			break;
		default:
			adviceTextBox.setText(R.string.share_dft_content);
			break;
		}
	}
	private void registerAdviceTextBoxListener() {
		// Looks up the same view again; the tag is seeded with the hint so that onFocusChange can
		// restore it after clearing.
		adviceTextBox = (BlueBorderEditText) findViewById(R.id.v4_share_text);
		adviceTextBox.setTag(getString(R.string.share_pls_input_msg));
		adviceTextBox.setHint(getString(R.string.share_pls_input_msg));
		adviceTextBox.setOnFocusChangeListener(this);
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
				setTotalNumber(TOTAL - adviceTextBox.length());
			}
		});
	}
	private void commit(final String msg){
		ShareBase shareFunc = null;
		// Mapping: 1 is Weibo, 2 is Qzone, 3 is WeChat moments when the installed WeChat supports
		// it and a plain WeChat share otherwise, and 4 is SMS. Any other index shares nothing, but
		// the screen still closes.
		switch (shareIndex) {
		case 1:
			shareFunc = new WeiboShare(getApplicationContext(), msg);
			break;
		case 2:
			shareFunc = new QzoneShare(getApplicationContext(), msg);
			break;
		case 3:
			if (checkSupportWeixinquan()) {
				shareFunc = new WeixinquanShare(getApplicationContext(), msg);
			} else {
				shareFunc = new WeixinShare(getApplicationContext(), msg);
			}
			break;
		case 4:
			shareFunc = new SmsShare(getApplicationContext(), msg);
			break;		
		default:
			break;
		}
		if (shareFunc != null) {		
			shareFunc.executeShare();
		}			
		finish();
	}
	void showToastMsg(final int resId) {
		// Posting through numberView queues the toast on the UI thread's message queue.
		numberView.post(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showMessage(ShareActivityV4.this, resId);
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
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// On gaining focus the current hint is stashed in the tag and cleared; on losing focus it
		// is put back from the tag, which registerAdviceTextBoxListener seeds beforehand.
		EditText text = (EditText)v;
		if(!hasFocus) {
			text.setHint(text.getTag().toString());
		} else {
			text.setTag(text.getHint().toString());
			text.setHint("");
		}
	}
	
	private boolean checkSupportWeixinquan(){
		boolean bsupport = false;
    	IWXAPI weixinApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		//获取当前api版本。
		int wxsdkversion = weixinApi.getWXAppSupportAPI();
		// Moments sharing is offered only when the API level reported by the installed WeChat
		// reaches this threshold; a lower value makes commit fall back to a plain WeChat share.
		if (wxsdkversion >= 0x21020001) {
        	bsupport = true;
		} else {
        	bsupport = false;
		}
		return bsupport;
	}  

	 @Override
	protected void onResume() {
		super.onResume();
		// Recomputes the counter on each resume, which also covers the default text set in
		// initEditViewParams before the watcher was attached; for example, a 40-character default
		// shows 100.
		setTotalNumber(TOTAL - adviceTextBox.length());
	}
}
