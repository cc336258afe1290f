/*
 * Applies the server's answers to event backup and restore requests to local data and tallies them
 * into a TaskResult. Both handlers copy the response's result code and walk the entries only when
 * it is 0; otherwise the returned result carries just that code. Each entry updates the private id
 * store or the calendar and bumps a counter. The walk is told to stop once the parent task is
 * cancelled.
 */
package com.lenovo.leos.cloud.sync.calendar.task.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.sync.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.sync.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.sync.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.sync.calendar.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.sync.calendar.protocol.MainEventBackupResponse;
import com.lenovo.leos.cloud.sync.calendar.protocol.MainEventRestoreResponse;
import com.lenovo.leos.cloud.sync.calendar.task.cache.TaskCache;
import com.lenovo.leos.cloud.sync.calendar.task.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.sync.common.task.StepProgressListener;
import com.lenovo.leos.cloud.sync.common.task.Task;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskResult;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;

public class MainEventSyncResponseHandler implements SyncResponseHandler {

	private Context context;
	private CalendarDao dao;
	private Task superTask;
	private String currentUser;

	public MainEventSyncResponseHandler(Context context, Task superTask) {
		this.context = context;
		this.dao = new CalendarDaoImpl(this.context);
		this.superTask = superTask;
		this.currentUser = Utility.getUserName(this.context);
	}

	@Override
	public TaskResult handleBackupResponse(BaseCalendarProtocol response,
			StepProgressListener stepProgressListener) throws Exception {
		
		final TaskResult tr = new TaskResult();
		MainEventBackupResponse eventResponse = (MainEventBackupResponse)response;
		tr.result = eventResponse.getResult();
		if (tr.result == 0) {
			eventResponse.tranverseResponse(new MainEventBackupResponse.EventBackupVisitor() {

				@Override
				public boolean onVisit(Long cid, Long sid, String op) {
					// An add stores the new server id for the local id, and an update changes no
					// local state. Any other op string counts as a delete.
					if ("add".equals(op)) {
						tr.opAdd++;
						PrivateDBHelper.setEventSID(context, currentUser,cid, sid);
					} else if ("update".equals(op)) {
						tr.opUpdate++;
					} else {
						tr.opDelete++;
						// A delete entry carries a server id, so the local id is found through
						// TaskCache before its stored pair is removed.
						PrivateDBHelper.delEventSID(context, currentUser, TaskCache.getEventCid(sid));
					}
					return !superTask.isCancelled();
				}
			});
		}
		return tr;
	}

	@Override
	public TaskResult handleRestoreResponse(BaseCalendarProtocol response,
			StepProgressListener stepProgressListener) throws Exception {
		final TaskResult tr = new TaskResult();
		MainEventRestoreResponse mainEventResponse = (MainEventRestoreResponse) response;
		tr.result = mainEventResponse.getResult();
		if (tr.result == 0) {
			mainEventResponse.tranverseResponse(new MainEventRestoreResponse.EventRestoreVisitor() {
				
				@Override
				public boolean onVisit(Event event) {
					try {
						// A positive cached local id means the event already exists on the device
						// and is overwritten in place; a missing or non-positive id means the
						// event is inserted and its new row id is paired with its server id.
						Long cid = TaskCache.getEventCid(event.getSid());
						if (cid != null && cid > 0) {
							event.set_id(cid);
							dao.updateEvent(event);
							tr.opUpdate++;
						} else {
							Long _id = dao.insertEvent(event);
							PrivateDBHelper.setEventSID(context, currentUser, _id, event.getSid());
							tr.opAdd++;
						}
					} catch (Exception e) {
						// Failures are logged per event and the walk goes on; the failed event's
						// counter is not incremented because the increments come after the DAO
						// calls.
						ReaperUtil.traceThrowableLog("Calendar", e);
					}
					return !superTask.isCancelled();
				}
			});
		}
		return tr;
	}

}
