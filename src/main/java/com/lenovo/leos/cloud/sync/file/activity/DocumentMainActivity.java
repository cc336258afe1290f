/*
 * Drives the document entry screen of a box-style backup page: it supplies BaseBoxActivity with a
 * layout, title, number-label ids and three sync buttons, and opens the restore, backup or operate
 * screen when the base class calls the matching start callback. Each of those callbacks logs a
 * user action through ReaperUtil before starting its activity. On every resume it compares the
 * external storage state with the last one seen and, if it differs, starts a background thread
 * that asks DocCacheManager to count documents.
 */
package com.lenovo.leos.cloud.sync.file.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.BaseBoxActivity;
import com.lenovo.leos.cloud.sync.common.compnent.SyncButton;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.file.manager.DocCacheManager;

import java.util.Map;

public class DocumentMainActivity extends BaseBoxActivity {

    private Context context;

    /**
     * Static, so the last seen state is shared by all instances and survives the activity being
     * recreated; checkSdCard2ChangeCount reads and overwrites it.
     */
    private static String OLD_MEDIA_MOUNTED = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the counting thread started from onResume has a context to pass to
        // DocCacheManager.
        context = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkSdCard2ChangeCount();
    }


    // Recounts documents in the background whenever the external storage state changes
    private void checkSdCard2ChangeCount() {
        String state = Environment.getExternalStorageState();
        // A count runs only on a change: going from "mounted" to "unmounted" starts one thread,
        // while two resumes with the same state start none.
        if (!OLD_MEDIA_MOUNTED.equals(state)) {
            Thread searchFileCount = new Thread(new Runnable() {

                @Override
                public void run() {
                    DocCacheManager docCacheManager = DocCacheManager.getInstance();
                    docCacheManager.getDocCount(context);
                }
            });
            searchFileCount.start();
        }
        // Stored on every call, changed or not, so the next resume compares against the latest
        // state.
        OLD_MEDIA_MOUNTED = state;

    }


    @Override
    protected void onStartRestore() {
        ReaperUtil.trackUserAction("docRestoreBtn", "docMain");    //统计
        Intent intent = new Intent(this, DocumentsRestoreActivityV2.class);
        startActivity(intent);
    }

    @Override
    protected void onStartBackup() {
        ReaperUtil.trackUserAction("docBackupBtn", "docMain");
        Intent intent = new Intent(this,DocumentsBackupActivityV2.class);
        startActivity(intent);
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.main_pager_doc;
    }

    @Override
    protected int getCloudNumberRes() {
        return R.id.docCloudNumber;
    }

    @Override
    protected int getLocalNumberRes() {
        return R.id.docLocalNumber;
    }

    @Override
    protected int getTitleRes() {
        return R.string.backup_doc;
    }

    @Override
    protected void onRefreshCloudData(Map<String, String> headerMapData) {
        String localStr = headerMapData.get("DOC_LOCAL");
        String cloudStr = headerMapData.get("DOC_REMOTE");
        // A key missing from the header map shows an empty label instead of the text "null".
        localNumberLabel.setText(localStr == null ? "" : localStr);
        cloudNumberLabel.setText(cloudStr == null ? "" : cloudStr);
    }

    @Override
    protected SyncButton getRestoreSyncButton() {
        return fillSyncButton(R.id.restoreBtn, new SyncButton.Field(R.drawable.item_regain_doc,
            R.string.regain_doc, R.string.regain_doc_desc));
    }

    @Override
    protected SyncButton getBackupSyncButton() {
        return fillSyncButton(R.id.backupBtn, new SyncButton.Field(R.drawable.item_backup_doc,
            R.string.backup_doc, R.string.backup_doc_desc));
    }

    @Override
    protected void onStartOperate() {
        ReaperUtil.trackUserAction("docOperateBtn", "docMain");    //统计
        Intent intent = new Intent(this,DocumentsOperateActivityV2.class);
        startActivity(intent);
    }

    @Override
    protected SyncButton getOperateSyncButton() {
        return fillSyncButton(R.id.operateBtn, new SyncButton.Field(R.drawable.item_operate_doc,
            R.string.operate_doc, R.string.operate_doc_desc));
    }

}
