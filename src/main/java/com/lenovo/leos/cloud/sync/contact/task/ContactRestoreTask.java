/*
 * Restores contacts from the cloud into the local contacts provider, driven by the hooks of
 * ContactTaskAdapter. onStartContactTask builds a restore request from a checksum response: it
 * relinks duplicate contacts to their server ids, queues diff and server-added ids, and deletes
 * local contacts the server removed; then it posts the request and parses the gzip reply.
 * onPostContactTask turns the returned contacts into batched ContentProviderOperations, maps group
 * source ids to local group ids, and after each commit binds newly inserted raw contacts to their
 * server ids. Server-added contacts are also sent and saved in pages of 1100 during traversal, and
 * progress is reported as a percentage whose band depends on progressStatus.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.dao.GroupDao;
import com.lenovo.leos.cloud.sync.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.CommonSyncResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ContactRestoreRequest;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ContactRestoreResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.Visitor;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;
import com.lenovo.leos.cloud.sync.lesafe.blacklist.task.BlackListRestoreTask;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ContactRestoreTask extends ContactTaskAdapter  {
    /*status*/
    public static final int STATUS_ONGOING_TYPE = 2;
    private static final String TAG = "ContactRestore";

    /**
     * Phase codes for progressStatus, each mapped by notifySubProgress to its own band of the
     * percentage; saveResult and doNetTask only move the status forward by comparing with "<", so
     * the numeric order of these values matters.
     */
    public static final int STATUS_ONGOING_G_RESTORE = 1001;
    public static final int STATUS_ONGOING_C_DIFF_DB = 1002;
    public static final int STATUS_ONGOING_C_DIFF_NET = 1003;
    public static final int STATUS_ONGOING_C_RESTORE_DB = 1004;
    public static final int STATUS_ONGOING_C_RESTORE_NET = 1005;
    public static final int STATUS_ONGOING_C_RESTORE_DB2 = 1006;
    public static final int STATUS_ONGOING_P_DIFF_DB = 1007;
    public static final int STATUS_ONGOING_P_DIFF_NET = 1008;
    public static final int STATUS_ONGOING_P_RESTORE_DB = 1009;
    public static final int STATUS_ONGOING_P_RESTORE_NET = 1010;
    public static final int STATUS_ONGOING_P_RESTORE_DB2 = 1011;

    /**
     * Rebuilt by initGroupMap before each saveResult; filterGroupFields uses it to turn a server
     * group source id into the local group _id.
     */
    private final Map<String, Integer> sid2cidGroupMap = new HashMap<>();
    /**
     * Local ids deleted by buildRestoreServerDeleted; buildContactRestoreOperations skips a
     * checksum match on any of these, so an incoming contact is not applied to a row already
     * queued for deletion.
     */
    private final List<Integer> deletedCids = new ArrayList<>();
    /**
     * Set by doContactRestore and reused by the paged requests in checkOrDoPageRestoreContact.
     */
    private HttpURIMaker uriMaker;
    /**
     * Stays -1 until a server version is fetched in onSuccess.
     */
    protected long cloudVersion = -1l;
    /**
     * Total is the diff count plus the server-added count, set in buildContactRestoreRequest;
     * saveResult counts visited contacts against it to get the sub-progress fraction.
     */
    private int restoreTotalProgress = 0;
    private int restoreCurProgress = 0;

    /**
     * Pairs of [index into the pending operation batch, numeric server id] for each contact being
     * inserted; commit reads the insert result at that index to learn the new raw contact id, then
     * empties the list.
     */
    private List<Integer[]> operationIndex2SidList = new ArrayList<>();

    public ContactRestoreTask(Context context) {
        super(context);
    }

    @Override
    public void initExtraTask(Context context) {
        groupTask = new GroupRestoreTask(context);
        photoTask = new ContactPhotoRestoreTask(context);
        groupTask.setProgressListener(this);
        photoTask.setProgressListener(this);
    }

    @Override
    protected CommonSyncResponse onStartContactTask(ChecksumResponse checksumResponse) throws Exception {
        return doContactRestore(checksumResponse);
    }

    @Override
    protected void onPostContactTask(CommonSyncResponse backupResponse) throws Exception {
        // The response is the one produced by doContactRestore, hence the cast to
        // ContactRestoreResponse.
        saveResult((ContactRestoreResponse) backupResponse);
    }

    @Override
    protected void onStartGroupTask() {
        setProgressStatus(STATUS_ONGOING_G_RESTORE);
    }

    @Override
    protected void onStartPhotoTask() {
        setProgressStatus(STATUS_ONGOING_P_DIFF_DB);
    }

    private boolean checkRestore() {
        boolean needRestore = true;
        boolean backupFlag = SettingTools.readBoolean(context, "contact_restore_flag", false);
        Long savedversion = SettingTools.readLong(context, "contact_restore_server_version", -1L);
        String lastSyncUser = SettingTools.readString(context, "CONTACT_LAST_SYNC_USER", "-1");
        if (lastSyncUser.equalsIgnoreCase(currentUser)) {
            Long version = doFetchServerVersion();
            cloudVersion = version;
            if (cloudVersion == 0) { //服务端没有备份数据
                needRestore = false;
                result = 110;
            } else if (backupFlag && savedversion == cloudVersion) {//有备份过并且没有对服务端改变
                if (Integer.parseInt(ContactUtil.doQueryLocalContactNumber(context)) != 0) {
                    needRestore = false;
                    result = 100;
                }
            }
        }
        return needRestore;
    }
    
    @Override
    protected int queryBackupType() {
      setProgressStatus(STATUS_ONGOING_TYPE);
	  return 2;
    }

    private void initGroupMap() {
        // Only groups not marked deleted and with a non-empty sourceid are mapped; if two such
        // groups share a sourceid, the one visited last wins.
        groupDao.traverseAllGroup(new GroupDao.GroupVisitor() {
            @Override
            public boolean onVisit(Group group, int index, int total) {
                if (group.deleted == 0 && !TextUtils.isEmpty(group.sourceid)) {
                    sid2cidGroupMap.put(group.sourceid, group._id);
                }
                return true;
            }
        });
    }

    private void saveResult(final ContactRestoreResponse restoreResponse) throws UserCancelException {
        long start = System.currentTimeMillis();
        // Advances to the database-writing phase only if not already there or beyond, so repeated
        // page saves do not move the status backwards.
        if (progressStatus < STATUS_ONGOING_C_RESTORE_DB2){
            setProgressStatus(STATUS_ONGOING_C_RESTORE_DB2);
        }
        initGroupMap();
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        restoreResponse.traverseContacts(new Visitor() {
                                             @Override
                                             public boolean onVisit(Bundle bundle) {
                                                 // Each visited bundle carries one contact under the
                                                 // key "ct".
                                                 Contact c = (Contact) bundle.get("ct");
                                                 filterGroupFields(c);
                                                 buildContactRestoreOperations(ops, c);
                                                 restoreCurProgress++;
                                                 // With 200 contacts expected, the 50th gives 0.25,
                                                 // which in the C_RESTORE_DB2 band reports
                                                 // virtualTaskProgressNumber + 35 + 10.
                                                 notifySubProgress((float)restoreCurProgress / ((float)restoreTotalProgress * 1f));
                                                 // Flushes once the batch grows past DB_COMMIT_SIZE,
                                                 // so commit pairs results with the insert indexes
                                                 // recorded for this batch.
                                                 if (ops.size() > DB_COMMIT_SIZE) {
                                                     commit(ops);
                                                 }
                                                 // Returning false stops traversal as soon as the
                                                 // task is cancelled.
                                                 return !isCancelled();
                                             }
                                         }
        );
        // On cancel the exception is thrown before the final commit, so operations still buffered
        // are never written.
        if (isCancelled()) {
            throw new UserCancelException();
        }
        commit(ops);
        long end = System.currentTimeMillis();
        Log.d("#######", "saveResult:" + ((float) (end - start)) / 1000f);
    }

    private void buildContactRestoreOperations(ArrayList<ContentProviderOperation> ops, Contact c) {
        // Add and update are handled alike: a contact already linked to this sid is updated;
        // otherwise a local contact with the same core checksum is updated, provided its id is
        // positive and not just deleted; anything else is inserted as new.
        String sid = c.sourceid;
        if ("add".equalsIgnoreCase(c.op) || "update".equalsIgnoreCase(c.op)) {
            Integer cid = sid2cidMap.get(sid);
            if (cid != null) {
                opUpdateCount++;
                restoreDiffContact(ops, c, cid);
            } else {
                String coreChecksum = computeCoreChecksum(c.fields);
                cid = getCidByCoreChecksumKey(coreChecksum);
                if (cid != null && cid > 0 && !deletedCids.contains(cid)) {
                    opUpdateCount++;
                    restoreDiffContact(ops, c, cid);
                } else {
                    opAddCount++;
                    restoreAddContact(ops, c, sid);
                }
            }
        } else if ("delete".equalsIgnoreCase(c.op)) {
            // A delete for a sid with no local contact is ignored.
            Integer cid = sid2cidMap.get(sid);
            if (cid != null) {
                opDeleteCount++;
                c._id = cid;
                ops.add(contactDao.newDeleteOpertion(c._id));
                // The sid link is removed now, before the batched delete is committed.
                contactDao.deleteContactGSid(c._id);
            }
        }

    }

    private void restoreAddContact(ArrayList<ContentProviderOperation> ops, Contact c, String sid) {
        // Deletes any local contact already holding this source id, so the insert below does not
        // leave two contacts for the same server id.
        int cid = contactDao.queryContactCId(c.sourceid);
        if (cid > 0) {
            ops.add(contactDao.newDeleteOpertion(cid));
            contactDao.deleteContactGSid(cid);
        }
        Integer[] idx2sid = new Integer[2];
        // ops.size() before the create operations are appended is the index of the first operation
        // buildCreateContactOpertions adds; commit takes that result as the new raw contact.
        idx2sid[0] = ops.size();
        // The server id is stored as an int, so a sid that is not a decimal number throws
        // NumberFormatException here.
        idx2sid[1] = Integer.parseInt(sid);
        operationIndex2SidList.add(idx2sid);
        contactDao.buildCreateContactOpertions(ops, c);
    }

    private void restoreDiffContact(ArrayList<ContentProviderOperation> ops, Contact c, Integer cid) {
        // Text fields are replaced by deleting and re-creating them, then the starred flag is
        // updated and the sid link refreshed for this local id.
        c._id = cid;
        contactDao.buildDeleteTextFieldsOpertions(ops, c);
        contactDao.buildCreateFieldsOpertions(ops, c);
        RawContact rawcontact = new RawContact();
        rawcontact._id = c._id;
        rawcontact.starred = c.starred;
        rawcontact.sourceid = c.sourceid;
        ops.add(contactDao.newUpdateOpertion(rawcontact, "starred"));
        contactDao.updateContactGSid(rawcontact);
    }


    private void commit(ArrayList<ContentProviderOperation> ops) {
        // When results come back, each recorded insert is bound to its new raw contact id; if the
        // batch returns null, no binding is done, yet the index list is still cleared.
        ContentProviderResult[] results = digestDBBatchOperation(ops);
        try {
            if (results != null) {
                for (Integer[] idx2sid : operationIndex2SidList) {
                    Integer opPosition = idx2sid[0];
                    Integer gsid = idx2sid[1];
                    if (opPosition != null && gsid != null) {
                        // The insert result uri's second path segment is the new id: for a uri
                        // ending in raw_contacts/57 the segments are [raw_contacts, 57], giving
                        // 57.
                        Integer gcid = Integer.valueOf(results[opPosition].uri.getPathSegments().get(1));
                        RawContact rawcontact = new RawContact(currentUser, gcid, String.valueOf(gsid));
                        contactDao.updateContactGSid(rawcontact);
                    }
                }
            }
        } catch (Exception xe) {
            xe.printStackTrace();
        } finally {
            operationIndex2SidList.clear();
        }
    }

    protected void filterGroupFields(Contact c) {
        // Rewrites each GROUP field from server group id to local group id; a group with no local
        // match becomes null and the field is dropped.
        List<Field> fields = c.fields;
        List<Field> removedFileds = new ArrayList<>();
        for (Field f : fields) {
            if ("GROUP".equalsIgnoreCase(f.mimetype)) {
                f.value = sid2cidGroupMap.get(f.value);
                if (f.value == null || TextUtils.isEmpty( f.value.toString())) {
                    removedFileds.add(f);
                }
            }
        }
        // Removal happens after the loop, since removing from the list while iterating it with
        // for-each would throw ConcurrentModificationException.
        for (Field rf : removedFileds) {
            fields.remove(rf);
        }
    }

    private ContactRestoreResponse doContactRestore(ChecksumResponse checksumBody) throws Exception {
        if (isCancelled()) {
            throw new UserCancelException();
        }
        // Setting the status this early means the request-building progress below falls in the
        // C_RESTORE_DB band.
        setProgressStatus(STATUS_ONGOING_C_RESTORE_DB);
        // gzip=true matches the reply being read with readTextFromGzipStream in doNetTask.
        String requestUrl = "v4/revert.action?gzip=true";
        	uriMaker = Utility.getContactURIMaker(
                    context,requestUrl
		);
        uriMaker.setSSL(true);
        ContactRestoreResponse response;
        long start = System.currentTimeMillis();
        // Building the request also writes to the database: it relinks duplicates, deletes
        // server-removed contacts and may send and save whole pages of server-added contacts.
        final ContactRestoreRequest requestBody = buildContactRestoreRequest(context, checksumBody);
        // Pages already sent were cleared from the request, so only the ids left after the last
        // page remain here; with nothing to restore, result is set to 0 and null is returned.
        if (!requestBody.hasRestoreData()) {
        	result = 0;
        	return null;
        }
        long buildReqTime = System.currentTimeMillis();
        Log.d("#######", "buildReqTime:" + ((float) (buildReqTime - start)) / 1000f);
        response = doNetTask(uriMaker, requestBody);
        long responseTime = System.currentTimeMillis();
        Log.d("#######", "responseTime:" + ((float) (responseTime - buildReqTime)) / 1000f);
        return response;
    }

    private ContactRestoreResponse doNetTask(HttpURIMaker uriMaker, ContactRestoreRequest requestBody) throws Exception, JSONException, IOException {
        ContactRestoreResponse response;
        int queryRestoreSize = requestBody.queryRestoreSize();
        // Starts a virtual task sized by the number of ids in this request; this runs for every
        // page as well as the final request.
        startVirtualTask(1, queryRestoreSize);
        if (isCancelled()) {
            throw new UserCancelException();
        }
        // Only the first network call moves the status and starts the virtual network progress;
        // later page calls find the status already advanced and skip it, though
        // stopVirtualNetWorkTask still runs every time.
        if (progressStatus < STATUS_ONGOING_C_RESTORE_NET) {
            setProgressStatus(STATUS_ONGOING_C_RESTORE_NET);
            startVirtualNetWorkTask();
        }

        InputStream is = postRequest(uriMaker, requestBody);
        response = new ContactRestoreResponse(readTextFromGzipStream(is));

        stopVirtualNetWorkTask();
        return response;
    }

    private ContactRestoreRequest buildContactRestoreRequest(Context context, ChecksumResponse checksumBody) throws UserCancelException {
        // The request carries the device id and PID read from the system.
        String deviceId = PsDeviceInfo.getDeviceId(context);
        String pid = Utility.getPID(context);
        final ContactRestoreRequest requestBody = new ContactRestoreRequest( deviceId, pid);
        // Server-deleted contacts are not counted, since saveResult only counts contacts returned
        // by the server.
        restoreTotalProgress = checksumBody.contact_diff_size() + checksumBody.contact_s_add_size();

        // Order matters: server deletions fill deletedCids before buildRestoreServerAdd can
        // page-send and save contacts, and saving checks that list when matching by checksum.
        buildRestoreDup(context, checksumBody);
        notifySubProgress(0.2f);
        buildRestoreDiff(requestBody, checksumBody);
        notifySubProgress(0.4f);
        buildRestoreServerDeleted(requestBody, checksumBody);
        notifySubProgress(0.8f);
        buildRestoreServerAdd(requestBody, checksumBody);
        return requestBody;
    }

    private void buildRestoreDup(Context context, ChecksumResponse checksumBody) throws UserCancelException {
        // Each duplicate pairs a local cid with a server sid; only the link is stored, nothing is
        // requested from the server for it.
        checksumBody.traverseContact_dup(new Visitor() {
            @Override
            public boolean onVisit(Bundle b) {
                RawContact c = new RawContact();
                c._id = b.getInt("cid");
                c.sourceid = b.getString("sid");
                contactDao.updateContactGSid(c);
                return !isCancelled();
            }
        });
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }

    private void buildRestoreDiff(final ContactRestoreRequest requestBody, ChecksumResponse checksumBody) throws UserCancelException {
        // Every diff sid goes into the request, so the server returns its full data.
        checksumBody.traverseContact_diff(new Visitor() {
            @Override
            public boolean onVisit(Bundle b) {
                requestBody.addRawContact(b.getString("sid"));
                return !isCancelled();
            }
        });
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }

    private void buildRestoreServerDeleted(final ContactRestoreRequest requestBody, ChecksumResponse checksumBody) throws UserCancelException {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Sids with no local contact are skipped; each deleted local id is recorded in deletedCids
        // for later matching.
        checksumBody.traverseContact_s_delete(new Visitor() {
            @Override
            public boolean onVisit(Bundle b) {
                String sid = b.getString("sid");
                Integer cid = sid2cidMap.get(sid);
                if (cid != null) {
                    opDeleteCount++;
                    ops.add(contactDao.newDeleteOpertion(cid));
                    contactDao.deleteContactGSid(cid);
                    deletedCids.add(cid);
                }
                // Commits in batches once the list exceeds DB_COMMIT_SIZE, then once more after
                // traversal for the rest.
                if (ops.size() > DB_COMMIT_SIZE) {
                    digestDBBatchOperation(ops);
                }
                return !isCancelled();
            }
        });
        if (isCancelled()) {
            throw new UserCancelException();
        }
        digestDBBatchOperation(ops);
		// A virtual task is started only when this run deleted something.
		if (opDeleteCount > 0) {
    		startVirtualTask(1, 0);
    	}
    }

    private void buildRestoreServerAdd(final ContactRestoreRequest requestBody, ChecksumResponse checksumBody) throws UserCancelException {
        checksumBody.traverseContact_s_add(new Visitor() {
            @Override
            public boolean onVisit(Bundle b) {
                requestBody.addRawContact(b.getString("sid"));
                // The && short-circuits, so no page is sent after a cancel, and a failed page
                // stops the traversal.
                return !isCancelled() && checkOrDoPageRestoreContact(requestBody);
            }
        });
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }

    // Sends and saves the request in pages of 1100 contacts; returns false to stop traversal on error
    private boolean checkOrDoPageRestoreContact(ContactRestoreRequest requestBody) {
        boolean ret = true;
        try {
            int len = requestBody.queryRestoreSize();
            // The size includes the diff ids added earlier: with 300 diff ids, the first page goes
            // out when the 800th server-added id is added; after clearing, the count restarts from
            // 0 and the next page goes at 1100.
            if (len > 0 && len % 1100 == 0) {
                ContactRestoreResponse response2 = doNetTask(uriMaker, requestBody);
                saveResult(response2);
                requestBody.clearContactArray();
            }
        } catch (UserCancelException e) {
            e.printStackTrace();
            // A cancel during a page sets result 1 and stops traversal.
            result = 1;
            ret = false;
        } catch (IOException ioe){
			ret = false;
			// An I/O failure sets result -3, or 1 if the task was cancelled meanwhile, and is
			// reported with this task's tag.
			if(!isCancelled()){
				result=-3;
			}else{
				result=1;
			}
			Utility.errorFeedBack(context,ioe,getTaskTypeString());
        } catch (Exception e) {
            e.printStackTrace();
			ret = false;
			if (isCancelled()) {
	            result = 1;
	        } else {
	            // Any other failure sets 2 when the network is connected and 3 when not, unless
	            // the task was cancelled.
	            result = Utility.isNetworkConnected(context) ? 2 : 3;
	            Utility.errorFeedBack(context,e,getTaskTypeString());
	        }
        }
        return ret;
    }

    @Override
    protected void notifySubProgress(float subProgress) {
        // Each phase adds its band offset to virtualTaskProgressNumber and scales subProgress by
        // the band width: C_RESTORE_DB2 at 0.5 gives virtualTaskProgressNumber + 35 + 20; status 1
        // and 10000 report a fixed 0 and 100.
        switch (progressStatus) {
            case 1:
                notifyProgress(0);
                break;
            case STATUS_ONGOING_TYPE:
                notifyProgress(1);
                break;
            case STATUS_ONGOING_G_RESTORE:
                notifyProgress(virtualTaskProgressNumber + (int) (5 * subProgress));
                break;
            case STATUS_ONGOING_C_DIFF_DB:
                notifyProgress(virtualTaskProgressNumber + 5 + (int) (10 * subProgress));
                break;
            case STATUS_ONGOING_C_DIFF_NET:
                notifyProgress(virtualTaskProgressNumber + 15 + (int) (5 * subProgress));
                break;
            case STATUS_ONGOING_C_RESTORE_DB:
                notifyProgress(virtualTaskProgressNumber + 20 + (int) (5 * subProgress));
                break;
            case STATUS_ONGOING_C_RESTORE_NET:
                notifyProgress(virtualTaskProgressNumber + 25 + (int) (10 * subProgress));
                break;
            case STATUS_ONGOING_C_RESTORE_DB2:
                notifyProgress(virtualTaskProgressNumber + 35 + (int) (40 * subProgress));
                break;
            case STATUS_ONGOING_P_DIFF_DB:
                notifyProgress(virtualTaskProgressNumber + 75 + (int) (1 * subProgress));
                break;
            case STATUS_ONGOING_P_DIFF_NET:
                notifyProgress(virtualTaskProgressNumber + 76 + (int) (1 * subProgress));
                break;
            case STATUS_ONGOING_P_RESTORE_DB:
                notifyProgress(virtualTaskProgressNumber + 77 + (int) (1 * subProgress));
                break;
            case STATUS_ONGOING_P_RESTORE_NET:
                notifyProgress(virtualTaskProgressNumber + 78 + (int) (2 * subProgress));
                break;
            case STATUS_ONGOING_P_RESTORE_DB2:
                notifyProgress(virtualTaskProgressNumber + 80 + (int) (15 * subProgress));
                break;
            case 10000:
                notifyProgress(100);
                break;
            default:
                break;
        }
    }

    @Override
    public String getStatusDiscription(int status) {
        Resources res = context.getResources();
      
        // The "check" text is shown while no virtual task runs and backupType is not 1; otherwise
        // the "doing" text.
        if (!isVitualRunning && backupType != 1){
            return res.getString(R.string.progress_contact_restore_check);
        } else {
            return res.getString(R.string.progress_contact_restore_doing);
        }
    }

	@Override
	protected String getActionDescription() {
		return context.getString(R.string.progress_contact_restore_doing);
	}

	@Override
	protected int getCompareNetActionValue() {
		// The C_DIFF phase codes are given to the adapter so its comparison steps report in the
		// right bands.
		return STATUS_ONGOING_C_DIFF_NET;
	}

	@Override
	protected int getCompareDiffDBActionValue() {
		return STATUS_ONGOING_C_DIFF_DB;
	}

	@Override
	protected void startNoChecksumVirtualTask() {
		    // 暂估只有一个操作操作数据
		    startVirtualTask(1, 0);
	}

	@Override
	protected void getUserActionFinish() {
	}

	@Override
	protected void getUserActionCancel() {
	}

	@Override
	protected String getTaskTypeString() {
		return TAG;
	}

	@Override
	protected void onSuccess() {
		// After a successful restore the server version is fetched again; it is saved only if
		// positive, while the restore flag is set regardless.
		Long version = doFetchServerVersion();
        cloudVersion = version;
        SettingTools.saveBoolean(context, "contact_restore_flag", true);
        if(cloudVersion>0)
        	SettingTools.saveLong(context, "contact_restore_server_version", cloudVersion);
        // The blacklist restore is started after the contact restore succeeds.
        BlackListRestoreTask task=new BlackListRestoreTask(context);
        task.start();
	}

	@Override
	protected String getTrackActionName() {
		return "CTR";
	}

	@Override
	protected String getGroupSyncTicket() {
		return context.getString(R.string.progress_contact_restore_2);
	}

}
