/*
 * Lists the contacts that ContactViewModel loads through queryIccContacts and imports them with a
 * restore task. onCreateBody builds the views and starts the query; onQueryFinish then shows
 * either the list or a blank layout. The import button hands the last loaded list to
 * IccContactTaskHolder, whose progress listener drives a progress dialog and ends in a success
 * dialog or a failure toast. onResume reads the holder's current status to re-attach to a running
 * task or replay a finished one, and onDestroy unregisters the listener.
 */
package com.lenovo.leos.cloud.sync.contact.icc.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TaskResultCodeUtil;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.UIv5.util.ProgressBarDialogFragment;
import com.lenovo.leos.cloud.sync.common.DialogHelper;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.contact.icc.task.taskholder.IccContactTaskHolder;
import com.lenovo.leos.cloud.sync.contact.model.ContactViewModel;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class IccContactActivity extends BaseActivity implements ISupportPageReport {
    private final IccContactTaskHolder taskHolder = IccContactTaskHolder.getInstance(ApplicationUtil.getAppContext());
    ListView listView;
    IccContactListAdapter listAdapter;
    RelativeLayout progressLayout;
    TextView previewDes;
    View networkError;
    View blankLayout;
    /**
     * The list last bound by bindListData; it is what the import sends to the task holder.
     */
    private List<IccContact> latestIccContacts;
    private ContactViewModel viewModel;

    /**
     * Used both by startIccContactImport and by onReCreateResumeState, so a resumed activity gets
     * the same callbacks; onStart and onSubProgress do nothing.
     */
    private ProgressListener importProgressListener = new ProgressListener() {
        @Override
        public void onStart(Bundle arg0) {

        }

        @Override
        public void onSubProgress(long progress, long totalSize, Bundle arg0) {

        }

        @Override
        public void onFinish(final Bundle bundle) {
            // A finish without a bundle is ignored and the dialogs are left as they are.
            if (null == bundle) {
                return;
            }
            // 放在UI线程中处理
            runOnUiThread(() -> {
                // Null text leaves the dialog message unchanged while the bar is set to 100, just
                // before the dialogs close.
                updateProgressbar(null, 100);
                hideProgressDialog();
                hideLoadingDialog();

                int result = bundle.getInt("result");

                // Only a success code shows the success dialog. Any other code shows a failure
                // message and clears the task.
                if (TaskResultCodeUtil.isResultOk(result)) {
                    showSuccessDialog();
                } else {
                    ToastUtil.showMessage(IccContactActivity.this, getString(R.string.dialog_fail_title));
                    taskHolder.clearTask();
                }
            });
        }

        @Override
        public void onProgress(long progress, long totalSize, Bundle arg0) {
            // Progress without a bundle is dropped. The raw progress value is cast to int and used
            // directly as the bar value, and totalSize is not used, so nothing is scaled here.
            if (null == arg0) {
                return;
            }
            Context context = IccContactActivity.this.getApplicationContext();
            final String message = context.getString(R.string.contact_sim_import_doing);
            runOnUiThread(() -> {
                updateProgressbar(message, (int) progress);
            });
        }

    };

    public void onReCreateResumeState() {
        TaskStatusManager.TaskStatus status = taskHolder.getCurrentStatus();
        // Status 2 replays the saved bundle through onFinish, so the outcome of the task is shown
        // on this resume; status 1 registers the listener again so progress keeps reaching this
        // instance.
        if (status.taskStatus == 2) {
            importProgressListener.onFinish(status.bundle);
        } else if (status.taskStatus == 1) {
            taskHolder.registerListener(importProgressListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onReCreateResumeState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (taskHolder.getCurrentStatus().taskStatus != 0) {
            taskHolder.unRegisterListener();
        }
    }

    private void initData() {
        viewModel.queryIccContacts();
    }

    private void hideProgressDialog() {
        dismissDialog();
    }

    private void showProgressDialog() {
        showDialog(new ProgressBarDialogFragment(), new DialogHelper.ArgsBuilder()
                .title(getString(R.string.contact_sim_list_title))
                .message(getString(R.string.contact_sim_import_doing))
                .cancelable(false)
                .build()
        );
    }

    private void hideLoadingDialog() {
        dismissDialog();
    }


    protected void startIccContactImport() {
        // latestIccContacts is set by the time this runs, because the import button only becomes
        // visible through showIccContactsList, which onQueryFinish calls right before bindListData
        // in the same step.
        taskHolder.startRestoreTask(this.getApplicationContext(), importProgressListener, latestIccContacts);
        showProgressDialog();
    }

    private void updateProgressbar(String text, int value) {
        // Acts only when the current dialog is a ProgressBarDialogFragment, so progress arriving
        // after that dialog is gone is dropped; null or empty text keeps the current message.
        DialogFragment dialog = findDialog();
        if (dialog instanceof ProgressBarDialogFragment) {
            ProgressBarDialogFragment pb = (ProgressBarDialogFragment) dialog;
            pb.setProgress(value);
            if (!TextUtils.isEmpty(text)) {
                pb.updateMessage(text);
            }
        }
    }


    /**
     * Handles button clicks on the dialog built in showSuccessDialog with the same anchor. The
     * positive button closes this screen; any other button opens the system contacts list in a new
     * task and, if no app can show it, toasts the button label followed by the failure text. The
     * finally block clears the task on every path.
     */
    @DialogEvent(anchor = "SuccessDialog")
    private void onSuccessDialogConfirmed(DialogFragment dialog, int which) {
        dialog.dismiss();
        try {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                finish();
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String actionName = getString(R.string.dialog_button_show_contact);
                try {
                    this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    ToastUtil.showMessage(this, actionName + getString(R.string.dialog_fail_title));
                }
            }
        } finally {
            taskHolder.clearTask();
        }
    }


    private void showSuccessDialog() {

        // Sets the IS_SIM_IMPORT setting to true before the dialog appears.
        SettingTools.saveBoolean("IS_SIM_IMPORT", true);
        showTipDialog(new DialogHelper.ArgsBuilder()
                .title(getString(R.string.import_success))
                .message(getString(R.string.contact_sim_import_success))
                .positiveBtn(getString(R.string.exit_dialog_confirm))
                .negativeBtn(getString(R.string.dialog_button_show_contact))
                .cancelable(false)
                .anchor("SuccessDialog")
                .build());
    }


    private void onQueryFinish(List<IccContact> contacts) {
        // A null list counts as zero and shows the blank layout, the same as an empty one.
        long count = contacts != null ? contacts.size() : 0;

        if (count > 0) {
            showIccContactsList();
            bindListData(contacts);

        } else {
            showBlank();
        }
    }

    private void bindListData(List<IccContact> contacts) {
        this.latestIccContacts = contacts;
        // A new adapter is built for each result instead of updating the previous one.
        listAdapter = new IccContactListAdapter(this, contacts);
        listView.setAdapter(listAdapter);
        previewDes.setText(getString(R.string.contact_sim_list_count, contacts.size()));
    }

    private void showIccContactsList() {
        progressLayout.setVisibility(View.GONE);
        blankLayout.setVisibility(View.GONE);
        networkError.setVisibility(View.GONE);
        previewDes.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        // Only this path shows the bottom import button; initViews and showBlank keep it hidden.
        showBottomLayout(true);
    }

    private void showBlank() {

        progressLayout.setVisibility(View.GONE);
        previewDes.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        showBottomLayout(false);
        networkError.setVisibility(View.GONE);
        blankLayout.setVisibility(View.VISIBLE);
    }

    private void initViews() {

        listView = findViewById(R.id.previewlist);
        networkError = findViewById(R.id.network_group_error_tab);
        progressLayout = findViewById(R.id.app_loading_tab);
        previewDes = findViewById(R.id.preview_des);
        initBottomBtn(
                getString(R.string.contact_sim_list_title),
                (v) -> {
                    V5TraceEx.INSTANCE.clickEvent("__Page__", "ImportSIM", "Import",null, null, null);
                    startIccContactImport();
                });
        // Starting state: only the loading layout is visible until the query result arrives.
        listView.setVisibility(View.GONE);
        showBottomLayout(false);
        previewDes.setVisibility(View.GONE);
        networkError.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    private void initMaintopBar() {
        setTitle(R.string.contact_sim_list_title);
    }


    /**
     * The blank layout starts hidden and gets the no-contact text; only showBlank makes it
     * visible.
     */
    private void initBlank() {
        blankLayout = findViewById(2131362136);
        blankLayout.setVisibility(View.GONE);
        TextView blank_title = findViewById(2131362135);
        blank_title.setText(R.string.contact_sim_no_contact);
    }

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v4_contact_sim_layout);
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
                JvmClassMappingKt.getKotlinClass(ContactViewModel.class), null, null);
        // Each result goes to onQueryFinish, which relies on the views found by initViews and
        // initBlank below.
        viewModel.getIccContacts().observe(this, input -> this.onQueryFinish(input));

        initMaintopBar();

        initViews();

        initBlank();

        // The query is started last, after every view that its result may update has been found.
        initData();
    }

    @Override
    public String pageNameReport() {
        // Page name reported through ISupportPageReport; it is the same name passed to the import
        // button's click event.
        return "ImportSIM";
    }

}
