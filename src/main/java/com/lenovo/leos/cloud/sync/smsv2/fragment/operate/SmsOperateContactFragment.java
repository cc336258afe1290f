/*
 * Lists the SMS conversations returned by SmsRestoreManageImpl, in the order given by
 * ContactNameCache, and lets the user pick some to delete in the cloud by posting their addresses
 * to "pcs/v3/removesms". initData builds a fresh HTTP machine and service, then PageTask loads the
 * list off the main thread and switches among the progress, list, blank and network-error layouts.
 * The adapter reports selection counts through onSmsCountChangedListener, which stores smsCount
 * and relabels both buttons; onClick reads smsCount to choose between deleting, leaving, clearing
 * or selecting all. DelSmsTask posts the delete, shows a toast and calls initData again to reload.
 */
package com.lenovo.leos.cloud.sync.smsv2.fragment.operate;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsRestoreManageImpl;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.smsv2.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.smsv2.helper.DelSmsObserver;
import com.lenovo.leos.cloud.sync.smsv2.helper.PhoneNum2NameObserver;
import com.lenovo.leos.cloud.sync.smsv2.util.ContactNameCache;
import com.lenovo.leos.cloud.sync.smsv2.util.OnSmsCountChangedListener;
import com.lenovo.leos.cloud.sync.smsv2.view.SmsContactListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsOperateContactFragment extends BaseFragment implements
		View.OnClickListener {

	public static final String TAG = "Fragment.";

	private SmsContactListAdapter adapter;
	/**
	 * Shared by PageTask, startTask and the adapter; its indices must line up with
	 * adapter.mChecked, since buildBackupSmsList pairs them by position.
	 */
	private List<SmsConversation> smsList;

	/**
	 * Last selection count reported by the adapter; zero switches both buttons to their alternate
	 * role in onClick.
	 */
	private int smsCount;

	private SmsManage smsService;
	private View root ;

	/**
	 * Replaced on every initData, so each load and reload uses a new machine and a new
	 * SmsRestoreManageImpl.
	 */
	private HttpRequestMachine httpMachine;

	@Override
	protected View createBodyView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		root = inflater.inflate(R.layout.sms_contact_fragment, container, false);

		setOnNetButtonClicked(onNetButtonClickListener);
		return root;
	}

	private View.OnClickListener onNetButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.app_list_refresh:
				// Refresh restarts the whole load, showing the progress layout again before
				// PageTask runs.
				initData();
				break;
			case R.id.app_list_set:
				Networks.opentNetworkSettingActivity(getActivity());
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void initView() {
		listView = (ListView) root.findViewById(R.id.smslist);
		listView.setVisibility(View.GONE);
		initButton();
		DelSmsObserver.getInstance().addObservable(this);
	}

	@Override
	public void initData() {
		// The layouts are reset only when both are present; otherwise only the load starts, and
		// onPostExecute sets the final visibilities.
		if (progressLayout != null && networkLayout != null) {
			progressLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			networkLayout.setVisibility(View.GONE);
			operationLayout.setVisibility(View.GONE);
		}

		httpMachine = new HttpRequestMachine();
		smsService = new SmsRestoreManageImpl(applicationContext, httpMachine);

		// Reset to empty before loading, so if the query throws, smsList stays empty while
		// PageTask returns null.
		smsList = new ArrayList<SmsConversation>();
		PageTask pageTask = new PageTask(context);
		// The single null argument is never read by doInBackground.
		pageTask.execute((String) null);
	}

	@Override
	protected CharSequence getProgressDialogTitle() {
		return getText(R.string.operate_sms);
	}

	class PageTask extends AsyncTask<String, Integer, List<SmsConversation>> {
		private Context context;

		public PageTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<SmsConversation> doInBackground(String... params) {
			List<SmsConversation> smsConversations = null;
			try {
				List<SmsConversation> allSms = smsService.queryConversation(-1,
						0);
				ContactNameCache.getInstance(context).loadAllData();
				// smsList is reassigned here on the background thread and read by onPostExecute on
				// the UI thread after the task ends.
				smsList = ContactNameCache.getInstance(context)
						.sortSmsConversation(allSms);
				PhoneNum2NameObserver.getInstance().notifyObservable();
				smsConversations = smsList;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return smsConversations;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(List<SmsConversation> result) {
			progressLayout.setVisibility(View.GONE);
			// Three outcomes: null shows the network-error layout, an empty list shows the blank
			// layout, and anything else shows the list and the operation buttons.
			if (result != null) {
				if (smsList.size() > 0) {
					listView.setVisibility(View.VISIBLE);
					operationLayout.setVisibility(View.VISIBLE);
					adapter = new SmsContactListAdapter(context, smsList,
							onSmsCountChangedListener);
					// The new adapter starts with nothing selected, so the user must pick
					// conversations each time the list is reloaded.
					adapter.selectNone();
					listView.setAdapter(adapter);
					networkLayout.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					blankLayout.setVisibility(View.VISIBLE);
					networkLayout.setVisibility(View.GONE);
				}
			} else {
				listView.setVisibility(View.GONE);
				blankLayout.setVisibility(View.GONE);
				networkLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}

	@Override
	protected void initBlankLayout() {
		blankLayout = (RelativeLayout) root.findViewById(R.id.app_blank_tab);
		blankLayout.setVisibility(View.GONE);
		blankText = (TextView) blankLayout.findViewById(R.id.blank_info);
		smsBG = (ImageView) blankLayout.findViewById(R.id.blank_bg);
		smsBG.setImageResource(R.drawable.no_sms_bg);
		blankText.setText(R.string.no_sms_to_operate);

	}

	@Override
	protected void initNetworkErrorLayout() {
	}

	@Override
	protected void initProgressLayout() {
		progressLayout = (RelativeLayout) root
				.findViewById(R.id.app_loading_tab);
		progressLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initOperationLayout() {
		operationLayout = (LinearLayout) root
				.findViewById(R.id.operation_layout);
		operationLayout.setVisibility(View.GONE);
	}

	private void initButton() {
		backupButton = (Button) root.findViewById(R.id.backupButton);
		cancelButton = (Button) root.findViewById(R.id.cancelButton);
		backupButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	private OnSmsCountChangedListener onSmsCountChangedListener = new OnSmsCountChangedListener() {

		@Override
		public void onCountChanged(int count) {
			smsCount = count;
			if (count != 0) {
				backupButton.setText(context
						.getString(R.string.action_operate) + "(" + count + ")");
				cancelButton.setText(R.string.select_none);
			} else {
				backupButton.setText(R.string.cancel);
				cancelButton.setText(R.string.app_selectall_button_text);
			}
		}
	};

	@Override
	protected void startTask() {
		// Takes a copy of the flags as they are at this moment, so selection changes made after
		// this call do not alter which conversations are deleted.
		List<Boolean> checked = new ArrayList<Boolean>(adapter.mChecked);
		List<SmsConversation> selectSmsConver = buildBackupSmsList(checked,
				smsList);
		DeleteOnClickListener dialogsListener = new DeleteOnClickListener(
				new DelSmsTask(selectSmsConver));
		// The deletion runs only through dialogsListener, which batchDelete receives; startTask
		// itself sends nothing.
		batchDelete(dialogsListener);
	}

	/**
	 * Keeps the conversations whose flag at the same index is true; for example, flags [true,
	 * false, true] over three conversations select the first and third. checkedList must be at
	 * least as long as smsList, or get(i) throws.
	 */
	public List<SmsConversation> buildBackupSmsList(List<Boolean> checkedList,
			List<SmsConversation> smsList) {
		List<SmsConversation> selectedSmsList = new ArrayList<SmsConversation>();
		for (int i = 0; i < smsList.size(); i++) {
			if (checkedList.get(i) == true) {
				selectedSmsList.add(smsList.get(i));
			}
		}

		return selectedSmsList;

	}

	@Override
	public void onClick(View v) {
		// With nothing selected the first button acts as cancel: it logs the action, clears the
		// current task and closes the activity.
		if (v == backupButton) {
			if (smsCount != 0) {
				startTask();
			} else {
				ReaperUtil.trackUserAction("smsOperateReturn",
						"smsBackupSelect");
				TaskHoldersManager.clearCurrentTask();
				context.finish();
			}
		} else if (v == cancelButton) {
			// The second button toggles: it clears a non-empty selection or selects everything
			// when none is selected.
			if (smsCount != 0) {
				adapter.selectNone();
			} else {
				adapter.selectAll();
			}
		}
	}

	@Override
	protected int getTaskType() {
		return 4;
	}

	/**
	 * Produces a user-facing message string, shown as a toast in onPostExecute.
	 */
	private class DelSmsTask extends AsyncTask<Object, Object, String> {

		private List<SmsConversation> selectSmsConver;

		public DelSmsTask(List<SmsConversation> selectSmsConver) {
			this.selectSmsConver = selectSmsConver;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog(R.string.deleting_cloud_data);
			operationLayout.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Object... params) {
			String msg = null;

			Resources resources = context.getResources();
			HttpURIMaker maker = Utility.getSmsURIMaker(context,
					"pcs/v3/removesms");
			try {
				String requestData = buildPhoneRequestData();
				String response = BaseNetWorker.doPost(context, maker,
						requestData);
				JSONObject respJson = new JSONObject(response);
				// optInt returns 0 for a missing key, so a response without "result" counts as
				// success, and a missing "count" reports 0 deleted.
				int result = respJson.optInt("result");
				if (result != 0) {
					msg = resources
							.getString(R.string.photo_album_operate_delete_msg_failed);
					// This early return skips aysnUpdateState, so a failure reported by the server
					// does not notify observers or reload the cloud count.
					return msg;
				} else {
					int successCount = respJson.optInt("count");
					// The formatted count is followed by the item and SMS module strings; with a
					// count of 5, the success text carries 5 and then those two words.
					msg = resources.getString(R.string.document_delete_success,
							successCount);
					msg += resources.getString(R.string.item)
							+ resources
									.getString(R.string.onekey_module_sms);
				}
			} catch (STAuthorizationException e) {
				msg = resources
						.getString(R.string.dialog_authorization_error_message);
			} catch (UserCancelException e) {
				msg = resources.getString(R.string.lenovouser_psauthen_error9);
			} catch (ServiceException e) {
				msg = resources.getString(R.string.unknown_exception);
			} catch (ResourceNotFoundException e) {
				msg = resources.getString(R.string.unknown_exception);
			} catch (BadHttpCodeException e) {
				msg = resources.getString(R.string.unknown_exception);
			} catch (IOException e) {
				// Only I/O failures map to the not-connected message; the service, not-found,
				// HTTP-code and JSON errors all share unknown_exception.
				msg = resources.getString(R.string.net_not_connect);
			} catch (JSONException e) {
				msg = resources.getString(R.string.unknown_exception);
			}
			// Runs after a success or any caught exception listed above, but not after the early
			// return on a nonzero result.
			aysnUpdateState();
			return msg;
		}

		private void aysnUpdateState() {
			// A separate thread notifies DelSmsObserver with this fragment and reloads the cloud
			// SMS count without holding up the task's completion.
			Thread updateState = new Thread(new Runnable() {
				@Override
				public void run() {
					DelSmsObserver.getInstance().notifyObservable(SmsOperateContactFragment.this);
					StatisticsInfoDataSource.getInstance(context)
							.doLoadCloudSmsNumber();
				}
			});
			updateState.start();
		}

		private String buildPhoneRequestData() throws JSONException {

			JSONArray phones = new JSONArray();

			// Only each conversation's address is sent; equal addresses are not merged, so repeats
			// appear in the array as many times as they were selected.
			for (SmsConversation conver : selectSmsConver) {
				String address = conver.getAddress();
				phones.put(address);
			}

			// The address array is passed as the second argument to buildRequestData, with every
			// other argument null.
			return buildRequestData(null, phones, null, null, null, null, null);
		}

		@Override
		protected void onPostExecute(String msg) {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			super.onPostExecute(msg);
			hideLoadingDialog();
			// Clearing the adapter first removes the old rows; initData then reloads from the
			// service and builds a new adapter in PageTask.
			adapter.clearAllData();
			initData();
		}
	}

	@Override
	public void notifyChangeName() {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the addObservable call made in initView.
		DelSmsObserver.getInstance().removeObservable(this);
	}
}
