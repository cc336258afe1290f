/*
 * Screen for restoring documents. The left page lists documents stored in the cloud's default
 * system directory, and the right page lists documents already restored to local storage, found by
 * scanning the SD card root. PageTask fills both pages off the UI thread, and
 * RefreshLocalSpaceTask reads local storage size and rescans the restored files.
 * DeleteCloudDocumentTask removes one cloud document. startTask hands the left page's selected
 * documents to docTaskHolder, and progressListener drives the progress and finish views, which
 * then refresh local space and the right list again. The tasks share the adapters, layouts and
 * flags inherited from DocumentBaseActivityV2.
 */
package com.lenovo.leos.cloud.sync.file.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.fragment.DocumentFinishedView;
import com.lenovo.leos.cloud.sync.file.protocol.DocQueryAllResponse;
import com.lenovo.leos.cloud.sync.file.util.FileSearcher;
import com.lenovo.leos.cloud.sync.file.util.SearchSDCard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restore mode of the shared document screen: setMode clears isBackup, and onCreate relabels the
 * inherited views for restoring.
 */
public class DocumentsRestoreActivityV2 extends DocumentBaseActivityV2 {

    /**
     * Result array layout is index 0 a Boolean success flag and index 1 the locally found restored
     * documents; the cloud list travels separately in the infos field.
     */
    private class PageTask extends AsyncTask<Void, Void, Object[]> {

        /**
         * Replaced only when the cloud reply parses; otherwise it stays an empty list, and
         * onPostExecute reads it only when the flag is true.
         */
        List<DocumentEntity> infos = new ArrayList<DocumentEntity>();

