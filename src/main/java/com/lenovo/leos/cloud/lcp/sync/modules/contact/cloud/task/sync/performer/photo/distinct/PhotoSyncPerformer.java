/*
 * Synchronizes contact portraits between the device and the cloud in two phases that run in order:
 * backup, then restore. Backup first registers, without uploading, photos the server already holds
 * by pairing a contact sid with an existing photo sid. It then uploads the remaining changed or
 * new photos, grouped by a key from PhotoSyncCache so that contacts sharing one key trigger a
 * single upload. Restore maps each cloud photo sid to the contact sids that use it, fetches
 * download locations, streams the photos through a downloader pool into the contacts provider, and
 * finally records an Adler-32 checksum for each written photo. The checksum response lists are
 * changed in place, so the upload step relies on the fast-backup step having already removed
 * entries it handled.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.TransactionTooLargeException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.CrcAdlerUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoBatchRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoBatchRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoFastBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream.PhotoStreamDownloaderPool;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream.PhotoStreamDownloaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream.PhotoStreamUploaderPool;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.BasePhotoSyncPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.ContactPortrait;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSyncPerformer extends BasePhotoSyncPerformer {
    /**
     * Created in the constructor; cancel() closes the uploader pool and cancels the downloader
     * pool.
     */
    private PhotoStreamUploaderPool uploaderPool;
    private PhotoStreamDownloaderPool downloaderPool;
    // 云端头像psid -> 使用该头像的联系人csid集合
    protected Map<String, Set<String>> pSid2CSidsList = new HashMap<String, Set<String>>();

    /**
     * Its portraitCDiff and portraitCAdd lists are changed in place during backup, so later reads
     * see only what is still left to upload.
     */
    protected PhotoChecksumResponse portraitChecksumResponse;

    /**
     * Shared lookup tables used by both phases: length keys to cids, cid to key, cid to server
     * checksum, sid to server checksum, and cid to existing photo field id.
     */
    private PhotoSyncCache photoSyncCache;
    /**
     * Settings key for the per-batch byte limit; after a TransactionTooLargeException the stored
     * value is halved, but this object keeps the value it read when it was built, so only later
     * instances see the change.
     */
    private static String DB_BINDER_TRANSACTION_SIZE = "DB_BINDER_TRANSACTION_SIZE";
    /**
     * Denominator for upload progress; it is computed before fast backup removes any entries.
     */
    protected int backupPortraitCount = 0;
    protected int restorePortraitCount = 0;
    /**
     * Incremented inside a lock on this object, because downloader callbacks can run concurrently.
     */
    private int curRestorePortrait = 0;

    /**
     * Comma-prefixed list of raw contact ids whose photo was written, such as ",12,40";
     * saveRestoreContactPortrait uses it to build the SQL filter.
     */
    private StringBuilder allRevertCidBuilder = new StringBuilder();
    /**
     * Defaults to 512000 bytes when no value has been saved.
     */
    private long dbBinderTransactionSize = SettingTools.readLong(DB_BINDER_TRANSACTION_SIZE,
            512000L);

    public PhotoSyncPerformer(StepProgressListener stepProgressListener,
            PhotoSyncCache photoSyncCache, PhotoChecksumResponse portraitChecksumResponse) {
        super(stepProgressListener, null, null);
        uploaderPool = new PhotoStreamUploaderPool();
        downloaderPool = new PhotoStreamDownloaderPool();
        this.photoSyncCache = photoSyncCache;
        this.portraitChecksumResponse = portraitChecksumResponse;
    }

    @Override
    protected void startTask() throws BusinessException, ClientDbException, IOException {
        // Backup must run before restore; both phases share photoSyncCache and the checksum
        // response.
        doPortraitBackup();
        doPortraitRestore();
    }

    @Override
    protected void doPortraitBackup() throws BusinessException, IOException {
        setProgressStep(2);
        computeBackupPortraitCount();
        fastBackupContactPortraits();
        backupDiffOrNewContactPortraits();
    }

    @Override
    protected void doPortraitRestore() throws IOException, ClientDbException, BusinessException {
        setProgressStep(3);
        computeRestorePortraitCount();
        // The add and diff arrays feed the same map, so a photo sid ends up with the union of
        // contact sids from both arrays.
        buildPsid2CsidMap(portraitChecksumResponse.getPortraitSAdd());
        buildPsid2CsidMap(portraitChecksumResponse.getPortraitSDiff());
        // 构造oem定制扩展方法
        buildSubRestoreRequest();
        batchDownloadPhoto();
        saveRestoreContactPortrait();
    }

    protected void computeBackupPortraitCount() {
        // Counts every upload candidate, including those later satisfied by fast backup, so upload
        // progress uses this fixed total.
        backupPortraitCount = portraitChecksumResponse.getPortraitCDiff().size()
                + portraitChecksumResponse.getPortraitCAdd().size();
    }

    protected void computeRestorePortraitCount() {
        // The added entries are held in a JSONArray and the changed entries in a List, so one is
        // measured with length() and the other with size().
        restorePortraitCount = portraitChecksumResponse.getPortraitSAdd().length()
                + portraitChecksumResponse.getPortraitSDiffList().size();
    }

    private void fastBackupContactPortraits() throws IOException, BusinessException {
        PhotoFastBackupRequest photoFastBackupRequest = new PhotoFastBackupRequest();
        // Changed entries are matched by contact sid first; added entries are matched by local cid
        // second, and each step removes its matches from its list.
        buildExistFastBackpRequest(portraitChecksumResponse.getPortraitCDiff(),
                photoFastBackupRequest);
        buildCaddFastBackupRequest(photoFastBackupRequest);
        // 构造oem定制扩展方法
        buildSubFastBackupRequest(photoFastBackupRequest);
        doCloudFastPhotoBackup(photoFastBackupRequest);
    }

    /**
     * portraitCAdd holds local cids, and portraitCExist pairs a cid with a photo sid already in
     * the cloud. A cid found in both is sent as sid-to-psid and then removed from portraitCAdd,
     * even when no sid exists, so it is never uploaded.
     */
    private void buildCaddFastBackupRequest(PhotoFastBackupRequest photoFastBackupRequest) {
        JSONArray portraitCExist = portraitChecksumResponse.getPortraitCExist();
        List<String> likePortraitCAdd = portraitChecksumResponse.getPortraitCAdd();

        // With no added cids there is nothing to match, so the loop is skipped.
        if (likePortraitCAdd == null || likePortraitCAdd.size() == 0) {
            return;
        }

        for (int i = 0; i < portraitCExist.length(); i++) {
            JSONObject object = portraitCExist.optJSONObject(i);
            String cid = object.optString("cid");
            String psid = object.optString("psid");
            if (likePortraitCAdd.contains(cid)) {
                String csid = PrivateContactData.getContactSid(Integer.valueOf(cid), getUserName());
                if (!TextUtils.isEmpty(csid)) {
                    photoFastBackupRequest.addPortrait(csid, psid);
                } else {
                    LogUtil.d("DEBUG_TAG", "cid:" + cid + ",can't find sid");
                }
                // 已快速备份的头像不再参与后续上传
                likePortraitCAdd.remove(cid);
            }
        }
    }

    /**
     * portraitCDiff holds contact sids. Each sid that portraitExist pairs with a cloud photo sid
     * is added to the request and removed from the list, so the upload phase skips it.
     */
    protected void buildExistFastBackpRequest(List<String> portraitCDiff,
            PhotoFastBackupRequest photoFastBackupRequest) {

        JSONArray portraitExist = portraitChecksumResponse.getPortraitExist();
        if (portraitCDiff != null && portraitCDiff.size() != 0) {
            int i = 0;
            int portraitExistLength = portraitExist.length();
            for (; i < portraitExistLength; i++) {
                JSONObject object = portraitExist.optJSONObject(i);
                String csid = object.optString("csid");
                String psid = object.optString("psid");
                if (portraitCDiff.contains(csid)) {
                    photoFastBackupRequest.addPortrait(csid, psid);
                    portraitCDiff.remove(csid);
                }

            }
        }
    }

    private void doCloudFastPhotoBackup(PhotoFastBackupRequest photoBackupRequest)
            throws IOException, BusinessException {

        // Skips the network call when nothing matched or when photo sync has been stopped.
        if (photoBackupRequest.getPortraitSize() == 0 || !isDoSyncPhoto()) {
            LogUtil.d("PhotoSync", "中断头像上传");
            return;
        }
        String iostr = postForText(ContactUtil.getURIRoller("v5/fast/photoback.action"),
                photoBackupRequest.toBytes(), true);

        try {
            JSONObject jsonObject = new JSONObject(iostr);
            int result = jsonObject.optInt("result");
            // Only result 0 counts as success. Any other result raises a BusinessException
            // carrying the raw body, and a body that is not JSON is wrapped in one as well.
            if (0 == result) {
                return;
            } else {
                throw new BusinessException(iostr);
            }

        } catch (JSONException e) {
            throw new BusinessException(e);
        }

    }

    /**
     * By this point fast backup has removed its matches. The cids left in portraitCAdd are turned
     * into sids and appended to portraitCDiff, so one list drives the upload.
     */
    private void backupDiffOrNewContactPortraits() throws IOException, BusinessException {
        List<String> portraitCDiff = portraitChecksumResponse.getPortraitCDiff();
        List<String> portraitCAdd = portraitChecksumResponse.getPortraitCAdd();
        // 将portraitCAdd中的CID转换为SID并加入portraitCDiff
        buildCaddCid2Sid(portraitCDiff, portraitCAdd);
        buildSubBackupRequest(portraitCDiff);
        //对头像进行去重操作
        Set<String> sLenSet = findLength2Upload(portraitCDiff);
        if (!isDoSyncPhoto()) {
            LogUtil.d("PhotoSync", "中断头像上传");
            return;
        }
        buildBatchBackupPhotoTask(sLenSet);
    }

    /**
     * Queues one upload per key and reports progress as keys processed over backupPortraitCount.
     * If sync stops midway, progress jumps to the number of keys over that count and the loop
     * ends. result comes from flushing the pool, or is 0 when sync was stopped.
     */
    private void buildBatchBackupPhotoTask(Set<String> sLenSet) throws BusinessException {
        if (sLenSet == null || sLenSet.size() == 0) {
            return;
        }
        int sLenSize = sLenSet.size();
        int i = 0;
        Set<Integer> tempCidSetList;
        for (String sLen : sLenSet) {
            // A key with no cid set queues nothing, but it still advances the index and progress.
            tempCidSetList = photoSyncCache.getLen2CidsMap().get(sLen);
            if (tempCidSetList != null) {
                buildBackupOnePhoto(tempCidSetList, i);
            }
            i++;

            notifyStepProgress(i * 1.0f / backupPortraitCount);
            if(!isDoSyncPhoto()){
                LogUtil.d("PhotoSync", "放弃批量上传头像时，未加入任务的头像 " + (sLenSet.size() - i));
                float f = sLenSize * 1.0f / backupPortraitCount;
                notifyStepProgress(f);
                break;
            }

        }

        if (isDoSyncPhoto()) {
            result = uploaderPool.flush();
        } else {
            LogUtil.d("PhotoSync", "放弃批量上传头像时，未加入任务的头像");
            result = 0;
        }
    }

    /**
     * Joins the sids of every cid sharing this photo with commas; for example, cids with sids "a"
     * and "b" give "a,b". The raw contact and server key come from the first cid in set order that
     * has a sid. Cids without a sid are skipped, and if none has one, nothing is queued and
     * cloudDiffCount stays unchanged.
     */
    private void buildBackupOnePhoto(Set<Integer> cids, int index) throws BusinessException {
        StringBuilder sid = new StringBuilder();
        RawContact rawContact = null;
        String sLen = null;
        int cidSize = 0;
        for (Integer cid : cids) {
            String tempsid = PrivateContactData.getContactSid(cid, getUserName());
            if (!TextUtils.isEmpty(tempsid)) {
                if (cidSize != 0) {
                    sid.append(",");
                }
                cidSize++;
                sid.append(tempsid);
                if (rawContact == null) {
                    rawContact = contactDao.queryRawContact(cid);
                    sLen = photoSyncCache.getCid2ServerLenMap().get(cid);
                }
            }

        }
        if (rawContact != null) {
            // One upload item carries the photo for all the joined sids.
            addPhotoMimeItem2Task(sid.toString(), sLen, rawContact.contactId, index);
            cloudDiffCount++;
        }
    }

    /**
     * Turns each contact sid back into a local cid and collects that cid's key from cid2LenMap.
     * Sids with no cid and cids with no key are dropped.
     */
    private Set<String> findLength2Upload(List<String> portraitCDiff) {
        Set<String> sLenList = new HashSet<String>();
        String clid = null;
        for (int i = 0; i < portraitCDiff.size(); i++) {
            Integer cid = PrivateContactData.getContactCid(portraitCDiff.get(i), getUserName());
            if (cid != null) {
                clid = photoSyncCache.getCid2LenMap().get(cid);
                if (clid != null) {
                    sLenList.add(clid);
                }
            }
        }
        return sLenList;
    }

    /**
     * Empty here; subclasses can adjust the list of contact sids before deduplication.
     */
    protected void buildSubBackupRequest(List<String> portraitCdiff) {
    };

    /**
     * Appends a sid for each cid that has one; cids without a sid are dropped. Integer.valueOf
     * throws NumberFormatException on a non-numeric cid.
     */
    private void buildCaddCid2Sid(List<String> sid, List<String> cids) {

        for (String cid : cids) {
            String sID = PrivateContactData.getContactSid(Integer.valueOf(cid), getUserName());
            if (!TextUtils.isEmpty(sID)) {
                sid.add(sID);
            }

        }
    }

    private void addPhotoMimeItem2Task(String csid, String clid, Integer rawContactId, int index)
            throws BusinessException {
        // If the contact has no readable photo stream, nothing is queued for it.
        InputStream mInputStream = ContactPhotoProxy.openContactPhotoInputStream(mContext,
                rawContactId, true);
        if (mInputStream != null) {
            uploaderPool.addMimeItem(csid, clid, mInputStream, index);
        }
    }

    /**
     * Runs after the downloads. For each recorded raw contact with non-null photo data, it
     * computes the Adler-32 of the bytes now stored in the provider. It saves that with the server
     * key in cid2ServerLenMap as that contact's portrait record.
     */
    private void saveRestoreContactPortrait() {

        long t = System.currentTimeMillis();

        if (allRevertCidBuilder.length() > 0) {
            // 去掉开头的逗号
            allRevertCidBuilder.deleteCharAt(0);

            // The ids are placed directly into the IN clause; only the photo mimetype is passed as
            // a bound argument.
            final String selection = ContactsContract.Data.RAW_CONTACT_ID + " in ("
                    + allRevertCidBuilder.toString() + ") and " + ContactsContract.Data.MIMETYPE
                    + " = ? and " + ContactsContract.CommonDataKinds.Photo.PHOTO + " is not null ";
            final String[] selectionArgs = {
                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
            };

            contactDao.traverseContactData(new RawContactDao.DataVisitor() {

                @Override
                public boolean onVisit(Data data, int index, int total) {
                    String clid = photoSyncCache.getCid2ServerLenMap().get(data.rawContactId);
                    long adler32 = CrcAdlerUtil.computeAdler32(data.data15);
                    ContactPortrait contactPortrait = ContactPortrait.build(data.rawContactId, clid,
                            String.valueOf(adler32));
                    PrivateContactData.saveContactPortrait(mContext, contactPortrait, getUserName());

                    // Returning false stops the traversal once the task is cancelled.
                    return !isCancelled();
                }
            }, selection, selectionArgs, null);

        }
        LogUtil.d("DEBUG_TAG","saveRestoreContactPortrait adler32 ####:" + (System.currentTimeMillis()-t));

    }

    private void batchDownloadPhoto() throws UserCancelException, IOException, ClientDbException,
            BusinessException {
        // With no photo sid mapped to a local contact, no request is sent.
        if (pSid2CSidsList == null || pSid2CSidsList.size() == 0) {
            return;
        }
        if (!isDoSyncPhoto()) {
            LogUtil.d("PhotoSync", "中断头像批量下载");
            return;
        }
        // Called once per downloaded photo, with that downloader's own pending operation list and
        // byte counter.
        downloaderPool.setVisitor(new PhotoStreamDownloaderV2.AutoCommitPhotoVisitor() {

            @Override
            public void onVisit(String psid, byte[] photo, PhotoStreamDownloaderV2 downloaderV2) {
                long photoLen = photo.length;
                // A photo larger than the whole batch limit is dropped for every contact that uses
                // it, and restore progress does not advance for it.
                if (photoLen > dbBinderTransactionSize) {
                    // 图片超过单次事务上限，直接丢弃
                    return;
                }
                // This callback runs on downloader threads while the map is only read, so it must
                // not be changed once downloads start.
                Set<String> cSidList = pSid2CSidsList.get(psid);
                if (cSidList == null)
                    return;
                for (String csid : cSidList) {
                    try {
                        Integer cid = PrivateContactData.getContactCid(csid, LSFUtil.getUserName());
                        // A cid of 0 means no local contact for this sid.
                        if (cid == 0) {
                            continue;
                        }
                        ArrayList<ContentProviderOperation> ops = downloaderV2.getOps();
                        long counter = downloaderV2.getOpsTransactionCounter();
                        // Commits the pending batch before it would reach the limit. With a limit
                        // of 512000, a counter of 400000 and a 150000-byte photo, 550000 ≥ 512000,
                        // so the batch is committed, the counter resets to 0 and then becomes
                        // 150000. The lock on downloaderPool serializes commits across
                        // downloaders.
                        if (counter + photoLen >= dbBinderTransactionSize) {
                            synchronized (downloaderPool) {
                                ContactDButil.commitOperations(mContext, ops);
                                counter = 0;
                            }
                        }

                        // On SDK 14 and above the photo is written directly and ops is left
                        // untouched, but the counter still grows by the photo size.
                        saveSinglePhoto(ops, cid, photo, photoSyncCache.getSid2ServerAdlerMap().get(psid));
                        downloaderV2.setOpsTransactionCounter(counter + photoLen);
                        synchronized (PhotoSyncPerformer.this) {
                            curRestorePortrait++;
                            notifyStepProgress(curRestorePortrait * 1.0f / restorePortraitCount);
                        }
                    } catch (ClientDbException e) {
                        LogUtil.e(e);
                        if (e.getCause() instanceof TransactionTooLargeException) {
                            SettingTools.saveLong(DB_BINDER_TRANSACTION_SIZE,
                                    dbBinderTransactionSize / 2);
                        }
                        result = 2;
                    }

                }
                // Checked after each photo, so a stop request cancels the whole pool once the
                // current photo is handled.
                if (!isDoSyncPhoto()) {
                    downloaderPool.cancel();
                    LogUtil.d("PhotoSync", "中断头像批量下载中，取消");
                }
            }
        });

        // The visitor is set before the list is built and handed over, so it is in place before
        // execute() runs.
        List<PhotoStreamDownloaderV2.DownloadMimeItem> downloadList = buildDownloadItemList();
        downloaderPool.setPortraitList(downloadList);
        if (isDoSyncPhoto()) {
            downloaderPool.execute();
        } else {
            LogUtil.d("PhotoSync", "中断头像批量下载时，执行批量操作前");
        }
    }

    /**
     * nfs entries become items with a path, and pilot entries become items with a key. The server
     * checksum for each sid is cached so saveSinglePhoto can store it for the contact. Sync
     * stopping before or after the request returns an empty list.
     */
    private List<PhotoStreamDownloaderV2.DownloadMimeItem> buildDownloadItemList()
            throws IOException, BusinessException {
        List<PhotoStreamDownloaderV2.DownloadMimeItem> downloadMimeItems = new ArrayList<PhotoStreamDownloaderV2.DownloadMimeItem>();
        if (!isDoSyncPhoto()) {
            LogUtil.d("PhotoSync", "中断头像批量下载时，获取下载地址前");
            return downloadMimeItems;
        }
        PhotoBatchRestoreResponse photoBatchRestoreResponse = buildDownloadPhotoPath();
        if (!isDoSyncPhoto()) {
            LogUtil.d("PhotoSync", "中断头像批量下载时，获取下载地址后");
            return downloadMimeItems;
        }
        JSONArray nfsArray = photoBatchRestoreResponse.getNfsArray();
        JSONArray pilotArray = photoBatchRestoreResponse.getPilotArray();

        for (int i = 0; i < nfsArray.length(); i++) {
            JSONObject object = nfsArray.optJSONObject(i);
            String sid = object.optString("sid");
            String path = object.optString("path");
            String adler = object.optString("adler");
            photoSyncCache.getSid2ServerAdlerMap().put(sid, adler);
            downloadMimeItems.add(new PhotoStreamDownloaderV2.DownloadMimeItem(sid, path, null));
        }

        for (int i = 0; i < pilotArray.length(); i++) {
            JSONObject object = pilotArray.optJSONObject(i);
            String sid = object.optString("sid");
            String key = object.optString("key");
            String adler = object.optString("adler");
            photoSyncCache.getSid2ServerAdlerMap().put(sid, adler);
            downloadMimeItems.add(new PhotoStreamDownloaderV2.DownloadMimeItem(sid, null, key));
        }
        return downloadMimeItems;
    }

    private PhotoBatchRestoreResponse buildDownloadPhotoPath() throws IOException,
            BusinessException {

        PhotoBatchRestoreRequest photoBatchRestoreRequest = new PhotoBatchRestoreRequest();
        int i = 0;
        // Progress runs from 1/n to 1 over the photo sids while the request is filled;
        // checkCancelOperation is called for each sid before it is added.
        for (String psid : pSid2CSidsList.keySet()) {
            i++;
            notifyStepProgress(i * 1.0f / pSid2CSidsList.size());
            checkCancelOperation();
            photoBatchRestoreRequest.addPortrait(psid);
        }
        BizURIRoller uriRoller = new BizURIRoller(LDSUtil.getContactServer(),
                "v5/batch/photorevert.action", LcpConfigHub.init().getLenovoId(),
                "contact.cloud.sync.example");
        String iostr = postForText(uriRoller, photoBatchRestoreRequest.toBytes(), false);
        return new PhotoBatchRestoreResponse(iostr);
    }

    /**
     * Skips entries whose contact sid has no positive local cid. Repeated psid/csid pairs fold
     * into one set entry; for example, two rows with psid "p" and csids "x" and "y" give p → {x,
     * y}.
     */
    private void buildPsid2CsidMap(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            String psid = object.optString("psid");
            String csid = object.optString("csid");
            Integer cid = PrivateContactData.getContactCid(csid, getUserName());
            if (cid == null || cid <= 0) {
                continue;
            }
            Set<String> csidList = pSid2CSidsList.get(psid);
            if (csidList == null) {
                csidList = new HashSet<String>();
                pSid2CSidsList.put(psid, csidList);
            }
            csidList.add(csid);
        }
    }

    /**
     * Synchronized because several downloader threads call it. On SDK 14 and above the photo is
     * streamed straight into the raw contact's display photo. Below that, delete/insert operations
     * are queued in ops and committed later in batches.
     */
    private synchronized void saveSinglePhoto(List<ContentProviderOperation> ops, Integer cid,
            byte[] photoByteArray, String adler) throws ClientDbException {

        if (Build.VERSION.SDK_INT >= 14) {

            saveSinglePhoto(cid, photoByteArray,adler);

        } else {

            buildSinglePhotoOperation(ops, photoByteArray, photoSyncCache.getCid2fieldIdMap().get(cid), cid);

            // The server checksum goes into cid2ServerLenMap, which saveRestoreContactPortrait
            // later reads for this cid.
            photoSyncCache.getCid2ServerLenMap().put(cid, adler);
            allRevertCidBuilder.append(",").append(cid);

        }
    }

    /**
     * Writes the bytes to the raw contact's display photo through a read-write file descriptor.
     * The cid is recorded for the checksum pass only when the write succeeds. IO and null-pointer
     * failures are logged and not rethrown, and the descriptor is closed in every case.
     */
    private synchronized void saveSinglePhoto(Integer cid, byte[] photoByteArray, String adler)  {
        if (Build.VERSION.SDK_INT >= 14) {
            Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, cid), ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
            AssetFileDescriptor afd = null;
            try {
                afd = mContext.getContentResolver().openAssetFileDescriptor(uri,
                        "rw");
                OutputStream os = afd.createOutputStream();
                os.write(photoByteArray);
                os.flush();
                os.close();
                photoSyncCache.getCid2ServerLenMap().put(cid, adler);
                allRevertCidBuilder.append(",").append(cid);
                LogUtil.d("TrackableTask", "success save photo");

            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
                LogUtil.e("TrackableTask", "Failed to write photo because: " + e);
            } finally {
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException e) {
                        LogUtil.e("TrackableTask", "Failed to close photo file because: " + e);
                    }
                }
            }
        }
    }

    /**
     * Without an existing photo field id, an insert is queued and counted as a local add. With
     * one, the old field is deleted before the insert, counted as a local diff. Both operations go
     * into the same ops list, so the delete is applied before the insert.
     */
    private List<ContentProviderOperation> buildSinglePhotoOperation(
            List<ContentProviderOperation> ops, byte[] photoByteArray, Integer fieldId,
            Integer cid) {
        Data photoData = new Data();
        photoData.mimetype = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
        photoData.rawContactId = cid;
        photoData.data15 = photoByteArray;
        if (fieldId == null) {
            localAddCount++;
            contactDao.newCreateDataOperation(ops, photoData, cid);
        } else {
            localDiffCount++;
            ops.add(contactDao.newDeleteFieldDataOpertion(fieldId));
            contactDao.newCreateDataOperation(ops, photoData, cid);
        }

        return ops;

    }

    @Override
    public void cancel() {
        super.cancel();
        uploaderPool.close();
        downloaderPool.cancel();
    }

    @Override
    public Bundle getParams() {
        Bundle params = super.getParams();
        params.putInt("PHOTO_LOCAL_ADD", localAddCount);
        params.putInt("PHOTO_LOCAL_DIFF", localDiffCount);
        params.putInt("PHOTO_CLOUD_ADD", cloudAddCount);
        params.putInt("PHOTO_CLOUD_DIFF", cloudDiffCount);
        return params;
    }

    /**
     * Empty here; an extension point for extra portraits in the fast backup request.
     */
    protected void buildSubFastBackupRequest(PhotoFastBackupRequest photoFastBackupRequest) {

    }

    /**
     * Empty here; an extension point run after the photo sid map is built and before downloads
     * start.
     */
    protected void buildSubRestoreRequest() {

    };
}
