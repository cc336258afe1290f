/*
 * A single shared instance that gathers restorable backups in two steps. query stores the result
 * of SDCardBackupUtil.scanAndGetLeSyncImportFile in readMessages. It then starts an SDScanUtil
 * scan whose listener wraps each BackupInfo it finds in a SdcardFileReadFinishMessage, adds it to
 * readMessages and re-sorts that list. query returns that same list object, so entries from the
 * second scan land in it whenever finish is called. cancel reaches only the SDScanUtil scan. All
 * fields belong to the one instance and are reassigned by every query.
 */
package com.lenovo.leos.cloud.lcp.sdcard.manager.query;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.proxy.SdcardFileReadFinishMessage;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.BackupInfo;
import com.lenovo.leos.cloud.lcp.sdcard.manager.query.work.SDScanUtil;
import com.lenovo.leos.cloud.lcp.sdcard.manager.query.work.SdCardScanWorkListener;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.FileReadFinishMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LcpSdcardQueryTask implements LcpSdcardQueryApi {

    private Context                       context;
    private static LcpSdcardQueryTask     queryTask;
    private List<FileReadFinishMessage>   readMessages;
    private SDScanUtil                    sdScanUtil;

    private LcpSdcardQueryTask() {
        this.context = ContextUtil.getContext();
        readMessages = new ArrayList<FileReadFinishMessage>();
    }

    public static LcpSdcardQueryTask getInstance() {
        // Class-level lock so concurrent first calls create only one instance.
        synchronized (LcpSdcardQueryTask.class) {
            if (queryTask == null) {
                queryTask = new LcpSdcardQueryTask();
            }
        }
        return queryTask;
    }

    @Override
    public List<FileReadFinishMessage> query() {
        return query(null);
    }

    private void queryOtherPlatformRecord(List<String> sdcardPaths) {
        sdScanUtil = new SDScanUtil(new SdCardScanWorkListener() {

            @Override
            public void finish(List<BackupInfo> result, boolean isCancel, Exception exception) {
                // A failed or cancelled scan adds nothing, and the entries from the first step
                // stay in place.
                if (exception == null && !isCancel) {
                    for ( BackupInfo info : result ) {
                        readMessages.add(new SdcardFileReadFinishMessage(info));
                    }
                    // The list is sorted after each batch so the entries from both steps stay in
                    // one order.
                    Collections.sort(readMessages, new FileReadFinishMessage.Mycomparator());
                }

            }
        }, sdcardPaths);
        sdScanUtil.scan();
    }

    @Override
    public void cancel() {
        // sdScanUtil is null until the first query starts a scan, so cancel before then does
        // nothing.
        if (sdScanUtil != null) {
            sdScanUtil.cancel();
        }
    }

    @Override
    public List<FileReadFinishMessage> query(List<String> sdcardPaths) {
        // If the util throws an IOException, this empty list stays in place, so the second scan
        // still has a list to add to.
        readMessages = new ArrayList<FileReadFinishMessage>();
        try {
            readMessages = SDCardBackupUtil.scanAndGetLeSyncImportFile(sdcardPaths);
        } catch (IOException e) {
            LogUtil.w("LcpSdcardQueryTask.query " + e.getMessage());
        }
        // Runs after the first step so its results are added to the list that is returned.
        this.queryOtherPlatformRecord(sdcardPaths);
        return readMessages;
    }
}
