/*
 * Runs the forgotten-password flow on one of two panels, chosen by the "find" intent extra.
 * Without the extra it shows a form with user name, captcha image and code (mStatus 1); with it,
 * it shows a completion panel for the passed user name (mStatus 2). On the form, onResume and the
 * refresh button fetch a captcha image on a worker thread under an id built from the current time
 * and kept in mVerifyId. Submitting sends the name, that id and the typed code. On success the
 * activity finishes and relaunches itself with "find" set; on failure it shows an inline error or
 * a dialog and fetches a new captcha. The completion panel can open the user's mail site or a
 * messaging screen, or move on to login.
 */
package com.lenovo.leos.uss.pushsetting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.uss.push.PsCaptServerToolkit;
import com.lenovo.leos.uss.push.PsUserServerToolkitL;
import com.lenovo.lps.reaper.sdk.ReaperActivity;

public class PsForgetPasswdActivity extends ReaperActivity implements View.OnClickListener {

	// dialog index
	private static final int DIALOG_FAILURE = 1;
	
	/**
	 * Boolean extra that selects the completion panel; startForgetPasswd sets it when it
	 * relaunches this activity.
	 */
	private static final String KEY_FIND = "find";				// find
	
	// error msg
	private TextView mUsernameText;
	private TextView mUserNameError;
	private TextView mVerifyError;
	
	// edit and image
	private ImageView mVerifyImage;
	private EditText mUsernameEdit;
	private EditText mVerifyEdit;

	// status:1 is findpasswdpanel,2 is findCompletPanel
	private int mStatus=2;
	
	private String mErrorCode;
	private String mVerifyId;
	private String mUserName;
	
	/**
	 * Set in onDestroy so that a request finishing after destruction neither touches dialogs nor
	 * relaunches the activity.
	 */
	private boolean mDeadFlag=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	    // Must be requested before setContentView; it enables the title-bar spinner that is shown
	    // while captcha images load.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 

		Intent intent = getIntent();
		boolean findViewFlag = intent.getBooleanExtra(KEY_FIND, false);
		if (findViewFlag) {
			mStatus=2;
			mUserName = intent.getStringExtra("username");
			setContentView(R.layout.usr_findcomplet);
			createFindCompletView();
		} else {
			mStatus=1;
			mUserName = intent.getStringExtra("username");
			setContentView(R.layout.usr_findpassword);
			createFindPasswdView();
		}
		
