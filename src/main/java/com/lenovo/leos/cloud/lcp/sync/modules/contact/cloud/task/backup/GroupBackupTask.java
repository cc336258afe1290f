/*
 * Backs up contact groups in two server calls, with result as the shared status that gates each
 * step. A checksum reply sorts groups into local adds, server deletes, duplicates and differences.
 * Adds and server-deleted groups are sent as additions, differences as updates, and locally
 * deleted groups that have a server id as deletions, while duplicates only get their server id
 * written locally. If nothing is to be sent, result becomes 0 and no backup is posted. Otherwise
 * the returned operations write server ids back to the local groups, and one batch then clears the
 * groups marked deleted.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup;

import android.content.ContentProviderOperation;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.GroupBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.GroupBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.GroupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GroupBackupTask extends GroupTask {

	@Override
	protected void startTask() throws IOException {
		// 1.check data
		ContactChecksumResponse ccr = startGroupCompare();
		
		notifyProgress(0.4F);
		// 2.backup data
		if(result == 0){
			startGroupBackup(ccr);
		}
	}
	
	private void startGroupBackup(ContactChecksumResponse ccr) throws IOException{
		GroupBackupResponse gbr = doGroupBackup(ccr);
		
		notifyProgress(0.8F);
		
		// Null means either nothing was sent or parsing failed, and doGroupBackup has already set
		// result for both.
		if(gbr == null)
			return;
		if(gbr.getResult() != 0){
			if(gbr.getResult() == 2)
				result = 699;
			else
				result = -2;
		}else{
			saveResult(gbr);
		}
	}
	
	private ContactChecksumResponse startGroupCompare() throws IOException{
		ContactChecksumResponse ccr = doGroupCompare();
		// A missing reply maps to -2, result 2 to 699 and any other nonzero result to -2.
		if(ccr == null)
			result = -2;
		else if(ccr.getResult() != 0){
			if(ccr.getResult() == 2)
				result = 699;
			else
				result = -2;
		}
		return ccr;
	}
	
	private GroupBackupResponse doGroupBackup(ContactChecksumResponse ccr) throws IOException{
		String uri = "v4/categorybackup.action?ys=true";
		
		LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
		BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(),uri ,
				lenovoId, "contact.cloud.example");
		
		GroupBackupRequest request = buildGroupBackupRequest(ccr);
		// This check comes after building the request, so duplicate groups have already had their
		// server ids written locally even when nothing is posted.
		if(!request.hasBackupData()){
			result = 0;
			return null;
		}
		notifyProgress(0.6F);
		
		byte[] requestBytes = request.toBytes();
		String responseTxt = postForText(roller, requestBytes, true);
		GroupBackupResponse response = null;
		try {
			response = new GroupBackupResponse(responseTxt);
		} catch (JSONException e) {
			e.printStackTrace();
			// A reply that cannot be parsed is reported as -2 and null is returned, so nothing is
			// saved.
			result = -2;
		}
		return response;
	}
	
	private void saveResult(GroupBackupResponse response) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		response.traverseGroup(new ContactProtocol.Visitor(){
			@Override
			public boolean onVisit(Bundle b) {
				String op = b.getString("op");
				// Both update and add store the server id, read as a long, on the group with the
				// given client id; unknown op values are ignored.
				if("delete".equals(op)){
					opDeleteCount++;
					groupDao.deleteGroupsSid(b.getInt("cid"));
				}else if("update".equals(op)){
					opUpdateCount++;
					groupDao.updateGroupsSid(b.getInt("cid"),String.valueOf(b.getLong("sid")));
				}else if("add".equals(op)){
					opAddCount++;
					groupDao.updateGroupsSid(b.getInt("cid"),String.valueOf(b.getLong("sid")));
				}
				return !isCancelled();
			}
		});
		// The clear of deleted groups is the only batched operation and runs after all ids have
		// been written.
		operations.add(groupDao.newClearDeletedGroups());
		digestDBBatchOperation(operations);
	}
	
	private GroupBackupRequest buildGroupBackupRequest(ContactChecksumResponse ccr){
		String deviceId = LSFUtil.getDeviceId();
		GroupBackupRequest request = new GroupBackupRequest(deviceId);
		
		buildAddGroups(request,ccr);
		buildDupGroups(ccr);
		buildDiffGroups(request,ccr);
		buildDelGroups(request);
		return request;
	}
		
	private void buildAddGroups(final GroupBackupRequest request,ContactChecksumResponse ccr){
		//local add
		final StringBuilder builder = new StringBuilder();
		// The list of client ids starts with -1, so it is never empty, and each id follows with a
		// leading comma; adds with cids 5 and 7 give "-1,5,7".
		builder.append("-1");
		ccr.traverseGroupCAdd(new ContactProtocol.Visitor() {			
			@Override
			public boolean onVisit(Bundle b) {
				int cid = b.getInt("cid");
				builder.append(',').append(cid);				
				return !isCancelled();
			}
		});

		// remote delete
		ccr.traverseGroupSDelete(new ContactProtocol.Visitor(){
			@Override
			public boolean onVisit(Bundle b) {
				String sid = b.getString("sid");
				// Server-deleted sids with no known client id are skipped rather than added.
				if(sid2cidMap.get(sid) != null)
					builder.append(',').append(sid2cidMap.get(sid));
				return !isCancelled();
			}
		});


		if(!isCancelled()){
			List<Group> addGroups = null;
			if((addGroups = groupDao.queryGroupsByClientIds(builder.toString())).size() > 0){
				for(Group group : addGroups){
					request.addGroup(group.cid, group.title);
				}
			}
		}	
	}
	
	private void buildDupGroups(ContactChecksumResponse ccr){
		ccr.traverseGroupDup(new ContactProtocol.Visitor(){
			@Override
			public boolean onVisit(Bundle b) {
				// Duplicates send nothing to the server; the matching local group just takes the
				// given sid.
				groupDao.updateGroupsSid(b.getInt("cid"),String.valueOf(b.getString("sid")));
			 	return !isCancelled();
			}
		});		
	}
	
	private void buildDiffGroups(final GroupBackupRequest request, ContactChecksumResponse ccr){
		final StringBuilder builder = new StringBuilder();
		builder.append("-1");
		ccr.traverseGroupDiff(new ContactProtocol.Visitor(){
			@Override
			public boolean onVisit(Bundle b) {
				String sid = b.getString("sid");
				if(sid2cidMap.get(sid)  != null)
					builder.append(',').append(sid2cidMap.get(sid));
			 	return !isCancelled();
			}
		});
		List<Group> groups = groupDao.queryGroupsByClientIds(builder.toString());
		 for (Group group : groups) {
			 // A group without a sourceid is sent with a null server id.
			 request.updateGroup(group.cid, group.sourceid==null ? null:Long.valueOf(group.sourceid), group.title);
		 }
	}

	private void buildDelGroups(GroupBackupRequest request){
		List<Group> groups = groupDao.queryDeletedGroups();
		for (Group group : groups) {
			String sid = groupDao.queryGroupSid(group.cid);
			// Only deleted groups with a stored sid are sent, since the sid must be parsed as a
			// number for the request.
			if(sid != null)
				request.delGroup(Long.valueOf(sid), group.title);
		 }
	}
}
