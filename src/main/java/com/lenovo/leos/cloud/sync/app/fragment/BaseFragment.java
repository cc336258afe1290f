/*
 * Shows one group of app list items in a list, lets the user select items, and starts an operation
 * that subclasses define on the selection. Subclasses supply the task holder, the AppContext and
 * the group id. update() copies that group into a GroupListAdapter, and the into*State methods
 * choose which of the list, blank, operation and cancel layouts are visible, recording the choice
 * in mCurrentState. Button clicks drive select-all, starting through prepareOperation and
 * executeOperation (possibly after a Wi-Fi warning dialog), and cancelling through the holder.
 * Results that arrive on worker threads are posted to the UI thread, and errors that arrive while
 * detached are kept until onStart.
 */
package com.lenovo.leos.cloud.sync.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.TaskStartListener;
import com.lenovo.leos.cloud.sync.app.adapter.GroupListAdapter;
import com.lenovo.leos.cloud.sync.app.biz.AppBackupContext;
import com.lenovo.leos.cloud.sync.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Status;
import com.lenovo.leos.cloud.sync.app.data.util.RootUtils;
import com.lenovo.leos.cloud.sync.app.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.layout.ListItemLayout;
import com.lenovo.leos.cloud.sync.app.layout.Updatable;
import com.lenovo.leos.cloud.sync.app.task.AppTaskHolder;
import com.lenovo.leos.cloud.sync.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.app.utils.Toasts;
import com.lenovo.leos.cloud.sync.common.activity.HowToRootActivity;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.view.LoadingDialog;
import com.lenovo.leos.cloud.sync.common.view.WifiDialog;
import com.lenovo.lsf.account.PsAuthenServiceL;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Acts as its own listener for row clicks, button clicks and account authentication results.
 */
