/*
 * Shows cloud SMS messages in four time-span tabs and lets the user select some or all of them and
 * delete them on the server. Each tab lazily gets its own SmsListAdapter, which is built and
 * queried on a worker thread, stored in listAdapters, then attached to the shared ListView on the
 * UI thread. Adapters report back through dataUpdatedCallback, which drives updateAllView to
 * switch among the progress, list, blank and network-error layouts and keeps the button labels in
 * step with the selection count. A delete runs in DelSmsTask, then notifies observers, reloads the
 * cloud count and calls initData to rebuild the adapters.
 */
package com.lenovo.leos.cloud.sync.smsv2.fragment.operate;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsRestoreManageImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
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
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.smsv2.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.smsv2.helper.DelSmsObserver;
import com.lenovo.leos.cloud.sync.smsv2.helper.PhoneNum2NameObserver;
import com.lenovo.leos.cloud.sync.smsv2.view.DataUpdatedCallback;
import com.lenovo.leos.cloud.sync.smsv2.view.SmsListAdapter;
import com.lenovo.leos.cloud.sync.smsv2.widget.TopSlidebar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsOperateTimeFragment extends BaseFragment implements
		View.OnClickListener, TopSlidebar.OnSlideBarChangeListener {
	public static final String TAG = "Fragment.";
	private HttpRequestMachine httpMachine;
	private TopSlidebar topSlidebar;
	/**
	 * One slot per tab, indexed by tab number 0 to 3; a null slot means that tab's adapter has not
	 * been built yet, so the next selection of that tab builds it.
	 */
	private List<SmsListAdapter> listAdapters = new ArrayList<SmsListAdapter>(4);
	// time span of the current tab in milliseconds, 0 for all messages
	long chooseMode = 604800000L;
	private SmsManage smsService;
	/**
	 * Holds the last result code given to updateAllView; a tab whose adapter already exists is
	 * redrawn with this code when it is selected again.
	 */
	private int lastResult;
	/**
	 * Holds the number of selected messages, set on the UI thread by onCountChanged; zero puts
	 * both buttons back into cancel and select-all mode.
	 */
	private int smsCount;
	private View root;
	/**
	 * Serves the network-error layout: the settings button opens the system network settings;
	 * refresh empties every adapter slot, so onSlideBarChanged finds a null slot and builds and
	 * queries a fresh adapter.
	 */
	private View.OnClickListener onNetButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.app_list_set:
				Networks.opentNetworkSettingActivity(getActivity());
				break;
			case R.id.app_list_refresh:
				initListAdapters();
				onSlideBarChanged(currentTab);
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void initView() {
		listView = (ListView) root.findViewById(R.id.smslist);
		listView.setVisibility(View.GONE);
		topSlidebar = (TopSlidebar) root.findViewById(R.id.slidebar);
		topSlidebar.setOnSlideBarChangeListener(this);
		initButton();

		DelSmsObserver.getInstance().addObservable(this);
	}

	@Override
	protected void initBlankLayout() {
		blankLayout = (RelativeLayout) root.findViewById(R.id.app_blank_tab);
		blankLayout.setVisibility(View.GONE);
		blankText = (TextView) blankLayout.findViewById(R.id.blank_info);
		smsBG = (ImageView) blankLayout.findViewById(R.id.blank_bg);
		smsBG.setImageResource(R.drawable.no_sms_bg);
		blankText.setText(R.string.no_sms_in_time_zone);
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

	/**
	 * backupButton carries the cancel/operate label and cancelButton the select-all/select-none
	 * label; onCountChanged switches both as the selection changes.
	 */
	private void initButton() {
		backupButton = (Button) root.findViewById(R.id.backupButton);
		cancelButton = (Button) root.findViewById(R.id.cancelButton);
		backupButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		backupButton.setText(R.string.cancel);
		cancelButton.setText(R.string.app_selectall_button_text);
	}

	@Override
	public void initData() {
		initListAdapters();

		// The layouts are reset only when both progressLayout and networkLayout exist.
		if (progressLayout != null && networkLayout != null) {
			progressLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			networkLayout.setVisibility(View.GONE);
			operationLayout.setVisibility(View.GONE);
		}
		httpMachine = new HttpRequestMachine();
		smsService = new SmsRestoreManageImpl(applicationContext, httpMachine);
		// Contact-name changes arrive through notifyChangeName.
		PhoneNum2NameObserver.getInstance().addObservable(this);
		final int tab = currentTab;
		// Maps the tab to its span: 1 gives 1209600000 ms (14 days), 2 gives 2419200000 ms (28
		// days), 3 gives 0 (all messages), any other tab gives 7 days.
		chooseMode = tab == 1 ? 1209600000L : tab == 2 ? 2419200000L
				: tab == 3 ? 0L : 604800000L;
		final long mode = chooseMode;
		
		// Builds and queries the adapter off the UI thread. It uses the time span of the tab
		// that is current when the reload starts.
		Thread initAdapter = new Thread(new Runnable() {

			@Override
			public void run() {
				final SmsListAdapter listAdapter = new SmsListAdapter(context,
						mode, dataUpdatedCallback, smsService);
				// refreshData runs on this worker thread before the adapter is published into its
				// slot.
				listAdapter.refreshData();
				listAdapters.set(tab, listAdapter);
				ThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// A tab chosen while this reload ran shows its own adapter.
						if (currentTab == tab) {
							listView.setAdapter(listAdapter);
						}
						listView.setOnScrollListener(new AbsListView.OnScrollListener() {
							@Override
							public void onScrollStateChanged(
									AbsListView view, int scrollState) {

							}

							@Override
							public void onScroll(AbsListView view,
									int firstVisibleItem,
									int visibleItemCount, int totalItemCount) {

								// load more at the end, restore cached pages when far above it
								if (totalItemCount - firstVisibleItem
										- visibleItemCount < 1) {
									listAdapter.updateDataIfPossible();
								} else if (firstVisibleItem < totalItemCount
										- 2000) {
									listAdapter.recoverCacheData();
								}
							}
						});
						if (currentTab == tab) {
							// Result 0 routes the current tab through showResultView.
							updateAllView(0, listAdapter);
						}
					}
				});

			}
		});
		initAdapter.start();

	}

	/**
	 * Four null slots keep set(tab, …) and get(currentTab) in range for tabs 0 to 3.
	 */
	private void initListAdapters() {
		listAdapters = new ArrayList<SmsListAdapter>(4);
		listAdapters.add(null);
		listAdapters.add(null);
		listAdapters.add(null);
		listAdapters.add(null);
	}

	@Override
	protected void startTask() {
		TaskHoldersManager.init(2, 1);
		SmsListAdapter listAdapter = listAdapters.get(currentTab);
		SmsChooseResult smsChooseResult = listAdapter.getChooseResult();
		DeleteOnClickListener dialogsListener = new DeleteOnClickListener(
				new DelSmsTask(smsChooseResult));
		batchDelete(dialogsListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();

	}

	@Override
	protected View createBodyView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// root must be set here before the init methods look up views in it.
		root = inflater.inflate(R.layout.sms_time_fragment, container, false);
		setOnNetButtonClicked(this.onNetButtonClickListener);
		return root;
	}

	@Override
	protected CharSequence getProgressDialogTitle() {
		return getText(R.string.restore_sms);
	}

	/**
	 * Sends one delete request for a captured selection and returns the text to toast;
	 * onPostExecute shows it and reloads through initData.
	 */
	private class DelSmsTask extends AsyncTask<Object, Object, String> {
		private SmsChooseResult smsChooseResult;

		public DelSmsTask(SmsChooseResult smsChooseResult) {
			this.smsChooseResult = smsChooseResult;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog(R.string.deleting_cloud_data);
			// The operation bar stays hidden until a reload shows results again.
			operationLayout.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Object... params) {
			Resources resources = context.getResources();
			HttpURIMaker uriMaker = Utility.getSmsURIMaker(context,
					"pcs/v3/removesms");
			// On success the message is the success string formatted with the deleted count,
			// followed by the item and SMS labels.
			String msg = "";
			try {
				String phoneRequestData = buildPhoneRequestData();
				String respString = BaseNetWorker.doPost(context, uriMaker,
						phoneRequestData);
				JSONObject respJson = new JSONObject(respString);
				int state = respJson
						.optInt("result");
				// Result 0 means success, with the deleted number in "count". Any other result
				// returns the failure text at once and skips aysnUpdateState, while the exception
				// paths below still reach it.
				if (state == 0) {
					int deleteCount = respJson
							.optInt("count");
					msg = resources.getString(
							R.string.document_delete_success, deleteCount);
					msg += resources.getString(R.string.item);
					msg += resources.getString(R.string.onekey_module_sms);
				} else {
					msg = resources
							.getString(R.string.photo_album_operate_delete_msg_failed);
					return msg;
				}
			} catch (STAuthorizationException e) {
				// Each exception maps to its own user-facing message; JSON parse errors share the
				// unknown-exception text with service and HTTP-code errors.
				msg = resources.getString(R.string.dialog_authorization_error_message);
			} catch (UserCancelException e) {
				msg = resources.getString(R.string.lenovouser_psauthen_error9);
			} catch (ServiceException | ResourceNotFoundException
					| BadHttpCodeException e) {
				msg = resources.getString(R.string.unknown_exception);
			} catch (IOException e) {
				msg = resources.getString(R.string.net_not_connect);
			} catch (JSONException e) {
				msg = resources.getString(R.string.unknown_exception);
			}
			aysnUpdateState();
			return msg;
		}

		private void aysnUpdateState() {
			// A separate thread runs the observer notification and the cloud SMS count reload, so
			// neither waits inside doInBackground.
			Thread updateState = new Thread(new Runnable() {
				@Override
				public void run() {
					DelSmsObserver.getInstance().notifyObservable(
							SmsOperateTimeFragment.this);
					StatisticsInfoDataSource.getInstance(context)
							.doLoadCloudSmsNumber();
				}
			});
			updateState.start();
		}

		private String buildPhoneRequestData() throws JSONException {
			// With select-all the listed ids go into the third argument of buildRequestData,
			// otherwise into the first; both send the selection's start and end times. An empty
			// list sends null rather than an empty array. Example: ids 5 and 9 without select-all
			// give buildRequestData([5,9], null, null, null, stime, etime, null).
			final boolean isSelectAll = smsChooseResult.isSelectedAll();
			final List<Sms> selectSms = smsChooseResult.getSmsList();
			JSONArray ids = null;
			if (!selectSms.isEmpty()) {
				ids = new JSONArray();
				for (Sms sms : selectSms) {
					ids.put(sms.getId());
				}
			}
			final Long stime = smsChooseResult.getStartTime();
			final Long etime = smsChooseResult.getEndTime();
			return isSelectAll ? buildRequestData(null, null, ids, null,
					stime, etime, null) : buildRequestData(ids, null, null,
					null, stime, etime, null);
		}

		@Override
		protected void onPostExecute(String msg) {
			super.onPostExecute(msg);
			hideLoadingDialog();
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			// Rebuilding the adapters makes the current tab query the server again after the
			// delete.
			initData();

		}
	}

	@Override
	public void onClick(View v) {
		final SmsListAdapter listAdapter = listAdapters.get(currentTab);
		if (v == backupButton) {
			if (smsCount != 0) {
				startTask();
			} else {
				ReaperUtil.trackUserAction("smsBackupReturn", "smsBackupSelect");
				TaskHoldersManager.clearCurrentTask();
				context.finish();
			}
		} else if (v == cancelButton) {
			listAdapter.selectAll((smsCount == 0));
		}
	}

    /**
     * Index of the shown tab, 0 to 3, written on the UI thread and read by worker threads and
     * callbacks to pick an adapter.
     */
    private int currentTab = 0;
	@Override
	public void onSlideBarChanged(final int tab) {
		topSlidebar.setClick(false);
		currentTab = tab;
		progressLayout.setVisibility(View.VISIBLE);
		blankLayout.setVisibility(View.GONE);
		operationLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		networkLayout.setVisibility(View.GONE);
		Thread initAdapter = new Thread(new Runnable() {
			SmsListAdapter listAdapter;

			@Override
			public void run() {
				listAdapter = listAdapters.get(currentTab);
				Boolean isNewAdapter = false;
				if (listAdapter == null) {
					// Same span mapping as initData; an unknown tab keeps the previous chooseMode.
					switch (tab) {
					case 0:
						chooseMode = 604800000L;
						break;
					case 1:
						chooseMode = 1209600000L;
						break;
					case 2:
						chooseMode = 2419200000L;
						break;
					case 3:
						chooseMode = 0L;
						break;
					default:
						break;
					}
					listAdapter = new SmsListAdapter(context, chooseMode,
							dataUpdatedCallback, smsService);
					if (listAdapter != null) {
						listAdapter.refreshData();
						listAdapters.set(tab, listAdapter);
					}
					isNewAdapter = true;
				}
				// A cached adapter is reattached and redrawn with lastResult, while a new one is
				// only attached and reports its own result through dataUpdatedCallback.
				if (!isNewAdapter) {
					ThreadUtil.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							listView.setAdapter(listAdapter);
							updateAllView(lastResult, listAdapter);
						}
					});
				} else {
					ThreadUtil.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							listView.setAdapter(listAdapter);
						}
					});
				}
			}
		});
		initAdapter.start();
	}

	/**
	 * Each method posts its view work through ThreadUtil.runOnUiThread. dataUpdated redraws
	 * whichever adapter belongs to the current tab at call time.
	 */
	private DataUpdatedCallback dataUpdatedCallback = new DataUpdatedCallback() {
		@Override
		public void dataUpdated(final int result) {
			final SmsListAdapter listAdapter = listAdapters.get(currentTab);
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateAllView(result, listAdapter);
				}
			});
		}

		@Override
		public void onCountChanged(final int count) {
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					smsCount = count;
					// Example: a count of 3 makes backupButton read the operate label followed by
					// "(3)" and cancelButton read select none.
					if (count != 0) {
						backupButton.setText(getResources().getString(
								R.string.action_operate)
								+ "(" + count + ")");
						cancelButton.setText(R.string.select_none);
					} else {
						backupButton.setText(R.string.cancel);
						cancelButton
								.setText(R.string.app_selectall_button_text);
					}
				}
			});
		}

		@Override
		public void dataBegin() {
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressLayout != null)
						progressLayout.setVisibility(View.VISIBLE);
				}
			});
		}
	};

	/**
	 * Only code 3 (network view) and code 0 (result view) change the layouts; any other code just
	 * leaves progress hidden.
	 */
	private void updateAllView(int result, final SmsListAdapter listAdapter) {
		progressLayout.setVisibility(View.VISIBLE);
		lastResult = result;
		if (result == 3) {
			showNewworkView();
		} else if (result == 0) {
			showResultView(listAdapter);
		}
		progressLayout.setVisibility(View.GONE);
	}

	/**
	 * A non-empty adapter clears the selection and shows the list and operation bar; an empty
	 * adapter that has finished querying shows the blank layout; an empty adapter still without
	 * query data leaves the layouts and the disabled slidebar as they are. Any non-null adapter is
	 * refreshed at the end.
	 */
	private void showResultView(final SmsListAdapter listAdapter) {
		if (listAdapter != null) {
			if (listAdapter.getCount() != 0) {
				dataUpdatedCallback.onCountChanged(0);
				listAdapter.selectAll(false);
				listView.setVisibility(View.VISIBLE);
				blankLayout.setVisibility(View.GONE);
				operationLayout.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.GONE);
				networkLayout.setVisibility(View.GONE);
				topSlidebar.setClick(true);
			} else if (listAdapter.hasQueryData()) {
				progressLayout.setVisibility(View.GONE);
				topSlidebar.setClick(true);
				listView.setVisibility(View.GONE);
				operationLayout.setVisibility(View.GONE);
				blankLayout.setVisibility(View.VISIBLE);
				networkLayout.setVisibility(View.GONE);
			}
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows only the network-error layout and re-enables tab switching so the user can move to
	 * another tab.
	 */
	private void showNewworkView() {
		blankLayout.setVisibility(View.GONE);
		operationLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		progressLayout.setVisibility(View.GONE);
		topSlidebar.setClick(true);
		networkLayout.setVisibility(View.VISIBLE);
		Log.i("Jig", "In SmsTimeRestore NETWORKERROR");
	}

	@Override
	protected int getTaskType() {
		return 2;
	}

	@Override
	public void onDestroy() {
		topSlidebar.clearPosition();
		super.onDestroy();
		PhoneNum2NameObserver.getInstance().removeObservable(this);
		DelSmsObserver.getInstance().removeObservable(this);
	}

	@Override
	public void notifyChangeName() {
		final SmsListAdapter listAdapter = listAdapters.get(currentTab);
		if (listAdapter != null) {
			ThreadUtil.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					listAdapter.notifyDataSetChanged();
				}
			});
		}
	}
}
