/*
 * Lets the user choose SMS conversations to back up, spread over three swipeable screens: the left
 * screen holds conversations whose resolved name differs from the address, the middle screen those
 * whose name equals the address, and the right screen black-listed numbers. PageTask loads the
 * conversations off the main thread and sorts them into three lists, kept in smsListArray in
 * screen order. showAllListView then binds one SmsListAdapter to each screen. The position
 * constants index every parallel per-screen array, and currentPosition picks the screen that the
 * bottom buttons, select-all and backup act on. Backup passes the current screen's selection flags
 * and list to TaskHoldersManager. The black-list dialog moves a conversation to another screen
 * once BlackListHandleUtil reports result 0.
 */
package com.lenovo.leos.cloud.sync.sms.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.layout.TabToggleBackupButton;
import com.lenovo.leos.cloud.sync.blacklist.utils.BlackListHandleUtil;
import com.lenovo.leos.cloud.sync.blacklist.utils.OnBlackListHandleFinishedListener;
import com.lenovo.leos.cloud.sync.common.activity.SingleTaskActivity;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.view.Dialogs;
import com.lenovo.leos.cloud.sync.common.view.ScrollLayout;
import com.lenovo.leos.cloud.sync.mms.util.ContactNameFactory;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDao;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDaoImpl;
import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBlackListResponse;
import com.lenovo.leos.cloud.sync.sms.util.SmsUtil;
import com.lenovo.leos.cloud.sync.sms.view.SmsListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SmsBackupActivityV2 extends SingleTaskActivity implements
		View.OnClickListener {
	/**
	 * Screen indexes that also index every per-screen array and smsListArray, whose entries
	 * PageTask adds in left, middle, right order.
	 */
	public static final int POSITION_LEFT = 0;
	public static final int POSITION_MIDDLE = 1;
	public static final int POSITION_RIGHT = 2;

	ListView listViewLeft;
	ListView listViewMiddle;
	ListView listViewRight;
	private SmsListAdapter adapterLeft;
	private SmsListAdapter adapterMiddle;
	private SmsListAdapter adapterRight;
	/**
	 * Built while the ListView fields are still null, so it holds three nulls until onCreate
	 * rebuilds it; the progress, blank and operation arrays below behave the same way.
	 */
	ListView[] listViewArray = { listViewLeft, listViewMiddle, listViewRight };
	/**
	 * Stays all-null until PageTask.onPostExecute rebuilds it from the adapters made in
	 * showAllListView, which is why every reader checks entries for null.
	 */
	private SmsListAdapter[] adapterArray = { adapterLeft, adapterMiddle,
			adapterRight };
	/**
	 * Filled once by PageTask with the left, middle and right lists; it is empty until that load
	 * finishes, which positionChanged checks before indexing.
	 */
	private List<List<SmsConversation>> smsListArray = new ArrayList<List<SmsConversation>>();

	private RelativeLayout progressLayoutLeft;
	private RelativeLayout progressLayoutMiddle;
	private RelativeLayout progressLayoutRight;
	private RelativeLayout[] progressLayoutArray = { progressLayoutLeft,
			progressLayoutMiddle, progressLayoutRight };
	private RelativeLayout blankLayoutLeft;
	private RelativeLayout blankLayoutMiddle;
	private RelativeLayout blankLayoutRight;
	private RelativeLayout[] blankLayoutArray = { blankLayoutLeft,
			blankLayoutMiddle, blankLayoutRight };
	private Activity mContext = this;

	private View operationLayoutLeft;
	private View operationLayoutMiddle;
	private View operationLayoutRight;
	private View[] operationLayoutArray = { operationLayoutLeft,
			operationLayoutMiddle, operationLayoutRight };

	private Button backupButtonLeft;
	private Button cancelButtonLeft;

	private Button backupButtonRight;
	private Button cancelButtonRight;

	private Button backupButtonMiddle;
	private Button cancelButtonMiddle;

	protected LoginAuthenticator loginAuthenticator;

	private int currentPosition = POSITION_LEFT; // 当前是第几个界面

	private int smsCount; // 选中的短信数量

	private SmsDao smsDao;

	private List<SmsConversation> smsListLeft;
	private List<SmsConversation> smsListRight;
	private List<SmsConversation> smsListMiddle;
	private MainTopBar mainTopBar;

	protected TabToggleBackupButton tabToggleButton;
	private ScrollLayout scrollLayout;

	/**
	 * Set by blackListListener before the dialog is shown and read when the positive button is
	 * pressed.
	 */
	private SmsConversation waitForAddToBlackListSms;
	private Dialogs.ConfirmDialog blackListDialog;
	/**
	 * Handed to each adapter. The dialog work is posted with ThreadUtil.runOnUiThread so it runs
	 * on the UI thread whichever thread calls this. On the right screen the dialog offers removal
	 * from the black list; on the other screens it offers adding.
	 */
	private onAddToBlackListListener blackListListener = new onAddToBlackListListener() {

		@Override
		public void addToBlackList(SmsConversation sms) {
			waitForAddToBlackListSms = sms;
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (currentPosition == POSITION_RIGHT) {
						blackListDialog
								.setTitle(R.string.remove_to_blacklist_dialog_title);
						blackListDialog
								.setMessage(R.string.confirm_remove_sms_to_blacklist);
					} else {
						blackListDialog
								.setTitle(R.string.add_to_blacklist_dialog_title);
						blackListDialog
								.setMessage(R.string.confirm_add_sms_to_blacklist);
					}
					blackListDialog.show();
				}
			});
		}
	};

	/**
	 * Any button closes the dialog, but only the positive one starts the black-list request for
	 * the stored conversation.
	 */
	DialogInterface.OnClickListener onAddToBlackListDialogClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				addSmsToBlackList(waitForAddToBlackListSms);
			}
			blackListDialog.dismiss();
		}
	};

	/**
	 * Each screen has its own count listener, but all three write the shared smsCount, so it holds
	 * the count last reported by any adapter. With 3 selected, the backup button shows the
	 * action_backup text plus "(3)" and the other button offers select none; at 0 they offer
	 * cancel and select all.
	 */
	private SmsListAdapter.OnSmsCountChangedListener onSmsCountChangedListenerLeft = new SmsListAdapter.OnSmsCountChangedListener() {

		@Override
		public void onCountChanged(int count) {
			smsCount = count;
			if (count != 0) {
				backupButtonLeft.setText(getResources().getString(
						R.string.action_backup)
						+ "(" + count + ")");
				cancelButtonLeft.setText(R.string.select_none);
			} else {
				backupButtonLeft.setText(R.string.cancel);
				cancelButtonLeft.setText(R.string.app_selectall_button_text);
			}
		}
	};

	/**
	 * Same labelling as the left listener, applied to the right screen's buttons.
	 */
	private SmsListAdapter.OnSmsCountChangedListener onSmsCountChangedListenerRight = new SmsListAdapter.OnSmsCountChangedListener() {

		@Override
		public void onCountChanged(int count) {
			smsCount = count;
			if (count != 0) {
				backupButtonRight.setText(getResources().getString(
						R.string.action_backup)
						+ "(" + count + ")");
				cancelButtonRight.setText(R.string.select_none);
			} else {
				backupButtonRight.setText(R.string.cancel);
				cancelButtonRight.setText(R.string.app_selectall_button_text);
			}
		}
	};

	/**
	 * Same labelling as the left listener, applied to the middle screen's buttons.
	 */
	private SmsListAdapter.OnSmsCountChangedListener onSmsCountChangedListenerMiddle = new SmsListAdapter.OnSmsCountChangedListener() {

		@Override
		public void onCountChanged(int count) {
			smsCount = count;
			if (count != 0) {
				backupButtonMiddle.setText(getResources().getString(
						R.string.action_backup)
						+ "(" + count + ")");
				cancelButtonMiddle.setText(R.string.select_none);
			} else {
				backupButtonMiddle.setText(R.string.cancel);
				cancelButtonMiddle.setText(R.string.app_selectall_button_text);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setActivityName("smsBackupSelect");
		loginAuthenticator = new LoginAuthenticator(this);
		setContentView(R.layout.sms_list_backup);
		// The progress and operation layouts must be looked up before initData, because
		// PageTask.onPreExecute runs inside execute on this thread and uses these fields directly.
		progressLayoutLeft = (RelativeLayout) findViewById(R.id.network_loading_left);
		progressLayoutRight = (RelativeLayout) findViewById(R.id.network_loading_right);
		progressLayoutMiddle = (RelativeLayout) findViewById(R.id.network_loading_middle);

		initBlank();
		initSmsDao();
		initMaintopBar();
		// 初始化底部按钮
		initOperationLayout();

		// 初始化数据
		initData();
		currentPosition = POSITION_LEFT;

		// The list views can be looked up after the load has started because onPostExecute, their
		// first user, is delivered on the main thread and cannot run until onCreate returns.
		listViewLeft = (ListView) findViewById(R.id.smslist_left);
		listViewLeft.setVisibility(View.GONE);
		listViewRight = (ListView) findViewById(R.id.smslist_right);
		listViewRight.setVisibility(View.GONE);
		listViewMiddle = (ListView) findViewById(R.id.smslist_middle);
		listViewMiddle.setVisibility(View.GONE);
		tabToggleButton = (TabToggleBackupButton) findViewById(R.id.sms_tab);
		scrollLayout = (ScrollLayout) findViewById(R.id.sms_view_pager);

		scrollLayout.setToScreen(POSITION_LEFT);
		// Maps the clicked tab's view id to a screen index; other ids are ignored.
		tabToggleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (scrollLayout != null) {
					if (v.getId() == R.id.tab_toggle_left)
						positionChanged(POSITION_LEFT);
					else if (v.getId() == R.id.tab_toggle_right)
						positionChanged(POSITION_RIGHT);
					else if (v.getId() == R.id.tab_toggle_middle)
						positionChanged(POSITION_MIDDLE);
				}

			}
		});

		scrollLayout
				.setOnScrollToScreen(new ScrollLayout.OnScrollToScreenListener() {

					@Override
					public void doAction(int which) {
						// If snapToScreen reports its target back through this listener, this
						// check stops positionChanged from running twice for the same screen.
						if (which != currentPosition)
							positionChanged(which);
					}
				});

		// Rebuild the per-screen arrays now that the views are found. adapterArray is not rebuilt
		// here because the adapters exist only after the load finishes.
		listViewArray = new ListView[] { listViewLeft, listViewMiddle,
				listViewRight };
		progressLayoutArray = new RelativeLayout[] { progressLayoutLeft,
				progressLayoutMiddle, progressLayoutRight };
		blankLayoutArray = new RelativeLayout[] { blankLayoutLeft,
				blankLayoutMiddle, blankLayoutRight };
		operationLayoutArray = new View[] { operationLayoutLeft,
				operationLayoutMiddle, operationLayoutRight };
		// showOperationLayout has no null check, so it can only be called after the rebuild above.
		showOperationLayout(POSITION_MIDDLE, false);
		findViewById(R.id.network_error_left).setVisibility(View.GONE);
		fixMainTopBarBackgroundRepeat(mainTopBar);
		// Created once with the add wording; blackListListener resets the title and message before
		// every show.
		blackListDialog = (Dialogs.ConfirmDialog) Dialogs.createCommonConfirmDialog(mContext,
				onAddToBlackListDialogClickListener,
				R.string.add_to_blacklist_dialog_title,
				R.string.confirm_add_sms_to_blacklist);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reattaches to a task already held by TaskHoldersManager. Status 1 also reopens the
		// progress dialog, status 2 only re-registers progressListeners, and any other status is
		// left alone.
		if (TaskHoldersManager.getCurrent() != null) {
			TaskStatus taskStatus = TaskHoldersManager.getCurrent()
					.getCurrentStatus();
			if (taskStatus.taskStatus == 2) {
				TaskHoldersManager.getCurrent().registerListener(
						progressListeners);
			} else if (taskStatus.taskStatus == 1) {
				showProgressDialog();
				TaskHoldersManager.getCurrent().registerListener(
						progressListeners);
			}
		}
	}

	/**
	 * 初始化滑动界面的按钮
	 */
	private void initOperationLayout() {
		operationLayoutLeft = findViewById(R.id.operation_layout_left);
		operationLayoutRight = findViewById(R.id.operation_layout_right);
		operationLayoutMiddle = findViewById(R.id.operation_layout_middle);
		initLeftOperationButton();
		initRightOperationButton();
		initMiddleOperationButton();
	}

	/**
	 * Hides the three empty-state layouts and gives each its own message; showAllListView or an
	 * emptied screen shows them later.
	 */
	private void initBlank() {
		blankLayoutLeft = (RelativeLayout) findViewById(R.id.app_blank_left);
		blankLayoutLeft.setVisibility(View.GONE);
		blankLayoutRight = (RelativeLayout) findViewById(R.id.app_blank_right);
		blankLayoutRight.setVisibility(View.GONE);
		blankLayoutMiddle = (RelativeLayout) findViewById(R.id.app_blank_middle);
		blankLayoutMiddle.setVisibility(View.GONE);
		((TextView) blankLayoutLeft.findViewById(R.id.blank_info))
				.setText(R.string.no_sms_to_contact_backup);
		((TextView) blankLayoutRight.findViewById(R.id.blank_info))
				.setText(R.string.no_sms_to_blacklist_backup);
		((TextView) blankLayoutMiddle.findViewById(R.id.blank_info))
				.setText(R.string.no_sms_to_other_backup);
		((ImageView) findViewById(R.id.blank_bg))
				.setImageResource(R.drawable.no_sms_bg);
	}

	private void initMaintopBar() {
		mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
		mainTopBar.initInflater();
		mainTopBar.setTitle(R.string.choice_sms_to_backup);
		mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 埋点
				ReaperUtil.trackUserAction("smsBackupReturn",
						"smsBackupSelect");
				// 返回
				finish();
				// The back button does what cancel does in doBackupAction (track, finish, clear
				// the current task), here with finish before the clear.
				TaskHoldersManager.clearCurrentTask();
			}
		}, R.string.top_bar_left_button);
	}

	/**
	 * 初始化短信处理类
	 */
	private void initSmsDao() {
		smsDao = new SmsDaoImpl();
	}

	/**
	 * 初始化短信列表界面的数据
	 */
	private void initData() {
		showProgressLayout(currentPosition, true);
		showProgressLayout(POSITION_MIDDLE, true);
		showProgressLayout(POSITION_RIGHT, true);
		// initData is the only caller, so PageTask runs once per activity instance and fills
		// smsListArray once.
		PageTask task = new PageTask(this);
		task.execute((String) null);
	}

	/**
	 * Each operation layout holds the same backupButton and cancelButton ids, so each button is
	 * looked up inside its own layout. onClick then tells the buttons apart by reference.
	 */
	private void initLeftOperationButton() {
		backupButtonLeft = (Button) operationLayoutLeft
				.findViewById(R.id.backupButton);
		cancelButtonLeft = (Button) operationLayoutLeft
				.findViewById(R.id.cancelButton);
		backupButtonLeft.setOnClickListener(this);
		cancelButtonLeft.setOnClickListener(this);
		initLeftOperationButtonText();
	}

	/**
	 * Labels for zero selected, matching the zero case of the count listeners.
	 */
	protected void initLeftOperationButtonText() {
		backupButtonLeft.setText(R.string.cancel);
		cancelButtonLeft.setText(R.string.app_selectall_button_text);
	}

	protected void initRightOperationButtonText() {
		backupButtonRight.setText(R.string.cancel);
		cancelButtonRight.setText(R.string.app_selectall_button_text);
	}

	protected void initMiddleOperationButtonText() {
		backupButtonMiddle.setText(R.string.cancel);
		cancelButtonMiddle.setText(R.string.app_selectall_button_text);
	}

	private void initRightOperationButton() {
		backupButtonRight = (Button) operationLayoutRight
				.findViewById(R.id.backupButton);
		cancelButtonRight = (Button) operationLayoutRight
				.findViewById(R.id.cancelButton);
		backupButtonRight.setOnClickListener(this);
		cancelButtonRight.setOnClickListener(this);
		initRightOperationButtonText();
	}

	private void initMiddleOperationButton() {
		backupButtonMiddle = (Button) operationLayoutMiddle
				.findViewById(R.id.backupButton);
		cancelButtonMiddle = (Button) operationLayoutMiddle
				.findViewById(R.id.cancelButton);
		backupButtonMiddle.setOnClickListener(this);
		cancelButtonMiddle.setOnClickListener(this);
		initMiddleOperationButtonText();
	}

	@Override
	protected void initSyncButton() {

	}

	@Override
	public void onClick(View v) {
		// The cancel button toggles the selection. With nothing selected (smsCount 0) it selects
		// all on the current screen; otherwise it clears that screen's selection.
		if (v == backupButtonLeft || v == backupButtonRight
				|| v == backupButtonMiddle) // 备份按钮
		{
			doBackupAction();
		} else if (v == cancelButtonLeft || v == cancelButtonRight
				|| v == cancelButtonMiddle) // 全选/全不选
		{
			adapterSelectAll(currentPosition, smsCount == 0);
		}
	}

	/**
	 * With nothing selected, the backup button acts as cancel and closes the screen. Otherwise the
	 * backup starts first and the selection is cleared afterwards.
	 */
	private void doBackupAction() {
		if (smsCount != 0) {
			startBackup();
			adapterSelectAll(currentPosition, false);
		} else {
			// 埋点
			ReaperUtil.trackUserAction("smsBackupReturn", "smsBackupSelect");
			TaskHoldersManager.clearCurrentTask();
			finish();
		}
	}

	/**
	 * Does nothing before PageTask finishes, since the adapterArray entries are null until then.
	 */
	private void adapterSelectAll(int whichScreen, boolean isSelect) {
		SmsListAdapter adapter = adapterArray[whichScreen];
		if (adapter != null) {
			if (isSelect) {
				adapter.selectAll();
			} else {
				adapter.selectNone();
			}
		}
	}

	/**
	 * 开始短信备份任务
	 */
	private void startBackup() {
		// Nothing starts when checkExistsAutoTask(1) is true, nor when the current screen's
		// adapter is not built yet.
		if (!checkExistsAutoTask(1)) {
			SmsListAdapter adapter = adapterArray[currentPosition];
			if (adapter != null) {
				// Copy the checked flags so later changes to adapter.mChecked do not reach the
				// list the task receives.
				List<Boolean> selectedList = new ArrayList<Boolean>(
						adapter.mChecked);
				taskTypeValue = 1;
				taskModuleValue = 1;
				// The flags are passed together with smsListArray.get(currentPosition), the list
				// of the same screen the adapter shows.
				TaskHoldersManager.init(1, 1);
				TaskHoldersManager.start(getApplicationContext(),
						progressListeners, selectedList,
						smsListArray.get(currentPosition));
				showProgressDialog();
			}
		}
	}

	/**
	 * Loads and sorts the conversations. onPreExecute runs inside execute on the calling thread,
	 * doInBackground on a worker thread, and onPostExecute on the main thread. The activity's list
	 * fields are written in the background and read by the UI only after onPostExecute.
	 */
	class PageTask extends AsyncTask<String, Integer, List<SmsConversation>> {

		private Context context;

		public PageTask(Context context) {
			this.context = context;
		}

		@Override
		protected List<SmsConversation> doInBackground(String... params) {

			List<SmsConversation> smsList = new ArrayList<SmsConversation>();

			List<String> blackList = SmsUtil.queryBlackList(mContext);
			// The three lists are created on first use and then cleared, so each load starts from
			// empty lists.
			if (smsListLeft == null) {
				smsListLeft = new ArrayList<SmsConversation>();
			}
			if (smsListRight == null) {
				smsListRight = new ArrayList<SmsConversation>();
			}
			if (smsListMiddle == null) {
				smsListMiddle = new ArrayList<SmsConversation>();
			}
			smsListLeft.clear();
			smsListRight.clear();
			smsListMiddle.clear();
			smsList.addAll(smsDao.getSmsConversation(mContext));

			// The sorting below compares each conversation's name with its address, after this DAO
			// call has resolved names against contacts.
			smsDao.getSmsConversationName(smsList, context);

			String formatPhone;
			// Each conversation goes into exactly one list, checked in order. A black-listed
			// formatted number goes right, a name equal to the raw address goes to the middle, and
			// anything else goes left. So a black-listed number that has a contact name still goes
			// right.
			for (SmsConversation smsConver : smsList) {
				formatPhone = SmsUtil.formatPhone(smsConver.address);
				if (SmsUtil.isBlackListContainsPhone(blackList, formatPhone)) {
					smsListRight.add(smsConver);
				} else if (smsConver.name.equals(smsConver.address)) {
					smsListMiddle.add(smsConver);
				} else {
					smsListLeft.add(smsConver);
				}
			}
			// Added in left, middle, right order so the indexes match the position constants.
			smsListArray.add(smsListLeft);
			smsListArray.add(smsListMiddle);
			smsListArray.add(smsListRight);
			return smsList;
		}

		/**
		 * Tries the other form of the number. If the address starts with "+86", every "+86" is
		 * removed; otherwise "+86" is put in front. The name ContactNameFactory finds for that
		 * form is returned, or the address unchanged if none is found. Example: "+86123" is looked
		 * up as "123".
		 */
		private String getSmsName(Context context, String address) {
			if (address.startsWith("+86")) {
				String chinaNumber = address.replace("+86", "");
				if (ContactNameFactory.getInstance(context)
						.getContactNameByAddress(chinaNumber) != null) {
					address = ContactNameFactory.getInstance(context)
							.getContactNameByAddress(chinaNumber);
				}

			} else if (!address.startsWith("+86")) {
				String chinaNumber = "+86" + address;
				if (ContactNameFactory.getInstance(context)
						.getContactNameByAddress(chinaNumber) != null) {
					address = ContactNameFactory.getInstance(context)
							.getContactNameByAddress(chinaNumber);
				}
			}
			return address;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(List<SmsConversation> result) {
			// adapterArray is rebuilt after showAllListView because it still holds nulls captured
			// before the adapters existed. From here on, select-all, backup and black-list moves
			// can reach the adapters.
			showAllListView();
			adapterArray = new SmsListAdapter[] { adapterLeft, adapterMiddle,
					adapterRight };
		}

		@Override
		protected void onPreExecute() {
			// Hides the bottom buttons and shows every progress layout before the background work
			// begins.
			operationLayoutLeft.setVisibility(View.GONE);
			operationLayoutMiddle.setVisibility(View.GONE);
			operationLayoutRight.setVisibility(View.GONE);
			progressLayoutLeft.setVisibility(View.VISIBLE);
			progressLayoutMiddle.setVisibility(View.VISIBLE);
			progressLayoutRight.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}
	}

	/**
	 * Sends one formatted number to BlackListHandleUtil, with resource 2 on the right screen and 3
	 * on the others. On result 0, the conversation moves between screens on the UI thread.
	 */
	private void addSmsToBlackList(final SmsConversation conversation) {
		List<String> addList = new ArrayList<String>();
		addList.add(SmsUtil.formatPhone(conversation.getAddress()));
		// Captured now so the result applies to the screen where the dialog was answered, even if
		// the user has switched screens since.
		final int requestPosition = currentPosition;
		int resource = 3;
		if (requestPosition == POSITION_RIGHT) {
			resource = 2;
		}
		BlackListHandleUtil task = new BlackListHandleUtil(this, addList,
				resource, new OnBlackListHandleFinishedListener() {

					@Override
					public void onFinished(SmsBlackListResponse result) {
						if (result != null
								&& result.getResult() == 0) {
							ThreadUtil.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									SmsListAdapter adapter = adapterArray[requestPosition];
									if (adapter != null) {
										adapter.removeFromList(conversation);
									}
									List<SmsConversation> list = smsListArray
											.get(requestPosition);
									if (list != null) {
										list.remove(conversation);
									}
									// Leaving the black list, a contact name found for the
									// formatted number sends the conversation left and no name
									// sends it to the middle. From any other screen it moves
									// right.
									if (requestPosition == POSITION_RIGHT) {
										String phoneNumber = SmsUtil
												.formatPhone(conversation
														.getAddress());
										String name = ContactNameFactory
												.getInstance(
														SmsBackupActivityV2.this)
												.getContactNameByAddress(
														phoneNumber);
										if (TextUtils.isEmpty(name)) {
											addAdapterFormList(conversation,
													POSITION_MIDDLE);
										} else {
											addAdapterFormList(conversation,
													POSITION_LEFT);
										}
									} else {
										addAdapterFormList(conversation,
												POSITION_RIGHT);
									}
									// A source screen left with no conversations switches to its
									// empty state and hides its buttons.
									if (list != null && list.size() <= 0) {
										showListViewLayout(requestPosition,
												false);
										showBlankLayout(requestPosition, true);
										showOperationLayout(requestPosition,
												false);
									}
								}
							});
						}

					}
				});
		task.execute();
	}

	/**
	 * The target screen now has at least one item, so after the adapter (if built) gets the
	 * conversation, the screen shows its list and buttons instead of its empty state.
	 */
	private void addAdapterFormList(SmsConversation sms, int whichScreen) {
		SmsListAdapter adapter = adapterArray[whichScreen];
		if (adapter != null) {
			adapter.addFromList(sms);
		}
		listViewArray[whichScreen].setVisibility(View.VISIBLE);
		blankLayoutArray[whichScreen].setVisibility(View.GONE);
		operationLayoutArray[whichScreen].setVisibility(View.VISIBLE);
	}

	/**
	 * The progress and list-view helpers skip null entries; the blank and operation helpers do
	 * not, so those need the arrays rebuilt in onCreate first.
	 */
	private void showProgressLayout(int whichScreen, boolean isShow) {
		RelativeLayout layout = progressLayoutArray[whichScreen];
		if (layout != null) {
			if (isShow) {
				layout.setVisibility(View.VISIBLE);
			} else {

				layout.setVisibility(View.GONE);
			}
		}
	}

	private void showListViewLayout(int whichScreen, boolean isShow) {
		ListView listView = listViewArray[whichScreen];
		if (listView != null) {
			if (isShow) {
				listView.setVisibility(View.VISIBLE);
			} else {

				listView.setVisibility(View.GONE);
			}
		}
	}

	private void showBlankLayout(int whichScreen, boolean isShow) {
		RelativeLayout layout = blankLayoutArray[whichScreen];
		if (isShow) {
			layout.setVisibility(View.VISIBLE);
		} else {

			layout.setVisibility(View.GONE);
		}
	}

	private void showOperationLayout(int whichScreen, boolean isShow) {
		View layout = operationLayoutArray[whichScreen];
		if (isShow) {
			layout.setVisibility(View.VISIBLE);
		} else {

			layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs once loading ends. It hides every progress layout, then gives each screen an adapter on
	 * its own list, with that screen's count listener and the shared black-list listener. Each
	 * screen then shows either its list and buttons or its empty state.
	 */
	private void showAllListView() {
		progressLayoutLeft.setVisibility(View.GONE);
		progressLayoutRight.setVisibility(View.GONE);
		progressLayoutMiddle.setVisibility(View.GONE);
		adapterLeft = new SmsListAdapter(mContext, smsListLeft,
				onSmsCountChangedListenerLeft);
		adapterLeft.setBlackListListener(blackListListener);
		listViewLeft.setAdapter(adapterLeft);
		if (smsListLeft.size() > 0) {

			showListViewLayout(POSITION_LEFT, true);
			operationLayoutLeft.setVisibility(View.VISIBLE);
		} else {

			listViewLeft.setVisibility(View.GONE);
			blankLayoutLeft.setVisibility(View.VISIBLE);
			operationLayoutLeft.setVisibility(View.GONE);

		}
		adapterMiddle = new SmsListAdapter(mContext, smsListMiddle,
				onSmsCountChangedListenerMiddle);
		adapterMiddle.setBlackListListener(blackListListener);
		listViewMiddle.setAdapter(adapterMiddle);
		if (smsListMiddle.size() > 0) {
			operationLayoutMiddle.setVisibility(View.VISIBLE);
			showListViewLayout(POSITION_MIDDLE, true);
		} else {
			listViewMiddle.setVisibility(View.GONE);
			blankLayoutMiddle.setVisibility(View.VISIBLE);
			operationLayoutMiddle.setVisibility(View.GONE);
		}
		adapterRight = new SmsListAdapter(mContext, smsListRight,
				onSmsCountChangedListenerRight);
		adapterRight.setBlackListListener(blackListListener);
		listViewRight.setAdapter(adapterRight);
		if (smsListRight.size() > 0) {
			operationLayoutRight.setVisibility(View.VISIBLE);
			showListViewLayout(POSITION_RIGHT, true);
		} else {

			listViewRight.setVisibility(View.GONE);
			blankLayoutRight.setVisibility(View.VISIBLE);
			operationLayoutRight.setVisibility(View.GONE);
		}

	}

	/**
	 * Later checks overwrite earlier ones, so the leftmost screen with conversations wins, and
	 * currentPosition is returned if all three are empty. Example: left 0, middle 2, right 5 gives
	 * 2, then 1, so 1. The three lists must already exist.
	 */
	private int computeNormalScreen() {
		int i = currentPosition;
		if (smsListRight.size() > 0) {
			i = POSITION_RIGHT;
		}
		if (smsListMiddle.size() > 0) {
			i = POSITION_MIDDLE;
		}
		if (smsListLeft.size() > 0) {
			i = POSITION_LEFT;
		}
		return i;
	}

	/**
	 * Records the new screen, then updates the tab highlight and scrolls to that screen so the two
	 * controls agree. If the screen's adapter is built, it refreshes its count and redraws.
	 */
	private void positionChanged(int index) {

		currentPosition = index;
		tabToggleButton.setButtonSelected(index);
		scrollLayout.snapToScreen(index);
		if (!smsListArray.isEmpty()) {
			List<SmsConversation> smsList = smsListArray.get(index);

		}
		SmsListAdapter adapter = adapterArray[index];
		if (adapter != null) {
			adapter.refreshCount();
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Base-class hooks that this screen leaves empty.
	 */
	@Override
	protected void setCustomContentView() {

	}

	@Override
	protected void refreshCloudData() {

	}

	@Override
	protected void showAccountName(String text) {

	}

	@Override
	protected void initStatisticsData() {

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Callback the adapters use to request a conversation's black-list change; blackListListener
	 * above implements it.
	 */
	public interface onAddToBlackListListener {
		void addToBlackList(SmsConversation sms);
	}

	@Override
	protected void onDestroy() {
		// After the base teardown, asks StatisticsInfoDataSource to reload the local SMS count.
		super.onDestroy();
		StatisticsInfoDataSource.getInstance(mContext).loadLocalSmsNumber();
	}
}
