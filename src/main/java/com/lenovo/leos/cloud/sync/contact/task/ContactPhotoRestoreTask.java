/*
 * Restores contact photos from the cloud onto the device's contacts. start() first sends the
 * server a checksum of local photos keyed by source id, recording for each source id its local
 * photo data row and raw contact; the reply lists differing and server-added portraits. Those
 * source ids are grouped into requests of up to 30, each streamed through PhotoStreamDownloader,
 * and every received photo becomes insert or delete-plus-insert ContentProviderOperations applied
 * in small batches. The two maps filled during the checksum step decide between adding and
 * replacing a photo, so that step must run before any download. Progress runs from 0 to 20, then
 * up to 70 during downloads, then 100.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ChecksumRequest;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ContactPhotoRestoreResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.Visitor;
import com.lenovo.leos.cloud.sync.contact.task.net.PhotoStreamDownloader;
import com.lenovo.leos.cloud.sync.contact.util.ContactPhotoProxy;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ContactPhotoRestoreTask extends BaseTaskAdapter {

    /**
     * Largest number of source ids sent in one photo download request; once a traversal fills a
     * page to this size, the page is downloaded and cleared.
     */
    private static final int PHOTO_PAGE_NUMBER = 30;

    /**
     * Pending operations are flushed once their count exceeds this; the constructor replaces the
     * default 5 with the stored setting, which batchUpdateContacts lowers after a failed batch.
     */
    private int dbCommitSize = 5;

    /**
     * Both maps are keyed by source id and filled only in buildPortraitCheckSum: one holds the raw
     * contact id, the other the id of the existing photo data row, whose presence turns an insert
     * into a delete plus insert.
     */
    private Map<String, Integer> sid2cidMap = new HashMap<String, Integer>();
    private Map<String, Integer> sid2fieldIdMap = new HashMap<String, Integer>();

    /**
     * syncedNumber counts photos handled, including ones skipped for lack of a local contact;
     * totalNumber is the server's portrait count and is the divisor of the progress fraction.
     */
    private int syncedNumber = 0;
    private int totalNumber = 0;

    private PhotoStreamDownloader netTask = null;

    public static final int STATUS_ONGOING_P_DIFF_DB = 1007;
    public static final int STATUS_ONGOING_P_DIFF_NET = 1008;
    public static final int STATUS_ONGOING_P_RESTORE_DB = 1009;
    public static final int STATUS_ONGOING_P_RESTORE_NET = 1010;
    public static final int STATUS_ONGOING_P_RESTORE_DB2 = 1011;

    public ContactPhotoRestoreTask(Context context) {
        super(context);
        this.dbCommitSize = SettingTools.readInt(context, "CONTACT_PHOTO_DB_COMMIT_SIZE", this.dbCommitSize);
    }

    private void initNetTask(){
        netTask = new PhotoStreamDownloader(context, "v4/stream/photorevert.action");
    }
    /**
     * Result codes set here: -2 or -3 when the checksum reply reports failure (-3 for reply result
     * 2), 4 on authorization failure, 1 on user cancel, 6 for an unknown host, -3 for other I/O
     * errors and 2 for anything else; notifyFinish runs in every case.
     */
    @Override
    public int start() {
        try {
            initNetTask();
            if (Utility.isServerReachable(context, netCancelLister)) {
                ChecksumResponse checksumBody = this.doContactCompare();
                if (checksumBody.getResult() != 0) {
                    errorMsg = checksumBody.getError();
                    if (checksumBody.getResult() == 2) {
                        result = -3;
                    } else {
                        result = -2;
                    }
                } else {
                    this.doPortraitRestore(context, checksumBody);
                    notifyProgress(100);
                }
            } else {
                // An unreachable server goes through the IOException handler, giving -3, or 1 if
                // the task was cancelled.
                throw new IOException();
            }
        } catch (STAuthorizationException ste) {
            ste.printStackTrace();
            result = 4;
        } catch (UserCancelException e) {
            result = 1;
        } catch (UnknownHostException e) {
            result = 6;
        } catch (IOException e) {
            result = isCancelled() ? 1 : -3;
        } catch (Exception e) {
            result = isCancelled() ? 1 : 2;

            ReaperUtil.traceThrowableLog(e);
        } finally {
            notifyFinish();
        }

        return result;
    }

    /**
     * Applies photos carried inside a restore response: each visited Contact becomes operations
     * through buildPhotoUpdateOperation, flushed with the same size rule and progress formula as
     * saveSinglePhoto, and the remainder is applied after the traversal.
     */
    private void saveResult(ContactPhotoRestoreResponse restoreResponse) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        restoreResponse.traversePortraits(currentUser, new Visitor() {
            @Override
            public boolean onVisit(Bundle params) {

                Contact c = (Contact) params.get("ct");
                buildPhotoUpdateOperation(ops, c);

                if (ops.size() > dbCommitSize) {
                    batchUpdateContacts(ops);
                    ops.clear();
                }

                syncedNumber++;

                notifyProgress( 20 + (int) ((float) syncedNumber / totalNumber * 50) );

                return true;
            }
        });
        batchUpdateContacts(ops);
    }

    /**
     * Falls back to a DAO lookup when the source id was not recorded during the checksum step; a
     * lookup result of 0 leaves cid null and the contact is skipped. When a photo row is known,
     * that row is deleted before the fields are recreated.
     */
    private void buildPhotoUpdateOperation(ArrayList<ContentProviderOperation> ops, Contact c) {
        String sid = c.sourceid;
        Integer fieldId = sid2fieldIdMap.get(sid);
        Integer cid = sid2cidMap.get(sid);
        if (cid == null) {
            int qcid = contactDao.queryContactCId(c.sourceid);
            if (qcid != 0) {
                cid = qcid;
            }
        }
        if (cid != null) {
            c._id = cid;
            if (fieldId == null) {
                opAddCount ++;
                contactDao.buildCreateFieldsOpertions(ops, c);
            } else {
                opUpdateCount ++;
                ops.add(contactDao.newDeleteFieldDataOpertion(fieldId));
                contactDao.buildCreateFieldsOpertions(ops, c);
            }
        }
    }

    /**
     * Applies all pending operations to the contacts provider in one batch; callers clear the list
     * afterwards even when it fails, so the failed operations are dropped.
     */
    private void batchUpdateContacts(ArrayList<ContentProviderOperation> ops) {
        try {
            if (ops.size() > 0) {
                context.getContentResolver().applyBatch("com.android.contacts", ops);
            }
        } catch (Exception e) {
            //decrease commit size
            e.printStackTrace();
            // On failure the stored commit size shrinks to half plus one, so 5 becomes 3, then 2,
            // where it stays because 2/2+1 is 2. The dbCommitSize of this run is unchanged, so the
            // smaller size applies only to tasks constructed later.
            int commitSize = SettingTools.readInt(context, "CONTACT_PHOTO_DB_COMMIT_SIZE", 5);
            commitSize = commitSize/2 +1;

            SettingTools.saveInt(context, "CONTACT_PHOTO_DB_COMMIT_SIZE", commitSize);
            result = 2;
        }
    }

    private void pagePortraitRestore(ContactPhotoRestoreRequest request) throws Exception {
        if (request.hasRestoreData()) {
            streamPortraitRestore(request);
        }
    }

    /**
     * The listener runs once per photo while execute() reads the stream, so operations build up
     * and flush during the download; whatever is left after execute returns is applied here.
     */
    private void streamPortraitRestore(ContactPhotoRestoreRequest request) throws Exception, JSONException, IOException{
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        netTask.setRequestBody(request.toString());
        netTask.setListener(new PhotoStreamDownloader.PhotoReader() {

            @Override
            public void onGetPhoto(String sid, byte[] photoBytes) {
                saveSinglePhoto(ops, sid, photoBytes);
            }
        });
        netTask .execute();
        if(ops.size()>0){
            batchUpdateContacts(ops);
            ops.clear();
        }
    }

    /**
     * Each photo adds one or two operations, so with dbCommitSize 5 a flush happens once six or
     * more are pending. Progress maps handled photos onto 20 to 70: with 15 of 30 done, 20 + 0.5 *
     * 50 gives 45.
     */
    private void saveSinglePhoto(ArrayList<ContentProviderOperation> ops, String sid, byte[] photoBytes) {
        Integer fieldId = sid2fieldIdMap.get(sid);
        Integer cid = sid2cidMap.get(sid);
        if (cid == null) {
            int qcid = contactDao.queryContactCId(sid);
            if (qcid != 0) {
                cid = qcid;
            }
        }
        if (cid != null) {
            buildSinglePhotoOperation(ops, photoBytes, fieldId, cid);
        }

        if (ops.size() > dbCommitSize) {
            batchUpdateContacts(ops);
            ops.clear();
        }
        syncedNumber++;

        notifyProgress( 20 + (int) ((float) syncedNumber / totalNumber * 50) );
    }


    /**
     * Builds a photo data row that carries the raw bytes in data15 for the given contact id; when
     * an existing photo row is known, a delete of that row is queued ahead of the insert.
     */
    private void buildSinglePhotoOperation(ArrayList<ContentProviderOperation> ops, byte[] photoBytes, Integer fieldId,
            Integer cid) {
        Data photo = new Data();
        photo.mimetype = "vnd.android.cursor.item/photo";
        photo.raw_contact_id = cid;
        photo.data15 = photoBytes;

            if (fieldId == null) {
                opAddCount ++;
                contactDao.newCreateDataOperation(ops, photo, cid);
            } else {
                opUpdateCount ++;
                ops.add(contactDao.newDeleteFieldDataOpertion(fieldId));
                contactDao.newCreateDataOperation(ops, photo, cid);
            }
    }

    private void doPortraitRestore(Context context, ChecksumResponse checksumBody) {

        totalNumber = checksumBody.getPortraitNumber();
        // With no portraits to restore, nothing is requested and start() goes straight to progress
        // 100.
        if (totalNumber == 0) {
        } else {
            progressStatus = STATUS_ONGOING_P_RESTORE_DB;

            notifyProgress(20);
            String deviceId = PsDeviceInfo.getDeviceId(context);
            String pid = Utility.getPID(context);

            ContactPhotoRestoreRequest request = new ContactPhotoRestoreRequest(deviceId, pid);

            progressStatus = STATUS_ONGOING_P_RESTORE_DB2;
            notifyProgress(20);
            // request the photos of differing and server-added contacts page by page

            this.buildRestoreDiff(request, checksumBody);
            this.buildRestoreServerAdd(request, checksumBody);

            // restore the remaining partial page
            this.finalPortraitRestore(request);
        }
    }

    private void finalPortraitRestore(ContactPhotoRestoreRequest request) {
        if (request.getPortraitSize() > 0) {
            try {
                // An error here sets result 2 (1 when cancelled), but start() still reports
                // progress 100 and returns that code.
                pagePortraitRestore(request);
            } catch (Exception e) {
                e.printStackTrace();
                result = isCancelled() ? 1 : 2;
            }
            request.clearPortraits();
        }
    }

    /**
     * Adds each differing source id to the shared request and downloads once 30 are queued.
     * Returning false, after a download error that records result 1 or 2 or after cancellation,
     * asks the traversal to stop.
     */
    private void buildRestoreDiff(final ContactPhotoRestoreRequest request, ChecksumResponse checksumBody) {
        checksumBody.traversePortrait_diff(new Visitor() {
            @Override
            public boolean onVisit(Bundle params) {

                String sid = params.getString("sid");
                request.addPortrait(sid);

                if (request.getPortraitSize() >= PHOTO_PAGE_NUMBER) {
                    try {
                        pagePortraitRestore(request);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = isCancelled() ? 1 : 2;
                        return false;
                    }
                    request.clearPortraits();

                }

                return !isCancelled();
            }
        });
    }

    /**
     * Same paging and stop rules as buildRestoreDiff, applied to the server-added portrait list.
     */
    private void buildRestoreServerAdd(final ContactPhotoRestoreRequest request, ChecksumResponse checksumBody) {
        checksumBody.traversePortrait_s_add(new Visitor() {
            @Override
            public boolean onVisit(Bundle params) {
                String sid = params.getString("sid");
                request.addPortrait(sid);

                if (request.getPortraitSize() >= PHOTO_PAGE_NUMBER) {
                    try {
                        pagePortraitRestore(request);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = isCancelled() ? 1 : 2;
                        return false;
                    }
                    request.clearPortraits();

                }

                return !isCancelled();
            }
        });
    }

    /**
     * Posts the local checksum over SSL and parses the gzip-compressed reply; building the request
     * also fills the source id maps that the restore uses later.
     */
    private ChecksumResponse doContactCompare() throws Exception {
        progressStatus = STATUS_ONGOING_P_DIFF_DB;

        notifyProgress(0);

        ChecksumRequest requestBody = this.buildPortraitCheckSumRequest();

        ChecksumResponse responseBody;
        String requestUrl = "v4/checksum.action?gzip=true";
        HttpURIMaker uriMaker = Utility.getContactURIMaker(context, requestUrl);
        uriMaker.setSSL(true);

        progressStatus = STATUS_ONGOING_P_DIFF_NET;
        notifyProgress(20);

        InputStream is = this.postRequest(uriMaker, requestBody);
        responseBody = new ChecksumResponse(readTextFromGzipStream(is));

        return responseBody;
    }

    private ChecksumRequest buildPortraitCheckSumRequest() {
        final ChecksumRequest checksumRequest = ChecksumRequest.newPortraitChecksumRequest(PsDeviceInfo
                .getDeviceId(context));

        // Only photo data rows whose data15 is non-null are visited.
        String where = "mimetype = ? and data15 is not null ";
        String[] whereArg = { "vnd.android.cursor.item/photo" };

        contactDao.traverseContactData(new RawContactDao.DataVisitor() {
            @Override
            public boolean onVisit(Data data, int cur, int total) {
                buildPortraitCheckSum(checksumRequest, data);
                return true;
            }

        }, where, whereArg, null);

        return checksumRequest;
    }

    /**
     * A portrait is reported only when the raw contact has a source id, the row holds photo bytes
     * and the aggregate contact's photo length is positive; the size sent is that length, not the
     * byte count of data15.
     */
    private void buildPortraitCheckSum(ChecksumRequest checksumRequest, Data data) {
        RawContact rawcontact = contactDao.queryRawContact(data.raw_contact_id);
        String sid = rawcontact.sourceid;
        if (sid != null) {
            byte[] photoData = data.data15;
            if (photoData != null && photoData.length > 0 ) {

                int photoSize = ContactPhotoProxy.getContactPhotoLength(context, rawcontact.contact_id);

                if(photoSize > 0){
                    checksumRequest.addPortrait(sid, photoSize);
                    sid2fieldIdMap.put(sid, data._id);
                    sid2cidMap.put(sid, rawcontact._id);

                }
            }

        }

    }

    @Override
    protected void addOtherFinishParam(Bundle params) {
        // Reports the count of photos handled under the key photoBackuped.
        params.putInt("photoBackuped", syncedNumber);
        params.putString("module", "photo");
    }

    /**
     * Also cancels the downloader, so a stream in progress stops instead of only the flag that is
     * checked between pages.
     */
    @Override
    public void cancel() {
        super.cancel();
        if(netTask != null){
            netTask.cancel();
        }
    }

    /**
     * Only codes 1 and 10000 have descriptions; any other value, including the STATUS_ONGOING_P_*
     * codes this task sets, yields an empty string.
     */
    @Override
    public String getStatusDiscription(int progressStatus) {
        Resources res = context.getResources();
        String status = "";
        switch (progressStatus) {
            case 1:
                status = res.getString(R.string.progress_photo_restore_1);
                break;
            case 10000:
                status = res.getString(R.string.progress_photo_restore_2);
                break;
        }
        return status;
    }
}
