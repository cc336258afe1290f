/*
 * Restores contact groups from the server into the local database in two phases: it first compares
 * local group checksums with the server, then asks the server for the data behind the differences
 * and applies it locally. The compare result feeds buildGroupRestoreRequest, which records
 * duplicate mappings directly and collects the sids of differing, server-deleted and server-added
 * groups into one request. The server's reply is visited entry by entry, and each entry is turned
 * into a ContentProviderOperation that is committed in batches. groupAddInfoList is shared by
 * buildAddGroupOperation and commit, so a newly created row can be linked to its server sid once
 * its batch has been applied.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.GroupRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.GroupRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.GroupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GroupRestoreTask extends GroupTask {
	
	/**
	 * Each entry is {index of a create operation within the pending ops list, server sid as an
	 * integer}. buildAddGroupOperation fills it and commit reads it and then clears it, so an
	 * index only refers to a position in the batch being committed.
	 */
	private List<Integer[]> groupAddInfoList;
	
	public GroupRestoreTask() {
		super();
		groupAddInfoList = new ArrayList<Integer[]>();
	}

	/**
	 * A null compare response ends the task without changing result; progress is reported at 0.3
	 * after the compare and at 0.6 after the restore request.
	 */
	@Override
	protected void startTask() throws IOException,BusinessException {
		
		//第一步，将本地的联系人分组相关的信息与服务器端比较，得到差异列表
        ContactChecksumResponse groupChecksumResponse = doGroupCompare();
        notifyProgress(0.3f);
        if(groupChecksumResponse == null) return;
        
		// Any non-zero server result stops the task before restoring. A result of 2 maps to 699
		// and every other value maps to -2.
		if (groupChecksumResponse.getResult() != 0) {
            if (groupChecksumResponse.getResult() == 2) {
                result = 699;
            }else{
                result = -2;
            }
            return;
        }
        
        //第二步，服务器根据上一步的差异列表提供操作数据，本地更新数据库中的分组信息
        GroupRestoreResponse groupRestoreResponse = doGroupRestore(groupChecksumResponse);
        notifyProgress(0.6f);
        // Null means either that no sids were collected for the request or that the reply text
        // failed to parse as JSON; in both cases local groups are left untouched.
        if(groupRestoreResponse == null) return;
        
        if(groupRestoreResponse.getResult() != 0){
            if (groupRestoreResponse.getResult() == 2) {
                result = 699;
            }else{
                result = -2;
            }
            return;
        }
        
        saveResult(groupRestoreResponse);
	}
	
	/**
	 * Builds the request from the compare result and skips the network call, returning null, when
	 * the request holds no groups.
	 */
	private GroupRestoreResponse doGroupRestore(ContactChecksumResponse contactChecksumResponse) throws IOException {
        
        LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
        String key = "sync-realm.example";

        // The target URI is built from the contact server address, the revert action path, the
        // current account id and the key above.
        BizURIRoller bizURIRoller = new BizURIRoller(LDSUtil.getContactServer(), "v4/revert.action?ys=true", lenovoId, key);
        
        GroupRestoreRequest groupRestoreRequest = buildGroupRestoreRequest(contactChecksumResponse);
        
        int restoreGroupSize = groupRestoreRequest.getRestoreGroupSize();
        if(restoreGroupSize ==0) {
        	return null;
        }
        notifyProgress(0.5f);
        
        // send the restore request to server.
        String response = postForText(bizURIRoller, groupRestoreRequest.toBytes(), true);
        GroupRestoreResponse groupRestoreResponse = null;
        
        // A JSONException is printed and null is returned, which startTask treats as the end of
        // the task.
        try {
        	groupRestoreResponse = new GroupRestoreResponse(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return groupRestoreResponse;
    }
	
    /**
     * Add versus update is decided by whether the sid already maps to a local cid, not by the op
     * string. An "add" for a known sid therefore becomes a title update, and an "update" for an
     * unknown sid becomes a create. Once the list holds more than 50 operations (that is, at 51),
     * commit is called during the traversal, and commit runs once more after it.
     */
    private void saveResult(GroupRestoreResponse groupRestoreResponse) throws BusinessException {
        final List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        groupRestoreResponse.traverseGroup(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(Bundle responseBody) {
                try {
                    String op = responseBody.getString("op");
                    if ("add".equalsIgnoreCase(op) || "update".equalsIgnoreCase(op)) {
                        Integer cid = sid2cidMap.get(responseBody.getString("sid"));
                        if (cid == null) {
                            opAddCount++;
                            buildAddGroupOperation(ops, responseBody);
                        } else {
                            opUpdateCount++;
                            buildUpdateGroupOperation(ops, responseBody);
                        }

                    } else if ("delete".equalsIgnoreCase(op)) {
                        opDeleteCount++;
                        buildDeleteGroupOperation(ops, responseBody);
                    }
                    if (ops.size() > 50) {
                        commit(ops);
                    }

                } catch (Exception e) {
                } catch (Error e) {
                }
                return isCancelled() ? false : true;
            }
        });

        if (isCancelled()) throw new UserCancelException();

        commit(ops);
    }
    
    /**
     * Applies the batch. When results exist, the URI of each recorded create is read and path
     * segment 1 is parsed as the new local cid; for example, segments [x, 42] give cid 42, which
     * is then stored against the recorded sid.
     */
    private void commit(List<ContentProviderOperation> ops) {
        ContentProviderResult[] results = digestDBBatchOperation(ops);

        if (results != null) {
            for (Integer[] info : groupAddInfoList) {
                Integer opIndex = info[0];
                Integer sid = info[1];
                if (opIndex != null && sid != null) {
                	Integer cid = Integer.valueOf(results[opIndex.intValue()].uri.getPathSegments().get(1));
                    groupDao.updateGroupsSid(cid, String.valueOf(sid));
                }
            }
        }

        // The list is cleared even when results is null, so the sid links for creates in a failed
        // batch are dropped.
        groupAddInfoList.clear();
    }
    
    /**
     * Expects the sid to be present in sid2cidMap. The local sid record is deleted right away,
     * while the row deletion only happens when the batch is committed.
     */
    private void buildDeleteGroupOperation(List<ContentProviderOperation> ops, Bundle responseBody) {

        Integer cid = sid2cidMap.get(responseBody.getString("sid"));
        
        ContentProviderOperation op = groupDao.newDeleteOpertion(cid.intValue());
        ops.add(op);
        // delete groupsid record of groupsid table
        groupDao.deleteGroupsSid(cid);

    }

    /**
     * Only the title, taken from the "n" field, is changed; the row is located through the cid
     * mapped from the sid.
     */
    private void buildUpdateGroupOperation(List<ContentProviderOperation> ops, Bundle responseBody) {

        Integer cid = sid2cidMap.get(responseBody.getString("sid"));

        Group group = new Group();
        group.cid = cid;
        group.title = responseBody.getString("n");

        ContentProviderOperation op = groupDao.newUpdateOpertion(group, "title");
        ops.add(op);

    }

    /**
     * The index is taken before ops.add, so it equals the new operation's position. For example,
     * with 3 operations pending it is 3. The sid must parse as an integer.
     */
    private void buildAddGroupOperation(List<ContentProviderOperation> ops, Bundle responseBody) {

        Group group = new Group();
        group.title = responseBody.getString("n");

        // record operation index, and client's corresponding cloud id/sid, so
        // that we can update groupsid table after the addition success.
        Integer[] info = new Integer[2];
        info[0] = ops.size();
        info[1] = Integer.valueOf(responseBody.getString("sid"));
        groupAddInfoList.add(info);

        ContentProviderOperation op = groupDao.newCreateOpertion(group);
        ops.add(op);
    }
    
    /**
     * Duplicates are handled first and only update local sid records without adding anything to
     * the request. Differing, server-deleted and server-added sids are then appended in that
     * order.
     */
    private GroupRestoreRequest buildGroupRestoreRequest(ContactChecksumResponse checksumResponse) {
        String deviceId = LSFUtil.getDeviceId();
        GroupRestoreRequest groupRestoreRequest = new GroupRestoreRequest(deviceId);
        buildRestoreDup(checksumResponse);
        buildRestoreDiff(groupRestoreRequest, checksumResponse);
        
        buildRestoreServerDeleted(groupRestoreRequest, checksumResponse);
        
        buildRestoreServerAdd(groupRestoreRequest, checksumResponse);
        
        return groupRestoreRequest;
    }
    
    /**
     * Each duplicate entry pairs a local cid with a server sid, and that pairing is written
     * straight to the group sid table. The traversal stops once the task is cancelled.
     */
    private void buildRestoreDup(ContactChecksumResponse contactChecksumResponse) {

        contactChecksumResponse.traverseGroupDup(new ContactProtocol.Visitor() {

            @Override
            public boolean onVisit(Bundle bundle) {
                if (isCancelled()) return false;
                Group group = new Group();
                group.cid = bundle.getInt("cid");
                group.sourceid = bundle.getString("sid");
                groupDao.updateGroupsSid(group.cid, group.sourceid);
                return true;
            }
        });
    }

    /**
     * Cancellation is checked before a sid is added, so no sid is added after a cancel.
     */
    private void buildRestoreDiff(final GroupRestoreRequest requestBody, ContactChecksumResponse contactChecksumResponse) {
    	contactChecksumResponse.traverseGroupDiff(new ContactProtocol.Visitor() {
    		
    		@Override
    		public boolean onVisit(Bundle bundle) {
    			if (isCancelled()) return false;
    			requestBody.addGroup(bundle.getString("sid"));
    			return true;
    		}
    	});
    }
    
    /**
     * Cancellation is checked after the add, so the sid being visited is still included before the
     * traversal stops.
     */
    private void buildRestoreServerDeleted(final GroupRestoreRequest requestBody,
                                           ContactChecksumResponse contactChecksumResponse) {
        contactChecksumResponse.traverseGroupSDelete(new ContactProtocol.Visitor() {

            @Override
            public boolean onVisit(Bundle bundle) {

                requestBody.addGroup(bundle.getString("sid"));
                return isCancelled() ? false : true;
            }

        });
    }

    /**
     * Same ordering as the server-deleted pass: the visited sid is added, then cancellation ends
     * the traversal.
     */
    private void buildRestoreServerAdd(final GroupRestoreRequest requestBody, ContactChecksumResponse contactChecksumResponse) {

        contactChecksumResponse.traverseGroupSAdd(new ContactProtocol.Visitor() {

            @Override
            public boolean onVisit(Bundle bundle) {
                requestBody.addGroup(bundle.getString("sid"));
                return isCancelled() ? false : true;
            }

        });
    }
    
}
