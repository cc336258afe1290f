/*
 * Runs the account login screen. Name and password are checked locally first, and only then is the
 * server login started on a background thread. A result starting with "USS" is an error code,
 * shown as field error text, a toast or a managed dialog by id; any other result stores the name,
 * closes this screen and opens the user setting screen. mUserName and mPassword are shared by the
 * click handler, the worker threads, the dialog builders and the saved state. mDeadFlag, set in
 * onDestroy, keeps late background callbacks from touching a destroyed screen.
 */
package com.lenovo.leos.uss.pushsetting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.uss.push.PsPushUserData;
import com.lenovo.leos.uss.push.PsUserServerToolkitL;
import com.lenovo.lps.reaper.sdk.ReaperActivity;

import java.util.ArrayList;

public class PsLoginActivity extends ReaperActivity implements View.OnClickListener {
    /**
     * Values copied from the input fields when login is pressed. The worker threads send them to
     * the server, and the dialog builders test the name for "@" to choose email or phone wording.
     */
    private String mUserName;
    private String mPassword;
    private EditText mUserNameEdit;
    private EditText mPasswdEdit;
    private TextView mUserNameError;
    private TextView mPasswdError;

    /**
     * Ids passed to showDialog, each mapped to one alert in onCreateDialog, so the values must
     * stay distinct.
     */
    private static final int DIALOG_FAILURE = 1;
    private static final int DIALOG_RESEND = 2;
    private static final int DIALOG_RESENDS = 3;
    private static final int DIALOG_RESENDF = 4;
    
