/*
 * Loads the device's local contacts on a background thread and groups them into six sources
 * (phone, SIM 1, SIM 2, WEIXIN, GOOGLE and other), each shown as a tab above one shared list.
 * initManager starts the load and posts MSG_INIT_LOCAL_CONTACT to mHandler. The handler hides the
 * tabs whose source is empty and selects the first non-empty one, or shows the blank view when all
 * six are empty. A tab click swaps the adapter's list and restyles the tabs through
 * mCurCheckState, mLastCheckState and the mLastTab* views. On a SIM tab, the tip bar button starts
 * an import through IccContactTaskHolder, and importProgressListener drives the progress dialog
 * and the success dialog.
 */
package com.lenovo.leos.cloud.sync.contact.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TaskResultCodeUtil;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.contact.icc.task.taskholder.IccContactTaskHolder;
import com.lenovo.leos.cloud.sync.contact.local.manager.impl.LocalContactMeanagerImpl;
import com.lenovo.leos.cloud.sync.contact.local.manager.vo.LocalSimpleContact;
import com.lenovo.leos.cloud.sync.contact.local.util.LocalContactUtil;

import java.util.List;

public class LocalContactCheckActivity extends BaseActivity implements ISupportPageReport{

	/**
	 * Tab identifiers kept in mCurCheckState and mLastCheckState; both the click listener and
	 * switchCheckState map any unmatched value to the phone tab.
	 */
	private static final int CHECK_STATE_PHONE = 1;

	private static final int CHECK_STATE_SIM_1 = 2;

	private static final int CHECK_STATE_SIM_2 = 3;

	private static final int CHECK_STATE_WEIXIN = 4;

	private static final int CHECK_STATE_GOOGLE = 5;

	private static final int CHECK_STATE_OTHER = 6;
	
	private LocalContactMeanagerImpl mLocalContactManager;
	
	private View mCheckContactMain;
	
	private View mCheckContactLoading;
	
	private View mCheckContactBlank;
	
	private ListView mCheckContactListView;
	
	private TextView mCheckPhoneMain;
	
	private TextView mCheckSim1Main;
	
	private TextView mCheckSim1Sub;
	
	private TextView mCheckSim2Main;
	
	private TextView mCheckSim2Sub;
	
	private TextView mCheckWeiXinMain;
	
	private TextView mCheckWeiXinSub;
	
	private TextView mCheckGoogleMain;
	
	private TextView mCheckGoogleSub;
	
	private TextView mCheckOtherMain;
	
	private TextView mCheckOtherSub;
	
	private View mCheckPhone; 
	
	private View mCheckSim1; 
	
	private View mCheckSim2; 
	
	private View mCheckWeiXin; 
	
	private View mCheckGoogle; 
	
	private View mCheckOther; 

	private View mLocalCheckTipBar;
	
	private TextView mLocalCheckTipBarTitle;
	
	private TextView mLocalCheckTipBarBtn;
	
	/**
	 * The tab whose list is showing now; it stays 0 until the load handler picks a non-empty tab.
	 */
	private int mCurCheckState;
	
	/**
	 * The tab that was selected before the latest click, compared with mCurCheckState so that a
	 * tap on the tab already open does nothing.
	 */
	private int mLastCheckState;
	
	private CheckContactListAdapter mAdapter;
	
	/**
	 * Views of the tab that is highlighted now, saved so setLastCheckViewBackgroung can reset them
	 * to the normal look before another tab is highlighted; all are null until the first
	 * updateLastClick.
	 */
	private View mLastTabBg;
	
	private TextView mLastTabMainText;
	
	private TextView mLastTabSubText;
	
	/**
	 * Obtained with the application context rather than this activity, so a running import is
	 * reachable again after the activity is recreated (see onReCreateResumeState).
	 */
	private final IccContactTaskHolder taskHolder = IccContactTaskHolder.getInstance(ApplicationUtil.getAppContext());
	
	private final static int MSG_INIT_LOCAL_CONTACT = 1;

