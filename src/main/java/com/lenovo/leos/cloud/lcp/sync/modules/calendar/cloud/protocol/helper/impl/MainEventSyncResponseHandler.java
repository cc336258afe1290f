/*
 * Applies the server's answer to a main-event backup or restore and tallies the result in a
 * TaskResult. For backup, each (cid, sid, operation) entry is counted as an add, update or delete,
 * and the per-user cid-to-sid mapping in PrivateDBHelper is kept in step. For restore, each server
 * event updates the local row that TaskCache maps its sid to, or is inserted and mapped when there
 * is no such row. TaskCache must already hold the sid-to-cid entries for this sync. Both visitors
 * return false once the shared task is cancelled, which ends the traversal early.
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
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskResult;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

public class MainEventSyncResponseHandler implements SyncResponseHandler{
	
	private static final String TAG = "LcpCalendarTask";
	private Context context = ContextUtil.getContext();
	private CalendarDao dao = new CalendarDaoImpl();
	private Task superTask;
	private String currentUser;
	
	public MainEventSyncResponseHandler(Context context, Task task) {
		this.superTask = task;
		// The user name is read once here, so every mapping this handler writes or removes is
		// filed under the user who was signed in when it was built.
		currentUser = LSFUtil.getUserName();
	}

	@Override
	public TaskResult handleBackupResponse(BaseCalendarProtocol response,
			StepProgressListener stepProgressListener) throws Exception {
		final TaskResult tr = new TaskResult();
		final MainEventBackupResponse backupResponse = (MainEventBackupResponse)response;
		
		// The server's code is copied before any traversal, so the caller sees it even when
		// nothing is visited.
		tr.result = backupResponse.getResult();
		
		// Only a result of 0 leads to traversal; any other code returns a TaskResult whose
		// counters are all zero.
		if(tr.result==0){
			backupResponse.tranverseResponse(new MainEventBackupResponse.EventBackupVisitor() {
				
				@Override
				public boolean onVisit(Long cid, Long sid, String operation) {
					if("add".equals(operation)){
						tr.opAdd++;
						PrivateDBHelper.setEventSID(currentUser, cid, sid);
						LogUtil.devDebug(TAG, "新增本地和云端的对应关系：cid="+cid+"-sid="+sid);
					}else if("update".equals(operation)){
						tr.opUpdate++;
						LogUtil.devDebug(TAG, "更新本地 :cid="+cid);
					}else{
						tr.opDelete++;
						// The mapping to remove is found by resolving the server sid through
						// TaskCache, not from the cid passed to the visitor.
						PrivateDBHelper.delEventSID(currentUser, TaskCache.getEventCid(sid));
						LogUtil.devDebug(TAG, "删除本地Event :cid="+cid);
					}
					// Entries left after a cancellation are neither applied nor counted.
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
		final MainEventRestoreResponse restoreResponse = (MainEventRestoreResponse)response;
		
		tr.result = restoreResponse.getResult();
		if(tr.result==0){
			
			restoreResponse.tranverseResponse(dao,new MainEventRestoreResponse.EventRestoreVisitor() {
				
				@Override
				public boolean onVisit(Event event) {
					try {
						//根据sid查找到cid
						Long cid = TaskCache.getEventCid(event.getSid());
						// A null cid, or one of 0 or less, means there is no known local row, so
						// the event is inserted instead.
						if(cid != null && cid > 0){// 如果找到该日程项，修改本地记录
							// Setting the id to the matched cid makes updateEvent overwrite that
							// local row instead of creating a new one.
							event.set_id(cid);
							dao.updateEvent(event);
							tr.opUpdate++;
							LogUtil.devDebug(TAG, "更新本地 :cid="+cid);
						}else{//本地不存在，直接进行插入
							Long newCid = dao.insertEvent(event);
							
							// The sid is mapped only for a non-negative new id; for example, -1
							// leaves the event unmapped, although opAdd is still counted.
							if(newCid >= 0){
								PrivateDBHelper.setEventSID(currentUser, newCid, event.getSid());
							}
							LogUtil.devDebug(TAG, "新增日程项 cid："+cid+"-sid:"+event.getSid());
							tr.opAdd++;
						}
					} catch (Exception e) {
						LogUtil.e(e);
						tr.result = 2;
					}
					return !superTask.isCancelled();
				}
			});
		}
		return tr;
	}

}
