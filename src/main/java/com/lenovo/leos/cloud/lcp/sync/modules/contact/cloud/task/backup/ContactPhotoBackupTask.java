/*
 * Backs up contact photos to the server in pages of ten through a stream uploader, reporting the
 * first 30% of progress. With checksum on, buildPortraitCheckSumRequest first collects every local
 * photo row that has a source id into a checksum request and fills sid2cidMap and sid2fieldIdMap.
 * The request is posted, and only the sids the response lists as changed or deleted on the server
 * are queued, so the map must be filled before streamBackupPortrait runs. With checksum off, every
 * photo row whose raw contact has a source id is queued. addPhotoMimeItem2Task queues each photo
 * stream on the shared netTask, and each getNetTask().execute() sends what has been queued.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream.PhotoStreamExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream.PhotoStreamUploaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ContactPhotoBackupTask extends PhotoTask{
	
	/**
	 * Number of queued photos after which the uploader is executed, so one request carries at most
	 * this many photos.
	 */
	private static final int PHOTO_PAGE_NUMBER = 10;
	/**
	 * Count of photos queued in the last pass; the checksum path overwrites it with the number of
	 * sids processed.
	 */
	public int syncedNumber = 0;
	@Override
	protected void startTask() throws IOException, BusinessException {
		// 1.check data
		ContactChecksumResponse ccr = null;
		// A null response skips this check, and doPortraitBackup then returns without uploading,
		// so result keeps whatever value it already had.
		if(isChecksum()){
			ccr = doPhotoCompare();
			if(ccr != null && ccr.getResult() != 0){
				// A response result of 2 maps to 699 and any other nonzero value to -2; nothing is
				// uploaded in either case.
				if(ccr.getResult() == 2)
					result = 699;
				else
					result = -2;
				return ;
			}
		}
		// 2.start backup
		doPortraitBackup(ccr);
	}
	
	private void doPortraitBackup(ContactChecksumResponse ccr) throws BusinessException{
		if(isChecksum()){
			// No response, or a count of zero changed portraits, means nothing is queued and the
			// uploader is never executed.
			if(ccr == null || ccr.getPortraitNumber() == 0)
				return;
			doAddPortraitOperations(ccr);
		}
		else{
			doAddPortraitOperations();
		}
	}
	
	private void doAddPortraitOperations() throws BusinessException{
		final String[] selectionArgs = new String[]{CONTACT_PHOTO};
		final BusinessException[] uploadError = new BusinessException[1];
		contactDao.traverseContactData(new RawContactDao.DataVisitor(){
			int photoCount = 0;
			@Override
			public boolean onVisit(Data data, int indexOfCount, int countOfQuery) {
				RawContact rawContact = contactDao.queryRawContact(data.rawContactId);
				// Rows whose raw contact is missing or has no source id are skipped, since the
				// server side is keyed by sid.
				String rcSid = rawContact == null ? null : rawContact.sourceid;
				if(rcSid != null){
					byte[] photo = data.data15;
					if(photo !=null && photo.length > 0){
						addPhotoMimeItem2Task(rcSid, rawContact.contactId);
						this.photoCount ++;
						syncedNumber++;
						// upload each full page of photos
						if(photoCount != 0 && photoCount % PHOTO_PAGE_NUMBER == 0){
							try {
								getNetTask().execute();
							} catch (Exception e) {
								e.printStackTrace();
								uploadError[0] = e instanceof BusinessException ? (BusinessException) e : new BusinessException(e);
								// Returning false stops the traversal, so a failed page ends the
								// whole pass; its error is rethrown after the traversal.
								return false;
							}
						}
					}
				}
				// Progress runs from 0 to 0.3 as rows are visited, counting skipped rows too.
				notifyProgress((indexOfCount + 1) * 0.3F / countOfQuery);
				return !isCancelled();
			}
		}, 
		"mimetype = ? and data15 is not null ", selectionArgs, null); 
		if (uploadError[0] != null)
			throw uploadError[0];
		// This runs even when no photo was queued or a cancel stopped the traversal early, and
		// covers any partial last page.
		getNetTask().execute();
	}
	
	private void doAddPortraitOperations(ContactChecksumResponse ccr) throws BusinessException{
		List<String> cphotoSidList = getAddPhotoContactSidList(ccr);
		int totalContact = cphotoSidList.size();
		int optPhotoCount = 0;
		// The index is 1-based because streamBackupPortrait both reads the list with index minus
		// one and uses the index directly for progress; 23 sids execute at 10 and 20, then once
		// more for the last 3.
		for(int i=1; i<=totalContact; i++){
			streamBackupPortrait(cphotoSidList, i, totalContact);
			optPhotoCount++;
			if(optPhotoCount != 0 && optPhotoCount % PHOTO_PAGE_NUMBER == 0){
				getNetTask().execute();
			}
		}
		getNetTask().execute();
		// This counts every sid handled, including those whose raw contact was not found and so
		// queued nothing.
		syncedNumber = optPhotoCount;
	}
	
	private static final String CONTACT_PHOTO = "vnd.android.cursor.item/photo";
	private void streamBackupPortrait(List<String> cphotoSidList, int currentItem, int contactNumber) throws UserCancelException{
		// Throwing here, rather than returning, aborts the loop in the caller so no further pages
		// are sent.
		if(isCancelled())
			throw new UserCancelException();
		
		String sid = cphotoSidList.get(currentItem - 1);
		Integer contactId = sid2cidMap.get(sid);
		RawContact rawContact = contactDao.queryRawContact(contactId);
		if(rawContact != null){
			addPhotoMimeItem2Task(sid, rawContact.contactId);
		}
		notifyProgress(currentItem * 0.3F / contactNumber);
	}	
	
	private void addPhotoMimeItem2Task(String sid, Integer contactId){
		InputStream photoIS = ContactPhotoProxy.openContactPhotoInputStream(mContext, contactId.longValue());
		// A null stream queues nothing; the cast relies on netTask being the uploader that
		// getNetTask creates.
		if(photoIS != null)
			((PhotoStreamUploaderV2) netTask).addMimeItem(sid, photoIS);
	}
	
	private List<String> getAddPhotoContactSidList(ContactChecksumResponse ccr) throws UserCancelException{
		final List<String> addSidList = new ArrayList<String>();
		ccr.traversePortraitDiff(new ContactProtocol.Visitor(){
			@Override
			public boolean onVisit(Bundle kb) {
				// Portraits that differ are counted as updates, while those deleted on the server
				// are counted as adds below, because both are uploaded again.
				opUpdateCount++;
				addSidList.add(kb.getString("sid"));
				return !isCancelled();
			}
		});
		ccr.traversePortraitSDelete(new ContactProtocol.Visitor(){
			@Override
			public boolean onVisit(Bundle kb) {
				opAddCount++;
				addSidList.add(kb.getString("sid"));
				return !isCancelled();
			}
		});
		
		// A cancel during either traversal becomes an exception here, so a partial list is never
		// returned.
		if(isCancelled())
			throw new UserCancelException();
		
		return addSidList;
	}
	
	private ContactChecksumResponse doPhotoCompare()throws IOException{
		//create request
		ContactChecksumRequest request = buildPortraitCheckSumRequest();
		
		//start request
		String uri = "v4/checksum.action?ys=true";
		LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
		BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(), uri, lenovoId, "contact.cloud.example");
		byte[] requestBytes = request.toBytes();
		
		String responseTxt = postForText(roller, requestBytes, true);
		
		ContactChecksumResponse response = null;
		try {
			// If the text cannot be parsed, null is returned and the backup ends without uploading
			// or changing result.
			response = new ContactChecksumResponse(responseTxt);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return response;
	}

	private ContactChecksumRequest buildPortraitCheckSumRequest(){
		String deviceId = LSFUtil.getDeviceId();
		final ContactChecksumRequest request = ContactChecksumRequest.newPortraitChecksumRequest(deviceId);
		
		final String[] selectionArgs = new String[]{CONTACT_PHOTO};
		contactDao.traverseContactData(new RawContactDao.DataVisitor(){
			@Override
			public boolean onVisit(Data data, int indexOfCount,
					int countOfQuery) {
				buildPortraitCheckSum(request, data);
				// Progress also spans 0 to 0.3 here; the upload pass then counts through the same
				// range again.
				notifyProgress((indexOfCount+1.f)/countOfQuery*0.3F);
				return true;
			}
		}, 
		"mimetype = ? and data15 is not null ", selectionArgs, null);
		
		return request;
	}
	
	/**
	 * Only rows with a source id, non-empty photo bytes and a positive photo length from
	 * ContactPhotoProxy enter the request, and each records its data cid and raw contact cid under
	 * that sid.
	 */
	private void buildPortraitCheckSum(ContactChecksumRequest request, Data data){
		RawContact rawContact = contactDao.queryRawContact(data.rawContactId);
		String rcSid = rawContact == null ? null : rawContact.sourceid;
		if(rcSid != null){
			byte[] photo = data.data15;
			if(photo !=null && photo.length > 0){
				int length = ContactPhotoProxy.getContactPhotoLength(mContext, rawContact.contactId);
				if(length > 0){
					request.addPortrait(rcSid, length);
					sid2fieldIdMap.put(rcSid, data.cid);
					sid2cidMap.put(rcSid, rawContact.cid);
				}				
			}
		}
	}

	@Override
	protected PhotoStreamExecutor getNetTask() {
		// Created once and reused, so every page is sent by the same uploader instance.
		if (netTask == null) {
			netTask = new PhotoStreamUploaderV2("v4/stream/photobackup.action");
		}
		return netTask;
	}
}
