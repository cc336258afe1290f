/*
 * Builds a checksum request describing every live, titled local contact group, posts it to the
 * contact server and parses the reply into a ContactChecksumResponse for subclasses to act on.
 * While the request is built, groups sharing a title are merged into the first one seen:
 * memberships are rewritten to that group's id, and the duplicate and its sid record are removed.
 * Untitled groups are deleted outright. Content-provider operations pile up in a list that
 * digestDBBatchOperation applies and empties in chunks, and sid2cidMap keeps the server ids found
 * along the way.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public abstract class GroupTask extends CloudTask{

	/**
	 * Batches are flushed once they exceed this size, so a full batch holds 51 operations.
	 */
	protected static final int DB_COMMIT_SIZE = 50;
	private StepProgressListener stepProgressListener; 

	protected int opAddCount = 0;
	protected int opUpdateCount = 0;
	protected int opDeleteCount = 0;


	/**
	 * Filled by buildGroupCheckSumRequest, and only for groups whose stored sid is non-empty.
	 */
	protected Map<String, Integer> sid2cidMap= new HashMap<String, Integer>();

	protected RawContactDao contactDao;

	protected GroupDao groupDao;

	public GroupTask() {
		super();
		contactDao = BizFactory.newRawContactDao();
		groupDao = new GroupDaoImpl(getUserName());
	}
	/**
	 * Reports 10% before the request is built and 20% before posting. An IOException from the post
	 * propagates, but a reply that is not valid JSON is logged and yields null, so callers must
	 * check for null.
	 */
	protected ContactChecksumResponse doGroupCompare() throws IOException  {
		notifyProgress(0.1f);
		LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
		BizURIRoller bizServer = new BizURIRoller(LDSUtil.getContactServer(), "v4/checksum.action?ys=true",lenovoId ,"contact.cloud.lps.lenovo.com");

		ContactChecksumRequest request = this.buildGroupCheckSumRequest();
		notifyProgress(0.2f);

		String responseText = postForText(bizServer, request.toBytes(),true);

		ContactChecksumResponse response = null;
		try {
			response = new ContactChecksumResponse(responseText);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}


	/**
	 * Each group is added at most once per title. For example, with "Friends" cid 3 visited before
	 * "Friends" cid 7, only cid 3 is sent and cid 7's members move to 3.
	 */
	private ContactChecksumRequest buildGroupCheckSumRequest() {
		final ContactChecksumRequest requestBody = ContactChecksumRequest.newGroupChecksumRequest(LSFUtil.getDeviceId());

		final Map<String, Integer> existGroupMap = new HashMap<String, Integer>();
		groupDao.traverseAllGroup(new GroupDao.GroupVisitor() {

			@Override
			public boolean onVisit(Group group, int position, int total) {
				// The duplicate check runs only for live, titled groups, and when it finds a
				// duplicate it also merges it as a side effect.
				if(group.deleted == 0 && !TextUtils.isEmpty(group.title) && 
						!isExitsAndTransferGroupRelation(existGroupMap, group)){
					existGroupMap.put(group.title, group.cid);

					String sid = groupDao.queryGroupSid(group.cid);
					requestBody.addGroup(group.cid,sid,group.title);
					if(sid != null && sid.length() > 0)									
						sid2cidMap.put(sid, group.cid);
				}else if(TextUtils.isEmpty(group.title)){
					groupDao.deleteGroupsSid(group.cid);
					groupDao.deleteGroups(group.cid);
				}
				return true;
			}
		});
		return requestBody;
	}


	private boolean isExitsAndTransferGroupRelation(
			Map<String, Integer> existGroupMap, Group group) {

		Integer cid = existGroupMap.get(group.title);
		// An id of 0 counts as not seen, so a group with cid 0 never becomes a merge target.
		if(cid == null || cid == 0)
			return false;

		transferGroupRelation(group.cid,cid);

		return true;
	}


	/**
	 * Rewrites data1 of each membership row pointing at fromId to toId, flushing every 51
	 * operations, then queues the group deletion and applies the rest.
	 */
	private void transferGroupRelation(int fromId, int toId) {

		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		final String cid = String.valueOf(toId);

		//判断群组-联系人关系
		
		contactDao.traverseContactData(new RawContactDao.DataVisitor(){

			@Override
			public boolean onVisit(Data data, int position, int total) {
				data.data1 = cid;
				ops.add(contactDao.newCreateFieldDataOperation(data));
				if(ops.size() > DB_COMMIT_SIZE){
					digestDBBatchOperation(ops);
				}

				return true;
			}

		},"mimetype = ? and data1 = ?",new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,String.valueOf(fromId)},null);

		//删除此群组记录
		ops.add(groupDao.newDeleteOpertion(fromId));
		// The sid record is removed at once, before the queued group deletion is applied.
		groupDao.deleteGroupsSid(fromId);


		digestDBBatchOperation(ops);
	}

	/**
	 * Returns null for an empty list or a failed batch. The list is cleared in both outcomes, so
	 * callers can keep appending to it, and failed operations are dropped.
	 */
	protected ContentProviderResult[] digestDBBatchOperation(List<ContentProviderOperation> ops ){

		if(ops == null || ops.size() <= 0) return null;

		try {
			ContentProviderResult[] result = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, (ArrayList)ops);
			ops.clear();
			return result;
		} catch (Exception e) {
			LogUtil.e(e);
			ops.clear();
		}
		return null;
	}            
	@Override
	protected void notifyProgress(float f){
		if(this.stepProgressListener != null ){
			this.stepProgressListener.onStepProgress((int)(f*100), 100, null);
		}
	}
	public StepProgressListener getStepProgressListener() {
		return stepProgressListener;
	}
	public void setStepProgressListener(StepProgressListener stepProgressListener) {
		this.stepProgressListener = stepProgressListener;
	}


}
