/*
 * Runs a feedback screen where the user types a message, watches a remaining-character count, and
 * submits it from the top bar's right button. Submitting checks that the trimmed text is non-empty
 * and that a network is connected, then disables the button, starts commit on a worker thread and
 * finishes the activity at once. The worker builds a JSON body, posts it and reports the outcome
 * through showToastMsg, which switches to the UI thread and re-enables the button. Each attempt
 * also sends a tracking event whose label is "0" on success or "500" on failure. A focus listener
 * moves the hint into the view's tag while the box is focused and restores it on blur.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.json.JSONObject;

public class UserAdviceActivity  extends SyncReaperActivity implements View.OnFocusChangeListener{
    public static final String TAG = "UserAdviceActivity";
    public static final int TIME_OUT = 5000;
    /**
     * Character budget for the counter: the prompt shows this minus the current text length, so
     * 120 typed characters display 380.
     */
    private static final int TOTAL = 500;
    protected MainTopBar mainTopBar;
    private TextView numberView = null;
    private EditText adviceTextBox = null;

    /**
     * Called when the activity is first created.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.usr_advice);
        super.setActivityName("setFeedback");
        initMainTopBar();
        numberView = (TextView) findViewById(R.id.prompt);
        // numberView must be looked up before this call, because setTotalNumber writes into it.
        setTotalNumber(TOTAL);
        // adviceTextBox is assigned only here, after the top bar listeners exist; that order works
        // because the submit listener reads the field only when clicked.
        registerAdviceTextBoxListener();
    }

    protected void initMainTopBar() {
        mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
        mainTopBar.initInflater();
        mainTopBar.setTitle(R.string.setting_advice);
        mainTopBar.setOnClickLeftListener(true,new View.OnClickListener(){
            @Override
            public void onClick(View clickTarget) {
                finish();
                ReaperUtil.trackUserAction("setFeedbackReturn", "setFeedback");
            }
        }, R.string.top_bar_left_button);
        mainTopBar.setOnClickRightListener(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String adviceText = adviceTextBox.getText().toString();
                // Trimming makes whitespace-only input count as empty, so it gets the prompt toast
                // instead of being sent.
                adviceText = adviceText.trim();
                if ("".equals(adviceText)) {
                    showToastMsg(R.string.user_advice_message);
                } else if (!Utility.isNetworkConnected(UserAdviceActivity.this)) {
                    Utility.getNetDialog(UserAdviceActivity.this).show();
                } else {
                    // Blocks repeat taps while the upload runs; every outcome path calls
                    // showToastMsg, which makes it clickable again.
                    mainTopBar._rightButton.setClickable(false);
                    commit(adviceText);
                    ReaperUtil.trackUserAction("setFeedbackSubmit", "setFeedback");
                    // The screen closes without waiting, so the worker thread outlives it and
                    // reports through toasts.
                    finish();
                }
            }
        }, R.string.user_advice_commit);
        
        mainTopBar.setRightButtonBackground();
    }

    private void registerAdviceTextBoxListener() {
        adviceTextBox = (EditText) super.findViewById(R.id.text);
        // The tag holds the hint text so onFocusChange can restore it after focus leaves.
        adviceTextBox.setTag(getString(R.string.user_advice_tip));
        adviceTextBox.setHint(getString(R.string.user_advice_tip));
        adviceTextBox.setOnFocusChangeListener(this);
        adviceTextBox.clearFocus();
        adviceTextBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Called after every edit, so the counter follows typing and deletion.
                setTotalNumber(TOTAL - adviceTextBox.length());
            }
        });
    }

    /**
     * Network work runs on a new thread rather than the UI thread, and results come back only
     * through showToastMsg.
     */
    private void commit(final String adviceText) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                
                // Stays 0 only on the success branch; every failure path sets 500 before the
                // finally block reports it.
                int result = 0;
                try {
                    //check server is reachable
                    if(!Utility.isServerReachable(getApplicationContext())){
                        // Taken by the IOException catch below, which shows the forget-failure
                        // string rather than the generic exception message.
                        throw new IOException("Server is not reachable!");
                    }
                    JSONObject json = new JSONObject();
                    json.put("model",getString(R.string.user_advice_model));
                    json.put("content", adviceText);
                    json.put("submitMail", Utility.getUserName(getApplicationContext()));
                    // App name and version name are joined with no separator between them.
                    json.put("title", Utility.getAppName(getApplicationContext())+Utility.getAppVersionName(getApplicationContext()));
                    String jsonString = json.toString();
                    HttpURIMaker maker = Utility.getSmsURIMaker(
                            UserAdviceActivity.this, "feedback/api/submit");

                    HttpResponse response = BaseNetWorker.doPostResponse(
                            UserAdviceActivity.this, maker, jsonString);
                    StatusLine statusLine = response.getStatusLine();
                    // Any status other than 200 is turned into a plain Exception, so it lands in
                    // the second catch and shows user_advice_exception.
                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        String responseText = StreamUtil.read(response
                                .getEntity().getContent(), "UTF-8");
                        JSONObject outJson = new JSONObject(responseText);
                        // Success needs the field "result" to equal 1, and any other value shows
                        // the fail toast. getInt throws a JSONException if the field is absent,
                        // which the generic catch handles.
                        if (null != outJson && 1 == outJson.getInt("result")) {
                            Log.i(UserAdviceActivity.class.getSimpleName(),
                                    "save user feedback success!");
                            showToastMsg(R.string.user_advice_success);
                        } else {
                            result = 500;
                            Log.i(UserAdviceActivity.class.getSimpleName(),
                                    "save user feedback fail!");
                            showToastMsg(R.string.user_advice_fail);
                        }

                    } else {
                        throw new Exception("Status code is "
                                + statusLine.getStatusCode());
                    }
                } catch (IOException e) {
                    // Reached for an unreachable server and for I/O failures while posting or
                    // reading the response.
                    e.printStackTrace();
                    result = 500;
                    Utility.errorFeedBack(UserAdviceActivity.this, e,
                            UserAdviceActivity.TAG);
                    showToastMsg(R.string.lenovouser_forget_failure);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = 500;
                    Utility.errorFeedBack(UserAdviceActivity.this, e,
                            UserAdviceActivity.TAG);
                    showToastMsg(R.string.user_advice_exception);
                }finally{
                    //report to reaper
                    ReaperUtil.setParam(1,"userName",Utility.getUserName(UserAdviceActivity.this));
                    // Runs on every path, including after a caught exception, so each submit
                    // attempt sends one event.
                    ReaperUtil.trackEvent("PCMGen", "FK", String.valueOf(result),-1);
                }
            }
        }).start();
    }
    
    /**
     * Safe to call from the worker thread because the toast is posted to the UI thread. When
     * called on the UI thread, as for the empty-text case, runOnUiThread runs it immediately.
     */
    void showToastMsg(final int resId) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mainTopBar._rightButton.setClickable(true);
                Toast.makeText(UserAdviceActivity.this, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setTotalNumber(int total) {
        // Fills the user_advice_text format string with the count, which may be TOTAL or what
        // remains of it.
        numberView.setText(getString(R.string.user_advice_text, total));
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The cast assumes the listener is attached only to EditText views, as
        // registerAdviceTextBoxListener does.
        EditText vEdit = (EditText)v;
        if (hasFocus == false){
            //Restore the hint saved in the tag
            String hint = vEdit.getTag().toString();
            vEdit.setHint(hint);
        }else{
            //Save the hint and clear it
            String hint = vEdit.getHint().toString();
            vEdit.setTag(hint);
            vEdit.setHint("");
        }
    } 

}
