/*
 * Lets the user pick SMS conversations stored on the server and start restoring them to the phone.
 * Creation binds the views and starts PageTask, which fetches the conversation list over HTTPS in
 * the background, resolves names, and splits the conversations between a left and a right screen
 * of a two-screen ScrollLayout driven by a tab toggle. onPostExecute picks a list, blank or error
 * view from the httpResult code that the task set. Each screen has a restore button and a
 * select-all/none button whose labels and actions depend on smsCount, which the adapters' count
 * listeners update. Restoring hands the checked conversations to TaskHoldersManager, and onResume
 * registers the progress listeners again on a running task.
 */
package com.lenovo.leos.cloud.sync.sms.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.layout.TabToggleButton;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.activity.SingleTaskActivity;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.task.HttpRequestTask;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.ScrollLayout;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDao;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDaoImpl;
import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestorePhoneListResponse;
import com.lenovo.leos.cloud.sync.sms.view.SmsListAdapter;
import com.lenovo.leos.cloud.sync.smsv2.util.ContactNameCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for all four operation buttons, so onClick tells them apart by
 * reference.
 */
public class SmsRestoreActivityV2 extends SingleTaskActivity implements View.OnClickListener{

	
	/**
	 * Holds the activity so anonymous listeners and the inner task can pass it where an Activity
	 * or Context is needed.
	 */
	private Activity mContext = this;
	
	

	private MainTopBar mainTopBar;
	/**
	 * Screen indices shared by ScrollLayout, the tab toggle and the left/right choices below;
	 * currentPosition says which screen the operation buttons act on.
	 */
	public static final int POSITION_LEFT = 0;
	public static final int POSITION_RIGHT = 1;
	private int currentPosition = POSITION_LEFT;
	private RelativeLayout progressLayoutLeft;
	private RelativeLayout progressLayoutRight;
	private Button restoreButtonLeft;
	private Button restoreButtonRight;

	private Button cancelButtonLeft;
	private Button cancelButtonRight;
	private List<SmsConversation> smsListLeft;
	private List<SmsConversation> smsListRight;
	ListView listViewLeft;
	ListView listViewRight;
	private SmsListAdapter adapterLeft;
	private SmsListAdapter adapterRight;
	private RelativeLayout blankLayoutLeft;
	private RelativeLayout blankLayoutRight;
	private TextView blankTextLeft;
	private TextView blankTextRight;
	private SmsDao smsDao;
	/**
	 * Shared by both count listeners: it holds the count last reported by either adapter, and
	 * onClick and doRestoreAction branch on it.
	 */
	private int smsCount;
	protected LoginAuthenticator loginAuthenticator;
	private View operationLayoutLeft;
	private View operationLayoutRight;


