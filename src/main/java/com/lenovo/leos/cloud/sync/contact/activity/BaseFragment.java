/*
 * Base fragment whose host activity serves as both its ContactRevertActivity and its
 * OnStateChangeListener. onAttach stores the host and then calls initListeners, so subclasses can
 * set the listener fields before any dialog is built. onPageEntered reconciles the empty and
 * normal view states with the adapter's item count through hook methods that subclasses override.
 * It also shows one reusable progress dialog and, for a finished task, picks a result dialog by
 * its result code and fills the title and message from RecycleBinTaskMessageBuilder.
 */
package com.lenovo.leos.cloud.sync.contact.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.view.FinishDialog;
import com.lenovo.leos.cloud.sync.common.view.LeProgressDialog;
import com.lenovo.leos.cloud.sync.common.view.LoadingDialog;
import com.lenovo.leos.cloud.sync.common.view.NetworkTipDialog;
import com.lenovo.leos.cloud.sync.common.view.ResultDialog;
import com.lenovo.leos.cloud.sync.common.view.SingleTaskSuccessDialog;
import com.lenovo.leos.cloud.sync.contact.task.builder.RecycleBinTaskMessageBuilder;

public class BaseFragment extends Fragment {
    /**
     * View states held in mCurrentState, valued 0, 1 and 2 in that order.
     */
    protected static final int VIEW_EMPTY = 0;
    protected static final int VIEW_NORMAL = VIEW_EMPTY + 1;
    protected static final int VIEW_OPERATING = VIEW_NORMAL + 1;

    final static int DIALOG_LOADING = 1;
    final static int DIALOG_LOADING_LOGIN = 111;
    protected BaseAdapter adapter;
    protected LeProgressDialog progressDialog;
    protected ContactRevertActivity mContext;
    protected OnStateChangeListener stateChangeListener;
    protected int mCurrentState;
    protected LoadingDialog loadingDialog;

    private static String _loadingDialogText = "";
    /**
     * Dialogs read these listeners when created, so they must be set in initListeners before any
     * dialog is built; the progress dialog is built once and keeps the listener it got then.
     */
    protected View.OnClickListener progressCancelListener;
    protected DialogInterface.OnCancelListener resultDialogCancelListener;
    protected DialogInterface.OnClickListener resultDialogClick;
    protected DialogInterface.OnClickListener successDialogClickListener;
    protected DialogInterface.OnClickListener networkErrDialogClick;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException if the host lacks either type.
        mContext = (ContactRevertActivity) activity;
        stateChangeListener = (OnStateChangeListener) activity;
        initListeners();
    }

    /**
     * Hook called from onAttach right after the host is stored; empty by default.
     */
    protected void initListeners() {

    }

    public void onPageEntered() {
        // The updateIfNeed hook runs before the count is read.
        updateIfNeed();

        if (adapter != null) {
            int count = adapter.getCount();
            // VIEW_EMPTY is 0, so this tests for an adapter with no items: normal with 0 items
            // switches to empty, and empty with items switches to normal. The operating state is
            // left alone, and nothing happens without an adapter.
            if (mCurrentState == VIEW_NORMAL && count == VIEW_EMPTY) {
                intoEmptyState();
            }

            if (mCurrentState == VIEW_EMPTY && count > VIEW_EMPTY) {
                intoNormalState();
            }
        }
    }

    /**
     * Applied on every show, so a reused dialog is reset to not cancelable, progress 0 and the
     * fixed title.
     */
    public void initProgressDialog(LeProgressDialog mDialog) {
        mDialog.setCancelable(false);
        mDialog.changeProgress(0, true);
        mDialog.setTitle(R.string.recycle_bin_progress_dialog_title);
    }

    public void showProgressDialog() {
        // Any exception while creating or showing the dialog is printed and swallowed.
        try {
        if (progressDialog == null) {
            progressDialog = createProgressDialog();
        }
        initProgressDialog(progressDialog);
        progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideProgressDialog() {
        try {
        if (progressDialog != null)
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private LeProgressDialog createProgressDialog() {
        LeProgressDialog onekeyProgressDialog = new LeProgressDialog(mContext);
        onekeyProgressDialog.setOnCancelYesClickListener(progressCancelListener);
        initProgressDialog(onekeyProgressDialog);
        return onekeyProgressDialog;
    }

    private NetworkTipDialog createNetworkTipDialog(int code) {
        NetworkTipDialog mNetworkTipDialog = new NetworkTipDialog(mContext);
        // Only code -3 gets a specific message; 3 and 6 keep the dialog's default text.
        if (code == -3) {
            mNetworkTipDialog.setMessage(getString(R.string.photo_network_failure));
        }
        mNetworkTipDialog.setButtonClickListener(networkErrDialogClick);
        mNetworkTipDialog.setOnCancelListener(resultDialogCancelListener);
        return mNetworkTipDialog;
    }

    private SingleTaskSuccessDialog createSuccessDialog(int taskType) {

        SingleTaskSuccessDialog succDialog =
                new SingleTaskSuccessDialog(mContext, taskType, 3);
        succDialog.setButtonClickListener(successDialogClickListener);
        succDialog.setOnCancelListener(resultDialogCancelListener);
        return succDialog;
    }

    private FinishDialog createFinishDialog() {
        FinishDialog mFinishedDialog = new FinishDialog(mContext);

        mFinishedDialog.setButtonClickListener(resultDialogClick);
        mFinishedDialog.setOnCancelListener(resultDialogCancelListener);
        return mFinishedDialog;
    }


    /**
     * Title and message are set only when the builder returns non-empty text, otherwise the dialog
     * keeps its defaults.
     */
    protected void showResultDialog(TaskInfo task, Bundle mBundle) {

        ResultDialog finishedDialog = createResultDialog(task);
        RecycleBinTaskMessageBuilder taskMessageBuilder =
                new RecycleBinTaskMessageBuilder(mContext, task.operationType);
        String msg = taskMessageBuilder.buildResultMessage(task, mBundle);
        String title = taskMessageBuilder.buildResultTitle(task);

        if (!TextUtils.isEmpty(title)) {
            finishedDialog.setTitle(title);
        }

        if (!TextUtils.isEmpty(msg)) {
            finishedDialog.setMessage(msg);
        }

        if (finishedDialog != null) {
            finishedDialog.show();
        }
    }

    private ResultDialog createResultDialog(TaskInfo task) {
        ResultDialog dialog;
        int result = task.result;
        // A new dialog is built for each call. Example: result 6 gives a network tip dialog, 0 a
        // success dialog for task.taskType, and 1 or any other unlisted code a generic finish
        // dialog.
        switch (result) {
            // network related failures
            case -3:
            case 3:
            case 6:
                dialog = createNetworkTipDialog(result);
                break;
            case 0:
                dialog = createSuccessDialog(task.taskType);
                break;
            default:
                dialog = createFinishDialog();
                break;
        }
        return dialog;
    }



    protected void initPageData() {

    }

    protected void updateIfNeed() {


    }


    /**
     * The base class never assigns mCurrentState, so unless an override updates it, onPageEntered
     * calls these same transitions again on each entry.
     */
    protected void intoEmptyState() {
    }

    protected void intoNormalState() {

    }
}
