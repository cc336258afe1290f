/*
 * Turns the server's checksum comparison for the "partevent" node into a backup or restore
 * request. For backup, client-side additions are sent as full events and client-side changes as
 * modifications keyed by server sid. Client-side deletions are sent as deletes by sid, and
 * duplicates only record their cid-to-sid mapping. For restore, server additions and changes
 * become sids to fetch, duplicates are mapped, and server deletions are applied to the local
 * database at once. Each build resets the shared progress counters, loads the local events once,
 * then runs four traversals in a fixed order, and every visitor stops when the task is cancelled.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CommonRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.List;

import org.json.JSONException;

public class SubEventSyncRequestBuilder implements SyncRequestBuilder{
	private Context context;
	private CalendarDao dao;

	private Task superTask;
	private String currentUser;
	
	/**
	 * Shared by all four traversals of one build, so progress runs across them as a single count.
	 */
	private int total;
	private int cur;
	
	/**
	 * Loaded by each build method before any traversal; getEventById depends on it being set
	 * first.
	 */
	private List<Event> events;
	
	public SubEventSyncRequestBuilder(Context context, Task task) {
		this.context = ContextUtil.getContext();
		dao = new CalendarDaoImpl();
	    this.superTask = task;
	    currentUser = LSFUtil.getUserName();
	}
	
	/**
	 * Linear search through the loaded events; a null cid or no match returns null.
	 */
	private Event getEventById(Long cid){
		if(cid==null){
			return null;
		}
		for(Event event:events){
			if(cid.equals(event.get_id())){
				return event;
			}
		}
		
		return null;
	};

	@Override
	public BaseCalendarProtocol buildBackupRequest(
			EventChecksumResponse checksumReponse, StepProgressListener stepProgressListener) throws Exception {
		final SubEventBackupRequest backupRequest=new SubEventBackupRequest();
		
		int addSize = checksumReponse.getCAddSize("partevent");
		int dupSize = checksumReponse.getDupSize("partevent");
		
		// Each visited entry raises cur by one; for example, 2 adds, 1 diff, 0 deletes and 3 dups
		// give a total of 6, and the last report is 6/6.
		total = addSize +
				checksumReponse.getCDiffSize("partevent") +
				checksumReponse.getCDeleteSize("partevent") + dupSize;
		
		cur=0;
		
		// A single snapshot serves every cid lookup in the traversals below, instead of one query
		// per entry.
		events = dao.queryEvents();
		
		//cadd事件集合
		buildBackupCAddOperation(checksumReponse, stepProgressListener,
				backupRequest);
		
		// Duplicate mappings are written while the request is being built, not after the server
		// answers.
		buildBackupDupOperation(checksumReponse, stepProgressListener);
		
		//cdiff事件集合
		buildBackupCDiffOperation(checksumReponse, stepProgressListener,
				backupRequest);
		
		//cdelete事件集合
		buildBackupCDeleteOperation(checksumReponse, stepProgressListener,
				backupRequest);
		return backupRequest;
	}

	private void buildBackupCAddOperation(
			EventChecksumResponse checksumReponse,
			final StepProgressListener stepProgressListener,
			final SubEventBackupRequest backupRequest) {
		checksumReponse.tranverseCAdd("partevent", new EventChecksumResponse.ChecksumVisitor() {

            @Override
            public boolean onVisit(Long cid, Long sid) {
                // The cid from the response is used directly to find the local event.
                Event event = getEventById(cid);
                
                // A cid with no local event is skipped but still counts toward progress.
                if(event!=null){
                	try {
                		// A JSON failure on one event is printed and that event is left out;
                		// traversal continues.
                		backupRequest.addEvent(event);
					} catch (JSONException e) {
						e.printStackTrace();
					}
                }
                
                stepProgressListener.onStepProgress(++cur, total, null);
                return !superTask.isCancelled();
            }
        });
	}
	
	private void buildBackupDupOperation(
			EventChecksumResponse checksumReponse,
			final StepProgressListener stepProgressListener) {
		checksumReponse.tranverseDup("partevent", new EventChecksumResponse.ChecksumVisitor() {

            @Override
            public boolean onVisit(Long cid, Long sid) {
            	PrivateDBHelper.setEventSID(currentUser, cid, sid);
            	
                stepProgressListener.onStepProgress(++cur, total, null);
                return !superTask.isCancelled();
            }
        });
	}

	private void buildBackupCDiffOperation(
			EventChecksumResponse checksumReponse,
			final StepProgressListener stepProgressListener,
			final SubEventBackupRequest backupRequest) {
		checksumReponse.tranverseCDiff("partevent", new EventChecksumResponse.ChecksumVisitor() {

            @Override
            public boolean onVisit(Long cid, Long sid) {
            	// The local event is found through the TaskCache entry for the server sid, which
            	// the checksum build stores for positive sids.
            	Long _cid = TaskCache.getEventCid(sid);
                Event event = getEventById(_cid);
                
                if(event!=null){
                	 try {
                		 // The change is keyed by the server sid, so the server updates its
                		 // existing copy.
                		 backupRequest.modifyEvent(sid, event);
					 } catch (JSONException e) {
						 e.printStackTrace();
					 }
                }
                stepProgressListener.onStepProgress(++cur, total, null);
                return !superTask.isCancelled();
            }
        });
	}

	private void buildBackupCDeleteOperation(
			EventChecksumResponse checksumReponse,
			final StepProgressListener stepProgressListener,
			final SubEventBackupRequest backupRequest) {
		checksumReponse.tranverseCDelete("partevent", new EventChecksumResponse.ChecksumVisitor() {

            @Override
            public boolean onVisit(Long cid, Long sid) {
            	try {
            		// Only the sid is needed, and a failure is logged without stopping the
            		// traversal.
            		backupRequest.deleteEvent(sid);
				} catch (Exception e) {
					LogUtil.e(e);
				}
            	 stepProgressListener.onStepProgress(++cur, total, null);
            	return !superTask.isCancelled();
            }
        });
	}

	@Override
	public BaseCalendarProtocol buildRestoreRequest(
			final EventChecksumResponse restoreResponse,
			StepProgressListener stepProgressListener) throws Exception {
		final CommonRestoreRequest restoreRequest = new CommonRestoreRequest();
		
		//sadd，sdiff，sdelete得事件数量加上dup的事件数量，即为进度统计
		total = restoreResponse.getDupSize("partevent") +
				restoreResponse.getSDiffSize("partevent") +
				restoreResponse.getSDeleteSize("partevent") +
				restoreResponse.getSAddSize("partevent");
		
		//当前数量为0
		cur = 0;
		events = dao.queryEvents();
		
		//将该事件加入请求集合
		buildRestoreSAddOperation(restoreResponse, stepProgressListener,
				restoreRequest);
		
		// Duplicates only record their mapping, so they need nothing from the server.
		buildRestoreDupOperation(restoreResponse, stepProgressListener,
				restoreRequest);

		// 将该事件加入请求集合
		buildRestoreSDiffOperation(restoreResponse, stepProgressListener,
				restoreRequest);
		
		// 根据云端SID删除本地事件项
		buildRestoreSDeleteOperation(restoreResponse, stepProgressListener,
				restoreRequest);
		
		return restoreRequest;
	}
	
	private void buildRestoreDupOperation(
			EventChecksumResponse checksumReponse,
			final StepProgressListener stepProgressListener,
			final CommonRestoreRequest request) {
		checksumReponse.tranverseDup("partevent", new EventChecksumResponse.ChecksumVisitor() {

            @Override
            public boolean onVisit(Long cid, Long sid) {
            	// Same mapping step as for backup: the local cid is tied to the server sid for the
            	// current user.
            	PrivateDBHelper.setEventSID(currentUser, cid, sid);
            	
                stepProgressListener.onStepProgress(++cur, total, null);
                return !superTask.isCancelled();
            }
        });
	}

	private void buildRestoreSDiffOperation(
			EventChecksumResponse restoreResponse,
			final StepProgressListener stepProgressListener,
			final CommonRestoreRequest restoreRequest) {
		restoreResponse.tranverseSDiff("partevent", new EventChecksumResponse.ChecksumVisitor() {

            @Override
            public boolean onVisit(Long cid, Long sid) {
            	// Only the sid is requested; the changed event's content comes back in the
            	// server's answer to this request.
            	restoreRequest.addSID(sid);
                stepProgressListener.onStepProgress(++cur, total, null);
                return !superTask.isCancelled();
            }
        });
	}

	private void buildRestoreSDeleteOperation(
			EventChecksumResponse restoreResponse,
			final StepProgressListener stepProgressListener,
			final CommonRestoreRequest request) {
		restoreResponse.tranverseSDelete("partevent", new EventChecksumResponse.ChecksumVisitor() {

            @Override
            public boolean onVisit(Long cid, Long sid) {
            	// The deletion happens here, before any restore request is sent, and removes both
            	// the local event and its sid mapping.
            	Long _cid = TaskCache.getEventCid(sid);
    			dao.deleteEventById(_cid);
    			PrivateDBHelper.delEventSID(currentUser, _cid);
            	
                stepProgressListener.onStepProgress(++cur, total, null);
                return !superTask.isCancelled();
            }
        });
	}

	private void buildRestoreSAddOperation(
			EventChecksumResponse restoreResponse,
			final StepProgressListener stepProgressListener,
			final CommonRestoreRequest restoreRequest) {
		restoreResponse.tranverseSAdd("partevent", new EventChecksumResponse.ChecksumVisitor() {

            @Override
            public boolean onVisit(Long cid, Long sid) {
            	// New events are requested by sid just like changed ones, so the request itself
            	// does not mark which sids are new.
            	restoreRequest.addSID(sid);
                stepProgressListener.onStepProgress(++cur, total, null);
                return !superTask.isCancelled();
            }
        });
	}

}
