/*
 * Shows the screen that follows a general registration: the account name, labels worded for an
 * email or phone account, a login button and a resend button. The account is an email when the
 * name contains "@", and this test picks every label, progress text and dialog text. Resend calls
 * the server on a worker thread and reports success or failure through managed dialogs. mDeadFlag,
 * set in onDestroy, stops late results from touching the screen.
 */
package com.lenovo.leos.uss.pushsetting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.uss.push.PsUserServerToolkitL;
import com.lenovo.lps.reaper.sdk.ReaperActivity;

public class PsRegisterGeneralActivity extends ReaperActivity implements View.OnClickListener {
    /**
     * Taken from the "username" and "password" extras. The name must be present, because
     * createSecondView calls contains on it.
     */
    private String mUsername;
    private String mPassword;
    private TextView mEmailText;

    /**
     * Ids for the managed resend-result dialogs.
     */
    private static final int DIALOG_RESENDS = 2;
    private static final int DIALOG_RESENDF = 3;
    
    private boolean mDeadFlag = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requesting a window feature has to happen before setContentView, which is why this line
        // comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTitle(R.string.lenovouser_register_text0);
        Intent intent = getIntent();
        mUsername = intent.getStringExtra("username");
        mPassword = intent.getStringExtra("password");
        
        setContentView(R.layout.usr_registersecond);
        // Must run before the next line, because it is what assigns mEmailText.
        createSecondView();
        
        mEmailText.setText(mUsername);
    }

    private void createSecondView(){
        TextView emailOrPhoneText = (TextView)findViewById(R.id.emailOrPhone3);
        // A name containing "@" is treated as an email address; any other name gets the phone
        // wording.
        if(mUsername.contains("@")){
            emailOrPhoneText.setText(R.string.lenovouser_register_text11);
        }else{
            emailOrPhoneText.setText(R.string.lenovouser_register_text12);
        }
        mEmailText = (TextView)findViewById(R.id.mEmailText3);
        
        TextView userNameText = (TextView)findViewById(R.id.userName3);
        if(mUsername.contains("@")){
            userNameText.setText(R.string.lenovouser_register_text13);
        }else{
            userNameText.setText(R.string.lenovouser_register_text14);
        }
        
        TextView activationText = (TextView)findViewById(R.id.userActivation3);
        Button login = (Button)findViewById(R.id.loginButton3);
        login.setOnClickListener(this);
        Button reSend = (Button)findViewById(R.id.resendButton3);
        if(mUsername.contains("@")){
            reSend.setText(R.string.lenovouser_register_text23);
        }else{
            reSend.setText(R.string.lenovouser_register_text24);
        }
        reSend.setOnClickListener(this);
    }
    
    public void onClick(View v){
        // Opens the login screen without extras; that screen prefills the name it saved at the
        // last successful login.
        if(v == findViewById(R.id.loginButton3)){
            Intent intent = new Intent(this, PsLoginActivity.class);
            startActivity(intent);
        }else if(v == findViewById(R.id.resendButton3)){
            startResendProgress();
        }
    }
    
    protected Dialog onCreateDialog(int id) {
        // The wording is chosen once when the dialog is first built, which is stable because
        // mUsername does not change after onCreate.
        if(id == DIALOG_RESENDS){
            if(mUsername.contains("@")){
                return new AlertDialog.Builder(PsRegisterGeneralActivity.this)
                .setTitle(R.string.lenovouser_register_sendsuccesst)
                .setCancelable(true)
                .setMessage(R.string.lenovouser_register_sendsuccess)
                .setPositiveButton(R.string.lenovouser_btn_ok, null)
                .create();
            }else{
                return new AlertDialog.Builder(PsRegisterGeneralActivity.this)
                .setTitle(R.string.lenovouser_register_sendsuccesst1)
                .setCancelable(true)
                .setMessage(R.string.lenovouser_register_sendsuccess1)
                .setPositiveButton(R.string.lenovouser_btn_ok, null)
                .create();
            }
        }else if(id == DIALOG_RESENDF){
            if(mUsername.contains("@")){
                String msg = getString(R.string.lenovouser_register_sendfailure);
                return new AlertDialog.Builder(PsRegisterGeneralActivity.this)
                .setTitle(R.string.lenovouser_register_sendfailuret)
                .setCancelable(true)
                .setMessage(msg)
                .setPositiveButton(R.string.lenovouser_btn_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startResendProgress();
                    }
                })
                .setNegativeButton(R.string.lenovouser_btn_cancel, null)
                .create();
            }else{
                String msg = getString(R.string.lenovouser_register_sendfailure1);
                return new AlertDialog.Builder(PsRegisterGeneralActivity.this)
                .setTitle(R.string.lenovouser_register_sendfailuret1)
                .setCancelable(true)
                .setMessage(msg)
                .setPositiveButton(R.string.lenovouser_btn_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                       startResendProgress();
                    }
                })
                .setNegativeButton(R.string.lenovouser_btn_cancel, null)
                .create();
            }
        }
        return super.onCreateDialog(id);
    }
    
    @Override
    protected void onDestroy() {
        mDeadFlag = true;
        super.onDestroy();
    }
    
    /**
     * Shows a progress dialog that cannot be cancelled, then requests a new verification message
     * off the UI thread.
     */
    private void startResendProgress(){
        final ProgressDialog dialog = new ProgressDialog(PsRegisterGeneralActivity.this);
        if(mUsername.contains("@")){
            String msg = getResources().getString(R.string.lenovouser_register_sendprogess);
            dialog.setMessage(msg);
        }else{
            String msg = getResources().getString(R.string.lenovouser_register_sendprogess1);
            dialog.setMessage(msg);
        }
        dialog.setTitle("");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        
        new Thread(){
            public void run(){
                // Returns 0 when the request succeeded; any other value is treated as failure.
                final int ret = PsUserServerToolkitL.getVerifyInfo(PsRegisterGeneralActivity.this,
                        mUsername,
                        mPassword);
                // Once the screen is destroyed, nothing is dismissed or shown.
                if(!mDeadFlag){
                    dialog.dismiss();
                    if(ret == 0){//resend success
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Checked again because the screen can be destroyed between the
                                // post and the run.
                                if(mDeadFlag){
                                    return;
                                }
                                showDialog(DIALOG_RESENDS);
                            }
                        });
                    }else{//resend failure
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if(mDeadFlag){
                                    return;
                                }
                                showDialog(DIALOG_RESENDF);
                            }
                        });
                    }
                }
            }               
        }.start();
    }

}