		setTitle(R.string.lenovouser_forget_text0);	
	}
	
	private void createFindPasswdView() {
		
		mUsernameEdit = (EditText) findViewById(R.id.userName);
	    // Because of the concatenation, a missing username extra shows as the text null.
	    mUsernameEdit.setText(""+mUserName);
	    
		mUserNameError = (TextView) findViewById(R.id.userNameError);
	 
		mVerifyImage = (ImageView) findViewById(R.id.verifyImage);
		Button refresh = (Button) findViewById(R.id.refreshButton);
		refresh.setOnClickListener(this);

		mVerifyEdit = (EditText) findViewById(R.id.verifyCode);
		mVerifyError = (TextView) findViewById(R.id.verifyCodeError);
	
		Button forget = (Button) findViewById(R.id.forget1);
		forget.setOnClickListener(this);
	}
	
	private void createFindCompletView() {
		
		TextView emailOrPhoneText = (TextView) findViewById(R.id.emailOrPhone);
		// A name containing @ picks text11 here and text20 on the browse button; any other name
		// picks text12 and text21.
		if (mUserName.contains("@")) {
			emailOrPhoneText.setText(R.string.lenovouser_forget_text11);
		} else {
			emailOrPhoneText.setText(R.string.lenovouser_forget_text12);
		}
		 
		mUsernameText = (TextView) findViewById(R.id.completUserName);
		mUsernameText.setText(mUserName);
		
		Button browse = (Button) findViewById(R.id.browseButton);
		if (mUserName.contains("@")) {
			browse.setText(R.string.lenovouser_forget_text20);
		} else {
			browse.setText(R.string.lenovouser_forget_text21);
		}
		browse.setOnClickListener(this);
		
		Button logon = (Button) findViewById(R.id.loginButton);
		logon.setOnClickListener(this);
	}
	
	public void onClick(View v) {

		if (v == findViewById(R.id.forget1)) {
		    // Checks run in order: an empty name first, then a code of 3 or fewer trimmed
		    // characters. For example, " ab1 " trims to 3 and is rejected.
		    if(mUsernameEdit.getText().toString().trim().length()==0){
		        mUserNameError.setText(R.string.lenovouser_forget_error3);
		    }else if (mVerifyEdit.getText().toString().trim().length() <= 3) {
			    mVerifyError.setText(R.string.lenovouser_forget_error1);
			    mVerifyEdit.setText("");
			    // Calling onResume directly reruns the captcha fetch, since mStatus is 1 on this
			    // panel, so the rejected code is followed by a new image.
			    onResume();
		    } else {
			    startForgetPasswd();
		    }
		    
		} else if (v == findViewById(R.id.browseButton)) {
			
			if (mUserName.contains("@")) {
				Intent it =new Intent(Intent.ACTION_VIEW);
				// The host becomes the text between the first @ and any next @, opened over http.
				String[] url=mUserName.split("@");
				Uri uri = Uri.parse("http://" + url[1]);
				it.setData(uri);
				startActivity(it);
			} else {
				Intent intent = new Intent();
				// Opens one fixed component by class name; the catch keeps a device that lacks it
				// from crashing the click.
				intent.setClassName("com.android.mms", "com.android.mms.ui.ConversationList");
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// messaging app not available on this device
				}
			}  
		    
		} else if (v == findViewById(R.id.loginButton)) {

			Intent intent = new Intent(this, PsLoginActivity.class);
			intent.putExtra("username", mUserName + "");
			startActivity(intent);
		} else if (v == findViewById(R.id.refreshButton)) {
			
	  	    setProgressBarIndeterminateVisibility(true);
	  	    new Thread() {

	  	    	public void run() {
	  	    		Time time = new Time();
			  	    time.setToNow();
			  	    
			  	    // The id is the first 18 characters of the current time's string form;
			  	    // forgetPassword later sends whichever id the most recent fetch stored.
			  	    mVerifyId = time.toString().substring(0, 18);
			  	    final Drawable pic = PsCaptServerToolkit.captGetImage(PsForgetPasswdActivity.this, mVerifyId);
			  	  
			  	    PsForgetPasswdActivity.this.runOnUiThread(new Runnable() {

			  		     public void run() {
			  			     // A null image keeps the previous picture and shows error2 instead.
			  			     if(pic!=null){
			  			    	 mVerifyImage.setImageDrawable(pic);
			  				     mVerifyImage.invalidate();
			  			     }else{
			  				     mVerifyError.setText(R.string.lenovouser_forget_error2);
			  			     }
			  			     setProgressBarIndeterminateVisibility(false);
			  		     }
			  	     });
	  	    	}
	  	     }.start();
	     }
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == DIALOG_FAILURE) {

			String info = getString(R.string.lenovouser_forget_failure);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.lenovouser_forget_failuret)
							.setCancelable(true)
							.setMessage(info)
							.setPositiveButton(R.string.lenovouser_btn_ok, null)
							.create();
			return dialog;
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onResume() {
		// Only the form panel fetches a captcha, both on the first resume after onCreate and on
		// each return to the activity.
		if(mStatus==1){
			setProgressBarIndeterminateVisibility(true);
			new Thread() {

				public void run() {
					Time time = new Time();
					time.setToNow();

					mVerifyId = time.toString().substring(0, 18);
					final Drawable pic = PsCaptServerToolkit.captGetImage(PsForgetPasswdActivity.this, mVerifyId);
					PsForgetPasswdActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									if(pic!=null){
										mVerifyImage.setImageDrawable(pic);
										mVerifyImage.invalidate();
									}else{
										mVerifyError.setText(R.string.lenovouser_forget_error2);
									}
									setProgressBarIndeterminateVisibility(false);
								}
							});
				}
			}.start();
		}
		super.onResume();
	}
    @Override
    protected void onDestroy() {
    	mDeadFlag=true;
    	super.onDestroy();
    }
    
    private void startForgetPasswd() {

		final ProgressDialog dialog = new ProgressDialog(this);
		String msg = getResources().getString(R.string.lenovouser_forget_progess);
		dialog.setMessage(msg);
		dialog.setTitle("");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();

		new Thread() {
			public void run() {

				// The field text is read on the worker thread when the request starts, not at the
				// moment of the click.
				final String name = mUsernameEdit.getText().toString();
				String verify = mVerifyEdit.getText().toString();

				// Blocking call; 0 means success and other values are error codes handled on the
				// UI thread.
				final int ret = PsUserServerToolkitL.forgetPassword(PsForgetPasswdActivity.this, name, mVerifyId, verify);

				if (!mDeadFlag) {

					dialog.dismiss();

					if (ret == 0) {

						// This instance finishes and a new one starts with find set to true and
						// the submitted name, so its onCreate builds the completion panel.
						finish();
						Intent intent = new Intent(PsForgetPasswdActivity.this, PsForgetPasswdActivity.class);
						intent.putExtra(KEY_FIND, true);
						intent.putExtra("username", name);
						startActivity(intent);
					} else {

						mErrorCode = String.valueOf(ret);
						PsForgetPasswdActivity.this.runOnUiThread(new Runnable() {
							public void run() {
							    if (mDeadFlag) {
							    	return;
							    }
							    // Both inline errors are cleared so that only this response's
							    // message shows.
							    mVerifyError.setText("");
							    mUserNameError.setText("");
							    // Code 140 shows the invalid-code message and 103 the user-name
							    // message; any other code opens the failure dialog.
							    if(ret==140){
							    	mVerifyError.setText(R.string.lenovouser_forget_error1);
							    }else if(ret==103){
							        mUserNameError.setText(R.string.lenovouser_forget_error3);
							    }else{
							    	showDialog(DIALOG_FAILURE);
							    }
							    // For any code except -1, the code field is cleared and onResume
							    // fetches a new captcha; with -1 the typed code and the current
							    // image stay.
							    if(ret!=-1){
								    mVerifyEdit.setText("");
									onResume();
								}
							}
						});
					}
				}
			}
		}.start();
	}
}
