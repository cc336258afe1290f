/*
 * Runs a calendar backup as three steps whose types chain: the checksum response feeds doAction,
 * and the backup response feeds handleResult, which yields a TaskResult. doCheckSum sends the
 * local checksums to the checksum service. doAction builds a backup request from the server's
 * reply and uploads it. handleResult hands the upload reply to CalendarSyncResponseHandler. The
 * steps report status values 2001 through 2005 to the sub-task listener in that order. In each
 * step an IOException passes through unchanged, while any other exception is wrapped in a
 * BusinessException, so callers can tell I/O failures apart from other failures.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.CalendarChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.CalendarSyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.CalendarSyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.BaseStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.listener.SubTaskStepListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.utils.CalendarUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskResult;

import java.io.IOException;

public class CalendarBackupStep extends BaseStep<EventChecksumResponse, CalendarBackupResponse, TaskResult> {

    public CalendarBackupStep(Task task, String lsf, SubTaskStepListener subTaskStepListener) {
        super(task, lsf, subTaskStepListener);
    }

    @Override
    public EventChecksumResponse doCheckSum() throws BusinessException, IOException {
        try {
            subListener.setCurrentStauts(2001);
            // The sub-task listener is passed along to the checksum builder.
            EventChecksumRequest checksumRequest = new CalendarChecksumBuilder().buildChecksumRequest(subListener);

            subListener.setCurrentStauts(2002);
            BizURIRoller roller = CalendarUtil.buildURIRoller("v3/checksum.action");
            String json = postForText(roller, checksumRequest.toBytes(), true);
            return new EventChecksumResponse(json);
        } catch (IOException e) {
            throw e;
        }catch (Exception e) {
            throw new BusinessException(e);
        }
    }

    @Override
    public CalendarBackupResponse doAction(EventChecksumResponse response) throws BusinessException, IOException {
        subListener.setCurrentStauts(2003);

        // The request builder gets the task, and the response is consulted to decide what goes
        // into the backup request.
        SyncRequestBuilder requestBuilder = new CalendarSyncRequestBuilder(task);
        try {
            CalendarBackupRequest backupRequest = (CalendarBackupRequest) requestBuilder.buildBackupRequest(response, subListener);
            
            CalendarBackupResponse backupResponse = null;

            // When the request holds nothing to back up, nothing is posted and null is returned,
            // so handleResult then receives a null response.
            if ( backupRequest.getBackupReqSize() > 0 ) {
                subListener.setCurrentStauts(2004);
                BizURIRoller roller = CalendarUtil.buildURIRoller("v1/calendarbackup.action");
                String json = postForText(roller, backupRequest.toBytes(), true);
                backupResponse = new CalendarBackupResponse(json);
            }
            return backupResponse;
        } catch (IOException e) {
            throw e;
        }catch (Exception e) {
            throw new BusinessException(e);
        }
    }

    @Override
    public TaskResult handleResult(CalendarBackupResponse response) throws BusinessException, IOException {
        subListener.setCurrentStauts(2005);

        try {
            // A new handler is created for each call, so it reads the current user name at this
            // point.
            SyncResponseHandler respHandler = new CalendarSyncResponseHandler(context, task);
            return respHandler.handleBackupResponse(response, subListener);
        } catch (IOException e) {
            throw e;
        }catch (Exception e) {
            throw new BusinessException(e);
        }
    }
}
