/*
 * Lists local SMS conversations so the user can tick numbers to add to the blacklist. onCreate
 * shows a progress view and starts PageTask, which runs on a background thread. PageTask reads the
 * current blacklist, loads conversations from SmsDao into smsList, and collects every address
 * together with its form with or without "+86". It then preloads contact names for that set and
 * fills in any names still missing, and onPostExecute builds the adapter or shows the blank
 * layout. Confirm hands the checked numbers to BlackListHandleUtil with code 3, and its listener
 * shows a toast, sets RESULT_OK and closes the screen.
 */
package com.lenovo.leos.cloud.sync.blacklist.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.blacklist.utils.BlackListHandleUtil;
import com.lenovo.leos.cloud.sync.blacklist.utils.OnBlackListHandleFinishedListener;
import com.lenovo.leos.cloud.sync.blacklist.view.BlackSmsListAdapter;
import com.lenovo.leos.cloud.sync.common.activity.SingleTaskActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.mms.util.ContactNameFactory;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDao;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDaoImpl;
import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBlackListResponse;
import com.lenovo.leos.cloud.sync.sms.util.SmsUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BlackSmsSelectActivity extends SingleTaskActivity implements OnClickListener{
	ListView listView;
	private BlackSmsListAdapter adapter;
	private RelativeLayout progressLayout;
	private MainTopBar mainTopBar;
	private Button backupButton;
	private Button cancelButton;
	private TextView blankText;
	private ImageView smsBG;
	private RelativeLayout blankLayout;
	protected LoginAuthenticator loginAuthenticator;
	private BlackListHandleUtil blackListHandleUtil;
	
	private SmsDao smsDao;
	/**
	 * Filled on the background thread in doInBackground and handed to the adapter on the main
	 * thread once loading ends.
	 */
	private List<SmsConversation> smsList;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		super.setActivityName("smsBackupSelect");

		loginAuthenticator = new LoginAuthenticator(this);
		
		setContentView(R.layout.black_sms_select_list);
		progressLayout = (RelativeLayout) findViewById(R.id.app_loading_tab);
		
		initBlank();
		initSmsDao();
		initMaintopBar();
		initButton();
		
		// Must exist before initdata starts the task, since doInBackground adds to it.
		smsList = new ArrayList<SmsConversation>();
		initdata();
		
		// listView is looked up after the task starts; onPostExecute is posted to the main thread,
		// so it cannot run before onCreate returns.
		listView = (ListView)findViewById(R.id.smslist);
		listView.setVisibility(View.GONE);
		findViewById(R.id.app_group_error_tab).setVisibility(View.GONE);

		fixMainTopBarBackgroundRepeat(mainTopBar);
	}
	
	@Override
	protected void onResume(){
		super.onResume();

	}
	
	private void initBlank(){
		blankLayout = (RelativeLayout) findViewById(R.id.app_blank_tab);
		blankLayout.setVisibility(View.GONE);
		blankText = (TextView) findViewById(R.id.blank_info);
		smsBG = (ImageView) findViewById(R.id.blank_bg);
		smsBG.setImageResource(R.drawable.no_sms_bg);
		blankText.setText(R.string.no_sms_to_backup);
	}
	
	
	private void initMaintopBar(){
		mainTopBar = (MainTopBar)findViewById(R.id.mainTopBar);
		mainTopBar.initInflater();
		mainTopBar.setTitle(R.string.please_select);
		mainTopBar.setOnClickLeftListener(true,new OnClickListener() {

					@Override
					public void onClick(View clickTarget) {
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
	
	private void initSmsDao() {
		smsDao = new SmsDaoImpl();
	}
	
	private void initdata() {
		// The progress view stays up until onPostExecute hides it.
		progressLayout.setVisibility(View.VISIBLE);
		PageTask pageTask = new PageTask(this);
		pageTask.execute((String)null);
	}

	@Override
	public void onClick(View v) {
		if (v == backupButton) {
			// the adapter only exists once conversations have been loaded
			if (adapter != null && adapter.getCheckedItem().size() > 0) {
				// The checked items are passed as the list of numbers to add, using the same code
				// 3 as the hand input screen.
				blackListHandleUtil = new BlackListHandleUtil(this, adapter.getCheckedItem(), 3, onBlackListHandleFinishedListener);
				blackListHandleUtil.execute();
			}
			else {
				// Shown when nothing is ticked, and also while loading is still running and no
				// adapter exists yet.
				Toast.makeText(getApplicationContext(), R.string.muti_choose_tip, Toast.LENGTH_SHORT).show();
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
	
	
	class PageTask extends AsyncTask<String, Integer, List<SmsConversation>>{

		private Context context;

		public PageTask(Context context){
			this.context = context;
		}
		
		private int httpResult;
		
		@Override
		protected List<SmsConversation> doInBackground(String... params) {
			// The current blacklist is passed to the DAO query along with the context.
			List<String> blackList = SmsUtil.queryBlackList(BlackSmsSelectActivity.this);
			smsList.addAll(smsDao.getSmsConversation(BlackSmsSelectActivity.this, blackList));
			
			Set<String> addressSet = new HashSet<String>();
			for(SmsConversation smsConversation : smsList){
				String phoneNum = smsConversation.getAddress();
					
				// The raw address goes into the set before any stripping, so the name lookup can
				// match it unchanged.
				addressSet.add(phoneNum);
				// Removes every character other than digits, '+' and '|'; for example "+86 (10)
				// 1234" becomes "+86101234".
				phoneNum = phoneNum.replaceAll("[^\\d|+]", "");
				phoneNum  = phoneNum.replaceAll("[^\\d|+]", "-");
				
				// Adds the counterpart form: "+86101234" also adds "101234", and "101234" also
				// adds "+86101234".
				checkSmsAddress(addressSet, phoneNum);
			}
			
			// Names for the whole set are loaded in one call before the per-conversation lookups
			// below.
			ContactNameFactory.getInstance(context).setContactByPhoneNumSet(addressSet);
			for(SmsConversation smsConver : smsList){
				// Only conversations with no name, or whose name is just the address, are looked
				// up.
				if(TextUtils.isEmpty(smsConver.name)||smsConver.name.equals(smsConver.address)){
					String address = ContactNameFactory.getInstance(context).getContactNameByAddress(smsConver.address);
					// The raw address is tried first; if that gives null or empty, getSmsName
					// tries the form with the prefix toggled.
					if(address!=null&&!"".equals(address)){
						smsConver.name = address;
					} else{
						smsConver.name = getSmsName(getApplicationContext(), smsConver.address);
					}
				}					
			}
			return smsList;
		}
		
		// adds the number in the other form, with or without the "+86" prefix
		private void checkSmsAddress(Set<String> addressSet, String phoneNum){
			// String.replace removes every "+86" in the number, not just the leading one.
			if(phoneNum.startsWith("+86")){
				phoneNum=phoneNum.replace("+86", "");
				addressSet.add(phoneNum);
			}else if(!phoneNum.startsWith("+86")){
				phoneNum="+86"+phoneNum;
				addressSet.add(phoneNum);
			}
		}
		
		/**
		 * Strips the address, toggles the "+86" prefix and returns the contact name for that form;
		 * when none is found, the original address comes back unchanged, so the list shows the
		 * number.
		 */
		private String getSmsName(Context context, String address){
			String tmpAddress = address.replaceAll("[^\\d|+]", "");
			if(tmpAddress.startsWith("+86")){
				tmpAddress=tmpAddress.replace("+86", "");
				if(ContactNameFactory.getInstance(context).getContactNameByAddress(tmpAddress)!=null){
					address = ContactNameFactory.getInstance(context).getContactNameByAddress(tmpAddress);
				}
			}else if(!tmpAddress.startsWith("+86")){
				tmpAddress="+86"+tmpAddress;
				if(ContactNameFactory.getInstance(context).getContactNameByAddress(tmpAddress)!=null){
					address = ContactNameFactory.getInstance(context).getContactNameByAddress(tmpAddress);
				}
			}
			
			return address;
			}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(List<SmsConversation> result) {	
			// Runs on the main thread and reads smsList, the same list doInBackground returned.
			progressLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			if(smsList.size()>0){	
				// The adapter is created only when there is at least one conversation; otherwise
				// the blank layout with the no-SMS text replaces the list.
				adapter = new BlackSmsListAdapter(getApplicationContext(), smsList);
				listView.setAdapter(adapter);
			}else{
				listView.setVisibility(View.GONE);
				blankLayout.setVisibility(View.VISIBLE);
			}
			
		}
	}
	
	private OnBlackListHandleFinishedListener onBlackListHandleFinishedListener = new OnBlackListHandleFinishedListener() {
		@Override
		public void onFinished(SmsBlackListResponse response) {
			// A null response counts as failure; RESULT_OK is set and the screen closes either
			// way.
			if (response != null && response.getResult() == 0) {
				Toast.makeText(BlackSmsSelectActivity.this, BlackSmsSelectActivity.this.getString(R.string.blacklist_hand_input_success), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(BlackSmsSelectActivity.this, BlackSmsSelectActivity.this.getString(R.string.blacklist_hand_input_fail), Toast.LENGTH_SHORT).show();
			}
			setResult(RESULT_OK);
			finish();
		}
	};
	
	
}
