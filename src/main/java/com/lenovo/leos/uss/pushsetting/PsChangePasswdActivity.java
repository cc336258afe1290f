/*
 * Lets the user change the account password. onClick checks the typed old password against the
 * stored one, checks that the two new entries match and are 4 to 20 characters long, and then
 * calls startChangeProgress. That method sends the change on a worker thread behind a modal
 * progress dialog and hands the result to the UI thread. There, 0 opens the success dialog, 101
 * and 170 set inline error texts, and any other code opens the failure dialog, whose retry resends
 * the passwords saved in fields. mDeadFlag stops result handling once the activity is destroyed.
 */
package com.lenovo.leos.uss.pushsetting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.uss.push.PsPushUserData;
import com.lenovo.leos.uss.push.PsUserServerToolkitL;
import com.lenovo.lps.reaper.sdk.ReaperActivity;

public class PsChangePasswdActivity extends ReaperActivity implements View.OnClickListener {

	// dialog index
	private static final int DIALOG_SUCCESS = 0;
	private static final int DIALOG_FAILURE = 1; 
	
	// error msg
	private TextView mOldPasswdError;
	private TextView mNewPasswdError;
	
	// edit data
	private EditText mOldPasswdEdit;
	private EditText mFNewPasswdEdit;
	private EditText mSNewPasswdEdit;

	private String mOldPasswd;
	private String mNewPasswd;
	private String mErrorCode;
	
	/**
	 * Set in onDestroy and read by the worker thread and by its UI runnable, so a result that
	 * arrives after destruction shows nothing.
	 */
	private boolean mDeadFlag = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usr_pschangepassword);

		// create contentView
		mOldPasswdEdit = (EditText) findViewById(R.id.oldPassword);
		// The transformation masks the characters and the input type asks for a password keyboard;
		// the same pair is applied to all three fields.
		mOldPasswdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mOldPasswdEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		mOldPasswdError = (TextView) findViewById(R.id.oldPasswordError);
		
		mFNewPasswdEdit = (EditText) findViewById(R.id.newPassword);
		mFNewPasswdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mFNewPasswdEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		mNewPasswdError = (TextView) findViewById(R.id.newPasswordError);
		
		mSNewPasswdEdit = (EditText) findViewById(R.id.repeatPassword);
		mSNewPasswdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mSNewPasswdEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		// change button
		Button change = (Button) findViewById(R.id.change_button_id);
		change.setOnClickListener(this);

		// title
		setTitle(R.string.lenovouser_change_text0);
	}

	public void onClick(View v) {

		if (v == findViewById(R.id.change_button_id)) {

			// Messages from the previous attempt are cleared so that only this attempt's errors
			// stay visible.
			mOldPasswdError.setText("");
			mNewPasswdError.setText("");
			String oldPasswd = mOldPasswdEdit.getText().toString();//oldPassword
			
			// The old password is compared locally before any network call; a mismatch shows
			// error1 and stops.
			String passwd = PsPushUserData.getValue(this, "LenovoUser", "Password");
			if (!oldPasswd.equals(passwd)) {
				mOldPasswdError.setText(R.string.lenovouser_change_error1);
				return;
			}
			String firstPasswd = mFNewPasswdEdit.getText().toString();//newPassword
			String secondPasswd = mSNewPasswdEdit.getText().toString();//repeatPassword

			// On a mismatch both new-password fields are emptied so the user retypes both.
			if (!firstPasswd.equals(secondPasswd)) {
				mFNewPasswdEdit.setText("");
				mSNewPasswdEdit.setText("");
				mNewPasswdError.setText(R.string.lenovouser_change_error2);
				return;
			}
			String newPasswd = firstPasswd;
			// Both bounds are inclusive: 4 and 20 characters pass. For example, "abc" has length 3
			// and is rejected with error3, which empties both fields.
			if(newPasswd.length()<4||newPasswd.length()>20){
			    mFNewPasswdEdit.setText("");
                mSNewPasswdEdit.setText("");
		        mNewPasswdError.setText(R.string.lenovouser_change_error3);
		        return;
			}
			// kept for the retry button of the failure dialog
			mOldPasswd = oldPasswd;
			mNewPasswd = newPasswd;
			startChangeProgress(oldPasswd, newPasswd);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		if (id == DIALOG_SUCCESS) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle("")
						.setCancelable(true)
						.setMessage(R.string.lenovouser_change_success)
						.setPositiveButton(R.string.lenovouser_btn_ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
														int whichButton) {
												// Confirming success closes the activity.
												finish();
											}
								    }).create();
			return dialog;

		} else if (id == DIALOG_FAILURE) {
			
			String info = getString(R.string.lenovouser_change_failure);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.lenovouser_change_failuret)
						.setCancelable(true)
						.setMessage(info)
						.setPositiveButton(R.string.lenovouser_btn_retry, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int whichButton) {
												// Retry resends the values saved in onClick instead
												// of rereading the edit fields.
												startChangeProgress(mOldPasswd, mNewPasswd);
											}
								    })
				   		.setNegativeButton(R.string.lenovouser_btn_cancel, null)
				   		.create();
			return dialog;
		}
		return super.onCreateDialog(id);
	}
	
    @Override
    protected void onDestroy() {
    	mDeadFlag = true;
    	super.onDestroy();
    }

    private void startChangeProgress(String oldPasswd, final String newPasswd) {
		
    	final String foldPasswd=oldPasswd;
    	final String fnewPasswd=newPasswd;
	    final ProgressDialog dialog = new ProgressDialog(this);
	    String msg = getResources().getString(R.string.lenovouser_change_progess);
	    dialog.setMessage(msg);
	    dialog.setTitle("");
	    dialog.setIndeterminate(true);
	    // It can't be cancelled by the user; only the worker thread dismisses it, and only while
	    // the activity is alive.
	    dialog.setCancelable(false);
	    dialog.show();
		
		new Thread() {
			
			public void run() {
				
				// Blocking call made off the UI thread; 0 means success and any other value is an
				// error code handled below.
				final int ret = PsUserServerToolkitL.setPasswdInfo(PsChangePasswdActivity.this, foldPasswd, fnewPasswd);
				
				// If the activity was destroyed during the call, nothing is dismissed or shown.
				if (!mDeadFlag) {
	
					dialog.dismiss();
					mErrorCode = String.valueOf(ret);
					PsChangePasswdActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							// Checked again because destruction can happen between posting this
							// runnable and running it.
							if (mDeadFlag) {
								return;
							}
							if (ret == 0) {
								showDialog(DIALOG_SUCCESS);
							} else {
								// Codes 101 and 170 reuse the inline messages of the local
								// old-password and length checks instead of opening the retry
								// dialog.
								if(ret==101){
								    mOldPasswdError.setText(R.string.lenovouser_change_error1);
								}else if(ret==170){
                                    mNewPasswdError.setText(R.string.lenovouser_change_error3);
                                }else{
								    showDialog(DIALOG_FAILURE);
								}
							}
						}
					});
				}	
			}
		}.start();
	}
}
