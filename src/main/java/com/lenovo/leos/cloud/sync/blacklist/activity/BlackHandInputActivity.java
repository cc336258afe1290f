/*
 * Takes one phone number typed by the user and submits it to the blacklist handler. The confirm
 * button normalizes the text with SmsUtil.formatPhone and shows a prompt toast if nothing is left.
 * Otherwise it wraps the number in a one-element list and passes it to BlackListHandleUtil with
 * code 3. When the handler reports back, the listener shows a success or failure toast, sets
 * RESULT_OK and closes the screen. The cancel button and the top bar's back button close it
 * without setting a result.
 */
package com.lenovo.leos.cloud.sync.blacklist.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.blacklist.utils.BlackListHandleUtil;
import com.lenovo.leos.cloud.sync.blacklist.utils.OnBlackListHandleFinishedListener;
import com.lenovo.leos.cloud.sync.common.activity.SingleTaskActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBlackListResponse;
import com.lenovo.leos.cloud.sync.sms.util.SmsUtil;

import java.util.ArrayList;
import java.util.List;

public class BlackHandInputActivity extends SingleTaskActivity implements OnClickListener{
	private TextView inputText;
	private MainTopBar mainTopBar;
	private Button backupButton;
	private Button cancelButton;
	protected LoginAuthenticator loginAuthenticator;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		super.setActivityName("smsBackupSelect");

		loginAuthenticator = new LoginAuthenticator(this);
		
		// The three init helpers below look up views in this layout, so they must run after it is
		// set; before that, findViewById returns null.
		setContentView(R.layout.blacklist_hand_input);
		
		initBlank();
		initMaintopBar();
		initButton();
		
	}
	
	@Override
	protected void onResume(){
		super.onResume();

	}
	
	private void initBlank(){
		inputText = (TextView) findViewById(R.id.phone_input);
	}
	
	
	private void initMaintopBar(){
		mainTopBar = (MainTopBar)findViewById(R.id.mainTopBar);
		mainTopBar.initInflater();
		mainTopBar.setTitle(R.string.choice_sms_to_backup);
		mainTopBar.setOnClickLeftListener(true,new OnClickListener() {

					@Override
					public void onClick(View clickTarget) {
						// Back records the return action, closes this screen and clears the
						// current task in TaskHoldersManager.
						ReaperUtil.trackUserAction("smsBackupReturn", "smsBackupSelect");
						finish();
						TaskHoldersManager.clearCurrentTask();
					}
		}, R.string.top_bar_left_button);
	}
	
	private void initButton(){
		backupButton = (Button)findViewById(R.id.backupButton);
		cancelButton = (Button)findViewById(R.id.cancelButton);
		backupButton.setText(R.string.exit_dialog_confirm);
		cancelButton.setText(R.string.exit_dialog_cancel);
		
		backupButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Buttons are matched by identity against the stored fields, so only these two views do
		// anything here.
		if (v == backupButton) {
			String phoneNum = inputText.getText().toString();
			// Normalization runs before the emptiness check, so text that formats to nothing is
			// treated like no input.
			phoneNum = SmsUtil.formatPhone(phoneNum);
			if (TextUtils.isEmpty(phoneNum)) {
				Toast.makeText(this, getString(R.string.blacklist_hand_input_phone), Toast.LENGTH_SHORT).show();
			} else {
				List<String> addList = new ArrayList<String>();
				addList.add(phoneNum);
				// Code 3 is the same value BlackSmsSelectActivity passes when it adds the checked
				// numbers.
				BlackListHandleUtil blackListHandleUtil = new BlackListHandleUtil(this, addList, 3, blackListHandleFinishedListener);
				blackListHandleUtil.execute();
			}
			
			
		} else if (v == cancelButton) {
			finish();
		}
		
	}
	
	@Override
	protected void onPause(){
		super.onPause();

	}

	@Override
	protected void initSyncButton() {
		
	}

	@Override
	protected void initStatisticsData() {
		
	}

	@Override
	protected void refreshCloudData() {
		
	}

	@Override
	protected void showAccountName(String userName) {
		
	}

	@Override
	protected void setCustomContentView() {
		
	}
	
	private OnBlackListHandleFinishedListener blackListHandleFinishedListener = new OnBlackListHandleFinishedListener() {
		
		@Override
		public void onFinished(SmsBlackListResponse response) {
			// A result of 0 counts as success; any other value shows the failure toast.
			if (response.getResult() == 0) {
				Toast.makeText(BlackHandInputActivity.this, BlackHandInputActivity.this.getString(R.string.blacklist_hand_input_success), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(BlackHandInputActivity.this, BlackHandInputActivity.this.getString(R.string.blacklist_hand_input_fail), Toast.LENGTH_SHORT).show();
			}
			// RESULT_OK is set on success and failure alike, so a caller cannot tell them apart
			// from the result code.
			setResult(RESULT_OK);
			finish();
		}
	};

}