abstract public class BaseFragment extends Fragment implements
        AdapterView.OnItemClickListener, View.OnClickListener, PsAuthenServiceL.OnAuthenListener {
    public static final int NETWORK_ERROR_LAYOUT = R.id.app_group_error_tab;
    public static final int NETWORK_LOADING_LAYOUT = R.id.app_loading_tab;
    public static final int OPERATION_LAYOUT = R.id.operation_layout;
    public static final int OPERATION_CANCEL_LAYOUT = R.id.operation_cancel_layout;
    private static final String TAG = "BaseFragment";
    protected AppTaskHolder holder;
    protected AppContext mAppContext = null;
    protected ListView mListView;
    protected View mListContainer;
    protected View mOperationLayout;
    protected View mCancelLayout;
    protected Activity mContext;
    protected OnStateListener mStateListener;
    protected View mBlankLayout;
    private View mBodyView;
    /**
     * Network name recorded by allowCurrentNetworkType, only when an operation is accepted on a
     * connection other than Wi-Fi; it stays null if every operation so far ran on Wi-Fi.
     */
    String networkName;

    private Button operationButton;
    private Button selectAllButton;
    protected GroupListAdapter adapter;
    protected AppContext.Group group;
    private int mGroupId;

    private TaskStartListener taskStartListener;

    /**
     * Set before an operation is prepared and cleared on cancel or when preparation declines; with
     * nothing selected, the operation button finishes the activity only while this is false.
     */
    private boolean taskIsRunning;

    public static boolean DEBUG = false;
    /**
     * Set by setInitInOperating before the view exists; onCreateView then opens in the operating
     * layout instead of the normal one.
     */
    private boolean isReload;

    private AppInstallerProxy installer = new AppInstallerProxy();

    /**
     * Error result that arrived while the fragment was detached; onStart hands it once to
     * processLastBundle and then clears it.
     */
    private Bundle lastBundle;
    protected boolean isBackup = true;


    protected TextView blanckText;

    protected TextView learnMore;

    /**
     * Screen states kept in mCurrentState: empty shows the blank tab, normal shows the list with
     * the operation bar, and operating shows the list with the cancel bar.
     */
    protected static final int VIEW_EMPTY = 0;

    protected static final int VIEW_NORMAL = 1;

    protected static final int VIEW_OPERATING = 2;

    protected int mCurrentState;

    /**
     * Per-row install action: the item is marked installing and its button is disabled at once,
     * then installFinish re-enables it and reports the result.
     */
    private Updatable.InstallListener mInstallListener = new Updatable.InstallListener() {

        @Override
        public void onInstall(Updatable<ListItem> parent, final ListItem data, final View v) {
            // The row is redrawn through parent.update before the install starts, so the
            // installing state is visible during the wait.
            AppLayoutUtils.setInstalling(data);
            parent.update(data);
            v.setEnabled(false);
            // normalInstallApk returns its result code only when the install ends, so it runs on a
            // new thread; installFinish posts the outcome back to the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int resultCode = installer.normalInstallApk(
                            BaseFragment.this.getActivity(), Devices.getDownloadFile(data.getPackageName()));

                    installFinish(data, v, resultCode);
                }

            }).start();

        }

    };

    protected LoadingDialog loadingDialog;

    /**
     * The subclass hooks run here, before subclass field initialisers, so they must not rely on
     * subclass instance fields. The adapter does not exist yet, so update() only loads the group
     * and clears its change flag.
     */
    public BaseFragment() {
        holder = getHolder();
        mAppContext = getAppContext();
        mGroupId = getGroupId();
        update();
    }

    abstract protected AppTaskHolder getHolder();

    abstract protected AppContext getAppContext();

    abstract protected int getGroupId();

    /**
     * onClick calls this listener's onTaskStart every time an operation is requested, so it must
     * be set before the operation button can be used.
     */
    public void setStateListener(TaskStartListener listener) {
        taskStartListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    /**
     * Detaches this fragment from the task holder's callbacks before the base teardown.
     */
    @Override
    public void onDestroy() {
        holder.unRegisterListener();
        super.onDestroy();
    }

    /**
     * 当呈现数据页面后调用,仅呈现数据页的条件下可之所用
     */
    public void onPageEntered() {
        // Applies a pending group reload, then brings the state in line with the row count: normal
        // with 0 rows becomes empty, and empty with rows becomes normal. The operating state is
        // left as it is.
        updateIfNeed();
        if (adapter != null) {
            int count = adapter.getCount();

            if (mCurrentState == VIEW_NORMAL && count == 0) {
                intoEmptyState();
            }

            if (mCurrentState == VIEW_EMPTY && count > 0) {
                intoNormalState();
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks the group up through getAppContext() rather than the cached mAppContext.
     */
    protected AppContext.Group getLastGroup() {
        return getAppContext().getGroupById(mGroupId);
    }

    /**
     * Reloads only when the context flags this group as changed. The reload is posted to the UI
     * thread because it rebuilds the adapter.
     */
    protected void updateIfNeed() {
        boolean changed = mAppContext.isGroupChanged(mGroupId);
        if (changed) {
            ThreadUtil.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    update();
                }
            });
        }
    }

    public void setInitInOperating(boolean isOperating) {
        isReload = isOperating;
    }

    /**
     * Forces a reload and returns to the normal state even if an operation layout was showing.
     */
    public void reloadAndUpdate() {
        update();
        intoNormalState();

        if (adapter != null) {
            Log.d(TAG, String.format("reload: %b, %d/%d", adapter.isEmpty(),
                    adapter.getSelectableCount(), adapter.getSelectedCount()));
        }
    }

    /**
     * Takes the latest group and clears its change flag even when there is no adapter yet, so the
     * flag is consumed by the constructor's call. With a group of 3 items and state VIEW_EMPTY,
     * the adapter is refilled with 3 rows and intoNormalState runs.
     */
    public void update() {
        group = getLastGroup();
        mAppContext.resetChangeState(mGroupId);
        if (adapter != null) {
            if (group != null) {
                if (DEBUG)
                    Log.d(TAG, "update list data: " + group.size() + "groupId = " + group.groupId);
                // Notification is switched off while clearing and re-adding, so the list redraws
                // once on the explicit notifyDataSetChanged instead of once per item.
                adapter.setNotifyOnChange(false);
                adapter.clear();
                for (ListItem item: group) {
                    adapter.add(item);
                }
                adapter.notifyDataSetChanged();
                // The state and button changes need the fragment's resources and views, so they
                // run only while attached.
                if (isAdded()) {
                    if (adapter.getCount() == 0) {
                        intoEmptyState();
                    }
                    updateButtonText();
                    int count = adapter.getCount();

                    if (mCurrentState == VIEW_NORMAL && (count == 0)) {
                        intoEmptyState();
                    }

                    if (mCurrentState == VIEW_EMPTY && count > 0) {
                        intoNormalState();
                    }
                }
            }
        } else {
            if (DEBUG)
                Log.d(TAG, "adapter is null, update canceled!");
        }

    }

    /**
     * Posted to the UI thread so it can be called from any thread. Clearing focus stops a focused
     * row from holding the position, and the zero-distance smooth scroll halts a fling in progress
     * before jumping to row 0.
     */
    public void doScrollToTop(final ListView view) {
        ThreadUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                view.clearFocus();
                view.smoothScrollBy(0, 0);
                view.setSelection(0);
            }
        });
    }

    /**
     * Handler passed to the adapter for icon updates; subclasses override it, and null is passed
     * by default.
     */
    protected Handler getIconUpdateHandler() {
        return null;
    }

    /**
     * The adapter is built from the group loaded during construction; later update() calls refill
     * this same adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = mBodyView = inflater.inflate(R.layout.app_backup_list_fragment, container, false);

        mListView = (ListView) v.findViewById(R.id.app_list);
        mListView.setOnItemClickListener(this);
        mListContainer = v.findViewById(R.id.list_container);
        mOperationLayout = v.findViewById(R.id.operation_layout);
        mCancelLayout = v.findViewById(R.id.operation_cancel_layout);
        // The cancel bar and blank tab start hidden; the into*State call at the end picks what is
        // shown.
        mCancelLayout.setVisibility(View.GONE);

        mBlankLayout = v.findViewById(R.id.app_blank_tab);
        mBlankLayout.setVisibility(View.GONE);
        blanckText = (TextView) mBlankLayout.findViewById(R.id.blank_info);
        learnMore = (TextView) mBlankLayout.findViewById(R.id.learn_more);
        setLearnMoreListener();
        setBlankTips(blanckText);
        mContext = getActivity();

        adapter = new GroupListAdapter(mContext, group, getListItemStateResId(),
                getIconUpdateHandler(), mInstallListener);

        mListView.setAdapter(adapter);

        // Ids absent from this layout return null and are skipped. The cancelButton view is used
        // as the select-all toggle, and the backupButton view is used as the operation button.
        int[] buttons = { R.id.cancelButton, R.id.backupButton, R.id.cancel_button,
                R.id.app_list_refresh, R.id.app_list_set};
        for (int id : buttons) {
            View b = mBodyView.findViewById(id);
            if (b != null) {
                if (id == R.id.cancelButton) {
                    selectAllButton = (Button) b;
                    selectAllButton.setText(R.string.app_cancelall_button_text);
                }
                if (id == R.id.backupButton) {
                    operationButton = (Button) b;
                    updateButtonText(operationButton, 0);
                }
                b.setOnClickListener(this);
            }
        }
        updateButtonText();
        // isReload decides whether the view opens in the normal or the operating layout.
        if (!isReload) {
            intoNormalState();
        } else {
            intoOperatingState();
        }
        return v;
    }

    private void setLearnMoreListener() {
        learnMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(getActivity(), HowToRootActivity.class));

            }
        });
    }

    /**
     * Array resource of row state labels handed to the adapter; subclasses can override it.
     */
    protected int getListItemStateResId() {
        return R.array.app_backup_states;
    }

    /**
     * Hook for subclasses to fill the blank-tab text; the default leaves it unchanged.
     */
    protected void setBlankTips(TextView blank) {
    }

    /**
     * getString needs an attached fragment, so nothing changes while detached. The button is
     * always re-enabled. With count 3, the operation string is formatted with 3; with 0, the
     * button reads the cancel text.
     */
    protected void updateButtonText(Button b, int count) {
        if (isAdded()) {
            b.setEnabled(true);
            String text;
            if (count > 0) {
                text = getString(getOperationText(), count);
            } else {
                text = getString(R.string.cancel);
            }
            b.setText(text);
        }
    }

    /**
     * Format string resource for the operation button; it receives the selected count as its
     * argument.
     */
    protected int getOperationText() {
        return R.string.backup_app_button_text;
    }

    /**
     * Null-tolerant visibility setter for views that may not be inflated yet.
     */
    public void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public void setTaskRunning(boolean flag) {
        taskIsRunning = flag;
    }

    public boolean taskIsRunning() {
        return taskIsRunning;
    }

    public void setOnStateListener(OnStateListener listener) {
        mStateListener = listener;
    }

    /**
     * Does nothing until onCreateView has found the operation button.
     */
    final protected void setOperationEnabled(boolean enabled) {
        if (operationButton != null)
            operationButton.setEnabled(enabled);
    }

    /**
     * This expects both buttons to have been found when the adapter exists. With zero rows
     * selected, the toggle offers select-all; otherwise it offers cancel-all. The state listener
     * is told of the new count.
     */
    protected void updateButtonText() {
        if (adapter != null) {
            if (adapter.getSelectedCount() == 0) {
                selectAllButton.setText(R.string.app_selectall_button_text);
            } else
                selectAllButton.setText(R.string.app_cancelall_button_text);
            updateButtonText(operationButton, adapter.getSelectedCount());
        }
        if (mStateListener != null) {
            mStateListener.onUpdateCount();
        }
    }

    private boolean canSelect(ListItem item) {
        return false;
    }

    /**
     * Adds up the app data size of every selected row; the data backup branches use it to adjust
     * the available space.
     */
    private long selectedAppDataSize() {
        long size = 0;
        for (ListItem item : adapter.getSelectListItems()) {
            size += item.getAppDataSize();
        }
        return size;
    }

    /**
     * Only ListItemLayout rows whose item is selectable and whose checkbox is enabled react. In
     * the data backup fragment, selecting needs strictly more space than the item: with 100 left,
     * a 100-sized item is refused with a toast, while a 40-sized item is selected and leaves 60.
     * Deselecting gives the size back.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View target, int position, long id) {
        if (target != null && target instanceof ListItemLayout) {
            ListItemLayout item = (ListItemLayout) target;
            ListItem data = (ListItem) item.getTag();
            if (data != null && data.isSelectable() && item.checkbox.isEnabled()) {
                if (this instanceof AppDataBackupFragment) {
                    AppBackupContext context = AppBackupContext.getInstance();
                    long currentLeftSpace = context.getAvailableSpace();
                    Long appDataSize = data.getAppDataSize();
                    if (data.isSelected()) {
                        // cancle select,add size
                        context.setAvailableSpace(currentLeftSpace + appDataSize);
                    } else {
                        // select, reduce size
                        if (currentLeftSpace <= appDataSize) {
                            Toast.makeText(mContext, R.string.cloud_space_not_enough_for_app_data,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            context.setAvailableSpace(currentLeftSpace - appDataSize);
                        }
                    }
                }
                // The selection flips only after the space check passes, so a refused row stays
                // unselected.
                data.setSelected(!data.isSelected());
                item.update(data);
                updateButtonText();
            }
        }
    }

    /**
     * Before onCreateView the views are null, so only the state field changes.
     */
    public void intoEmptyState() {
        Log.d("State", getClass().getSimpleName() + ":" + "VIEW_EMPTY");
        mCurrentState = VIEW_EMPTY;
        if (mListContainer != null) {
            mListContainer.setVisibility(View.GONE);
            mBlankLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the same as the empty state and also records VIEW_EMPTY, so onPageEntered and update
     * move it back to normal once rows exist.
     */
    public void intoUnauthenticationState() {
        Log.d("State", getClass().getSimpleName() + ":" + "Unauthentication");
        mCurrentState = VIEW_EMPTY;
        if (mListContainer != null) {
            mListContainer.setVisibility(View.GONE);
            mBlankLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the holder's live task status, unlike taskIsRunning(), which returns the local flag.
     */
    public boolean isTaskRunning() {
        TaskStatus status = holder.getCurrentStatus();
        // 1: task is running
        return status.taskStatus == 1;
    }

    /**
     * Swaps the operation bar for the cancel bar and keeps the list visible.
     */
    public void intoOperatingState() {
        Log.d("State", getClass().getSimpleName() + ":" + "VIEW_OPERATING");
        mCurrentState = VIEW_OPERATING;
        if (mListContainer != null) {
            mListContainer.setVisibility(View.VISIBLE);
            mBlankLayout.setVisibility(View.GONE);
            mCancelLayout.setVisibility(View.VISIBLE);
            mOperationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * With no adapter, only the state is recorded. With zero rows it falls through to the empty
     * state. If there are 5 rows and none is selectable, both bars are hidden; if at least one is
     * selectable, the operation bar shows.
     */
    public void intoNormalState() {
        Log.d("State", getClass().getSimpleName() + ":" + "VIEW_NORMAL");

        mCurrentState = VIEW_NORMAL;
        if (adapter != null) {
            int count = adapter.getCount();

            if (count == 0) {
                intoEmptyState();
            } else {
                mListContainer.setVisibility(View.VISIBLE);
                mBlankLayout.setVisibility(View.GONE);

                int selectCount = adapter.getSelectableCount();
                if (selectCount == 0) {
                    mCancelLayout.setVisibility(View.GONE);
                    mOperationLayout.setVisibility(View.GONE);
                } else {
                    mCancelLayout.setVisibility(View.GONE);
                    mOperationLayout.setVisibility(View.VISIBLE);
                }
                updateButtonText();
            }
        }
    }

    /**
     * Dispatches on the clicked view's id: select-all toggle, operation button, cancel bar,
     * refresh, or network settings.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancelButton) {
            // 有应用被选中则全部取消，否则全选中
            boolean isToggleAll = adapter.getSelectedCount() > 0 ? true : false;
            // Selecting all in the data backup fragment needs the summed data size of every item
            // in AppBackupContext group 3 to fit the available space; otherwise a toast is shown
            // and nothing changes.
            if (this instanceof AppDataBackupFragment && !isToggleAll) {
                AppBackupContext context = AppBackupContext.getInstance();
                long currentLeftSpace = context.getAvailableSpace();
                AppContext.Group appGroup = AppBackupContext.getInstance().getGroupById(3);
                long allAppDataSize = 0;
                for (ListItem listItem: appGroup) {
                    allAppDataSize += listItem.getAppDataSize();
                }
                if (allAppDataSize > currentLeftSpace) {
                    Toast.makeText(mContext, R.string.cloud_space_not_enough_for_app_data,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // The space changes by the difference in selected size. With 500 available, 120
            // selected before, and 300 after selecting all, the space becomes 320. Clearing 300 of
            // selection adds 300 back.
            long selectedBefore = this instanceof AppDataBackupFragment ? selectedAppDataSize() : 0;
            adapter.toggleAll(!isToggleAll);
            if (this instanceof AppDataBackupFragment) {
                AppBackupContext context = AppBackupContext.getInstance();
                context.setAvailableSpace(context.getAvailableSpace() + selectedBefore - selectedAppDataSize());
            }
            updateButtonText();
        } else if (id == R.id.backupButton) {
            // With nothing selected the button reads cancel. It records a return and closes the
            // activity unless the local running flag is set.
            if (adapter.getSelectedCount() == 0) {
                trackUserActionReturn();
                if (!taskIsRunning()) {
                    getActivity().finish();
                }
            } else {
                // The button is marked running and disabled before preparation to block a second
                // start. If preparation declines (dialog shown, or aborted), both are undone, and
                // the dialog's callback sets them again. onTaskStart fires in either case.
                setTaskRunning(true);
                setOperationEnabled(false);
                final List<ListItem> list = adapter.getSelectListItems();
                final boolean result = prepareOperation(list);
                if (result) {
                    trackUserActionStart();
                    doScrollToTop(mListView);
                    executeOperation(list);
                } else {
                    setTaskRunning(false);
                    setOperationEnabled(true);
                }
                taskStartListener.onTaskStart();
            }
        } else if (id == R.id.cancel_button) {
            // Tells the state listener first, then cancels through the holder and hides the cancel
            // bar; the operation bar is not brought back here.
            if (mStateListener != null) {
                mStateListener.onStateChanged(1);
            }
            holder.cancelTask();
            setTaskRunning(false);
            trackUserActionCancel();
            mCancelLayout.setVisibility(View.GONE);
        } else if (id == R.id.app_list_refresh) {
            // Both the refresh button and a successful authentication report state 10 to the
            // listener, which must already be set.
            mStateListener.onStateChanged(10);
        } else if (id == R.id.app_list_set) {
            Networks.opentNetworkSettingActivity(getActivity());
        }
    }

    /**
     * isBackup picks the backup or restore event names, and every event is paired with the
     * matching select page name.
     */
    protected void trackUserActionCancel() {
        if (isBackup) {
            ReaperUtil.trackUserAction("appBackupCancel","appBackupSelect");
        } else {
            ReaperUtil.trackUserAction("appRestoreCancel","appRestoreSelect");
        }
    }

    protected void trackUserActionStart() {
        if (isBackup) {
            ReaperUtil.trackUserAction("appBackupStart","appBackupSelect");
        } else {
            ReaperUtil.trackUserAction("appRestoreStart","appRestoreSelect");
        }
    }

    protected void trackUserActionReturn() {
        if (isBackup) {
            ReaperUtil.trackUserAction("appBackupReturn","appBackupSelect");
        } else {
            ReaperUtil.trackUserAction("appRestoreReturn","appRestoreSelect");
        }
    }

    protected void trackUserActionFinish() {
        if (isBackup) {
            ReaperUtil.trackUserAction("appBackupFinish","appBackupSelect");
        } else {
            ReaperUtil.trackUserAction("appRestoreFinish","appRestoreSelect");
        }
    }

    /**
     * A local app adds its size only when its status is NOT_EXISTS; any other item is cast to
     * CloudAppInfo and always counts. Local 10 (NOT_EXISTS) plus local 20 (another status) plus
     * cloud 30 gives 40.
     */
    protected long computeFlux(List<ListItem> list) {
        long flux = 0;
        for (ListItem item: list) {
            if (item instanceof LocalAppInfo) {
                LocalAppInfo app = (LocalAppInfo) item;
                if (app.getStatus() == Status.NOT_EXISTS) {
                    flux += app.getSize();
                }
            } else {
                CloudAppInfo app = (CloudAppInfo) item;
                flux += app.getSize();
            }
        }
        return flux;
    }

    /**
     * Message shown in the Wi-Fi warning dialog; subclasses can override it.
     */
    protected String getNetworkConfirmMessage() {
        return this.getString(R.string.backup_app_suggestion, this.getString(R.string.action_backup));
    }

    /**
     * Returns true to start at once. On Wi-Fi it always does. Otherwise the flux is compared with
     * the integer resource prompt_size in the same units as the item sizes. A larger flux shows a
     * dialog and returns false, and the dialog's callback starts the operation itself. An
     * AbortException also yields false.
     */
    protected boolean prepareOperation(final List<ListItem> list) {
        try {
            if (!Networks.isWIFI(getActivity())) {
                int promptSize = getResources().getInteger(R.integer.prompt_size);
                long flux = computeFlux(list);
                if (flux > promptSize) {
                    WifiDialog dialog = new WifiDialog(this.getActivity());
                    dialog.setTitle(R.string.dialog_coutesy_reminder);
                    dialog.setMessage(getNetworkConfirmMessage());
                    dialog.setOnGoingListener(new WifiDialog.OnGoingListener() {

                        @Override
                        public void onGoing() {
                            setTaskRunning(true);
                            setOperationEnabled(false);
                            allowCurrentNetworkType();
                            trackUserActionStart();
                            doScrollToTop(mListView);
                            executeOperation(list);
                        }
                    });
                    dialog.show();
                    return false;
                } else {
                    allowCurrentNetworkType();
                }
            }
            return true;
        } catch (AsyncTaskExecuter.AbortException e) {
        }
        return false;
    }

    private void allowCurrentNetworkType() {
        networkName = Networks.getNetworkName(getActivity());
    }

    /**
     * do some operation with list of ListItem
     *
     * @param list
     */
    protected void executeOperation(final List<ListItem> list) {
    }

    /**
     * Replays an error saved while detached; clearing it afterwards makes sure it is handled only
     * once.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (lastBundle != null) {
            processLastBundle(lastBundle);
            lastBundle = null;
        }
    }

    /**
     * Receives the saved error bundle in onStart; the default does nothing with it.
     */
    protected void processLastBundle(Bundle bundle) {
    }

    /**
     * process network error
     *
     * @param bundle
     * @return true if error processed,else false is returned
     */
    public boolean onNetwordOrAuthErrorFinish(Bundle bundle) {
        // When attached, result codes 4, -3 and 501 show their toasts and return true, and any
        // other code returns false. When detached, the bundle is saved and true is returned
        // without a toast; it later reaches processLastBundle, not this method.
        Context context = getActivity();
        if (isAdded() && context != null) {
            int result = bundle.getInt("result");
            switch (result) {
                case 4:
                    Toasts.toast(context, R.string.dialog_authorization_error_message);
                    break;
                case -3:
                    Toasts.toast(context, R.string.network_slow_message);
                    break;
                case 501:
                    Toasts.toast(context, R.string.app_none_space);
                    break;
                default:
                    return false;
            }
        } else {
            lastBundle = bundle;
        }
        return true;
    }

    /**
     * The authentication result is posted to the UI thread and dropped if the fragment is
     * detached. Success reports state 10 and failure reports state 4, so mStateListener must be
     * set.
     */
    @Override
    public void onFinished(final boolean ret, String loginName) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (ret) {
                        mStateListener.onStateChanged(10);
                    } else {
                        mStateListener
                                .onStateChanged(4);
                    }
                }

            });
        }
    }

    /**
     * handler install finish
     *
     * @param data
     * @param v
     * @param resultCode
     */
    private void installFinish(final ListItem data, final View v, final int resultCode) {
        // Runs on the UI thread and re-enables the row button. Result 1 shows success, moves the
        // package to installed in the regain context, reloads the list and buttons, and frees the
        // package's download space. Codes -13, -2 and -4 show their toasts, and other codes only
        // re-enable the button.
        final Activity activity = getActivity();
        if (activity != null && v != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    v.setEnabled(true);
                    switch (resultCode) {
                        case -13:
                            Toast.makeText(activity, R.string.app_recommend_duplicated, Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            Toast.makeText(activity, R.string.app_installed_success, Toast.LENGTH_SHORT).show();
                            holder.getRegainContext().moveToInstalled(data.getPackageName());
                            update();
                            updateButtonText();
                            Devices.recycleAppFileSpace(data.getPackageName());
                            break;
                        case -2:
                            Toast.makeText(activity, R.string.app_installed_apk_invalid_fail, Toast.LENGTH_SHORT).show();
                            break;
                        case -4:
                            Toast.makeText(activity, R.string.app_installed_insufficient_storage_fail, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }

            });
        }
    }

    /**
     * Searches the app's private files for a file named busybox. If one is found, only the
     * permission is set again; otherwise it is copied from assets first. A failing chmod is
     * printed and ignored.
     */
    protected void checkIfBusyboxExists() {
        String[] fileNameArray = mContext.fileList();
        for (String fileName : fileNameArray) {
            if (fileName.equals("busybox")) {
                try {
                    changeBusyboxPermission();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        prepareBusybox();
    }

    /**
     * Makes the private busybox copy executable through a root shell command built from the files
     * directory path.
     */
    private void changeBusyboxPermission() throws IOException {
        String path = mContext.getFilesDir() + "/busybox";
        String command = "chmod 755 " + path;
        RootUtils.runRootCommand(command);
    }

    /**
     * Copies the bundled asset in 1024-byte chunks until read reports no more bytes. MODE_PRIVATE
     * replaces any existing file. On success the streams are closed before chmod; on an
     * IOException IOUtils closes whatever was opened.
     */
    private void prepareBusybox() {
        InputStream assetsStream = null;
        FileOutputStream fos = null;
        try {
            assetsStream = mContext.getAssets().open("busybox");
            fos = mContext.openFileOutput("busybox", Context.MODE_PRIVATE);
            byte[] buffer = new byte[1024];
            int cnt = 0;
            while ((cnt = assetsStream.read(buffer)) > 0) {
                fos.write(buffer, 0, cnt);
            }
            assetsStream.close();
            fos.close();
            changeBusyboxPermission();
        } catch (IOException e) {
            e.printStackTrace();
            IOUtils.cleanup(assetsStream, fos);
        }
    }

    /**
     * 显示等待对话框,请成对使用。
     *
     * @param msgId 信息内容资源ID
     */
    public void showLoadingDialog(int msgId) {
        // Shows a dialog that cannot be cancelled, only while attached, and swallows any
        // exception. Each call replaces loadingDialog, so hideLoadingDialog dismisses only the
        // most recent one.
        try{
            FragmentActivity activity = getActivity();
            if(activity != null){
                loadingDialog = new LoadingDialog(activity, msgId);
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
        }catch (Exception e) {
        }
    }

    /**
     * 隐藏等待对话框,请成对使用。
     *
     */
    public void hideLoadingDialog() {
        // Dismisses the last shown dialog if there is one; exceptions from dismissing are
        // swallowed.
        try{
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }catch (Exception e) {
        }
    }
}
