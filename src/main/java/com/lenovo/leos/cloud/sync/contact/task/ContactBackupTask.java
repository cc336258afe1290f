/*
 * Backs up the device's contacts to the cloud as the contact phase of the flow inherited from
 * ContactTaskAdapter, with group and photo backup run as sibling subtasks. The contact phase
 * builds a ContactBackupRequest, posts it gzip-compressed over SSL, and then applies the returned
 * per-contact operations to the local database. With no checksum response, every visible contact
 * is sent as an add. With one, its add, delete, dup and diff lists decide which contacts are
 * added, updated, given a sid locally or reported as deleted. Large requests are posted in pages
 * during the build, and sub-progress is mapped onto bands of overall progress.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.contact.manager.ContactMetadataManager;
import com.lenovo.leos.cloud.sync.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.sync.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.CommonSyncResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ContactBackupRequest;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ContactBackupResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.Visitor;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;
import com.lenovo.leos.cloud.sync.lesafe.blacklist.task.BlackListBackupTask;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ContactBackupTask extends ContactTaskAdapter{
	private static final String TAG = "ContactBackup";
	/**
	 * progressStatus holds one of these phases. notifySubProgress maps each phase to its own band,
	 * and doNetRequest compares them numerically, so their numeric order has to follow the order
	 * of the phases.
	 */
	public static final int STATUS_ONGOING_TYPE 			= 2;//进度检查
	public static final int STATUS_ONGOING_G_BACKUP 		= 1001;//分组备份
	public static final int STATUS_ONGOING_C_DIFF_DB 		= 1002;//联系人备份
	public static final int STATUS_ONGOING_C_DIFF_NET 		= 1003;//联系人备份
	public static final int STATUS_ONGOING_C_BACKUP_DB 		= 1004;//联系人备份
	public static final int STATUS_ONGOING_C_BACKUP_NET 	= 1005;//联系人备份
	public static final int STATUS_ONGOING_P_BACKUP 		= 1006;//头像备份
	
	/**
	 * Sids that the checksum reported as duplicates, filled by buildDupContacts.
	 */
	private final List<String> dupSids = new ArrayList<String>();
	/**
	 * Duplicate and diff sids together. buildDelContactsByPrivateData uses them to avoid reporting
	 * a sid as deleted while it still names live data.
	 */
	private final List<String> dupandDiffSids	= new ArrayList<String>();
	
	 //标记最新的版本号。
	protected long cloudVersion = -1;
	private ContactMetadataManager metaDataManager = new ContactMetadataManagerImpl();

	/**
	 * Set in doContactBackup before the request is built, because checkOrDoPageBackupContact may
	 * post pages with it while the build is still running.
	 */
	private HttpURIMaker uriMaker;

	
	public ContactBackupTask(Context context) {
		super(context);
	}
	
	@Override
	public void initExtraTask(Context context) {
		// This task is the progress listener of both subtasks.
		groupTask 		= new GroupBackupTask(context);
		photoTask 		= new ContactPhotoBackupTask(context);
		groupTask.setProgressListener(this);
		photoTask.setProgressListener(this);
	}
	
	@Override
    protected void onStartGroupTask() {
		setProgressStatus(STATUS_ONGOING_G_BACKUP);
	}
	
	@Override
	protected void onStartPhotoTask() {
		// The photo subtask receives the backup type chosen for this run.
		setProgressStatus(STATUS_ONGOING_P_BACKUP);
		((ContactPhotoBackupTask)photoTask).setBackupType(backupType);
	}
	
	@Override
    protected CommonSyncResponse onStartContactTask(ChecksumResponse checksumBody) throws Exception {
		return doContactBackup(checksumBody);
	}
	
	@Override
	protected void onPostContactTask(CommonSyncResponse response) throws Exception {
		saveResult((ContactBackupResponse)response);
	}
	
	/**
	 * Applies each contact entry of a response. A "delete" queues a provider delete for the mapped
	 * local contact and clears its sid. An "add" or "update" writes the returned sid onto the
	 * local cid. Queued operations are flushed whenever they exceed DB_COMMIT_SIZE, and the rest
	 * are flushed at the end.
	 */
	private void saveResult(ContactBackupResponse response)throws UserCancelException {
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		response.traverseContact(new Visitor(){
			@Override
			public boolean onVisit(Bundle data) {
				if("delete".equals(data.getString("op"))){
					opDeleteCount++;
					// sid2cidMap is keyed by string sid, so the long sid is converted. A delete
					// with no mapped cid is still counted but changes nothing.
					Integer contactId = sid2cidMap.get(String.valueOf(data.getLong("sid")));
					if(contactId != null){
						ops.add(contactDao.newDeleteOpertion(contactId));
						contactDao.deleteContactGSid(contactId);
					}
				}else if("add".equalsIgnoreCase(data.getString("op"))){
					opAddCount++;
					updateRawContactSID(data);
				}else if("update".equalsIgnoreCase(data.getString("op"))){
					opUpdateCount++;
					updateRawContactSID(data);
				}
				if(ops.size() > DB_COMMIT_SIZE){
					digestDBBatchOperation(ops);
				}
				// Returning false ends the traversal. The throw below then skips the final flush,
				// so operations queued since the last flush are not applied.
				return !isCancelled();
			}

			private void updateRawContactSID(Bundle data) {
				RawContact contact = new RawContact(currentUser, data.getInt("cid"), Long.valueOf(data.getLong("sid")));
				contactDao.updateContactGSid(contact);
			}
		});
		
		if(isCancelled()) throw new UserCancelException();
		digestDBBatchOperation(ops);
	}

	/**
	 * When the built request holds nothing to send, result becomes 0 and null is returned instead
	 * of a response.
	 */
	private ContactBackupResponse doContactBackup(ChecksumResponse checksumBody) throws Exception{
		ContactBackupResponse backupResponse = null;
		
		setProgressStatus(STATUS_ONGOING_C_BACKUP_DB);
        String contacturi = "v4/contactbackup.action?gzip=true";
        uriMaker = Utility.getContactURIMaker(context,contacturi);
        uriMaker.setSSL(true);
        
        long beginTime = System.currentTimeMillis();
        ContactBackupRequest backReq;
        // No checksum means a full backup. The incremental path needs the checksum lists to pick
        // contacts.
        if(checksumBody == null){
        	backReq = buildContactBackupRequest(context);
        } else {
        	backReq = buildContactBackupRequest(context, checksumBody);
        }
        
        if(!backReq.hasBackupData()){
			result = 0;
		}else{
			long endBuild = System.currentTimeMillis();
			Log.d("#######","build request:"+(endBuild - beginTime)/1000f);
			backupResponse = doNetRequest(uriMaker,backReq);
			long endResonse = System.currentTimeMillis();
			Log.d("#######","responseTime:"+(endResonse - endBuild)/1000f);
		}
		
		return backupResponse;
	}

	private ContactBackupResponse doNetRequest(HttpURIMaker uriMaker,
			ContactBackupRequest backReq)
			throws Exception, JSONException, IOException {
		ContactBackupResponse backupResponse;
		// Shows the data-analysis step as finished, sized by the number of contacts in the
		// request.
		startVirtualTask(1, backReq.queryBackupSize());//模拟分析数据完成
		if(isCancelled()) throw new UserCancelException();
		// Later pages reach this with progressStatus already at the network phase, so the virtual
		// network task is started only once per run.
		if(this.progressStatus < STATUS_ONGOING_C_BACKUP_NET){
			setProgressStatus(STATUS_ONGOING_C_BACKUP_NET);
			startVirtualNetWorkTask();
		}
		InputStream inputStream = postRequest(uriMaker, backReq);
		backupResponse = new ContactBackupResponse(readTextFromGzipStream(inputStream));
		stopVirtualNetWorkTask();
		return backupResponse;
	}

	private ContactBackupRequest buildContactBackupRequest(final Context context, ChecksumResponse checksumBody) throws UserCancelException {
		String suid = PsDeviceInfo.getDeviceId(context);
		String pid = Utility.getPID(context);
		ContactBackupRequest bodyRequest  = new ContactBackupRequest(suid,pid);
		// Dup handling has to come before the deletion step, because buildDelContactsByPrivateData
		// reads the sids it records in dupandDiffSids.
		buildAddContacts(bodyRequest, checksumBody);
		buildDupContacts(bodyRequest, checksumBody);
		notifySubProgress((float) 0.8);
		buildDiffContacts(bodyRequest, checksumBody);
		notifySubProgress((float) 0.9);
		buildDelContactsByPrivateData(context, bodyRequest);
		return bodyRequest;
	}
    
	private ContactBackupRequest buildContactBackupRequest(final Context context) throws UserCancelException {
		// A full backup starts by clearing this user's cached contact sids.
		PrivateContactData.clearContactSid(currentUser);
		String suid = PsDeviceInfo.getDeviceId(context);
		String pid = Utility.getPID(context);
		ContactBackupRequest bodyRequest  = new ContactBackupRequest(suid,pid);
		buildAllContacts(bodyRequest);
		return bodyRequest;
	}
	
	private void buildAllContacts(final ContactBackupRequest bodyRequest ){
		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact, List<Data> data, int index,int total) {
				// Deleted or empty contacts are skipped, but cancellation still stops the walk.
				if(contact.deleted == 1 || data == null || data.size() == 0){//删除或空联系人都不做备份
					return ! isCancelled();
				}
				return buildBackupContact(bodyRequest,contact, data, index,total);
			}
		});
	}

	//如果客户端有删除，要通知服务器
	private void buildAddContacts(final ContactBackupRequest bodyRequest, ChecksumResponse reponse) throws UserCancelException{
		// Collects local cids as a comma list. It starts with "-1" so every append can lead with a
		// comma; cids 5 and 9 give "-1,5,9". The list is then used as the id filter of the
		// traversal.
		final StringBuilder cidsBuilder = new StringBuilder();
		cidsBuilder.append("-1");
		reponse.traverseContact_c_add(new Visitor() {
			@Override
			public boolean onVisit(Bundle data) {
				int contactCId = data.getInt("cid");
				cidsBuilder.append(',').append(contactCId);
				return true;
			}
		});
		// Entries in the checksum's s_delete list whose sid still maps to a local cid are sent
		// again as adds.
		reponse.traverseContact_s_delete(new Visitor() {
			@Override
			public boolean onVisit(Bundle data) {
				String sid = data.getString("sid");
				Integer cid = sid2cidMap.get(sid);
				if(cid != null){
					cidsBuilder.append(',').append(sid2cidMap.get(sid));
				}
				return true;
			}
		});
		if(cidsBuilder.length() > 0){
			buildAddContacts_x(bodyRequest, cidsBuilder.toString());
		}
		if(isCancelled()) throw new UserCancelException();
	}
	
	private void buildAddContacts_x(final ContactBackupRequest request, String ids) throws UserCancelException{
		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
			
			@Override
			public boolean onVisit(RawContact contact, List<Data> datas, int index,
					int size) {
				return buildBackupContact(request,contact, datas, index, size);
			}
		}, ids);
		if(isCancelled()) throw new UserCancelException();
	}
	
	/**
	 * Turns a contact's Data rows into Fields. GROUP rows are converted to group sids, and IMAGE
	 * rows are left out. Any exception is printed and swallowed, so one bad contact does not end
	 * the traversal. The return value joins the cancel check with the result of paging.
	 */
	private boolean buildBackupContact(final ContactBackupRequest bodyRequest,
			RawContact contact, List<Data> rawContacts, int index, int size) {
		try{
			List<Field> fields = new ArrayList<Field>();
			List<Long> groupField = new ArrayList<Long>();
			for (Data raw : rawContacts) {
				Field field = Field.newInstance(raw);
				if (field != null) {
					if("GROUP".equals(field.mimetype)){
						buildBackupContact_Group(groupField, field);
					}else if(!"IMAGE".equals(field.mimetype)){
						fields.add(field);
					}
				} else {
					Log.d("ContactBackupTask", "Unknown client field:" + raw);
				}
			}
			// Contact building fills 75% of the sub-progress. For index 49 of 100, (49 + 1) / 100
			// * 0.75 = 0.375. In the C_BACKUP_DB band that adds (int)(25 * 0.375) = 9 above the
			// base of 30.
			notifySubProgress((index + 1f) / size * 0.75f);
			bodyRequest.addContact(contact._id,contact.starred != 0,fields,groupField);
		}catch(Exception e){
			e.printStackTrace();
		}
		return !isCancelled() && checkOrDoPageBackupContact(bodyRequest);
	}
	
	/**
	 * The field value holds a local group id. Only all-digit values are looked up, and groups
	 * without a sid are dropped from the contact.
	 */
	private void buildBackupContact_Group(List<Long> groupField, Field field) {
		String groupCId = field.value.toString();
		if(TextUtils.isDigitsOnly(groupCId)){
			int groupCid = Integer.valueOf(groupCId);
			String groupSid = groupDao.queryGroupSid(groupCid);
			if(groupSid != null)
				groupField.add(Long.valueOf(groupSid));
		}
	}
	
	//如果达到PAGE无法直接传输，要分批传
	private boolean checkOrDoPageBackupContact(final ContactBackupRequest bodyRequest) {
		boolean success = true;
		try{
			int len = bodyRequest.queryBackupSize();
			// This runs after every add. Once the request holds a positive multiple of 1100
			// contacts, the page is posted, its result saved and the contact array cleared. For
			// example, the 1100th contact triggers the first page.
			if(len > 0 && len % 1100 == 0){
                ContactBackupResponse response = doNetRequest(uriMaker, bodyRequest);
                saveResult(response);
				bodyRequest.clearContactArray();
			}
		}catch(UserCancelException e){
			// Any failure sets result and returns false, which stops the traversal: 1 for a
			// cancel, -3 for I/O, 2 for a failure while the network is connected, 3 with no
			// network.
			success = false;
			e.printStackTrace();
			result = 1;
		}catch(IOException ioe){
			success= false;
			result = isCancelled()?1:-3;
			Utility.errorFeedBack(context,ioe,getTaskTypeString());
		}catch(Exception e){
			success = false;
			e.printStackTrace();
			if(isCancelled()){
				result = 1;
			}else{
				result = Utility.isNetworkConnected(context) ? 2 : 3;
				Utility.errorFeedBack(context,e,getTaskTypeString());
			}
		}
		
		return success;
	}
	
	/**
	 * For duplicates, the server's sid replaces the local one, and the sid is recorded for the
	 * later deletion checks.
	 */
	private void buildDupContacts(ContactBackupRequest bodyRequest,ChecksumResponse checksumBody)throws UserCancelException{
		//server sid replace local sid
		checksumBody.traverseContact_dup(new Visitor(){

			@Override
			public boolean onVisit(Bundle data) {
				RawContact contact = new RawContact(currentUser,data.getInt("cid"), data.getString("sid"));
				contactDao.updateContactGSid(contact);//用于后续建立sid2cidMap
				dupSids.add(data.getString("sid"));
				dupandDiffSids.add(data.getString("sid"));
				return !isCancelled();
			}
		});
		if(isCancelled()) throw new UserCancelException();
	}
	
	/**
	 * Diff sids that map to local cids are resent as updates. Every diff sid is recorded, mapped
	 * or not, and the list uses the same "-1" prefix as buildAddContacts.
	 */
	private void buildDiffContacts(final ContactBackupRequest bodyRequest, ChecksumResponse checksumBody)throws UserCancelException{
		final StringBuilder cidsBuilder = new StringBuilder();
		cidsBuilder.append("-1");
		checksumBody.traverseContact_diff(new Visitor(){
			@Override
			public boolean onVisit(Bundle data) {
				String sid = data.getString("sid");
				Integer cid = sid2cidMap.get(sid);
				if(cid != null){
					cidsBuilder.append(',').append(sid2cidMap.get(sid));
				}
				dupandDiffSids.add(data.getString("sid"));
				return !isCancelled();
			}
		});
		if(cidsBuilder.length() > 0){
			buildDiffContacts_x(bodyRequest, cidsBuilder.toString());
		}
		
		if(isCancelled()) throw new UserCancelException();
	}

	private void buildDiffContacts_x(final ContactBackupRequest bodyRequest, String ids)throws UserCancelException{
		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact, List<Data> data, int index,int total) {
				List<Field> fields = new ArrayList<Field>();
				List<Long> groupField = new ArrayList<Long>();
				for (Data raw : data) {
					Field field = Field.newInstance(raw);
					if (field != null) {
						if("GROUP".equals(field.mimetype)){
							buildDiffContact_x_group(groupField, raw, field);
						}else if(!"IMAGE".equals(field.mimetype)){
							fields.add(field);
						}
					} else {
						Log.d("ContactBackupTask", "Unknown client field:" + raw);
					}
				}
				// The update carries the contact's current sourceid together with its fields and
				// group sids.
				bodyRequest.updateContact(contact._id,contact.starred != 0,fields,groupField,contact.sourceid);
				return !isCancelled();
			}

			private void buildDiffContact_x_group(List<Long> groupField, Data raw, Field field) {
				String groupCId = field.value.toString();
				if(TextUtils.isDigitsOnly(groupCId)){
					int groupCid = Integer.valueOf(groupCId);
					String groupSid = groupDao.queryGroupSid(groupCid);
					if(groupSid != null)
						groupField.add(Long.valueOf(groupSid));
				}
			}
		}, ids);
		if(isCancelled()) throw new UserCancelException();
	}

	@SuppressWarnings("unused")
	private void buildDelContacts(Context context,final ContactBackupRequest bodyRequest )throws UserCancelException{
		final ArrayList<ContentProviderOperation> deletedOps = new ArrayList<ContentProviderOperation>();
		contactDao.traverseAllInvisibleContact(new RawContactDao.ContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact, List<Data> data, int index,int total) {
				String sid = contact.sourceid;
				if(sid != null){
					if(!dupSids.contains(sid)){
						sid2cidMap.put(sid, contact._id);
						bodyRequest.delContact(Long.valueOf(sid));
					}else{
						contactDao.deleteContactGSid(contact._id);
						deletedOps.add(contactDao.newDeleteOpertion(contact._id));
					}
				}else{
					deletedOps.add(contactDao.newDeleteOpertion(contact._id));
				}
				checksumMergedCids.remove(Integer.valueOf(contact._id));
				return !isCancelled();
			}
		});
		batchCommit(deletedOps);
		for(Integer cid :checksumMergedCids){
			if(cid == null) continue;
			String sid = contactDao.queryContactSId(cid);
			if(sid != null){
				sid2cidMap.put(sid, cid);
				bodyRequest.delContact(Long.valueOf(sid));
			}
		}
		if(isCancelled()) throw new UserCancelException();
		
	}
	
	/**
	 * Finds cached contacts that are no longer on the device. The cached cid-to-sid map is copied,
	 * and every cid still present as a non-deleted raw contact is removed from the copy. What
	 * remains describes deleted contacts. If there is no cache, or it is empty, the method returns
	 * at once.
	 */
	private void buildDelContactsByPrivateData(Context context,final ContactBackupRequest bodyRequest )throws UserCancelException{
		Map<Integer, String> cid2sidMap = PrivateContactData.getClonedContactData(currentUser).keyMap();
		if(cid2sidMap == null//没有缓存删除的联系人，则直接退出删除联系人查询
				|| cid2sidMap.size() <= 0){
			return;
		}
		// The copy keeps the removals away from the map returned by keyMap.
		final Map<Integer, String> tmpcid2sidMap = new HashMap<Integer, String>(cid2sidMap);
		contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
			
			@Override
			public boolean onVisit(RawContact contact, int index, int total) {
				
				String sid = tmpcid2sidMap.get(contact._id);
				if(!TextUtils.isEmpty(sid)){
					tmpcid2sidMap.remove(Integer.valueOf(contact._id));//移除的是保留的联系人SID
				}
				return !isCancelled();
			}
		}, "deleted=0", null);
		
		if(isCancelled()) throw new UserCancelException();
		
		if(tmpcid2sidMap.size() > 0){
			// Both lists come from the same unchanged HashMap, so index location pairs each sid
			// with its own cid.
			List<String> deletedSids = new ArrayList<String>(tmpcid2sidMap.values());
			List<Integer> deletedCids = new ArrayList<Integer>(tmpcid2sidMap.keySet());
			List<String> existSids = new ArrayList<String>(this.sid2cidMap.keySet());
			int location = 0;
			for(String sid : deletedSids){
				// A sid still used by duplicate, diff or known mapped data only has its stale
				// local sid cleared. Any other sid is mapped so that saveResult can find its cid,
				// and then it is reported as deleted.
				if(dupandDiffSids.contains(sid) || existSids.contains(sid)){//联系人同时存在新旧数据中
					contactDao.deleteContactGSid(deletedCids.get(location).intValue());
				}else{
					this.sid2cidMap.put(sid, deletedCids.get(location));
					bodyRequest.delContact(Long.valueOf(sid));
				}
				location ++;
			}
		}
	}
	
	/** 探测是否需要进一步备份 */
	@Override
	protected int queryBackupType() {
		// Returns 0 when the device has nothing to back up, 1 when the device has contacts but the
		// cloud reports none, and 2 when both have contacts.
		setProgressStatus(STATUS_ONGOING_TYPE);
		
		int type = 0;
		long beginLCTime = System.currentTimeMillis();
		if (containsContactsOnDevice()) {
			long endLCTime = System.currentTimeMillis();
			Log.d("#######","localQueryTime:"+(endLCTime - beginLCTime)/1000f);
			if(!containsContactsOnCloud()){
				long endCETime = System.currentTimeMillis();
				Log.d("#######","cloudQueryTime:"+(endCETime - endLCTime)/1000f);
				type = 1;
			}else{
				long endCETime = System.currentTimeMillis();
				Log.d("#######","cloudQueryTime:"+(endCETime - endLCTime)/1000f);
				type = 2;
			}
		}
		return type;
	}
	
	@SuppressWarnings("unused")
	private boolean needBackupOperation(Long version){
		boolean flag = SettingTools.readBoolean(context, "contact_backup_flag", false);//备份前判断一下是否还需要备份
		Long localVersion = SettingTools.readLong(context, "contact_server_version", -1L);
		String lastAccount = SettingTools.readString(context, "CONTACT_LAST_SYNC_USER", "-1");
		
		if (lastAccount.equalsIgnoreCase(currentUser) && flag
				&& localVersion.longValue() == version.longValue()) {
			result = 100;
			return false;
		} else {
			return true;
		}
	}
	
	private boolean containsContactsOnCloud() {
		// Only an all-digit count whose value is zero, such as "0", yields false. An empty or
		// unparseable reply keeps the default of true.
		boolean hasContact = true;
		String cloudContactNumber = doFetchServerContactCount();
		if (!TextUtils.isEmpty(cloudContactNumber) && TextUtils.isDigitsOnly(cloudContactNumber)) { //如果非数字直接返回有联系人
			int contactNumber = Integer.parseInt(cloudContactNumber);
			if (contactNumber <= 0) {
				hasContact = false;
			}
		}
		return hasContact;
	}

	private boolean containsContactsOnDevice() {
		// The walk stops at the first raw contact that is not a deleted contact without a
		// sourceid. A deleted contact that still has a sid therefore counts as a contact.
		contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact, int index, int size) {
				if (contact.deleted == 1 && (contact.deleted == 1 && TextUtils.isEmpty(contact.sourceid))) {
					return true;// 继续检查
				}
				hasContact = true;//包含联系人
				return false;// 不需要遍历完所有的联系人
			}
		}, null, null);
		// With no contacts found and no cached sids for this user, result becomes 110.
		if(!hasContact && !PrivateContactData.containsContactSid(currentUser)){
			result = 110;
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void notifySubProgress(float subProgress){
		switch (progressStatus) {
		case 1: 
			notifyProgress(0);
			break;
		case STATUS_ONGOING_TYPE:
			notifyProgress(1);
			break;
		case STATUS_ONGOING_G_BACKUP:
			notifyProgress(virtualTaskProgressNumber + (int) (5 * subProgress));
			break;
			
		case STATUS_ONGOING_C_DIFF_DB:
			notifyProgress(virtualTaskProgressNumber + 5 + (int) (15 * subProgress));// 5
																						// -
																						// 20
			break;
			
		case STATUS_ONGOING_C_DIFF_NET:
			notifyProgress(virtualTaskProgressNumber + 20 + (int) (10 * subProgress));
			break;
			
		case STATUS_ONGOING_C_BACKUP_DB:
			notifyProgress(virtualTaskProgressNumber + 30 + (int) (25 * subProgress));
			break;
			
		case STATUS_ONGOING_C_BACKUP_NET:
			notifyProgress(virtualTaskProgressNumber + 55 +(int) (20 * subProgress));
			break;
			
		case STATUS_ONGOING_P_BACKUP:
			notifyProgress(virtualTaskProgressNumber + 75 + (int) (20 * subProgress));
			break;
			
		case 10000:
			notifyProgress(100);
			break;
		}
	}
	
	@Override
	public String getStatusDiscription(int status) {
		String statusDiscription = null;
		Resources res = context.getResources();
		if(!isVitualRunning && backupType != 1){
			statusDiscription = res.getString(R.string.progress_contact_backup_check);
		} else {
			statusDiscription = res.getString(R.string.progress_contact_backup_doing);
		}
		return statusDiscription;
	}
	
	@Override
	protected String getActionDescription() {
		return context.getString(R.string.progress_contact_backup_doing);
	}
	
	@Override
	protected int getCompareNetActionValue() {
		return STATUS_ONGOING_C_DIFF_NET;
	}
	
	@Override
	protected int getCompareDiffDBActionValue() {
		return STATUS_ONGOING_C_DIFF_DB;
	}
	
	@Override
	protected void startNoChecksumVirtualTask(){
		// The local contact count is read as a string and parsed here.
		startVirtualTask(1, Integer.parseInt(ContactUtil.doQueryLocalContactNumber(context)));
	}
	
	@Override
	protected String getTaskTypeString(){
		return TAG;
	}
	
	@Override
	protected void onSuccess() {
		SettingTools.saveBoolean(context, "contact_backup_flag", true);// 备份成功
		
		SettingTools.saveLong(context, "contact_server_version", doFetchServerVersion());
		
		int totalVersion = ContactUtil.computeContactVersions(context);// 计算得到联系人的总版本号
		SettingTools.saveInt(context, "contact_local_total_version",totalVersion);
		
		// 联系人备份完成后，需要继续进行黑名单备份
		BlackListBackupTask blacklistBackup = new BlackListBackupTask(context);
		blacklistBackup.start();
		
		cloudVersion = doFetchServerVersion();
		if (cloudVersion > 0) {
			SettingTools.saveLong(context, "contact_restore_server_version", cloudVersion);
		}

	}

	@Override
	protected String getTrackActionName() {
		return "CTB";
	}

	@Override
	protected void getUserActionFinish() {

	}

	@Override
	protected void getUserActionCancel() {
		
	}

	@Override
	protected String getGroupSyncTicket() {
		return context.getString(R.string.progress_contact_backup_2);
	}
}
