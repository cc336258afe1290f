/*
 * Counts how many SMS messages differ between the device and the cloud, using a lazily created
 * singleton that caches one checksum response. getDiffCount returns 0 when there is no contact
 * token; otherwise it fetches the checksum once and adds countCAdd to countDiff.
 * getInterfaces(true) discards the instance and its cached response, so the next count runs a new
 * checksum.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.service;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup.SmsChecksumTask;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

import java.util.Map;

public final class SmsPrepareService {
    private static SmsPrepareService prepareService;
    private ChecksumResponse smsChecksumResponse;

    public static synchronized SmsPrepareService getInterfaces() {
        return getInterfaces(false);
    }

    /**
     * Both overloads are synchronized on the class, so concurrent callers share one instance.
     */
    public static synchronized SmsPrepareService getInterfaces(boolean flush) {
        if (flush) {
            prepareService = null;
        }
        if (prepareService == null) {
            prepareService = new SmsPrepareService();
        }
        return prepareService;
    }

    private SmsPrepareService() {
    }

    public int getDiffCount(Context context) {
        int count = 0;
        String token = LsfWrapper.getST_Contact(context);
        if (TextUtils.isEmpty(token)) {
            return count;
        }
        getChecksumResponse();
        if (smsChecksumResponse != null) {
            count += smsChecksumResponse.countCAdd();
            count += smsChecksumResponse.countDiff();
        }
        return count;
    }

    private void getChecksumResponse() {
        // Only a non-null response is cached, so a null from the task leads to a new checksum on
        // the next call.
        if (smsChecksumResponse != null) {
            return;
        }
        SmsChecksumTask checksum = new SmsChecksumTask();
        // The resolver returns null for every problem the checksum task raises.
        checksum.setProblemResolver(new ProblemResolver() {

            @Override
            public Object resolve(String msg, Map<String, Object> params) {
                return null;
            }
        });
        checksum.start();
        // The response is read right after start returns.
        smsChecksumResponse = checksum.getSmsChecksumResp();
    }
}
