/*
 * Shows the screen that follows a one-key registration: the generated account and password from
 * the intent extras, and a login button. Login calls the server on a worker thread with those
 * values. Known error codes appear as toasts, and other codes open a dialog with Retry. Success
 * stores the name, closes this screen and opens the user setting screen.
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
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.uss.push.PsPushUserData;
import com.lenovo.leos.uss.push.PsUserServerToolkitL;
import com.lenovo.lps.reaper.sdk.ReaperActivity;

public class PsRegisterOnekeyActivity extends ReaperActivity implements View.OnClickListener {
    /**
     * Taken from the "username" and "password" extras and used both for display and for login.
     */
    private String mUsername;
    private String mPassword;
    private TextView mEmailText;
    private static final int DIALOG_FAILURE = 1;
    
    private boolean mDeadFlag = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTitle(R.string.lenovouser_register_text0);
        Intent intent = getIntent();
        mUsername = intent.getStringExtra("username");
        mPassword = intent.getStringExtra("password");
        
        setContentView(R.layout.usr_registeronekeysecond);
        createSecondView();
    }

    private void createSecondView(){
        TextView emailOrPhoneText = (TextView)findViewById(R.id.emailOrPhone3);
        emailOrPhoneText.setText(R.string.lenovouser_onekey_register_text11);
        mEmailText = (TextView)findViewById(R.id.mEmailText3);
        // Formats the name into the account resource string as its argument.
        mEmailText.setText(getResources().getString(R.string.lenovouser_onekey_account, mUsername));
        
        TextView passwordText = (TextView)findViewById(R.id.userName3);
        // The view with id userName3 shows the password line, formatted into its resource string.
        passwordText.setText(getResources().getString(R.string.lenovouser_onekey_password, mPassword));
        
        TextView changeHintText = (TextView)findViewById(R.id.userActivation3);
        changeHintText.setText(R.string.lenovouser_onekey_hopechange);
        Button login = (Button)findViewById(R.id.loginButton3);
        login.setOnClickListener(this);
    }
    
    public void onClick(View v){
        if(v == findViewById(R.id.loginButton3)){
            startLoginProcess();
        }
    }

    protected Dialog onCreateDialog(int id) {
        // The same string resource is used for both the title and the message.
        if(id == DIALOG_FAILURE){
            String msg = getString(R.string.lenovouser_login_failuret);
            return new AlertDialog.Builder(PsRegisterOnekeyActivity.this)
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
        }
        return super.onCreateDialog(id);
    }
    
    @Override
    protected void onDestroy() {
        mDeadFlag = true;
        super.onDestroy();
    }
    
    /**
     * Same flow as the login screen's login, except that errors appear as toasts and the progress
     * dialog is dismissed inside the posted runnable.
     */
    private void startLoginProcess(){
        final ProgressDialog dialog = new ProgressDialog(PsRegisterOnekeyActivity.this);
        String msg = getResources().getString(R.string.lenovouser_login_progess);
        dialog.setMessage(msg);
        dialog.setTitle("");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        
        // One toast is built up front and reused for both the error texts and the success text.
        final Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        new Thread(){
            public void run(){
                final String data = PsUserServerToolkitL.loginUser(PsRegisterOnekeyActivity.this, mUsername, mPassword);
                // A result starting with "USS", in any case, is an error code; anything else is
                // success.
                if(data.substring(0, 3).equalsIgnoreCase("USS")){
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            // Returns before dismissing if the screen has been destroyed by the
                            // time the runnable runs.
                            if(mDeadFlag){
                                return;
                            }
                            if(!mDeadFlag)
                            dialog.dismiss();
                            // Each known code sets the toast text. 0105 shows only a toast, with
                            // no resend offer, and any code not listed, such as 0110, opens the
                            // failure dialog.
                            if(data.equalsIgnoreCase("USS-0100")){
                                toast.setText(R.string.lenovouser_login_error7);
                                toast.show();
                            }else if(data.equalsIgnoreCase("USS-0101")){
                                toast.setText(R.string.lenovouser_login_error2);
                                toast.show();
                            }else if(data.equalsIgnoreCase("USS-0103")){
                                toast.setText(R.string.lenovouser_login_error1);
                                toast.show();
                            }else if(data.equalsIgnoreCase("USS-0151")){
                                toast.setText(R.string.lenovouser_login_error6);
                                toast.show();
                            }else if(data.equalsIgnoreCase("USS-0111")){
                                toast.setText(R.string.lenovouser_login_error8);
                                toast.show();
                            }else if(data.equalsIgnoreCase("USS-0105")){
                                toast.setText(R.string.lenovouser_login_error3);
                                toast.show();
                            }else
                                showDialog(DIALOG_FAILURE);
                          }
                    });
                }else{
                    // Success path: dismiss the progress dialog, save the name for the login
                    // screen to prefill, then switch screens.
                    if(!mDeadFlag)
                    dialog.dismiss();
                    PsPushUserData.setValue(PsRegisterOnekeyActivity.this,
                            "DataCache", "UserName", mUsername);
                    //first close current activity, then go to next activity
                    PsRegisterOnekeyActivity.this.finish();

                    //create intent to start userInformationActivity
                    Intent intent = new Intent(PsRegisterOnekeyActivity.this, PsUserSettingActivity.class);
                    // Brings an existing setting screen in the task to the front rather than
                    // creating another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    PsRegisterOnekeyActivity.this.startActivity(intent);
                    toast.setText(R.string.lenovouser_login_text7);
                    toast.show();
                }
            }
        }.start();
    }
}
