/*
 * Shows cloud-stored SMS in a list loaded in pages of 200 through a Koin-provided SmsViewModel.
 * onCreateBody restores the page and keyword, binds the views in initview and calls initData,
 * which shows the loading pane and requests a page. Results arrive through a LiveData observer in
 * onDataResult, which creates or updates the SmsListAdapter. onDataResult, updateView and the
 * adapter callback switch among the loading, list, blank and network-error panes. Scrolling past
 * the middle of a page requests the next or previous page, and the page, keyword and adapter state
 * survive recreation through the saved Bundle.
 */
package com.lenovo.leos.cloud.sync.smsv2.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.smsv2.model.SmsRepository;
import com.lenovo.leos.cloud.sync.smsv2.model.SmsViewModel;
import com.lenovo.leos.cloud.sync.smsv2.view.DataUpdatedCallback;
import com.lenovo.leos.cloud.sync.smsv2.view.SmsListAdapter;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class CheckCloudSmsActivity extends BaseActivity {
    protected RelativeLayout progressLayout;
    protected ListView listView;
    protected View blankLayout;
    protected TextView blankText;
    protected LoginAuthenticator loginAuthenticator;
    protected TextView openNetSettingButton;   //查看网络设置的按钮
    protected Button backupButton;
    protected View networkLayout;
    protected TextView refreshButton;
    /**
     * Page index of the first visible row, set from scrolling or the saved Bundle and passed to
     * each load.
     */
    private int currentPage;
    /**
     * Stays -1 until the first scroll event with items, so that event only records the position
     * without loading.
     */
    private int lastVisiblePosition = -1;
    private String keyWork;
    /**
     * Held from onCreateBody until the first adapter update after the initial page, then cleared
     * so the adapter state is restored once.
     */
    private Bundle savedInstanceState;
    private SmsViewModel viewModel;
    private SmsListAdapter listAdapter;

    /**
     * Only dataUpdated acts, redrawing the panes and list after the adapter reports a result code.
     */
    DataUpdatedCallback dataUpdatedCallback = new DataUpdatedCallback() {

        @Override
        public void dataBegin() {

        }

        @Override
        public void dataUpdated(final int result) {
            // Posted to the UI thread because the views below may only be touched there.
            ThreadUtil.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    LogUtil.i("Jig", "In SmsContentRestore runOnUiThread");
                    // 699: network error
                    if (result == 699) {
                        blankLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                        networkLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                    }
                    // When the adapter does not exist yet, only the network-error pane above can
                    // change and nothing else is updated.
                    if (listAdapter == null)
                        return;
                    progressLayout.setVisibility(View.GONE);
                    // Result 0 refreshes the panes from the adapter's count; other codes only hide
                    // the loading pane and redraw the list.
                    if (0 == result) {
                        updateView();
                    }
                    listAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onCountChanged(final int currPos) {
        }
    };
    private View.OnClickListener onNetButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.network_set:
                    NetworksUtil.opentNetworkSettingActivity(CheckCloudSmsActivity.this);
                    break;
                case R.id.network_refresh:
                    // Refresh reloads the current page and keyword; the view model and observer
                    // already exist, so no second observer is added.
                    initData();
                    break;
                default:
                    break;
            }
        }
    };

    public void initData() {
        // Shows the loading pane before the request so the list and error panes stay hidden until
        // a result arrives.
        if (progressLayout != null && networkLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
        }
        // The view model and its observer are created only on the first call, so repeated
        // refreshes reuse one observer instead of receiving each result twice.
        if (viewModel == null) {
            viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this, JvmClassMappingKt.getKotlinClass(SmsViewModel.class), null, null);
            viewModel.getCloudSmsCount().observe(this, result -> CheckCloudSmsActivity.this.onDataResult(result));
        }
        viewModel.loadCloudSmsContent(currentPage, keyWork);
    }

    private void onDataResult(Result<SmsRepository.SmsPage> result) {
        if (result instanceof Result.Success) {
            SmsRepository.SmsPage data = ((Result.Success<SmsRepository.SmsPage>) result).getData();
            // The first successful page creates the adapter with its list; later pages are merged
            // into the existing adapter at their offset.
            if (listAdapter == null) {
                listAdapter = new SmsListAdapter(this, -1, this.dataUpdatedCallback, null, true);
                listAdapter.initData(data.getSmsList(), data.getTotal(), data.getKeyword());
                listView.setAdapter(listAdapter);
            } else {
                listAdapter.updateData(data.getOffset(), data.getSmsList(), data.getTotal(), data.getKeyword());
                // The saved state is applied only on this path and then dropped, so later updates
                // do not reset the list again.
                listAdapter.onRestoreSavedState(savedInstanceState);
                savedInstanceState = null;
                listAdapter.notifyDataSetChanged();
            }
            updateView();
        } else {
            // Any result other than Success shows the network-error pane.
            blankLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            networkLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        }

    }

    private void updateView() {
        progressLayout.setVisibility(View.GONE);
        // An empty adapter shows the blank page with the no-SMS message; the list's visibility is
        // left as it was.
        if (listAdapter.getCount() != 0) {
            blankLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            networkLayout.setVisibility(View.GONE);
        } else {
            blankLayout.setVisibility(View.VISIBLE);
            networkLayout.setVisibility(View.GONE);
        }
    }

    private void initview(View view) {

        listView = (ListView) view.findViewById(R.id.smslist);
        listView.setVisibility(View.GONE);
        progressLayout = (RelativeLayout) view.findViewById(R.id.app_loading_tab);
        progressLayout.setVisibility(View.VISIBLE);
        blankLayout = view.findViewById(R.id.blank_page);
        blankLayout.setVisibility(View.GONE);
        blankText = (TextView) blankLayout.findViewById(R.id.app_blank_msg_txt);
        blankText.setText(R.string.no_meet_find_sms);

        networkLayout = view.findViewById(R.id.network_group_error_tab);
        openNetSettingButton = (TextView) view.findViewById(R.id.network_set);
        refreshButton = (TextView) view.findViewById(R.id.network_refresh);
        if (refreshButton != null)
            refreshButton.setOnClickListener(onNetButtonClickListener);

        if (openNetSettingButton != null)
            openNetSettingButton.setOnClickListener(onNetButtonClickListener);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (totalItemCount > 0) {
                    if (lastVisiblePosition != -1) {
                        // currentPage tracks the page holding the first visible row, so first
                        // visible item 450 gives page 2.
                        currentPage = (firstVisibleItem / 200);
                        if ((lastVisiblePosition >= 0) && (visibleItemCount > 0)) {
                            // Scrolling down checks the position just past the last visible row
                            // and scrolling up checks the first visible row, so the edge facing
                            // the scroll decides which neighbour page loads.
                            boolean isDown = (firstVisibleItem - lastVisiblePosition) > 0;
                            queryWhenScroll(totalItemCount, isDown ? visibleItemCount + firstVisibleItem : firstVisibleItem, isDown);
                        } else if (visibleItemCount > 0) {
                            int page = (firstVisibleItem + visibleItemCount) / 200;
                            if (page != currentPage) {
                                viewModel.loadCloudSmsContent(page, keyWork);
                            }
                        }
                    }
                    lastVisiblePosition = firstVisibleItem;
                }
            }
        });
    }

    // Loads the neighbouring page of 200 items once the position passes the middle of the current page
    private void queryWhenScroll(int totalItemCount, int absPosition, boolean isDown) {
        // Scrolling down at position 350 of 500 items gives offset 150 in page 1, so page 2 loads
        // because it is below the page count of 3; scrolling up at 250 loads page 0, and an offset
        // of exactly 100 loads nothing.
        int itemATpage = absPosition % 200;
        int page = -1;
        int maxPageCount = (int) Math.ceil((totalItemCount) / 200.0);
        int cpage = absPosition / 200;
        if (isDown && itemATpage > 100) {
            page = cpage + 1;
        } else if (!isDown && itemATpage < 100) {
            page = cpage - 1;
        }
        if (page >= 0 && page < maxPageCount) {
            viewModel.loadCloudSmsContent(page, keyWork);
        }
    }

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.v4_sms_cloud_layout, null);
        // Restores the page and keyword saved in onSaveInstanceState, defaulting to page 0 and an
        // empty keyword on a fresh start.
        currentPage = (savedInstanceState != null) ? savedInstanceState.getInt("CURRENT_PAGE", 0) : 0;
        keyWork = (savedInstanceState != null) ? savedInstanceState.getString("KEY_WORK", "") : "";

        setContentView(view);
        // Views must be bound before initData, which changes their visibility and delivers results
        // into the list.
        initview(view);
        initData();
        setTitle(R.string.tip_sms_cloud);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match those read in onCreateBody; the adapter stores its own state in the
        // same Bundle.
        outState.putInt("CURRENT_PAGE", currentPage);
        outState.putString("KEY_WORK", keyWork);
        if (listAdapter != null) {
            listAdapter.onSaveState(outState);
        }
    }

}
