/*
 * Runs account registration in two modes on a tabbed screen. The general form checks a user name,
 * a password typed twice and a captcha code, then calls PsUserServerToolkitL.registerAccount. The
 * one-key mode sends an SMS built from ToolKit data and waits for either a reply SMS from the
 * expected number or a 60-second alarm before it queries the result. When launched with the
 * boolean extra "register", it shows a follow-up screen with login and resend buttons instead.
 * Server calls run on plain threads, post UI work through runOnUiThread and check mDeadFlag, and
 * the one-key path shares one SmsReceiver, a static alarm and a static token, so registReceiver
 * must run before startOneKeyRegisterProgress.
 */
package com.lenovo.leos.uss.pushsetting;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.Time;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.uss.push.PsCaptServerToolkit;
import com.lenovo.leos.uss.push.PsPushUserData;
import com.lenovo.leos.uss.push.PsUserServerToolkitL;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Acts as its own View.OnClickListener, so a single onClick handles the buttons of every layout
 * this activity can show by comparing the clicked view with findViewById results.
 */
public class PsRegisterActivity extends TabActivity implements View.OnClickListener {
    /**
     * dialog ids
     */
    private static final int DIALOG_FAILURE = 1;
    /**
     * Ids for managed dialogs passed to showDialog; the Activity caches the dialog it creates for
     * each id, so onCreateDialog builds each one once and the email-or-phone choice inside the
     * resend dialogs is fixed by mUsername at first display.
     */
    private static final int DIALOG_RESENDS = 2;
    private static final int DIALOG_RESENDF = 3;
    private static final int DIALOG_ONEKEYRESENDS = 4;
    private static final int DIALOG_ONEKEYNOSUPPORT = 5;
    /**
     * Static, so the alarm set by timer() is still reachable from any instance; onDestroy and both
     * completion paths in SmsReceiver cancel pendingIntent through it.
     */
    private static AlarmManager alarmManager;
    private static PendingIntent pendingIntent;
    /**
     * Random UUID carried by the latest timeout broadcast; SmsReceiver ignores a timeout whose
     * token extra differs, so an alarm left from an earlier timer() call cannot start a second
     * result query.
     */
    private static String mTimeoutToken;
    /**
     * flag to denote if the view is dead
     */
    private boolean mDeadFlag = false;

    /**
     * Set by SmsReceiver to "ok" when the send-result broadcast reports Activity.RESULT_OK and to
     * "error" for any other result code.
     */
    private String mMessageHasSend;
    /**
     * Assigned only in the tabbed branch of onCreate; it stays null when the activity opens on the
     * follow-up screen.
     */
    private TabHost myTabhost;
    /**
     * strings from text edit
     */
    private String mUsername;
    /**
     * mUsername and mPassword come either from the form fields or from intent extras; mVerifyId is
     * the id used both to fetch the captcha image and in registerAccount, and mVerifyCode is the
     * text typed for that image.
     */
    private String mPassword;
    private String mVerifyCode;
    private String mVerifyId;
    /**
     * register status and last error code
     */
    private int mStatus = 2;
    /**
     * Holds the last server return code as a string, or "" after a successful resend.
     */
    private String mErrorCode;

    /**
     * widgets of view
     */
    private EditText mUserNameEdit;
    private TextView mUserNameError;
    private EditText mPasswdEdit;
    private TextView mPasswdError;
    private EditText mPasswdEdit1;
    private TextView mPasswdError1;
    private EditText mVerifyEdit;
    private ImageView mVerifyImage;
    private TextView mVerifyError;

    /**
     * left parts of view
     */
    private TextView mEmailText;

