/*
 * Uploads local group changes to the contacts server after a checksum comparison. start checks
 * that the server is reachable, then the inherited doGroupCompare posts a checksum of local groups
 * and fills sid2cidMap, which the request builders here use to turn server ids into local ids.
 * buildGroupBackupRequest gathers added, changed and deleted groups, and anything gathered is
 * posted. saveResult writes the returned server ids into local storage and clears groups marked
 * deleted. The outcome is an int code kept in the shared result field.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.GroupBackupRequest;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.GroupBackupResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.Visitor;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * A asynchronous task to sync group to server.
 * Backup the group data from local to the server.
 */
public class GroupBackupTask extends GroupTaskAdapter {

	public GroupBackupTask(Context context) {
		super(context);
	}

	/**
	 * Runs compare, then backup, and maps failures to codes: 4 authorization, 1 user cancel, 6
	 * unknown host, -3 I/O error and 2 any other error, with the last two becoming 1 if the task
	 * was cancelled. The finally block sets status 10000 and progress 100 even on the early
	 * return. Exceptions in the backup phase are caught inside startGroupBackup, so these handlers
	 * see only those from the reachability check and the comparison.
	 */
	@Override
	public int start() {
		try{
			setProgressStatus(1);
			if(!Utility.isServerReachable(context, netCancelLister)) {
				throw new IOException();
			}
			final ChecksumResponse checksumBody = startGroupCompare();
			notifyProgress(40);
			// startGroupCompare has set -2 or -3 if the server rejected the checksum, and the
			// backup is then skipped.
			if(result != 0){
				return result;
			}
			startGroupBackup(checksumBody);
		}catch (STAuthorizationException ste) {
			ste.printStackTrace();
			result = 4;
		} catch (UserCancelException e) {
			result = 1;
		} catch (UnknownHostException e) {
			result = 6;
		} catch (IOException e) {
			result = isCancelled() ? 1 : -3;
		} catch (Exception e) {
			result = isCancelled() ? 1 : 2;
			ReaperUtil.traceThrowableLog(e);
			if(!isCancelled()){
				e.printStackTrace();
			}
		}finally{	
			setProgressStatus(10000);
			notifyProgress(100);
		}
		return result;
	}

	/**
	 * A null reply means nothing was sent, and result stays 0. A server result of 2 becomes -3 and
	 * any other nonzero result becomes -2; in both cases no local state changes. Any exception
	 * here gives 2, or 3 when the device has no network connection.
	 */
	private void startGroupBackup(final ChecksumResponse checksumBody) 
	{
		try {
			final GroupBackupResponse backupResonse = doGroupBackup(checksumBody);
			notifyProgress(80);
			if (backupResonse != null) {
				if (backupResonse.getResult() != 0) {
					this.errorMsg = backupResonse.getError();
					if (backupResonse.getResult() == 2) {
						result = -3;
						return ;
					} else {
						result = -2;
						return ;
					}
				}
				saveResult(backupResonse);
			}
		} catch (Exception ioe) {
		    result = 2;
			if (!Utility.isNetworkConnected(context)) {
					result = 3;
			}
			ioe.printStackTrace();
		} 
	}

	private ChecksumResponse startGroupCompare() throws Exception {
		final ChecksumResponse checksumBody = doGroupCompare();
		if (checksumBody.getResult() != 0) {
			errorMsg = checksumBody.getError();
			if (checksumBody.getResult() == 2) {
				result = -3;
			} else {
				result = -2;
			}
		}
		return checksumBody;
	}

	/**
	 * Returns null with result 0, and makes no network call, when the built request reports no
	 * backup data.
	 */
	private GroupBackupResponse doGroupBackup(final ChecksumResponse checksumBody) throws Exception {
		final String requestUrl = "v4/categorybackup.action?gzip=true";
		HttpURIMaker uriMaker = Utility.getContactURIMaker(context, requestUrl);
		uriMaker.setSSL(true);

		final GroupBackupRequest requestBody = buildGroupBackupRequest(context, checksumBody);
		if (!requestBody.hasBackupData()) {
			result = 0;
			return null;
		} 
		setProgressStatus(STATUS_ONGOING_GROUP_SYNC);
		notifyProgress(60);
		final InputStream is = postRequest(uriMaker, requestBody);
  
		return new GroupBackupResponse(readTextFromGzipStream(is));
	}

	/**
	 * Applies the per-group reply. delete removes the stored server id of local group cid, while
	 * update and add store the returned sid for it. These id changes go straight through groupDao;
	 * the only batched operation is the one that clears deleted groups, run after the traversal.
	 */
	private void saveResult(GroupBackupResponse backupResonse)
	{
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		backupResonse.traverseGroup(new Visitor() {
			public boolean onVisit(Bundle b) {
				final String op = b.getString("op");
				if ("delete".equals(op)) {
					opDeleteCount++;
					groupDao.deleteGroupsSid(b.getInt("cid"));
				}else if ("update".equals(op)) {
					opUpdateCount++;
					groupDao.updateGroupsSid(b.getInt("cid"), String.valueOf(b.getLong("sid")));
				}else if("add".equals(op)) {
					opAddCount++;
					groupDao.updateGroupsSid(b.getInt("cid"), String.valueOf(b.getLong("sid")));
				}
				return !isCancelled();
			}
		});
		ops.add(groupDao.newClearDeletedGroups());
		digestDBBatchOperation(ops);
	}