        /**
         * Blocks page scrolling and hides blank, error and operation layouts so no state left from
         * a previous load shows while both pages reload.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DocumentsRestoreActivityV2.this.mScrollLayout.setEnabled(false);
            DocumentsRestoreActivityV2.this.progressLayoutLeft.setVisibility(View.VISIBLE);
            DocumentsRestoreActivityV2.this.progressLayoutRight.setVisibility(View.VISIBLE);
            blankLayoutLeft.setVisibility(View.GONE);
            blankLayoutRight.setVisibility(View.GONE);
            networkErrorViewLeft.setVisibility(View.GONE);
            networkErrorViewRight.setVisibility(View.GONE);
            cloudSpaceView.setVisibility(View.VISIBLE);
            operationLayoutLeft.setVisibility(View.GONE);
            operationLayoutRight.setVisibility(View.GONE);
        }

        @Override
        protected Object[] doInBackground(Void... params) {
            // Becomes true only after the request, the JSON parse and the statistics update all
            // succeed, so a JSON or other error also ends in the network error view.
            boolean success = false;
            HttpURIMaker uriMaker = Utility.getDocURIMaker(mContext,
                    "v1/query?gzip=false&dir=/.system_lenovo_default/");

            try {
                String s = BaseNetWorker.doGet(mContext, uriMaker);
                infos = new DocQueryAllResponse(new JSONObject(s.toString())).buildAllDocumentEntity();
                // Stores the remote document count as a string, e.g. 12 documents puts "12".
                StatisticsInfoDataSource.getInstance(mContext).getStatisticsData()
                        .put("DOC_REMOTE", "" + infos.size());
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The local scan runs whatever the cloud outcome, so the right page still fills when
            // the network is down.
            File resourcePath = new File(SearchSDCard.getInstance().getRootPath());
            List<DocumentEntity> documentEntities = FileSearcher.findRestoredDoc(resourcePath);
            return new Object[] { success, documentEntities };
        }

        @Override
        protected void onPostExecute(Object[] result) {
            super.onPostExecute(result);
            DocumentsRestoreActivityV2.this.mScrollLayout.setEnabled(true);
            DocumentsRestoreActivityV2.this.progressLayoutLeft.setVisibility(View.GONE);
            DocumentsRestoreActivityV2.this.progressLayoutRight.setVisibility(View.GONE);

            // On failure the refresh link reloads local space and both pages, and the settings
            // link opens network settings; the listeners are set again on each failure, replacing
            // the earlier ones.
            if ((Boolean) result[0]) {
                if (infos.size() <= 0) {
                    blankLayoutLeft.setVisibility(View.VISIBLE);
                    DocumentsRestoreActivityV2.this.cloudSpaceView.setVisibility(View.VISIBLE);
                    DocumentsRestoreActivityV2.this.mListViewLeft.setVisibility(View.GONE);
                    operationLayoutLeft.setVisibility(View.GONE);
                } else {
                    DocumentsRestoreActivityV2.this.listAdapterLeft.setDocumentInfos(infos);
                    DocumentsRestoreActivityV2.this.mListViewLeft.setAdapter(DocumentsRestoreActivityV2.this.listAdapterLeft);
                    DocumentsRestoreActivityV2.this.mListViewLeft.setVisibility(View.VISIBLE);
                    DocumentsRestoreActivityV2.this.cloudSpaceView.setVisibility(View.VISIBLE);
                    operationLayoutLeft.setVisibility(View.VISIBLE);
                }
            } else {
                networkErrorViewLeft.setVisibility(View.VISIBLE);
                blankLayoutLeft.setVisibility(View.INVISIBLE);
                operationLayoutLeft.setVisibility(View.GONE);
                TextView refreshText = (TextView) findViewById(R.id.app_list_refresh);
                refreshText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getSpaceInfo();
                        refreshListData();
                    }
                });
                TextView setText = (TextView) findViewById(R.id.app_list_set);
                setText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Networks.opentNetworkSettingActivity(mContext);
                    }
                });
            }

            // Unchecked cast that relies on doInBackground putting the local list at index 1.
            List<DocumentEntity> restoredDocs = (List<DocumentEntity>) result[1];
            // The right page's operation layout stays hidden from onPreExecute in both branches
            // here.
            if (restoredDocs.size() <= 0) {
                blankLayoutRight.setVisibility(View.VISIBLE);
                DocumentsRestoreActivityV2.this.cloudSpaceView.setVisibility(View.VISIBLE);
                DocumentsRestoreActivityV2.this.mListViewRight.setVisibility(View.GONE);
                operationLayoutRight.setVisibility(View.GONE);
            } else {
                DocumentsRestoreActivityV2.this.listAdapterRight.setDocumentInfos(restoredDocs);
                DocumentsRestoreActivityV2.this.mListViewRight.setAdapter(DocumentsRestoreActivityV2.this.listAdapterRight);
                DocumentsRestoreActivityV2.this.mListViewRight.setVisibility(View.VISIBLE);
                DocumentsRestoreActivityV2.this.cloudSpaceView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Deletes one cloud document by id; on success it removes waitForDeleteDocument from the left
     * adapter, not the entity passed to execute, so that field must hold the same item before the
     * task runs.
     */
    private class DeleteCloudDocumentTask extends AsyncTask<DocumentEntity, Void, String> {