	/**
	 * Built during construction on the main thread, so handleMessage runs there and may touch
	 * views once the background load finishes.
	 */
	private Handler mHandler = new  Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INIT_LOCAL_CONTACT:
				// cnt counts empty sources. The checks run in reverse tab order, so each non-empty
				// source overwrites the state and the earliest tab wins. Example: phone empty, SIM
				// 1 and GOOGLE filled gives GOOGLE first, then SIM 1 overwrites it; cnt ends at 4
				// and SIM 1 is selected.
				int cnt = 0;
				List<LocalSimpleContact> mOther = mLocalContactManager.getOthorContactList();
				if(mOther == null || mOther.size() == 0) {
					cnt++;
					mCheckOther.setVisibility(View.GONE);
				}else {
					mCurCheckState = CHECK_STATE_OTHER;
					mLastCheckState = CHECK_STATE_OTHER;
				}
				
				List<LocalSimpleContact>  mGoogle = mLocalContactManager.getGoogleContactList();
				if(mGoogle == null || mGoogle.size() == 0) {
					cnt++;
					mCheckGoogle.setVisibility(View.GONE);
				}else {
					mCurCheckState = CHECK_STATE_GOOGLE;
					mLastCheckState = CHECK_STATE_GOOGLE;
				}
				
				List<LocalSimpleContact> mWeiXin = mLocalContactManager.getWeiXinContactList();
				if(mWeiXin == null || mWeiXin.size() == 0) {
					cnt++;
					mCheckWeiXin.setVisibility(View.GONE);
				}else {
					mCurCheckState = CHECK_STATE_WEIXIN;
					mLastCheckState = CHECK_STATE_WEIXIN;
				}

				
				List<LocalSimpleContact> mSim2 = mLocalContactManager.getSIMSecondContactList();
				if(mSim2 == null || mSim2.size() == 0) {
					cnt++;
					mCheckSim2.setVisibility(View.GONE);
				}else {
					mCurCheckState = CHECK_STATE_SIM_2;
					mLastCheckState = CHECK_STATE_SIM_2;
				}
				List<LocalSimpleContact>  mSim1 = mLocalContactManager.getSIMFirstContactList();
				if(mSim1 == null || mSim1.size() == 0) {
					cnt++;
					mCheckSim1.setVisibility(View.GONE);
				}else {
					mCurCheckState = CHECK_STATE_SIM_1;
					mLastCheckState = CHECK_STATE_SIM_1;
				}
				List<LocalSimpleContact>  mPhone = mLocalContactManager.getMobilePhoneContactList();
				if(mPhone == null || mPhone.size() == 0) {
					cnt++;
					mCheckPhone.setVisibility(View.GONE);
				}else {
					mCurCheckState = CHECK_STATE_PHONE;
					mLastCheckState = CHECK_STATE_PHONE;
				}

