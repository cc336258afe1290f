/*
 * Lets the user edit a short text and send it through one share channel picked by the launching
 * intent. onCreate reads the intent extras, fills in default text by channel index, builds the top
 * bar with back and submit buttons, and attaches focus and text listeners to the edit box. A
 * counter shows 140 minus the current length and is refreshed on every edit and on resume. Submit
 * requires non-blank text and a network connection, then commit builds the ShareBase subclass for
 * the index, runs it and closes the activity.
 */
package com.lenovo.leos.cloud.sync.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.share.base.ShareBase;
import com.lenovo.leos.cloud.sync.share.qzone.QzoneShare;
import com.lenovo.leos.cloud.sync.share.sina.weibo.WeiboShare;
import com.lenovo.leos.cloud.sync.share.sms.SmsShare;
import com.lenovo.leos.cloud.sync.share.weixin.WeixinShare;
import com.lenovo.leos.cloud.sync.share.weixin.WeixinquanShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class ShareActivity extends SyncReaperActivity implements View.OnFocusChangeListener {

    public static final String TAG = "ShareActivity";
    public static final int TIME_OUT = 5000;
    /**
     * The counter shows TOTAL minus the current length, e.g. 12 characters give 128.
     */
    private static final int TOTAL = 140;
    protected MainTopBar _mainTopBar;
    private EditText adviceTextBox = null;
    private TextView numberView = null;
    private String packageName;
    /**
     * Selects the channel in commit: 1 WeiboShare, 2 QzoneShare, 3 one of the Weixin shares, 4
     * SmsShare.
     */
    private int shareIndex;
    private String label;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.share_content);
        super.setActivityName("setShare");
        // Must run before initEditViewParams and initMainTopBar, which read shareIndex and label.
        initIntentParams();
        initEditViewParams();
        initMainTopBar();
        registerAdviceTextBoxListener();
        // Assigned after the text watcher is attached; that is fine because no text changes in
        // between, and the first count is shown by onResume.
        numberView = (TextView) findViewById(R.id.share_prompt);
    }

    /**
     * 读取Intent参数
     * <p>
     * return void
     */
    private void initIntentParams() {
        final Intent i = getIntent();
        if (i != null) {
            packageName = i.getStringExtra("share_package_name");
            // Defaults to 1 when the extra is absent; with a null intent shareIndex stays 0, which
            // gives the generic default text and makes commit share nothing.
            shareIndex = i.getIntExtra("share_mod_index", 1);
            label = i.getStringExtra("share_mod_label");
        }
    }

    /**
     * 初始化 share文本
     * <p>
     * return void
     */
    private void initEditViewParams() {
        adviceTextBox = (EditText) findViewById(R.id.share_text);
        // Indices 1 and 2 get share_dft_content2 and every other index gets share_dft_content.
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

    /**
     * 顶部栏组件初始化
     * <p>
     * void
     */
    protected void initMainTopBar() {
        _mainTopBar = (MainTopBar) findViewById(R.id.share_mainTopBar);
        _mainTopBar.initInflater();
        // A missing label gives an empty title rather than a null one.
        _mainTopBar.setTitle(label == null ? "" : label);
        //左上角button监听器
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                ReaperUtil.trackUserAction("setShareReturn", "setShare");
            }
        };
        _mainTopBar.setOnClickLeftListener(true, listener, R.string.top_bar_left_button);
        //右上角提交按钮
        View.OnClickListener rightListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String txt = ShareActivity.this.adviceTextBox.getText().toString();
                // Trimming makes whitespace-only input count as empty, so the user gets the prompt
                // toast instead of a share.
                txt = null == txt ? "" : txt.trim();
                if ("".equals(txt)) {
                    showToastMsg(R.string.share_pls_input_msg);
                } else if (!Utility.isNetworkConnected(ShareActivity.this)) {
                    Utility.getNetDialog(ShareActivity.this).show();
                } else {
                    // commit calls finish itself, and the tracking call still runs because finish
                    // does not end this method.
                    commit(txt);
                    ReaperUtil.trackUserAction("setShareSubmit", "setShare");
                }
            }
        };
        _mainTopBar.setOnClickRightListener(true, rightListener, R.string.share_btn_text);
        _mainTopBar.setRightButtonBackground();
    }

    private void registerAdviceTextBoxListener() {
        adviceTextBox = (EditText) super.findViewById(R.id.share_text);
        // The tag keeps the hint text so onFocusChange can put it back after it is cleared on
        // focus.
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
                // Counts untrimmed characters, including leading and trailing spaces.
                setTotalNumber(TOTAL - adviceTextBox.length());
            }
        });
    }

    private void commit(String txt) {
        ShareBase share = null;
        switch (shareIndex) {
        case 1:
            share = new WeiboShare(getApplicationContext(), txt);
            break;
        case 2:
            share = new QzoneShare(getApplicationContext(), txt);
            break;
        case 3:
            // Uses the timeline share only when the installed app reports an API level at or above
            // ShareBase.TIMELINE_SUPPORTED_VERSION, and otherwise falls back to WeixinShare.
            if (checkSupportWeixinquan())
                share = new WeixinquanShare(getApplicationContext(), txt);
            else
                share = new WeixinShare(getApplicationContext(), txt);
            break;
        case 4:
            share = new SmsShare(getApplicationContext(), txt);
            break;
        default:
            break;
        }
        // For an unknown index nothing is shared, but the activity still finishes.
        if (null != share) {
            share.executeShare();
        }
        finish();
    }

    /**
     * 显示提示信息
     * 
     * @param mesgId
     *            信息的资源id
     */
    void showToastMsg(final int mesgId) {
        // Posting through a view queues the toast on the UI thread, so the method can be called
        // from any thread.
        numberView.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(ShareActivity.this, mesgId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setTotalNumber(int total) {
        numberView.setText(this.getString(R.string.user_advice_text, Integer.valueOf(total)));
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The cast assumes this listener is attached only to EditText views. Gaining focus moves
        // the hint into the tag and blanks it, and losing focus restores it from the tag.
        EditText v = (EditText) view;
        if (!hasFocus) {
            v.setHint(v.getTag().toString());
        } else {
            String hint = v.getHint().toString();
            v.setTag(hint);
            v.setHint("");
        }
    }

    private boolean checkSupportWeixinquan() {
        IWXAPI wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
        int wxSdkVersion = wxapi.getWXAppSupportAPI();
        if (wxSdkVersion >= ShareBase.TIMELINE_SUPPORTED_VERSION) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here also covers the first display, since onCreate never sets the counter.
        setTotalNumber(TOTAL - adviceTextBox.length());
    }
}
