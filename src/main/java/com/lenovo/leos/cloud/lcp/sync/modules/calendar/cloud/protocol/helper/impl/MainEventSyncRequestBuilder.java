/*
 * Turns the server's checksum comparison into the next sync request, for either a backup or a
 * restore. Each build method sizes the progress range from the counts of the sets it walks and
 * loads all local events into the events field. It then walks the response's sets in a fixed order
 * through visitors that share the counters, the private sid store and the request. A backup sends
 * added events in full, changed events under their sid, and deletions by sid. A restore queues
 * sids to fetch and applies server deletions locally. Each visitor returns false once the parent
 * task is cancelled.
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
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.List;

import org.json.JSONException;

public class MainEventSyncRequestBuilder implements SyncRequestBuilder {
	private CalendarDao dao = new CalendarDaoImpl();
	private Context context = ContextUtil.getContext();
	private Task superTask;

	/**
	 * Snapshot of local events, reloaded at the start of each build method and searched by
	 * getEventById.
	 */
	private List<Event> events;
	private int total;
	private int cur;
	private String currentUser;

	/**
	 * The user name is read once here and keys every sid link written or removed by the visitors.
	 */
	public MainEventSyncRequestBuilder(Context context, Task superTask) {
		this.superTask = superTask;
		currentUser = LSFUtil.getUserName();
	}

	@Override
	public BaseCalendarProtocol buildBackupRequest(
			EventChecksumResponse checksumResponse,
			StepProgressListener progressListener) throws Exception {

		final MainEventBackupRequest backupRequest = new MainEventBackupRequest();

		// 遍历checksumResponse的结果集
		int cAddSize = checksumResponse.getCAddSize("event");
		int cDupSize = checksumResponse.getDupSize("event");
		int cDiffSize = checksumResponse.getCDiffSize("event");
		int cDelSize = checksumResponse.getCDeleteSize("event");
		// total spans all four walks, so cur climbs across them. For example, 3 adds, 1 dup, 2
		// diffs and 0 deletes give a total of 6, and cur runs from 0 to 5.
		total = cAddSize + cDelSize + cDiffSize + cDupSize;
		cur = 0;

		// 从数据库查询日程
		events = dao.queryEvents();

		// 遍历cAdd集合
		buildBackupCAddOperation(checksumResponse, progressListener, backupRequest);

		// 遍历Dup集合
		buildBackupDupOperation(checksumResponse, progressListener);

		// 遍历cDiff集合
		buildBackupCDiffOperation(checksumResponse, progressListener, backupRequest);

		// 遍历cDelete集合
		buildBackupCDeleteOperation(checksumResponse, progressListener, backupRequest);

		return backupRequest;
	}

	private void buildBackupCAddOperation(EventChecksumResponse checksumResponse,
			final StepProgressListener progressListener, final MainEventBackupRequest backupRequest) {
		checksumResponse.tranverseCAdd("event",
				new EventChecksumResponse.ChecksumVisitor() {
					@Override
					public boolean onVisit(Long cid, Long sid) {
						// add日程到backupRequest
						Event e = getEventById(cid);
						// A cid with no matching local event adds nothing to the request but still
						// counts toward progress.
						if (e != null) {
							try {
								backupRequest.addEvent(e);
							} catch (JSONException e1) {
								// A JSON failure for one event is printed and the walk continues.
								e1.printStackTrace();
							}
						}
						progressListener.onStepProgress(cur++, total, null);
						// Returning false asks the traversal to stop. The remaining walks are
						// still started, and the counters keep their values.
						return !superTask.isCancelled();
					}
				});
	}

	private void buildBackupDupOperation(EventChecksumResponse checksumResponse,
			final StepProgressListener progressListener) {
		checksumResponse.tranverseDup("event",
				new EventChecksumResponse.ChecksumVisitor() {
					@Override
					public boolean onVisit(Long cid, Long sid) {
						// For dup entries only the local cid-to-sid link is recorded, and nothing
						// is added to the request.
						PrivateDBHelper.setEventSID(currentUser, cid, sid);
						progressListener.onStepProgress(cur++, total, null);
						return !superTask.isCancelled();
					}
				});
	}

	private void buildBackupCDiffOperation(
			EventChecksumResponse checksumResponse,
			final StepProgressListener progressListener,
			final MainEventBackupRequest backupRequest) {
		checksumResponse.tranverseCDiff("event",
				new EventChecksumResponse.ChecksumVisitor() {
					@Override
					public boolean onVisit(Long cid, Long sid) {
						// The local event is found through the sid-to-cid mapping that TaskCache
						// filled during the checksum build, not through the cid argument.
						Event e = getEventById(TaskCache.getEventCid(sid));
						if (e != null) {
							try {
								backupRequest.modifyEvent(sid, e);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
						progressListener.onStepProgress(cur++, total, null);
						return !superTask.isCancelled();
					}
				});
	}

	private void buildBackupCDeleteOperation(EventChecksumResponse checksumResponse,
			final StepProgressListener progressListener,
			final MainEventBackupRequest backupRequest) {
		checksumResponse.tranverseCDelete("event",
				new EventChecksumResponse.ChecksumVisitor() {
					@Override
					public boolean onVisit(Long cid, Long sid) {
						try {
							// A local deletion is sent as a delete by sid. Any error is logged and
							// the walk goes on.
							backupRequest.deleteEvent(sid);
						} catch (Exception e) {
							LogUtil.e(e);
						}
						progressListener.onStepProgress(cur++, total, null);
						return !superTask.isCancelled();
					}
				});
	}

	@Override
	public BaseCalendarProtocol buildRestoreRequest(EventChecksumResponse checksumResponse,
			StepProgressListener progressListener) throws Exception {
		final CommonRestoreRequest restoreRequest = new CommonRestoreRequest();

		// 遍历checksumResponse的结果集
		int sAddSize = checksumResponse.getSAddSize("event");
		int sDupSize = checksumResponse.getDupSize("event");
		int sDiffSize = checksumResponse.getSDiffSize("event");
		int sDelSize = checksumResponse.getSDeleteSize("event");

		// The walks run dup, server diff, server delete, then server add. Because diff and add
		// both only append sids, changed sids come before new ones in the request.
		total = sAddSize + sDelSize + sDiffSize + sDupSize;
		cur = 0;

		events = dao.queryEvents();

		// 遍历Dup集合
		buildRestoreDupOperation(checksumResponse, progressListener);

		// 遍历sDiff集合
		buildRestoreDiffOperation(checksumResponse, progressListener, restoreRequest);

		// 遍历sDelete集合
		buildRestoreSDeleteOperation(checksumResponse, progressListener);

		// 遍历sAdd集合
		buildRestoreSAddOperation(checksumResponse, progressListener, restoreRequest);

		return restoreRequest;
	}

	private void buildRestoreDupOperation(
			EventChecksumResponse checksumResponse,
			final StepProgressListener progressListener) {
		checksumResponse.tranverseDup("event",
				new EventChecksumResponse.ChecksumVisitor() {
					@Override
					public boolean onVisit(Long cid, Long sid) {
						// As in a backup, a dup only records the cid-to-sid link for the current
						// user.
						PrivateDBHelper.setEventSID(currentUser, cid, sid);
						progressListener.onStepProgress(cur++, total, null);
						return !superTask.isCancelled();
					}
				});
	}

	/**
	 * Changed server events are not applied locally here; only their sid is added to the restore
	 * request.
	 */
	private void buildRestoreDiffOperation(
			EventChecksumResponse checksumResponse,
			final StepProgressListener progressListener,
			final CommonRestoreRequest restoreRequest) {
		checksumResponse.tranverseSDiff("event",
				new EventChecksumResponse.ChecksumVisitor() {
					@Override
					public boolean onVisit(Long cid, Long sid) {
						// add sid到CommonRestoreRequest
						restoreRequest.addSID(sid);
						progressListener.onStepProgress(cur++, total, null);
						return !superTask.isCancelled();
					}
				});
	}

	private void buildRestoreSDeleteOperation(EventChecksumResponse checksumResponse,
			final StepProgressListener progressListener) {
		checksumResponse.tranverseSDelete("event",
				new EventChecksumResponse.ChecksumVisitor() {
					@Override
					public boolean onVisit(Long cid, Long sid) {
						// 从数据库删除本地数据
						Long eventCid = TaskCache.getEventCid(sid);
						// Deletes the local event cached for this sid and then drops its sid link.
						// Both steps use the cached cid, not the cid argument.
						dao.deleteEventById(eventCid);
						PrivateDBHelper.delEventSID(currentUser, eventCid);
						progressListener.onStepProgress(cur++, total, null);
						return !superTask.isCancelled();
					}
				});
	}

	private void buildRestoreSAddOperation(
			EventChecksumResponse checksumResponse,
			final StepProgressListener progressListener,
			final CommonRestoreRequest restoreRequest) {
		checksumResponse.tranverseSAdd("event",
				new EventChecksumResponse.ChecksumVisitor() {
					@Override
					public boolean onVisit(Long cid, Long sid) {
						// New server events are requested by sid, the same way as changed ones.
						restoreRequest.addSID(sid);
						progressListener.onStepProgress(cur++, total, null);
						return !superTask.isCancelled();
					}
				});
	}

	/**
	 * Linear search of the loaded snapshot by local id. A null id or no match returns null, and
	 * each lookup costs O(n) in the number of local events.
	 */
	private Event getEventById(Long eventId) {
		if (null == eventId) {
			return null;
		}
		for (Event s : events) {
			if (eventId.equals(s.get_id())) {
				return s;
			}
		}
		return null;
	}
}
