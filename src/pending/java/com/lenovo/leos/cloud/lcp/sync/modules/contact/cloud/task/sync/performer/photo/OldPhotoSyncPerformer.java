/*
 * Two-way contact portrait sync driven by two checksum responses: backup runs first, then restore.
 * Backup turns changed and new contacts into photo streams and uploads them 15 at a time through
 * one shared uploader. Restore sends contact server IDs in pages of 15 and writes each downloaded
 * photo into the contacts provider as batched operations. The add and diff counters filled in
 * along the way are published by getParams. The two buildSub* hooks are empty here so subclasses
 * can widen either list before it is processed.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup.PhotoStreamUploader;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore.PhotoStreamDownloader;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OldPhotoSyncPerformer extends BasePhotoSyncPerformer {
    /**
     * Page size for both directions: uploads go out once 15 photos are queued, and download
     * requests are sent once 15 IDs are collected.
     */
    private static final int PHOTO_PAGE_NUMBER = 15;
    private PhotoStreamUploader uploadTask = new PhotoStreamUploader(mContext, "v4/stream/photobackup.action");
    private PhotoStreamDownloader downloadTask = new PhotoStreamDownloader(mContext, "v4/stream/photorevert.action");
    /**
     * Number of photo streams queued on uploadTask since its last execute; items without a photo
     * stream are not counted.
     */
    private int photoCount;
    /**
     * Shared by both backup phases so progress runs once from 0 to 1 over existing and new
     * contacts together; for example 20 existing plus 10 new gives a divisor of 30.
     */
    int backupTotalCount = 0;
    int backupCurCount = 0;

    public OldPhotoSyncPerformer(Context context, StepProgressListener stepProgressListener,
            SyncChecksumResponse contactChecksumResponse, SyncChecksumResponse portraitChecksumResponse) {
        super(context, stepProgressListener, contactChecksumResponse, portraitChecksumResponse);
    }

    @Override
    protected void startTask() throws BusinessException, IOException {
        doPortraitBackup();
        doPortraitRestore();
    }

    @Override
    protected void doPortraitBackup() throws BusinessException, IOException {
        // Must run first because it sets backupTotalCount, which backupNewContactPortraits divides
        // by.
        backupExistContactPortraits();
        backupNewContactPortraits();
        // Sends whatever is still queued after the last full page, e.g. the 7 photos left from 37.
        uploadTask.execute();
    }

    /**
     *       将新增联系人进行头像备份
     * @throws IOException 
     * @throws BusinessException 
     */
    private void backupNewContactPortraits() throws IOException, BusinessException {
        setProgressStep(4);
        // The loop below only runs when this list is non-empty, and its size is already part of
        // backupTotalCount, so the progress divisor is never zero here.
        List<Integer> newContactCids = contactChecksumResponse.getContactCAdd();
        
        int len = newContactCids.size();
        // Loads every raw contact up front in chunks instead of running one query per contact.
        Map<Integer, RawContact> rawContactMap = loadRawContactMap(newContactCids);
        
        for (int i = 0; i < len; i++) {
            backupCurCount++;
            notifyStepProgress(1.0f * backupCurCount / backupTotalCount);
            

            Integer cid = newContactCids.get(i);
            String contactSid = PrivateContactData.getContactSid(mContext, cid, getUserName(mContext));
            RawContact rc = rawContactMap.get(cid);    
            if (contactSid != null && rc != null) {
                addPhotoMimeItem2Task(contactSid, rc.contactId);
                
                // Counts contacts that have a server ID and a local row, whether or not a photo
                // stream was found for them.
                cloudAddCount++;
            }
            // Because photoCount is reset after each upload, this fires when it reaches exactly
            // 15.
            if(photoCount != 0 && photoCount % PHOTO_PAGE_NUMBER == 0){
                uploadTask.execute();//15张头像批量上传
                photoCount = 0;
            }
        }
    }


    private Map<Integer, RawContact> loadRawContactMap(List<Integer> newContactCids) {
        final Map<Integer, RawContact> rawContactMap = new HashMap<>();
        int index = 0;
        final StringBuilder idBuilder = new StringBuilder();
        for(Integer cid : newContactCids) {
            idBuilder.append(cid).append(",");
            // Flushes every 1000 IDs to keep the IN clause bounded; for 2500 IDs, queries run at
            // 1000 and 2000, and the last 500 are handled after the loop.
            if ( ++index % 1000 == 0) {
                fetchRawContact(rawContactMap, idBuilder);
            }
        }
        // Skipped when the list is empty or was an exact multiple of 1000, since the builder is
        // then already empty.
        if ( idBuilder.length() > 0) {
            fetchRawContact(rawContactMap, idBuilder);
        }
        
        return rawContactMap;
    }

    private void fetchRawContact(final Map<Integer, RawContact> rawContactMap, StringBuilder idBuilder) {
        // Drops the trailing comma so "3,7," becomes the valid list "3,7".
        idBuilder.deleteCharAt(idBuilder.length() - 1);
        contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {

            @Override
            public boolean onVisit(RawContact rawContact, int cur, int totalCount) {
                rawContactMap.put(rawContact.cid, rawContact);
                // Returns false once the task is cancelled.
                return !isCancelled();
            }
        }, "_id in (" + idBuilder.toString() + ")", null);
        // Clears the builder so the next chunk starts with no IDs left over from this one.
        idBuilder.delete(0, idBuilder.length());
    }

    /**
     * 对于已同步过的联系人， 筛选出需要进行头像备份的数据
     * @throws BusinessException 
     * @throws IOException 
     */
    private void backupExistContactPortraits() throws IOException, BusinessException {
        setProgressStep(2);
        List<Long> contactSidList = portraitChecksumResponse.getPortraitCDiff();
        contactSidList.addAll(portraitChecksumResponse.getPortraitCAdd());
        // Hook runs before the total is computed, so entries a subclass adds are counted in the
        // progress total.
        buildSubBackupRequest(contactSidList);
        
        backupTotalCount = contactChecksumResponse.getContactCAdd().size() + contactSidList.size();
        
        int len = contactSidList.size();
        for (int i = 0; i < len; i++) {
            backupCurCount++;
            notifyStepProgress(1.0f * backupCurCount / backupTotalCount);
            checkCancelOperation();
            
            String contactSid = contactSidList.get(i).toString();
            
            // Maps each server ID back to a local ID, then loads its raw contact; IDs with no
            // local row are skipped.
            Integer dataCid = PrivateContactData.getContactCid(mContext, contactSid, getUserName(mContext));
            RawContact rc = contactDao.queryRawContact(dataCid);    
            if (rc != null) {
                addPhotoMimeItem2Task(contactSid, rc.contactId);
                
                cloudDiffCount++;
            }
            if(photoCount != 0 && photoCount % PHOTO_PAGE_NUMBER == 0){
                uploadTask.execute();//15张头像批量上传
                photoCount = 0;
            }
        }
    }
    

    /**
     * Empty here; subclasses may append more server IDs to back up.
     */
    protected void buildSubBackupRequest(List<Long> contactSidList) {

    }

    private void addPhotoMimeItem2Task(String contactSid, Integer dataCid) {
        // Opens the photo by the contact ID; only a non-null stream is queued and counted toward
        // the page.
        InputStream is = ContactPhotoProxy.openContactPhotoInputStream(mContext, dataCid.longValue());
        if(is != null){
            uploadTask.addMimeItem(contactSid, is);
            photoCount++;
        }
    }

    @Override
    protected void doPortraitRestore() throws IOException, BusinessException {
        setProgressStep(3);
        String deviceId = LSFUtil.getDeviceId(mContext);
        ContactPhotoRestoreRequest request = new ContactPhotoRestoreRequest(deviceId);
        
        List<Long> contactSidList = portraitChecksumResponse.getPortraitSAdd();
        contactSidList.addAll(portraitChecksumResponse.getPortraitSDiff());              
        buildSubRestoreRequest(contactSidList);
        
        if (contactSidList.size() > 0) {
            // Built only when there is something to restore; it decides later whether each photo
            // replaces an existing row or is added.
            buildFieldIdMap();
        
            int len = contactSidList.size();
            for (int i = 0; i < len; i++) {
                // Restore progress is its own step, so it counts from 1/len to 1; for 32 IDs,
                // pages go out at 15 and 30, and 2 remain for the final send.
                notifyStepProgress(1.0f * (i + 1) / len);
                Long sid = contactSidList.get(i);
                
                checkCancelOperation();
                
                request.addPortrait(String.valueOf(sid));
                
                if (request.getPortraitSize() >= PHOTO_PAGE_NUMBER) {//15张头像批量下载
                    batchDownloadPortrait(request);
                }
            }
            if (request.getPortraitSize() > 0) {
                batchDownloadPortrait(request);
            }
        }
    }

    /**
     * Empty here; subclasses may append more server IDs to restore.
     */
    protected void buildSubRestoreRequest(List<Long> contactSidList) {

    }

    private void buildFieldIdMap() {
        // Selects only photo rows that actually hold image bytes.
        String where = "mimetype = ? and data15 is not null ";
        final String[] whereArg = {"vnd.android.cursor.item/photo"};
        contactDao.traverseContactData(new RawContactDao.DataVisitor() {

            @Override
            public boolean onVisit(Data data, int cur, int total) {
                float prog = 1.0f * cur / total;
                // Reports step 3 progress while scanning, before the restore loop reports its own
                // progress for the same step.
                notifyStepProgress(prog);
                final String sid = PrivateContactData.getContactSid(
                        mContext, data.rawContactId, getUserName(mContext));
                if (sid != null) {
                    final byte [] b = data.data15;
                    if(b != null && b.length >0 ) {
                        // Keys by contact server ID, with the photo data row's ID as the value, so
                        // saveSinglePhoto can delete that row before adding the new image.
                        sid2fieldIdMap.put(sid, data.cid);
                    }
                }
                // Always true, so the whole table is scanned even after cancel.
                return true;
            }
        }, where,whereArg, null);
    }

    private void batchDownloadPortrait(ContactPhotoRestoreRequest request)
            throws IOException, BusinessException {
        streamPortraitRestore(request);
        // Emptied after each send so the next page holds only new IDs.
        request.clearPortraits();
    }

    private void streamPortraitRestore(ContactPhotoRestoreRequest request)
            throws IOException, BusinessException {
        // Collects operations across every photo in this download; saveSinglePhoto commits part of
        // them early.
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        downloadTask.setRequestBody(request);
        downloadTask.setVisitor(new PhotoStreamExecutor.PhotoVisitor() {

            @Override
            public void onVisit(String sid, byte[] photoBytes) {
                try {
                    saveSinglePhoto(ops, sid, photoBytes);
                } catch (BusinessException e) {
                    e.printStackTrace();
                    // A failed photo marks the result with code 2, and the remaining photos in the
                    // stream are still processed.
                    result = 2;
                }
            }
        });
        downloadTask.execute();
        // Commits what is left below the early-commit threshold once the stream has ended.
        if (ops.size() > 0) {
            ContactDButil.commitOperations(mContext, ops);
            ops.clear();
        }
    }

    private void saveSinglePhoto(List<ContentProviderOperation> ops, String sid, byte[] photoBytes)
            throws BusinessException {
        Integer fieldId = sid2fieldIdMap.get(sid);
        // Falls back to a direct contact query when the private mapping gives 0.
        Integer cid = PrivateContactData.getContactCid(mContext, sid, LSFUtil.getUserName(mContext));
        if(cid == 0){
            int qcid = contactDao.queryContactCId(sid);
            if(qcid != 0){
                cid = qcid;
            }
        }
        if (cid != null && cid != 0) {
            buildSinglePhotoOperation(ops, photoBytes, fieldId, cid);
        }

        // Each photo adds one or two operations, so commits happen at 51 or 52 operations.
        if (ops.size() > 50) {
            ContactDButil.commitOperations(mContext, ops);
            ops.clear();
        }
    }

    private void buildSinglePhotoOperation(List<ContentProviderOperation> ops, byte[] photoBytes,
            Integer fieldId, Integer cid) {
        Data photo = new Data();
        photo.mimetype = "vnd.android.cursor.item/photo";
        photo.rawContactId = cid;
        photo.data15 = photoBytes;
        // No existing photo row means a plain add; otherwise the old row's delete is queued before
        // the insert, so the contact ends with only the new image.
        if (fieldId == null) {
            localAddCount++;
            contactDao.newCreateDataOperation(ops, photo, cid);
        } else {
            localDiffCount++;
            ops.add(contactDao.newDeleteFieldDataOpertion(fieldId));
            contactDao.newCreateDataOperation(ops, photo, cid);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Also stops the shared stream tasks, so a transfer already in progress ends along with
        // the task.
        if (uploadTask != null)
            uploadTask.cancel();
        if (downloadTask != null)
            downloadTask.cancel();
    }

    @Override
    public Bundle getParams() {
        Bundle bundle = super.getParams();
        bundle.putInt("PHOTO_LOCAL_ADD", localAddCount);
        bundle.putInt("PHOTO_LOCAL_DIFF", localDiffCount);
        bundle.putInt("PHOTO_CLOUD_ADD", cloudAddCount);
        bundle.putInt("PHOTO_CLOUD_DIFF", cloudDiffCount);
        return bundle;
    }
}