        @Override
        protected void onPostExecute(String result) {
            // A reply counts as success when its "result" is 0. The empty string returned after a
            // request failure never does, so any failure ends in the toast.
            if (result.equals("0")) {
                listAdapterLeft.removeDocument(waitForDeleteDocument);
                waitForDeleteDocument = null;
                // Once the last cloud document is removed, the left page switches to its blank
                // layout and hides the operation bar.
                if (listAdapterLeft.getCount() == 0) {
                    blankLayoutLeft.setVisibility(View.VISIBLE);
                    operationLayoutLeft.setVisibility(View.GONE);
                }
            } else {
                Toast.makeText(mContext, R.string.delete_document_failed, Toast.LENGTH_SHORT).show();
            }
            // Runs on both outcomes, pairing with showLoadingDialog in onPreExecute.
            hideLoadingDialog();
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(DocumentEntity... params) {
            // Only the first entity is used; further parameters are ignored.
            DocumentEntity document = params[0];
            String result = "";
            HttpURIMaker uriMaker = Utility.getDocURIMaker(mContext, "v1/delete?id="
                    + document.getId());
            try {
                // optInt gives 0 when the reply has no "result" key, so such a reply also counts
                // as success.
                result = "" + new JSONObject(BaseNetWorker.doGet(mContext, uriMaker)).optInt("result");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog(R.string.deleting_cloud_data);
            super.onPreExecute();
        }

    }

    /**
     * Refreshes local storage figures and the restored list, not cloud quota, in restore mode.
     */
    @Override
    protected void getSpaceInfo() {
        new RefreshLocalSpaceTask().execute();
    }

    /**
     * Result array is index 0 a long[2] of total and available bytes, and index 1 a fresh scan of
     * restored documents; the Boolean parameters are not read.
     */
    private class RefreshLocalSpaceTask extends AsyncTask<Boolean, Void, Object[]> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DocumentsRestoreActivityV2.this.progressLayoutRight.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object[] doInBackground(Boolean... params) {
            long[] spaces = new long[2];
            try {
                String path = ExternalStorage.getAvailableStorage();
                // Falls back to the external storage directory when no available storage path is
                // reported.
                if (path == null || "".equals(path)) {
                    path = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                StatFs fs = new StatFs(path);
                long blocksize = fs.getBlockSize();
                long block = fs.getBlockCount();
                // Block size is a long, so the product is computed in long; e.g. 4096 bytes times
                // 1,000,000 blocks gives 4,096,000,000 bytes without int overflow.
                spaces[0] = blocksize * block;
                block = fs.getAvailableBlocks();
                spaces[1] = blocksize * block;
            } catch (Exception e) {
                e.printStackTrace();
                // -999 in both slots marks a failed read; onPostExecute then leaves the space
                // texts unchanged.
                spaces[0] = -999;
                spaces[1] = -999;
            }
            // Rescanning here lets the right page show documents restored by the task that just
            // finished.
            File resourcePath = new File(SearchSDCard.getInstance().getRootPath());
            List<DocumentEntity> documentEntities = FileSearcher.findRestoredDoc(resourcePath);
            return new Object[] { spaces, documentEntities };
        }

        /**
         * Divides by 1024 once per unit step and keeps two decimals; e.g. 5,368,709,120 bytes
         * becomes 5,242,880 KB, then 5120 MB, then 5.00 GB, while 512 bytes gives 0.50KB;
         * String.format uses the default locale, so the decimal separator may vary.
         */
        private String getDisplayStringBySpace(long space) {
            double temp = space / 1024.0;
            String display = "";
            if (temp < 1024) {
                display = String.format("%.2f" + "KB", temp);
            } else {
                temp = temp / 1024;
                if (temp < 1024) {
                    display = String.format("%.2f" + "MB", temp);
                } else {
                    temp = temp / 1024;
                    display = String.format("%.2f" + "GB", temp);
                }
            }
            return display;
        }

        @Override
        protected void onPostExecute(Object[] result) {
            super.onPostExecute(result);
            DocumentsRestoreActivityV2.this.progressLayoutRight.setVisibility(View.GONE);
            long[] value = (long[]) result[0];
            // Only the first slot is checked because both slots are set to the sentinel together.
            if (value[0] != -999) {
                long totalCloudSpace = value[0];
                // In restore mode this field holds local free bytes, and both adapters receive it.
                availableCloudSpace = value[1];
                DocumentsRestoreActivityV2.this.listAdapterLeft.setAvailableCloudSpace(availableCloudSpace);
                DocumentsRestoreActivityV2.this.listAdapterRight.setAvailableCloudSpace(availableCloudSpace);
                String displayCloudTotalSpace = getDisplayStringBySpace(totalCloudSpace);
                cloudSpaceTotalTextView.setText(displayCloudTotalSpace);

                String displayAvailableCloudSpace = getDisplayStringBySpace(availableCloudSpace);
                cloudSpaceRemainTextView.setText(displayAvailableCloudSpace);
            }
            List<DocumentEntity> list = (List<DocumentEntity>) result[1];
            // An empty scan leaves the right page's current list and visibility as they were.
            if (list.size() > 0) {
                if (blankLayoutRight.getVisibility() == View.VISIBLE) {
                    blankLayoutRight.setVisibility(View.GONE);
                }
                if (mListViewRight.getVisibility() == View.GONE) {
                    mListViewRight.setVisibility(View.VISIBLE);
                }
                DocumentsRestoreActivityV2.this.listAdapterRight.setDocumentInfos(list);
                DocumentsRestoreActivityV2.this.listAdapterRight.notifyDataSetChanged();
            }
        }
    }

    /**
     * The right page holds restored local files, so it deletes locally with isLocalDoc set; the
     * left page deletes from the cloud.
     */
    @Override
    protected void deleteItem(DocumentEntity item) {
        if (isRightView) {
            isLocalDoc = true;
            new DeleteLocalDocumentTask(isLocalDoc).execute(item);
        } else {
            new DeleteCloudDocumentTask().execute(item);
        }
    }

    /**
     * Clears the cancel flag before the restore starts so a previous cancel does not carry over.
     */
    @Override
    protected void startTask() {
        isCanceled = false;
        mainTopBar.setTitle(R.string.restore_document);
        startRestore();
    }

    @Override
    protected void initListeners() {
        // onProgress and onFinish post their view updates to the UI thread through ThreadUtil.
        progressListener = new ProgressListener() {

            @Override
            public void onTransferProgress(int status, int[] progress, Bundle extra) {
                Log.d("######", "####progress:" + progress[0]);
                progressView.setDocumentProgressing(progress[0]);
            }

            @Override
            public void onProgress(final int status, final int[] progress, final Bundle extra) {
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDrawer.isShow() == false) {
                            showProgressDrawer(true);
                        }
                        // Both counts default to -1 when missing; initNumber receives done and
                        // remaining, e.g. countOfAdd 3 and countOfTotal 10 show 3 done and 7 left.
                        int s = extra.getInt("countOfAdd", -1);
                        int n = extra.getInt("countOfTotal", -1);
                        if (n != 0) {
                            Log.d("DocumentBaseActivity", "s:" + s + "n:" + n);
                            progressView.initNumber(s, (n - s));
                        }
                    }
                });
            }

