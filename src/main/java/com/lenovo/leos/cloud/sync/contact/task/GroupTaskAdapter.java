/*
 * Shared base of the group backup and restore tasks. doGroupCompare builds a checksum of local
 * groups and posts it. While building it, groups with an empty title are removed, and a group
 * whose title repeats an earlier one has its memberships moved to that first group and is deleted.
 * sid2cidMap is filled from server id to local id, so subclasses must call doGroupCompare before
 * using it.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.dao.GroupDao;
import com.lenovo.leos.cloud.sync.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ChecksumRequest;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ChecksumResponse;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A abstract task to manage task status, and execute request.
 */
abstract class GroupTaskAdapter extends BaseTaskAdapter {
	
	public static final int  STATUS_ONGOING_GROUP_SYNC = 2009;
	/**
	 * Batches are flushed once they pass this size, i.e. at 51 operations.
	 */
	protected final int DB_COMMIT_SIZE = 50;
	
	/**
	 * Filled only for groups kept in the checksum that have a nonempty server id.
	 */
	protected Map<String, Integer> sid2cidMap = new HashMap<String, Integer>();

	public GroupTaskAdapter(Context context) {
		super(context);
	}

	/**
	 * Posts the checksum of the local groups to the server and returns its
	 * comparison; exceptions are handled by {@link #start()}.
	 * 
	 * @return ChecksumResponse
	 * @throws Exception 
	 */
	protected ChecksumResponse doGroupCompare() throws Exception {
		notifyProgress(10);
		final ChecksumRequest requestBody = buildGroupCheckSumRequest(context);
		final String requestUrl = "v4/checksum.action?gzip=true";
		HttpURIMaker uriMaker = Utility.getContactURIMaker(context, requestUrl);
		uriMaker.setSSL(true);
		notifyProgress(20);
		final InputStream is = postRequest(uriMaker, requestBody); 
		return new ChecksumResponse(readTextFromGzipStream(is));
	}

	/**
	 * A group that is not deleted and has a title is either merged into the first group with the
	 * same title or sent with its stored server id. A group with an empty title loses its server
	 * id and is deleted. A group marked deleted that has a title is neither sent nor changed.
	 */
	private ChecksumRequest buildGroupCheckSumRequest(Context context) {
		final String deviceId = PsDeviceInfo.getDeviceId(context);
		final ChecksumRequest requestBody = ChecksumRequest.newGroupChecksumRequest(deviceId);
		final Map<String, Integer> existGroupMap = new HashMap<String ,Integer>();
		groupDao.traverseAllGroup(new GroupDao.GroupVisitor() {
			public boolean onVisit(Group group, int cur, int total) {				
				if (group.deleted == 0 && !TextUtils.isEmpty(group.title)) {
					if(!isExitsAndTransferGroupRelation(existGroupMap, group)){
						existGroupMap.put(group.title,group._id);
						final String sid = groupDao.queryGroupSid(group._id);
						requestBody.addGroup(group._id, sid, group.title);
						if(sid != null && sid.length() > 0){
							sid2cidMap.put(sid, group._id);
						}
					}
				}else {
					if(TextUtils.isEmpty(group.title)){
						groupDao.deleteGroupsSid(group._id);
						groupDao.deleteGroups(group._id);
					}
				}
				// Scales progress to 0..28 by position; e.g. cur 4 of total 10 gives 28*0.5 = 14.
				notifyProgress((int)(28.0f*((cur+1.0f)/total)));
				return true;
			}});
		return requestBody;
	}

	private boolean isExitsAndTransferGroupRelation(Map<String,Integer> groupMap,Group group){
		Integer cid = groupMap.get(group.title);
		if(cid != null && cid != 0){
			transferGroupRelation(group._id, cid);
			return true;
		}
		return false;
	}
	
	/**
	 * Sets data1 of each membership row of fromCid to toCid and queues the operation built from
	 * it, flushing past DB_COMMIT_SIZE. The source group's delete goes into the final batch, while
	 * its server id is removed at once.
	 */
	private void transferGroupRelation(final int fromCid,final int toCid){
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		final String targetCid = String.valueOf(toCid);
		contactDao.traverseContactData(new RawContactDao.DataVisitor(){

			@Override
			public boolean onVisit(Data data, int cur, int total) {
				data.data1= targetCid;
				ops.add(contactDao.newCreateFieldDataOperation(data));
				if (ops.size() > DB_COMMIT_SIZE) {
					digestDBBatchOperation(ops);
				}				
				return true;
			}},"mimetype = ? and data1 = ?", new String[]{"vnd.android.cursor.item/group_membership",String.valueOf(fromCid)},null);
		ops.add(groupDao.newDeleteOpertion(fromCid));
		groupDao.deleteGroupsSid(fromCid);
		digestDBBatchOperation(ops);
	}
	
	protected void setProgressStatus(int progressStatus){
		this.progressStatus = progressStatus;
	}


}
