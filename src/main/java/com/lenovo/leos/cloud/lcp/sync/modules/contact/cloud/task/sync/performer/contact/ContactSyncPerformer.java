/*
 * Runs one two-way contact sync after a checksum comparison: it first uploads local contact
 * changes, then downloads server changes and writes them into the local contacts provider. The
 * backup phase builds a request from either every visible contact or the client-side delete, add
 * and change lists in the checksum response. It posts the request in pages and records the
 * server's add, update and delete answers locally. The restore phase deletes server-removed
 * contacts, fetches changed and new ones by sid, and turns each returned contact into batched
 * provider operations. Progress is mapped onto bands of one 0–100 bar, and up to ten contact names
 * collected along the way go out with progress updates, under a lock shared with a background
 * progress thread.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactRuntimeCacheHolder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the cloud task base. startTask runs the backup phase and then the restore phase, and the
 * counters below record what each phase did.
 */
public class ContactSyncPerformer extends CloudTask {
    /**
     * Progress bands used by notifyStepProgress: prepare covers 0–10 of the overall bar, server
     * 10–30 and restore 30–100.
     */
    public static final  int    ONGOING_C_SYNC_PREPARE        = 2;
    public static final  int    ONGOING_C_SYNC_SERVER         = 3;
    public static final  int    ONGOING_C_SYNC_RESTORE        = 4;
    /**
     * Bundle keys under which getParams reports the operation counts; the CLOUD keys hold backup
     * results and the LOCAL keys hold restore results.
     */
    public static final  String CONTACT_CLOUD_ADD             = "CONTACT_CLOUD_ADD";
    public static final  String CONTACT_CLOUD_DIFF            = "CONTACT_CLOUD_DIFF";
    public static final  String CONTACT_CLOUD_DELETE          = "CONTACT_CLOUD_DELETE";
    public static final  String CONTACT_CLOUD_MERGE           = "CONTACT_CLOUD_MERGE";
    public static final  String CONTACT_LOCAL_ADD             = "CONTACT_LOCAL_ADD";
    public static final  String CONTACT_LOCAL_DIFF            = "CONTACT_LOCAL_DIFF";
    public static final  String CONTACT_LOCAL_DELETE          = "CONTACT_LOCAL_DELETE";
    public static final  String CONTACT_LOCAL_MERGE           = "CONTACT_LOCAL_MERGE";
    public static final  String CONTACT_CLOUD_IGNORED         = "CONTACT_CLOUD_IGNORED";
    /**
     * A page is posted when a request holds a multiple of 1001 entries. Because the request is
     * cleared after each page, this means a post at every 1001st queued contact, and whatever
     * remains is sent at the end of the phase.
     */
    private static final int    CONTACT_BACKUP_PAGE_SIZE      = 1000 + 1;
    /**
     * Pending provider operations are flushed once the list holds more than 100, so each
     * intermediate batch carries at least 101 operations.
     */
    protected static final int  CONTACT_DB_COMMIT_SIZE        = 100;
    /**
     * Taken from the checksum performer. The response's lists decide which contacts move in each
     * direction, and the request's local-delete sids are consulted during restore.
     */
    protected SyncChecksumResponse contactChecksumResponse;
    protected SyncChecksumRequest  contactChecksumRequest;
    /**
     * Counts of the server's answers to backup (add, update, delete) and of local restore actions,
     * all exported by getParams.
     */
    private   int opBackupAddCount;
    private   int opBackupUpdateCount;
    private   int opBackupDeleteCount;
    private   int opLocalMergeCount;
    private   int opCloudMergeCount;
    private   int opRestoreAddCount;
    protected int opRestoreDeleteCount;
    private   int opRestoreUpdateCount;
    /**
     * Counts local contacts that restoreAddContact deleted because they already carried the
     * incoming sourceid.
     */
    private   int opRestoreDeleteWhenAddCount;
    /**
     * Each "ignore" entry in a backup response overwrites this value rather than adding to it.
     */
    private   int           serverIgnord;
    /**
     * Guards nameList, which the sync thread writes and the thread started by
     * startVirtualNetWorkTask reads through notifyProgress.
     */
    private   Lock lockForNameList = new ReentrantLock();
    /**
     * Holds at most ten non-empty contact names, gathered while contacts are built or applied, for
     * the progress listener.
     */
    private List<CharSequence> nameList = new ArrayList<CharSequence>();
    private boolean finishBuild = true;
    /**
     * Batch counter that only feeds trace strings.
     */
    private AtomicInteger mCount = new AtomicInteger(0);
    protected ContactChecksumPerformer      checksumPerformer;
    private   StepProgressListener          stepProgressListener;
    /**
     * Read from the checksum performer when restored contacts are applied. It matches a downloaded
     * contact to an existing local one by its core checksum.
     */
    private   ContactChangeVerifyChecksumBuilder checksumBuilder;

    /**
     * Copies the checksum request, response and local merge count out of the checksum performer,
     * and keeps the performer so its checksum builder can be read during restore.
     */
    public ContactSyncPerformer(StepProgressListener stepProgressListener,
                                ContactChecksumPerformer contactChecksumTask) {
        this.stepProgressListener = stepProgressListener;
        this.contactChecksumResponse = contactChecksumTask.getChecksumResponse();
        this.contactChecksumRequest = contactChecksumTask.getChecksumRequest();
        this.opLocalMergeCount = contactChecksumTask.getLocalMergeGroupCount();
        this.checksumPerformer = contactChecksumTask;
    }

