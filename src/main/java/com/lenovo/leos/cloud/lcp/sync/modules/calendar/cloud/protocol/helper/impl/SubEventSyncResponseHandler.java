/*
 * Applies the server's replies to sub-event backup and restore requests to local state, and counts
 * adds, updates and deletes in a TaskResult. Both handlers walk the response with a visitor only
 * when its result code is 0. For backup, each acknowledged item adds or removes a per-user cid/sid
 * mapping through PrivateDBHelper, with TaskCache used to find the local cid. For restore, each
 * server event is updated or inserted through the calendar DAO, and new rows get a mapping. Every
 * visitor callback also reports whether the parent task has been cancelled.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskResult;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

public class SubEventSyncResponseHandler implements SyncResponseHandler {

	private Task superTask;
	private Context context;
	private CalendarDao dao;
	/**
	 * Captured once at construction; every mapping read or write in both handlers is keyed by this
	 * user name.
	 */
	private String currentUser;

	public SubEventSyncResponseHandler(Context context, Task superTask) {
		this.context = ContextUtil.getContext();
		this.dao = new CalendarDaoImpl();
		this.superTask = superTask;
		this.currentUser = LSFUtil.getUserName();
	}

	@Override
	public TaskResult handleBackupResponse(BaseCalendarProtocol protocolMessage,
			StepProgressListener stepProgressListener) throws Exception {
		// Final because the anonymous visitor increments its counters and may overwrite its
		// result.
		final TaskResult tr = new TaskResult();
		SubEventBackupResponse response = (SubEventBackupResponse) protocolMessage;
		tr.result = response.getResult();
		// A nonzero result code returns tr with all counters at zero and leaves the mappings
		// unchanged.
		if (tr.result == 0) {
			response.tranverseResponse(new MainEventBackupResponse.EventBackupVisitor() {
				public boolean onVisit(Long cid, Long sid, String operation) {
					// Any operation other than "add" or "update", including null, is counted as a
					// delete.
					if ("add".equals(operation)) {
						tr.opAdd++;
						// A newly added event has its server sid bound to its local cid for the
						// current user.
						PrivateDBHelper.setEventSID(currentUser, cid, sid);
					} else if ("update".equals(operation)) {
						tr.opUpdate++;
					} else {
						tr.opDelete++;
						// Delete replies carry only the sid, so the local cid is recovered through
						// TaskCache before its mapping is removed.
						PrivateDBHelper.delEventSID(currentUser,
								TaskCache.getEventCid(sid));
					}
					// Returns false once the parent task is cancelled and true otherwise.
					return !superTask.isCancelled();
				}
			});
		}
		return tr;
	}

	@Override
	public TaskResult handleRestoreResponse(
			BaseCalendarProtocol bCalendarProtocol,
			StepProgressListener stepProgressListener) throws Exception {
		final TaskResult tr = new TaskResult();
		SubEventRestoreResponse response = (SubEventRestoreResponse) bCalendarProtocol;
		tr.result = response.getResult();
		if (tr.result == 0) {
			response.tranverseResponse(new MainEventRestoreResponse.EventRestoreVisitor() {

				@Override
				public boolean onVisit(Event event) {
					try {
						// A positive cached cid means the event already exists locally and is
						// updated in place. For example, sid mapped to cid 42 leads to set_id(42)
						// and an update, while a null or 0 cid leads to an insert.
						Long cid = TaskCache.getEventCid(event.getSid());
						boolean existedCid = cid != null && cid > 0;
						if (existedCid) { // update
							event.set_id(cid);
							dao.updateEvent(event);
							tr.opUpdate++;
						} else {
							cid = dao.insertEvent(event);
							// Only a non-negative id from the insert gets a mapping, but the add
							// is counted either way.
							if (cid >= 0) {
								PrivateDBHelper.setEventSID(currentUser, cid,
										event.getSid());
							}
							tr.opAdd++;
						}
					} catch (Exception ex) {
						LogUtil.d("SubEventSyncResponseHandler",
								ex.getMessage());
						// One failing event marks the whole result as 2 without stopping the
						// traversal, so later events are still written and counted.
						tr.result = 2;
					}
					return !superTask.isCancelled();
				}
			});
		}

		return tr;
	}

}