				// Six empty sources means nothing to show. Otherwise updateLastClick records the
				// chosen tab so switchCheckState's reset touches only that tab before highlighting
				// it again.
				if(cnt == 6) {
					switchToLocalBlank();
				}else {
					updateLastClick();
					switchCheckState();
					switchToLocalContact();
				}
				break;
			}
			
		}
	};
	
	private void switchToLocalContact(){
		mCheckContactLoading.setVisibility(View.GONE);
		mCheckContactMain.setVisibility(View.VISIBLE);
	}
	
	private void switchToLocalBlank(){
		mCheckContactLoading.setVisibility(View.GONE);
		mCheckContactBlank.setVisibility(View.VISIBLE);
	}

	private void initTopBar(){
		setTitle(R.string.contact_check_local_title);
	}
	
	/**
	 * The holder is shared beyond this activity, so the import listener is dropped here whenever
	 * the holder reports a status other than 0, stopping callbacks into a destroyed activity.
	 */
	@Override
    public void onDestroy() {
		super.onDestroy();
		if(taskHolder.getCurrentStatus().taskStatus != 0){
			taskHolder.unRegisterListener();
		}
	}
	
	/**
	 * The manager is created before the thread starts. The message is sent only after
	 * initAllLocalContact returns, so the handler's getters read fully loaded lists.
	 */
	private void initManager(){
		mLocalContactManager = new LocalContactMeanagerImpl(this);
		
		ThreadUtil.runOnNewThread(new Runnable() {
			
			@Override
			public void run() {
				mLocalContactManager.initAllLocalContact();
				
				mHandler.sendEmptyMessage(MSG_INIT_LOCAL_CONTACT);
			}
		});
	}
	
	/**
	 * All six tabs share mCheckClickListener, which tells them apart by view id; the tip bar
	 * button is the only entry point to the SIM import.
	 */
	private void initView(){
		mCheckContactBlank = findViewById(R.id.local_contact_blank);
        TextView textView = (TextView) findViewById(R.id.local_check_contact_tv_empty);
        textView.setText(R.string.local_check_contact_empty);
		mCheckContactBlank.setVisibility(View.GONE);
		
		mCheckContactMain = findViewById(R.id.local_contact_main);
		mCheckContactLoading = findViewById(R.id.local_contact_loading);
		mCheckContactListView = (ListView) findViewById(R.id.local_check_contact_listview);
		mCheckPhone = findViewById(R.id.local_check_phone); 
		mCheckPhone.setOnClickListener(mCheckClickListener);
		mCheckSim1 = findViewById(R.id.local_check_sim_1); 
		mCheckSim1.setOnClickListener(mCheckClickListener);
		mCheckSim2 = findViewById(R.id.local_check_sim_2); 
		mCheckSim2.setOnClickListener(mCheckClickListener);
		mCheckWeiXin = findViewById(R.id.local_check_weixin); 
		mCheckWeiXin.setOnClickListener(mCheckClickListener);
		mCheckGoogle = findViewById(R.id.local_check_google); 
		mCheckGoogle.setOnClickListener(mCheckClickListener);
		mCheckOther = findViewById(R.id.local_check_other); 
		mCheckOther.setOnClickListener(mCheckClickListener);
		mCheckPhoneMain=(TextView) findViewById(R.id.local_check_phone_tab_main);
		mCheckSim1Main=(TextView) findViewById(R.id.local_check_sim1_tab_main);
		mCheckSim1Sub=(TextView) findViewById(R.id.local_check_sim1_tab_sub);
		mCheckSim2Main=(TextView) findViewById(R.id.local_check_sim2_tab_main);
		mCheckSim2Sub=(TextView) findViewById(R.id.local_check_sim2_tab_sub);
		mCheckWeiXinMain=(TextView) findViewById(R.id.local_check_weixin_tab_main);
		mCheckWeiXinSub=(TextView) findViewById(R.id.local_check_weixin_tab_sub);
		mCheckGoogleMain=(TextView) findViewById(R.id.local_check_google_tab_main);
		mCheckGoogleSub=(TextView) findViewById(R.id.local_check_google_tab_sub);
		mCheckOtherMain=(TextView) findViewById(R.id.local_check_other_tab_main);
		mCheckOtherSub=(TextView) findViewById(R.id.local_check_other_tab_sub);
		
		mLocalCheckTipBar = findViewById(R.id.local_check_tip_bar);
		mLocalCheckTipBarTitle = (TextView) findViewById(R.id.local_check_tip_bar_title);
		mLocalCheckTipBarBtn = (TextView) findViewById(R.id.local_check_tip_bar_button);
		mLocalCheckTipBarBtn.setOnClickListener(mImportSimClickListener);
		
		mAdapter = new CheckContactListAdapter(this);
		mCheckContactListView.setAdapter(mAdapter);
	}
	
	@Override
    protected void onCreateBody(Bundle savedInstanceState) {
		setContentView(R.layout.v4_local_contact_check);
		
		initManager();
		initTopBar();
		initView();
		initState();
    }
	
	/**
	 * Only the loading view is visible until the load handler switches to the main or the blank
	 * view.
	 */
	private void initState(){
		mCheckContactMain.setVisibility(View.GONE);
		mCheckContactLoading.setVisibility(View.VISIBLE);
		mCheckContactBlank.setVisibility(View.GONE);
	}
	
    private View.OnClickListener mCheckClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Taps are throttled: after one is accepted, further taps are ignored for 500 ms.
			if(!OperationEnableTimer.isEnable()){
				return;
			}
			OperationEnableTimer.disableOperation(500L);
			
			// The previous tab is saved first so an unchanged selection can be detected; the
			// default branch covers the phone tab's id.
			mLastCheckState = mCurCheckState;
			switch (v.getId()) {
			case R.id.local_check_sim_1:
				mCurCheckState = CHECK_STATE_SIM_1;
				break;
			case R.id.local_check_sim_2:
				mCurCheckState = CHECK_STATE_SIM_2;
				break;
			case R.id.local_check_weixin:
				mCurCheckState = CHECK_STATE_WEIXIN;
				break;
			case R.id.local_check_google:
				mCurCheckState = CHECK_STATE_GOOGLE;
				break;
			case R.id.local_check_other:
				mCurCheckState = CHECK_STATE_OTHER;
				break;
			default:
				mCurCheckState = CHECK_STATE_PHONE;
				break;
			}
			
			// switchCheckState must run before updateLastClick, because its reset still uses the
			// mLastTab* views of the old tab. In the other order the new tab would be reset and
			// then highlighted, and the old tab would stay highlighted.
			if(mLastCheckState != mCurCheckState){
				switchCheckState();
				updateLastClick();
			}
		}
	};

	/**
	 * Records which background and text views belong to the current tab. The phone tab has no sub
	 * text, so mLastTabSubText is null and the reset skips it.
	 */
	private void updateLastClick(){
		if(mCurCheckState == CHECK_STATE_PHONE){
			mLastTabBg = mCheckPhone;
			mLastTabMainText = mCheckPhoneMain;
			mLastTabSubText = null;
		}else if(mCurCheckState == CHECK_STATE_SIM_1){
			mLastTabBg = mCheckSim1;
			mLastTabMainText = mCheckSim1Main;
			mLastTabSubText = mCheckSim1Sub;
		}else if(mCurCheckState == CHECK_STATE_SIM_2){
			mLastTabBg = mCheckSim2;
			mLastTabMainText = mCheckSim2Main;
			mLastTabSubText = mCheckSim2Sub;
		}else if(mCurCheckState == CHECK_STATE_WEIXIN){
			mLastTabBg = mCheckWeiXin;
			mLastTabMainText = mCheckWeiXinMain;
			mLastTabSubText = mCheckWeiXinSub;
		}else if(mCurCheckState == CHECK_STATE_GOOGLE){
			mLastTabBg = mCheckGoogle;
			mLastTabMainText = mCheckGoogleMain;
			mLastTabSubText = mCheckGoogleSub;
		}else if(mCurCheckState == CHECK_STATE_OTHER){
			mLastTabBg = mCheckOther;
			mLastTabMainText = mCheckOtherMain;
			mLastTabSubText = mCheckOtherSub;
		}
	}
	
	private View.OnClickListener mImportSimClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			startIccContactImport();
		}
	};
	
	/**
	 * Only the two SIM states produce a list, converted to IccContact items. For any other state
	 * contactList stays null, no task starts and no dialog appears. The progress dialog is shown
	 * after the task is handed to the holder.
	 */
	private void startIccContactImport(){
		List<IccContact> contactList = null;
		if(mCurCheckState == CHECK_STATE_SIM_1){
	
			List<com.lenovo.leos.cloud.sync.contact.local.manager.vo.LocalSimpleContact> tempList = mLocalContactManager.getSIMFirstContactList();
			contactList = LocalContactUtil.conversion(tempList);
		}else if(mCurCheckState == CHECK_STATE_SIM_2){
			List<com.lenovo.leos.cloud.sync.contact.local.manager.vo.LocalSimpleContact> tempList = mLocalContactManager.getSIMSecondContactList();
			contactList = LocalContactUtil.conversion(tempList);
		}
		
		if(contactList != null){
			taskHolder.startRestoreTask(getApplicationContext(),importProgressListener, contactList);
			showProgressDialog();
		}
	}
	
	/**
	 * Runs on every resume. When the holder reports status 1 or 2, importProgressListener is
	 * registered again so an import started by an earlier instance keeps updating this one.
	 */
	public void onReCreateResumeState(){
		TaskStatusManager.TaskStatus taskStatus = taskHolder.getCurrentStatus();
		if (taskStatus.taskStatus == 2) {
			taskHolder.registerListener(importProgressListener);
		} else if (taskStatus.taskStatus == 1) {
			taskHolder.registerListener(importProgressListener);
		}
	}
	
	private void hideResultDialog(){
		DialogUtil.dismissDialog();
	}
	
	/**
	 * Stores the IS_SIM_IMPORT flag before showing the dialog. The positive button clears the task
	 * and closes the activity. The other button opens the system contacts list in a new task; if
	 * no activity can handle that, a toast shows the button label followed by the failure title.
	 * Either way the dialog is dismissed and the task cleared.
	 */
	private void showSuccesDialog(){
		SettingTools.saveBoolean("IS_SIM_IMPORT", true);
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					taskHolder.clearTask();
					LocalContactCheckActivity.this.finish();
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					String showmsg = getString(R.string.dialog_button_show_contact);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						showmsg += getString(R.string.dialog_fail_title);
						ToastUtil.showMessage(LocalContactCheckActivity.this, showmsg);
					}
					hideResultDialog();
					taskHolder.clearTask();
				}
			}
		};
		DialogUtil.showTipDialog(this, 
				getString(R.string.import_success), 
				getString(R.string.contact_sim_import_success), 
				getString(R.string.exit_dialog_confirm),
				getString(R.string.dialog_button_show_contact), false, l);
	}
	
	private void showLoadingDialog(int resId){
		DialogUtil.showProgressDialog(this, null, getString(resId),
		        null, null, true);
	}
	
	private void hideProgressDialog(){
		DialogUtil.dismissDialog();
	}
	
	/**
	 * Cancelling the progress dialog while the holder reports any status other than 2 shows a
	 * cancelling message, cancels and clears the task, then dismisses the dialog. With status 2
	 * the cancel is ignored and the task keeps running.
	 */
	private DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (taskHolder.getCurrentStatus().taskStatus != 2) {
				showLoadingDialog(R.string.cancel_dialog_text);
				taskHolder.cancelTask();
				taskHolder.clearTask();
				hideProgressDialog();
			}
		}
	};
	
	/**
	 * Attaches progressCancelListener, so backing out of the dialog goes through the cancel rules
	 * above.
	 */
	private void showProgressDialog() {
		DialogUtil.showProgressBarDialog(this, 
				getString(R.string.contact_sim_list_title),
				getString(R.string.contact_sim_import_doing), 
				null, null, null, progressCancelListener, false, 0);
	}
	
	private void hideLoadingDialog() {
		DialogUtil.dismissDialog();
	}
	
	/**
	 * Callbacks from the import task. The progress and finish work is posted with runOnUiThread
	 * before it touches the dialog, and a null bundle makes either callback return at once.
	 */
	private ProgressListener importProgressListener = new ProgressListener() {
		
		@Override
		public void onStart(Bundle bundle) {
			// do nothing;
		}
		
		@Override
		public void onSubProgress(long completed, long total, Bundle bundle) {
			// do nothing
		}
		
		@Override
		public void onProgress(final long current, long total, Bundle bundle) {
			if(bundle == null)
				return;
			// current is cast to int and used as the progress bar value directly, with total not
			// taken into account.
			final String msg = getApplicationContext().getString(R.string.contact_sim_import_doing);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogUtil.setProgressBarMessage(msg);
					DialogUtil.setProgressBarProgress((int) current);
				}
			});
		}
		
		@Override
		public void onFinish(final Bundle bundle) {
			if(bundle == null)
				return;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The bar is set to 100 before closing. The "result" code decides whether the
					// success dialog appears; on a failed result the dialogs just close with no
					// message.
					DialogUtil.setProgressBarProgress(100);
					hideProgressDialog();
					hideLoadingDialog();
					
					final int result = bundle.getInt("result");
					if(TaskResultCodeUtil.isResultOk(result)){
						LocalContactCheckActivity.this.showSuccesDialog();
					}
				}
			});
		}
	};
	
	 @Override
	 public  void onResume() {
        super.onResume();
        onReCreateResumeState();
	 }
	 
	 /**
	  * Resets the previously highlighted tab, loads the current source into the adapter and
	  * highlights the current tab. It also sets the tip bar: SIM tabs show the SIM tip with the
	  * import button, WEIXIN and phone show their tip without the button, and GOOGLE and other
	  * hide the bar.
	  */
	 private void switchCheckState(){
		 setLastCheckViewBackgroung();
		 switch (mCurCheckState) {
		case CHECK_STATE_SIM_1:
			mAdapter.setData(mLocalContactManager.getSIMFirstContactList());
			mCheckSim1.setBackgroundResource(R.drawable.v4_local_contact_check_tab_click);
			mCheckSim1Main.setTextColor(getResources().getColor(R.color.local_contact_check_tab_main_text_click));
			mCheckSim1Sub.setTextColor(getResources().getColor(R.color.local_contact_check_tab_sub_text_click));
			
			mLocalCheckTipBar.setVisibility(View.VISIBLE);
			mLocalCheckTipBarTitle.setText(R.string.local_check_sim_tips);
			mLocalCheckTipBarBtn.setVisibility(View.VISIBLE);
			break;
		case CHECK_STATE_SIM_2:
			mAdapter.setData(mLocalContactManager.getSIMSecondContactList());
			mCheckSim2.setBackgroundResource(R.drawable.v4_local_contact_check_tab_click);
			mCheckSim2Main.setTextColor(getResources().getColor(R.color.local_contact_check_tab_main_text_click));
			mCheckSim2Sub.setTextColor(getResources().getColor(R.color.local_contact_check_tab_sub_text_click));
			
			mLocalCheckTipBar.setVisibility(View.VISIBLE);
			mLocalCheckTipBarTitle.setText(R.string.local_check_sim_tips);
			mLocalCheckTipBarBtn.setVisibility(View.VISIBLE);
			break;
		case CHECK_STATE_WEIXIN:
			mAdapter.setData(mLocalContactManager.getWeiXinContactList());
			mCheckWeiXin.setBackgroundResource(R.drawable.v4_local_contact_check_tab_click);
			mCheckWeiXinMain.setTextColor(getResources().getColor(R.color.local_contact_check_tab_main_text_click));
			mCheckWeiXinSub.setTextColor(getResources().getColor(R.color.local_contact_check_tab_sub_text_click));
			
			mLocalCheckTipBar.setVisibility(View.VISIBLE);
			mLocalCheckTipBarTitle.setText(R.string.local_check_weixin_tips);
			mLocalCheckTipBarBtn.setVisibility(View.GONE);
			break;
		case CHECK_STATE_GOOGLE:
			mAdapter.setData(mLocalContactManager.getGoogleContactList());
			mCheckGoogle.setBackgroundResource(R.drawable.v4_local_contact_check_tab_click);
			mCheckGoogleMain.setTextColor(getResources().getColor(R.color.local_contact_check_tab_main_text_click));
			mCheckGoogleSub.setTextColor(getResources().getColor(R.color.local_contact_check_tab_sub_text_click));
			
			mLocalCheckTipBar.setVisibility(View.GONE);
			break;
		case CHECK_STATE_OTHER:
			mAdapter.setData(mLocalContactManager.getOthorContactList());
			mCheckOther.setBackgroundResource(R.drawable.v4_local_contact_check_tab_click);
			mCheckOtherMain.setTextColor(getResources().getColor(R.color.local_contact_check_tab_main_text_click));
			mCheckOtherSub.setTextColor(getResources().getColor(R.color.local_contact_check_tab_sub_text_click));
			
			mLocalCheckTipBar.setVisibility(View.GONE);
			break;
		default:
			// The phone tab has no sub text view, so only its main text is recoloured.
			mAdapter.setData(mLocalContactManager.getMobilePhoneContactList());
			mCheckPhone.setBackgroundResource(R.drawable.v4_local_contact_check_tab_click);
			mCheckPhoneMain.setTextColor(getResources().getColor(R.color.local_contact_check_tab_main_text_click));
			
			mLocalCheckTipBar.setVisibility(View.VISIBLE);
			mLocalCheckTipBarTitle.setText(R.string.local_check_phone_tips);
			mLocalCheckTipBarBtn.setVisibility(View.GONE);
			break;
		}
	 }
	 
	 /**
	  * Each view is checked for null because nothing is recorded before the first updateLastClick,
	  * and the phone tab never records a sub text.
	  */
	 private void setLastCheckViewBackgroung(){
		 if(mLastTabBg != null){
			 mLastTabBg.setBackgroundResource(R.drawable.v4_local_contact_check_tab_normal);
		 }
		 if(mLastTabMainText != null){
			 mLastTabMainText.setTextColor(getResources().getColor(R.color.local_contact_check_tab_main_text_nor));
		 }
		 if(mLastTabSubText != null){
			 mLastTabSubText.setTextColor(getResources().getColor(R.color.local_contact_check_tab_sub_text_nor));
		 }
	 }
	 
	 /**
	  * Read-only list of LocalSimpleContact rows for the selected tab; setData replaces the whole
	  * list and redraws.
	  */
	 class CheckContactListAdapter extends BaseAdapter {

			private Context mContext;

			private List<LocalSimpleContact> mDataList;

			public CheckContactListAdapter(Context context) {
				this.mContext = context;
			}

			public void setData(List<LocalSimpleContact> list) {
				mDataList = list;
				this.notifyDataSetChanged();
			}
			
			@Override
			public int getCount() {
				// A null list counts as empty, so the list shows no rows before the first setData.
				return mDataList != null ? mDataList.size() : 0;
			}

			@Override
			public LocalSimpleContact getItem(int position) {
				// Out-of-range positions or a null list yield null instead of throwing; getView
				// treats null as a row with no text.
				return mDataList == null || position < 0 || position >= mDataList.size() ? null : mDataList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				DataHolder dataHolder;
				// Rows are recycled: a new row gets its holder stored as the view tag, and a
				// reused row reads it back.
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.v4_contact_list_item, null, false);
					dataHolder = createHolder(convertView);
				} else {
					dataHolder = (DataHolder) convertView.getTag();
				}
				// Both texts are cleared first so a recycled row never keeps the previous
				// contact's name or number when the new item lacks one.
				dataHolder.mMainTV.setText("");
				dataHolder.mSecondTV.setText("");

				LocalSimpleContact item = getItem(position);
				if (item != null) {
					String displayName = item.getDisplayName();
					if (displayName != null) {
						dataHolder.mMainTV.setText(displayName);
					}
					List<String> phoneNum=item.getPhoneNum();
					// Only the first number is shown; mDescTV becomes visible when a contact has
					// more than one. Example: two numbers show the first one plus the marker, and
					// one number shows the number alone.
					if (phoneNum != null && phoneNum.size() >0) {
						if(phoneNum.size()>1){
							dataHolder.mDescTV.setVisibility(View.VISIBLE);
						}else{
							dataHolder.mDescTV.setVisibility(View.GONE);
						}
						String phone=phoneNum.get(0);
						if(phone!=null){
							dataHolder.mSecondTV.setText(phone);
						}
					}else{
						dataHolder.mDescTV.setVisibility(View.GONE);
					}
				}
				return convertView;
			}

			/**
			 * Caches the row's views and hides the row's check box, since this list offers no
			 * selection.
			 */
			private DataHolder createHolder(View convertView) {
				DataHolder dataHolder = new DataHolder();
				dataHolder.mMainTV = (TextView) convertView.findViewById(R.id.name_text);
				dataHolder.mSecondTV = (TextView) convertView.findViewById(R.id.content_text);
				dataHolder.mDescTV =  convertView.findViewById(R.id.desc_text);
				View cb = convertView.findViewById(R.id.check_box);
				cb.setVisibility(View.GONE);

				convertView.setTag(dataHolder);
				return dataHolder;
			}

			private class DataHolder {
				TextView mMainTV = null;
				TextView mSecondTV = null;
				View mDescTV = null;
			}
	 }

	/**
	 * Fixed page name returned for ISupportPageReport.
	 */
	@Override
	public String pageNameReport() {
		return "Addressbook_L";
	}
}
