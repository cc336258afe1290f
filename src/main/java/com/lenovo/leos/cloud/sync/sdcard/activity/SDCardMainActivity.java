/*
 * Lists the backup sets found on the SD card and lets the user restore one, delete one or start a
 * new backup. Each onResume calls loadData. It shows the loading view, scans through
 * SDCardBackupUtil, and on the UI thread installs a new adapter whose own list becomes dataList.
 * Tapping a row opens RestoreConfirmActivity with that item. A long press asks for confirmation,
 * then stores the item in waitForDeleteObject and runs BackupHistoryDeleteTask, which deletes the
 * item's files in the background and removes the row only if every file is gone. The backup button
 * needs write-storage permission first, then starts OnekeyBackupActivity for a result that can
 * also close this screen.
 */
package com.lenovo.leos.cloud.sync.sdcard.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lenovo.base.lib.ex.AsyncTaskEx;
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.FileReadFinishMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.sdcard.adapter.SDcardRetoreListAdapter;
import com.lenovo.leos.cloud.sync.sdcard.adapter.Util;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDCardMainActivity extends BaseActivity implements ISupportPageReport {

    /**
     * Page name returned by pageNameReport, which the click-tracking calls below report as the
     * page.
     */
    public static final String curpage = "SDcard";

    private View backupBtn;

    private ListView list;
    private SDcardRetoreListAdapter adapter;

    private View blankView;
    private View titleText;
    private View loadingView;
    /**
     * loadData replaces this with the adapter's own list, so click positions, deletions and
     * removeItem all index the same list the ListView displays.
     */
    private List<FileReadFinishMessage> dataList = new ArrayList<FileReadFinishMessage>();

    /**
     * onActivityResult finishes this screen only when the request code and the result code both
     * equal 11.
     */
    private static final int REQUEST_CODE_FINISH = 11;
    public static final int RESULT_CODE_FINISH = 11;

    /**
     * Holds the item chosen for deletion; null makes deleteHistory return without touching any
     * file.
     */
    Object waitForDeleteObject = null;

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // While OperationEnableTimer is disabled after a recent tap, further taps return here
            // and do nothing.
            if (!OperationEnableTimer.isEnable()) {
                return;
            }

            Intent intent = getRestoreIntent();
            FileReadFinishMessage item = dataList.get(position);
            // With call logs disabled, a backup that holds only call logs is refused. Example:
            // counts call log 5, app 0, contact 0, SMS 0, calendar 0 show the toast; any other
            // nonzero count, such as app 1, lets the restore go ahead.
            if (!Config.isCalllogEnabled()) {
                int calllogCount = Util.getCountByString(item.getCalllogCount());
                int appCount = Util.getCountByString(item.getAppCount());
                int contactCount = Util.getCountByString(item.getContactCount());
                int smsCount = Util.getCountByString(item.getSMSCount());
                int calendarCount = Util.getAllCalendarNumber(item);
                if (calllogCount > 0 && appCount == 0 && contactCount == 0 && smsCount == 0
                        && calendarCount == 0) {
                    // Backup holds only call logs, which cannot be restored when the module is disabled
                    ToastUtil.showMessage(SDCardMainActivity.this,
                            getString(R.string.no_calllog_moduel));
                    return;
                }
            }
            // The restore screen receives the whole chosen item and an operation type of 2.
            intent.putExtra("itemMessage", item);
            intent.putExtra("operationType", 2);
            doStartRestoreActivity(intent);
            // The timer is disabled only after the restore screen has been started, so this tap is
            // not blocked by its own delay.
            OperationEnableTimer.disableOperation(200);

            V5TraceEx.INSTANCE.clickEventPage(pageNameReport(),"Select",null,null,null);
        }
    };

    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (OperationEnableTimer.isEnable()) {
                // The dialog callback gets no row index, so the long-pressed position is kept in
                // listPosition for onDialogClickedListener.
                listPosition = position;
                DialogUtil.showTipDialog(SDCardMainActivity.this, getString(R.string.delete_note),
                        getString(R.string.comfirm_delete_item), getString(R.string.exit_dialog_confirm),
                        getString(R.string.exit_dialog_cancel), true, onDialogClickedListener);
                OperationEnableTimer.disableOperation(200);
            }
            // Returning true marks the long press as handled, even when the timer blocked it.
            return true;
        }
    };

    /**
     * Written by the long-click listener and read by the dialog's positive button.
     */
    private int listPosition;
    private DialogInterface.OnClickListener onDialogClickedListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Capture the item, because the background task reads it later through this field
                // and not through the index.
                waitForDeleteObject = dataList.get(listPosition);
                new BackupHistoryDeleteTask().execute();
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                // Cancel only closes the dialog; waitForDeleteObject keeps whatever it held
                // before.
                DialogUtil.dismissDialog();
            }
        }
    };

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v4_sdcard_main);
        initView();
    }

    private void initView() {
        setTitle(R.string.more_function_sdcard_backup);
        list = (ListView) findViewById(R.id.list);
        list.setOnItemClickListener(listener);
        list.setOnItemLongClickListener(longClickListener);
        blankView = findViewById(R.id.empty_blank_bar);
        titleText = findViewById(R.id.backup_title_bar);
        loadingView = findViewById(R.id.app_loading_tab);
        backupBtn = findViewById(R.id.goto_backup);
        backupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without write-storage permission, the backup screen starts only from the grant
                // callback, and only when the request succeeds.
                if (!PermissionUtil.checkPermissionGranted(SDCardMainActivity.this,"android.permission.WRITE_EXTERNAL_STORAGE")) {
                    PermissionUtil.showPermissionTip(SDCardMainActivity.this, getString(R.string.backup_sdcard), new PermissionUtil.RequestPermission() {
                        @Override
                        public void grant(boolean isSuccess) {
                            if (!isSuccess) {
                                return;
                            }else {
                                // The start and the tracking event here match the already-granted
                                // branch below.
                                doStartBackupActivity(getBackupIntent());
                                Map<String, String> map=new HashMap<>();
                                map.put("source","SDcard");
                                map.put("cn","Upnew");
                                V5TraceEx.INSTANCE.submit("C","__Page__",map);
                            }
                        }
                    },"android.permission.WRITE_EXTERNAL_STORAGE");
                }else {
                    doStartBackupActivity(getBackupIntent());
                    Map<String, String> map=new HashMap<>();
                    map.put("source","SDcard");
                    map.put("cn","Upnew");
                    V5TraceEx.INSTANCE.submit("C","__Page__",map);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets the backup flow close this screen by returning RESULT_CODE_FINISH for request
        // REQUEST_CODE_FINISH.
        if(requestCode == REQUEST_CODE_FINISH && resultCode == RESULT_CODE_FINISH){
            finish();
        }
        // Every result, matching or not, is still passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The card is rescanned on every resume, so returning from backup or restore shows the
        // current set of backups.
        loadData();
        setStatusBarBlue();
    }

    private void showList() {
        titleText.setVisibility(View.VISIBLE);
        list.setVisibility(View.VISIBLE);
        backupBtn.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        blankView.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        backupBtn.setVisibility(View.GONE);
        blankView.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
    }

    private void showBlank() {
        blankView.setVisibility(View.VISIBLE);
        backupBtn.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
    }

    private void loadData() {
        showLoading();
        try {
            // The scan result is applied inside runOnUiThread, so the adapter and views change on
            // the UI thread whichever thread calls onfinish.
            SDCardBackupUtil.scanAndGetImportFile(new FileReadFinishMessage.FileVisitor() {
                @Override
                public boolean onfinish(final List<FileReadFinishMessage> dataList) {
                    ThreadUtil.runOnUiThread(new Runnable() {
                        public void run() {
                            // An empty result shows the blank view and leaves the previous adapter
                            // and dataList as they were.
                            if (dataList.size() != 0) {
                                SDCardMainActivity.this.dataList.clear();
                                adapter = new SDcardRetoreListAdapter(dataList, SDCardMainActivity.this);
                                list.setAdapter(adapter);
                                // dataList is taken back from the adapter, so later removeItem
                                // calls and dataList lookups refer to the same list.
                                SDCardMainActivity.this.dataList = adapter.getDataList();
                                showList();
                            } else {
                                showBlank();
                            }
                        }
                    });
                    return false;
                }
            });
        } catch (Exception e) {
            // Any exception thrown while starting the scan shows the blank view rather than
            // leaving the loading view up.
            showBlank();
            e.printStackTrace();
       }
    }

    protected void doStartBackupActivity(Intent intent) {
        startActivityForResult(getBackupIntent(), REQUEST_CODE_FINISH);
    }

    protected void doStartRestoreActivity(Intent intent) {
        startActivity(intent);
    }

    protected Intent getBackupIntent() {
        return new Intent(this, OnekeyBackupActivity.class);
    }

    protected Intent getRestoreIntent() {
        return new Intent(SDCardMainActivity.this, RestoreConfirmActivity.class);
    }

    private void deleteHistory() {
        if (waitForDeleteObject == null) {
            return;
        }
        String deleteFile = ((FileReadFinishMessage) waitForDeleteObject).getSMSFileName();
        String calllogDeleteFile = ((FileReadFinishMessage) waitForDeleteObject).getCalllogFileName();
        String contactFile = ((FileReadFinishMessage) waitForDeleteObject).getContactFileName();
        String appFile = ((FileReadFinishMessage) waitForDeleteObject).getAppFileName();
        String calendarFile = ((FileReadFinishMessage) waitForDeleteObject).getCalendarFileName();
        String mmsFile = ((FileReadFinishMessage) waitForDeleteObject).getMmsFileName();
        // Counts files that still exist after deletion. Any count above zero shows the failure
        // toast and keeps the row; for example, one surviving SMS file makes i equal 1.
        int i = 0;
        // Calendar, MMS and app paths go through deleteAppFile, which can remove a whole parent
        // directory, while the SMS, call log and contact paths are deleted directly.
        if (calendarFile != null) {
            deleteAppFile(calendarFile);
            if (FileUtil.fileIsExists(calendarFile)) {
                i++;
            }
        }

        if (mmsFile != null) {
            deleteAppFile(mmsFile);
            if (FileUtil.fileIsExists(mmsFile)) {
                i++;
            }
        }

        if (deleteFile != null) {
            FileUtil.deleteFile(deleteFile);
            if (FileUtil.fileIsExists(deleteFile))
                i++;
        }
        if (calllogDeleteFile != null) {
            FileUtil.deleteFile(calllogDeleteFile);
            if (FileUtil.fileIsExists(calllogDeleteFile))
                i++;
        }
        if (contactFile != null) {
            FileUtil.deleteFile(contactFile);
            if (FileUtil.fileIsExists(contactFile))
                i++;
        }
        if (appFile != null) {
            deleteAppFile(appFile);
            if (FileUtil.fileIsExists(appFile))
                i++;
        }
        if (i > 0) {
            ToastUtil.showMessage(ApplicationUtil.getAppContext(), R.string.batch_deleted_fail_again);
        } else {
            // The item is copied to a final local, so the posted runnable removes the item deleted
            // here even if the field changes before the runnable runs.
            final Object deleted = waitForDeleteObject;
            ThreadUtil.runOnUiThread(new Runnable() {
                public void run() {
                    // The row is found by object, not by listPosition, because the list may have
                    // changed since the dialog; an index of -1 skips the removal.
                    int index = dataList.indexOf(deleted);
                    if (index >= 0) {
                        adapter.removeItem(index);
                    }
                    // Removing the last row switches the screen to the blank view.
                    if (dataList.size() == 0) {
                        showBlank();
                    }
                }
            });

            ToastUtil.showMessage(ApplicationUtil.getAppContext(), R.string.batch_deleted_success);
        }
    }

    // A path pointing at a file removes its whole parent directory
    private boolean deleteAppFile(String apkFilePath) {
        File apkFile = new File(apkFilePath);
        if (apkFile.isFile()) {
            // Example: for /sd/backup/app/a.apk, which is a file, the path becomes /sd/backup/app.
            // A directory or a missing path is passed on unchanged.
            apkFilePath = apkFile.getParent();
        }
        return FileUtil.deleteFile(apkFilePath);
    }
    @Override
    public String pageNameReport() {
        return curpage;
    }
    /**
     * Runs deleteHistory off the UI thread, between dismissing the confirm dialog and closing a
     * progress dialog.
     */
    class BackupHistoryDeleteTask extends AsyncTaskEx<Object, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The confirm dialog is closed before the progress dialog opens.
            DialogUtil.dismissDialog();
            DialogUtil.showProgressDialog(SDCardMainActivity.this, null,
                    getString(R.string.delete_backup_history), null, null, true);
        }

        @Override
        protected Void doInBackground(Object... params) {
            // Reads waitForDeleteObject, which the positive button set before execute was called.
            deleteHistory();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The progress dialog is closed after every run, whether the deletion succeeded or
            // failed.
            DialogUtil.dismissDialog();
        }
    }
}
