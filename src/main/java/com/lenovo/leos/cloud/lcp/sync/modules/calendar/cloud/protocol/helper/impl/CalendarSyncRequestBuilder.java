/*
 * Turns a checksum comparison response into the calendar part of a backup or a restore. Backup
 * walks the c_add, dup, c_diff and c_delete lists: local-only and changed calendars go into a
 * CalendarBackupRequest, dup pairs get their server id saved in the private DB, and c_delete
 * server ids are queued as deletes. Restore walks s_add, dup, s_diff and s_delete: new and changed
 * server ids go into a CommonRestoreRequest, and calendars deleted on the server are deleted
 * locally at once. The fields total and cur give one continuous progress count across all
 * visitors, and both build methods reset them, so one instance must not run two builds at the same
 * time.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CommonRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.List;

import org.json.JSONException;

public class CalendarSyncRequestBuilder implements SyncRequestBuilder {
	private Context context = null;
	/**
	 * The number of checksum entries the current build will visit; progress is reported as cur out
	 * of this total.
	 */
	private int total;
	/**
	 * The next progress index. It advances after every visited entry in every phase of the current
	 * build.
	 */
	private int cur;
	
	private CalendarDao dao;
	private Task superTask;
	/**
	 * Read once, at construction; every private DB SID write and delete made by this instance uses
	 * this user name.
	 */
	private String currentUser;
	
	public CalendarSyncRequestBuilder(Task superTask) {
		this.context = ContextUtil.getContext();
		// The assert is checked only when assertions are enabled in the runtime.
		assert context != null;
		
		this.dao = new CalendarDaoImpl();
		this.superTask = superTask;
		this.currentUser = LSFUtil.getUserName();
	}
	
	
	/**
	 * Local calendars are queued as add, modify or delete operations according to the checksum comparison.
	 */
	@Override
	public BaseCalendarProtocol buildBackupRequest(final EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener) 
			throws Exception {
		CalendarBackupRequest backupRequest = new CalendarBackupRequest();
		// A one-element array lets the anonymous visitor raise the count, since it may only
		// capture effectively final locals.
		final int[] count = {0};
		EventChecksumResponse.ChecksumVisitor counter = new EventChecksumResponse.ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				count[0]++;
				return true;
			}
		};
		// Counting first fixes the total before any phase reports progress. For example, 2 c_add,
		// 1 dup, 3 c_diff and 0 c_delete entries give a total of 6, with reports 0 through 5.
		checksumResp.tranverseCAdd(CalendarProtocol.KEY_MOD_CALENDAR, counter);
		checksumResp.tranverseDup(CalendarProtocol.KEY_MOD_CALENDAR, counter);
		checksumResp.tranverseCDiff(CalendarProtocol.KEY_MOD_CALENDAR, counter);
		checksumResp.tranverseCDelete(CalendarProtocol.KEY_MOD_CALENDAR, counter);
		total = count[0];
		cur = 0;
		
		//c_add
		buildBackupCAddOperation(checksumResp, stepProgressListener, backupRequest);
		//dup
		buildBackupDupOperation(checksumResp, stepProgressListener);
		//c_diff
		buildBackupCDiffOperation(checksumResp, stepProgressListener, backupRequest);
		//c_delete
		buildBackupCDeleteOperation(checksumResp, stepProgressListener, backupRequest);
		// All four phases have run by this point even after a cancel, since cancellation is only
		// signalled through the visitors' return values.
		return backupRequest;
	}
	
	/**
	 * 把只存在于本地的日历的调动填写到备份请求中
	 * @param checksumResp
	 * @param stepProgressListener
	 * @param backupRequest
	 */
	private void buildBackupCAddOperation(EventChecksumResponse checksumResp, 
			final StepProgressListener stepProgressListener, final CalendarBackupRequest backupRequest) {
		// The local calendar list is read once and searched linearly for each c_add entry by local
		// id. When the id matches no calendar, nothing is added, but progress still advances.
		final List<Calendar> calendars = dao.queryCalendars();
		
		checksumResp.tranverseCAdd(CalendarProtocol.KEY_MOD_CALENDAR, 
				new EventChecksumResponse.ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				Calendar calendar = null;
				for (Calendar c : calendars) {
					// The loop does not stop at a match, so if ids repeat, the last matching
					// calendar is used.
					if (cid != null && cid.equals(c.get_id())) {
						calendar = c;
					}
				}
				if (calendar != null) {
					try {
						backupRequest.addCalendar(calendar);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				stepProgressListener.onStepProgress(cur++, total, null);
				// Returns false once the task has been cancelled.
				return !superTask.isCancelled();
			}
		});
	}
	
	/**
	 * 给还存在于本地私有DB中的日历设置SID
	 * @param checksumResp
	 * @param stepProgressListener
	 */
	private void buildBackupDupOperation(EventChecksumResponse checksumResp,
			final StepProgressListener stepProgressListener) {
		checksumResp.tranverseDup(CalendarProtocol.KEY_MOD_CALENDAR, 
				new EventChecksumResponse.ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				// Dup entries add nothing to the backup request; they only record the server id
				// against the local id in the private DB for the current user.
				PrivateDBHelper.setCalendarSID(currentUser, cid, sid);
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}
	
	/**
	 * 把本地与服务器端存在差异的日历的内容填写到备份请求中
	 * @param checksumResp
	 * @param stepProgressListener
	 * @param backupRequest
	 */
	private void buildBackupCDiffOperation(EventChecksumResponse checksumResp, 
			final StepProgressListener stepProgressListener, final CalendarBackupRequest backupRequest) {
		checksumResp.tranverseCDiff(CalendarProtocol.KEY_MOD_CALENDAR, 
				new EventChecksumResponse.ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				// The local calendar is found through the server-id-to-local-id pairs that
				// CalendarChecksumBuilder put in TaskCache, so this phase relies on that checksum
				// having been built first. If no calendar is found, no update entry is queued.
				Calendar calendar = dao.queryCalendarById(TaskCache.getCalendarCid(sid));
				if (calendar != null) {
					try {
						backupRequest.modifyCalendar(sid, calendar);
					} catch (JSONException e) {
						e.printStackTrace();    
					}
				}
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}
	
	/**
	 * 给本地已经删除的日历添加删除状态到备份请求中
	 * @param checksumResp
	 * @param stepProgressListener
	 * @param backupRequest
	 */
	private void buildBackupCDeleteOperation(EventChecksumResponse checksumResp, 
			final StepProgressListener stepProgressListener, final CalendarBackupRequest backupRequest) {
		checksumResp.tranverseCDelete(CalendarProtocol.KEY_MOD_CALENDAR, 
				new EventChecksumResponse.ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				try {
					// deleteCalendar skips a null sid, and any exception here is printed while
					// progress still advances.
					backupRequest.deleteCalendar(sid);
				} catch (Exception e) {
					e.printStackTrace();
				}
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}
	
	@Override
	public BaseCalendarProtocol buildRestoreRequest(EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener) 
			throws Exception {
		
		final CommonRestoreRequest restoreRequest = new CommonRestoreRequest();
		
		/*
		 * step progress reporting.
		 */
		int sAddSize = checksumResp.getSAddSize(CalendarProtocol.KEY_MOD_CALENDAR);
		int dupSize = checksumResp.getDupSize(CalendarProtocol.KEY_MOD_CALENDAR);
		int sDiffSize = checksumResp.getSDiffSize(CalendarProtocol.KEY_MOD_CALENDAR);
		int sDelSize = checksumResp.getSDeleteSize(CalendarProtocol.KEY_MOD_CALENDAR);
		total = sAddSize + dupSize + sDiffSize + sDelSize;
		cur = 0;
		
	    //s_add
		buildRestoreSAddOperation(checksumResp, stepProgressListener, restoreRequest);
		//dup
		buildRestoreDupOperation(checksumResp, stepProgressListener);
		//s_diff
		buildRestoreSDiffOperation(checksumResp, stepProgressListener, restoreRequest);
		//s_delete
		buildRestoreSDeleteOperation(checksumResp, stepProgressListener);
					
		return restoreRequest;
	}
	
	/**
	 * 给还存在于本地私有DB中的日历设置SID
	 * @param checksumResp
	 * @param stepProgressListener
	 */
	private void buildRestoreDupOperation(final EventChecksumResponse checksumResp, 
			final StepProgressListener stepProgressListener) {
		checksumResp.tranverseDup(CalendarProtocol.KEY_MOD_CALENDAR, 
				new EventChecksumResponse.ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				// As in the backup dup phase, only the private DB is updated and nothing is added
				// to the restore request.
				PrivateDBHelper.setCalendarSID(currentUser, cid, sid);
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}
	
	/**
	 * 把本地与服务器端存在差异的日历的ID填写到恢复请求中
	 * @param checksumResp
	 * @param stepProgressListener
	 * @param restoreRequest
	 */
	private void buildRestoreSDiffOperation(EventChecksumResponse checksumResp, 
			final StepProgressListener stepProgressListener, final CommonRestoreRequest restoreRequest) {
		checksumResp.tranverseSDiff(CalendarProtocol.KEY_MOD_CALENDAR, 
				new EventChecksumResponse.ChecksumVisitor(){
			@Override
			public boolean onVisit(Long cid, Long sid) {
				// Changed calendars are requested again by server id, the same way as server-only
				// ones in the s_add phase.
				restoreRequest.addSID(sid);
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}
	
	/**
	 * 从本地删除服务器端已经删除的日历
	 * @param checksumResp
	 * @param stepProgressListener
	 */
	private void buildRestoreSDeleteOperation(EventChecksumResponse checksumResp, 
			final StepProgressListener stepProgressListener) {
		checksumResp.tranverseSDelete(CalendarProtocol.KEY_MOD_CALENDAR, 
				new EventChecksumResponse.ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				// Unlike the other restore phases, this one changes local data while the request
				// is being built. The calendar is deleted through the DAO and its SID record is
				// removed from the private DB, both by the local id looked up in TaskCache.
				Long calendarCid = TaskCache.getCalendarCid(sid);
				dao.deleteCalendarById(calendarCid);
				PrivateDBHelper.delCalendarSID(currentUser, calendarCid);
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}
	
	/**
	 * 把只存在于服务器端的日历的ID填写到恢复请求中
	 * @param checksumResp
	 * @param stepProgressListener
	 * @param restoreRequest
	 */
	private void buildRestoreSAddOperation(EventChecksumResponse checksumResp, 
			final StepProgressListener stepProgressListener, final CommonRestoreRequest restoreRequest) {
		checksumResp.tranverseSAdd(CalendarProtocol.KEY_MOD_CALENDAR, 
				new EventChecksumResponse.ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				// Only the server id is queued; CalendarRestoreResponse later reads sid, name and
				// type back from the response data.
				restoreRequest.addSID(sid);
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}
}