    /**
     * Progress dialog created once in onCreate and reused by the one-key flow:
     * startOneKeyRegisterProgress shows it, and the one-key error path or
     * getRegisterResultProgress dismisses it. startRegisterProgress and startResendProgress
     * declare local dialogs that shadow this name.
     */
    private ProgressDialog dialog;
    /**
     * register receiver
     */
    private SmsReceiver mSmsReceiver;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before any content view is set or tab content inflated; the captcha
        // loaders later hide this title-bar spinner.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        dialog = new ProgressDialog(this);
        setTitle(R.string.lenovouser_register_text0);
        Intent it = this.getIntent();
        // The "register" extra selects the follow-up screen; without it the tabbed registration UI
        // is built.
        Boolean isJumped = it.getBooleanExtra("register", false);
        if (isJumped) {
            // Both branches show the same layout and set mStatus to 2; only when "status" is
            // absent is the account name copied into mEmailText.
            String status = it.getStringExtra("status");

            if (status == null) {
                mStatus = 2;
                mUsername = it.getStringExtra("username");
                mPassword = it.getStringExtra("password");

                setContentView(R.layout.usr_registersecond);

                createSecondView();

                mEmailText.setText(mUsername);
            } else {
                mStatus = 2;
                mUsername = it.getStringExtra("username");
                mPassword = it.getStringExtra("password");

                setContentView(R.layout.usr_registersecond);

                createSecondView();
            }
        } else {
            // Both tab contents come from one inflated layout. The one-key tab is added first, so
            // it is selected at start, which is why createOneKeyRegisterView runs here without any
            // tab change.
            myTabhost = this.getTabHost();
            LayoutInflater.from(this).inflate(R.layout.usr_registerfirst, myTabhost.getTabContentView(), true);
            myTabhost.addTab(myTabhost.newTabSpec("onekey").setIndicator(getResources().getString(R.string.lenovouser_tab_onekey)).setContent(R.id.oneKeyRegisterLayout));
            myTabhost.addTab(myTabhost.newTabSpec("general").setIndicator(getResources().getString(R.string.lenovouser_tab_general)).setContent(R.id.generalRegisterLayout));
            createOneKeyRegisterView();
            myTabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabID) {
                    // Each switch rebinds the selected tab's widgets; selecting the general tab
                    // sets mStatus to 1 and loads a new captcha every time.
                    if(tabID.equals("onekey")){
                        createOneKeyRegisterView();
                    }else if(tabID.equals("general")){
                        mStatus = 1;
                        createFirstView(); 
                    }
                }
            });
        }
    }

    /**
     * Create the main view
     */
    private void createFirstView() {
        // Binds widgets that exist only in the tabbed layout, so this must run after the tab
        // content has been inflated.
        mUserNameEdit = (EditText) findViewById(R.id.emailOrPhone2);
        mUserNameError = (TextView) findViewById(R.id.userNameError2);

        // get password
        InputFilter[] filters = new InputFilter[1];
        // The 20-character cap matches the upper bound checked in onClick; one filter array is
        // shared by both password fields.
        filters[0] = new InputFilter.LengthFilter(20);
        mPasswdEdit = (EditText) findViewById(R.id.userPassword2);
        // set filters
        mPasswdEdit.setFilters(filters);
        mPasswdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mPasswdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPasswdError = (TextView) findViewById(R.id.userPasswordError2);
        mPasswdEdit1 = (EditText) findViewById(R.id.repeatPassword2);
        mPasswdEdit1.setFilters(filters);
        mPasswdEdit1.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mPasswdEdit1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPasswdError1 = (TextView) findViewById(R.id.repeatPasswordError2);

        mVerifyImage = (ImageView) findViewById(R.id.verifyImage2);
        Button refreshButton = (Button) findViewById(R.id.refreshButton2);
        refreshButton.setOnClickListener(this);
        mVerifyEdit = (EditText) findViewById(R.id.verifyCode2);
        mVerifyError = (TextView) findViewById(R.id.verifyCodeError2);
        Button registerButton = (Button) findViewById(R.id.registerButton2);

        // use the current time as verify id and load the captcha image
        new Thread() {
            public void run() {
                // The captcha fetch runs on this worker thread, and the drawable or error text is
                // applied through runOnUiThread because views may only be changed on the UI
                // thread.
                Time now = new Time();
                now.setToNow();
                // The id is the first 18 characters of the current Time's string form;
                // registerAccount later sends this same id, so each refresh replaces both the
                // image and the id.
                mVerifyId = now.toString().substring(0, 18);

                final Drawable pic = PsCaptServerToolkit.captGetImage(PsRegisterActivity.this, mVerifyId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pic != null) {
                            mVerifyError.setText("");
                            mVerifyImage.setImageDrawable(pic);
                            mVerifyImage.invalidate();
                        } else {
                            // A null drawable keeps the previous image and shows the load-error
                            // text under the code field.
                            mVerifyError.setText(R.string.lenovouser_register_error6);
                        }
                        setProgressBarIndeterminateVisibility(false);
                    }
                });
            }
        }.start();

        // register button
        registerButton.setOnClickListener(this);
    }

    /**
     * Create the second view
     */
    private void createSecondView() {
        TextView email = (TextView) findViewById(R.id.emailOrPhone3);
        // mUsername must already be set from the intent extras. A name containing '@' is treated
        // as an email address and anything else as a phone number; the same test picks these
        // labels, the resend button text, the resend dialogs and the resend progress message.
        if(mUsername.contains("@")){
            email.setText(R.string.lenovouser_register_text11);
        }else{
            email.setText(R.string.lenovouser_register_text12);
        }
        mEmailText = (TextView) findViewById(R.id.mEmailText3);
        TextView userName = (TextView) findViewById(R.id.userName3);
        if(mUsername.contains("@")){
            userName.setText(R.string.lenovouser_register_text13);
        }else{
            userName.setText(R.string.lenovouser_register_text14);
        }
        TextView mUserActivationText = (TextView) findViewById(R.id.userActivation3);
        Button loginButton = (Button) findViewById(R.id.loginButton3);
        loginButton.setOnClickListener(this);
        Button resendButton = (Button) findViewById(R.id.resendButton3);
        
        if(mUsername.contains("@")){
            resendButton.setText(R.string.lenovouser_register_text23);
        }else{
            resendButton.setText(R.string.lenovouser_register_text24);
        }
        resendButton.setOnClickListener(this);
    }

    private void createOneKeyRegisterView() {
        // The one-key button is enabled only when the SIM reports SIM_STATE_READY, because this
        // mode sends an SMS; every other SIM state disables it.
        Button oneKeyButton = (Button) findViewById(R.id.oneKeyRegister);
        oneKeyButton.setOnClickListener(this);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(tm.getSimState() != TelephonyManager.SIM_STATE_READY){
            oneKeyButton.setEnabled(false);
        }else{
            oneKeyButton.setEnabled(true);
        }
    }
    
    @Override
    public void onClick(View v) {

        // Ids missing from the current layout make findViewById return null, which never equals
        // the clicked view, so only buttons of the shown layout can match.
        if (v == findViewById(R.id.registerButton2)) {
            mUserNameError.setText("");
            mPasswdError.setText("");
            mPasswdError1.setText("");
            mVerifyError.setText("");

            mUsername = mUserNameEdit.getText().toString();
            mPassword = mPasswdEdit.getText().toString();

            // Example: "abc" (3 characters) fails this 4-to-20 check and returns before the repeat
            // field is compared; "abcd" passes on to the repeat check.
            if (mPassword.length() < 4 || mPassword.length() > 20) {
                mPasswdError.setText(R.string.lenovouser_register_error3);
                return;
            }

            String second = mPasswdEdit1.getText().toString();

            if (!mPassword.equals(second)) {
                mPasswdError1.setText(R.string.lenovouser_register_error4);
                return;
            }

            mVerifyCode = mVerifyEdit.getText().toString();

            // Codes of three characters or fewer are rejected, and the field is cleared so the
            // user types a fresh code.
            if (mVerifyCode.length() <= 3 ) {
                mVerifyError.setText(R.string.lenovouser_register_error5);
                mVerifyEdit.setText("");
                onResume();
                return;
            }
            // All checks passed; registration uses the values just read from the fields.
            startRegisterProgress();
        } else if (v == findViewById(R.id.loginButton3)) {
            Intent it = new Intent(this, PsLoginActivity.class);
            startActivity(it);
        } else if (v == findViewById(R.id.resendButton3)) {
            // Resend uses mUsername and mPassword as they arrived in the launching intent.
            startResendProgress();
        } else if (v == findViewById(R.id.refreshButton2)) {
            // Turns on the title spinner, which the callback below turns off once the new image or
            // the error text is applied.
            setProgressBarIndeterminateVisibility(true);

            new Thread() {
                public void run() {
                    Time now = new Time();
                    now.setToNow();
                    mVerifyId = now.toString().substring(0, 18);
                    final Drawable pic = PsCaptServerToolkit.captGetImage(PsRegisterActivity.this, mVerifyId);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pic != null) {
                                mVerifyError.setText("");
                                mVerifyImage.setImageDrawable(pic);
                                mVerifyImage.invalidate();
                            } else {
                                mVerifyError.setText(R.string.lenovouser_register_error6);
                            }
                            setProgressBarIndeterminateVisibility(false);
                        }
                    });
                }
            }.start();

        } else if (v == findViewById(R.id.oneKeyRegister)) {
            // The receiver must be registered before the SMS is sent so that the send result, a
            // reply SMS and the timeout broadcast all reach it.
            registReceiver();
            startOneKeyRegisterProgress();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Retry calls startRegisterProgress again with the stored user name, password, captcha id
        // and code, unchanged.
        if (id == DIALOG_FAILURE) {
            String message = getString(R.string.lenovouser_register_failure);

            dialog = new AlertDialog
                    .Builder(this)
                    .setTitle(R.string.lenovouser_register_failuret)
                    .setCancelable(true)
                    .setMessage(message)
                    .setPositiveButton(R.string.lenovouser_btn_retry,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startRegisterProgress();
                                }
                            }).setNegativeButton(R.string.lenovouser_btn_cancel, null).create();

        } else if (id == DIALOG_RESENDS) {
            if(mUsername.contains("@")){
                dialog = new AlertDialog
                        .Builder(this)
                        .setTitle(R.string.lenovouser_register_sendsuccesst)
                        .setCancelable(true)
                        .setMessage(R.string.lenovouser_register_sendsuccess)
                        .setPositiveButton(R.string.lenovouser_btn_ok, null).create();
            }else{
            	dialog =new AlertDialog
            			.Builder(this)
            			.setTitle(R.string.lenovouser_register_sendsuccesst1)
            			.setCancelable(true)
            			.setMessage(R.string.lenovouser_register_sendsuccess1)
            			.setPositiveButton(R.string.lenovouser_btn_ok, null).create();
            }
        } else if (id == DIALOG_RESENDF) {
            // In both variants, retry calls startResendProgress again with the same credentials;
            // only the wording depends on the '@' test.
            if(mUsername.contains("@")){
                String message = getString(R.string.lenovouser_register_sendfailure);
                dialog = new AlertDialog
                        .Builder(this)
                        .setTitle(R.string.lenovouser_register_sendfailuret)
                        .setCancelable(true)
                        .setMessage(message)
                        .setPositiveButton(R.string.lenovouser_btn_retry,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startResendProgress();
                                    }
                                }).setNegativeButton(R.string.lenovouser_btn_cancel, null).create();
            }else{
                String message = getString(R.string.lenovouser_register_sendfailure1);
                dialog = new AlertDialog
                        .Builder(this)
                        .setTitle(R.string.lenovouser_register_sendfailuret1)
                        .setCancelable(true)
                        .setMessage(message)
                        .setPositiveButton(R.string.lenovouser_btn_retry,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startResendProgress();
                                    }
                                }).setNegativeButton(R.string.lenovouser_btn_cancel, null).create();
            }
        }else if (id == DIALOG_ONEKEYRESENDS) {
            // Both one-key dialogs retry by registering a new receiver and restarting the whole
            // one-key flow; this one reuses the phone resend-failure text as its message.
            String message = getString(R.string.lenovouser_register_sendfailure1);
            dialog = new AlertDialog
            .Builder(this)
            .setTitle(R.string.lenovouser_onekey_error_titlt)
            .setCancelable(true)
            .setMessage(message)
            .setPositiveButton(R.string.lenovouser_btn_retry, 
                    new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    registReceiver();
                    startOneKeyRegisterProgress();
                }
            }).setNegativeButton(R.string.lenovouser_btn_cancel,null).create();  
        }else if(id == DIALOG_ONEKEYNOSUPPORT){
            String message = getString(R.string.lenovouser_onekey_nosupport);
            dialog = new AlertDialog
            .Builder(this)
            .setTitle(R.string.lenovouser_onekey_error_titlt)
            .setCancelable(true)
            .setMessage(message)
            .setPositiveButton(R.string.lenovouser_btn_retry, 
                    new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    registReceiver();
                    startOneKeyRegisterProgress();
                }
            }).setNegativeButton(R.string.lenovouser_btn_cancel,null).create();  
        }else{
            // Ids not handled here go to the superclass, which returns null for ids it does not
            // know.
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Set first so that worker threads finishing after this point return before dismissing
        // dialogs or changing views.
        mDeadFlag = true;
        if (mSmsReceiver != null) {
            // The reply and timeout paths may already have unregistered the receiver, in which
            // case unregisterReceiver throws IllegalArgumentException, ignored here.
            try {
                unregisterReceiver(mSmsReceiver);
            } catch (IllegalArgumentException e) {
                // receiver was already unregistered
            }
        }
        // Cancels a pending timeout so its broadcast does not arrive after this instance is gone;
        // both fields are static and may hold an alarm set by an earlier instance.
        if (alarmManager != null && pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
        super.onDestroy();
    }

    /**
     * create the progress dialog and start to register
     */
    private void startRegisterProgress() {
        // Not cancelable, so the user waits until the server call returns.
        final ProgressDialog dialog = new ProgressDialog(this);
        String message = getResources().getString(R.string.lenovouser_register_progess);
        dialog.setMessage(message);
        dialog.setTitle("");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        new Thread() {
            public void run() {

                // Blocking server call on the worker thread; 0 means success and any other value
                // is a code handled below.
                final int ret = PsUserServerToolkitL.registerAccount(PsRegisterActivity.this, mUsername, mPassword,
                        mVerifyId, mVerifyCode);

                /** stop if the activity has been destroyed */
                if (mDeadFlag == true) {
                    return;
                }

                dialog.dismiss();

                if (ret == 0) {
                    //write user name into database
                    PsPushUserData.setValue(PsRegisterActivity.this, "DataCache", "UserName", mUsername);
                    // On success the user name is stored before this activity finishes, and the
                    // follow-up activity gets the register flag and credentials as extras.
                    Intent i = new Intent(PsRegisterActivity.this, PsRegisterGeneralActivity.class);
                    i.putExtra("register", true);
                    i.putExtra("username", mUsername);
                    i.putExtra("password", mPassword);
                    PsRegisterActivity.this.finish();
                    PsRegisterActivity.this.startActivity(i);
                    
                } else {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (mDeadFlag == true) {
                                return;
                            }
                            // Example: ret 104 puts error2 under the user name field and clears
                            // the code field; ret 55 opens DIALOG_FAILURE and also clears the
                            // code. Only ret -1 leaves the typed captcha code in place.
                            mErrorCode = String.valueOf(ret);
                            if (ret == 100) {
                                mUserNameError.setText(R.string.lenovouser_register_error1);
                            } else if (ret == 104) {
                                mUserNameError.setText(R.string.lenovouser_register_error2);
                            } else if (ret == 170) {
                                mPasswdError.setText(R.string.lenovouser_register_error3);
                            } else if (ret == 140) {
                                mVerifyError.setText(R.string.lenovouser_register_error5);
                            } else {
                                showDialog(DIALOG_FAILURE);
                            }
                            if(ret != -1){
                                mVerifyEdit.setText("");
                                onResume();
                            }
                        }
                    });
                }
            }
        }.start();

    }

    /**
     * start to resend the verify info
     */
    private void startResendProgress() {
        final ProgressDialog dialog = new ProgressDialog(this);
        if(mUsername.contains("@")){
            String message = getResources().getString(R.string.lenovouser_register_sendprogess);
            dialog.setMessage(message);
        }else{
            String message = getResources().getString(R.string.lenovouser_register_sendprogess1);
            dialog.setMessage(message);
        }
        dialog.setTitle("");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.i("LenovoUser", "3--------------------------------------------");
                unregisterReceiver(mSmsReceiver);
            }
        });
        dialog.show();

        new Thread() {
            public void run() {

                // Asks the server to send the verification info again for the stored account; 0
                // leads to the success dialog and any other value to the failure dialog with
                // retry.
                int ret = PsUserServerToolkitL.getVerifyInfo(PsRegisterActivity.this, mUsername, mPassword);

                /** stop if the activity has been destroyed */
                if (mDeadFlag == true) {
                    return;
                }

                dialog.dismiss();

                if (ret == 0) {
                    mErrorCode = "";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (mDeadFlag == true) {
                                return;
                            }
                            showDialog(DIALOG_RESENDS);
                        }
                    });

                } else {
                    mErrorCode = String.valueOf(ret);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (mDeadFlag == true) {
                                return;
                            }
                            showDialog(DIALOG_RESENDF);
                        }
                    });
                }
            }
        }.start();
    }

    private void startOneKeyRegisterProgress() {
        // Uses the shared field rather than a local dialog because getRegisterResultProgress
        // dismisses it later, once the reply or the timeout arrives.
        String message = getResources().getString(R.string.lenovouser_register_progess);
        dialog.setMessage(message);
        dialog.setTitle("");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        
        new Thread(){
            @Override
            public void run() {
                // Runs on this worker thread; the returned info supplies the SMS body and the
                // destination numbers, while SmsReceiver and getRegisterResultProgress later read
                // ToolKit.oneKeyInfo.
                ToolKit.OneKeyInfo info = ToolKit.getOneKeyRegisterData(PsRegisterActivity.this.getApplicationContext());
                // An empty body or an empty number list leaves nothing to send, so the receiver is
                // unregistered at once and the retry dialog shown; both error-message branches
                // show the same dialog.
                if(info.getSendBody().equals("") || info.getNumberSendList().size() <= 0){//没有发送信息和接受节点，获取注册短息数据出现问题
                    final String  errorMsg = info.getErrorMessage();
                    Log.i("LenovoUser", "1--------------------------------------------");
                    PsRegisterActivity.this.unregisterReceiver(mSmsReceiver);
                    if("USS-0190".equals(errorMsg)){
                        runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                dialog.dismiss();
                                showDialog(DIALOG_ONEKEYRESENDS);
                            }
                        });
                    }else{
                        runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                dialog.dismiss();
                                showDialog(DIALOG_ONEKEYRESENDS);
                            }
                        });
                        
                    }
                }else{//发送发送短信
                    // The body and number list go to ToolKit.sendMessage, and a 60-second timeout
                    // starts so the result is still queried if no reply SMS arrives.
                    ToolKit.sendMessage(PsRegisterActivity.this, info.getSendBody(), info.getNumberSendList());
                    //设置超时机制，超时则自己查询用户注册数据
                    timer("");
                }
            
            }
           
        }.start();
        
    }
    /**
     * register the receiver for incoming sms, send results and the wait timeout
     */
    private void registReceiver(){
        Log.i("LenovoUser", "regist receiver");
        // A new receiver replaces the reference on each call, so a retry after an earlier
        // unregister gets a fresh one.
        mSmsReceiver = new SmsReceiver();
        // Two registrations share one receiver object. SMS_RECEIVED is accepted only from senders
        // holding BROADCAST_SMS, and the send, delivery and timeout actions come through an
        // unrestricted filter. One unregisterReceiver call removes both.
        IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(mSmsReceiver, smsFilter, "android.permission.BROADCAST_SMS", null);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SMS_SEND_ACTIOIN");
        intentFilter.addAction("SMS_DELIVERED_ACTION");
        intentFilter.addAction("com.lenovo.leos.pushsetting.waittimeout");
        registerReceiver(mSmsReceiver, intentFilter);
    }
    private void timer(String msg){
        // The caller passes "", which is non-null, so the alarm is scheduled and the msg extra is
        // empty.
        if(msg != null){
            Log.d("LenovoUser", "start timer ok2sms!!!");
        
            Intent intent = new Intent("com.lenovo.leos.pushsetting.waittimeout");
            // setPackage keeps the broadcast inside this app, where the receiver's second filter
            // picks up the timeout action.
            intent.setPackage(getPackageName());
            intent.putExtra("msg", msg);
            // A fresh token on each call makes earlier pending timeouts stale, because SmsReceiver
            // compares the token extra with this static value.
            mTimeoutToken = UUID.randomUUID().toString();
            intent.putExtra("token", mTimeoutToken);
            //设置延时消息
            long triggerAtTime = System.currentTimeMillis() + 60000L;
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (int)triggerAtTime, 
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP measures the trigger against wall-clock time and wakes the device when
            // the 60 seconds have passed.
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent); 
        }
    }
    /**
     * receives the reply sms, the send result and the wait timeout
     *
     */
    public class SmsReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The result code matters only for the send action, where it holds the outcome
            // reported for the sent SMS; for the other actions it is only logged.
            int retCode = getResultCode();
            Log.i("LenovoUser", "Sms receiver" + " action:" + action + " retCode:" + retCode);

            if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                /** if there are sms, handle them */
                if (bundle != null) {
                    /** get sms array */
                    Object[] myOBJpdus = (Object[]) bundle.get("pdus");
                    // Each PDU is one SMS part; only its originating address is checked, never the
                    // message body.
                    for (Object pdu : myOBJpdus) {
                        SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
                        String sender = message.getOriginatingAddress();
                        ArrayList<String> listSend = ToolKit.oneKeyInfo.getNumberFromList();
                        if(listSend != null && listSend.size() > 0){
                            // only the first number is compared
                            if (listSend.get(0).equals(sender)) {
                                // On a match the wait ends: the receiver is removed, the timeout
                                // alarm cancelled and the result query started. break skips the
                                // remaining PDUs because the receiver is no longer registered.
                                unregisterReceiver(mSmsReceiver);
                                alarmManager.cancel(pendingIntent);
                                getRegisterResultProgress(context);
                                break;
                            }
                        }
                    }
                }
            } else if ("SMS_SEND_ACTIOIN".equals(intent.getAction())) {
                String message = "";
                if(retCode == Activity.RESULT_OK){
                    message = "ok";
                }else{
                    message = "error";
                }
                mMessageHasSend = message;
                Log.d("LenovoUser", "send msg to SmsService succuss receive status " + message);

            } else if("com.lenovo.leos.pushsetting.waittimeout".equals(intent.getAction())) {
                // A missing or different token means the alarm came from an earlier timer() call,
                // so it is ignored and the current wait goes on.
                if (mTimeoutToken == null || !mTimeoutToken.equals(intent.getStringExtra("token"))) {
                    return;
                }
                //超时未收到短信，从服务器查询注册结果
                Log.d("LenovoUser", "waittimeout!!!");
                Log.i("LenovoUser", "2--------------------------------------------");
                // The timeout path does the same three steps as a matching reply: remove the
                // receiver, cancel the alarm, query the result.
                unregisterReceiver(mSmsReceiver);
                alarmManager.cancel(pendingIntent);
                getRegisterResultProgress(context);
            }
        }
        
    }
     /**
      *  已经发送短信得到信箱短信联系人号码，从本地服务器得到注册成功或者登录跳转界面信息
      */
     private void getRegisterResultProgress(final Context context){
         // Runs on a worker thread with ToolKit.oneKeyInfo's query message, whichever of the reply
         // SMS or the timeout triggered it.
         new Thread(){
             @Override
             public void run(){
                 String info = ToolKit.getOneKeyRegisterResult(context, ToolKit.oneKeyInfo.getQueryMessage());
                 // A null reply skips parsing and shows the one-key retry dialog, as the "USS-0"
                 // case does.
                 if(info != null){
                     dialog.dismiss();
                     // Replies starting with "USS-0" are treated as errors and lead to the retry
                     // dialog; any other reply is split on ':' into user name, password and flag.
                     if(info.startsWith("USS-0")){
                         Log.i("LenovoUser", "Uss Exception");
                         runOnUiThread(new Runnable() {
                             
                             @Override
                             public void run() {
                                 showDialog(DIALOG_ONEKEYRESENDS);
                             }
                         });
                     }else{
                         // Example: "name:pw:1" yields flag 1, so name and pw go to
                         // PsRegisterOnekeyActivity as username and password with status "1".
                         // "name:pw:2" stores name and opens the login screen. A flag of -1 or -2
                         // shows the retry dialog, and any other flag is only logged.
                         int flag = Integer.valueOf(info.split(":")[2]);
                         switch (flag) {
                         case -2:
                         case -1:
                             runOnUiThread(new Runnable() {
                                 
                                 @Override
                                 public void run() {
                                     showDialog(DIALOG_ONEKEYRESENDS);
                                 }
                             });
                             break;
                         case 0:
                         case 1:
                             Log.i("LenovoUser", "all pass!!");
                             Intent it = new Intent(PsRegisterActivity.this, PsRegisterOnekeyActivity.class);
                             it.putExtra("register", true);
                             it.putExtra("username", info.split(":")[0]);
                             it.putExtra("password", info.split(":")[1]);
                             it.putExtra("status", info.split(":")[2]);
                             PsRegisterActivity.this.finish();
                             PsRegisterActivity.this.startActivity(it);
                             break;
                         case 2:
                             Intent loginIntent = new Intent(PsRegisterActivity.this, PsLoginActivity.class);
                             //write data to database
                             PsPushUserData.setValue(context, "DataCache", "UserName", info.split(":")[0]);
                             PsRegisterActivity.this.finish();
                             PsRegisterActivity.this.startActivity(loginIntent);
                             break;
                         default:
                             break;
                         }
                     }
                     Log.d("LenovoUser", "getOneKeyRegisterResult=" + info);
                 }else{
                     Log.i("LenovoUser", "Uss Exception");
                     runOnUiThread(new Runnable() {
                         
                         @Override
                         public void run() {
                             showDialog(DIALOG_ONEKEYRESENDS);
                         }
                     });
                     
                 }
             }
         }.start();
     }
    
}
