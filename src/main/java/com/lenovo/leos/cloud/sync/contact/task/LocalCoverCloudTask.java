/*
 * Replaces the cloud contact set with the device's visible contacts and then applies the server's
 * per-contact answers back to the local contact store. startTask loads group titles into a map,
 * walks every visible contact into one request, posts it, and turns the response into sid
 * mappings, counters and batched ContentProvider deletions. Every stage writes the inherited
 * result code, and later stages check it before doing more work. notifyFinish validates the
 * outcome and, on success, persists checksums, raw-contact versions and the server version; on
 * failure it reloads the sid mapping. Progress is reported in numbered steps, and a helper thread
 * simulates upload progress while the request runs.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChangeVerifyChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactRuntimeCacheHolder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.leos.cloud.sync.contact.timemachine.cloud.protocol.ContactLocalCoverRequest;
import com.lenovo.leos.cloud.sync.contact.timemachine.cloud.protocol.ContactLocalCoverResponse;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class LocalCoverCloudTask extends CloudTask {
    private static final String TAG = "LocalCoverCloudTask  ";

    private static final boolean DEBUG = false;
    /**
     * Bundle keys under which getParams publishes the add, delete and diff counters for the UI
     * layer.
     */
    private static final String CONTACT_CLOUD_ADD = "CONTACT_CLOUD_ADD";
    private static final String CONTACT_CLOUD_DELETE = "CONTACT_CLOUD_DELETE";
    private static final String CONTACT_CLOUD_DIFF = "CONTACT_CLOUD_DIFF";

    private static SimpleDateFormat sLoggingFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final int PROGRESS_STATUS_QUERY_GROUP = 2;
    private static final int PROGRESS_STATUS_QUERY_CONTACT = 3;
    private static final int PROGRESS_STATUS_UPLOAD = 4;
    /**
     * The pending delete operations are flushed to the provider once the list grows past this many
     * entries.
     */
    private static final int CONTACT_DB_COMMIT_SIZE = 100;
    /**
     * Because the page size is Integer.MAX_VALUE, all contacts normally travel in the single
     * request sent by doBackup, and the progress formulas collapse to one page.
     */
    private static final int CONTACT_BACKUP_PAGE_SIZE = Integer.MAX_VALUE;

    /**
     * Number of contacts added to the request so far; it drives the query-stage progress fraction.
     */
    private int contactIndex;
    private int localContactNumber;

    public LocalCoverCloudTask (TaskID taskId) {
        super(taskId);
    }
    
    /**
     * Per-operation counters filled from the server response and reported through getParams.
     */
    private int opBackupAddCount;
    private int opBackupUpdateCount;
    private int opBackupDeleteCount;

    /**
     * Guards the append in addToNameList; the list keeps at most ten sample contact names for
     * display.
     */
    private Lock lockForNameList = new ReentrantLock();
    private ArrayList<CharSequence> nameList = new ArrayList<CharSequence>();
    
    private void notifyStepProgress(float oneStep) {
        // For any non-negative counts, profileFullLen is 1 and curPageNum is 0, so the
        // contact-query step maps oneStep onto 0–36 and the upload step onto 36–90.
        int profileFullLen = localContactNumber / CONTACT_BACKUP_PAGE_SIZE + 1;
        int curPageNum = contactIndex / CONTACT_BACKUP_PAGE_SIZE;
        switch (getProgressStep()) {
        case 1:
            notifyProgress(0);
            break;
        case PROGRESS_STATUS_QUERY_GROUP:
            // The group step uses 0–10; for example, 3 of 6 groups gives 0.5 * 10 = 5.
            int subSProgress = (int) (oneStep * 10);
            // 同步初始化阶段
            notifyProgress(subSProgress);
            break;
        case PROGRESS_STATUS_QUERY_CONTACT:
            notifyProgress((float) curPageNum * (90 / profileFullLen)
                    + 36.0F / profileFullLen * oneStep);
            break;
        case PROGRESS_STATUS_UPLOAD:
            notifyProgress((float) curPageNum * (90 / profileFullLen)
                    + 36.0F / profileFullLen + 54.0F / profileFullLen * oneStep);
            break;
        case Integer.MAX_VALUE:
            notifyProgress(100);
        }
    }

    /**
     * Read by the simulator thread and cleared by stopVirtualNetWorkTask; volatile makes the
     * change visible across threads.
     */
    private volatile boolean doingNetWork = true;
    private Runnable virtualNetWork = new Runnable() {
        float step = 0.05f;

        @Override
        public void run() {
            // simulates upload progress while the network request is running
            float progress = 0;
            while (doingNetWork && !isCancelled()) {
                // With a step of 0.05 every 100 ms, the loop runs for roughly 20 updates, about
                // two seconds, before progress passes 1.0. It also ends earlier when the request
                // finishes or the task is cancelled.
                progress += step;
                if (progress > 1.0f)
                    break;
                notifyStepProgress(progress);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private GroupDaoImpl groupDao = new GroupDaoImpl(getUserName());
    private RawContactDao contactDao = BizFactory.newRawContactDao();

    /**
     * Maps group cids to group titles, filled by loadAllGroup before any contact is built so that
     * buildBackupContact can turn group memberships into titles.
     */
    private SparseArray<String> groupCid2TitleMap = new SparseArray<String>();
    
    @Override
    public Bundle getParams() {
        Bundle params = super.getParams();
        if (params != null) {
            params.putInt(CONTACT_CLOUD_ADD, opBackupAddCount);
            params.putInt(CONTACT_CLOUD_DIFF, opBackupUpdateCount);
            params.putInt(CONTACT_CLOUD_DELETE, opBackupDeleteCount);
            // The names are copied so that the later clear does not empty the list that was handed
            // to the UI.
            params.putCharSequenceArrayList("CONTACT_NAME_LIST", new ArrayList<CharSequence>(nameList));
            params.putInt("CONTACT_CLOUD_IGNORED", serverIgnord);
            params.putInt("CONTACT_CLOUD_MERGE", serverMerged);
        }

        // clear name list after report it to UI layer
        if (nameList.size() == 10) {
            nameList.clear();
        }

        return params;
    }

    @Override
    protected void startTask() throws BusinessException, IOException {
        // Group loading must run before doBackup because group titles are looked up while contacts
        // are built. Content-provider failures become result 10009, while BusinessException and
        // IOException propagate to the caller.
        setProgressStep(1);
        loadAllGroup();
        try {
            doBackup();
        } catch (RemoteException e) {
            e.printStackTrace();
            this.result = 10009;
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            this.result = 10009;
        }
        // The final step forces the progress report to 100 whatever the outcome.
        setProgressStep(Integer.MAX_VALUE);
        notifyStepProgress(0);
    }

    @Override
    protected void notifyFinish() {
        // Local change markers and runtime caches are reset whether or not the backup succeeded.
        ContactMetadataManagerImpl.getInstance().resetLastestLocalChange();
        ContactRuntimeCacheHolder.getInstance().clearCache();
        if(this.result == 0){
            
            // 根据服务端和本地汇总结果校验
            this.result = (validateLocalCloudStatus() ? 0 : 10012);
        }
        if(this.result == 0) {
            this.result = (saveLastestSyncInfo() ? 0 : 10011);
        }
        if(this.result == 0) {
            saveContactChecksumValue();
            doSnapshotRawContact();
            PrivateContactData.persist(mContext);
        }else{
            PrivateContactData.reloadContactSid(getUserName());
        }
        super.notifyFinish();
    }

    private boolean saveLastestSyncInfo(){
        if(this.result != 0){
            return false;
        }
        // Succeeds only for a positive server version, which it stores together with the current
        // user name as the last-synced user.
        long lastClouRevision = ContactUtil.getServerVersion();
        if(lastClouRevision > 0){
            ContactDButil.writeLastServerVersion(mContext, lastClouRevision);
            SettingTools.saveString("CONTACT_LAST_SYNC_USER", getUserName());
            
            return true;
        }
        
        return false;
    }
    
    private boolean validateLocalCloudStatus(){
        // The local variable shadows the field of the same name and is a fresh count taken after
        // the backup.
        int cloudContactNumber = ContactUtil.doQueryCloudContactNumber();
        int localContactNumber = contactDao.queryLocalContactNumber();
        // 若本地和服务端均有联系人,或本地无联系人,则校验通过
        V5TraceEx.INSTANCE.traceDebug("cover_cloud", 
                "sc " + cloudContactNumber + " sm " + serverMerged + " si " + serverIgnord
                + " lc " + localContactNumber);
        // Validation fails only when the device has contacts but the cloud reports zero or fewer.
        if((localContactNumber > 0 && cloudContactNumber > 0) || localContactNumber == 0){
            return true;
        }else{
            return false;
        }
    }
    
    private void doSnapshotRawContact(){
        // Rebuilds the raw-contact version table from scratch. The keys of the cloned contact map
        // are treated as contact ids, and every id still seen with a non-empty sourceid is removed
        // from the temporary set, so the leftovers are ids no longer backed by a live synced
        // contact.
        PrivateContactData.clearRawContactVersion(getUserName());
        Map revision2CIDMap = PrivateContactData.getClonedContactData(getUserName()).keyMap();
        final Set<Integer> tempCIds = new HashSet<Integer>(revision2CIDMap.keySet());
        
        contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
            @Override
            public boolean onVisit(RawContact contact, int progressIndex, int total) {
                if(!TextUtils.isEmpty(contact.sourceid)){
                    PrivateContactData.setRawContactVersion(contact.cid, contact.version, getUserName());
                    tempCIds.remove(contact.cid);
                }
                
                return true;
            }
        }, "deleted = 0", null);
        // 删除多余的sid
        Iterator<Integer> iterator = tempCIds.iterator();
        while(iterator.hasNext()){
            Integer cid = iterator.next();
            PrivateContactData.delContactSid(cid, getUserName());
        }
        
    }
    
    private void saveContactChecksumValue(){
        // Rebuilds checksums for all contacts and stores them per user, for later change
        // detection.
        ContactChangeVerifyChecksumBuilder builder = new ContactChangeVerifyChecksumBuilder(this);
        Map<Integer, CheckSumVO> allContactChecksumObjectMap = builder.buidChecksum().allContactChecksumObjectMap;
        PrivateContactData.setContactChecksumMap(mContext, getUserName(), allContactChecksumObjectMap);
    }

    private void loadAllGroup() throws UserCancelException {
        setProgressStep(2);
        // Returning false from the visitor stops the traversal on cancel, and checkCancelOperation
        // then lets a cancellation surface from this method.
        groupDao.traverseVisiableGroup(new GroupDao.GroupVisitor() {
            @Override
            public boolean onVisit(Group group, int progressIndex, int total) {
                groupCid2TitleMap.put(group.cid, group.title);
                notifyStepProgress((float) progressIndex / total);
                return !isCancelled();
            }
        });
        checkCancelOperation();
    }

    private void doBackup() throws BusinessException, IOException,
            RemoteException, OperationApplicationException {

        setProgressStep(PROGRESS_STATUS_QUERY_CONTACT);
        // The request is keyed by the device id, and every visible contact is added to it before
        // anything is sent.
        String deviceID = LSFUtil.getDeviceId();
        ContactLocalCoverRequest aRequest = new ContactLocalCoverRequest(
                deviceID);
        buildAddContactFirstBackup(aRequest);

        // A nonzero result means building failed or was cancelled, so no network request is made.
        if (this.result != 0) {
            // 构建请求失败或用户取消
            return;
        }
        CommonSyncResponse backupRep = doBackupNetRequest(aRequest);
        onSaveBackupedContact(backupRep);
    }
    

    private void buildAddContactFirstBackup(
            final ContactLocalCoverRequest request) throws BusinessException {
        // The count is taken before traversal because the progress fraction in buildBackupContact
        // divides by it.
        localContactNumber = contactDao.queryLocalContactNumber();
        if (localContactNumber < 0) {
            throw new BusinessException("local contact is zero",
                    10010);
        }

        contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
            @Override
            public boolean onVisit(RawContact contact, List<Data> dataList, int progressIndex, int total) {
                // The traversal continues only while buildBackupContact returns true.
                return buildBackupContact(request, contact, dataList);
			}
		});

        checkCancelOperation();
    }

    private boolean buildBackupContact(ContactLocalCoverRequest aRequest,
			RawContact aContact, List<Data> dataList) {
		List<Field> attributes = null;
		try {
			// Image and group rows are left out of the attribute list; group rows instead
			// contribute their value, parsed as a group cid.
			attributes = new ArrayList<Field>();
			List<Long> groupCids = new ArrayList<Long>();
			for (Data cd : dataList) {
				Field ca = Field.newInstance(cd);
				// Data rows that Field cannot map are logged and skipped.
				if (ca == null) {
					LogUtil.d(TAG, "Unknown client field:" + cd);
					continue;
				}
				if(!"IMAGE".equals(ca.mimetype) 
				        && !"GROUP".equals(ca.mimetype)){
				    attributes.add(ca);
				}
				


				if ("GROUP".equals(ca.mimetype)) {
					try {
						Long cid = Long.valueOf((String) ca.value);
						groupCids.add(cid);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// 抽取联系人名称
				if("NAME".equals(ca.mimetype)){
				    // The NAME row's data1 is the displayed name; empty names are not collected.
				    addToNameList(cd.data1);
				}
				
			}

			// 添加联系人数据
			aRequest.addContact(aContact.cid, aContact.starred != 0, attributes,
					groupCids);


			// 添加联系人分组信息
			List<String> cloudGroupList = new ArrayList<String>();
			for(long cid : groupCids){
			    // Only positive group cids are translated to titles through the map that
			    // loadAllGroup filled.
			    if(cid > 0){
			        cloudGroupList.add(groupCid2TitleMap.get((int)cid));
			    }
			}
			if (cloudGroupList.size() > 0) {
				aRequest.addGroup(String.valueOf(aContact.cid), cloudGroupList);
			}

			contactIndex = contactIndex + 1;
			// With one page the fraction is contactIndex / localContactNumber; for example, the
			// 50th of 200 contacts gives 0.25, reported as 36 * 0.25 = 9.
			notifyStepProgress((float) (contactIndex  % CONTACT_BACKUP_PAGE_SIZE)
			        / (contactIndex > ((localContactNumber  / CONTACT_BACKUP_PAGE_SIZE) * CONTACT_BACKUP_PAGE_SIZE) 
			                && localContactNumber  % CONTACT_BACKUP_PAGE_SIZE != 0 
			                ? localContactNumber  % CONTACT_BACKUP_PAGE_SIZE : CONTACT_BACKUP_PAGE_SIZE));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The traversal stops when the task is cancelled or the page check has set a nonzero
		// result.
		if (!isCancelled() && checkOrDoPageBackupContact(aRequest)) {
			return true;
		}

		return false;
	}

    private void addToNameList(String fullName){
        lockForNameList.lock();
        try{
            if(nameList.size() < 10 && !TextUtils.isEmpty(fullName)){
                nameList.add(fullName);
            }
        }finally{
            lockForNameList.unlock();
        }
    }

    /**
     * Sends the request early only when its size is a positive multiple of the page size.
     * Exceptions are mapped to result codes: 1 for cancel, 10009 for content-provider errors and
     * 699 for anything else; during cancellation any failure counts as 1.
     */
    private boolean checkOrDoPageBackupContact(ContactBackupRequest bazckupReq) {
        boolean backupSuccess = false;
        try {
            final int backupSize = bazckupReq.queryBackupSize();
            if (backupSize > 0 && backupSize % CONTACT_BACKUP_PAGE_SIZE == 0) {
                CommonSyncResponse contactBackupResponse = doBackupNetRequest(bazckupReq);
                onSaveBackupedContact(contactBackupResponse);

                /**
                 * 发送一个联系人备份请求后,立即移除已经备份过的联系人信息,释放内存占用
                 */
                bazckupReq.clearContactArray();
                // After a page is uploaded, the step returns to contact querying so the next
                // upload restarts the simulated progress.
                setProgressStep(PROGRESS_STATUS_QUERY_CONTACT);
            }
            backupSuccess = (this.result == 0);
        } catch (UserCancelException e) {
            e.printStackTrace();
            this.result = 1;
        } catch (RemoteException e) {
            e.printStackTrace();
            this.result = 10009;
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            this.result = 10009;
        } catch(Exception e){
            e.printStackTrace();
            if (isCancelled()) {
                this.result = 1;
            } else {
                this.result = 699;
            }
        }
        return backupSuccess;
    }

    private ContactBackupResponse doBackupNetRequest(
            ContactBackupRequest bazckupReq) throws BusinessException,
            IOException {

        checkCancelOperation();

        // Only the first request of an upload stage switches to the upload step and starts the
        // progress simulator.
        if (curProgressStep < PROGRESS_STATUS_UPLOAD) {
            setProgressStep(PROGRESS_STATUS_UPLOAD);
            startVirtualNetWorkTask();
        }

        long start = System.currentTimeMillis();
        // The endpoint path gets a query flag appended by getURIRoller.
        String aRep = postForText(getURIRoller("v6/contactReplaceBackup"),
                bazckupReq.toBytes(), true);
        LogUtil.d("DEBUG_TAG", "doBackupNetRequest:"
                + (System.currentTimeMillis() - start));
        
        // The simulator is stopped only after the post returns; if postForText throws, the thread
        // keeps running until its progress passes 1.0 or the task is cancelled.
        stopVirtualNetWorkTask();

        try {
            ContactBackupResponse response = new ContactLocalCoverResponse(aRep);
            
            // A nonzero server result becomes a BusinessException with code -2 that carries the
            // raw response text.
            if(response.getResult() != 0){
                throw new BusinessException(aRep, -2);
            }
            return response;
        } catch (JSONException e) {
            throw new BusinessException(e);
        }
    }

    private int serverMerged = 0;
    private int serverIgnord = 0;
    
    
    private void onSaveBackupedContact(CommonSyncResponse contactBackupResponse)
            throws BusinessException, RemoteException,
            OperationApplicationException {
        final ArrayList<ContentProviderOperation> rawContactOperation = new ArrayList<ContentProviderOperation>();
        notifyStepProgress(0.6f);
        
        contactBackupResponse.traverseContact(new ContactProtocol.Visitor(){

            @Override
            public boolean onVisit(Bundle contact) {
                
                if ("merge".equals(contact.getString("op"))) {
                    // Merge counts accumulate across response items, while an ignore item replaces
                    // the ignored count with its own value.
                    serverMerged += contact.getInt("merge_num", 0);
                } else if ("ignore".equals(contact.getString("op"))) {
                    serverIgnord = contact.getInt("ignore_num", 0);
                } else if ("delete".equals(contact.getString("op"))) {
                    opBackupDeleteCount++;

                    final String sid = String.valueOf(contact.getLong("sid"));
                    Integer contactCid = PrivateContactData.getContactCid(
                            sid,
                            getUserName());
                    if (contactCid.intValue() > 0) {
                        LogUtil.devDebug(
                                "deleteContact",
                                "ContactSyncPerformer onSaveBackupedContact delete contactid:"
                                        + contactCid);
                        ContactUtil.buildDeleteContactOperations(contactDao,
                                rawContactOperation, contactCid);
                        PrivateContactData.delContactSid(contactCid,
                                getUserName());
                    }
                } else if ("add".equalsIgnoreCase(contact.getString("op"))) {
                    opBackupAddCount++;
                    updateRawContactSID(contact);

                } else if ("update".equalsIgnoreCase(contact.getString("op"))) {
                    opBackupUpdateCount++;
                    updateRawContactSID(contact);
                }

                // Delete operations are committed in chunks so that the batch stays near the
                // commit size; a commit failure sets result 201 and stops the traversal.
                if (rawContactOperation.size() > CONTACT_DB_COMMIT_SIZE) {
                    try {
                        digestDBBatchOperation(rawContactOperation);
                    } catch (Exception e) {
                        V5TraceEx.INSTANCE
                                .traceDebug(
                                        "commitOperations",
                                        "Local " + e.toString());
                        LocalCoverCloudTask.this.result = 201;
                        return false;
                    }
                }
                
                // Returning false ends the traversal when the task is cancelled.
                return !LocalCoverCloudTask.this.isCancelled();
            }

            private void updateRawContactSID(final Bundle contact) {
                final String sid = String.valueOf(contact.getLong("sid"));
                final int cid = contact.getInt("cid");
                // When the returned sid is already mapped to a local contact, the item is also
                // counted as merged before the cid is mapped to the sid.
                if (PrivateContactData.getContactCid(sid, getUserName()) > 0) {
                    // sid 已对应本地联系人,计为合并
                    serverMerged++;
                }
                PrivateContactData
                        .setContactSid(cid, sid, getUserName());
            }
            
        });

        notifyStepProgress(0.8f);
        // 批量提交

        
        
        if (LocalCoverCloudTask.this.isCancelled()) {
            // When cancelled, the remaining uncommitted deletions are never applied.
            throw new UserCancelException();
        }

        digestDBBatchOperation(rawContactOperation);
    }

    private ContentProviderResult[] digestDBBatchOperation(
            final List<ContentProviderOperation> dbop) throws RemoteException,
            OperationApplicationException {
        if (dbop != null && dbop.size() > 0) {
            // The batch runs on a copy in one applyBatch call against the contacts authority. Each
            // operation is logged with its result uri only when the counts match.
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
                    dbop);
            ContentProviderResult[] results = mContext
                    .getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, ops);
            if (dbop.size() == results.length) {
                String sTime = sLoggingFormat.format(new Date());
                for (int i = 0; i < results.length; ++i) {
                    V5TraceEx.INSTANCE.debugEvent(TAG, dbop.get(i).toString(),
                            sTime, " uri " + results[i].uri);
                }
            }
            // Clearing the caller's list lets onSaveBackupedContact keep appending to the same
            // list after a commit; null or empty input does nothing and returns null.
            dbop.clear();
            return results;
        }
        return null;
    }

    private BizURIRoller getURIRoller(String path) {
        // Every contact endpoint gets the "ys=true" query parameter, and the request is built with
        // the current LenovoId and a fixed service host.
        path += "?ys=true";
        LenovoId lid = LcpConfigHub.init().getLenovoId();
        return new BizURIRoller(LDSUtil.getContactServer(), path, lid,
                "contact.cloud.lps.lenovo.com");
    }

    private void startVirtualNetWorkTask() {
        doingNetWork = true;
        // Each upload start creates a one-thread executor and shuts it down at once, so the thread
        // ends when the simulator loop returns.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(virtualNetWork);
        executor.shutdown();
    }

    private void stopVirtualNetWorkTask() {
        // Only clears the flag; the simulator notices it on its next loop check, within about 100
        // ms.
        doingNetWork = false;
    }
}
