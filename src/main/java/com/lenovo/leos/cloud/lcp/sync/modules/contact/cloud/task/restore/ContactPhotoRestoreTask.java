/*
 * Restores contact photos from the cloud into the local contacts provider. startTask first sends a
 * checksum of every local photo (sid and length) and caches sid-to-row ids along the way. A zero
 * result code then leads to restoring the diff and server-added portrait lists. Sids from both
 * lists fill one shared request in pages of 50, and each page is streamed through
 * PhotoStreamDownloader. Each received photo becomes an insert, or a delete plus insert, and these
 * operations are applied in small batches. Progress runs 0, 0.1, 0.2, 0.3, then climbs to 0.9 per
 * photo. Failures are reported through result (-2, 699, 2).
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore;

import android.content.ContentProviderOperation;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream.PhotoStreamDownloader;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream.PhotoStreamExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ContactPhotoRestoreTask extends PhotoTask {

	// 联系人照片分页数
	private static final int PHOTO_PAGE_NUMBER = 50;

	// 数据库数据批量提交数
	private int dbCommitSize = 5;

	// 同步进度计数
	private int syncedNumber = 0;

	/**
	 * Portrait count from the checksum response; the denominator for per-photo progress.
	 */
	private int totalNumber = 0;

	/**
	 * Batch size comes from the setting CONTACT_PHOTO_DB_COMMIT_SIZE, with 5 as the default.
	 */
	public ContactPhotoRestoreTask() {
		dbCommitSize = SettingTools.readInt("CONTACT_PHOTO_DB_COMMIT_SIZE",
				5);
	}

	@Override
	protected void startTask() throws IOException {
		ContactChecksumResponse response = doContactCompare();
		// A null response also covers a reply that failed JSON parsing in doContactCompare.
		if (response == null) {
			LogUtil.e("ContactChecksumResponse is null");
			result = -2;
			return;
		} else {
			int resultCode = response.getResult();
			if (resultCode != 0) {
			
				// Result code 2 maps to 699; any other non-zero code maps to -2, and no restore is
				// attempted.
				if (resultCode == 2) {
					result = 699;
				} else {
					result = -2;
				}
				return;
			}
		}
		doPortraitRestore(response);
	}

	/**
	 * A failed applyBatch is logged and sets result 2, so the lost batch is reported while the task
	 * continues.
	 */
	private void batchUpdateContacts(List<ContentProviderOperation> ops) {
		// Apply all batched operations
		try {
			if(ops.size()>0){
				mContext.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY,
						(ArrayList<ContentProviderOperation>) ops);
			}
		} catch (Exception e) {
			LogUtil.w(e);
			result = 2;
		}
	}

	private void pagePortraitRestore(ContactPhotoRestoreRequest request) throws IOException, BusinessException {
		if (!request.hasRestoreData()) {
			return;
		}
		streamPortraitRestore(request);
	}

	private void streamPortraitRestore(ContactPhotoRestoreRequest request) throws IOException, BusinessException {
		final List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		((PhotoStreamDownloader) netTask).setRequestBody(request);
		// The visitor runs once per downloaded photo and fills the shared ops list; anything left
		// after execute is applied below.
		netTask.setVisitor(new PhotoStreamExecutor.PhotoVisitor() {
			@Override
			public void onVisit(String sid, byte[] photobytes) {
				saveSinglePhoto(ops, sid, photobytes);
			}
		});
		netTask.execute();
		if (ops.size() > 0) {
			batchUpdateContacts(ops);
			ops.clear();
		}
	}

	private void saveSinglePhoto(final List<ContentProviderOperation> ops, String sid, byte[] photobytes) {

		Integer photoFieldCid  = sid2fieldIdMap.get(sid);
		Integer rawContactCid = sid2cidMap.get(sid);
		// The cache is filled only by buildPortraitCheckSum; queryContactCId returning 0 is
		// treated as not found.
		if(rawContactCid==null){//避免缓存中不存在的情况
			int contactCId = contactDao.queryContactCId(sid);
			if(contactCId!=0){
				rawContactCid= contactCId;
			}
		}
		// With no raw contact the photo is dropped, but progress still advances below.
		if(rawContactCid !=null) buildSinglePhotoOperation(ops, photobytes,photoFieldCid,rawContactCid);
		// Commits once the list holds more than dbCommitSize operations; with size 5 that means 6
		// or more.
		if (ops.size() > dbCommitSize) {
			batchUpdateContacts(ops);
			ops.clear();
		}
		// Float division; with totalNumber 100, the 50th photo gives 0.3 + 0.6 * 50 / 100 = 0.6.
		notifyProgress(0.3f + 0.6f * (++syncedNumber) / totalNumber);
	}

	private void buildSinglePhotoOperation(
			final List<ContentProviderOperation> ops,byte[] photobytes,Integer photoFieldCid,Integer rawContactCid) {
		Data pho = new Data();
		pho.mimetype = Photo.CONTENT_ITEM_TYPE;
		pho.rawContactId = rawContactCid;
		if(photobytes==null)
		{
			pho.data15 =null;
		}else{
			pho.data15 = new byte[photobytes.length];
			System.arraycopy(photobytes, 0, pho.data15, 0, photobytes.length);
		}
		// No cached photo row means an insert; otherwise the old photo row is deleted before the
		// new one is inserted, and the matching counter grows.
		if(photoFieldCid == null){
			opAddCount ++;
			//本地不存在，直接insert
			contactDao.newCreateDataOperation(ops, pho, rawContactCid);
		}else{
			opUpdateCount ++;
			//本地和服务器都存在，先delete再add
			ops.add(contactDao.newDeleteFieldDataOpertion(photoFieldCid));
			contactDao.newCreateDataOperation(ops, pho, rawContactCid);
		}
	}

	private void doPortraitRestore(ContactChecksumResponse response) {
		totalNumber = response.getPortraitNumber();
		// With no portraits to restore the task ends here, leaving progress at 0.1.
		if (totalNumber == 0) {
			return;
		}
		notifyProgress(0.2f);

		String deviceId = LSFUtil.getDeviceId();

		final ContactPhotoRestoreRequest request = new ContactPhotoRestoreRequest(deviceId);

		notifyProgress(0.3f);

		// Diff sids go first, then server-added ones, both into the same request; a partial last
		// page is sent by finalPortraitRestore.
		buildRestoreDiff(request, response);

		buildRestoreServerAdd(request,response);

		finalPortraitRestore(request);
	}

	/**
	 * Sends whatever is under a full page; a failure sets result 2 and the request is cleared
	 * either way.
	 */
	private void finalPortraitRestore(ContactPhotoRestoreRequest request) {
		if (request.getPortraitSize() > 0) {
			try {
				pagePortraitRestore(request);
			} catch (Exception e) {
				LogUtil.w(e);
				result = 2;
			}
			request.clearPortraits();
		}
	}

	private void buildRestoreDiff(final ContactPhotoRestoreRequest request, ContactChecksumResponse response) {
		response.traversePortraitDiff(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				request.addPortrait(b.getString("sid"));
				// A full page of 50 is streamed at once; an error sets result 2 and returns false,
				// which stops this traversal.
				if (request.getPortraitSize() >= PHOTO_PAGE_NUMBER) {
					try {
						pagePortraitRestore(request);
					} catch (Exception e) {
						LogUtil.w(e);
						result = 2;
						return false;
					}
					request.clearPortraits();
				}
				// Cancellation also stops the traversal after the current sid.
				return !isCancelled();
			}
		});
	}

	/**
	 * Same paging as buildRestoreDiff, applied to the portraits reported as added on the server.
	 */
	private void buildRestoreServerAdd(final ContactPhotoRestoreRequest request, ContactChecksumResponse response) {
		response.traversePortraitSAdd(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				request.addPortrait(b.getString("sid"));
				if (request.getPortraitSize() >= PHOTO_PAGE_NUMBER) {
					try {
						pagePortraitRestore(request);
					} catch (Exception e) {
						LogUtil.w(e);
						result = 2;
						return false;
					}
					request.clearPortraits();
				}
				return !isCancelled();
			}
		});
	}

	private ContactChecksumResponse doContactCompare() throws IOException {

		notifyProgress(0f);

		ContactChecksumRequest request = buildPortraitCheckSumRequest();

		LenovoId lenovoId = LcpConfigHub.init().getLenovoId();

		BizURIRoller checksumURL = new BizURIRoller(
				LDSUtil.getContactServer(),
				"v4/checksum.action?ys=true",
				lenovoId, "contact.cloud.lps.lenovo.com");

		notifyProgress(0.1f);

		byte[] content = request.toBytes();

		String repJson = postForText(checksumURL, content, true);

		ContactChecksumResponse compareRes = null;

		// A JSON parse failure is only logged, so null is returned and startTask reports -2.
		try {
			compareRes = new ContactChecksumResponse(repJson);
		} catch (JSONException e) {
			LogUtil.w(e);
		}

		return compareRes;
	}

	private ContactChecksumRequest buildPortraitCheckSumRequest() {

		final ContactChecksumRequest checksumRequest = ContactChecksumRequest
				.newPortraitChecksumRequest(LSFUtil.getDeviceId());

		// Selects only photo-type data rows whose photo column is not null.
		String selection = ContactsContract.Data.MIMETYPE + " = ? and "
				+ Photo.PHOTO + " is not null ";

		String[] selectionArgs = { Photo.CONTENT_ITEM_TYPE };

		//获取contact列表
		contactDao.traverseContactData(
				new RawContactDao.DataVisitor() {
					@Override
					public boolean onVisit(Data contactPhoto, int total, int index) {
						buildPortraitCheckSum(checksumRequest, contactPhoto);
						return true;
					}
				}, selection, selectionArgs, null);
		return checksumRequest;
	}

	private void buildPortraitCheckSum(ContactChecksumRequest request, Data data) {
		RawContact rawcontact = contactDao.queryRawContact(data.rawContactId);
		String sid = rawcontact == null ? null : rawcontact.sourceid;

		// Rows without a raw contact sourceid or with empty photo bytes are skipped, as are rows
		// whose contact photo length is not positive; skipped rows get neither a checksum entry
		// nor cache entries.
		if(sid != null && data.data15 !=null&&data.data15.length>0)
		{
			int photoLength = ContactPhotoProxy.getContactPhotoLength(mContext, rawcontact.contactId);
			if (photoLength > 0) {
				request.addPortrait(sid, photoLength);
				sid2fieldIdMap.put(sid, data.cid);
				sid2cidMap.put(sid, rawcontact.cid);
			}
		}
	}

	@Override
	protected PhotoStreamExecutor getNetTask() {
		// Photos are downloaded through a stream executor that posts to the photorevert endpoint.
		return new PhotoStreamDownloader("v4/stream/photorevert.action");
	}
}
