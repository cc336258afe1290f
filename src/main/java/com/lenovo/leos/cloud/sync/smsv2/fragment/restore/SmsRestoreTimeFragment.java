/*
 * Lists SMS messages that can be restored, split across four tabs of a top slide bar, where each
 * tab has its own SmsListAdapter that is created on first use and cached in listAdapters. Adapters
 * are built and refreshed on worker threads, and every view change is posted to the UI thread.
 * Load results reach updateAllView through dataUpdatedCallback, which then shows the
 * network-error, blank or list layout. The selection count sets the labels and actions of the two
 * buttons, and the restore button starts a task through TaskHoldersManager. initData has to run
 * before any tab switch, because it creates the smsService every adapter uses and registers for
 * contact-name changes, which onDestroy undoes.
 */
package com.lenovo.leos.cloud.sync.smsv2.fragment.restore;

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

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsRestoreManageImpl;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.smsv2.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.smsv2.helper.PhoneNum2NameObserver;
import com.lenovo.leos.cloud.sync.smsv2.view.DataUpdatedCallback;
import com.lenovo.leos.cloud.sync.smsv2.view.SmsListAdapter;
import com.lenovo.leos.cloud.sync.smsv2.widget.TopSlidebar;

import java.util.ArrayList;
import java.util.List;

