/*
 * Base for fragments that show a paged, searchable list of SMS messages for selection. initData
 * takes the SmsManage from the subclass and calls onQueryData; each page the subclass loads comes
 * back through bindData, which creates the adapter and scroll listener on the first call and
 * merges later pages into it. The scroll listener splits the list into pages of 200 rows and asks
 * queryDataByPage for the neighbour the user is moving toward. The search box feeds doSearch,
 * which either requeries through queryWithNewKeyWork or only redraws, and updateView picks the
 * empty, no-match or list layout from the adapter count.
 */
package com.lenovo.leos.cloud.sync.smsv2.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.common.compnent.v4.BlueBorderEditText;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.smsv2.activity.SmsRestoreActivityV2;
import com.lenovo.leos.cloud.sync.smsv2.model.SmsRepository;
import com.lenovo.leos.cloud.sync.smsv2.view.DataUpdatedCallback;
import com.lenovo.leos.cloud.sync.smsv2.view.SmsListAdapter;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

public abstract class BaseContentFragment extends BaseFragment implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener {

    /**
     * Set by doSearch and cleared by the first non-empty updateView; while set, an empty result
     * shows the no-match message instead of the plain empty one.
     */
    protected boolean isDoSearch = false;

    /**
     * Keyword of the current result; saved to and restored from the bundle so a recreated fragment
     * keeps its search.
     */
    protected String lastKeyword = "";

    protected SmsManage smsService;
    protected SmsListAdapter listAdapter;
    /**
     * Last non-zero row count seen by updateView; while it is 0, doSearch does nothing, so search
     * stays inactive until some rows have been shown.
     */
    protected int smsAllCount;
    /**
     * Page of 200 rows holding the first visible row, e.g. row 450 gives page 2.
     */
    protected int currentPage = 0;
    /**
     * First visible row at the previous scroll callback; -1 until the first callback with rows,
     * which takes the separate branch in onScroll.
     */
    private int lastVisiblePosition = -1;
    private View root;
    private BlueBorderEditText searchEditText;
    protected View contentSearchLayout;
    /**
     * Kept from createBodyView until the first bindData restores the adapter from it, then nulled
     * so it is applied only once.
     */
    private Bundle savedInstanceState;