            @Override
            public void onFinish(final Bundle extra) {
                // A null bundle is ignored, so the finish views are not updated for it.
                if (extra == null) {
                    return;
                }
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isCanceled = false;
                        enableBackPress();
                        // The raw "data" entry is kept on finishedView before buildMessage turns
                        // the bundle into a report.
                        finishedView.finishMessage = (String) extra.get("data");
                        DocumentFinishedView.FinishMessage message = buildMessage(extra);
                        fillMessage(message);
                        tryToDismissDialog();
                        // Without a report the top bar is reset and the holder's task cleared;
                        // with one, the drawer closes, the result view shows, and local space and
                        // the restored list are refreshed.
                        if (message == null) {
                            mainTopBar.hiddenButtons();
                            mainTopBar.visibilityLeftButton();
                            docTaskHolder.clearTask();
                        } else {
                            if (progressDrawer != null && message != null) {
                                showProgressDrawer(false);
                            }
                            progressDrawer.finished();
                            if (message == null) {
                                finishedAndNoChange();
                            } else {
                                finishedAndShowResult();
                            }
                            mainTopBar.setTitle(R.string.restore_document);
                            getSpaceInfo();
                            listAdapterLeft.selectAll(false);
                        }
                    }
                });
            }

        };
        // Stores the count that startRestore uses as the progress total, and relabels the left
        // buttons only while the left page is shown; a count of 0 turns them into cancel and
        // select all.
        onDocumentSelectedCountChangedListener = new OnDocumentSelectedCountChangedListener() {
            @Override
            public void onCountChanged(int count) {
                leftSelectedCount = count;
                if (count != 0) {
                    if (!isRightView) {
                        backupButtonLeft.setText(getResources().getString(R.string.action_recovery) + "("
                                + count + ")");
                        cancelButtonLeft.setText(R.string.select_none);
                    }
                } else {
                    if (!isRightView) {
                        backupButtonLeft.setText(R.string.cancel);
                        cancelButtonLeft.setText(R.string.app_selectall_button_text);
                    }
                }
            }
        };
    }

    /**
     * After the base setup, puts the left adapter in restore mode, relabels progress and finish
     * views, opens on the first page, and lets the right list fill its parent with no margins.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listAdapterLeft.setBackup(false);

        TextView cloudTotal = (TextView) findViewById(R.id.cloud_total);
        cloudTotal.setText(R.string.local_space_total);

        TextView mProgressTitle = (TextView) progressView.findViewById(R.id.photo_progress_title_id);
        mProgressTitle.setText(R.string.photo_restore_progress_title);

        progressView.getmProgressAlreadyOperate().setText(R.string.photo_finish_already_restore);
        progressView.getmProgressNeedOperate().setText(R.string.photo_progress_need_restore_number);

        finishedView.mFinishTitle.setText(R.string.photo_finish_already_restore);

        finishedView.setButtonText(getString(R.string.restored_doc));

        TextView show_title = (TextView) finishedView.findViewById(R.id.show_title);
        show_title.setText(R.string.restroe_report);

        mScrollLayout.setToScreen(0);
        operationLayoutRight.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        mListViewRight.setLayoutParams(params);
    }

    /**
     * The selected documents are read before selectAll(false) clears them; reversing the order
     * would start the restore with an empty selection.
     */
    private void startRestore() {
        showProgressDrawer(true);
        progressView.initNumber(0, leftSelectedCount);
        docTaskHolder.startRestoreTask(mContext, listAdapterLeft.getSelectedDocuments(), progressListener);
        listAdapterLeft.selectAll(false);
    }

    @Override
    protected void setToggleButtonText() {
        String ok = getString(R.string.cloud_doc);
        String error = getString(R.string.restored_doc);
        mToggleButton.updateButtonText(ok, error);
    }

    /**
     * An IllegalArgumentException from hiding the dialog is swallowed so the rest of the finish
     * handling still runs.
     */
    private void tryToDismissDialog() {
        try {
            hideLoadingDialog();
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * A new PageTask is made on each call because an AsyncTask instance can execute only once.
     */
    @Override
    protected void refreshListData() {
        new PageTask().execute();
    }

    /**
     * Sets restore-specific empty messages for the cloud page and the restored page.
     */
    @Override
    protected void initBlank() {
        super.initBlank();
        TextView timeInfoLeft = (TextView) blankLayoutLeft.findViewById(R.id.blank_info);
        timeInfoLeft.setText(R.string.no_document_backed_up);

        TextView timeInfoRight = (TextView) blankLayoutRight.findViewById(R.id.blank_info);
        timeInfoRight.setText(R.string.no_document_restored);
    }

    /**
     * Runs the base mode setup first, then switches it to restore.
     */
    @Override
    protected void setMode() {
        super.setMode();
        isBackup = false;
    }

    /**
     * The base top bar setup runs first, then this title replaces its title.
     */
    @Override
    protected void initMaintopBar() {
        super.initMaintopBar();
        mainTopBar.setTitle(R.string.document_restore_title);
    }

    /**
     * Keeps the restore title after the base class changes the title.
     */
    @Override
    protected void changeMainTopbarTitle() {
        super.changeMainTopbarTitle();
        mainTopBar.setTitle(R.string.document_restore_title);
    }
}
