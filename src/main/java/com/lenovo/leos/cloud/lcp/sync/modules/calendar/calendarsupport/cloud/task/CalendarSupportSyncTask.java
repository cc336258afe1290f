/*
 * Runs the concrete support sync in three phases that share state through fields. doSyncChecksum
 * posts local checksums and keeps the server's reply. doSyncModify builds a modify request from
 * that reply and posts it unless it is empty. handleResult applies the resulting
 * ContentSyncResponse locally and keeps the operation counts. Each network phase throws on a
 * non-zero result, setting result to -2 when the server is reachable and 699 otherwise, so later
 * phases do not run. getParams and the tracking overrides expose the result, progress, traffic and
 * per-type counts.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.task;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportTaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol.ContentCheckSumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol.ContentCheckSumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol.ContentSyncCheckSumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol.ContentSyncRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol.ContentSyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol.ContentSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol.ContentSyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.SyncMetadataDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.SyncMetadataDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.SyncMetadata;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;

import java.io.IOException;

import org.json.JSONException;

public class CalendarSupportSyncTask extends AbsCalendarSupportSyncTask {

    /**
     * The resolver may be null, in which case the default track type is used.
     */
    public CalendarSupportSyncTask(StepProgressListener stepProgressListener, ProblemResolver resolver) {
        this.stepProgressListener = stepProgressListener;
        findLesyncTrackType(resolver);
    }

    private String supportTrackType;
    private void findLesyncTrackType(ProblemResolver problemResolver) {
        if (problemResolver == null) {
            return;
        }
        // Example: a resolved value "X" becomes track type "X_SUPPORT"; a non-String value would
        // fail the cast.
        Object lesyncTrackTypeObj = problemResolver.resolve("PROBLEM_RESOVLER_TRACK_TYPE", null);
        String lesyncTrackType = null;
        if (lesyncTrackTypeObj != null) {
            lesyncTrackType = (String) lesyncTrackTypeObj;
        }
        if (lesyncTrackType != null) {
            supportTrackType = lesyncTrackType + "_SUPPORT";
        }
    }

    @Override
    protected void startCalendarSupportTask() throws IOException, BusinessException {
        // The order is required: doSyncModify reads the checksumResponse that doSyncChecksum
        // stores.
        try {
            doSyncChecksum();
            doSyncModify();
        } catch (JSONException e) {
            // JSON errors are rethrown as BusinessException with result -2; IOException and
            // BusinessException from the phases pass through unchanged.
            result = -2;
            throw new BusinessException(e);
        }
        // Outside the try block, so it runs only when both phases finish without throwing.
        handleResult();
    }

    /**
     * Written by doSyncChecksum and read by buildModifyRequest in doSyncModify.
     */
    private ContentCheckSumResponse checksumResponse;
    private void doSyncChecksum() throws IOException, JSONException, BusinessException {
        setProgressStatus(ONGOING_CHECKSUM);

        long begin = System.currentTimeMillis();
        ContentCheckSumRequest checkSumRequest = new ContentSyncCheckSumBuilder().buildChecksumRequest(this);
        long checkRequestBuild = System.currentTimeMillis();
        LogUtil.d(TAG, "buildSupportChecksumRequest, cost:" + (checkRequestBuild - begin));
        byte[] requestChecksumContent = checkSumRequest.toBytes();
        // Both requests are posted without gzip.
        String responseChecksumContent = postForText(CalendarSupportUtils.buildURIRoller("v3/synchecksum"), requestChecksumContent, false);
        checksumResponse = new ContentCheckSumResponse(responseChecksumContent);
        // Any result other than 0, including the 2 returned for a missing result field, takes the
        // failure branch.
        if (checksumResponse != null && checksumResponse.getResult() == 0) {
            LogUtil.d(TAG, "responseSupportChecksum，cost：" + (System.currentTimeMillis() - checkRequestBuild));
        } else {
            // Reachability decides the error type: BusinessException with -2 or IOException with
            // 699, with the raw response in the message.
            if (NetWorkUtil.isServerReachable()) {
                result = -2;
                throw new BusinessException("syncChecksum response:" + responseChecksumContent);
            } else {
                result = 699;
                throw new IOException("syncChecksum response:" + responseChecksumContent);
            }
        }
    }

    /**
     * Holds either an empty response or the parsed server reply; handleResult consumes it.
     */
    private ContentSyncResponse syncResponse;


    private void doSyncModify() throws JSONException, IOException, BusinessException {
        setProgressStatus(ONGOING_DOACTION);
        long begin = System.currentTimeMillis();
        ContentSyncRequestBuilder builder = new ContentSyncRequestBuilder(this);
        ContentSyncRequest syncRequest = (ContentSyncRequest) builder.buildModifyRequest(checksumResponse, this);
        long buildSyncRequest = System.currentTimeMillis();
        LogUtil.d(TAG, "buildSyncModifyRequest, cost:" + (buildSyncRequest - begin));
        // When there is nothing to send, no request is made; an empty response with result 0 lets
        // handleResult run over no data.
        if (syncRequest.isEmpty()) {
            LogUtil.d(TAG, "生日提醒两端一致，不需要同步数据");
            syncResponse = new ContentSyncResponse();
            return;
        }
        byte[] requestSyncContent = syncRequest.toBytes();
        String responseSyncContent = postForText(CalendarSupportUtils.buildURIRoller("v3/syncmodify"), requestSyncContent, false);

        syncResponse = new ContentSyncResponse(responseSyncContent);
        if (syncResponse != null && syncResponse.getResult() == 0){
            //本地checksum改动数据，需要重新更新exText3中的值
            if (CalendarSupportTaskCache.UpdateEx3List.size() > 0) {
                SyncMetadataDao syncMetadataDao = new SyncMetadataDaoImpl();
                for (SyncMetadata calChecksum : CalendarSupportTaskCache.UpdateEx3List) {
                    syncMetadataDao.update(calChecksum);
                }
                LogUtil.d(TAG, "本地有变化数据在成功备份以后，数据库ex3字段已修改为当前crc");
            }

            //备份成功后，记录已上传的头像，用于更新本地的头像信息
            syncResponse.setUploadBirthPhotoList(syncRequest.getUploadBirthPhotoList());
            LogUtil.d(TAG, "responseSyncModify，cost：" + (System.currentTimeMillis() - buildSyncRequest));
        } else {
            if (NetWorkUtil.isServerReachable()) {
                result = -2;
                throw new BusinessException("syncModify response:" + responseSyncContent);
            } else {
                result = 699;
                throw new IOException("syncModify response:" + responseSyncContent);
            }
        }
    }

    /**
     * Null until handleResult completes; getParams and getChangeNumber both check for this.
     */
    private ContentTaskResult taskResult;

    private void handleResult() {
        setProgressStatus(ONGOING_HANDLERESULT);
        long begin = System.currentTimeMillis();
        ContentSyncResponseHandler handler = new ContentSyncResponseHandler(this);
        taskResult = handler.handleSyncResponse(syncResponse, this);
        LogUtil.d(TAG, "handleResult，cost：" + (System.currentTimeMillis() - begin));
    }

    @Override
    public Bundle getParams() {
        // Traffic figures are copied from the base bundle, but a new bundle is returned instead of
        // the base one.
        Bundle params = super.getParams();
        Bundle results = new Bundle();
        results.putInt("calendarSupportTaskResult", result);
        results.putInt("calendarSupportProgressState", getProgressStep());
        results.putLong("calendarSupportRealFlow", params.getLong("real_flow"));
        results.putLong("calendarSupportGzipFlow", params.getLong("gzip_flow"));
        // The counts are left out when handleResult never ran, for example after a phase threw.
        if (taskResult != null) {
            results.putInt("calendarSupportLeReminderAdd", taskResult.opLeReminderAdd);
            results.putInt("calendarSupportLeReminderUpdate", taskResult.opLeReminderUpdate);
            results.putInt("calendarSupportLeReminderDelete", taskResult.opLeReminderDelete);
            results.putInt("calendarSupportBirthdayAdd", taskResult.opBirthdayAdd);
            results.putInt("calendarSupportBirthdayUpdate", taskResult.opBirthdayUpdate);
            results.putInt("calendarSupportBirthdayDelete", taskResult.opBirthdayDelete);
            results.putInt("calendarSupportScheduleAdd", taskResult.opScheduleAdd);
            results.putInt("calendarSupportScheduleUpdate", taskResult.opScheduleUpdate);
            results.putInt("calendarSupportScheduleDelete", taskResult.opScheduleDelete);
        }

        return results;
    }

    @Override
    protected boolean isTrackEvent() {
        // False when init refused the sync, so no tracking event is sent.
        return bNeedToSync;
    }

    @Override
    protected String getDefaultTrackType() {
        // Falls back to a fixed default when the resolver supplied no track type.
        if (supportTrackType != null) {
            return supportTrackType;
        } else {
            return "V1_CALENDAR_SYNC_SUPPORT_DEFAULT_FINISH";
        }
    }

    @Override
    protected int getChangeNumber() {
        // Only birthday and reminder counts are summed; schedule counts are not included. Example:
        // 2 birthday adds plus 1 reminder delete gives 3.
        int changeNumber = 0;
        if (taskResult != null) {
            changeNumber = taskResult.opBirthdayAdd + taskResult.opBirthdayDelete + taskResult.opBirthdayUpdate + taskResult.opLeReminderAdd + taskResult.opLeReminderDelete + taskResult.opLeReminderUpdate;
        }
        return changeNumber;
    }
}
