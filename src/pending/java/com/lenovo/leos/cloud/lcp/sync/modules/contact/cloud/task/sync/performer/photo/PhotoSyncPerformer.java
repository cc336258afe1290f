/*
 * Synchronizes contact portraits in two phases, backup and then restore. Backup reads the local
 * photo of each contact the checksum responses flag as new or changed, copies it to a cache file
 * and uploads it through the "portrait" pilot, unless a file with the same length and MD5 was
 * already uploaded by this instance. Each upload queues a PortraitInfo, and the queue is posted to
 * the contact server in batches. Restore asks for server-side added and changed sids in groups of
 * at most 50. It turns each streamed photo into content-provider operations, which are committed
 * in chunks.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.MD5Util;
import com.lenovo.leos.cloud.lcp.file.impl.PilotUtils;
import com.lenovo.leos.cloud.lcp.file.pilot2.CosObject;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotAPI;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileInputPipe;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PortraitInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore.PhotoStreamDownloaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSyncPerformer extends BasePhotoSyncPerformer {

	protected PhotoStreamDownloaderV2 netTask;
	/**
	 * Caches upload results under the "length_md5" key from photoKey, so contacts sharing an
	 * identical picture upload it only once per performer. Entries are only put when the upload
	 * result is non-null, which Hashtable requires.
	 */
	Map<String,CosObject> backedCosObjMap = new Hashtable<String, CosObject>();
	public PhotoSyncPerformer(Context mContext, StepProgressListener stepListener,
			SyncChecksumResponse contactChecksumResponse, SyncChecksumResponse portraitChecksumResponse) {
		super(mContext, stepListener, contactChecksumResponse, portraitChecksumResponse);	
		netTask = new PhotoStreamDownloaderV2(mContext);
	}

	@Override
	protected void startTask() throws BusinessException, IOException {
		// Backup runs before restore, so local changes reach the server before server photos
		// overwrite local rows.
		doPortraitBackup();
		doPortraitRestore();
	}

	protected void doPortraitBackup() throws BusinessException, IOException {
		//backup
		backupExistContactPortraits();
		backupNewContactPortraits();
		try {
			// This final commit flushes infos left below the batch threshold. A JSONException
			// marks result 3 but is swallowed, so restore still runs.
			setProgressStep(2);
			batchCommitPortraitInfo();
		} catch (JSONException e) {
			setResult(3);
			e.printStackTrace();
		}
	}

	private void backupNewContactPortraits() throws IOException, BusinessException {
		// Local contact ids added since the last sync are mapped to their server sid for the
		// current user. Contacts lacking a sid or a raw contact are skipped and not counted in
		// cloudAddCount. Progress is i/len, and an empty list never enters the loop.
		List<Integer> newContactCids = contactChecksumResponse.getContactCAdd();
		int len = newContactCids.size();
		for(int i=0; i<len; i++){
			notifyStepProgress((1f*i)/len);
			Integer cid = newContactCids.get(i);
			String contactSid = PrivateContactData.getContactSid(mContext, cid,getUserName(mContext));
			RawContact rc = contactDao.queryRawContact(cid);
			if(contactSid != null && rc!=null){
				backupOnePortrait(contactSid, rc.contactId);
				cloudAddCount++;
			}
		}
	};
	private void backupExistContactPortraits() throws IOException, BusinessException {
		List<Long> contactSidList = portraitChecksumResponse.getPortraitCDiff();
		// The CAdd sids are appended to the CDiff list so both kinds go through one loop.
		contactSidList.addAll(portraitChecksumResponse.getPortraitCAdd());
		int len = contactSidList.size();
		for(int i=0;i<len;i++){
			notifyStepProgress((1f*i)/len);
			checkCancelOperation();			
			String contactSid = contactSidList.get(i).toString();
			// The server sid is resolved back to a local cid. Entries whose raw contact cannot be
			// found are skipped and not counted in cloudDiffCount.
			Integer dataCid = PrivateContactData.getContactCid(mContext, contactSid,getUserName(mContext));
			RawContact rc = contactDao.queryRawContact(dataCid);
			if(rc != null){
				backupOnePortrait(contactSid, rc.contactId);
				cloudDiffCount++;
			}
		}
	}

	private void backupOnePortrait(String contactSid, Integer dataCid) throws IOException, BusinessException {
		// A contact with no photo stream produces nothing.
		InputStream is = ContactPhotoProxy.openContactPhotoInputStream(mContext,dataCid.longValue());
		if(is!=null){
			// The cache file is named per contact id. The finally block deletes it whether the
			// copy, hash or upload succeeds or throws.
			File f = new File(mContext.getCacheDir().getAbsoluteFile()+"/portrait."+dataCid+".jpg");
			try{
				if(f.exists() || f.createNewFile()){//文件不存在且无法创建文件，跳过
					FileOutputStream fos = new FileOutputStream(f);
					IOUtil.fromTo(is, fos, true);
					String fileMD5String = MD5Util.getFileMD5String(f);
					// For example, a 2048-byte file gives the key "2048_" followed by its MD5. A
					// hit reuses the earlier CosObject and skips the upload.
					CosObject cosObj = backedCosObjMap.get(photoKey(f, fileMD5String));
					if (cosObj == null) {
						PilotAPI pilot = PilotAPI.getInstance("portrait");
						LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
						PilotUtils.loadPilotParameter(mContext);
						// The pilot login and its parameters are refreshed before every upload
						// that is actually needed.
						pilot.ensureLogin("contact.cloud.service.example", lenovoId.getSt("contact.cloud.service.example"));
						cosObj = pilot.upload(new FileInputPipe(f),new HashMap<String, String>());
					}
					// An upload that returns null queues no info and caches nothing, so that
					// portrait is not reported to the server.
					if (cosObj != null) {
						batchBackupPortraitInfo(contactSid, f, cosObj);
						backedCosObjMap.put(photoKey(f, fileMD5String), cosObj);
					}
				}
			} finally{
				f.delete();
			}
		}
	}
	private String photoKey(File f, String fileMD5String) {
		return f.length()+"_"+fileMD5String;
	}
	
	private void batchBackupPortraitInfo(String contactSid, File f, CosObject cosObj) throws IOException, BusinessException {
		portraitInfoList.add(new PortraitInfo(contactSid, cosObj.getLocation(), f.length()));
		// The check is strictly greater than 50, so a commit happens once the 51st info is queued.
		if(portraitInfoList.size()> 50){
			try {
				batchCommitPortraitInfo();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cancellation is checked first. Infos whose toJson fails are dropped from the payload. A
	 * non-zero server result throws with the response body, so clear() is skipped and the queued
	 * infos remain. An empty queue sends no request but is still cleared.
	 */
	private void batchCommitPortraitInfo() throws JSONException, IOException, BusinessException {
		checkCancelOperation();
		JSONObject postData = new JSONObject();
		JSONArray infos = new JSONArray();
		for (PortraitInfo info : portraitInfoList) {
			try {
				infos.put(info.toJson());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		notifyStepProgress(0.5f);
		if(infos.length()>0){
			postData.put("pt", infos);
			// Posts {"pt":[...]} to v5/photobackup.action with a service ticket for the contact
			// service.
			BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(mContext),"v5/photobackup.action",LSFUtil.getServiceTicket(mContext,"contact.cloud.service.example"));
			String respStr = postForText(roller,postData.toString().getBytes("UTF-8"),false);
			CommonSyncResponse backupResponse = new CommonSyncResponse(respStr);
			if(backupResponse.getResult() != 0){
				throw new BusinessException(respStr);
			}
		}
		portraitInfoList.clear();
	}

	protected void doPortraitRestore() throws IOException, BusinessException {
		String deviceId = LSFUtil.getDeviceId(mContext);
		ContactPhotoRestoreRequest request = new ContactPhotoRestoreRequest(deviceId);
		// Server-added and server-changed sids are merged. With none, the field map is never built
		// and no request is sent.
		List<Long> contactSidList = portraitChecksumResponse.getPortraitSAdd();
		contactSidList.addAll(portraitChecksumResponse.getPortraitSDiff());
		if(contactSidList.size()>0){
			buildFieldIdMap();
			setProgressStep(3);
			int len = contactSidList.size();
			for(int i=0;i<len; i++){
				notifyStepProgress((1f*i)/len);
				Long sid = contactSidList.get(i);
				checkCancelOperation();
				request.addPortrait(String.valueOf(sid));
				// With 120 sids, batches of 50, 50 and a final 20 are downloaded.
				if(request.getPortraitSize() >= 50){//max download 50 portraits once
					batchDownloadPortrait(request);
				}
			}
			if(request.getPortraitSize() > 0){
				batchDownloadPortrait(request);
			}
		}
	}

	/**
	 * Maps each server sid to the id of its contact's existing photo row, using only rows whose
	 * data15 holds bytes. saveSinglePhoto later uses the presence of an entry to choose between
	 * replacing and adding.
	 */
	private void buildFieldIdMap() {
		String where = "mimetype = ? and data15 is not null ";
		String[] whereArg = new String[]{"vnd.android.cursor.item/photo"};
		contactDao.traverseContactData(new RawContactDao.DataVisitor() {
			@Override
			public boolean onVisit(Data data, int cur, int total) {
				notifyStepProgress((1f*cur)/total);
				String sid = PrivateContactData.getContactSid(mContext, data.rawContactId, getUserName(mContext));
				if(sid != null){
					byte[] b = data.data15;
					if(b != null && b.length>0){
						sid2fieldIdMap.put(sid, data.cid);
					}
				}
				return true;
			}
		}, where, whereArg, null);
	}
	
	private void batchDownloadPortrait(ContactPhotoRestoreRequest request) throws IOException, BusinessException{
		streamPortraitRestore(request);
		// The request is cleared after streaming, so the next batch starts empty.
		request.clearPortraits();
	}

	private void streamPortraitRestore(ContactPhotoRestoreRequest request) throws IOException, BusinessException{
		// The visitor callbacks and the final commit share this operation list.
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		netTask.setRequestBody(request);
		netTask.setVisitor(new PhotoStreamExecutor.PhotoVisitor() {
			@Override
			public void onVisit(String sid, byte[] photoBytes) {
				try {
					saveSinglePhoto(ops, sid, photoBytes);
				} catch (BusinessException e) {
					e.printStackTrace();
					// A failed photo marks result 2, and the stream continues with the next photo.
					result = 2;
				}				
			}
		});
		netTask.execute();
		
		// Commits operations left below saveSinglePhoto's chunk size once the stream ends.
		if (ops.size() > 0) {
			ContactDButil.commitOperations(mContext, ops);
			ops.clear();
		}
	}
	
	private void saveSinglePhoto(List<ContentProviderOperation> ops, String sid, byte[] photoBytes) throws BusinessException{
		Integer fieldId = sid2fieldIdMap.get(sid);
		Integer cid = PrivateContactData.getContactCid(mContext, sid, LSFUtil.getUserName(mContext));
		// A mapping value of 0 falls back to querying the contact DAO by sid. Photos whose contact
		// still resolves to 0 are skipped.
		if(cid == 0){
			int qcid = contactDao.queryContactCId(sid);
			if(qcid != 0){
				cid = qcid;
			}
		}
		if (cid != null && cid != 0) {
			buildSinglePhotoOperation(ops, photoBytes, fieldId, cid);
		}
		// The chunk check runs even when this photo was skipped. It commits once the list holds
		// more than 50 operations.
		if(ops.size()>50){
			ContactDButil.commitOperations(mContext, ops);
			ops.clear();
		}
	}

	private void buildSinglePhotoOperation(List<ContentProviderOperation> ops, byte[] photoBytes, Integer fieldId,
			Integer cid) {
		Data photo = new Data();
		photo.mimetype = "vnd.android.cursor.item/photo";
		photo.rawContactId = cid;
		photo.data15 = photoBytes;
		// Without an existing photo row, the photo is inserted and counted as a local add.
		// Otherwise the old row is deleted before the insert, so the contact keeps a single photo
		// row, and the change is counted as a local diff.
		if (fieldId == null) {
			localAddCount ++;
			contactDao.newCreateDataOperation(ops, photo, cid);
		} else {
			localDiffCount ++;
			ops.add(contactDao.newDeleteFieldDataOpertion(fieldId));
			contactDao.newCreateDataOperation(ops, photo, cid);
		}
	}

	@Override
	public void cancel() {
		super.cancel();
		// Also stops any download that is in flight, not only the base-class work.
		if(netTask != null){
			netTask.cancel();
		}
	}
}
