/*
 * Runs one contact sync against the cloud contact server in a fixed order: the group sub task,
 * then the contact checksum compare and sync, then the photo sub task, then saving the local
 * snapshot. The inherited result field is the shared gate: each later stage runs only while it is
 * still 0, and both sub tasks and the contact stage overwrite it on failure. Progress is reported
 * per step: setProgressStep closes the current step at 1.0 before switching, and the listeners
 * turn sub-task counts into fractions for notifyStepProgress. Subclasses supply the step ids, the
 * start and checksum switches, and the contact sync and save hooks.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.ConcurrentExecutor;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChangeVerifyChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContactTask extends CloudTask {
    private static final String TAG = "ContactTask";
    public static final String KEY_RESULT_GROUP_ADD = "KEY_RESULT_GROUP_ADD";
    public static final String KEY_RESULT_GROUP_UPDATE = "KEY_RESULT_GROUP_UPDATE";
    public static final String KEY_RESULT_GROUP_DELETE = "KEY_RESULT_GROUP_DELETE";
    public static final String KEY_RESULT_LOCAL_MERGE = "result_local_merge";
    public static final String KEY_RESULT_CLOUD_MERGE = "result_cloud_merge";

    protected static final int REQ_CONTACT_PAGE_SIZE = 1000;

    public static final int OP_TYPE_NO_OPERATE = 0;
    public static final int OP_TYPE_NO_CHECKSUM = 1;
    public static final int OP_TYPE_CHECKSUM = 2;
    public static final String PROBLEM_SYNC_CONTACT_PHOTO = "problemSyncContactPhoto";

    protected RawContactDao contactDao;
    protected GroupDao groupDao;
    protected ContactChecksumBuilder checksumBuilder;

    /**
     * Filled by buildCheckSumRequest with only contacts whose sid is non-empty; if two contacts
     * share a sid, the later one in map-value order wins.
     */
    protected Map<String, Integer> sid2cidMap = new HashMap<String, Integer>();

    /**
     * Chunk size used by batchCommit; it must stay above zero because batchCommit divides and
     * takes the remainder by it.
     */
    protected int dbCommistSize = 150;

    protected long cost;
    protected long start;
    protected GroupTask groupTask;
    protected PhotoTask photoTask;
    
	protected boolean hasContact = false;
	protected int opAddCount = 0;
	protected int opUpdateCount = 0;
	protected int opDeleteCount = 0;
	/**
	 * Both merge counts are only reported through getParams: the local one comes from the checksum
	 * builder, the cloud one from the compare response.
	 */
	private int localMergeGroupCount = 0;
	private int cloudMergeGroupCount = 0;
	
    private StepProgressListener checksumStepProgressListener = new StepProgressListener() {

        @Override
        public boolean onStepProgress(int curProgress, int maxProgress, Bundle data) {
            float progressValue = curProgress * 1.0f / maxProgress;
            notifyStepProgress(progressValue);
            return true;
        }
    };
    
    /**
     * Used for the group and photo sub tasks and forwards only fractions strictly between 0 and 1,
     * e.g. 5 of 10 gives 0.5, while 0 of 10 and 10 of 10 are dropped; completion of a step is
     * signalled by setProgressStep instead.
     */
    private StepProgressListener onStepProgressListener = new StepProgressListener() {

        @Override
        public boolean onStepProgress(int curProgress, int maxProgress, Bundle data) {
            float progressValue = curProgress * 1.0f / maxProgress;
            if (progressValue > 0 && progressValue < 1) {
            	notifyStepProgress(progressValue);
            } 
            return true;
        }
    };

    protected abstract int getChecksumDBProgressStatus();

    protected abstract int getChecksumNETProgressStatus();

    protected abstract int getPhotoProgressStauts();

    protected abstract int getGroupProgressStauts();

    protected abstract boolean needCheckSum();

    protected abstract boolean needStart();

    protected abstract void notifyStepProgress(float progressValue);

    protected abstract CommonSyncResponse onStartContactTask(ContactChecksumResponse resp) throws BusinessException, IOException;

    protected abstract void onSaveStatus();

    protected abstract void onSaveContact(CommonSyncResponse resp) throws BusinessException;

    /**
     * Created in constructor.
     *
     * @return the group sub task, may be null.
     */
    protected abstract GroupTask getGroupTask();

    /**
     * Created in constructor.
     *
     * @return the photo sub task, may be null.
     */
    protected abstract PhotoTask getPhotoTask();

    /**
     * getGroupTask and getPhotoTask are called from this super constructor, so their
     * implementations run before subclass field initializers and must not depend on those fields.
     */
    public ContactTask(TaskID taskId) {
        super(taskId);
        groupTask = getGroupTask();
        photoTask = getPhotoTask();
        if (groupTask != null)
            groupTask.setStepProgressListener(onStepProgressListener);
        if (photoTask != null)
            photoTask.setStepProgressListener(onStepProgressListener);

        contactDao = BizFactory.newRawContactDao();
        groupDao = new GroupDaoImpl(getUserName());
        checksumBuilder = new ContactChecksumBuilder(this);
        checksumBuilder.setStepProgressListener(checksumStepProgressListener);
    }
    
    @Override
 	protected void notifyProgress(float progress) {
		// The fractional part is truncated by the int cast, e.g. 42.9 is reported as 42.
		smoothProgress.setRealProgress((int)progress);	
	}
	
    @Override
    protected void startTask() throws BusinessException, IOException {
        smoothProgress.start();
        try {
        	start = System.currentTimeMillis();
            // Step 1 is set before any sub task so the first setProgressStep call inside has a
            // step to close.
            setProgressStep(1);
            try {
                if (needStart()) {
	                startSubTask(groupTask, getGroupProgressStauts());
	                // A failed group sub task leaves result nonzero, which skips the contact
	                // stage, the photo stage and the status save.
	                if(result == 0)
	                	startContactTask();
	
	                boolean needContactPhoto = needContactPhotoSync();
	                if (result == 0 && needContactPhoto) {
	                	if (photoTask != null)
	                		photoTask.setIsChecksum(needCheckSum());
	                	// Runs even when photoTask is null; startSubTask then only switches the
	                	// progress step and leaves result untouched.
	                	startSubTask(photoTask, getPhotoProgressStauts());
	                }
	                if (result == 0){
	                	// Runs on the calling thread; the status is saved only after every stage
	                	// ended with result 0.
	                	asyncSaveStatus();
	                	SettingTools.saveBoolean("CONTACT_SYNC_NOTIFY_USER_CHOOSE", true);
	                }
           }
            } finally {
                // Integer.MAX_VALUE marks the final step, and the duration is recorded even when a
                // stage throws.
                setProgressStep(Integer.MAX_VALUE);
            	cost = System.currentTimeMillis() - start;
            }
            smoothProgress.waitingForFinish();
        } finally {
            smoothProgress.stop();
        }
    }

    /**
     * Defaults to true when there is no resolver or when the resolver returns anything other than
     * a Boolean; otherwise the Boolean's own value decides.
     */
    private boolean needContactPhotoSync() {
        if(problemResolver == null){
            return true;
        }
        Object rstObj = problemResolver.resolve(PROBLEM_SYNC_CONTACT_PHOTO, null);
        if(rstObj instanceof Boolean){
            return Boolean.valueOf(rstObj.toString());
        }
        return true;
    }

    /**
     * Start a sub task.
     *
     * @param progressStatus the new progress status for current task.
     */
    private void startSubTask(CloudTask subTask, int progressStatus) {
        // The step switches before the null check, so progress moves on even when there is no sub
        // task.
        setProgressStep(progressStatus);
        if (subTask != null) {
            subTask.start();
            result = subTask.getResult();
        }
    }

    private void asyncSaveStatus(){
        saveStatus();
    }

    /**
     * The snapshot and checksum calls update the private contact data first, and persist runs last
     * so all of those changes are written together.
     */
    private void saveStatus() {
        // cached source id with version.
        doSnapshotRawContact();

        // other save operations.
        onSaveStatus();

        // cache every checksum.
        saveContactChecksumValue();

        PrivateContactData.persist(mContext);
    }

    /**
     * Versions are rebuilt from scratch: every raw contact with a non-empty sourceid records its
     * version and is removed from the candidate set. Any cid left over, e.g. cids {3, 7} where
     * only 3 still has a sourceid, has its sid dropped from the private data.
     */
    private void doSnapshotRawContact() {
        PrivateContactData.clearRawContactVersion(getUserName());
        Map<Integer, ?> privateChecksumDatas = PrivateContactData.getClonedContactData(getUserName()).keyMap();
        // Copied into a new set so the removals below do not touch the cloned data's key map.
        final Set<Integer> tempCIds = new HashSet<Integer>(privateChecksumDatas.keySet());

        contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
            @Override
            public boolean onVisit(RawContact raw, int pos, int total) {
                // source id is non-empty.
                if (!TextUtils.isEmpty(raw.sourceid)) {
                    PrivateContactData.setRawContactVersion(raw.cid, raw.version, getUserName());
                    tempCIds.remove(raw.cid);
                }
                return true;
            }
        }, null, null);

        for (Integer cid : tempCIds) {
            PrivateContactData.delContactSid(cid, getUserName());
        }
    }

    /**
     * Recomputes checksums for all contacts after the sync, using buidChecksum(false), and stores
     * the whole map as the new local baseline.
     */
    protected void saveContactChecksumValue() {
        Map<Integer, CheckSumVO> allContactChecksumObjectMap = new ContactChangeVerifyChecksumBuilder(this)
                .buidChecksum(false).allContactChecksumObjectMap;
        PrivateContactData.setContactChecksumMap(mContext, getUserName(), allContactChecksumObjectMap);
    }

    /**
     * Maps failures onto result: a missing or unparseable compare response gives -2, a server
     * result of 2 gives 699, and any other nonzero result gives -2. Without a checksum pass,
     * onStartContactTask receives null. A null sync response means there was nothing to sync, so
     * result stays as it was.
     */
    private void startContactTask() throws BusinessException, IOException {
        ContactChecksumResponse resp = null;
        if (needCheckSum()) {
            resp = doContactCompare();
            if (resp == null) {
                result = -2;
                return;
            }
            if (resp.getResult() != 0) {
                LogUtil.e(TAG, "contact compare error:" + resp.getError());
                if (resp.getResult() == 2) {
                    result = 699;
                } else {
                    result = -2;
                }
                return;
            }
            cloudMergeGroupCount = resp.getCloudMergeCount();
        }

        CommonSyncResponse syncResp = onStartContactTask(resp);
        //如果没有需要同步的数据，提前返回
        if(syncResp == null){
            return;
        }
        if (syncResp.getResult() != 0) {
            LogUtil.e(TAG, "contact sync error:" + syncResp.getError());
            if (syncResp.getResult() == 2) {
                result = 699;
            } else {
                result = -2;
            }
        } else {
            onSaveContact(syncResp);
        }
    }

    protected ContactChecksumResponse doContactCompare() throws BusinessException, IOException {
    	LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
    	BizURIRoller uri = new BizURIRoller(LDSUtil.getContactServer(), "v4/checksum.action?ys=true", lenovoId, "contact.cloud.example");
    	// Two progress steps are used: the DB step covers building local checksums, and the NET
    	// step covers the upload. A cancel between them stops the request from being sent.
    	setProgressStep(getChecksumDBProgressStatus());
        final ContactChecksumRequest req = buildContactChecksumRequest();
        if (isCancelled()) {
            throw new UserCancelException();
        }
        setProgressStep(getChecksumNETProgressStatus());
        String retStr = postForText(uri, req.toBytes(), true);
        ContactChecksumResponse resp = null;
        try {
            resp = new ContactChecksumResponse(retStr);
        } catch (JSONException e) {
            // On a parse error resp stays null, and startContactTask turns that into result -2.
            e.printStackTrace();
        }
        return resp;
    }

    private ContactChecksumRequest buildContactChecksumRequest() throws UserCancelException {
        ContactChecksumBuilder.ChecksumResult checksumResult = checksumBuilder.buidChecksum();
        // Counts the contacts the builder found mergeable; a null list counts as 0.
        localMergeGroupCount = (checksumResult.canBeMergedContactChecksumList == null ? 0: checksumResult.canBeMergedContactChecksumList.size());
        return buildCheckSumRequest(checksumResult.allContactChecksumObjectMap);
    }

    /**
     * Splits the operations into chunks of dbCommistSize, e.g. 320 operations with a size of 150
     * give batchCount 2 and remainder 20, so the chunks are [0,150), [150,300) and [300,320). Each
     * chunk is copied into a new ArrayList, which the cast in digestDBBatchOperation needs and
     * which keeps its clear() from altering updateList. A list of dbCommistSize or fewer is passed
     * itself and is emptied by that clear().
     */
    protected void batchCommit(List<ContentProviderOperation> updateList) {
        int needsUpdate = updateList.size();
        if (needsUpdate > 0) {
            if (needsUpdate > dbCommistSize) {
                int remainder = needsUpdate % dbCommistSize;
                int batchCount = needsUpdate / dbCommistSize;

                int i = 0;
                while (i < batchCount) {
                    // The start index is evaluated before ++i increments, so the same i yields
                    // both bounds of one chunk.
                    List<ContentProviderOperation> updates = new ArrayList<ContentProviderOperation>(updateList.subList(i * dbCommistSize, ++i * dbCommistSize));
                    digestDBBatchOperation(updates);
                }
                if (remainder > 0) {
                    List<ContentProviderOperation> updates = new ArrayList<ContentProviderOperation>(updateList.subList(batchCount * dbCommistSize, needsUpdate));
                    digestDBBatchOperation(updates);
                }
            } else {
                digestDBBatchOperation(updateList);
            }
        }
    }

    /**
     * Every checksum entry is sent with its cid, sid, algorithm and crc, including entries without
     * a sid, but only entries with a sid feed sid2cidMap.
     */
    private ContactChecksumRequest buildCheckSumRequest(Map<Integer, CheckSumVO> allMap) {
        ContactChecksumRequest req = ContactChecksumRequest.newContactChecksumRequest(LSFUtil.getDeviceId());
        List<CheckSumVO> list = new ArrayList<CheckSumVO>(allMap.values());
        for (CheckSumVO c : list) {
            req.addContact(c.cid, c.sid, c.alger, c.crc);
            if (!TextUtils.isEmpty(c.sid)) {
                sid2cidMap.put(c.sid, c.cid);
            }
        }
        return req;
    }

    /**
     * Simulates network progress while a request is in flight: it adds 0.05 about once per second
     * until it passes 1, about twenty updates. It stops earlier on cancel or on
     * stopVirtualNetWorkTask. An interrupt is only printed, and the loop continues.
     */
    protected void startVirtualNetWorkTask() {
    	doingNetWork = true;
        ConcurrentExecutor.execute(new Runnable() {

            @Override
            public void run() {
                float taskProgress = 0;
                while (doingNetWork) {
                	if(isCancelled())
                		break;
                    taskProgress += 0.05f;
                    if(taskProgress > 1f) {
                        break;                    	
                    }
                    notifyStepProgress(taskProgress);
                    try {
                        Thread.sleep(1000l);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * Volatile so the executor thread sees the false written by stopVirtualNetWorkTask on the
     * calling thread.
     */
    private volatile boolean doingNetWork = true;
    protected void stopVirtualNetWorkTask() {
    	doingNetWork = false;
    }

    /**
     * Applies the whole list as one batch to the contacts provider and clears it whether the batch
     * succeeds or fails. It returns null for a null or empty list and on any failure, including a
     * list that is not an ArrayList, since the failing cast sits inside the try.
     */
    protected ContentProviderResult[] digestDBBatchOperation(List<ContentProviderOperation> updateList) {
        ContentProviderResult[] retResults = null;
        if (updateList != null && updateList.size() > 0) {
            try {
                ContentResolver resolver = mContext.getContentResolver();
                retResults = resolver.applyBatch(ContactsContract.AUTHORITY, (ArrayList<ContentProviderOperation>) updateList);
                updateList.clear();
            } catch (Exception e) {
                LogUtil.e(e);
                updateList.clear();
            }

        }
        return retResults;
    }

    /**
     * Returns -1 on any network or parse failure; a reply without a version field gives 0 through
     * optLong.
     */
    protected Long doFetchServerVersion() {
    	long serverVer = -1;
        try {
	    	LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
	    	BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(), "v4/version.action", lenovoId, "contact.cloud.example");
	
	        String ret = getForText(roller, false);
	        JSONObject jsonObject = new JSONObject(ret);
	        serverVer = jsonObject.optLong("version");
        } catch(Exception e) {
        	e.printStackTrace();
        }
        return serverVer;
    }
    
    /**
     * The count is returned as text only when the reply's result is 0; a failure or a nonzero
     * result gives an empty string.
     */
    protected String doFetchServerContactCount() {
    	try {
	    	LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
	    	BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(), "v4/count.action", lenovoId, "contact.cloud.example");
	
	        String ret = getForText(roller, false);
	        JSONObject jsonObject = new JSONObject(ret);
	        if(jsonObject.optInt("result") == 0) {
	        	return jsonObject.optString("count");
	        }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
        return "";
    }
    
    protected BizURIRoller getURIRoller(String uri) {
    	// The query is appended unconditionally, so callers pass a path without its own query
    	// string.
    	uri = uri + "?ys=true";
    	LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
    	return new BizURIRoller(LDSUtil.getContactServer(), uri, lenovoId, "contact.cloud.example");
    }

    @Override
    public Bundle getParams() {
        Bundle bundle = super.getParams();
        bundle.putInt("result", result);
        
        bundle.putInt("countOfAdd", opAddCount);
        bundle.putInt("countOfUpdate", opUpdateCount);
        bundle.putInt("countOfDel", opDeleteCount);
        
        bundle.putInt(KEY_RESULT_LOCAL_MERGE, localMergeGroupCount);
        bundle.putInt(KEY_RESULT_CLOUD_MERGE, cloudMergeGroupCount);
        return bundle;
    }

	/**
	 * Reports 1.0 for the step being left before switching. When the new step is Integer.MAX_VALUE
	 * it reports 1.0 again, so the final step is also shown as complete.
	 */
	@Override
	protected void setProgressStep(int curProgressStep) {
		notifyStepProgress(1.0f);
		this.curProgressStep = curProgressStep;
	    if(this.curProgressStep == Integer.MAX_VALUE) {
		 	notifyStepProgress(1.0f);		 
		}
	}
}
