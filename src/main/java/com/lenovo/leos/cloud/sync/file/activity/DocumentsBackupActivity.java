/*
 * Runs the document backup screen on top of DocumentBaseActivity: PageTask loads the
 * important-document list into the shared adapter, the user selects items, and startTask hands the
 * selection to DOC_TASK_HOLDER. The task reports through progressListener, whose callbacks update
 * the progress drawer and, on finish, show the result and rerun RefreshCloudSpaceTask. Cloud space
 * is queried only after LoginAuthenticator reports a login, and DeleteLocalDocumentTask removes a
 * single local file off the UI thread. Several fields used here, such as selectedCount,
 * availableCloudSpace and waitForDeleteDocument, are shared with the base class.
 */
package com.lenovo.leos.cloud.sync.file.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.fragment.DocumentFinishedView;
import com.lenovo.leos.cloud.sync.file.fragment.DocumentSlidingDrawer;
import com.lenovo.leos.cloud.sync.file.manager.DocCacheManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DocumentsBackupActivity extends DocumentBaseActivity {

    @Override
    protected void initSyncButton() {

    }

    @Override
    protected void initStatisticsData() {

    }

    @Override
    protected void getSpaceInfo() {
        LoginAuthenticator mAuthenticator = new LoginAuthenticator(mContext);
        // Only onSuccess starts the space query; a failed login or an unreachable server leaves
        // the space labels as they were.
        mAuthenticator.hasLogin("photo.cloud.example", new LoginAuthenticator.Callback() {
            @Override
            public void onSuccess(String token, String realmName) {
                new RefreshCloudSpaceTask().execute();
            }

            @Override
            public void onFail(int errCode, String info) {
            }

            @Override
            public void onServerUnReachable() {
            }
        });

    }

    @Override
    protected void initListeners() {
        // The drawer must exist before any progress callback, because onProgress and onFinish read
        // progressDrawer without creating it.
        progressDrawer = new DocumentSlidingDrawer(this, R.id.documentBackupDrawer, R.id.drawer, true);
        progressListener = new ProgressListener() {
            @Override
            public void onTransferProgress(int totalFileSize, int[] gotFileSize, Bundle c) {
                Log.d("######", "####progress:" + gotFileSize[0]);
                // gotFileSize[0] is the amount handed to the progress view; totalFileSize is not
                // used here.
                progressView.setDocumentProgressing(gotFileSize[0]);
            }

            @Override
            public void onProgress(int type, int[] types, final Bundle c) {
                // Drawer and view changes are posted to the UI thread, and the drawer is opened on
                // the first progress report if it is still hidden.
                ThreadUtil.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        if (!progressDrawer.isShow()) {
                            showProgressDrawer(true);
                        }

                        // Missing keys default to -1. With countOfAdd 3 and countOfTotal 10 the
                        // view gets 3 done and 7 left; a total of 0 skips the update, while a
                        // missing total (-1) still passes the check.
                        int s = c.getInt("countOfAdd", -1);
                        int n = c.getInt("countOfTotal", -1);
                        if(n != 0) {
                            Log.d("DocumentBaseActivity", "s:" + s + "n:" + n);
                            progressView.initNumber(s, n - s);
                        }
                    }
                });
            }

            @Override
            public void onFinish(final Bundle finishInfo) {
                // A null finish bundle is ignored, leaving the drawer and top bar as they were.
                if (finishInfo == null) {
                    return;
                }

                ThreadUtil.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        // fillMessage runs before the null check. A null message resets the top
                        // bar and clears the held task without showing a result; otherwise the
                        // drawer is closed and marked finished, any cancel dialog is dismissed,
                        // the result is shown and cloud space is queried again.
                        DocumentFinishedView.FinishMessage message = buildMessage(finishInfo);
                        fillMessage(message);

                        if(message == null) {
                            mainTopBar.hiddenButtons();
                            mainTopBar.visibilityLeftButton();
                            DOC_TASK_HOLDER.clearTask();
                        } else {
                            if(progressDrawer != null  &&  message != null) {
                                showProgressDrawer(false);
                            }
                            progressDrawer.finished();
                            tryToDismissDialog();
                            if (message == null) {
                                finishedAndNoChange();
                            } else {
                                finishedAndShowResult();
                            }

                            new RefreshCloudSpaceTask().execute(false);
                        }
                    }
                });
            }
        };

        onDocumentSelectedCountChangedListener = new OnDocumentSelectedCountChangedListener() {
            @Override
            public void onCountChanged(int selectedCount) {
                // Stored for startBackup, which uses it as the total on the progress view. With 4
                // selected the backup button reads the action_backup text followed by "(4)"; with
                // none it shows the cancel text and the other button offers select-all.
                DocumentsBackupActivity.this.selectedCount = selectedCount;
                if (selectedCount != 0) {
                    backupButton.setText(getResources().getString(R.string.action_backup) +
                            "(" + selectedCount + ")");
                    cancelButton.setText(R.string.select_none);
                } else {
                    backupButton.setText(R.string.cancel);
                    cancelButton.setText(R.string.app_selectall_button_text);
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listAdapter.setBackup(true);

        ((TextView)progressView.findViewById(R.id.photo_progress_title_id)).setText(R.string.photo_progress_title);
        progressView.getmProgressAlreadyOperate().setText(R.string.photo_finish_already_backup);
        progressView.getmProgressNeedOperate().setText(R.string.photo_progress_need_number);


        finishedView.mFinishTitle.setText(R.string.photo_finish_already_backup);
        ((TextView)finishedView.findViewById(R.id.show_title)).setText(R.string.photo_finish_title);
    }

    @Override
    protected void refreshListData() {
        new PageTask().execute();
    }

    /**
     * The drawer is shown with 0 of selectedCount done, and the selected documents are read from
     * the adapter before selectAll(false) clears the selection.
     */
    private void startBackup() {
        showProgressDrawer(true);
        progressView.initNumber(0, selectedCount);
        DOC_TASK_HOLDER.startBackupTask(mContext, listAdapter.getSelectedDocuments(), progressListener);
        listAdapter.selectAll(false);
    }

    @Override
    protected void deleteItem(DocumentEntity entity) {
        new DeleteLocalDocumentTask().execute(entity);
    }

    private class PageTask extends AsyncTask<Void, Void, Void> {

        /**
         * Starts as an empty list, so a null category map or a missing key ends in the blank
         * layout instead of a null list.
         */
        List<DocumentEntity> infos = new ArrayList<DocumentEntity>();
        Map<String, List<DocumentEntity>> category = null;

        @Override
        protected void onPreExecute() {
            // Only the loading indicator stays visible while the list is being read.
            progressLayout.setVisibility(View.VISIBLE);
            blankLayout.setVisibility(View.GONE);
            cloudSpaceView.setVisibility(View.GONE);
            operationLayout.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            category = DocCacheManager.getInstance().getAllFile(mContext);
            if (category != null) {
                // Only the IMPORTANT_DOCUMENT category is listed; any other entries in the map are
                // ignored.
                List<DocumentEntity> imFiles = category.get("IMPORTANT_DOCUMENT");
                if (imFiles != null) {
                    infos = imFiles;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressLayout.setVisibility(View.GONE);
            if (infos.size() <= 0) {
                blankLayout.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            } else {
                listAdapter.setDocumentInfos(infos);
                mListView.setAdapter(listAdapter);
                mListView.setVisibility(View.VISIBLE);
                cloudSpaceView.setVisibility(View.VISIBLE);
                // The operation buttons stay hidden while the progress drawer is open, so a second
                // backup cannot be started from the list during a running one.
                if (!progressDrawer.isShow()) {
                    operationLayout.setVisibility(View.VISIBLE);
                }
            }

        }

    }

    @Override
    protected void startTask() {
        // While a backup runs the title reads backup_document; initMaintopBar and
        // changeMainTopbarTitle set document_backup_title.
        mainTopBar.setTitle(R.string.backup_document);
        startBackup();
    }

    private void tryToDismissDialog() {
        try {
            // An IllegalArgumentException from hiding the dialog is swallowed, so the rest of the
            // finish handling in onFinish still runs.
            hideLoadingDialog();
        } catch (IllegalArgumentException e) {
        }
    }

    private View.OnClickListener onCancelListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // The loading dialog stays up until onFinish calls tryToDismissDialog after the task
            // stops.
            showLoadingDialog(R.string.cancel_dialog_text);
            DOC_TASK_HOLDER.cancelTask();
        }
    };

    private class RefreshCloudSpaceTask extends AsyncTask<Boolean, Void, long[]> {

        @Override
        protected long[] doInBackground(Boolean... params) {
            // result[0] is the total and result[1] is the free space, both in bytes. A null
            // response or any exception sets both to -999.
            long[] result = new long[2];
            try {
                HttpURIMaker um = Utility.getNetdiskURIMaker(mContext, "v2/queryspace");
                String resultStr = BaseNetWorker.doGet(mContext, um);
                if (resultStr != null) {
                    JSONObject obj = new JSONObject(resultStr);
                    long max = obj.getLong("max");
                    // getLong throws if a key is missing or not numeric, which the catch below
                    // turns into -999. With max 10737418240 and used 2147483648, the free space is
                    // 8589934592.
                    long used = obj.getLong("used");
                    result[0] = max;
                    result[1] = max - used;
                } else {
                    result[0] = -999;
                    result[1] = -999;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                result[0] = -999;
                result[1] = -999;
            }
            return result;
        }

        /**
         * Divides by 1024 until the value is under 1024, stopping at GB. 5368709120 bytes becomes
         * 5242880 KB, then 5120 MB, then "5.00GB"; 512 bytes gives "0.50KB"; negative values stay
         * in KB; 2 TB shows as "2048.00GB". String.format uses the default locale, so the decimal
         * mark may be a comma.
         */
        private String getDisplayStringBySpace(long spaceInBytes) {
            String result = null;
            double value = spaceInBytes;
            value /= 1024;

            if (value < 1024) {
                result = String.format("%.2fKB", value);
            } else {
                value /= 1024;
                if (value < 1024) {
                    result = String.format("%.2fMB", value);
                } else {
                    value /= 1024;
                    result = String.format("%.2fGB", value);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(long[] result) {
            super.onPostExecute(result);
            // -999 marks a failed query and leaves the labels unchanged.
            if (result[0] != -999) {
                long totalCloudSpace = result[0];
                // The free space is kept in the shared field and also passed to the adapter before
                // both labels are formatted.
                availableCloudSpace = result[1];
                listAdapter.setAvailableCloudSpace(availableCloudSpace);

                cloudSpaceTotalTextView.setText(getDisplayStringBySpace(totalCloudSpace));

                String availableCloudSpaceString = getDisplayStringBySpace(availableCloudSpace);
                cloudSpaceRemainTextView.setText(availableCloudSpaceString);

            }
        }

    }

    @Override
    protected void initMaintopBar() {
        super.initMaintopBar();
        mainTopBar.setTitle(R.string.document_backup_title);
    }

    @Override
    protected void showAccountName(String fullName) {

    }

    @Override
    protected void refreshCloudData() {

    }

    @Override
    protected void initBlank() {
        super.initBlank();
        TextView blankInfo = (TextView)findViewById(R.id.blank_info);
        blankInfo.setText(R.string.no_document_to_backup);
    }

    @Override
    protected void setCustomContentView() {
        // do nothing
    }

    @Override
    protected void changeMainTopbarTitle() {
        super.changeMainTopbarTitle();
        mainTopBar.setTitle(R.string.document_backup_title);
    }

    /**
     * 删除
     */
    private class DeleteLocalDocumentTask extends AsyncTask<DocumentEntity, Void, String> {

        @Override
        protected void onPostExecute(String result) {
            // "0" marks success. The entry removed is the one held in waitForDeleteDocument, not
            // the task's argument, and that field is cleared afterwards; the loading dialog is
            // hidden in either case.
            if(result.contains("0")) {
                listAdapter.removeDocument(waitForDeleteDocument);
                waitForDeleteDocument = null;
            } else {
                Toast.makeText(mContext, R.string.delete_local_document_failed, Toast.LENGTH_SHORT).show();
            }
            hideLoadingDialog();
            super.onPostExecute(result);
        }

        /*
         * result contains:0|1
         */
        @Override
        protected String doInBackground(DocumentEntity... params) {
            DocumentEntity info = params[0];
            try {
                // The full path is the entity's directory, a separator and its name. A false
                // return from delete or any exception, such as a SecurityException, gives "1".
                String key = info.getPath() + File.separator + info.getName();
                File deleteFile = new File(key);
                if(deleteFile.delete()) {
                    return "0";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "1";
        }

        @Override
        protected void onPreExecute() {
            // Shown before the background delete starts and hidden in onPostExecute on both
            // outcomes.
            showLoadingDialog(R.string.deleting_local_document);
            super.onPreExecute();
        }
    }
}
