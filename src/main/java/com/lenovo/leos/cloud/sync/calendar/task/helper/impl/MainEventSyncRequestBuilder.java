/*
 * Builds the event part of backup and restore requests from the server's checksum comparison. Each
 * build method resets the shared progress counters, loads the local events into a field, and then
 * runs one pass per checksum category in a fixed order. Each pass visits that category's ids and
 * either records an operation on the request or changes local data. It then reports progress and
 * asks the visitor to stop once the parent task is cancelled. Backup also finds events deleted on
 * the device by checking the stored id pairs against the current event list.
 */
package com.lenovo.leos.cloud.sync.calendar.task.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.sync.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.sync.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.sync.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.sync.calendar.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.sync.calendar.protocol.CommonRestoreRequest;
import com.lenovo.leos.cloud.sync.calendar.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.sync.calendar.protocol.MainEventBackupRequest;
import com.lenovo.leos.cloud.sync.calendar.task.cache.TaskCache;
import com.lenovo.leos.cloud.sync.calendar.task.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.sync.common.task.StepProgressListener;
import com.lenovo.leos.cloud.sync.common.task.Task;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainEventSyncRequestBuilder implements SyncRequestBuilder {
	
	private Context context;
	private CalendarDao dao;
	private Task superTask;
	private String currentUser;
	/**
	 * Local events loaded by each build method; getEventById searches this list, so it must be set
	 * before any pass that looks events up.
	 */
	private List<Event> events;
	
	/**
	 * Shared progress counters: total is the sum of the category sizes for the current build, and
	 * cur counts visited ids across every pass of that build.
	 */
	private int total ;
	private int cur ;

	public MainEventSyncRequestBuilder(Context context, Task superTask) {
		this.context = context;
		this.dao = new CalendarDaoImpl(this.context);
		this.superTask = superTask;
		this.currentUser = Utility.getUserName(this.context);
	}
	
	/**
	 * Linear scan of the loaded events by local id; a null id or an id with no matching event
	 * gives null, which the passes treat as nothing to send.
	 */
	private Event getEventById(Long cid) {
		if (cid!=null) {
			for (Event event: events) {
				if (cid.equals(event.get_id())) {
					return event;
				}
			}
		}
		return null;
	}
	
	@Override
	public BaseCalendarProtocol buildBackupRequest(
			EventChecksumResponse checksumResp,
			StepProgressListener stepProgressListener) throws Exception {
		
		final MainEventBackupRequest backupRequest = new MainEventBackupRequest();
		int cAddSize = checksumResp.getCAddSize("event");
		int dupSize = checksumResp.getDupSize("event");
		int diffSize = checksumResp.getDiffSize("event");
		int sDelSize = checksumResp.getSDeleteSize("event");
		// Example: 3 client adds, 2 dups, 1 diff and 0 server deletes give total 6; since cur++
		// passes the old value, progress is reported as 0 through 5.
		total = cAddSize + diffSize + sDelSize + dupSize;
		cur = 0;
		// Loaded before the passes because the add, diff and server-delete passes look events up
		// in this list.
		events = dao.queryEvents();
		// Cancellation only changes what each visitor returns. All passes are still called,
		// so later passes can still add operations.
		this.buildBackupCAddOperation(checksumResp, stepProgressListener, backupRequest);
		this.buildBackupDupOperation(checksumResp, stepProgressListener);
		this.buildBackupDiffOperation(checksumResp, stepProgressListener, backupRequest);
		this.buildBackupSDeleteOperation(checksumResp, stepProgressListener, backupRequest);
		// Runs last and takes no listener, so it neither reads the checksum response nor advances
		// progress.
		this.buildBackupCDeleteOperation(backupRequest);
		return backupRequest;
	}
	
	//for event add
	private void buildBackupCAddOperation(EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener, final MainEventBackupRequest backupRequest) {
		// Client-added ids are local ids, so the event is found directly; an id with no loaded
		// event is skipped but still counted toward progress.
		checksumResp.tranverseCAdd("event", new EventChecksumResponse.ChecksumVisitor(){
			@Override
			public boolean onVisit(Long cid, Long osSid) {
				Event event = getEventById(cid);
				if (event != null) {
					backupRequest.addEvent(event);
				}
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}
	
	//for event dup
	private void buildBackupDupOperation(EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener) {
		checksumResp.tranverseDup("event", new EventChecksumResponse.ChecksumVisitor(){
			@Override
			public boolean onVisit(Long cid, Long osSid) {
				// Duplicates add nothing to the request; only the local id to server id pair is
				// recorded in the private store.
				PrivateDBHelper.setEventSID(context, currentUser, cid, osSid);
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}
	
	//for event diff
	private void buildBackupDiffOperation(EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener, final MainEventBackupRequest backupRequest) {
		checksumResp.tranverseDiff("event", new EventChecksumResponse.ChecksumVisitor(){
			@Override
			public boolean onVisit(Long cid, Long osSid) {
				// Diff entries arrive by server id and are turned into a local id through
				// TaskCache, which SubEventChecksumBuilder fills while building the checksum
				// request; if no event matches, nothing is modified.
				Event event = getEventById(TaskCache.getEventCid(osSid));
				if (event != null) {
					backupRequest.modifyEvent(osSid, event);
				}
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}
	
	//for event sdelete
	private void buildBackupSDeleteOperation(EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener, final MainEventBackupRequest backupRequest) {
		checksumResp.tranverseSDelete("event", new EventChecksumResponse.ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long osSid) {
				// A server-deleted entry whose local event still exists is sent again with
				// addEvent, as a new event rather than a modification.
				Event event = getEventById(TaskCache.getEventCid(osSid));
				if (event != null) {
					backupRequest.addEvent(event);
				}
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}
	
	private void buildBackupCDeleteOperation(MainEventBackupRequest backupRequest) {
		//add client deleted item to json, make server to delete   
		Map<Long, Long> cdata = new HashMap<Long, Long>(PrivateDBHelper.getEventData(context,Utility.getUserName(context)));
		// Queried again rather than reusing the events field; a null or empty result removes
		// nothing, so every stored server id is sent for deletion.
		List<Event> eventList = dao.queryEvents();
		if (eventList != null && eventList.size() > 0) {
			for (Event event: eventList) {
				cdata.remove(event.get_id());
			}
		}
		
		// Example: stored {5=900, 7=901} with local events 5 and 8 leaves {7=901}, so only server
		// id 901 is deleted.
		Collection<Long> sidList = cdata.values();
		for (Long sid: sidList) {
			backupRequest.deleteEvent(sid);
		}
	}

	@Override
	public BaseCalendarProtocol buildRestoreRequest(
			EventChecksumResponse checksumResp,
			StepProgressListener stepProgressListener) throws Exception {
		
		final CommonRestoreRequest restoreRequest = new CommonRestoreRequest();
		int dupSize = checksumResp.getDupSize("event");
		int diffSize = checksumResp.getDiffSize("event");
		int sDelSize = checksumResp.getSDeleteSize("event");
		int sAddSize = checksumResp.getSAddSize("event");
		// Restore counts server adds in place of client adds; the same progress counters are reset
		// and reused.
		total = dupSize + diffSize + sDelSize + sAddSize;
		cur = 0;
		events = dao.queryEvents();
		this.buildRestoreDupOperation(checksumResp, stepProgressListener, restoreRequest);
		this.buildRestoreDiffOperation(checksumResp, stepProgressListener, restoreRequest);
		this.buildRestoreSDeleteOperation(checksumResp, stepProgressListener, restoreRequest);
		this.buildRestoreSAddOperation(checksumResp, stepProgressListener, restoreRequest);
		return restoreRequest;
	}
	
	private void buildRestoreDupOperation(EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener, final CommonRestoreRequest restoreRequest) {
		checksumResp.tranverseDup("event", new EventChecksumResponse.ChecksumVisitor(){
			@Override
			public boolean onVisit(Long cid, Long osSid) {
				// Same id recording as the backup dup pass; duplicates need nothing fetched from
				// the server.
				PrivateDBHelper.setEventSID(context, currentUser, cid, osSid);
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}
	
	private void buildRestoreDiffOperation(EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener, final CommonRestoreRequest restoreRequest) {
		checksumResp.tranverseDiff("event", new EventChecksumResponse.ChecksumVisitor(){
			@Override
			public boolean onVisit(Long cid, Long osSid) {
				// Changed events are requested by server id and applied locally only when the
				// restore response is handled.
				restoreRequest.addSID(osSid);
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}
	
	private void buildRestoreSDeleteOperation(EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener, final CommonRestoreRequest restoreRequest) {
		checksumResp.tranverseSDelete("event", new EventChecksumResponse.ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long osSid) {
				//delete local item directly
				Long eventCid = TaskCache.getEventCid(osSid);
				// The local event and its stored id pair are both removed here, while the request
				// is still being built and before any server response; nothing is added to the
				// request.
				dao.deleteEventById(eventCid);
				PrivateDBHelper.delEventSID(context, currentUser, eventCid);
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}
	
	private void buildRestoreSAddOperation(EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener, final CommonRestoreRequest restoreRequest) {
		checksumResp.tranverseSAdd("event", new EventChecksumResponse.ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long osSid) {
				// Server-only events are requested by server id, the same way as diffs.
				restoreRequest.addSID(osSid);
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}

}