    @Override
    protected void notifyStart() {
        super.notifyStart();
        // Without both checksum objects there is nothing to trace, so only the base start
        // notification is sent.
        if(contactChecksumRequest == null || contactChecksumResponse == null){
            return;
        }
        // Trace line that combines sync type and rule with both checksum objects' debug text,
        // tagged with the user id and thread name.
        String dotStr1 = String.format(Locale.getDefault(), "syncType:%d,SyncRule:%d\n", getSyncType(), getSyncRule());
        String dotStr2 = contactChecksumRequest.debugInfo() + " " + contactChecksumResponse.debugInfo();
        V5TraceEx.INSTANCE.traceDebug("checksum",
                dotStr1 + dotStr2, LsfWrapper.getUserId()+Thread.currentThread().getName());
    }
    @Override
    protected void startTask() throws BusinessException, ClientDbException, IOException {
        // Backup always comes before restore, with a cancel check between the two phases.
        doBackup();
        checkCancelOperation();
        doRestore();
    }

    protected void doBackup() throws BusinessException, ClientDbException, IOException {
        // Entering the prepare band first closes the previous band at its end, through
        // setProgressStep.
        setProgressStep(ONGOING_C_SYNC_PREPARE);
        long start = System.currentTimeMillis();
        // Denominator for per-contact progress on the delta paths. The first-backup traversal uses
        // the traverser's own index and total instead.
        backupTotal = getBackupCount();
        String deviceId = LSFUtil.getDeviceId();
        ContactBackupRequest backupRequest = new ContactBackupRequest (deviceId);
        // A server sync type of 1 means a first backup, so every visible contact is sent as an
        // add. Otherwise only the client-side delta lists are used: deletes first, then adds, then
        // changes.
        if (contactChecksumResponse.getSyncType() == 1) {
            LogUtil.d("backupRequest type is first backup");
            buildAddContactFirstBackup(backupRequest);
        } else {
            buildCDeleteContactsX(backupRequest, contactChecksumResponse.getContactCDel());
            buildCAddContactsX(backupRequest, contactChecksumResponse.getContactCAdd());
            buildCDiffContactsX(backupRequest, contactChecksumResponse.getContactCDiff());
        }
        // Sets the prepare band to its top, and any collected names reach the listener through
        // notifyProgress.
        flushNameList();
        // Contacts already posted as full pages were cleared from the request, so this sees only
        // the unsent remainder. When nothing remains, result is set to 0 and restore still runs
        // from startTask.
        if (!backupRequest.hasBackupData()) {
            result = 0;
            return;
        }
        long temp = System.currentTimeMillis();
        LogUtil.d("DEBUG_TAG","ContactBackupRequest:"+(temp-start));
        // Posts the remainder and then applies the server's answers locally.
        ContactBackupResponse backupResponse = doBackupNetRequest(backupRequest);
        long temp2 = System.currentTimeMillis();
        LogUtil.d("DEBUG_TAG","doBackupNetRequest:"+(temp2-temp));
        onSaveBackupedContact(backupResponse);
        LogUtil.d("DEBUG_TAG","onSaveBackupedContact:"+(System.currentTimeMillis()-temp2));
    }

    /**
     * Backup progress counters. backupCur is shared by the delete, add and diff builders, so
     * together they climb from 0 to backupTotal.
     */
    int backupTotal = 0;
    int backupCur = 0;

    /**
     * Sums the three client-side lists; for example 3 adds, 2 changes and 1 delete give 6.
     */
    protected int getBackupCount() {
        return contactChecksumResponse.getContactCAdd().size()
            + contactChecksumResponse.getContactCDiff().size()
            + contactChecksumResponse.getContactCDel().size();
    }

