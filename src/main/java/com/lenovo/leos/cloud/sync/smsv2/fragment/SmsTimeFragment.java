/*
 * Lists the SMS messages that fall inside a chosen time window so the user can select some and
 * start a backup task. An SmsListAdapter is built and filled on a worker thread, then attached to
 * the list on the UI thread. The adapter reports back through dataUpdatedCallback, which switches
 * between the loading, list, blank and network-error layouts and keeps the button labels matched
 * to the selection count. Each slide-bar tab replaces the adapter with one for a different window.
 * The init methods must have looked up the views before initData or any callback touches them.
 */
package com.lenovo.leos.cloud.sync.smsv2.fragment;

import android.os.Bundle;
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

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsBackupManageImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.smsv2.helper.PhoneNum2NameObserver;
import com.lenovo.leos.cloud.sync.smsv2.view.DataUpdatedCallback;
import com.lenovo.leos.cloud.sync.smsv2.view.SmsListAdapter;
import com.lenovo.leos.cloud.sync.smsv2.widget.TopSlidebar;

public class SmsTimeFragment extends BaseFragment implements View.OnClickListener
        ,TopSlidebar.OnSlideBarChangeListener{

    private TopSlidebar topSlidebar ;
    private View root;

    private SmsManage smsService ;

    /**
     * Keeps the inflated view in root because every later findViewById goes through it, and hooks
     * the refresh and settings buttons of the network-error layout.
     */
    protected View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.sms_time_fragment, container, false);
        setOnNetButtonClicked(onNetButtonClickListener);
        return root;
    }

    /**
     * The list stays hidden until the adapter reports data, and initButton needs root to be set
     * already.
     */
    protected void initView() {
        listView = (ListView) root.findViewById(R.id.smslist);
        listView.setVisibility(View.GONE);
        topSlidebar = (TopSlidebar) root.findViewById(R.id.slidebar);
        topSlidebar.setOnSlideBarChangeListener(this);
        initButton();
    }

    /**
     * Also serves as the retry path from the network-error refresh button, so it resets the
     * layouts to the loading state and builds a new service and adapter each time.
     */
    public void initData() {
        if(progressLayout != null && networkLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
        }
        smsService = new SmsBackupManageImpl(context);

        PhoneNum2NameObserver.getInstance().addObservable(this);

        // Building and refreshing the adapter happen off the UI thread; only setAdapter and the
        // listener setup are posted back, because views may only be touched on the UI thread.
        Thread initAdapter = new Thread(new Runnable() {
            @Override
            public void run() {
                // time span of 7 days in milliseconds
                listAdapter = new SmsListAdapter(context, 604800000L, dataUpdatedCallback, smsService);
                listAdapter.refreshData();
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listView.setAdapter(listAdapter);
                        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                            }

                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                // Fewer than three rows left below the visible ones asks for more
                                // data: total 100, first 90, visible 8 gives 2. Otherwise,
                                // scrolling far back asks the cache to recover: total 2500 and
                                // first 400 gives 400 < 500. With fewer than 2000 rows the right
                                // side is negative, so this second branch cannot fire.
                                if ((totalItemCount - firstVisibleItem - visibleItemCount) < 3) {
                                    listAdapter.updateDataIfPossible();
                                } else if (firstVisibleItem < (totalItemCount - 2000)) {
                                    listAdapter.recoverCacheData();
                                }
                            }
                        });
                    }
                });
            }
        });
        initAdapter.start();
    }

    /**
     * Hidden at first; updateView shows it only when a finished query returns no rows.
     */
    protected void initBlankLayout() {
        blankLayout = (RelativeLayout) root.findViewById(R.id.app_blank_tab);
        blankLayout.setVisibility(View.GONE);
        blankText = (TextView) blankLayout.findViewById(R.id.blank_info);
        smsBG = (ImageView) blankLayout.findViewById(R.id.blank_bg);
        smsBG.setImageResource(R.drawable.no_sms_bg);
        blankText.setText(R.string.no_sms_in_time_zone);
    }

    protected void initNetworkErrorLayout() {
    }

    protected void initProgressLayout() {
        progressLayout = (RelativeLayout) root.findViewById(R.id.app_loading_tab);
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Needs topSlidebar, so initView must have run; enabling clicks here lets the user switch
     * tabs.
     */
    protected void initOperationLayout() {
        operationLayout = (LinearLayout) root.findViewById(R.id.operation_layout);
        operationLayout.setVisibility(View.GONE);
        topSlidebar.setClick(true);
    }

    /**
     * Replaced on every tab change, assigned on worker threads and read on the UI thread, so code
     * that uses it checks for null first.
     */
    private SmsListAdapter listAdapter ;
    public static final String TAG = "Fragment.";



    /**
     * The starting labels match a selection count of zero; onCountChanged rewrites both labels
     * whenever the count changes.
     */
    private void initButton(){
        backupButton = (Button)root.findViewById(R.id.backupButton);
        cancelButton = (Button)root.findViewById(R.id.cancelButton);
        backupButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        backupButton.setText(R.string.cancel);
        cancelButton.setText(R.string.app_selectall_button_text);
    }
    /**
     * Number of selected messages last reported by onCountChanged; it decides what both buttons
     * do.
     */
    private int smsCount;

    /**
     * With a selection, backupButton starts the backup and then clears the selection. With none,
     * it acts as cancel: it logs the action, clears the current task and closes the activity.
     * cancelButton selects all when nothing is selected and clears everything otherwise.
     */
    public void onClick(View v) {
        if(v == backupButton){
            if (smsCount != 0) {
                startTask();
                listAdapter.selectAll(false);
            } else {
                ReaperUtil.trackUserAction("smsBackupReturn", "smsBackupSelect");
                TaskHoldersManager.clearCurrentTask();
                context.finish();
            }
        }else if (v == cancelButton) {
            listAdapter.selectAll(smsCount == 0);
        }
    }

    /**
     * Called by the adapter, possibly from a background thread, so each method posts its work to
     * the UI thread.
     */
    private DataUpdatedCallback dataUpdatedCallback = new DataUpdatedCallback() {
        public void dataBegin() {

        }

        @Override
        public void dataUpdated(final int result) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A result may arrive before the adapter field is assigned, and nothing is
                    // shown in that case.
                    if (listAdapter != null) {
                        if (result == 0) {
                            updateView();
                        }
                        if (result == 3) {
                            blankLayout.setVisibility(View.GONE);
                            operationLayout.setVisibility(View.GONE);
                            topSlidebar.setClick(true);
                            listView.setVisibility(View.GONE);
                            progressLayout.setVisibility(View.GONE);
                            // Only the network layout stays visible, and the slide bar is
                            // re-enabled so the user can still change tabs.
                            networkLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }

                private void updateView() {
                    // With zero rows the blank layout appears only once hasQueryData is true;
                    // until then the progress layout stays up.
                    if (listAdapter.getCount() != 0) {
                        blankLayout.setVisibility(View.GONE);
                        operationLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.VISIBLE);
                        listAdapter.notifyDataSetChanged();
                        progressLayout.setVisibility(View.GONE);
                        topSlidebar.setClick(true);
                    } else {
                        if (listAdapter.hasQueryData()) {
                            progressLayout.setVisibility(View.GONE);
                            listView.setVisibility(View.GONE);
                            operationLayout.setVisibility(View.GONE);
                            blankLayout.setVisibility(View.VISIBLE);
                            topSlidebar.setClick(true);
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
                    // Set on the UI thread, the same thread that reads it in onClick.
                    smsCount = count;
                    if (count != 0) {
                        // For a count of 5 the label becomes the backup text followed by "(5)".
                        backupButton.setText(getResources().getString(R.string.action_backup) + "(" + count + ")");
                        cancelButton.setText(R.string.select_none);
                    } else {
                        backupButton.setText(R.string.cancel);
                        cancelButton.setText(R.string.app_selectall_button_text);
                    }
                }
            });
        }
    };

    private View.OnClickListener onNetButtonClickListener = new View.OnClickListener() {
        public void onClick(View button) {
            // Refresh reruns the whole loading sequence; settings opens the system network
            // settings.
            switch (button.getId()) {
                case R.id.app_list_refresh:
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
    protected void startTask(){
        TaskHoldersManager.init(1, 1);
        // Hands the adapter's chosen messages to the task manager and then shows the progress
        // dialog.
        TaskHoldersManager.start(context, progressListeners, 2, listAdapter.getChooseResult());
        showProgressDialog();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts only after the activity exists, because the adapter is built with
        // context.
        initData();
    }
    @Override
    public void onSlideBarChanged(final int tab) {
        // Tab clicks are blocked while a new adapter loads; the dataUpdated paths turn them back
        // on.
        topSlidebar.setClick(false);
        progressLayout.setVisibility(View.VISIBLE);
        blankLayout.setVisibility(View.GONE);
        operationLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        Thread initAdapter = new Thread(new Runnable() {
            @Override
            public void run() {
                // tabs select 7, 14, 28 days (in milliseconds) or no time limit
                switch (tab){
                    case 0:
                        listAdapter = new SmsListAdapter(context, 604800000L, dataUpdatedCallback, smsService);
                        break;
                    case 1:
                        listAdapter = new SmsListAdapter(context, 1209600000L, dataUpdatedCallback, smsService);
                        break;
                    case 2:
                        listAdapter = new SmsListAdapter(context, 2419200000L, dataUpdatedCallback, smsService);
                        break;
                    case 3:
                        listAdapter = new SmsListAdapter(context, 0L, dataUpdatedCallback, smsService);
                        break;
                    default:
                        break;
                }
                // An unknown tab leaves the previous adapter in place, so that adapter is
                // refreshed again.
                listAdapter.refreshData();
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listView.setAdapter(listAdapter);
                        // Hides only the spinner; whether the list, blank or error layout shows is
                        // left to dataUpdated.
                        progressLayout.setVisibility(View.GONE);
                    }
                });
            }
        });
        initAdapter.start();
    }
    protected int getTaskType() {
        return 1;
    }

    protected CharSequence getProgressDialogTitle() {
        return getText(R.string.backup_sms);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the observer added in initData, so name changes stop reaching a destroyed
        // fragment.
        topSlidebar.clearPosition();
        PhoneNum2NameObserver.getInstance().removeObservable(this);
    }

    @Override
    public void notifyChangeName() {
        if (listAdapter!=null){
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    }

}
