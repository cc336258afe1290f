/*
 * Shows the contacts returned by ContactOperaterBinTask in a selectable list, lets the user filter
 * them by name and runs a task on the selected ones through a static ContactOperaterTaskHolder.
 * Loading goes display() -> queryRecyclableContacts -> dataLoadingCallback, which builds the
 * adapter and then posts onStateChanged to the UI thread to swap the visible panel. The search box
 * rebuilds displayContactList from contactList and hands it to the adapter. The bottom button
 * leads through onClick and batchDelete to a confirm dialog and startRestoreTask.
 * recycleProgressListener then drives the progress dialog, shows the result toast, reloads on
 * success and clears the task; because the holder is static, onCreateBody can reattach to a task
 * that is still running.
 */
package com.lenovo.leos.cloud.sync.contact.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TaskResultCodeUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.contact.adapter.ContactRecycleBinListAdapter;
import com.lenovo.leos.cloud.sync.contact.task.ContactOperaterBinTask;
import com.lenovo.leos.cloud.sync.contact.task.builder.RecycleBinTaskMessageBuilder;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactOperaterTaskHolder;
import com.lenovo.leos.cloud.sync.contact.task.vo.RecyclableContact;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactOperaterActivity extends BaseActivity implements OnStateChangeListener,
        View.OnClickListener, ISupportPageReport {
    static final int DIALOG_LOADING = 1;
    static final int DIALOG_LOADING_LOGIN = 111;
    /**
     * Total reported by the last successful query under "totalCount"; display() resets it to 0
     * before each reload.
     */
    private int contactsCount;
    private ContactOperaterBinTask operaterBinTask = new ContactOperaterBinTask(ContactOperaterActivity.this);
    /**
     * Static and built with the application context, so one holder lives for the whole process and
     * outlives any single activity instance; this is how onCreateBody finds a task started before
     * the activity was recreated.
     */
    private static ContactOperaterTaskHolder taskHolder = new ContactOperaterTaskHolder(ApplicationUtil.getAppContext());
    private ContactRecycleBinListAdapter adapter;
    private ListView mListView;
    /**
     * contactList is the full query result; displayContactList is the filtered view, null until a
     * search runs and the very same list object as contactList after an empty keyword.
     */
    private List<RecyclableContact> contactList;
    private List<RecyclableContact> displayContactList;
    private EditText searchText;
    private View searchLayout;
    /**
     * Starts at 1000, which matches no handled state, so the first onStateChanged call always gets
     * past its same-state check.
     */
    private int currentState = 1000;
    /**
     * Shared by the two buttons of the network error panel: the settings button opens system
     * network settings and any other view (the refresh button) reloads the list.
     */
    private View.OnClickListener networkButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.network_set)
                NetworksUtil.opentNetworkSettingActivity(ContactOperaterActivity.this);
            else {
                display();
            }
        }
    };
    /**
     * Parses the query result on whatever thread delivers it, then posts the UI work. Example:
     * result 0, totalCount 12, 12 items -> adapter built with nothing selected -> state 0. Result
     * 0 with an empty list -> adapter stays null from display() -> state 5.
     */
    private ContactOperaterBinTask.RecycleCallback dataLoadingCallback = new ContactOperaterBinTask.RecycleCallback() {
        // Kept as a field so the posted Runnable reads the value parsed in onCallback.
        private int result;

        @Override
        public void onCallback(Map<String, Object> resultData) {
            // The map must carry an Integer under "result"; with result 0 it must also carry
            // "totalCount" and a non-null "dataList".
            result = (Integer) resultData.get("result");
            if (result == 0) {
                contactsCount = (Integer) resultData.get("totalCount");
                contactList = (ArrayList<RecyclableContact>) resultData.get("dataList");
                if (contactList.size() != 0) {
                    adapter = new ContactRecycleBinListAdapter(ContactOperaterActivity.this, contactList, onSelectionListener);
                    adapter.selectByStatus(false);
                }
            }

            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any result that TaskResultCodeUtil does not accept shows the network error
                    // panel (state 4).
                    if (!TaskResultCodeUtil.isResultOk(result)) {
                        onStateChanged(4);
                    } else if (adapter == null || contactList.size() == 0) {
                        onStateChanged(5);
                    } else {
                        if (mListView != null) {
                            mListView.setAdapter(adapter);
                            onUpdateCount(contactsCount);
                            onStateChanged(0);
                        }
                    }
                }
            });
        }
    };

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v4_contact_recycle_bin_list);
        setTitle(R.string.operater_contact);

        initView();
        setListener();
        // Runs before display() so a task left in the static holder is handled first.
        if (taskHolder.getCurrentStatus() != null) {
            // 1: task running, 2: task finished
            if (taskHolder.getCurrentStatus().taskStatus == 1) {
                // Re-registers this instance's listener so progress and onFinish from the running
                // task reach the new activity, and reopens the progress dialog.
                taskHolder.registerListener(recycleProgressListener);
                showProgressDialog();
            } else if (taskHolder.getCurrentStatus().taskStatus == 2) {
                if (taskHolder.getCurrentStatus().bundle != null) {
                    // A task that finished while no activity was listening still gets its result
                    // toast from the bundle it stored.
                    TaskInfo taskinfo = TaskInfoBuilder.build(taskHolder.getCurrentStatus().bundle, 0, 3);
                    showResultToast(
                            taskinfo,
                            taskHolder.getCurrentStatus().bundle
                    );
                }
            }
        }
        // Always reloads, even while a task is still running in the holder.
        display();
    }

    private void display() {
        android.util.Log.e("Cai", "display");

        // Nulling adapter matters: the load callback treats adapter == null as the no-data case,
        // and doSearch ignores input until a new adapter exists.
        adapter = null;
        contactList = null;
        displayContactList = null;
        contactsCount = 0;

        // Shows the loading panel before the asynchronous query starts.
        onStateChanged(1);
        operaterBinTask.queryRecyclableContacts(0, null, false, dataLoadingCallback);
    }

    private void initView() {
        searchLayout = findViewById(R.id.rlSearch);
        mListView = (ListView) findViewById(R.id.contact_list);
        initBottomBtn(getString(R.string.deleted), this);
        // Select-all toggle: if the selection already covers the visible filtered list or the
        // whole list, everything is deselected; otherwise everything is selected. Example: 10
        // contacts filtered to 3 with 3 selected -> deselect all. It relies on adapter being set,
        // which holds whenever this button is shown.
        setOnClickTopRightImagelistener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<RecyclableContact> selectedContacts = adapter.getSelectedContacts();
                if ((null != displayContactList && displayContactList.size() == selectedContacts.size()) || selectedContacts.size() == contactList.size()) {
                    adapter.selectByStatus(false);
                } else {
                    adapter.selectByStatus(true);
                }
            }
        });
        searchText = (EditText) findViewById(R.id.recycle_bin_search_edit_text);
        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-filters the list, including the setText("") issued after a task
                // finishes.
                doSearch(s.toString());
            }
        });
    }

    private void doSearch(String keyword) {
        android.util.Log.e("Cai", "doSearch");

        // Before a load completes, or when it found no data, there is nothing to filter.
        if (adapter == null) {
            return;
        }
        adapter.setKeyword(keyword);
        // An empty or null keyword restores the full list by pointing displayContactList at
        // contactList.
        if (null == keyword || keyword.equals("")) {
            if (displayContactList != null) {
                displayContactList.clear();
            }
            displayContactList = contactList;
            setNewDisplayList();
        } else {
            if (null == displayContactList || displayContactList.equals(contactList)) {
                displayContactList = new ArrayList();
            }
            displayContactList.clear();
            displayContactList = new ArrayList();

            // Matching is a case-sensitive substring test on displayName, and contacts without a
            // name are skipped. Example: keyword "an" matches "Dana" but not "ANNA".
            for (RecyclableContact contact : contactList) {

                if (null != contact.displayName && contact.displayName.contains(keyword)) {
                    displayContactList.add(contact);
                }

            }
            setNewDisplayList();
        }
    }

    /**
     * Posted to the UI thread. An empty filtered list hides the select-all and bottom buttons so
     * there is nothing to act on.
     */
    private void setNewDisplayList() {
        android.util.Log.e("Cai", "setNewDisplayList");
        ThreadUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                adapter.setContactList(displayContactList);
                if (displayContactList.size() <= 0) {
                    showTopRightImageBtn(false);
                    showBottomLayout(false);
                } else {
                    showTopRightImageBtn(true);
                    showBottomLayout(true);
                }
            }
        });

    }

    private void setListener() {
        findViewById(R.id.network_set).setOnClickListener(networkButtonListener);
        findViewById(R.id.network_refresh).setOnClickListener(networkButtonListener);

        // The loading panel starts hidden; display() shows it through onStateChanged(1).
        findViewById(R.id.sync_loading).setVisibility(View.GONE);
    }

    // States: 0 loaded, 1 loading, 3 authorization failure, 4 load failed, 5 no data
    @Override
    public void onStateChanged(int state) {
        // Each state hides all four panels first and then shows one. Calls that repeat the current
        // state are ignored, so re-entering the same state does not touch the views.
        Log.d("##########", "state:" + state);
        if (currentState == state)
            return;
        currentState = state;
        View loadingLayout = findViewById(R.id.sync_loading);
        View networkErrorLayout = findViewById(R.id.network_group_error_tab);
        View recoverLayout = findViewById(R.id.recoverDataLayout);
        TextView recoverTip = (TextView) findViewById(R.id.nodata_text);
        networkErrorLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        recoverLayout.setVisibility(View.GONE);
        // The list is visible only in state 0. States not listed in the switch (default) leave
        // every panel hidden.
        mListView.setVisibility(View.GONE);
        switch (state) {
            case 1:
                loadingLayout.setVisibility(View.VISIBLE);
                showTopRightImageBtn(false);
                showBottomLayout(false);
                searchLayout.setVisibility(View.GONE);
                break;
            case 0:
                showTopRightImageBtn(true);
                showBottomLayout(true);
                searchLayout.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.VISIBLE);
                break;
            case 4:
                networkErrorLayout.setVisibility(View.VISIBLE);
                showTopRightImageBtn(false);
                showBottomLayout(false);
                searchLayout.setVisibility(View.GONE);
                break;
            case 5:
                recoverLayout.setVisibility(View.VISIBLE);
                recoverTip.setText(R.string.contact_no_recovery);
                showBottomLayout(false);
                showTopRightImageBtn(false);
                searchLayout.setVisibility(View.GONE);
                break;
            case 3:
                recoverLayout.setVisibility(View.VISIBLE);
                recoverTip.setText(R.string.authorization_failure);
                showTopRightImageBtn(false);
                showBottomLayout(false);
                searchLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Only a finished task (status 2) is cleared; a running one stays in the static holder for
        // a later onCreateBody to reattach to. getCurrentStatus() is dereferenced here without the
        // null check that onCreateBody uses.
        if (taskHolder.getCurrentStatus().taskStatus == 2) {
            taskHolder.clearTask();
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Detaches the listener so the holder's callbacks no longer target this activity once it
        // is destroyed.
        taskHolder.unRegisterListener();
        super.onDestroy();
    }

    @Override
    public String pageNameReport() {
        // Same page name that onClick passes to the click event.
        return "Addressbook_N";
    }

    /**
     * showLoginTip is a string resource id used as the dialog message.
     */
    public void showLoginLoadingDialog(int showLoginTip) {

        DialogUtil.showProgressDialog(this, null, getString(showLoginTip), null, null, true);
    }

    public void hideLoginLoadingDialog() {

        DialogUtil.dismissDialog();
    }

    ProgressListener recycleProgressListener = new ProgressListener() {

        @Override
        public void onStart(Bundle taskInfoBundle) {
        }

        @Override
        public void onFinish(final Bundle taskInfoBundle) {
            // TaskInfo is built on the listener's thread; only the UI work is posted.
            final TaskInfo taskinfo = TaskInfoBuilder.build(taskInfoBundle, 0, 3);

            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The bar is pushed to 100 before dismissing, since onProgress caps it at 99.
                    DialogUtil.setProgressBarProgress(100);
                    DialogUtil.dismissDialog();
                    showResultToast(
                            taskinfo,
                            taskInfoBundle);

                    // Reloads only on success. display() nulls the adapter, so the doSearch fired
                    // by clearing the search box below returns at once. On failure the adapter
                    // survives and that doSearch("") restores the full list.
                    if (taskinfo.result == 0) {
                        display();
                    }
                    taskHolder.clearTask();
                    if (!TextUtils.isEmpty(searchText.getText())) {
                        searchText.setText("");
                    }

                }
            });
        }

        @Override
        public void onProgress(final long max, final long progress, Bundle taskInfoBundle) {

            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The bar is driven by max, not progress: a max of 100 shows 99, leaving 100
                    // for onFinish; any other max is shown truncated to int (for example 40 ->
                    // 40).
                    if (max == 100) {
                        DialogUtil.setProgressBarProgress(99);
                    } else {
                        int current = (int) max;
                        DialogUtil.setProgressBarProgress(current);
                    }

                }
            });
        }

        @Override
        public void onSubProgress(long max, long progress, Bundle taskInfoBundle) {

        }
    };

    @Override
    public void onClick(View v) {
        // Assumes adapter is set, which holds whenever the bottom button is shown. The click event
        // is recorded with the selected count as a string even when it is zero, and zero only
        // shows a toast with no dialog.
        final List<RecyclableContact> selectedContacts = adapter.getSelectedContacts();
        String panelValue = selectedContacts.size() + "";
        V5TraceEx.INSTANCE.clickEvent("__Page__", "Addressbook_N", "Delete", null, panelValue, null);

        if (selectedContacts.size() <= 0) {
            ToastUtil.showMessage(this, R.string.contact_check_cloud_please_select);
            return;
        }
        batchDelete(selectedContacts);
    }

    /**
     * Only the confirm (positive) button starts the task, with the final selection list captured
     * by the dialog listener; cancelling does nothing.
     */
    protected void batchDelete(final List<RecyclableContact> selectedContacts) {
        DialogUtil.showTipDialog(this,
                getString(R.string.action_operate),
                Html.fromHtml(getString(R.string.operate_batch_delete_message)),
                this.getString(R.string.exit_dialog_confirm),
                this.getString(R.string.exit_dialog_cancel),
                false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (selectedContacts != null) {
                                showProgressDialog();
                                taskHolder.startRestoreTask(ContactOperaterActivity.this, recycleProgressListener, selectedContacts);

                            }
                        }
                    }
                });
    }

    /**
     * Progress bar dialog starting at 0, later advanced by recycleProgressListener.onProgress.
     */
    public void showProgressDialog() {
        DialogUtil.showProgressBarDialog(this, getString(R.string.deleted),
                getString(R.string.dialog_loading_desc), null, null, null,
                null, false, 0);
    }

    protected void showSuccessDialog(String string) {
        DialogUtil.showTipDialog(this,
                this.getString(R.string.deleted),
                this.getString(R.string.batch_deleted_success),
                this.getString(R.string.dialog_confirm),
                null,
                false,
                new DialogInterface.OnClickListener() {

                    // Any button dismisses the dialog, clears the task and reloads the list. The
                    // negative button also opens the contacts app first.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        taskHolder.clearTask();
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            String tip;
                            Intent intent = null;
                            // From API 14 the contacts list is opened by action string; older
                            // versions view ContactsContract.Contacts.CONTENT_URI.
                            // FLAG_ACTIVITY_NEW_TASK starts it as a new task.
                            if (Build.VERSION.SDK_INT >= 14) {
                                intent = new Intent("com.android.contacts.action.LIST_DEFAULT");
                            } else {
                                intent = new Intent(
                                        Intent.ACTION_VIEW,
                                        ContactsContract.Contacts.CONTENT_URI);
                            }
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            tip = getString(R.string.dialog_button_show_contact);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                tip += getString(R.string.dialog_fail_title);
                                ToastUtil.showMessage(ContactOperaterActivity.this, tip);
                            }
                        }

                        display();
                    }
                });
    }

    protected void showResultToast(TaskInfo resultCode, Bundle taskInfoBundle) {
        // RecycleBinTaskMessageBuilder is chosen by the task's operationType; createResultToast
        // then picks the toast text.
        createResultToast(resultCode, new RecycleBinTaskMessageBuilder(resultCode.operationType).buildResultMessage(resultCode, taskInfoBundle));
    }

    private void createResultToast(TaskInfo resultCode, String message) {
        // Text is chosen by result code alone. 0 shows success; a network error per ResultCodeUtil
        // or code 4 shows the network message; anything else is formatted into the unknown-failure
        // string (for example 7 -> that string with 7).
        if (resultCode.result == 0) {
            ToastUtil.showMessage(this, R.string.batch_deleted_success);
        } else if (ResultCodeUtil.isResultNetErr(resultCode.result) || 4 == resultCode.result) {
            ToastUtil.showMessage(this, R.string.batch_deleted_fail_network);
        } else {
            ToastUtil.showMessage(this, getString(R.string.batch_deleted_fail_unknow, resultCode.result));
        }
    }

    /**
     * Keeps the bottom button label and the select-all check in step with the adapter. Example: 3
     * selected out of 3 visible -> label "<deleted>(3)" and checked. 0 selected -> plain label and
     * unchecked.
     */
    ContactRevertActivity.OnSelectionChangedListener onSelectionListener = new ContactRevertActivity.OnSelectionChangedListener() {
        public void onSelectionChanged(final int selectedSize) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (selectedSize == 0) {
                        setBottomLeftBtnText(getString(R.string.deleted));
                        setChecked(false);
                    } else {
                        setBottomLeftBtnText(getString(R.string.deleted) + "(" + selectedSize + ")");
                        if (((null != displayContactList && selectedSize == displayContactList.size())) || (contactList.size() == selectedSize)) {
                            setChecked(true);
                        } else {
                            setChecked(false);
                        }
                    }
                }
            });
        }
    };

    /**
     * Callbacks with no work here, so the onUpdateCount(contactsCount) call in the load callback
     * changes nothing on screen.
     */
    @Override
    public void onUpdateCount() {
    }

    @Override
    public void onUpdateCount(int i) {

    }

    @Override
    public void onFragmentUpdate() {

    }
}