    @Override
    protected void showEmptyBlankLayout(int messageResId) {
        super.showEmptyBlankLayout(messageResId);
        // With no keyword an empty list means there are no messages at all, so the search box is
        // hidden; during a search it stays so the keyword can be changed.
        if (contentSearchLayout != null && TextUtils.isEmpty(lastKeyword)) {
            contentSearchLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The keys must match those written in onSaveInstanceState.
            lastKeyword = savedInstanceState.getString("KEYWORK","");
            currentPage = savedInstanceState.getInt("CURRENT_PAGE",0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (listAdapter != null) {
            // The adapter writes its own state into the same bundle; bindData hands it back
            // through onRestoreSavedState.
            listAdapter.onSaveState(outState);
        }
        outState.putString("KEYWORK", lastKeyword);
        outState.putInt("CURRENT_PAGE", currentPage);
    }

    @Override
    protected void showLoadLayout() {
        super.showLoadLayout();
        if (contentSearchLayout != null) {
            contentSearchLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showNetworkLayout() {
        super.showNetworkLayout();
        if (contentSearchLayout != null) {
            contentSearchLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showListLayout() {
        super.showListLayout();
        if (contentSearchLayout != null) {
            contentSearchLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        root = inflater.inflate(R.layout.v4_sms_content_fragment, container, false);
        View flBlankLayout = root.findViewById(R.id.flBlankLayout);
        initEmptyView(flBlankLayout);
        contentSearchLayout = root.findViewById(R.id.sms_search_layout);
        initSearchLayout();
        return root;
    }

    private void initEmptyView(View flBlankLayout) {
        ImageView imgPicture = (ImageView) flBlankLayout.findViewById(R.id.imgPicture);
        imgPicture.setImageResource(R.drawable.sms_empty_icon);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideKeyboard();
    }

    /**
     * An empty or changed keyword runs a real search: paging restarts at page 0 and the subclass
     * requeries. Repeating the same keyword only fakes a load and redraws the existing rows; e.g.
     * searching "abc" twice queries once, and clearing the box afterwards requeries without a
     * filter.
     */
    private void doSearch() {
        if (smsAllCount == 0) {
            return;
        }
        String keyword = searchEditText.getText().toString();
        listView.clearFocus();
        listView.setSelection(0);

        showLoadLayout();
        isDoSearch = true;
        if (TextUtils.isEmpty(keyword) || !keyword.equals(lastKeyword)) {
            realSearch(keyword);
            lastKeyword = keyword;
        } else {
            virtualSearch();
        }
    }

    private void realSearch(String keyword) {
        currentPage = 0;
        lastKeyword = keyword;
        queryWithNewKeyWork();
    }

    private void virtualSearch() {
        // create a temp search loading process
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showListLayout();
                updateView();
            }
        }, 1000);
    }

    private void initSearchLayout() {
        searchEditText = (BlueBorderEditText) root.findViewById(R.id.sms_search_edit_text);
        // 27 dp is converted to pixels for the screen density before setting the left padding.
        searchEditText.setPaddingLeft(ApplicationUtil.dip2px(context, 27));

        ImageView imgSearch = (ImageView) root.findViewById(R.id.imgSearch);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is what a hardware Enter key reports, so it triggers a search just like
                // the search and next actions.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    doSearch();
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        searchEditText.setOnFocusChangeListener(this);
        imgSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doSearch();
                hideKeyboard();
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = searchEditText.getText().toString();
                // Emptying the box searches at once; doSearch treats an empty keyword as a real
                // search, so the unfiltered list is reloaded.
                if (TextUtils.isEmpty(keyword)) {
                    doSearch();
                    hideKeyboard();
                }
            }
        });
    }

    @Override
    public void initData() {
        if (isAddLayout()) {
            showLoadLayout();
        }
        smsService = getSmsService();
        onQueryData();
    }

    protected abstract void onQueryData();

    @Override
    public void afterTextChanged(Editable s) {
        updateChangeTime();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void notifyChangeName() {
        if (listAdapter != null) {
            // Posting to the UI thread lets callers on any thread request the redraw.
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    protected abstract SmsManage getSmsService();

    /**
     * A failed result hides the list controls; a successful one either merges the page into the
     * existing adapter or, on the first call, creates the adapter, applies the saved or default
     * selection and installs the paging scroll listener.
     */
    protected void bindData(Result<SmsRepository.SmsPage> result) {
        if (result instanceof Result.Success) {
            SmsRepository.SmsPage smsPage = ((Result.Success<SmsRepository.SmsPage>) result).getData();
            if (listAdapter != null) {
                // Later pages are handed over with their offset, total count and keyword.
                listAdapter.updateData(smsPage.getOffset(),smsPage.getSmsList(),smsPage.getTotal(),smsPage.getKeyword());
                // The adapter is attached again only if the list no longer holds it.
                if (listView.getAdapter() != listAdapter) {
                    listView.setAdapter(listAdapter);
                }
                updateView();
            } else {
                listAdapter = getSmsListAdapter();
                listAdapter.initData(smsPage.getSmsList(),smsPage.getTotal(),smsPage.getKeyword());
                listView.setAdapter(listAdapter);
                if (savedInstanceState != null) {
                    listAdapter.onRestoreSavedState(savedInstanceState);
                    savedInstanceState = null;
                }else{
                    listAdapter.selectAll(isDefaultSelectAll());
                }
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        if( totalItemCount <= 0){
                            return;
                        }
                        currentPage = firstVisibleItem / 200;
                        if (lastVisiblePosition >= 0 && visibleItemCount > 0) {
                            // Direction comes from comparing with the previous first row;
                            // scrolling down watches the bottom visible row and scrolling up the
                            // top one.
                            boolean down = (firstVisibleItem - lastVisiblePosition) > 0 ;
                            queryWhenScroll(totalItemCount,down?(firstVisibleItem+visibleItemCount):firstVisibleItem,down);
                        }else if(visibleItemCount > 0){
                            int lastVisiblePage = (firstVisibleItem + visibleItemCount) / 200;
                            if(lastVisiblePage != currentPage){
                                queryDataByPage(lastVisiblePage);
                            }
                        }
                        lastVisiblePosition = firstVisibleItem;
                    }
                });
                updateView();
            }
            listAdapter.notifyDataSetChanged();
        } else {
            showNetworkLayout();
            showCheckAllButton(false);
            contentSearchLayout.setVisibility(View.GONE);
        }
    }

    // Preloads the neighbouring page once the visible edge passes half of the current page
    private void queryWhenScroll(int totalItemCount, int lastVisiblePosition, boolean down) {
        int n = lastVisiblePosition % 200;
        int totalPage = (int) Math.ceil(totalItemCount / 200.0);
        int lastIndex = lastVisiblePosition / 200;
        int page = -1;
        // Scrolling down with the bottom row at 350 gives n = 150 and lastIndex 1, so page 2 is
        // requested; scrolling up with the top row at 210 gives n = 10, so page 0 is. An n of
        // exactly 100 requests nothing.
        if(down && n > 100){
            page = lastIndex + 1;
        }else if(!down && n < 100){
            page = lastIndex - 1;
        }
        // Pages outside 0 to totalPage - 1 are skipped; 401 rows give ceil(401 / 200.0) = 3 pages,
        // so page 3 is never asked for.
        if(page < 0 || page >= totalPage){
            return;
        }
        queryDataByPage(page);
    }

    protected abstract void queryDataByPage(int page);

    protected abstract void queryWithNewKeyWork();

    protected abstract void clearPreloadDataCache();


    protected abstract SmsListAdapter getSmsListAdapter();

    /**
     * A count of 0 shows the empty or no-match layout and hides select-all but keeps search
     * visible; otherwise the count is kept for doSearch, a finished search scrolls back to the top
     * and clears isDoSearch, and the list layout is shown.
     */
    protected void updateView() {
        int count = listAdapter.getCount();
        if (count == 0) {

            contentSearchLayout.setVisibility(View.VISIBLE);

            if (isDoSearch) {
                showEmptyBlankLayout(getNoMeetFindSmsResId());
            } else {
                showEmptyBlankLayout();
            }
            showCheckAllButton(false);
        } else {
            smsAllCount = count;
            if (isDoSearch) {
                listView.clearFocus();
                listView.setSelection(0);
                isDoSearch = false;
            }
            showListLayout();
            contentSearchLayout.setVisibility(View.VISIBLE);

            showCheckAllButton(true);
        }
    }

    protected int getNoMeetFindSmsResId() {
        return R.string.no_meet_find_sms;
    }

    private long updateChangeTime() {
        return 0;
    }

    @Override
    protected boolean isSelectedAll() {
        if (listAdapter == null) {
            return false;
        } else {
            return listAdapter.isSelectedAll();
        }
    }

    @Override
    protected void selectAll() {
        if (listAdapter == null) {
            return;
        }
        listAdapter.selectAll(true);
    }

    @Override
    protected void selectNone() {
        if (listAdapter == null) {
            return;
        }
        listAdapter.selectAll(false);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // The tracking event is labelled by the host activity type.
            if (getActivity() instanceof SmsRestoreActivityV2) {
                V5TraceEx.INSTANCE.clickEventSearch("Message_N", "C_Search", null, null);
            } else {
                V5TraceEx.INSTANCE.clickEventSearch("Message_L", "C_Search", null, null);
            }
        }
    }

    /**
     * Its callbacks may arrive off the UI thread; each posts its work there.
     */
    protected DataUpdatedCallback dataUpdatedCallback = new DataUpdatedCallback() {

        @Override
        public void dataBegin() {

        }

        @Override
        public void dataUpdated(final int result) {
            ThreadUtil.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    LogUtil.i("Jig", "In SmsContentRestore runOnUiThread");
                    // Result 699 switches to the network layout but does not return, so with an
                    // adapter present the default selection is still reapplied below.
                    if (result == 699) {
                        showNetworkLayout();
                        showCheckAllButton(false);
                        contentSearchLayout.setVisibility(View.GONE);
                    }
                    if (listAdapter == null) {
                        return;
                    }

                    // Only result 0 refreshes the layout from the adapter count; any other code
                    // just reapplies the default selection and redraws.
                    if (result == 0) {
                        updateView();
                    }
                    listAdapter.selectAll(isDefaultSelectAll());
                    listAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onCountChanged(final int count) {
            ThreadUtil.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onSmsSelectCountChanged(count);
                }
            });
        }
    };
}
