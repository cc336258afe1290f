/*
 * Counts the call log entries that differ between the device and the cloud. It runs a
 * CalllogChecksumTask once and caches the comparison in a single shared instance. getDiffCount
 * needs a non-empty value from LsfWrapper.getST_Contact, then fetches the comparison lazily and
 * adds its two counts. Calling getInterfaces(true) replaces the instance, which is how a cached
 * comparison is discarded.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.service;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogChecksumTask;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

import java.util.Map;

/**
 * 获取通话记录对比数据service
 *
 */
public final class CalllogPrepareService {

    /**
     * Shared instance, created and replaced only inside the synchronized getInterfaces methods.
     */
    private static CalllogPrepareService prepareService;

    /**
     * Cached comparison. It stays null until a task yields one, so a run that produced nothing is
     * tried again on the next call.
     */
    private CalllogChecksumResponse checksumResponse;

    public static synchronized CalllogPrepareService getInterfaces() {
        return getInterfaces(false);
    }

    public static synchronized CalllogPrepareService getInterfaces(boolean force) {
        if(force){
            prepareService = null;
        }
        if (prepareService == null)
            prepareService = new CalllogPrepareService();
        return prepareService;
    }

    private CalllogPrepareService() {
    }

    /**
     * 获取差异通话记录条数
     */
    public int getDiffCount(Context ctx) {
        String userCenterType = LsfWrapper.getST_Contact(ctx);
        // Without this value no comparison is run and the count is 0.
        if (TextUtils.isEmpty(userCenterType))
            return 0;

        int count = 0;
        getChecksumResponse();
        if (checksumResponse != null) {
            // For example, countCAdd() of 3 and countDiff() of 2 give 5; a null comparison gives
            // 0.
            count += checksumResponse.countCAdd();
            count += checksumResponse.countDiff();
        }
        return count;
    }

    private void getChecksumResponse() {
        if (checksumResponse != null) {
            return;
        }
        CalllogChecksumTask checksumTask = new CalllogChecksumTask(null);
        // The resolver answers null to every problem code, so problems raised during the
        // comparison get no resolution from here.
        checksumTask.setProblemResolver(new ProblemResolver() {
            @Override
            public Object resolve(String problemCode, Map<String, Object> problemData) {
                return null;
            }
        });
        checksumTask.start();
        // The response is read as soon as start() returns, and only a non-null result is kept as
        // the cache.
        checksumResponse = checksumTask.getChecksumResponse();
    }
}