	private View networkErrorLeft;
	private View networkErrorRight;


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setActivityName("smsRestoreSelect");
		initAllData();
		// Must run after initAllData, because mainTopBar is only assigned inside initMaintopBar.
		fixMainTopBarBackgroundRepeat(mainTopBar);
	}
	
	
	private void showListViewLayout(int position, boolean show){
    	ListView currentListView = ((position == POSITION_LEFT) ? listViewLeft : listViewRight);
    	if(show){
    		currentListView.setVisibility(View.VISIBLE);
    	}else{
    		currentListView.setVisibility(View.GONE);
    	}
	}
	
	/**
	 * Records the position first so restore and select actions target this screen, then attaches
	 * the adapter only if list, view and adapter all exist; before PageTask finishes, or for a
	 * side with no conversations, nothing is shown.
	 */
	private void positionChanged(int position){
		currentPosition = position;
		boolean isPositionLeft = (position == POSITION_LEFT);
		List<SmsConversation> list = isPositionLeft ? smsListLeft : smsListRight;
		ListView listView = isPositionLeft ? listViewLeft : listViewRight;
		SmsListAdapter adapter = isPositionLeft ? adapterLeft : adapterRight; 
		if(adapter != null && list != null && listView != null){
			showListViewLayout(position, true);
			listView.setAdapter(adapter);
			adapter.refreshCount();
		}
	}
	
	/**
	 * With a nonzero count, e.g. 3 checked, the restore button reads the recovery label plus "(3)"
	 * and the second button becomes select-none; with zero they read cancel and select-all,
	 * matching the branches in doRestoreAction and onClick.
	 */
	private SmsListAdapter.OnSmsCountChangedListener onLeftSmsCountChangedListener = new SmsListAdapter.OnSmsCountChangedListener() {
		
		@Override
		public void onCountChanged(int presentCount) {
			smsCount = presentCount;
			if(presentCount != 0) {
				restoreButtonLeft.setText(getResources().getString(R.string.action_recovery) + "(" + presentCount + ")");
				cancelButtonLeft.setText(R.string.select_none);
			}else {
				restoreButtonLeft.setText(R.string.cancel);
				cancelButtonLeft.setText(R.string.app_selectall_button_text);
			}
			
		}
	};
	/**
	 * Same labelling for the right screen; it writes the same smsCount field as the left listener.
	 */
	private SmsListAdapter.OnSmsCountChangedListener onRightSmsCountChangedListener =  new SmsListAdapter.OnSmsCountChangedListener() {
		
		@Override
		public void onCountChanged(int presentCount) {
			smsCount = presentCount;
			if(presentCount != 0) {
				restoreButtonRight.setText(getResources().getString(R.string.action_recovery) + "(" + presentCount + ")");
				cancelButtonRight.setText(R.string.select_none);
			}else {
				restoreButtonRight.setText(R.string.cancel);
				cancelButtonRight.setText(R.string.app_selectall_button_text);
			}
			
		}
	};


	private ScrollLayout scrollLayout;
	
	protected TabToggleButton tabToggleButton;
	/**
	 * 所有成员变量都在这里初始化，方便查找
	 */
	private void initAllData(){
		// Every findViewById below depends on this layout being set first.
		setContentView(R.layout.sms_list_restore);
		progressLayoutLeft = (RelativeLayout)findViewById(R.id.network_loading_left);
		progressLayoutRight = (RelativeLayout)findViewById(R.id.network_loading_right);
		smsDao = new SmsDaoImpl();
		listViewLeft = (ListView)findViewById(R.id.smslist_left);
		// Both lists stay hidden until PageTask's result decides what to show.
		listViewLeft.setVisibility(View.GONE);
		
		listViewRight = (ListView)findViewById(R.id.smslist_right);
		listViewRight.setVisibility(View.GONE);
		tabToggleButton = (TabToggleButton) findViewById(R.id.sms_tab);
		scrollLayout = (ScrollLayout) findViewById(R.id.sms_view_pager);
		networkErrorLeft = findViewById(R.id.network_error_left);
		networkErrorRight = findViewById(R.id.network_error_right);
		
		
		tabToggleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 如果被选中
				if (scrollLayout != null) {
					if (v.getId() == R.id.tab_toggle_left) {
						scrollLayout.snapToScreen(POSITION_LEFT);
						positionChanged(POSITION_LEFT);
					} else {
						scrollLayout.snapToScreen(POSITION_RIGHT);
						positionChanged(POSITION_RIGHT);
					}
				}
			}
		});
		scrollLayout.setToScreen(POSITION_LEFT);
		// Keeps the tab selection in step with swipes; when a tab click has already called
		// positionChanged, currentPosition matches and that work is not repeated.
		scrollLayout.setOnScrollToScreen(new ScrollLayout.OnScrollToScreenListener() {

			@Override
			public void doAction(int which) {
				tabToggleButton.setButtonSelected(which);
				if(which != currentPosition){
					positionChanged(which);
				}
			}
		});
		
		// The operation layouts must be bound before initData, because execute() runs onPreExecute
		// at once and it hides those layouts.
		initBlank();
		initMaintopBar();
		initOperationLayout();
		// A failure starting the task is only printed; the screen stays as initialised.
		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initOperationLayout(){
		
		operationLayoutLeft = findViewById(R.id.operation_layout_left);
		operationLayoutRight = findViewById(R.id.operation_layout_right);
		initLeftOperationButton();
		initRightOperationButton();
	}
	private void initLeftOperationButton() {
		// Both operation layouts contain buttons with the same ids, so each lookup is scoped to
		// its own layout.
		restoreButtonLeft = (Button) operationLayoutLeft.findViewById(R.id.backupButton);
		cancelButtonLeft = (Button) operationLayoutLeft.findViewById(R.id.cancelButton);
		restoreButtonLeft.setOnClickListener(this);
		cancelButtonLeft.setOnClickListener(this);
		initLeftOperationButtonText();
	}


	/**
	 * Starting labels equal the zero-selection state set by the count listeners.
	 */
	protected void initLeftOperationButtonText() {
		restoreButtonLeft.setText(R.string.cancel);
		cancelButtonLeft.setText(R.string.app_selectall_button_text);
	}
	protected void initRightOperationButtonText() {
		restoreButtonRight.setText(R.string.cancel);
		cancelButtonRight.setText(R.string.app_selectall_button_text);
	}
	private void initRightOperationButton() {
		restoreButtonRight = (Button) operationLayoutRight.findViewById(R.id.backupButton);
		cancelButtonRight = (Button) operationLayoutRight.findViewById(R.id.cancelButton);
		restoreButtonRight.setOnClickListener(this);
		cancelButtonRight.setOnClickListener(this);
		initRightOperationButtonText();
	}
	/**重写父类的方法**/
	@Override
	protected void onResume() {
		super.onResume();
		if(TaskHoldersManager.getCurrent() != null){
			// Status code 2 only re-registers the progress listeners; code 1 also shows the
			// progress dialog first; any other code does nothing.
			TaskStatus status = TaskHoldersManager.getCurrent().getCurrentStatus();//onResume获取当前Task
			if(status.taskStatus == 2){
				//回调监听
				TaskHoldersManager.getCurrent().registerListener(progressListeners);
			}else if(status.taskStatus == 1){
				showProgressDialog();
				TaskHoldersManager.getCurrent().registerListener(progressListeners);
			}
		}
	}
	

	
	/**
	 * Blank layouts start hidden with per-screen default texts; the error views in PageTask may
	 * overwrite these texts later.
	 */
	private void initBlank(){
		blankLayoutLeft = (RelativeLayout) findViewById(R.id.app_blank_left);
		blankLayoutLeft.setVisibility(View.GONE);
		blankLayoutRight = (RelativeLayout) findViewById(R.id.app_blank_right);
		blankLayoutRight.setVisibility(View.GONE);
		blankTextLeft = (TextView)blankLayoutLeft.findViewById(R.id.blank_info);
		blankTextLeft.setText(R.string.no_sms_to_contact_restore);
		blankTextRight = (TextView)blankLayoutRight.findViewById(R.id.blank_info);
		blankTextRight.setText(R.string.no_sms_to_other_restore);
		((ImageView) findViewById(R.id.blank_bg)).setImageResource(R.drawable.no_sms_bg);
	}
	
	private void initData() throws Exception{
		PageTask pageTask = new PageTask(this);
		pageTask.execute();
	}
	
	/**
	 * httpResult codes used here: 0 success, 2 other failure, 3 network or I/O failure (also the
	 * default), 4 authorization failure; onPostExecute maps each to a view.
	 */
	class PageTask extends AsyncTask<String, Integer, SmsRestorePhoneListResponse>{
		public PageTask(Context context) {
			this.context = context;
		}

		private int httpResult;
		private Context context;
		@Override
		protected SmsRestorePhoneListResponse doInBackground(String... params) {
			SmsRestorePhoneListResponse mAppsList = null;
			// Starts at 3 so an unreachable server or an exception before the request ends up as
			// the network error view.
			httpResult = 3;
			try {
				ContactNameCache.getInstance();
				if (Utility.isServerReachable(context)) {
					mAppsList = getPhoneList();
					// Runs on the background thread and fills the activity's lists and adapters,
					// which onPostExecute then reads on the UI thread.
					buildSmsList(mAppsList);
				} 

			} catch (Exception e) {
				e.printStackTrace();
			}
			return mAppsList;
		}

		private void buildSmsList(SmsRestorePhoneListResponse result) {
			// Only a successful fetch with a parsed response rebuilds the lists; otherwise lists
			// and adapters keep their earlier values, which are null on the first run.
			if(httpResult == 0 && result != null){
				if(smsListLeft == null){
					smsListLeft = new ArrayList<SmsConversation>();
				}
				if(smsListRight == null){
					smsListRight = new ArrayList<SmsConversation>();
				}
				// Clearing keeps a rerun from refresh from adding conversations twice.
				smsListLeft.clear();
				smsListRight.clear();
				List<SmsConversation> smsList = result.getAllSms();
				// Names must be resolved before the split below, which compares each name with its
				// address.
				setListContent(smsList, context);
				// A conversation whose name equals its address has no contact name and goes to the
				// right screen. Everything else goes to the left screen.
				for (SmsConversation smsConver : smsList) {
					if (smsConver.address.equals(smsConver.name)) {
						smsListRight.add(smsConver);
					} else {
						smsListLeft.add(smsConver);
					}
				}
				// Adapters are only created for a non-empty side; showAdapterLeftRight checks list
				// size as well, so a side that became empty shows as blank even if an older
				// adapter remains.
				if(smsListLeft.size() > 0){
					adapterLeft = new SmsListAdapter(mContext, smsListLeft, onLeftSmsCountChangedListener);
				}
				if(smsListRight.size() > 0){
					adapterRight = new SmsListAdapter(mContext, smsListRight, onRightSmsCountChangedListener);
				}
			}
		}

		/**
		 * Sends a GET over SSL for the phone list; a nonzero start() result becomes code 3, a 401
		 * from getResponseInputStream becomes 4, other I/O errors 3, and any other exception, such
		 * as a non-200 code or a parse failure, becomes 2.
		 */
		private SmsRestorePhoneListResponse getPhoneList() {
			String remoteMethod = "pcs/v3/phonelist";
			SmsRestorePhoneListResponse response = null;
			HttpURIMaker httpURIMaker = Utility.getSmsURIMaker(SmsRestoreActivityV2.this, remoteMethod);
			httpURIMaker.setSSL(true);
			HttpRequestTask request = HttpRequestTask.newGetInstance(context, httpURIMaker, null);
			httpResult = request.start();
			try {
				if (httpResult == 0) {
					String responseJSONString = StreamUtil.read(getResponseInputStream(request));
					response = new SmsRestorePhoneListResponse(responseJSONString);
				} else {
					httpResult = 3;
				}
			} catch (STAuthorizationException e) {
				httpResult = 4;
				return null;
			} catch (IOException e) {
				httpResult = 3;
				return null;
			} catch (Exception ex) {
				httpResult = 2;
				return null;
			}
			return response;
		}

		@Override
		protected void onPostExecute(SmsRestorePhoneListResponse result) {
			progressLayoutLeft.setVisibility(View.GONE);
			progressLayoutRight.setVisibility(View.GONE);
			if (httpResult == 0) {
				if (result != null) {
					showAdapterLeftRight();
				} else {
					hideViewForListEmpty();
				}
			} else if (httpResult == 4) {
				showAuthExceptionView();
			} else if (httpResult == 3) {
				showNetworkExceptionView();
			} else if (httpResult == 2) {
				showResultExceptionView();
			}
		}

		@Override
		protected void onPreExecute() {
			operationLayoutLeft.setVisibility(View.GONE);
			operationLayoutRight.setVisibility(View.GONE);
			progressLayoutLeft.setVisibility(View.VISIBLE);
			progressLayoutRight.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		private void showResultExceptionView() {
			blankLayoutLeft.setVisibility(View.VISIBLE);
			blankLayoutRight.setVisibility(View.VISIBLE);
			blankTextLeft.setText(R.string.photo_network_failure);
			blankTextRight.setText(R.string.photo_network_failure);
		}
		
		/**
		 * Shows both network error views with their refresh and settings handlers; the blank
		 * layouts are made INVISIBLE rather than shown.
		 */
		private void showNetworkExceptionView() {
			showNetworkErrorView(POSITION_LEFT);
			showNetworkErrorView(POSITION_RIGHT);
			blankLayoutLeft.setVisibility(View.INVISIBLE);
			blankLayoutRight.setVisibility(View.INVISIBLE);
			blankTextLeft.setText(R.string.photo_network_failure);
			blankTextRight.setText(R.string.photo_network_failure);
		}

		private void showAuthExceptionView() {
			blankLayoutLeft.setVisibility(View.VISIBLE);
			blankLayoutRight.setVisibility(View.VISIBLE);
			blankTextLeft.setText(R.string.photo_authorization_failure);
			blankTextRight.setText(R.string.photo_authorization_failure);
			
		}
		private void hideViewForListEmpty() {
			listViewLeft.setVisibility(View.GONE);
			blankLayoutLeft.setVisibility(View.VISIBLE);
			operationLayoutLeft.setVisibility(View.GONE);
			listViewRight.setVisibility(View.GONE);
			blankLayoutRight.setVisibility(View.VISIBLE);
			operationLayoutRight.setVisibility(View.GONE);
		}
		/**
		 * For each side, a non-empty list with an adapter gets the list and its buttons; otherwise
		 * the blank view with its default text is shown instead.
		 */
		private void showAdapterLeftRight() {
			if (smsListLeft.size() > 0 && adapterLeft != null) {
				listViewLeft.setAdapter(adapterLeft);
				listViewLeft.setVisibility(View.VISIBLE);
				operationLayoutLeft.setVisibility(View.VISIBLE);
			} else {
				listViewLeft.setVisibility(View.GONE);
				blankLayoutLeft.setVisibility(View.VISIBLE);
				operationLayoutLeft.setVisibility(View.GONE);
			}
			if (smsListRight.size() > 0 && adapterRight != null) {
				listViewRight.setAdapter(adapterRight);
				listViewRight.setVisibility(View.VISIBLE);
				operationLayoutRight.setVisibility(View.VISIBLE);
			} else {
				listViewRight.setVisibility(View.GONE);
				blankLayoutRight.setVisibility(View.VISIBLE);
				operationLayoutRight.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		/**
		 * Refresh reruns initAllData, rebuilding the whole screen and fetching again; the other
		 * button opens the network settings.
		 */
		private void showNetworkErrorView(int position){
			View networkErrorView = (position == POSITION_LEFT) ? networkErrorLeft : networkErrorRight;
			networkErrorView.setVisibility(View.VISIBLE);
			TextView refreshButton = (TextView) networkErrorView.findViewById(R.id.app_list_refresh);
			refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					initAllData();
				}
			});
			TextView btnSetNetWork = (TextView) networkErrorView.findViewById(R.id.app_list_set);
			btnSetNetWork.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Networks.opentNetworkSettingActivity(mContext);
				}
			});
		}
	}

	@Override
	protected void setCustomContentView() {
	}

	/**
	 * A 200 response returns the body stream; any other code reads the error body into the message
	 * and throws STAuthorizationException for 401 or a plain Exception otherwise.
	 */
	private InputStream getResponseInputStream(HttpRequestTask currentTask) throws Exception {
		HttpURLConnection conn = currentTask.getHttpConnection();
		int responseCode = conn.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_OK) {
			InputStream inStream = conn.getInputStream();
			return inStream;
		} else {
			InputStream err = conn.getErrorStream();
			String errMsg = readErrorStream(err);
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new STAuthorizationException("Authorization Failed , ResponseCode= " + responseCode
						+ ";ErrorMsg:" + errMsg);
			} else {
				throw new Exception("service error, ResponseCode=" + responseCode + ";ErrorMsg:" + errMsg);
			}

		}
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, closes both streams and decodes
	 * with the platform default charset; a null stream gives an empty string.
	 */
	private String readErrorStream(InputStream inStream) throws IOException {
		if (inStream != null) {
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			int len = 0;
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			byte[] err = outStream.toByteArray();
			outStream.close();
			inStream.close();
			return new String(err);
		}
		return "";
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Resolves names through the DAO; buildSmsList splits on name versus address afterwards, so
	 * this has to run first.
	 */
	private void setListContent(List<SmsConversation> mConversations, Context context) {
		smsDao.getSmsConversationName(mConversations, context);
	}

	private void initMaintopBar() {
		mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
		mainTopBar.initInflater();
		mainTopBar.setTitle(R.string.choice_sms_to_restore);
		// The top bar's left button records a cancel action, closes the screen and clears the
		// current task.
		mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击取消按钮
				ReaperUtil.trackUserAction("smsRestoreCancel", "smsRestoreSelect");
				finish();
				TaskHoldersManager.clearCurrentTask();
			}
		}, R.string.top_bar_left_button);
	}

	@Override
	protected void initSyncButton() {
	}

	@Override
	protected void initStatisticsData() {
	}

	@Override
	protected void showAccountName(String userName) {
	}

	@Override
	protected void refreshCloudData() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// On destroy, reloads the cloud SMS count and empties the contact name cache filled during
		// loading.
		StatisticsInfoDataSource.getInstance(mContext).loadCloudSmsNumber();
		ContactNameCache.clear();
	}

	/**
	 * Does nothing when checkExistsAutoTask(1) reports a task, or when the current screen has no
	 * adapter.
	 */
	private void restore() {
		if (checkExistsAutoTask(1)) {		
			return;
		}
		SmsListAdapter adapter = (currentPosition == POSITION_LEFT) ? adapterLeft : adapterRight;
		if (adapter != null) {
			// Copies the checked flags because doRestoreAction calls selectNone right after
			// restore, which must not change the selection handed to the task.
			List<Boolean> mNewChecked = new ArrayList<Boolean>(adapter.mChecked);

			// These values match the TaskHoldersManager.init(2, 1) call below.
			taskTypeValue = 2;
			taskModuleValue = 1;
			TaskHoldersManager.init(2, 1);// 初始化当前任务
			List<SmsConversation> selectList = buildBackupSmsList(mNewChecked, (currentPosition == POSITION_LEFT) ?  smsListLeft :smsListRight);
			TaskHoldersManager.start(mContext, progressListeners, selectList);
			showProgressDialog();
		}
	}
	//构建要恢复的短信列表
	public List<SmsConversation> buildBackupSmsList(List<Boolean> mChecked, List<SmsConversation> smsList) {
		List<SmsConversation> selectedSmsList = new ArrayList<SmsConversation>();
		for (int i = 0; i < smsList.size(); i++) {
			if (mChecked.get(i)) {
				selectedSmsList.add(smsList.get(i));
			}
		}
		return selectedSmsList;
	}

	/**
	 * all true selects every row of the chosen screen's adapter, false clears them; with no
	 * adapter nothing happens.
	 */
	private void adapterSelectAll(int position, boolean all) {
		SmsListAdapter adapter = (position == POSITION_LEFT) ? adapterLeft : adapterRight;
		if (adapter != null) {
			if (all) {
				adapter.selectAll();
			} else {
				adapter.selectNone();
			}
		}
	}
	@Override
	public void onClick(View v) {
		if(v == restoreButtonLeft || v == restoreButtonRight){
			doRestoreAction();
		} else if(v == cancelButtonLeft || v == cancelButtonRight){
			adapterSelectAll(currentPosition, (smsCount == 0));
		}
	}

	/**
	 * With a selection, restoring starts and the selection is then cleared; with none the button
	 * reads cancel, so it records the action, clears the task and closes the screen.
	 */
	private void doRestoreAction() {
		if (smsCount != 0) {// 恢复
			restore();
			adapterSelectAll(currentPosition, false);
		} else {// 取消
			
			ReaperUtil.trackUserAction("smsRestoreReturn", "smsRestoreSelect");
			TaskHoldersManager.clearCurrentTask();
			finish();
		}
	}


}
