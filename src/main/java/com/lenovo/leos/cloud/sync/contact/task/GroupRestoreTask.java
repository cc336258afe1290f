/*
 * Downloads group changes from the contacts server and applies them to local groups. start checks
 * reachability and posts the checksum through the inherited doGroupCompare, which fills
 * sid2cidMap. It then requests the server ids the comparison lists and hands the reply to
 * saveResult. saveResult turns the reply into content provider operations committed in batches.
 * groupAddInfoList links each queued create to its server id, so commit can store the new local id
 * against it.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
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
import com.lenovo.leos.cloud.sync.contact.protocol.v2.GroupRestoreRequest;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.GroupRestoreResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.Visitor;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * A asynchronous task to restore groups.
 * Restore group data from server to local. 
 */
public class GroupRestoreTask extends GroupTaskAdapter {

	/**
	 * Each entry is {index of a create operation in the pending batch, server id}. It is filled by
	 * buildAddGroupOperation and emptied by every commit, because the indexes hold only for one
	 * batch.
	 */
	private List<Integer[]> groupAddInfoList = new ArrayList<Integer[]>();
	
	public GroupRestoreTask(Context context) {
		super(context);
	}

	/**
	 * Uses the same codes as the backup task: 4 authorization, 1 cancel, 6 unknown host, -3 I/O
	 * and 2 other errors, with the last two becoming 1 if cancelled. A server result of 2 at
	 * either step gives -3, and any other nonzero result gives -2. The finally block reports
	 * status 10000 and progress 100 on every return.
	 */
	@Override
	public int start() {
		try{
			setProgressStatus(1);
			if(!Utility.isServerReachable(context, netCancelLister)) {
				throw new IOException();
			}
			final ChecksumResponse checksumBody = doGroupCompare();
			notifyProgress(30);
			if(checksumBody==null)	{
				return result;
			}
			if (checksumBody.getResult() != 0) {
				errorMsg = checksumBody.getError();
				if (checksumBody.getResult() == 2) {
					return result = -3;
				}
				return result = -2;
			}
			final GroupRestoreResponse restoreResonse = doGroupRestore(context, checksumBody);
			notifyProgress(60);
			// A null reply means no server ids were requested, and result is returned as it
			// stands.
			if(restoreResonse==null)
			{
				return result;
			}
			if (restoreResonse.getResult() != 0) {
				errorMsg = restoreResonse.getError();
				if (restoreResonse.getResult() == 2) {
					return result = -3;
				}
				return result = -2;
			}
			saveResult(restoreResonse);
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

	private GroupRestoreResponse doGroupRestore(final Context context,final ChecksumResponse checksumBody) throws Exception {
		final String requestUrl = "v4/revert.action?gzip=true";
		HttpURIMaker uriMaker = Utility.getContactURIMaker(context, requestUrl);
		uriMaker.setSSL(true);
		final GroupRestoreRequest requestBody = buildGroupRestoreRequest(context, checksumBody);
		if (requestBody.getRestoreGroupSize() == 0) {
			return null;
		} 
		setProgressStatus(STATUS_ONGOING_GROUP_SYNC);
		notifyProgress(50);
		final InputStream is = postRequest(uriMaker, requestBody);
		return new GroupRestoreResponse(readTextFromGzipStream(is));
	}

	/**
	 * An add or update becomes a create when its sid has no local id in sid2cidMap, and a title
	 * update when it has one. A delete removes the mapped group. An exception or Error for one
	 * entry is logged and only that entry is skipped. Pending operations are committed once they
	 * exceed DB_COMMIT_SIZE, i.e. at 51.
	 */
	private void saveResult(GroupRestoreResponse restoreResonse) throws Exception {
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		restoreResonse.traverseGroup(new Visitor() {
			public boolean onVisit(Bundle b) {
				try {
					final String op = b.getString("op");
					if ("add".equalsIgnoreCase(op)
							|| "update".equalsIgnoreCase(op)) {
						Integer cid = sid2cidMap.get(b
								.getString("sid"));
						if (cid == null) {
							opAddCount++;
							buildAddGroupOperation(ops, b, currentUser);
						} else {
							opUpdateCount++;
							buildUpdateGroupOperation(ops, b);
						}
					} else if ("delete".equalsIgnoreCase(op)) {
						opDeleteCount++;
						buildDeleteGroupOperation(ops, b);
					}
					if (ops.size() > DB_COMMIT_SIZE) {
						commit(ops);
					}
				} catch (Exception e) {
					ReaperUtil.traceThrowableLog(e);
				}catch (Error e) {
					ReaperUtil.traceThrowableLog(e);
				}
				return !isCancelled();
			}
		});
		// On cancel, the last partial batch is dropped and UserCancelException makes start return
		// 1. Batches committed earlier stay applied.
		if (isCancelled()) {
			throw new UserCancelException();
		}
		commit(ops);
	}

	/**
	 * For each pending create, reads the new group id from the second path segment of that
	 * operation's result URI and stores the server id against it. For example, entry {1, 900} with
	 * results[1] at path /groups/42 binds sid 900 to group 42. If there are no results, no ids are
	 * bound, but the list is still cleared.
	 */
	private void commit(ArrayList<ContentProviderOperation> ops) {
		final ContentProviderResult[] results = digestDBBatchOperation(ops);
		if (results != null) {
			for (Integer[] groupAddInfo : groupAddInfoList) {
				Integer opPosition = groupAddInfo[0];
				Integer gsid = groupAddInfo[1];
				if(opPosition!=null&&gsid!=null){
					ContentProviderResult rst = results[opPosition];
					Integer gcid = Integer.valueOf(rst.uri.getPathSegments().get(1));
					groupDao.updateGroupsSid(gcid, String.valueOf(gsid));
				}
			}
		}
		groupAddInfoList.clear();
	}
	
	/**
	 * The stored server id is removed at once, while the group delete waits for the next commit.
	 */
	private void buildDeleteGroupOperation(final ArrayList<ContentProviderOperation> ops, Bundle b) {
		final Integer cid = sid2cidMap.get(b.getString("sid")); 
		ops.add(groupDao.newDeleteOpertion(cid));
		groupDao.deleteGroupsSid(cid);
	}
	
	/**
	 * Only the title, taken from key n, is changed on the mapped local group.
	 */
	private void buildUpdateGroupOperation(final ArrayList<ContentProviderOperation> ops, Bundle b) {
		final Integer cid = sid2cidMap.get(b.getString("sid"));
		final Group g = new Group();
		g._id = cid;
		g.title = b.getString("n");
		ops.add(groupDao.newUpdateOpertion(g, "title"));
	}
	
	/**
	 * The index is ops.size() taken before the add, which is the create's position in the batch. A
	 * non-numeric sid throws before anything is recorded or queued, so saveResult skips the entry,
	 * although opAddCount was already raised.
	 */
	private void buildAddGroupOperation(final ArrayList<ContentProviderOperation> ops, Bundle b, String currentUser) {
		final Group g = new Group();
		g.title = b.getString("n");
		// remember the operation position and server id to bind the created group id after commit
		Integer[] groupAddInfo = new Integer[2];
		groupAddInfo[0] = ops.size();
		groupAddInfo[1] = Integer.valueOf(b.getString("sid"));
		groupAddInfoList.add(groupAddInfo );
		ops.add(groupDao.newCreateOpertion(g));
	}

	/**
	 * Builds the restore request with the server ids of the groups to fetch.
	 * @param checksumBody
	 */
	private GroupRestoreRequest buildGroupRestoreRequest(final Context context, final ChecksumResponse checksumBody) {
		final String deviceId = PsDeviceInfo.getDeviceId(context);
		final String pid = Utility.getPID(context);
		final GroupRestoreRequest requestBody = new GroupRestoreRequest(deviceId, pid);
		// Duplicates are bound locally first; the changed, server-deleted and server-added lists
		// are then requested by server id.
		buildRestoreDup(context, checksumBody);
		buildRestoreDiff(requestBody, checksumBody);	
		buildRestoreServerDeleted(requestBody,checksumBody);
		buildRestoreServerAdd(requestBody, checksumBody);		
		return requestBody;
	}
	private void buildRestoreDup(final Context context,final ChecksumResponse checksumBody){
		checksumBody.traverseGroup_dup(new Visitor() {
			public boolean onVisit(Bundle b) {
				if (isCancelled()){
					return false;
				}
				Group g = new Group();
				g._id = b.getInt("cid");
				g.sourceid = b.getString("sid");
				groupDao.updateGroupsSid(g._id, g.sourceid);
				return true;
			}});
		
	}
	private void buildRestoreDiff(final GroupRestoreRequest requestBody,final ChecksumResponse checksumBody)
	{
		checksumBody.traverseGroup_diff(new Visitor() {
			public boolean onVisit(Bundle b) {
				if (isCancelled()) {
					return false;
				}
				requestBody.addGroup(b.getString("sid"));
				return true;
			}});
	}
	private void buildRestoreServerDeleted(final GroupRestoreRequest requestBody, final ChecksumResponse checksumBody)
	{
		checksumBody.traverseGroup_s_delete(new Visitor() {
			public boolean onVisit(Bundle b) {
				requestBody.addGroup(b.getString("sid"));
				return !isCancelled();
			}
		});
	}
	private void buildRestoreServerAdd(final GroupRestoreRequest requestBody, final ChecksumResponse checksumBody)
	{
		checksumBody.traverseGroup_s_add(new Visitor() {
			public boolean onVisit(Bundle b) {
				requestBody.addGroup(b.getString("sid"));
				return !isCancelled();
			}
		});
	}
	/**
	 * Only status 1 and 10000 have restore text; every other status gives an empty string.
	 */
	@Override
	public String getStatusDiscription(int progressStatus){
		Resources res = context.getResources();
		switch(progressStatus){
		case 1:
			return res.getString(R.string.progress_group_restore_1);
		case 10000:
			return res.getString(R.string.progress_group_restore_2);
		case STATUS_ONGOING_GROUP_SYNC:	
			return "";
		default:
			return "";
		}
	}
}