    /**
     * Walks all visible contacts. A false return from the visitor, on cancel or a failed page
     * post, stops the walk. Progress is index over total: index 250 of 1000 gives 0.25, which
     * shows as 2 in the prepare band.
     */
    private void buildAddContactFirstBackup(final ContactBackupRequest backupRequest) {
        contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
            @Override
            public boolean onVisit(RawContact contact, List<Data> dataFields, int index, int total) {
                notifyStepProgress(index / (total * 1.0f));
                return buildBackupContact(backupRequest, contact, dataFields);
            }
        });
    }

    /**
     * Deletes need no local read. Each sid is added to the request as a delete, with one progress
     * tick per id.
     */
    protected void buildCDeleteContactsX(ContactBackupRequest backupRequest, List<Long> deletedContacts) {
        if (deletedContacts == null || deletedContacts.size() == 0) {
            return;
        }
        int len = deletedContacts.size();
        for (int i =0; i < len; i++) {
            notifyStepProgress(++backupCur * 1.0f / backupTotal);
            backupRequest.delContact(deletedContacts.get(i));
        }

    }
    /**
     * 从数据库读取并创建联系人操作
     * @param diffCotacts Client side diff contacts
     */
    protected void buildCDiffContactsX(final ContactBackupRequest backupRequest, List<Long> diffCotacts)
        throws UserCancelException {
        // Uses the in-memory map of visible raw contacts, keyed by cid, when it is non-empty;
        // otherwise the contacts are read from the database.
        if (diffCotacts == null || diffCotacts.size() == 0) {
            return;
        }
        Map<Integer, RawContact> rawContactCache = ContactRuntimeCacheHolder.getInstance().getVisilableRawcontacts();
        if (rawContactCache != null && rawContactCache.size() > 0) {
            buildCDiffContactsFromCache(backupRequest, diffCotacts);
        } else {
            buildCDiffContactsFromDB(backupRequest, diffCotacts);
        }
    }

    /**
     * Translates each server sid to a local cid through the private sid mapping. Sids with no
     * cached contact are skipped, and this path does no paging.
     */
    private void buildCDiffContactsFromCache(ContactBackupRequest backupRequest, List<Long> diffCotacts) {
        Map<Integer, RawContact> rawContactCache = ContactRuntimeCacheHolder.getInstance().getVisilableRawcontacts();
        for (Long sid : diffCotacts) {
            Integer cid = PrivateContactData.getContactCid(String.valueOf(sid), getUserName());
            RawContact rawContact = rawContactCache.get(cid);
            if (rawContact != null) {
                buildUpdateContact(backupRequest, rawContact, rawContact.dataFields);
            }
        }
    }

    /**
     * Builds a comma-separated cid filter so the traversal reads only those contacts; for example,
     * sids mapping to cids 5 and 9 give "5,9".
     */
    private void buildCDiffContactsFromDB(final ContactBackupRequest backupRequest,
                                          List<Long> diffCotacts) {
        StringBuilder sb = new StringBuilder();
        for (Long sid : diffCotacts) {
            int cid = PrivateContactData.getContactCid(String.valueOf(sid), getUserName());
            if (cid > 0) {
                sb.append(cid).append(",");
            }
        }
        // Returns when no sid maps to a positive cid. Without this check, deleteCharAt on an empty
        // builder would throw.
        if (sb.length() == 0) {
            return ;
        }
        // Drops the trailing comma.
        sb.deleteCharAt(sb.length() - 1);
        contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
            @Override
            public boolean onVisit(RawContact rawContact, List<Data> datas, int all, int visited) {
                // Each visited contact is queued before the cancel check, so a cancel stops the
                // walk after the current contact.
                backupCur++;
                notifyStepProgress(backupCur * 1.0f / backupTotal);
                buildUpdateContact(backupRequest, rawContact, datas);
                if (isCancelled()) {
                    return false;
                }
                return true;
            }
        }, sb.toString());
    }

    /**
     * Applies the same field filtering as buildBackupContact but queues an update that carries the
     * contact's sourceid. The group id list passed along stays empty.
     */
    private void buildUpdateContact(ContactBackupRequest backupRequest, RawContact rawContact, List<Data> dataFields) {
        List<Field> fields = new ArrayList<Field>();
        List<Long> groupIds = new ArrayList<Long>();
        for (Data data : dataFields) {
            Field field = Field.newInstance(data);
            if (field != null) {
                // IMAGE and GROUP fields are left out of the upload. NAME fields are still sent
                // and also feed the name list.
                if (!"IMAGE".equals(field.mimetype)
                    && !"GROUP".equals(field.mimetype)) {
                    fields.add(field);
                }
                if ("NAME".equals(field.mimetype)) {
                    addToNameList(data.data1);
                }
            } else {
                LogUtil.d("ContactBackupTask", "Unknown client field:" + data);
            }
        }
        // starred is turned into a boolean by comparing it with 0.
        backupRequest.updateContact(rawContact.cid, rawContact.starred != 0, fields, groupIds, rawContact.sourceid);
    }

    /**
     * 从数据库读取并创建联系人操作
     * @param addCotacts Client side added contacts
     */
    protected void buildCAddContactsX(final ContactBackupRequest backupRequest, List<Integer> addCotacts)
        throws UserCancelException {
        // Adds are keyed by local cid directly, while changes arrive as sids and need the mapping.
        if (addCotacts == null || addCotacts.size() == 0) {
            return;
        }
        Map<Integer, RawContact> rawContactCache = ContactRuntimeCacheHolder.getInstance().getVisilableRawcontacts();
        if (rawContactCache != null && rawContactCache.size() > 0) {
            buildCAddContactsFromCache(backupRequest, addCotacts);
        } else {
            buildCAddContactsFromDB(backupRequest, addCotacts);
        }
        // A cancel seen after building becomes UserCancelException, so doBackup never reaches its
        // post.
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }

    /**
     * Cache path: cids missing from the cache are skipped, and paging still applies through
     * buildBackupContact.
     */
    private void buildCAddContactsFromCache(ContactBackupRequest backupRequest, List<Integer> addCotacts) {
        Map<Integer, RawContact> rawContactCache = ContactRuntimeCacheHolder.getInstance().getVisilableRawcontacts();
        for (Integer cid : addCotacts) {
            RawContact rawContact = rawContactCache.get(cid);
            if (rawContact != null) {
                buildBackupContact(backupRequest, rawContact, rawContact.dataFields);
            }
        }
    }

    /**
     * The caller has already rejected an empty list, so the builder holds at least one "cid," pair
     * before the trailing comma is removed.
     */
    private void buildCAddContactsFromDB(final ContactBackupRequest backupRequest, List<Integer> addCotacts) {
        StringBuilder sb = new StringBuilder();
        for (Integer cid : addCotacts) {
            sb.append(cid).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
            @Override
            public boolean onVisit(RawContact rawContact, List<Data> datas, int all, int visited) {
                backupCur++;
                notifyStepProgress(backupCur * 1.0f / backupTotal);
                return buildBackupContact(backupRequest, rawContact, datas);
            }
        }, sb.toString());
    }

    /**
     * @param backupRequest the request pool
     * @param rawContact the rawContact operate
     * @param dataFields the data of contact
     * @return true to continue traversing, false to interrupt.
     */
    private boolean buildBackupContact(ContactBackupRequest backupRequest, RawContact rawContact, List<Data> dataFields) {
        // Any exception while converting one contact is printed and swallowed, so one bad record
        // does not stop the traversal; that contact is simply left out of the request.
        try {
            List<Field> fields = new ArrayList<Field>();
            List<Long> groupIds = new ArrayList<Long>();
            for (Data data : dataFields) {
                Field field = Field.newInstance(data);
                if (field != null) {
                    if (!"IMAGE".equals(field.mimetype)
                            && !"GROUP".equals(field.mimetype)) {
                        fields.add(field);
                    }
                    if ("NAME".equals(field.mimetype)) {
                        addToNameList(data.data1);
                    }
                } else {
                    LogUtil.d("ContactBackupTask", "Unknown client field:" + data);
                }
            }
            backupRequest.addContact(rawContact.cid, rawContact.starred != 0, fields, groupIds);
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Cancel is checked before paging, so a cancelled task posts no further page.
        if (isCancelled()) {
            return false;
        }
        if (!checkOrDoPageBackupContact(backupRequest)) {
            return false;
        }
        return true;
    }

    /**
     * At a page boundary, for example the 1001st queued contact, this posts the request, applies
     * the answers and then clears it. A cancel sets result to 1 and any other failure sets 699;
     * both return false to stop the caller's traversal.
     */
    private boolean checkOrDoPageBackupContact(ContactBackupRequest backupRequest) {
        try {
            int size = backupRequest.queryBackupSize();
            if (size > 0 && size % CONTACT_BACKUP_PAGE_SIZE == 0) {
                onSaveBackupedContact(doBackupNetRequest(backupRequest));
                backupRequest.clearContactArray();
            }
        } catch (UserCancelException e) {
            e.printStackTrace();
            result = 1;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            if (isCancelled()) {
                result = 1;
            } else {
                result = 699;
            }
            return false;
        }
        return true;
    }

    private ContactBackupResponse doBackupNetRequest(ContactBackupRequest backupRequest)
            throws BusinessException, IOException {
        // The progress animation starts only when a backup post first moves the task into the
        // server band. Later page posts stay in that band without restarting it.
        if (curProgressStep < ONGOING_C_SYNC_SERVER) {
            setProgressStep(ONGOING_C_SYNC_SERVER);
            startVirtualNetWorkTask();
        }
        checkCancelOperation();
        long s = System.currentTimeMillis();
        // getURIRoller adds the query flag to the backup endpoint path before the request bytes
        // are posted.
        String responseText = postForText(getURIRoller("v6/contactbackup.action")
                , backupRequest.toBytes()
                , true);
        LogUtil.d("DEBUG_TAG","doBackupNetRequest:"+(System.currentTimeMillis() - s));
        // Ends the animation as soon as the response text arrives, whether or not it parses.
        stopVirtualNetWorkTask();
        ContactBackupResponse backupResponse;
        try {
            backupResponse = new ContactBackupResponse(responseText);
            // A non-zero result becomes a BusinessException that carries the raw text. Two
            // specific server error messages map to codes 11 and 10015, and any other maps to -2;
            // unparseable JSON is also wrapped.
            if (backupResponse.getResult() != 0) {
                if ("云空间不足，请购买空间".equals(backupResponse.getError())) {
                    throw new BusinessException(responseText, Integer.valueOf(11));
                }
                else if ("超过最大限制".equals(backupResponse.getError())) {
                    throw new BusinessException(responseText, Integer.valueOf(10015));
                }
                else {
                    throw new BusinessException(responseText, Integer.valueOf(-2));
                }
            }
        } catch (JSONException e) {
            throw new BusinessException(e);
        }
        String dotStr1 = String.format(Locale.getDefault(), "syncType:%d,SyncRule:%d\n", getSyncType(), getSyncRule());

        // getAndIncrement advances the batch counter that later trace lines print.
        String dotStr2 = backupRequest.debugInfo() + " " + backupResponse.debugInfo() + " batchOp:" + mCount.getAndIncrement();

        V5TraceEx.INSTANCE.traceDebug("afterChecksum", dotStr1+dotStr2, LsfWrapper.getUserId()+Thread.currentThread().getName());
        return backupResponse;
    }

    /**
     * Runs virtualNetWork on a one-thread pool. Calling shutdown right after execute lets the
     * queued runnable finish and the thread end.
     */
    protected void startVirtualNetWorkTask() {
        doingNetWork = true;
        ExecutorService threadPool = Executors.newFixedThreadPool(1);
        threadPool.execute(virtualNetWork);
        // let the worker thread end once the task finishes
        threadPool.shutdown();
    }

    protected void stopVirtualNetWorkTask(){
        doingNetWork = false;
    }

    /**
     * Set to true before each animation starts; clearing it ends the loop in virtualNetWork. It is
     * volatile so the worker thread sees the change.
     */
    private volatile boolean doingNetWork = true;
    /**
     * Simulates progress while the request is on the network by adding 0.05 every 100 ms, about 20
     * ticks or two seconds to fill the band. In the server band, 0.5 shows as 20. The loop ends
     * when doingNetWork is cleared, the task is cancelled, or progress passes 1.0.
     */
    Runnable virtualNetWork = new Runnable() {
        float step = 0.05f;
        @Override
        public void run() {
            float progress = 0f;
            while (doingNetWork && !isCancelled()) {
                progress += step;
                if (progress > 1f) {
                    break;
                }
                notifyStepProgress(progress);
                try {
                    // An interrupt during the sleep is printed and the loop carries on.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Applies a backup response: deletes asked for by the server are queued as provider operations
     * and the sid mappings for added or updated contacts are stored, then the queued operations
     * are committed.
     */
    protected void onSaveBackupedContact(final CommonSyncResponse backupResponse) throws BusinessException, ClientDbException {
        LogUtil.i("CommonSyncResponse:" + backupResponse);
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        notifyStepProgress(0.6f);
        backupResponse.traverseContact(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(Bundle data) {
                String op = data.getString("op");
                // An "ignore" entry carries the number of contacts the server skipped.
                if ("ignore".equals(op)) {
                    serverIgnord = data.getInt("ignore_num", 0);
                } else if ("delete".equals(op)) {
                    opBackupDeleteCount++;
                    Integer cid = PrivateContactData.getContactCid(String.valueOf(data.getLong("sid")), getUserName());
                    if (cid != null && cid > 0) {
                        LogUtil.devDebug("deleteContact", "ContactSyncPerformer onSaveBackupedContact delete contactid:"+cid);
                        ContactUtil.buildDeleteContactOperations(contactDao,ops, cid);
                        PrivateContactData.delContactSid(cid, getUserName());
                    }
                } else if ("add".equalsIgnoreCase(op)) {
                    // For adds and updates, the returned cid and sid pair is written into the
                    // private sid mapping by updateRawContactSID.
                    opBackupAddCount++;
                    updateRawContactSID(data);
                } else if ("update".equalsIgnoreCase(op)) {
                    opBackupUpdateCount++;
                    updateRawContactSID(data);
                }
                // If an intermediate commit fails, result is set to 201 and the traversal stops.
                if (ops.size() > CONTACT_DB_COMMIT_SIZE) {
                    try {
                        digestDBBatchOperation(ops);
                    } catch (ClientDbException e) {
                        result = 201;
                        return false;
                    }
                }
                if (isCancelled()) {
                    return false;
                }
                return true;
            }

            private void updateRawContactSID(Bundle data) {
                int cid = data.getInt("cid");
                String sid = String.valueOf(data.getLong("sid"));
                PrivateContactData.setContactSid(cid, sid, getUserName());
            }
        });
        notifyStepProgress(0.8f);
        // On cancel, the remaining queued deletes are not committed and UserCancelException
        // propagates.
        if (isCancelled()) {
            throw new UserCancelException();
        }
        digestDBBatchOperation(ops);
        StringBuilder sb = new StringBuilder()
                .append("z_del:").append(opBackupDeleteCount)
                .append(",z_add:").append(opBackupAddCount)
                .append(",z_diff:").append(opBackupUpdateCount)
                .append("\n");
        String dotStr1 = String.format(Locale.getDefault(), "syncType:%d,SyncRule:%d\n", getSyncType(), getSyncRule());
        String dotStr2 = sb.toString() + " batchOp:" + mCount.get();
        V5TraceEx.INSTANCE.traceDebug("updateClient", dotStr1 + dotStr2, LsfWrapper.getUserId()+Thread.currentThread().getName());

    }

    /**
     * Local deletes run before the fetch requests are built, so deletedCids is filled before
     * buildContactRestoreOperations consults it.
     */
    protected void doRestore() throws BusinessException, IOException,ClientDbException {
        setProgressStep(ONGOING_C_SYNC_RESTORE);
        String deviceId = LSFUtil.getDeviceId();
        ContactRestoreRequest restoreRequest = new ContactRestoreRequest (deviceId);
        restoreTotal = getRestoreCount();
        buildSDelete(contactChecksumResponse.getContactSDel());//客户端要删除的联系人, sids
        buildSDiffRequest(restoreRequest, contactChecksumResponse.getContactSDiff());//要抓取的更新的联系人, sids
        buildSAddRequest(restoreRequest, contactChecksumResponse.getContactSAdd());///要抓取的新增的联系人, sids
        // Pages already fetched and applied by checkOrDoPageRestoreContact were cleared, so this
        // checks only the unsent remainder.
        if (!restoreRequest.hasRestoreData()) {
            result = 0;
            return;
        }
        onSaveRestoreContact(doRestoreNetRequest(restoreRequest));
        flushNameList();
    }

    /**
     * Only sets the current band to its top; names reach the listener through notifyProgress.
     */
    private void flushNameList() {
        notifyStepProgress(1.0f);
    }

    /**
     * restoreCur is shared by buildSDelete and onSaveRestoreContact. For example, 2 deletes and 8
     * fetched contacts out of a total of 10 end at 1.0.
     */
    int restoreTotal = 0;
    int restoreCur = 0;
    protected int getRestoreCount() {
        return contactChecksumResponse.getContactSDiff().size()
                + contactChecksumResponse.getContactSDel().size()
                + contactChecksumResponse.getContactSAdd().size();
    }

    /**
     * Changed contacts are requested by sid only; their content arrives in the restore response.
     */
    protected void buildSDiffRequest(ContactRestoreRequest restoreRequest, List<Long> diffCotacts) throws BusinessException {
        if (diffCotacts == null || diffCotacts.size() == 0) {
            return;
        }
        for (Long sid : diffCotacts) {
            restoreRequest.addRawContact(String.valueOf(sid));
            checkOrDoPageRestoreContact(restoreRequest);
        }
    }

    /*仅删除现在存在的联系人*/
    protected void buildSDelete(List<Long> sDels) throws ClientDbException {
        // Only sids mapped to a positive cid are deleted and counted, and each deleted cid is
        // remembered in deletedCids. Operations are committed in batches, with a final commit for
        // the rest.
        if (sDels == null || sDels.size() == 0) {
            return;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (Long sid : sDels) {
            Integer cid = PrivateContactData.getContactCid(String.valueOf(sid), getUserName());
            if (cid != null && cid > 0) {
                notifyStepProgress(++restoreCur * 1.0f / restoreTotal);
                opRestoreDeleteCount++;
                LogUtil.devDebug("deleteContact", "ContactSyncPerformer buildSDelete delete contactid:"+cid);
                ContactUtil.buildDeleteContactOperations(contactDao,ops, cid);
                PrivateContactData.delContactSid(cid, getUserName());
                deletedCids.add(cid);
            }
            if (ops.size() > CONTACT_DB_COMMIT_SIZE) {
                digestDBBatchOperation(ops);
            }
        }
        digestDBBatchOperation(ops);
        String dotStr1 = String.format(Locale.getDefault(), "syncType:%d,SyncRule:%d\n", getSyncType(), getSyncRule());
        // Like each network request, this advances the batch counter shown in trace lines.
        String dotStr2 = " z_del:" + opRestoreDeleteCount+" batchOp:" + mCount.getAndIncrement();
        V5TraceEx.INSTANCE.traceDebug("updateClient",
                dotStr1 + dotStr2, LsfWrapper.getUserId()+Thread.currentThread().getName());

    }

    /**
     * Unlike the diff list, the add list checks for cancellation before queuing each sid.
     */
    protected void buildSAddRequest(ContactRestoreRequest restoreRequest, List<Long> sAdds) throws BusinessException {
        if (sAdds == null || sAdds.size() == 0) {
            return;
        }
        for (Long sid : sAdds) {
            checkCancelOperation();
            restoreRequest.addRawContact(String.valueOf(sid));
            checkOrDoPageRestoreContact(restoreRequest);
        }
    }

    /**
     * Applies the same page rule as backup: at a multiple of 1001 queued sids, the page is
     * fetched, applied and cleared. A cancel sets result to 1, other non-business failures set
     * 699, and both return false.
     */
    private boolean checkOrDoPageRestoreContact(ContactRestoreRequest restoreRequest) throws BusinessException {
        try {
            int size = restoreRequest.queryRestoreSize();
            if (size > 0 && size % CONTACT_BACKUP_PAGE_SIZE == 0) {
                onSaveRestoreContact(doRestoreNetRequest(restoreRequest));
                restoreRequest.clearContactArray();
            }
        } catch (UserCancelException e) {
            e.printStackTrace();
            result = 1;
            return false;
        } catch (BusinessException e) { //避免被后面的Cancel给捕获
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            if (isCancelled()) {
                result = 1;
            } else {
                result = 699;
            }
            return false;
        }
        return true;
    }

    /**
     * Checks for cancellation before posting to the restore endpoint. A non-zero result or an
     * unparseable response throws a BusinessException that carries the raw text. No progress
     * animation runs for this request.
     */
    private ContactRestoreResponse doRestoreNetRequest(ContactRestoreRequest restoreRequest)
            throws BusinessException, IOException {
        if (isCancelled()) {
            throw new UserCancelException();
        }
        String responseText = postForText(getURIRoller("v5/contactrevert.action")
                , restoreRequest.toBytes()
                , true);
        ContactRestoreResponse restoreResponse;
        try {
            restoreResponse = new ContactRestoreResponse (responseText);
            if (restoreResponse.getResult() != 0) {
                throw new BusinessException(responseText);
            }
        } catch (JSONException e) {
            throw new BusinessException(responseText);
        }
        String dotStr1 =String.format(Locale.getDefault(), "syncType:%d,SyncRule:%d\n", getSyncType(), getSyncRule());
        String dotStr2 = " " + restoreRequest.debugInfo() + " " + restoreResponse.debugInfo() + " batchOp:" + mCount.getAndIncrement();
        V5TraceEx.INSTANCE.traceDebug("afterChecksum",
                dotStr1 + dotStr2, LsfWrapper.getUserId()+Thread.currentThread().getName());
        return restoreResponse;
    }

    /**
     * Applies a restore response in two passes. notifyNameProgress first collects names, then each
     * contact becomes provider operations committed in batches through commit, so newly created
     * contacts get their sid written.
     */
    protected void onSaveRestoreContact(CommonSyncResponse restoreResponse) throws BusinessException, ClientDbException {
        checksumBuilder = checksumPerformer.getChecksumBuilder();
        final List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        notifyNameProgress(restoreResponse);
        restoreResponse.traverseContact(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(Bundle data) {
                // The "ct" entry holds the parsed contact. Delete entries produce no operations
                // but still advance progress.
                Contact contact = (Contact)data.get("ct");
                buildContactRestoreOperations(ops, contact);
                restoreCur++;
                notifyStepProgress(restoreCur / (float)restoreTotal);
                if (ops.size() > CONTACT_DB_COMMIT_SIZE) {
                    try {
                        commit(ops);
                    } catch (ClientDbException e) {
                        result = 201;
                        return false;
                    }
                }
                if (isCancelled()) {
                    return false;
                }
                return true;
            }
        });
        if (isCancelled()) {
            throw new UserCancelException();
        }
        commit(ops);
    }

    /**
     * Reads display names from the structured-name rows of each non-delete contact before anything
     * is written, so the listener can show names while contacts are applied. A cancel returns
     * false and stops the pass.
     */
    private void notifyNameProgress(CommonSyncResponse restoreResponse) {
        restoreResponse.traverseContact(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(Bundle data) {
                Contact contact = (Contact) data.get("ct");
                if ("delete".equalsIgnoreCase(contact.op)) {
                    return !isCancelled();
                }
                List<Field> fields = contact.fields;
                for (int i = 0; i < fields.size(); i++) {
                    Field f = fields.get(i);
                    Data d = f.toData();
                    if (d != null && "vnd.android.cursor.item/name".equals(d.mimetype)) {
                        JSONObject value = null;
                        Field field = Field.newInstance(d);
                        if (field != null) {
                            value = (JSONObject) field.value;
                        }
                        if (value != null) {
                            String displayName = ContactUtil.parseContactDisplayName(value);
                            addToNameList(displayName);
                        }
                    }
                }
                notifyStepProgress(restoreCur / (float) restoreTotal);
                return !isCancelled();
            }
        });
    }

    /** cid,sid构建联系人ops */
    private void buildContactRestoreOperations(List<ContentProviderOperation> ops, Contact contact){
        // Chooses between creating and updating. A sid already mapped to a local cid updates that
        // contact. Otherwise the core checksum may match a local contact, which is updated unless
        // buildSDelete removed it in this run, in which case a new contact is created. With no
        // match at all, a new contact is created.
        String sourceid = contact.sourceid;
        if("delete".equalsIgnoreCase(contact.op)) {
            return;
        }
        //本地已删除的同步联系人, 先清除其cid映射
        if (contactChecksumRequest.getContactLocalDeleteSid().contains(Long.valueOf(sourceid))) {
            PrivateContactData.delContactCid(sourceid,getUserName());
        }
        // After the clearing above, a locally deleted sid falls through to checksum matching or to
        // the add path.
        Integer cid = PrivateContactData.getContactCid(sourceid, getUserName());
        if (cid == null || cid <= 0) {
            cid = null;
            if (checksumBuilder != null) {
                // The checksum is computed over the downloaded fields; without a builder, no
                // matching is tried.
                cid = checksumBuilder.getCidByCoreChecksumKey(checksumBuilder.computeCoreChecksum(contact.fields));
            }
            if (cid != null && cid > 0) {
                if (deletedCids.contains(cid)) {
                    opRestoreAddCount++;
                    restoreAddContact(ops,contact, sourceid);
                } else {
                    opRestoreUpdateCount++;
                    restoreDiffContact(ops, contact, cid);
                }
            } else {
                opRestoreAddCount++;
                restoreAddContact(ops,contact, sourceid);
            }
        } else {
            opRestoreUpdateCount++;
            restoreDiffContact(ops, contact, cid);
        }
    }

    /**
     * Cids removed by buildSDelete during this run.
     */
    protected List<Integer> deletedCids = new ArrayList<Integer>();
    /**
     * Pairs of (position of a created contact's first operation in ops, sid), kept until commit
     * maps the new raw contact id to its sid.
     */
    private List<Integer[]> operationIndex2SidList = new ArrayList<Integer[]>();
    protected RawContactDao contactDao = BizFactory.newRawContactDao();
    /**
     * If a local contact already carries this sourceid, it is deleted first so the add replaces it
     * instead of duplicating it. The position is taken after those delete operations are queued,
     * so it points at the first create operation, whose result commit reads for the new id.
     */
    private void restoreAddContact(List<ContentProviderOperation> ops, Contact contact,String sid) {
        final int cid = contactDao.queryContactCId(contact.sourceid);
        if (cid > 0) {
            LogUtil.devDebug("deleteContact", "ContactSyncPerformer restoreAddContact delete contactid:"+cid);
            opRestoreDeleteWhenAddCount++;
            ContactUtil.buildDeleteContactOperations(contactDao, ops, cid);
            PrivateContactData.delContactSid(cid,getUserName());
        }
        // The sid must parse as an int. For example, ops holding 4 entries and sid "77" record {4,
        // 77}.
        Integer[] indexSid = new Integer[]{ops.size(), Integer.parseInt(sid)};
        operationIndex2SidList.add(indexSid);
        // The visitor accepts every data row.
        contactDao.buildCreateContactOpertions(ops, contact, new RawContactDao.DataVisitor() {

            @Override
            public boolean onVisit(Data data, int index, int dataSize) {
                return true;
            }
        });
    }

    /**
     * Updates the existing raw contact in place. starred comes from the server and deleted and
     * dirty are reset to 0. The sid is written by updateContactGSid, a call outside the ops list.
     * Old field rows are queued for removal before the downloaded fields are queued, so fields are
     * replaced rather than merged.
     */
    private void restoreDiffContact(List<ContentProviderOperation> ops, Contact contact, Integer cid) {
        contact.cid = cid;
        RawContact busyRawContact = new RawContact();
        busyRawContact.cid = contact.cid;
        busyRawContact.starred = contact.starred;
        busyRawContact.sourceid = contact.sourceid;
        busyRawContact.deleted = 0;
        busyRawContact.dirty = 0;
        ops.add(contactDao.newUpdateOpertion(busyRawContact, "starred", "deleted", "dirty"));
        contactDao.updateContactGSid(busyRawContact);//回复的联系人要设置SID
        contactDao.buildDeleteNotGroupPortraitFieldsOpertions(ops, contact.cid);
        contactDao.buildCreateFieldsOpertions(ops, contact, new RawContactDao.DataVisitor() {
            @Override
            public boolean onVisit(Data data, int index, int dataSize) {
                return true;
            }
        });

    }

    /**
     * Commits the batch, then for each queued add takes the result at its recorded position and
     * reads the raw contact id from the second path segment of its uri (for example,
     * .../raw_contacts/123 gives 123). It then writes the sid onto that contact. Mapping failures
     * are printed, and the pending pairs are cleared in every case, so positions never carry into
     * the next batch.
     */
    private void commit(List<ContentProviderOperation> ops) throws ClientDbException {
        ContentProviderResult[] results = digestDBBatchOperation(ops);
        StringBuilder sb = new StringBuilder()
                .append(" z_del:").append(opRestoreDeleteWhenAddCount)
                .append("z_add:").append(opRestoreAddCount)
                .append("z_update:").append(opRestoreUpdateCount);
        String dotStr1 =String.format(Locale.getDefault(), "syncType:%d,SyncRule:%d\n", getSyncType(), getSyncRule());
        String dotStr2 =  sb.toString() + " batchOp:" + mCount.get();
        V5TraceEx.INSTANCE.traceDebug("updateClient",
                dotStr1 + dotStr2, LsfWrapper.getUserId()+Thread.currentThread().getName());
        try {
            // A null result means ops was empty and nothing was written.
            if (results != null) {
                for (Integer[] indexSid : operationIndex2SidList) {
                    Integer index = indexSid[0];
                    Integer sid = indexSid[1];
                    if (index == null || sid == null) {
                        continue;
                    }
                    ContentProviderResult contentProviderResult = results[index];
                    String segment = contentProviderResult.uri.getPathSegments().get(1);
                    Integer cid = Integer.valueOf(segment);
                    RawContact displayNameRawContact = new RawContact(cid, String.valueOf(sid));
                    contactDao.updateContactGSid(displayNameRawContact);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            operationIndex2SidList.clear();
        }
    }

    /**
     * Appends the ys=true query to the path, so "v5/contactrevert.action" becomes
     * "v5/contactrevert.action?ys=true", and pairs it with the contact server and the account id
     * from the config hub.
     */
    protected BizURIRoller getURIRoller(String path) {
        String servicePath = path + "?ys=true";
        LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
        BizURIRoller uriRoller = new BizURIRoller( LDSUtil.getContactServer(), servicePath, lenovoId,
                "contact.cloud.example");
        return uriRoller;
    }

    /**
     * Both return 0 here and appear only in trace strings in this class; subclasses can override
     * them.
     */
    protected int getSyncType() {
        return 0;
    }

    protected int getSyncRule() {
        return 0;
    }

    /**
     * Returns null for an empty list without touching the provider, which commit treats as nothing
     * to map.
     */
    protected ContentProviderResult[] digestDBBatchOperation(List<ContentProviderOperation> ops) throws ClientDbException{
        if (ops.size() == 0) {
            return null;
        }
        return ContactDButil.commitOperations(mContext, ops);
    }

    /**
     * Keeps at most ten entries and ignores null or empty names; names beyond the cap are dropped,
     * not queued.
     */
    private void addToNameList(String nameStr) {
        lockForNameList.lock();
        try {
            if (nameList.size() < 10 && !TextUtils.isEmpty(nameStr)) {
                nameList.add(nameStr);
            }
        } finally {
            lockForNameList.unlock();
        }
    }
    /**
     * Adds every counter under its key, then attaches a copy of the names when the list holds 20
     * or, with finishBuild set, holds any. A list of exactly ten is cleared after the copy so new
     * names can be gathered. notifyProgress calls this with the lock already held, and
     * ReentrantLock lets the same thread take it again.
     */
    @Override
    public Bundle getParams() {
        Bundle b = super.getParams();
        b.putInt(CONTACT_CLOUD_ADD, opBackupAddCount);
        b.putInt(CONTACT_CLOUD_DIFF, opBackupUpdateCount);
        b.putInt(CONTACT_CLOUD_DELETE, opBackupDeleteCount);
        b.putInt(CONTACT_CLOUD_MERGE, opCloudMergeCount);
        b.putInt(CONTACT_LOCAL_ADD, opRestoreAddCount);
        b.putInt(CONTACT_LOCAL_DIFF, opRestoreUpdateCount);
        b.putInt(CONTACT_LOCAL_DELETE, opRestoreDeleteCount);
        b.putInt(CONTACT_LOCAL_MERGE, opLocalMergeCount);
        b.putInt(CONTACT_CLOUD_IGNORED, serverIgnord);
        lockForNameList.lock();
        try {
            if (nameList.size() == 20 || (nameList.size() > 0 && finishBuild)) {
                b.putCharSequenceArrayList("CONTACT_NAME_LIST", new ArrayList<CharSequence>(nameList));
                if (nameList.size() == 10) {
                    nameList.clear();
                }
            }
        } finally {
            lockForNameList.unlock();
        }
        return b;
    }

    /**
     * @param stepPercent [0.0f, 1.0f]
     */
    public void notifyStepProgress(float stepPercent) {
        // Maps a fraction of the current step onto the overall bar: prepare gives 10 times the
        // fraction, server 10 plus 20 times, and restore 30 plus 70 times, truncated to an int.
        // For example, 0.5 in restore gives 65. Step 1 resets to 0, Integer.MAX_VALUE forces 100,
        // and any other step emits nothing.
        int progressStep = getProgressStep();
        switch(progressStep) {
        case 1:
            notifyProgress(0f);//Reset
            break;
        case ONGOING_C_SYNC_PREPARE:
            int offsetProgress = (int) (10f * stepPercent);
            notifyProgress(offsetProgress);
            break;
        case ONGOING_C_SYNC_SERVER:
            int offsetProgress2 =  (int) (20f * stepPercent) + 10;
            notifyProgress(offsetProgress2);
            break;
        case ONGOING_C_SYNC_RESTORE:
            int offsetProgress3 =  (int) (70f * stepPercent) + 30;
            notifyProgress(offsetProgress3);
            break;
        case Integer.MAX_VALUE:
            notifyProgress(100f);
            break;
        }
    }

    /**
     * Without a step listener, the base class handles progress. With one, the value is truncated
     * to an int out of 100, and when names are ready the params bundle goes along with
     * CONTACT_FORCE_NOTIFY set. The lock is held through the callback, so nameList cannot change
     * during it.
     */
    @Override
    protected void notifyProgress(float progress) {
        if (stepProgressListener == null) {
            super.notifyProgress(progress);
        } else {
            lockForNameList.lock();
            try {
                Bundle params = null;
                if (nameList.size() == 20 || (nameList.size() > 0 && finishBuild)) {
                    params = getParams();
                    params.putBoolean("CONTACT_FORCE_NOTIFY", true);
                }
                stepProgressListener.onStepProgress((int)progress, 100, params);
            } finally {
                lockForNameList.unlock();
            }
        }
    }

    /**
     * Steps only move forward. Before switching, it reports 1.0 for the old step so that band is
     * drawn full; for example, moving from prepare to server first emits 10. For Integer.MAX_VALUE
     * it reports again after switching, which emits 100.
     */
    @Override
    protected void setProgressStep(int step) {
        if (step > curProgressStep) {
            notifyStepProgress(1.0f);
            curProgressStep = step;
            if (step == Integer.MAX_VALUE) {
                notifyStepProgress(1.0f);
            }
        }
    }
}