    /**
     * Set true in onDestroy and checked by the worker threads and posted runnables before they
     * dismiss a progress dialog, set error text or show a dialog.
     */
    private boolean mDeadFlag = false;
    /**
     * Takes the part of a login error after its first five characters, so "USS-0101" gives "0101",
     * or a nonzero resend result as text, so 7 gives "7".
     */
    private String mErrorCode;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usr_pslogin);
        // Brings back the last attempt's name and password before the managed dialogs are
        // recreated, since their texts and buttons use them.
        if (savedInstanceState != null) {
            mUserName = savedInstanceState.getString("UserName");
            mPassword = savedInstanceState.getString("Password");
        }
        
        mUserNameEdit = (EditText)findViewById(R.id.userName1);
        // Prefills the name that the last successful login saved under this key.
        String name = PsPushUserData.getValue(this, "DataCache", "UserName");
        ArrayList<Integer> arrList = new ArrayList<Integer>();
        arrList.add(1);
        mUserNameEdit.setText(name);
        mUserNameError = (TextView)findViewById(R.id.userNameError1);
        
        mPasswdEdit = (EditText)findViewById(R.id.userPassword1);
        // Masks the typed characters and marks the field as a text password.
        mPasswdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mPasswdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        mPasswdError = (TextView)findViewById(R.id.userPasswordError1);
        
        Button login = (Button)findViewById(R.id.loginButton1);
        login.setOnClickListener(this);
        
        Button forget = (Button)findViewById(R.id.forgetButton);
        forget.setOnClickListener(this);
        
        setTitle(R.string.lenovouser_login_text0);
    }

    public void onClick(View view){
        // Matches the clicked view by identity against the button looked up from the layout.
        if(view == findViewById(R.id.loginButton1)){
            // Clears the errors left by the previous attempt so that only the current failure
            // shows.
            mUserNameError.setText("");
            mPasswdError.setText("");
            mUserName = mUserNameEdit.getText().toString();
            mPassword = mPasswdEdit.getText().toString();
            // Only the first failing check shows an error. For example, "abc" with a password set
            // has no "@" and a length of 3, not 11, so it gets error7, while any 11-character name
            // or any name containing "@" passes to the server.
            if(mUserName.length() == 0){
                mUserNameError.setText(R.string.lenovouser_login_error5);
            }else if(mPassword.length() == 0){
                mPasswdError.setText(R.string.lenovouser_login_error4);
            }else if(!mUserName.contains("@") && mUserName.length() != 11 ){
                mUserNameError.setText(R.string.lenovouser_login_error7);
            }else{
                //then start login process!
                startLoginProcess();
            }
        }else if(view == findViewById(R.id.forgetButton)){
            Intent intent = new Intent(this, PsForgetPasswdActivity.class);
            // Reads the field again so the forgot-password screen gets the current text, even if
            // login was never pressed.
            mUserName = mUserNameEdit.getText().toString();
            intent.putExtra("username", "" + mUserName);
            startActivity(intent);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Retry runs the login again with the stored mUserName and mPassword, not with the current
        // text of the fields.
        if(id == DIALOG_FAILURE){
            String msg = getString(R.string.lenovouser_login_networkfailure);
            return new AlertDialog.Builder(this)
            .setTitle(R.string.lenovouser_login_failuret)
            .setCancelable(true)
            .setMessage(msg)
            .setPositiveButton(R.string.lenovouser_btn_retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    startLoginProcess();
                }
            })
            .setNegativeButton(R.string.lenovouser_btn_cancel, null)
            .create();
        }else if(id == DIALOG_RESEND){
            // A managed dialog is built once per id and then reused, so the email or phone wording
            // is fixed by the name in use when this id is first shown.
            if(mUserName.contains("@")){
                return new AlertDialog.Builder(this)
                .setTitle(R.string.lenovouser_login_failuret)
                .setCancelable(true)
                .setMessage(R.string.lenovouser_login_resendfailure)
                .setPositiveButton(R.string.lenovouser_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK sends the verification again, with progress text matching the email
                        // or phone case.
                        String text = getResources().getString(R.string.lenovouser_login_rprogess);
                        startResendProcess(text);
                    }
                })
                .setNegativeButton(R.string.lenovouser_btn_cancel, null)
                .create();
            }else{
                return new AlertDialog.Builder(this)
                .setTitle(R.string.lenovouser_login_failuret)
                .setCancelable(true)
                .setMessage(R.string.lenovouser_login_resendfailure1)
                .setPositiveButton(R.string.lenovouser_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String text = getResources().getString(R.string.lenovouser_login_rprogess1);
                        startResendProcess(text);
                    }
                })
                .setNegativeButton(R.string.lenovouser_btn_cancel, null)
                .create();
            }
        }else if(id == DIALOG_RESENDS){
            // Success notice after a resend has no follow-up action.
            if(mUserName.contains("@")){
                return new AlertDialog.Builder(this)
                .setTitle(R.string.lenovouser_login_resendst)
                .setCancelable(true)
                .setMessage(R.string.lenovouser_login_resends)
                .setPositiveButton(R.string.lenovouser_btn_ok, null)
                .create();
            }else{
                return new AlertDialog.Builder(this)
                .setTitle(R.string.lenovouser_login_resendst1)
                .setCancelable(true)
                .setMessage(R.string.lenovouser_login_resends1)
                .setPositiveButton(R.string.lenovouser_btn_ok, null)
                .create();
            }
        }else if(id == DIALOG_RESENDF){
            // Failure notice after a resend; Retry sends the request again.
            if(mUserName.contains("@")){
                return new AlertDialog.Builder(this)
                .setTitle(R.string.lenovouser_login_resendft)
                .setCancelable(true)
                .setMessage(R.string.lenovouser_login_resendf)
                .setPositiveButton(R.string.lenovouser_btn_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String text = getResources().getString(R.string.lenovouser_login_rprogess);
                        startResendProcess(text);
                    }
                })
                .setNegativeButton(R.string.lenovouser_btn_cancel, null)
                .create();
            }else{
                return new AlertDialog.Builder(this)
                .setTitle(R.string.lenovouser_login_resendft1)
                .setCancelable(true)
                .setMessage(R.string.lenovouser_login_resendf1)
                .setPositiveButton(R.string.lenovouser_btn_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String text = getResources().getString(R.string.lenovouser_login_rprogess1);
                        startResendProcess(text);
                    }
                })
                .setNegativeButton(R.string.lenovouser_btn_cancel, null)
                .create();
            }
        }
        // Unknown ids fall back to the platform default.
        return super.onCreateDialog(id);
    }  
    
    /**
     * Shows a progress dialog that cannot be cancelled, then calls the server on a new thread so
     * the UI thread does not block while the login runs.
     */
    private void startLoginProcess(){
        final ProgressDialog dialog = new ProgressDialog(this);
        String msg = getResources().getString(R.string.lenovouser_login_progess);
        dialog.setMessage(msg);
        dialog.setTitle("");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        
        // The toast is built here, before the thread starts, with empty text; the success branch
        // sets its text later.
        final Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        new Thread(){
            public void run(){
                // Blocking server call with the name and password read at click time.
                final String data = PsUserServerToolkitL.loginUser(PsLoginActivity.this, mUserName, mPassword);
                // A result whose first three letters are "USS", in any case, is an error code such
                // as "USS-0101"; any other string counts as success.
                if(data.substring(0, 3).equalsIgnoreCase("USS")){
                    mErrorCode = data.substring(5);
                    // View updates and showDialog are posted to the UI thread, and the runnable
                    // returns early if the screen has been destroyed by then.
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            if(mDeadFlag){
                                return;
                            }
                            // Known codes set a field error. 0105 also offers to resend the
                            // verification, and 0110 shows a toast. Every other code opens the
                            // network failure dialog with Retry.
                            if(data.equalsIgnoreCase("USS-0100")){
                                mUserNameError.setText(R.string.lenovouser_login_error7);
                            }else if(data.equalsIgnoreCase("USS-0101")){
                                mPasswdError.setText(R.string.lenovouser_login_error2);
                            }else if(data.equalsIgnoreCase("USS-0103")){
                                mUserNameError.setText(R.string.lenovouser_login_error1);
                            }else if(data.equalsIgnoreCase("USS-0151")){
                                mUserNameError.setText(R.string.lenovouser_login_error6);
                            }else if(data.equalsIgnoreCase("USS-0111")){
                                mUserNameError.setText(R.string.lenovouser_login_error8);
                            }else if(data.equalsIgnoreCase("USS-0105")){
                                mUserNameError.setText(R.string.lenovouser_login_error3);
                                //not verified, send email
                                showDialog(DIALOG_RESEND);
                            }else if(data.equalsIgnoreCase("USS-0110")){
                                Toast.makeText(PsLoginActivity.this,
                                        getResources().getString(R.string.lenovouser_onekey_imeiinvalid), Toast.LENGTH_SHORT).show();
                            }else
                                showDialog(DIALOG_FAILURE);
                        }
                    });
                    // The progress dialog is dismissed from the worker thread, whether or not the
                    // posted runnable has run yet.
                    if(!mDeadFlag){
                        dialog.dismiss();
                    }
                }else{
                    if(!mDeadFlag){
                        dialog.dismiss();
                    }
                    // Saving the name here is what lets the next onCreate prefill the field.
                    PsPushUserData.setValue(PsLoginActivity.this,
                            "DataCache", "UserName", mUserName);
                    //first close current activity, then go to next activity
                    PsLoginActivity.this.finish();

                    //create intent to start userInformationActiviy
                    Intent intent = new Intent(PsLoginActivity.this, PsUserSettingActivity.class);
                    // REORDER_TO_FRONT brings an existing setting screen in the task to the front
                    // instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    PsLoginActivity.this.startActivity(intent);
                    toast.setText(R.string.lenovouser_login_text7);
                    toast.show();
                }
            }
        }.start();
    }
    
    /**
     * Asks the server to send the verification again for the current account, on a worker thread.
     * A result of 0 means it was sent, and the outcome is shown through a managed dialog.
     */
    private void startResendProcess(final String msg){
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(msg);
        dialog.setTitle("");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        new Thread(){
            public void run(){
                final int data = PsUserServerToolkitL.getVerifyInfo(PsLoginActivity.this,
                        mUserName, mPassword);
                // The progress dialog is dismissed before the result dialog is posted.
                if(!mDeadFlag)
                dialog.dismiss();
                // A nonzero result opens the failure dialog, whose Retry calls this method again.
                if(data != 0){
                    mErrorCode = String.valueOf(data);
                    runOnUiThread(new Runnable(){

                        @Override
                        public void run() {
                            if(!mDeadFlag)
                            showDialog(DIALOG_RESENDF);
                        }
                    });
                }else{
                    runOnUiThread(new Runnable(){

                        @Override
                        public void run() {
                            if(!mDeadFlag)
                            showDialog(DIALOG_RESENDS);
                        }
                    });
                }
            }
        }.start();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the name and password so that onCreate can restore them before managed dialogs
        // that read them are rebuilt.
        outState.putString("UserName", mUserName);
        outState.putString("Password", mPassword);
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so any thread still running sees the screen as gone.
        mDeadFlag = true;
        super.onDestroy();
    }


}
