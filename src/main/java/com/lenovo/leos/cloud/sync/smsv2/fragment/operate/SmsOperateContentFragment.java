/*
 * Shows a searchable, selectable list of cloud-stored SMS messages and deletes the chosen ones on
 * the server. initData builds a fresh SmsListAdapter and loads it on a background thread. The
 * adapter reports back through dataUpdatedCallback, which switches between the progress, list,
 * blank and network layouts on the UI thread and updates the two action buttons with the selection
 * count. Searches either query the adapter again or just redisplay the current results. DelSmsTask
 * posts the selection to the remove endpoint, shows the outcome as a toast and reloads the list
 * through initData.
 */
package com.lenovo.leos.cloud.sync.smsv2.fragment.operate;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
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

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsOperateContentFragment extends BaseFragment implements OnClickListener, TextWatcher, OnFocusChangeListener{

	public static final String TAG = "Fragment.";
	
	/**
	 * Set only by the first updateView that sees a non-empty list and never cleared, so doSearch
	 * stays disabled until some messages have loaded.
	 */
	private Integer smsAllCount;

	private EditText searchEditText;
	
	/**
	 * Latest selection count from onCountChanged; zero changes both button labels and what onClick
	 * does.
	 */
	private int smsCount;

	private Timer searchTimer;

	private long changeTime;

	private SmsListAdapter listAdapter;
	
	private LinearLayout contentSearchLayout;
	
	/**
	 * Keyword of the last real search; doSearch compares against it to avoid querying again for an
	 * unchanged keyword.
	 */
	private String lastKeyword = "";
	
	private SmsManage smsService;
	
	private HttpRequestMachine httpMachine;
	
	private View root;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "content-------onCreateView");
		setOnNetButtonClicked(onNetButtonClickListener );
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private OnClickListener onNetButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.app_list_refresh:
				// The keyword is cleared before the text so that the empty-text watcher's doSearch
				// sees an unchanged keyword and takes the cheap virtualSearch path.
				lastKeyword="";				
				searchEditText.setText("");
				initData();
				break;
			case R.id.app_list_set:
				lastKeyword="";
				searchEditText.setText("");
				Networks.opentNetworkSettingActivity(getActivity());
				break;
			default:
				break;
			}
		}
	};
	
	DataUpdatedCallback dataUpdatedCallback = new DataUpdatedCallback() {

		@Override
		public void dataUpdated(final int result) {
			// Adapter callbacks may arrive from the loading threads, so all view changes are
			// posted to the UI thread.
			ThreadUtil.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.i("Jig", "In SmsContentRestore runOnUiThread");
					// Result 3 hides every other layout and shows only the network layout; result
					// 0 redraws the list, and other codes just drop the progress view.
					if(result==3) {
						 blankLayout.setVisibility(View.GONE);
			        	 operationLayout.setVisibility(View.GONE);
			        	 listView.setVisibility(View.GONE);
			        	 networkLayout.setVisibility(View.VISIBLE);
			        	 progressLayout.setVisibility(View.GONE);
			        	 contentSearchLayout.setVisibility(View.GONE);
					}
					if (listAdapter != null) {
						progressLayout.setVisibility(View.GONE);

						if(result==0) {
							updateView();
						}
						
					}
				}
			});
		}
		
		@Override
		public void onCountChanged(final int count) {
			ThreadUtil.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					smsCount = count;
					// With 5 selected the operate button reads its label plus "(5)" and the other
					// button offers deselect; with none they revert to cancel and select-all.
					if(count!=0){
						backupButton.setText(getResources().getString(R.string.action_operate)+"("+count+")");
						cancelButton.setText(R.string.select_none);
					}else{
						backupButton.setText(R.string.cancel);
						cancelButton.setText(R.string.app_selectall_button_text);
					}
				}
			});
		}

		@Override
		public void dataBegin() {
		}
	};
	
	
	private void updateView(){
		int count = listAdapter.getCount();
		// A non-empty list shows the list, search bar and operation bar, while an empty one shows
		// the blank layout but keeps the search bar so the user can change the keyword.
		if (count != 0) {
			if(smsAllCount==null){
				smsAllCount=count;
			}
             blankLayout.setVisibility(View.GONE);
			 operationLayout.setVisibility(View.VISIBLE);
        	 listView.setVisibility(View.VISIBLE);
        	 listAdapter.notifyDataSetChanged();
        	 // After a search the list is scrolled back to the top exactly once, then the flag is
        	 // cleared so later refreshes keep the scroll position.
        	 if(isDoSearch) {
        		 listView.clearFocus();
     			 listView.setSelection(0);
     			 isDoSearch=false;
        	 }
        	 networkLayout.setVisibility(View.GONE);
        	 contentSearchLayout.setVisibility(View.VISIBLE);
		} else {
			contentSearchLayout.setVisibility(View.VISIBLE);
			blankLayout.setVisibility(View.VISIBLE);
			operationLayout.setVisibility(View.GONE);
			networkLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "content-------onActivityCreated");
		initData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		hideKeyboard();
		Log.d(TAG, "content-------onResume");		
	}
	
	private boolean isDoSearch = false;
	
	private void doSearch() {
		// Searching is ignored until a non-empty list has loaded at least once.
		if(smsAllCount==null||smsAllCount==0) return;
		String keyword = searchEditText.getText().toString();
		listView.clearFocus();
		listView.setSelection(0);
		progressLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        operationLayout.setVisibility(View.GONE);
        isDoSearch=true;
		// For the same keyword the current results are redisplayed after a short delay instead of
		// querying again.
		if(keyword.equals(lastKeyword)){
			virtualSearch();
		}else{
			realSearch(keyword);
			lastKeyword=keyword;
		}
    }

	private void realSearch(final String keyword) {
		new Thread(new Runnable() {
    		@Override
            public void run() {
            	// Reporting a zero count first resets the buttons, since the previous selection
            	// does not carry over to new results.
            	dataUpdatedCallback.onCountChanged(0);
            	listAdapter.doSearch(keyword);
            	/**
            	 * 没有搜索到数据时也要隐藏系统键盘
            	 */
            	hideKeyboard();
            }
    	}).start();
	}

	private void virtualSearch() {
		// The handler is built on the calling thread, so this must be called from the UI thread
		// for the delayed runnable to touch views.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				progressLayout.setVisibility(View.GONE);
		        listView.setVisibility(View.VISIBLE);
		        operationLayout.setVisibility(View.VISIBLE);
				updateView();
			}
		}, 1000);
	}
	
	private void initSearchLayout() {
		searchEditText = (EditText) root
				.findViewById(R.id.sms_search_edit_text);
		ImageView searchImageButton = (ImageView) root
				.findViewById(R.id.imgSearch);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a search; any other editor action is
				// left to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						doSearch();
					hideKeyboard();
					return true;
				} else
					return false;
			}
		});

		searchImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				doSearch();
				hideKeyboard();
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the field searches with an empty keyword, which restores the unfiltered
				// list when the previous keyword was not empty.
				if (TextUtils.isEmpty(searchEditText.getText().toString())) {
					doSearch();
					hideKeyboard();
				}
			}
		});
	}
	
	@Override
	protected void initBlankLayout() {
		blankLayout = (RelativeLayout) root
				.findViewById(R.id.app_blank_tab);
		blankLayout.setVisibility(View.GONE);
		blankText = (TextView) blankLayout.findViewById(R.id.blank_info);
		smsBG = (ImageView) blankLayout.findViewById(R.id.blank_bg);
		smsBG.setImageResource(R.drawable.no_sms_bg);
		blankText.setText(R.string.no_meet_find_sms);
	}
	
	private void initButton(){
		backupButton =(Button)root.findViewById(R.id.backupButton);
		cancelButton  =(Button)root.findViewById(R.id.cancelButton);
		backupButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// Initial labels match the zero-selection state that onCountChanged also uses.
		backupButton.setText(R.string.cancel);
		cancelButton.setText(R.string.app_selectall_button_text);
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
	
	@Override
	public void initData() {
		// Every call replaces the HTTP machine, service and adapter, so a reload after a delete or
		// a refresh starts from a fresh state.
		listAdapter = null;
		lastKeyword = "";
		// The loading layout is shown only when both layouts are already bound.
		if (progressLayout != null && networkLayout != null) {
			progressLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			networkLayout.setVisibility(View.GONE);
			operationLayout.setVisibility(View.GONE);
		}
		httpMachine = new HttpRequestMachine();
		smsService = new SmsRestoreManageImpl(applicationContext, httpMachine);
		PhoneNum2NameObserver.getInstance().addObservable(this);
		listAdapter = new SmsListAdapter(context, -1L, dataUpdatedCallback, smsService);
		listView.setAdapter(listAdapter);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Loading runs off the UI thread; its outcome comes back through
				// dataUpdatedCallback.
				listAdapter.refreshData();
			}
		}).start();
		lastKeyword = "";
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads more when fewer than 3 rows remain below the visible window, e.g. total
				// 50, first 40, visible 8 leaves 2. If the user is more than 2000 rows above the
				// end, e.g. first 100 of 2500, it asks the adapter to recover cached data instead.
				if (totalItemCount - firstVisibleItem - visibleItemCount < 3) {
					listAdapter.updateDataIfPossible();
				} else if (firstVisibleItem < totalItemCount - 2000) {
					listAdapter.recoverCacheData();
				}
			}
		});
		
	}



	@Override
	protected void startTask() {
		// The delete task is handed to the base class's batchDelete wrapped in a
		// DeleteOnClickListener rather than being executed here.
		DeleteOnClickListener dialogsListener= new DeleteOnClickListener(new DelSmsTask(listAdapter));
		batchDelete(dialogsListener);
	}

	
	@Override
	protected View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // root must be inflated before any of the init methods, since they all look up views in
        // it.
        root = inflater.inflate(R.layout.sms_content_fragment, container,
				false);
		contentSearchLayout=(LinearLayout)root.findViewById(R.id.sms_search_layout);
		initSearchLayout();
        return root;
	}
	
	@Override
	protected void initView() {
		listView = (ListView) root.findViewById(R.id.smslist);
		listView.setVisibility(View.GONE);
		initButton();
		DelSmsObserver.getInstance().addObservable(this);
	}
	
	@Override
	protected void afterFinish(Bundle result) {
		// A result code of 0 clears the whole selection.
		if (result.getInt("result") == 0) {
            listAdapter.selectAll(false);
        }
	}
	
	@Override
	protected CharSequence getProgressDialogTitle() {
		return getText(R.string.restore_sms);
	}
	
	
	@Override
	public void onClick(View view) {
		if(view==backupButton){
			// With a selection, the button starts the delete; with none, it acts as cancel,
			// records the user action, clears the current task and closes the activity.
			if(smsCount!=0){
				startTask();
			}else{
				ReaperUtil.trackUserAction("smsRestoreReturn", "smsRestoreSelect");
				TaskHoldersManager.clearCurrentTask();
				context.finish();
			}
		}else if(view ==cancelButton){
			// Selects everything when nothing is selected, otherwise deselects everything.
			listAdapter.selectAll(smsCount==0);
		}
	}

	private long updateChangeTime() {
		// Records when the text last changed; the focus timer measures idle time from this.
		return changeTime = System.currentTimeMillis();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			updateChangeTime();
			// While the field has focus, a check runs every 2000 ms on the UI thread and searches
			// once the text has been idle for more than 2000 ms. After typing at t=0, the tick at
			// 2000 is not past the limit, so the search comes at the tick at 4000.
			searchTimer = new Timer();
			searchTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					searchEditText.post(new Runnable() {

						public void run() {
							long curTime = System.currentTimeMillis();
							if ((curTime - changeTime) > 2000) {
								doSearch();
							}
						}
					});
				}
			}, 0, 2000);
		} else {
			// Losing focus stops the timer so no further searches are scheduled.
			searchTimer.cancel();
			searchTimer.purge();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		updateChangeTime();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
	
	/**
	 * 删除选中的短信
	 */
	private class DelSmsTask extends AsyncTask<Object, Object, String> {
		
		private SmsListAdapter listAdapter;
		
		public DelSmsTask(SmsListAdapter listAdapter) {
			this.listAdapter = listAdapter;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The operation bar is hidden while the request is in flight so it cannot be triggered
			// again.
			showLoadingDialog(R.string.deleting_cloud_data);
			operationLayout.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Object... params) {
			Resources resources = context.getResources();
			HttpURIMaker smsURIMaker = Utility.getSmsURIMaker(context, "pcs/v3/removesms");
            String msg;
            try {
            	String requestData = buildPhoneRequestData();
                String result = BaseNetWorker.doPost(context, smsURIMaker, requestData);
                JSONObject jo = new JSONObject(result);
                int resultcode = jo.optInt("result");
                // A non-zero result code from the server returns the failure text at once,
                // skipping the observer notification and cloud count reload below.
                if (resultcode != 0) {
                    msg = resources
                            .getString(R.string.photo_album_operate_delete_msg_failed);
                    return msg;
                }
                // The success message is built from the count the server reports, not from the
                // number of ids sent.
                int successCount = jo.optInt("count");
                msg = resources.getString(R.string.document_delete_success, successCount);
                msg+=resources.getString(R.string.item)+resources
						.getString(R.string.onekey_module_sms);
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
                msg = resources.getString(R.string.net_not_connect);
            } catch (JSONException e) {
                msg = resources.getString(R.string.unknown_exception);
            }
            // The notification runs on its own thread so doInBackground can return the message
            // without waiting for the cloud count reload.
            aysnUpdateState();
            return msg;
		}
	    
		/**
		 * 更新短信界面和云端短信数目
		 */
		private void aysnUpdateState() {
			Thread task = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Observers registered with DelSmsObserver, this fragment included, are told a
					// deletion happened.
					DelSmsObserver.getInstance().notifyObservable(SmsOperateContentFragment.this);
					StatisticsInfoDataSource sds = StatisticsInfoDataSource.getInstance(context);
					//重新加载短信数据量
					sds.doLoadCloudSmsNumber();
				}
			});
			task.start();
		}
		
		/**
		 * 构建短信请求数据
		 * @throws JSONException
		 */
		private String buildPhoneRequestData() throws JSONException {
			// The adapter's choice result decides the request shape: in select-all mode the listed
			// ids go in the third argument, otherwise in the first.
			SmsChooseResult result = listAdapter.getChooseResult();
			String keyword = result.getKeyword();
			boolean isSelectAll = result.isSelectedAll();
			List<Sms> selected = result.getSmsList();
			JSONArray notes = null;
			// An empty selection sends no id array at all rather than an empty one; with
			// select-all and no exceptions, only the keyword narrows the delete.
			if (!selected.isEmpty()) {
				notes = new JSONArray();
				for (Sms note : selected) {
					notes.put(note.getId());
				}
			}
			//如果是反选，那么除了传输反选的  notes，必须包含 keyword；如果是全选操作，那么除全选外也必须包含 keyword
			return isSelectAll ? buildRequestData(null, null, notes, null, null, null, keyword)
					: buildRequestData(notes, null, null, null, null, null, keyword);
		}
		
	    @Override
	    protected void onPostExecute(String result) {
	    	super.onPostExecute(result);
	    	hideLoadingDialog();
			Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
			// Reloading rebuilds the adapter, so deleted messages disappear and the selection
			// resets.
			initData();
	    }

	}

	@Override
	protected int getTaskType() {
		return 2;
	}

	@Override
	public void notifyChangeName() {
		// Redraws the rows on the UI thread when contact names change, so numbers are shown with
		// their current names.
		if(listAdapter!=null) {
			ThreadUtil.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					listAdapter.notifyDataSetChanged();	
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the name observer registration made in initData.
		PhoneNum2NameObserver.getInstance().removeObservable(this);
		// Balances the addObservable call made in initView.
		DelSmsObserver.getInstance().removeObservable(this);
	}

}