public class SmsRestoreTimeFragment extends BaseFragment implements View.OnClickListener,
        TopSlidebar.OnSlideBarChangeListener {
    public final static String TAG = "Fragment.";
    private View root;
    private TopSlidebar topSlidebar;
    /**
     * Last count reported through onCountChanged; when it is zero, the restore button closes the
     * screen and the select button selects all.
     */
    private int smsCount;

    private SmsManage smsService ;
    private HttpRequestMachine httpMachine;

    /**
     * One slot per tab, indexed by currentTab in the range 0 to 3; a null slot means that tab's
     * adapter has not been built yet.
     */
    private List<SmsListAdapter> listAdapters = new ArrayList<SmsListAdapter>(4);
    private View.OnClickListener onNetButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.app_list_refresh:
                    // Refresh drops every cached adapter, so the current tab is rebuilt from
                    // scratch by the slide-bar handler below.
                    initListAdapters();
                    SmsRestoreTimeFragment.this.onSlideBarChanged(currentTab);
                    break;
                case R.id.app_list_set:
                    Networks.opentNetworkSettingActivity(getActivity());
                    break;
                default:
                    break;
            }
        }
    };
    private int currentTab = 0;
    /**
     * Callbacks from the adapters may arrive off the UI thread, so each one posts its view work
     * through ThreadUtil.
     */
    private DataUpdatedCallback dataUpdatedCallback = new DataUpdatedCallback() {

        @Override
        public void dataUpdated(final int result) {
            // The adapter is read at callback time from the current tab, not from the adapter that
            // raised the callback.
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
                	// With 5 selected, the restore button reads the recovery label followed by
                	// "(5)" and the other button switches to select none.
                	if(count != 0) {
                		backupButton.setText(getResources()
                                .getString(R.string.action_recovery) + "(" + count + ")");
                		cancelButton.setText(R.string.select_none);
                	} else {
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


    /**
     * Result last given to updateAllView, replayed when the user returns to a tab whose adapter is
     * already cached.
     */
    private int lastResult;

    @Override
    protected void initView() {
        listView = (ListView) root.findViewById(R.id.smslist);
        listView.setVisibility(View.GONE);
        topSlidebar = (TopSlidebar) root.findViewById(R.id.slidebar);
        topSlidebar.setOnSlideBarChangeListener(this);
        initButton();
    }

    @Override
    public void initData() {
        initListAdapters();

        // Guarded because these layouts are set up by the base class and may not exist yet.
        if (progressLayout != null && networkLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
        }
        httpMachine = new HttpRequestMachine();
        smsService = new SmsRestoreManageImpl(applicationContext,httpMachine);
        // Paired with removeObservable in onDestroy; name changes arrive through notifyChangeName.
        PhoneNum2NameObserver.getInstance().addObservable(this);

        Thread initAdapter = new Thread(new Runnable() {

            @Override
            public void run() {
                // Tab 0 is built eagerly here with the same long value that onSlideBarChanged uses
                // for case 0, so later switches back to tab 0 reuse it.
                final SmsListAdapter listAdapter = new SmsListAdapter(context, 604800000L,
                        dataUpdatedCallback,smsService);
                // refreshData runs on this worker thread; only attaching the adapter is posted to
                // the UI thread.
                listAdapter.refreshData();
                listAdapters.set(0, listAdapter);
                ThreadUtil.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        listView.setAdapter(listAdapter);
                        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView absListView,
                                    int scrollState) {
                            }

                            @Override
                            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                    int totalItemCount) {

                                // load more when close to the end, restore cached data when far from it
                                if ((totalItemCount - firstVisibleItem - visibleItemCount) < 3) {
                                    // Example: 100 items, first visible 90, 8 visible leaves 2
                                    // remaining, below 3, so more data is requested; with 3000
                                    // items and first visible 500, 2490 remain and 500 is below
                                    // 1000, so cached data is restored instead.
                                    listAdapter.updateDataIfPossible();
                                } else if (firstVisibleItem < totalItemCount - 2000) {
                                    listAdapter.recoverCacheData();
                                }
                            }
                        });
                        // Result 0 leads to showResultView, which shows the list, the blank view
                        // or keeps the spinner depending on the adapter's count.
                        updateAllView(0, listAdapter);

                    }
                });

            }
        });
        initAdapter.start();
    }

    private void initListAdapters() {
        // A fresh list is created rather than clearing the old one, and the four null slots let
        // set(tab, ...) work for any tab index.
        listAdapters = new ArrayList<SmsListAdapter>(4);
        listAdapters.add(null);
        listAdapters.add(null);
        listAdapters.add(null);
        listAdapters.add(null);
    }

    @Override
    protected void startTask() {
        TaskHoldersManager.init(2, 1);

        // Assumes the current tab's adapter exists; the operation layout holding the buttons only
        // becomes visible once an adapter has data.
        SmsListAdapter listAdapter = listAdapters.get(currentTab);
        // The adapter's chosen items become the task's input; task type 2 matches getTaskType.
        TaskHoldersManager.start(context,progressListeners,
                2, listAdapter.getChooseResult());
        showProgressDialog();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.sms_time_fragment, container, false);
        setOnNetButtonClicked(onNetButtonClickListener);
        return root;
    }

    @Override
    protected CharSequence getProgressDialogTitle() {
        return getText(R.string.restore_sms);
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
        progressLayout = (RelativeLayout) root.findViewById(R.id.app_loading_tab);
        progressLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initOperationLayout() {
        operationLayout = (LinearLayout) root.findViewById(R.id.operation_layout);
        operationLayout.setVisibility(View.GONE);
    }

    private void initButton() {
        backupButton = (Button) root.findViewById(R.id.backupButton);
        cancelButton = (Button) root.findViewById(R.id.cancelButton);
        backupButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        backupButton.setText(R.string.cancel);
        cancelButton.setText(R.string.app_selectall_button_text);
    }

    @Override
    public void onClick(View view) {
        SmsListAdapter listAdapter = listAdapters.get(currentTab);
        if (view == backupButton) {
        	// A non-zero count starts the restore and then clears the selection; a zero count
        	// leaves the screen instead.
        	if(smsCount != 0) {
        		startTask();
        		listAdapter.selectAll(false);
        	} else {
        		ReaperUtil.trackUserAction("smsBackupReturn", "smsBackupSelect");
        		TaskHoldersManager.clearCurrentTask();
        		this.context.finish();
        	}
        } else if (view == cancelButton) {
        	// Acts as a toggle: with nothing selected it selects all, otherwise it deselects all.
        	listAdapter.selectAll(smsCount == 0);
        }
    }

    @Override
    public void onSlideBarChanged(final int tab) {
        // Tab clicks stay disabled until showResultView or showNewworkView enables them again, so
        // only one switch runs at a time.
        topSlidebar.setClick(false);
        currentTab = tab;
        progressLayout.setVisibility(View.VISIBLE);
        blankLayout.setVisibility(View.GONE);
        operationLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        networkLayout.setVisibility(View.GONE);

        Thread initAdapter = new Thread(new Runnable() {
            SmsListAdapter listAdapter ;
            @Override
            public void run() {
            	Boolean isNewAdapter = false;
                // Reads the slot for currentTab, which may differ from tab if another switch has
                // changed it in the meantime.
                this.listAdapter = listAdapters.get(currentTab);
                if (listAdapter == null) {
                    switch (tab) {
                        case 0:
                            listAdapter = new SmsListAdapter(context, 604800000L, dataUpdatedCallback,smsService);
                            break;
                        case 1:
                            // Each tab passes a different long value: tab 1 uses twice tab 0's
                            // value, tab 2 four times, and tab 3 passes 0.
                            listAdapter = new SmsListAdapter(context, 1209600000L, dataUpdatedCallback,smsService);
                            break;
                        case 2:
                            listAdapter = new SmsListAdapter(context, 2419200000L, dataUpdatedCallback,smsService);
                            break;
                        case 3:
                            listAdapter = new SmsListAdapter(context, 0L,
                                    dataUpdatedCallback,smsService);
                            break;
                        default:
                            break;
                    }
                    // Stays null only for a tab outside 0 to 3, in which case nothing is cached.
                    if(listAdapter != null) {
                        listAdapter.refreshData();
                        listAdapters.set(currentTab, listAdapter);
                    }
                    isNewAdapter = true;
                }
                // A cached adapter replays lastResult to pick its layout at once; a new adapter
                // only gets attached, and the view stays on the progress layout until a later
                // dataUpdated call.
                if(!isNewAdapter) {
                	ThreadUtil.runOnUiThread(new Runnable() {
                		@Override
                        public void run() {
                			listView.setAdapter(listAdapter);
                            updateAllView(lastResult, listAdapter);
                		}
                	});
                }else {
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


    private void updateAllView(int result ,SmsListAdapter listAdapter) {
        lastResult = result;
        // Only results 3 and 0 change the layout; any other value is just stored in lastResult.
        if (result == 3) {
            showNewworkView();
        } else if (result == 0) {
            showResultView(listAdapter);
        }
    }

    private void showResultView(SmsListAdapter listAdapter) {
    	if(listAdapter != null) {
            if (listAdapter.getCount() == 0) {
            	// An empty adapter without query data leaves the progress layout showing and tab
            	// clicks disabled.
            	if (listAdapter.hasQueryData()) {
                    progressLayout.setVisibility(View.GONE);
                    topSlidebar.setClick(true);
                    listView.setVisibility(View.GONE);
                    operationLayout.setVisibility(View.GONE);
                    blankLayout.setVisibility(View.VISIBLE);
                    networkLayout.setVisibility(View.GONE);
                }
            } else {
                blankLayout.setVisibility(View.GONE);
                operationLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                listAdapter.notifyDataSetChanged();
                progressLayout.setVisibility(View.GONE);
                networkLayout.setVisibility(View.GONE);
                // Resets the count to zero, which relabels the buttons to cancel and select all,
                // matching the cleared selection on the next line.
                dataUpdatedCallback.onCountChanged(0);
                listAdapter.selectAll(false);
                topSlidebar.setClick(true);
            }
        }
    }

    private void showNewworkView() {
        blankLayout.setVisibility(View.GONE);
        operationLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        topSlidebar.setClick(true);
        networkLayout.setVisibility(View.VISIBLE);
        // Unlike the other views, the network view does not refresh the adapter; the refresh
        // button in it rebuilds the adapters.
        Log.i("Jig","In SmsTimeRestore NETWORKERROR");

    }

    @Override
    protected int getTaskType() {
        // Same type value that startTask passes to TaskHoldersManager.
        return 2;
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy, while the slide bar is still reachable.
        topSlidebar.clearPosition();
        super.onDestroy();
        PhoneNum2NameObserver.getInstance().removeObservable(this);
    }

    @Override
    public void notifyChangeName() {
        // Called on name changes for contacts; a tab whose adapter is not built yet has nothing to
        // redraw.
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
