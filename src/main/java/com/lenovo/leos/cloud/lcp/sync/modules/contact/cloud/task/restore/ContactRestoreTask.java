/*
 * Restores contacts from the server into the local contacts database, driven by the checksum
 * comparison the base contact task supplies. onStartContactTask builds one restore request in four
 * passes: duplicates are linked to their server ids, changed contacts are queued, contacts the
 * server deleted are removed locally, and server additions are queued. Whenever the request
 * reaches a multiple of 1000 ids it is sent at once and the reply saved through onSaveContact.
 * onSaveContact turns each returned contact into batched provider operations, and commit writes
 * the new local ids back as server ids. Progress is reported as a 0–100 value split into bands by
 * step.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.ContactTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.GroupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ContactRestoreTask extends ContactTask{

    /**
     * Step ids for setProgressStep; notifyStepProgress has a band for steps 1 to 8 only, so a
     * report made while the step is 9 to 12 sends nothing.
     */
    public static final int STATUS_ONGOING_C_DIFF_DB		= 3;
    public static final int STATUS_ONGOING_C_DIFF_NET	= 4;
    public static final int STATUS_ONGOING_G_RESTORE	= 2;
    
    public static final int STATUS_ONGOING_C_RESTORE_DB		= 5;
    public static final int STATUS_ONGOING_C_RESTORE_NET	= 6;
    public static final int STATUS_ONGOING_C_RESTORE_DB2	= 7;
    
	public static final int STATUS_ONGOING_P_DIFF_DB		= 8;
	public static final int STATUS_ONGOING_P_DIFF_NET		= 9;
    public static final int STATUS_ONGOING_P_RESTORE_DB 	= 10;
    public static final int STATUS_ONGOING_P_RESTORE_NET 	= 11;
    public static final int STATUS_ONGOING_P_RESTORE_DB2 	= 12;
    
	/**
	 * Server group id to local group cid, filled by initGroupMap and read by filterGroupFields.
	 */
	private Map<String, Integer> sid2cidGroupMap = new HashMap<String, Integer>();
	/**
	 * Local cids removed in buildRestoreServerDeleted during this run; a checksum match against
	 * one of them is not reused for an update.
	 */
	private List<Integer> deletedCids = new ArrayList<Integer>();
	/**
	 * Offset added to every band in notifyStepProgress, so group restore starts at 5 and the last
	 * band ends near 100.
	 */
	private int virtualTaskProgressNumber = 5;
    public ContactRestoreTask() {
        super(TaskID.RestoreTaskID.CONTACT);
    }

    @Override
    protected int getChecksumDBProgressStatus(){
    	return STATUS_ONGOING_C_DIFF_DB;
    }
    
    @Override
    protected int getChecksumNETProgressStatus(){
    	return STATUS_ONGOING_C_DIFF_NET;
    }

    @Override
    protected int getGroupProgressStauts(){
    	return STATUS_ONGOING_G_RESTORE;
    }
    
    @Override
    protected int getPhotoProgressStauts(){
    	return STATUS_ONGOING_P_DIFF_DB;
    }
    
    @Override
    protected boolean needCheckSum() {
        return true;
    }

    @Override
    protected boolean needStart() {
        return true;
    }

    @Override
    protected PhotoTask getPhotoTask(){
    	return new ContactPhotoRestoreTask();
    }
    
    @Override
    protected GroupTask getGroupTask(){
    	return new GroupRestoreTask();
    }
    
    
	/**
	 * Runs the batch, then for each recorded pair reads the new raw contact id from the second
	 * path segment of the insert result's uri and stores the server id on it. Example: pair [12,
	 * 4567] with results[12] at a path like raw_contacts/88 gives contact 88 the server id "4567".
	 * The pairs hold positions inside this batch only, so the list is cleared after every commit,
	 * including when results are null or mapping fails.
	 */
	private void commit(List<ContentProviderOperation>ops){
        ContentProviderResult[] results = digestDBBatchOperation(ops);
        boolean isFinished = false;
        try{
        	if(results!=null){
	            for(Integer[] idneces : operationIndex2SidList){
	                Integer operationIndex = idneces[0];
	                Integer contactSid = idneces[1];
	                if(operationIndex!=null && contactSid!=null){
	                	String uriPath = results[operationIndex].uri.getPathSegments().get(1);
	                	Integer contactCid = Integer.valueOf(uriPath);
	                    RawContact gContact = new RawContact(contactCid, String.valueOf(contactSid));
	                    contactDao.updateContactGSid(gContact);
	                }
	            }
	            isFinished = true;
        	}
        }catch(Exception e){
        	e.printStackTrace();
        }finally{
        	if(!isFinished){
        		operationIndex2SidList.clear(); 
        	}
        }
        operationIndex2SidList.clear();	
    }
    
	/**
	 * Only groups that are not deleted and have a non-empty server id are mapped.
	 */
	private void initGroupMap(){
		groupDao.traverseAllGroup(new GroupDao.GroupVisitor() {
			@Override
			public boolean onVisit(Group g, int total, int current) {
				if(g.deleted==0 && !TextUtils.isEmpty(g.sourceid)){
					sid2cidGroupMap.put(g.sourceid, g.cid);
				}
				return true;
			}
		});
	}
	/**
	 * Each entry is [position in ops of the first operation for a new contact, server id parsed as
	 * int]; filled by restoreAddContact, consumed and cleared by commit.
	 */
	private List<Integer[]>operationIndex2SidList = new ArrayList<Integer[]>();
	/**
	 * Chooses an update, an add or a delete for one returned contact and bumps the matching
	 * counter. An op other than add, update or delete is ignored, and a delete whose server id is
	 * unknown locally does nothing.
	 */
	private void buildContactRestoreOperations(List<ContentProviderOperation> ops, Contact ct){
		String sid = ct.sourceid;
		if("add".equalsIgnoreCase(ct.op) || "update".equalsIgnoreCase(ct.op)){
			Integer cid = sid2cidMap.get(sid);
			if(cid!=null){//==服务器的修改是一种编辑操作
                //==如果有这个sid，说明之前已经恢复过，直接发起更新就可以
				opUpdateCount++;
				restoreDiffContact(ops, ct, cid);
			}else{
                Integer cidBySum = checksumBuilder.getCidByCoreChecksumKey(checksumBuilder.computeCoreChecksum(ct.fields));
                //==通过checksum来校验是否是同一条联系人，避免产生重复
                if(cidBySum!=null && cidBySum>0 && !deletedCids.contains(cidBySum)){
                    opUpdateCount++;
                    restoreDiffContact(ops, ct, cidBySum);
                }else {
                    //==这里就是普通的新增了
                    opAddCount++;
                    restoreAddContact(ops, ct, sid);
				}
			}
		}else if("delete".equalsIgnoreCase(ct.op)){
			Integer cid = sid2cidMap.get(sid);
			if(cid!=null){
				opDeleteCount++;
				ct.cid = cid;
                LogUtil.devDebug("deleteContact", "ContactRestoreTask buildContactRestoreOperations delete contactid:" + ct.cid);
                ContactUtil.buildDeleteContactOperations(contactDao, ops, ct.cid);
				PrivateContactData.delContactSid(ct.cid, getUserName());
			}
		}
	}
	
	/**
	 * If a local contact already carries this server id it is deleted first, so the insert does
	 * not leave two copies. The position is recorded before the create operations are appended, so
	 * it points at the first of them, whose result uri commit reads.
	 */
	private void restoreAddContact(List<ContentProviderOperation> ops, Contact ct, String sid){
        int cid = contactDao.queryContactCId(ct.sourceid);
        if(cid>0){
            LogUtil.devDebug("deleteContact", "ContactRestoreTask restoreAddContact delete contactid:" + cid);
            ContactUtil.buildDeleteContactOperations(contactDao, ops, cid);
            PrivateContactData.delContactSid(cid, getUserName());
        }
		Integer []idneces = new Integer[2];
		idneces[0] = ops.size();
		idneces[1] = Integer.parseInt(sid);
		operationIndex2SidList.add(idneces);
		contactDao.buildCreateContactOpertions(ops, ct);
	}
	
	/**
	 * Replaces the text fields with the server copy by deleting them and recreating all fields,
	 * and queues a separate update for starred. The server id is written through updateContactGSid
	 * directly, not through the batch.
	 */
	private void restoreDiffContact(List<ContentProviderOperation> ops, Contact ct, Integer cid){
		ct.cid = cid;
        contactDao.buildDeleteTextFieldsOpertions(ops, ct.cid);
        contactDao.buildCreateFieldsOpertions(ops, ct);
        
        //==更新starred
        RawContact rc = new RawContact();
		rc.cid = ct.cid;
		rc.starred = ct.starred;
		rc.sourceid = ct.sourceid;
        ops.add(contactDao.newUpdateOpertion(rc, "starred"));
		
		contactDao.updateContactGSid(rc);
		
	}
	
	protected void filterGroupFields(Contact ct){//==把分组sid转换为本地分组cid，去掉找不到的分组
        List<Field> filtedFields = ct.fields;
        List<Field> willRemoveFields = new ArrayList<Field>();
        for (Field f : filtedFields) {
            if ("GROUP".equalsIgnoreCase(f.mimetype)) {
                f.value = sid2cidGroupMap.get(f.value);
                // Group sids with no local group come back null from the map; those fields are
                // collected and removed after the loop, because removing inside the for-each would
                // break the iteration.
                if(f.value==null || TextUtils.isEmpty(f.value.toString())){
                	willRemoveFields.add(f);
                }
            }
        }
        for(Field f : willRemoveFields){
        	filtedFields.remove(f);	
        }
	}
	
	/**
	 * Throws UserCancelException before any network work if cancelled. Paging can call this many
	 * times, so the progress step is set only the first time.
	 */
	private ContactRestoreResponse doNetRequest(ContactRestoreRequest request) throws BusinessException, IOException{
		if(isCancelled()){
			throw new UserCancelException();
		}
		if(!isProgressStepPassed(STATUS_ONGOING_C_RESTORE_NET)){
			setProgressStep(STATUS_ONGOING_C_RESTORE_NET);
			startVirtualNetWorkTask();
		}
        String dataTxt = postForText(getURIRoller("v4/revert.action"), request.toBytes(), true);
        ContactRestoreResponse response = null;
        try {
			// A response that fails to parse is reported as an IOException.
			response = new ContactRestoreResponse(dataTxt);
		} catch (JSONException e) {
			e.printStackTrace();
			// The virtual network task is stopped on both the failure and the success path.
			stopVirtualNetWorkTask();
			throw new IOException(e);
		}
		stopVirtualNetWorkTask();
        return response;
	}
	
    /**
     * restoreTotalProgress is the number of changed plus server-added contacts and is the
     * denominator for progress in onSaveContact.
     */
    private int restoreTotalProgress = 0 ;
    private int restoreCurProgress = 0;
	/**
	 * The passes run in this order because server-add paging can already save contacts, and
	 * deletedCids must be complete by then. During step 5 the reports map to 26, 27 and 29.
	 */
	private ContactRestoreRequest buildContactRestoreRequest(ContactChecksumResponse response) throws UserCancelException{
		final ContactRestoreRequest requestBody = new ContactRestoreRequest(LSFUtil.getDeviceId());
		restoreTotalProgress = response.contactDiffSize() + response.contactSAddSize();
		
		buildRestoreDup(response);
		notifyStepProgress(0.2f);
		
		buildRestoreDiff(requestBody, response);
		notifyStepProgress(0.4f);

		buildRestoreServerDeleted(response);
		notifyStepProgress(0.8f);

		buildRestoreServerAdd(requestBody, response);
		return requestBody;
	}
	
	/**
	 * Links each duplicate pair of local cid and server id without downloading anything; the
	 * visitor returns false once cancelled, and the check after the traversal raises
	 * UserCancelException.
	 */
	private void buildRestoreDup(ContactChecksumResponse response) throws UserCancelException{
		response.traverseContactDup(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				RawContact raw = new RawContact();
				raw.cid = b.getInt("cid");
				raw.sourceid = b.getString("sid");
				contactDao.updateContactGSid(raw);
				return !isCancelled();
			}
		});
		if(isCancelled()){
			throw new UserCancelException();
		}
	}
	
	/**
	 * Queues the server id of every contact that differs so its server copy is fetched.
	 */
	private void buildRestoreDiff(final ContactRestoreRequest requestBody, ContactChecksumResponse response) throws UserCancelException{
		response.traverseContactDiff(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle b) {	
				requestBody.addRawContact(b.getString("sid"));
				return !isCancelled();
			}
		});
		if(isCancelled()){
			throw new UserCancelException();
		}
	}

	/**
	 * Deletes local contacts the server removed, flushing whenever the batch grows past
	 * dbCommistSize and once more at the end. On cancel the exception is thrown before the last
	 * flush, so pending deletes are not applied.
	 */
	private void buildRestoreServerDeleted(ContactChecksumResponse response) throws UserCancelException{
        final List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		response.traverseContactSDelete(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				String sid = b.getString("sid");
				Integer cid = sid2cidMap.get(sid);
				if(cid!=null){
					opDeleteCount++;
                    LogUtil.devDebug("deleteContact", "ContactRestoreTask buildRestoreServerDeleted delete contactid:" + cid);
					ContactUtil.buildDeleteContactOperations(contactDao, ops, cid);
					PrivateContactData.delContactSid(cid, getUserName());
					deletedCids.add(cid);
				}
				if(ops.size()>dbCommistSize){
					digestDBBatchOperation(ops);
				}
				return !isCancelled();
			}
		});
		if(isCancelled()){
			throw new UserCancelException();
		}
		digestDBBatchOperation(ops);
	}
	
	private void buildRestoreServerAdd(final ContactRestoreRequest requestBody, ContactChecksumResponse response) throws UserCancelException{
		response.traverseContactSAdd(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				requestBody.addRawContact(b.getString("sid"));
				// Each added id may trigger a page request; a false return from the page check
				// ends the traversal.
				return !isCancelled() && checkOrDoPageRestoreContact(requestBody);				
			}
		});
		if(isCancelled()){
			throw new UserCancelException();
		}
	}
	
	/**
	 * Changed ids are queued first and share the first page. Example: 300 changed and 2500 added
	 * ids send pages at the 700th and 1700th addition, and the last 600 ids are sent by
	 * onStartContactTask. Cancellation sets result to 1; any other failure sets 699, or 1 if
	 * cancelled by then; both return false.
	 */
	private boolean checkOrDoPageRestoreContact(ContactRestoreRequest request) {
		try {
			int size = request.queryRestoreSize();
			//==每满1000条就先请求并保存一页
			if(size>0 && size%1000==0){
				ContactRestoreResponse response = doNetRequest(request);
				if(response!=null){
					onSaveContact(response);
				}
				request.clearContactArray();
			}
			return true;
		} catch (UserCancelException e) {
			e.printStackTrace();
			result = 1;
		} catch (Exception e) {
			e.printStackTrace();
			if(isCancelled()){
				result = 1;
			}else{
				result = 699;
			}
		}
		return false;
	}

	/**
	 * Returns null with result 0 when nothing is left to fetch; otherwise returns the reply for
	 * the last, possibly partial, page.
	 */
	@Override
	protected CommonSyncResponse onStartContactTask(ContactChecksumResponse response) throws BusinessException,
			IOException {
		if(isCancelled()){
			throw new UserCancelException();
		}
		setProgressStep(STATUS_ONGOING_C_RESTORE_DB);
		ContactRestoreRequest request = buildContactRestoreRequest(response);
		if(!request.hasRestoreData()){
			result = 0;
			return null;
		}
		//==此次请求有恢复数据，需要执行联系人请求的过程
		//==新增更改的联系人
		ContactRestoreResponse restoreResponse = doNetRequest(request);
		
		return restoreResponse;
	}

	@Override
	protected void onSaveContact(CommonSyncResponse response) throws BusinessException {
		// Paging can call this once per page, so the step is set only the first time.
		if(!isProgressStepPassed(STATUS_ONGOING_C_RESTORE_DB2)){
			setProgressStep(STATUS_ONGOING_C_RESTORE_DB2);
		}
		// The group map is reloaded on each call, so each page sees the current local groups.
		initGroupMap();
		final List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();//==次数可以公用
		response.traverseContact(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				Contact ct = (Contact) b.get("ct");
                //==过滤掉已经删除掉的分组
                filterGroupFields(ct);
				buildContactRestoreOperations(ops, ct);
                restoreCurProgress++;
                // Counted across all pages. Example: 300 of 1200 gives 0.25, which
                // notifyStepProgress maps to 5+35+10 = 50.
                notifyStepProgress(restoreCurProgress/ (restoreTotalProgress*1.0f));
				
				if(ops.size()>dbCommistSize){
					commit(ops);
				}
				return !isCancelled();
			}
		});
		if(isCancelled()){
			throw new UserCancelException();
		}
		commit(ops);//==最后的也别忘了提交噢
	}

	@Override
	protected void onSaveStatus() {
		// The version is stored only when positive.
		Long version = doFetchServerVersion();
		if(version>0){
			ContactDButil.writeLastServerVersion(mContext, version);
		}
	}

    /**
     * Maps the current step and a 0–1 fraction to an overall percent: band start plus the band
     * width times the fraction, truncated. Example: step 7 at 0.5 gives 5+35+20 = 60. A step of
     * Integer.MAX_VALUE reports 100.
     */
    @Override
    protected void notifyStepProgress(float progress) {
		int nowStatus = getProgressStep();
		if (nowStatus == Integer.MAX_VALUE) {
			notifyProgress(100);
			return;
		}
		int prepareProgress = virtualTaskProgressNumber;
		switch (nowStatus) {
			case 1:
				notifyProgress(0);
				break;
			case STATUS_ONGOING_G_RESTORE:
				notifyProgress(prepareProgress+(int)(5*progress));
				break;
			case STATUS_ONGOING_C_DIFF_DB:
				notifyProgress(prepareProgress+5+(int)(10*progress));
				break;
			case STATUS_ONGOING_C_DIFF_NET:
				notifyProgress(prepareProgress+15+(int)(5*progress));
				break;
			case STATUS_ONGOING_C_RESTORE_DB:
				notifyProgress(prepareProgress+20+(int)(5*progress));
				break;
			case STATUS_ONGOING_C_RESTORE_NET:
				notifyProgress(prepareProgress+25+(int)(10*progress));
				break;
			case STATUS_ONGOING_C_RESTORE_DB2:
				notifyProgress(prepareProgress+35+(int)(40*progress));
				break;
			case STATUS_ONGOING_P_DIFF_DB:
				notifyProgress(prepareProgress+75+(int)(20*progress));
				break;
		}
    }

	
}