	/**
	 * Builds the backup request with added, changed and deleted groups.
	 * @param checksumBody
	 */
	private GroupBackupRequest buildGroupBackupRequest(final Context context, final ChecksumResponse checksumBody) {
		final String deviceId = PsDeviceInfo.getDeviceId(context);
		final String pid = Utility.getPID(context);
		final GroupBackupRequest requestBody = new GroupBackupRequest(deviceId, pid);
		// Duplicate entries only bind server ids locally and add nothing to the request.
		buildAddGroups(requestBody, checksumBody);
		buildDupGroups(context, checksumBody);
		buildDiffGroups(requestBody, checksumBody);
		buildDelGroups(context, requestBody);
		return requestBody;
	}

	/**
	 * Adds as new groups the client-added ids plus the s_delete entries whose sid still maps to a
	 * local id; s_delete entries with no local id are dropped. The id list starts with -1 so it is
	 * never empty; e.g. client adds 5 and 7 give "-1,5,7". When cancelled, nothing is queried or
	 * added.
	 */
	private void buildAddGroups(final GroupBackupRequest requestBody,
			ChecksumResponse checksumBody) {
		final StringBuilder builder = new StringBuilder();
		builder.append("-1");
		checksumBody.traverseGroup_c_add(new Visitor() {
			public boolean onVisit(Bundle b) {
				int groupCid = b.getInt("cid");
				builder.append(',').append(groupCid);
				return !isCancelled();
			}});
		checksumBody.traverseGroup_s_delete(new Visitor() {
			public boolean onVisit(Bundle b) {
				// FIXME may ambiguous if duplicate sid.
				String groupSid = b.getString("sid");
				Integer cid = sid2cidMap.get(groupSid);
				if (cid!=null) {
					builder.append(',');
					builder.append(sid2cidMap.get(groupSid));
				} 
				return !isCancelled();
			}
		});
		
		if (!isCancelled()) {
			final List<Group> groupList = groupDao.queryGroupsByClientIds(builder.toString());
			for (Group g : groupList) {
				requestBody.addGroup(g._id, g.title);
			}
		}
	}
	
	private void buildDupGroups(final Context context, final ChecksumResponse checksumBody) {
		checksumBody.traverseGroup_dup(new Visitor() {
			public boolean onVisit(Bundle b) {
				groupDao.updateGroupsSid(b.getInt("cid"), String.valueOf(b.getString("sid")));
				return !isCancelled();
			}});
	}

	/**
	 * Changed groups arrive as server ids and are mapped to local ids through sid2cidMap. They are
	 * then sent as updates with their stored server id and title. A stored server id that is not a
	 * number makes Long.valueOf throw, which startGroupBackup turns into 2.
	 */
	private void buildDiffGroups(final GroupBackupRequest requestBody, ChecksumResponse checksumBody) {
		final StringBuilder builder = new StringBuilder();
		builder.append("-1");
		checksumBody.traverseGroup_diff(new Visitor() {
			public boolean onVisit(Bundle b) {
				String groupSid = b.getString("sid");
				Integer cid = sid2cidMap.get(groupSid);
				if (cid!=null) {
					builder.append(',').append(sid2cidMap.get(groupSid));
				} 
				return !isCancelled();
			}
		});
		final List<Group> groupList = groupDao.queryGroupsByClientIds(builder.toString());
		for (Group g : groupList) {
			requestBody.updateGroup(g._id, g.sourceid == null ? null : Long.valueOf(g.sourceid), g.title);
		}
	}

	/**
	 * Local groups marked deleted but without a stored server id are skipped.
	 */
	private void buildDelGroups(final Context context, GroupBackupRequest requestBody) {
		final List<Group> deletedGroups = groupDao.queryDeletedGroups();
		for (Group g : deletedGroups) {
			final String sid = groupDao.queryGroupSid(g._id);
			if (sid != null) {
				requestBody.delGroup(Long.valueOf(sid), g.title);
			}
		}
	}

	/**
	 * Only status 1 (start) and 10000 (end) have text; every other status gives an empty string.
	 */
	@Override
	public String getStatusDiscription(int progressStatus){
		Resources res = context.getResources();
		switch(progressStatus){
		case 1:
			return res.getString(R.string.progress_group_backup_1);
		case 10000:
			return res.getString(R.string.progress_group_backup_2);
		case STATUS_ONGOING_GROUP_SYNC:	
			return "";
		default: 
			return "";
		}
	}
}
