/*
 * Replaces the device's contacts with the account's cloud copy, with startTask driving the whole
 * sequence. It checks the server version, downloads every cloud contact and each one's group
 * titles, and inserts the contacts in batches, queuing deletes for any local contact with the same
 * sourceid first. It then adds group memberships and streams portraits into the database. Row ids
 * inserted along the way are collected in comma-prefixed StringBuilders, so a failed stage can
 * delete what the run added, while a successful run passes the inserted ids to a not-in delete and
 * removes local groups that no cloud contact names. The numeric result field carries the outcome
 * into notifyFinish, where saveStatus checks counts and stores sync metadata, while a background
 * thread shows a smoothed progress estimate that follows the real percentage.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.GroupV2RestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream.PhotoStreamExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChangeVerifyChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.progress.ProgressMocker;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.GroupMembership;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactRuntimeCacheHolder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.task.vo.RecyclableContact;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MockProgressListener so the InnerProcessMocker thread can push its estimate back
 * through onMockProgress; most lists and maps used by a run are instance fields filled during
 * startTask.
 */
public class CloudCoverLocalTask extends CloudTask implements ProgressMocker.MockProgressListener {
    
    private static final String TAG = "CloudCoverLocalTask  ";
    private static final boolean DEBUG = false;
    /**
     * Step numbers given to setProgressStep; notifyStepProgress maps each one to a band of the
     * overall 0–100 percentage, and steps must rise because setProgressStep only reports a forward
     * move.
     */
    private final int PROGRESS_STATUS_QUERY_CONTACT = 2 ;
    private final int PROGRESS_STATUS_QUERY_GROUP = 3 ;
    private final int PROGRESS_STATUS_INSERT_CONTACT = 4 ;
    private final int PROGRESS_STATUS_INSERT_GROUP = 5 ;
    private final int PROGRESS_STATUS_INSERT_PHOTO = 6 ;
    private final int PROGRESS_STATUS_DELETE_OTHER = 7 ;
    
    /**
     * Sent as the query limit so the whole cloud list comes back in one page at offset 0.
     */
    private final static int RECYCLEBIN_PAGE_SIZE = Integer.MAX_VALUE;
    /**
     * Operation count above which a batch is committed; the constructor replaces it with the
     * stored CONTACT_DB_COMMIT_SIZE setting, which digestDBBatchOperation lowers after a failed
     * batch.
     */
    private int DB_COMMIT_SIZE = 100;
    /**
     * Up to ten display names of restored contacts for getParams; recycleContacts adds only while
     * fewer than ten are held, and getParams empties it once it has reported a full ten.
     */
    private ArrayList<String> revertNameList = new ArrayList<String>();
    private InnerProcessMocker processMocker;
    /**
     * Sids of every contact processed by recycleContacts; its length is reported as countOfAdd.
     */
    private JSONArray contactJsonArray = new JSONArray();
    /**
     * Pairs of {index of the contact's first create operation in the pending batch, numeric sid};
     * commit reads them against that batch's results, so the list must be emptied whenever the
     * batch is, as commit does.
     */
    private List<Integer[]> operationIndex2SidList = new ArrayList<Integer[]>();

    private static SimpleDateFormat sLoggingFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
;
    // simple version without lock .
    private boolean bDoDataChanged = false;

    private RawContactDao contactDao;
    private GroupDaoImpl groupDao;
    private SparseArray<String> groupCid2TitleMap;
    // "contact sid:group cid" of the memberships built with the contacts themselves.
    private Set<String> builtGroupMemberships = new HashSet<String>();
    /**
     * Local group title to group id, filled from visible groups and from groups created during
     * restore; if two local groups share a title, the one visited later wins.
     */
    private Map<String, Integer> groupTitle2CidMap;
    
    /**
     * The batch size is read here, so a size lowered by a failed batch takes effect for the next
     * task instance, not for the current one.
     */
    public CloudCoverLocalTask(TaskID taskID) {
        super(taskID);
        contactDao = BizFactory.newRawContactDao();
        groupDao = new GroupDaoImpl(getUserName());
        netTask = new PhotoStreamDownloaderForRecycle();  
        groupCid2TitleMap = new SparseArray<String>();
        groupTitle2CidMap = new HashMap<String, Integer>();
        
        DB_COMMIT_SIZE = SettingTools.readInt("CONTACT_DB_COMMIT_SIZE", DB_COMMIT_SIZE);
    };

    @Override
    protected void setProgressStep(int progressStep) {
        // Only a move to a higher step reports anything. Fraction 0 is reported before super
        // stores the new step, so notifyStepProgress still sees the step being left. processMocker
        // must already exist, which startTask arranges.
        if (progressStep > curProgressStep) {
            notifyStepProgress(0);
        }
        super.setProgressStep(progressStep);
    }

    /**
     * Converts a fraction of the current step into an overall percentage and hands it to the
     * mocker as the real progress. For example, step 4 at 0.5 gives 0.5*40+20 = 40, step 7 at 1.0
     * gives 100, and a step with no case, such as 1, gives 0.
     */
    private void notifyStepProgress(float stepProgress) {
        int totalProgress = 0;
        int progressStep = getProgressStep();
        switch (progressStep) {
            case Integer.MAX_VALUE: // finished
                totalProgress = 100;
                break;
                
            case PROGRESS_STATUS_QUERY_CONTACT: // query other device contact info
                totalProgress = (int) (stepProgress * 10) + 0;
                break;
                
            case PROGRESS_STATUS_QUERY_GROUP: // query other device group info
                totalProgress = (int) (stepProgress * 10) + 10;
                break;
                
            case PROGRESS_STATUS_INSERT_CONTACT: // insert contact info
                totalProgress = (int) (stepProgress * 40) + 20;
                break;
                
            case PROGRESS_STATUS_INSERT_GROUP: // insert group info
            // Groups and photos share the 60–90 band, so the photo step starts again from 60.
            case PROGRESS_STATUS_INSERT_PHOTO: // download and insert photo
                totalProgress = (int) (stepProgress * 30) + 60;
                break;
                
            case PROGRESS_STATUS_DELETE_OTHER: // delete other data
                totalProgress = (int) (stepProgress * 10) + 90;
                break;
        }
        processMocker.taskUpdateProgress(totalProgress);
    }

    
    /**返回已经恢复的联系人的姓名及恢复的联系人数目*/
    @Override
    public Bundle getParams() {
        // A new list is handed out, so clearing revertNameList below does not change what the
        // caller received.
        Bundle b = super.getParams();
        if(b!=null){
        	b.putStringArrayList("CONTACT_NAME_LIST", new ArrayList<String>(revertNameList));
        	b.putInt("countOfAdd", contactJsonArray.length());
        }
        // Exactly ten names means the list is full, so it is emptied after being reported and
        // recycleContacts can collect further names.
        if(revertNameList.size() == 10){
        	revertNameList.clear();
        }
        return b;
        
    }
    
    @Override
    protected void startTask() throws IOException, JSONException, BusinessException {
        // The mocker thread must exist before the first setProgressStep because every progress
        // report goes through it; notifyFinish stops it.
        processMocker = InnerProcessMocker.startMockProcess(this);
        setProgressStep(1);
        long beginTime = System.currentTimeMillis();
        // Version 0 and -1 end the task before any local data changes, with result 10013 and 10014
        // respectively; these early returns also skip the final MAX_VALUE step.
        long version = ContactUtil.getServerVersion();
        if (version == 0) {
            result = 10013;
            return;
        } else if (version == -1) {
        	result = 10014;
        	return;
        }
        LogUtil.d(TAG, "query version cost " + (System.currentTimeMillis() - beginTime));
        ArrayList<RecyclableContact> cloudContactList = queryCloudContact();
        LogUtil.d(TAG, "query cloud contact cost " + (System.currentTimeMillis() - beginTime));
        // A null list means the server answered with a non-zero result. An empty list is not null
        // and continues, and then every visible local group ends up queued for deletion because no
        // cloud contact names it.
        if (cloudContactList == null) {
            result = 10005;
            return;
        }
        
        Map<String, ArrayList<String>> groups = null;
        // Any exception while querying groups, including a call on a null response from
        // doRestoreGroupCompare, leaves groups null. recycleContactGroup then returns null, so no
        // memberships from the response are added and no groups are deleted, while contacts still
        // restore.
        try {
            beginTime = System.currentTimeMillis();
            groups = queryCloudGroup(cloudContactList);
            LogUtil.d(TAG, "query group cost " + (System.currentTimeMillis() - beginTime));
        } catch (Exception e) {
            // pass
        }
        
        // to persist server version and status.
        bDoDataChanged = true;
        
        List<RecyclableContact> contactPhotoed = new ArrayList<RecyclableContact>();
        ArrayList<ContentProviderOperation> opers = new ArrayList<ContentProviderOperation>();
        // Receives ",id" for each raw contact inserted, so it starts with a comma and substring(1)
        // gives the plain id list.
        StringBuilder contactIds = new StringBuilder();
        // Clean-up operations that are applied only if a stage fails.
        List<ContentProviderOperation> deleteOps = new ArrayList<ContentProviderOperation>();
        
        long beginRecycleTime = System.currentTimeMillis();
        try {
            setProgressStep(PROGRESS_STATUS_INSERT_CONTACT);
            recycleContacts(cloudContactList, revertNameList, contactJsonArray, contactPhotoed, 
                    opers, contactIds);
            LogUtil.d(TAG, "recycle contacts cost " + (System.currentTimeMillis() - beginRecycleTime));
        } catch (Exception e) {
            e.printStackTrace();
            // Cancellation gives result 1; any other error, such as a non-numeric sid or a failed
            // batch, gives 10006. Raw contacts already committed are queued for deletion.
            if (e instanceof UserCancelException) {
                result = 1;
            } else {
                V5TraceEx.INSTANCE.traceDebug("commitOperations", "Cloud " + e.toString());
                result = 10006;
            }
            if (contactIds.length() > 0) {
                String ids = contactIds.substring(1);
                deleteOps.add(contactDao.newRawDeleteInOpertion(ids));
            }
        }
        
        String delGroupIds = null;
        // Result still 0 means all contacts are committed. The stored server version is set to 0
        // now and is written again only by saveLastestSyncInfo after a full success.
        if (result == 0) {
            
            ContactDButil.writeLastServerVersion(
                    ApplicationUtil.getAppContext(), 0L);

            setProgressStep(PROGRESS_STATUS_INSERT_GROUP);
            // pids collects ids of inserted data rows (memberships and photos), and groupIds the
            // ids of groups created here; both are comma-prefixed so they can be removed on
            // failure.
            StringBuilder pids = new StringBuilder();
            StringBuilder groupIds = new StringBuilder();
            
            long beginGroupRecycleTime = System.currentTimeMillis();
            try {
                delGroupIds = recycleContactGroup(opers, groups, groupIds, pids);
                LogUtil.d(TAG, "recycle contacts group cost " + (System.currentTimeMillis() - beginGroupRecycleTime));
                setProgressStep(PROGRESS_STATUS_INSERT_PHOTO);
                recycleContactPortrait(contactPhotoed, pids);
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof UserCancelException) {
                    result = 1;
                } else {
                    result = 10008;
                }
                // remove must.
                if (pids.length() > 1) {
                    String ids = pids.substring(1);
                    deleteOps.add(contactDao.newDeleteFieldsDataOpertion(ids));
                }
                if (groupIds.length() > 1) {
                    String ids = groupIds.substring(1);
                    deleteOps.add(groupDao.newDeletesOpertion(ids));
                }
            }
        }
        

        // On failure the queued deletes cover only rows this run inserted.
        if (result != 0) {
            // remove un used imported data.
            digestDBBatchOperation(deleteOps);
            
        } else {
            setProgressStep(PROGRESS_STATUS_DELETE_OTHER);
            long beginDeleteTasktime=System.currentTimeMillis();
            List<ContentProviderOperation> opers2 = new ArrayList<ContentProviderOperation>();

            // Null when no contact was inserted. The dao builds the not-in delete from these ids,
            // and delGroupIds adds removal of the local groups left unnamed.
            String contactIdsStr = contactIds.length() > 0 ? contactIds.substring(1) : null;
            opers2.add(contactDao.newRawDeleteNotInOpertion(contactIdsStr));
            if (!TextUtils.isEmpty(delGroupIds)) {
                opers2.add(groupDao.newDeletesOpertion(delGroupIds));
            }
            
            digestDBBatchOperation(opers2);
            LogUtil.d(TAG, "delete other cost "+ (System.currentTimeMillis() - beginDeleteTasktime));
            notifyStepProgress(1.0f);
        }
        
        // no further processing (task executed and the result is available).
        setProgressStep(Integer.MAX_VALUE);
    }

    @Override
    protected void notifyFinish() {
        // Stops the mocker thread first. saveStatus may still change result, and it runs before
        // the parent's notifyFinish.
        processMocker.endProcess();
        ContactMetadataManagerImpl.getInstance().resetLastestLocalChange();
        ContactRuntimeCacheHolder.getInstance().clearCache();
        saveStatus();
        super.notifyFinish();
    }
    
    /**
     * Fills both group maps from the visible groups; the visitor returns false once the task is
     * cancelled.
     */
    private void loadAllGroup() {
        groupDao.traverseVisiableGroup(new GroupDao.GroupVisitor() {
            @Override
            public boolean onVisit(Group m, int index, int count) {
                groupCid2TitleMap.put(m.cid, m.title);
                groupTitle2CidMap.put(m.title, m.cid);
                return !isCancelled();
            }
        });        
    }
    
    
    /**
     * 恢复联系人分组信息
     * @param pids 分组与联系人关联数据的ids
     * 特：如果云端有，本机没有则创建，如果云端没有，本机有则删除
     */
    private String recycleContactGroup(ArrayList<ContentProviderOperation> opers, Map<String, ArrayList<String>> groups, StringBuilder groupIds, StringBuilder pids)
            throws UserCancelException, ClientDbException {
        // Null groups mean the group query failed, so no group is created or deleted.
        if (groups == null) {
            return null;
        }
        
        loadAllGroup();
        
        // Titles still in this list after the loop are local groups that no cloud contact named;
        // their ids are returned for deletion.
        List<String> allLoclTitle = new ArrayList<String>(groupTitle2CidMap.keySet());
        
        Set<String> cidList = groups.keySet();
        int groupCount = 0;
        int totalGroupCount = cidList.size(); 
        // Iterates cloud contact sids, and progress counts sids, not titles: the 3rd of 12 sids
        // reports 0.25 of the group step, which is 60+7 = 67 overall.
        for (String sid : cidList) {
            List<String> cg = groups.get(sid);
            ++groupCount;
            notifyStepProgress((float)groupCount / (float)totalGroupCount);
            if (cg == null || cg.size() <= 0) {
                continue;
            }
            
            for (String title : cg) {
                try {
                    Integer groupId = groupTitle2CidMap.get(title);
                    // add group if not exists.
                    if (groupId == null || groupId == 0) {
                        Group g = new Group();
                        g.title = title;
                        Uri uri = groupDao.createGroup(g);
                        groupId = Integer.parseInt(String.valueOf(ContentUris.parseId(uri)));

                        //将新创建的分组存入到数据结构中
                        groupCid2TitleMap.put(groupId, title);
                        groupTitle2CidMap.put(title, groupId);
                        
                        groupIds.append(",");
                        groupIds.append(groupId);
                    }

                    // 数据库里已经含有，则不用插入，否则构造插入语句
                    allLoclTitle.remove(title);
                    // Skips a membership when the same sid and group id were already added to the
                    // contact's own insert by buildContactGroupFields, which would otherwise give
                    // the contact a second row for that group.
                    if (!builtGroupMemberships.contains(sid + ":" + groupId)) {
                        buildAddGroupRelationOperation(opers, sid, groupId);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);                        
                }
                if (isCancelled()) {
                    throw new UserCancelException();
                }
                
                // Commits when the batch exceeds DB_COMMIT_SIZE and records the returned data row
                // ids in pids.
                if (opers.size() > DB_COMMIT_SIZE) {
                    pids.append(",");
                    pids.append(commitInsertDataOperations(opers));	
                }
            }

        }

        if (opers.size() > 0) {
        	pids.append(",");
            pids.append(commitInsertDataOperations(opers));
        }
        
        StringBuilder delGroupIds = new StringBuilder();
        // Joins the ids of the remaining local titles with commas, then drops the leading comma;
        // the result is an empty string when every local group was named.
        for (String item : allLoclTitle) {
            Integer groupId = groupTitle2CidMap.get(item);
            if (groupId != null) {
                delGroupIds.append(",");
                delGroupIds.append(groupId.toString());
            }
        }

        if (delGroupIds.length() > 0) {
            delGroupIds.deleteCharAt(0);
        }
        return delGroupIds.toString();

    }

    /**
     * Builds the insert operations for one membership row, linking the contact's local id (looked
     * up through PrivateContactData from the sid) to the group.
     */
    private void buildAddGroupRelationOperation(List<ContentProviderOperation> opers, String sid, long groupId) {
        Contact contact = new Contact();
        contact.cid = PrivateContactData.getContactCid(sid, currentUser);

        GroupMembership group = new GroupMembership();
        group.value = groupId;
        contact.fields.add(group);

        contactDao.buildCreateFieldsOpertions(opers, contact);
    }
    
    /**
     * 恢复联系人头像
     */
    private void recycleContactPortrait(List<RecyclableContact> contacts, StringBuilder pids)
            throws UserCancelException, BusinessException, ClientDbException {
        if (contacts == null || contacts.size() == 0) {
            return;
        }
        String imei = LsfWrapper.getDeviceId(mContext);
        String pid = Utility.getPID(mContext);
        ContactPhotoRestoreRequest req = new ContactPhotoRestoreRequest(
                imei, pid);
        int totalCount = contacts.size();
        // Counter shared with the photo visitor; it is reset so this step's progress runs from 0
        // up to totalCount.
        contactIconRecyclePosition = 0;

        for (RecyclableContact contact : contacts) {
            req.addPortrait(String.valueOf(contact.sid));
            // Flushes when more than ten sids are queued, so each full request carries eleven;
            // leftover sids are sent after the loop.
            if (req.getPortraitSize() > 10) {
                batchDownloadPortrait(req, totalCount, pids);
            }
            // Cancellation is checked after each queued sid, not while a download runs.
            if (isCancelled()) {
                throw new UserCancelException();
            }
        }

        if (req.getPortraitSize() > 0) {
            this.batchDownloadPortrait(req, totalCount, pids);
        }
    }
    
    private int contactIconRecyclePosition = 0;
    /**
     * Sends one request and then empties it, so the same request object collects the next batch.
     */
    private void batchDownloadPortrait(ContactPhotoRestoreRequest req, int totalCount, StringBuilder pids) throws BusinessException, ClientDbException {
        streamPortraitRestore(req, totalCount, pids);
        req.clearPortraits();
    }

    private PhotoStreamDownloaderForRecycle netTask;
    /**
     * The visitor runs once per photo returned. It bumps the shared counter, queues the photo's
     * insert and reports counter/totalSize; for example, the 30th photo of 120 gives 0.25, which
     * is 60+7 = 67 overall.
     */
    private void streamPortraitRestore(ContactPhotoRestoreRequest req, final int totalSize, final StringBuilder pids) throws BusinessException, ClientDbException {
        final List<ContentProviderOperation> opers = new ArrayList<ContentProviderOperation>();
        
        netTask.setRequestBody(req);
        netTask.setVisitor(new PhotoStreamExecutor.PhotoVisitor() {
            @Override
            public void onVisit(String sid, byte[] data) {
                try {
                    contactIconRecyclePosition++;
                    saveSinglePhoto(opers, sid, data, pids);
                    float subProgress = (float)contactIconRecyclePosition / (float)totalSize;
                    notifyStepProgress(subProgress);
                } catch (ClientDbException e) {
                    e.printStackTrace();
                }
            }
        });

        netTask.execute();
        // Commits whatever the visitor left queued once execute returns.
        if (opers.size() > 0) {
            pids.append(",");
            pids.append(commitInsertDataOperations(opers));
            opers.clear();
        }
    }

    private void saveSinglePhoto(final List<ContentProviderOperation> opers, String sid, byte[] data, StringBuilder pids) throws ClientDbException {

        Integer pidold = PrivateContactData.getContactCid(sid, currentUser);
        // A cid of 0 from the in-memory map means unknown, so the database is queried by sid. If
        // both give 0, the photo is skipped.
        if (pidold == 0) {
            // In case not found in that map, try query database.
            int cid = contactDao.queryContactCId(sid);
            if (cid != 0) {
                pidold = cid;
            }
        }
        if (pidold != 0) {
            // oldId is passed as null, so only an insert is queued and no older photo row is
            // deleted.
            buildSinglePhotoOperation(opers, data, null, pidold);
        }
        
        // Commits once more than 50 operations are queued, a threshold separate from
        // DB_COMMIT_SIZE, and clears the list here because the visitor keeps reusing it.
        if (opers.size() > 50) {
            pids.append(",");
            pids.append(commitInsertDataOperations(opers));
            opers.clear();
        }
    }

    /**
     * Commits through ContactDButil and returns the new row ids joined by commas, taken from the
     * second path segment of each result uri: ".../data/15" and ".../data/16" give "15,16".
     * Results without a uri or with an unparsable id are skipped, and when nothing is committed
     * the result is an empty string.
     */
    private String commitInsertDataOperations(List<ContentProviderOperation> opers) throws ClientDbException {
        ContentProviderResult[] rs = ContactDButil.commitOperations(mContext, opers);
        if (rs != null && rs.length > 0) {
            StringBuilder sb = new StringBuilder();
            
            String timestamp = sLoggingFormat.format(new Date());
            
            for (int i = 0; i < rs.length; ++i) {
                ContentProviderResult r = rs[i];
                if (r == null || r.uri == null) {
                    continue;
                }

                // The bound stops logging from reading past the operation list when there are more
                // results than operations.
                if(i < opers.size()){
                	V5TraceEx.INSTANCE.debugEvent("CloudCoverLocalTask  ", opers.get(i).toString(), timestamp, "uri " + r.uri);
                } 
                
                try {
                    sb.append(Integer.valueOf(r.uri.getPathSegments().get(1)));
                    sb.append(",");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (sb.length() > 0) {
                // Drops the trailing comma.
                return sb.substring(0, sb.length() - 1);
            }
        }
        return "";
    }

    /**
     * 添加或修改联系人头像
     * @param oldId
     * @param data
     * @param cid
     */
    private void buildSinglePhotoOperation(List<ContentProviderOperation> opers, byte[] data, Integer oldId, Integer cid) {
        Data photo = new Data();
        photo.mimetype = "vnd.android.cursor.item/photo";
        photo.rawContactId = cid;
        photo.data15 = data;
        //没有旧照片则直接添加，否则先删除旧照片再添加
        if (oldId == null) {
            contactDao.newCreateDataOperation(opers, photo, cid);
        } else {
            // delete old
            ContentProviderOperation oper = contactDao.newDeleteFieldDataOpertion(oldId);
            opers.add(oper);
            contactDao.newCreateDataOperation(opers, photo, cid);       
        }
    }

    /**
     * 恢复联系人
     */
    private void recycleContacts(List<RecyclableContact> contacts, List<String> nameList, 
            JSONArray sids, List<RecyclableContact> contactPhoto, 
            ArrayList<ContentProviderOperation> opers, StringBuilder pids) throws UserCancelException, BusinessException {

        // Each contact is converted and queued, and its sid is added to sids, while pids receives
        // the raw contact ids from every commit. Cancellation is checked before and after the
        // batch commit, so a cancel during a long commit is still seen.
        int contactCount = 0;
        int totalCount = contacts.size(); 
        for (RecyclableContact contact : contacts) {
            Contact recycle = convert2Contact(contact);
            // restoreAddContact parses this sid as an int, so a non-numeric sid throws and fails
            // the contact stage.
            restoreAddContact(contactDao, opers, recycle, contact.sid.toString());
            sids.put(contact.sid);
            
            ++contactCount;
            notifyStepProgress((float) contactCount / (float) totalCount);

            if (isCancelled()) {
                throw new UserCancelException();
            }
            if(nameList.size() < 10){
            	//姓名不为空的时候添加，防止空指针问题
            	if(contact.displayName!=null && !contact.displayName.equals("")){
            		nameList.add(contact.displayName);
            	}
            }
            // A batch can exceed DB_COMMIT_SIZE by up to one contact's operations, since the check
            // runs after a whole contact is queued.
            if (opers.size() > DB_COMMIT_SIZE) {
            	//超过批量大小时分批提交
            	commit(contactDao, currentUser, opers, pids);
            }
            // Only contacts flagged as having a photo are downloaded later.
            if (contact.photoed) {
                contactPhoto.add(contact);
            }
            if (isCancelled()) {
                throw new UserCancelException();
            }
        }

        // Commits the remainder; on an empty list digestDBBatchOperation returns null and commit
        // only clears the index list.
        commit(contactDao, currentUser, opers, pids);
        if (isCancelled()) {
            throw new UserCancelException();
        }
        
        notifyStepProgress(1.0f);

    }    

    /**
     * Applies the batch to the contacts provider in one applyBatch call and clears the list on
     * success and on failure. On failure the stored batch size becomes half of its stored value
     * plus one (100 to 51, then 26, 14, 8, 5, 3, 2, where it stays), and a BusinessException with
     * code 201 is thrown.
     */
    private ContentProviderResult[] digestDBBatchOperation(List<ContentProviderOperation> opers) throws BusinessException {
        if ((opers == null) || (opers.size() <= 0 )) {
        	return null;
        }
        
        try {
            ContentProviderResult[] rs = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY,(ArrayList<ContentProviderOperation>) opers);
            // Each operation is logged only when every operation has a result.
            if (opers.size() == rs.length) {
                String timestamp = sLoggingFormat.format(new Date());
                for (int i = 0; i < rs.length; ++i) {
                    V5TraceEx.INSTANCE.debugEvent("CloudCoverLocalTask  ", opers.get(i).toString(), timestamp, " uri " + rs[i].uri);
                }
            }
            
            opers.clear();
            return rs;
        } catch (Exception e) {
            V5TraceEx.INSTANCE.traceDebug("cover_local", e.toString());
            e.printStackTrace();
            opers.clear();
            
            SettingTools.saveInt("CONTACT_DB_COMMIT_SIZE", SettingTools.readInt("CONTACT_DB_COMMIT_SIZE", 100) / 2 + 1);
            
            throw new BusinessException(e.toString(), Integer.valueOf(201));
            
        }
    }
    
    /**
     * After the batch is applied, looks up each recorded operation index in the results, parses
     * the raw contact id from the uri's second path segment and appends ",id" to pids. For
     * example, index 3 with ".../raw_contacts/57" adds ",57" and links 57 to the sid. A failure
     * for one entry is printed and skipped.
     */
    private void commit(RawContactDao dao, String loginName, List<ContentProviderOperation> opers, StringBuilder pids)
    throws BusinessException {
        ContentProviderResult[] results = digestDBBatchOperation(opers);
        if (results == null) {
        	operationIndex2SidList.clear();
        	return ;
        }
        try {
            for (Integer[] index2Sid : operationIndex2SidList) {
                Integer index = index2Sid[0];
                Integer sid = index2Sid[1];
                if ((index == null) || (sid == null)) {
                    continue;
                }
                try {
                    Uri uri = results[index].uri;
                    Integer cid = Integer.parseInt(uri.getPathSegments().get(1));
                    if (pids != null) {
                        pids.append(",");
                        pids.append(cid);
                    }
                    // Once cancelled, ids are still recorded so the caller can remove them.
                    if (!isCancelled()) {
                        dao.updateContactGSid(new RawContact(cid, String.valueOf(sid)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
        } catch (Exception e) {
           e.printStackTrace();
        } finally {
            operationIndex2SidList.clear();
        }
    }
    
    private void restoreAddContact(RawContactDao dao,List<ContentProviderOperation> opers, Contact contact, String sid) {
        // A local contact with the same sourceid gets delete operations in the same batch and
        // loses its sid mapping. The insert's index is taken after those deletes, so commit reads
        // the result of the first create operation rather than a delete.
        int localContactCid = dao.queryContactCId(contact.sourceid);
        //恢复前先删除本机相同sourceid的联系人
        if (localContactCid > 0) {
        	LogUtil.devDebug("deleteContact","ContactRecycleBinTask restoreAddContact delete:"	+ localContactCid);
        	ContactUtil.buildDeleteContactOperations(dao,opers, localContactCid);
            PrivateContactData.delContactSid(localContactCid, currentUser);
        }

        //保存该联系人插入操作的位置和sid
        Integer[] index2Sid = new Integer[]{opers.size(),Integer.parseInt(sid)};
        operationIndex2SidList.add(index2Sid);
        //构造将要插入的联系人的列表和内容
        dao.buildCreateContactOpertions(opers, contact);
	}


    /**
     * 将云端返回的联系人转换成contact
     * @param recyclableContact 云端返回的联系人
     * @return 要插入的contact对象
     */
    private Contact convert2Contact(RecyclableContact recyclableContact) {
        // sourceid is the cloud sid, and starred maps true to 1. Field entries that
        // Field.newInstance cannot build are dropped, and group fields are built only when the
        // contact has at least one field entry.
        Contact contact = new Contact();
        contact.sourceid = recyclableContact.sid.toString();
        if (recyclableContact.starred) {
            contact.starred = 1;
        } else {
            contact.starred = 0;
        }
        if ((recyclableContact.fields != null) && (recyclableContact.fields.length() > 0)) {
            for (int i = 0; i < recyclableContact.fields.length(); i++) {
                JSONObject rawField = recyclableContact.fields.optJSONObject(i);
                Field field = Field.newInstance(rawField);
                if(field != null){
                	contact.fields.add(field);
                }
            }
            buildContactGroupFields(contact, recyclableContact.cg);
        }


        return contact;
    }
    
    /**
     * Adds one GROUP field for each title whose local group id PrivateContactData knows. Unknown
     * titles are skipped here and can still be covered by recycleContactGroup, which creates the
     * group and the membership. Each pair built is recorded in builtGroupMemberships.
     */
    private void buildContactGroupFields(Contact contact, JSONArray groupTitles) {
    	if(groupTitles == null){
    		return;
    	}
    	int i = 0;
        int l = groupTitles.length();
        for (; i < l; ++i) {
            Field field = Field.newInstance("GROUP");
            if (field == null) {
                continue;
            }
            int groupCid = PrivateContactData.getGroupCid(groupTitles.optString(i), currentUser);
            if (groupCid <= 0) {
                // 注意: Group关系不影响导入，放弃本条信息, 或是切记后续从Group倒入属性.
                continue;
            }
            field.value = groupCid;
            contact.fields.add(field);
            builtGroupMemberships.add(contact.sourceid + ":" + groupCid);
        }
    }
    
    /**
     * Sends every contact sid as {"ct_cg": [...]} and returns a map from sid to group titles; an
     * empty input returns an empty map without a request. The traversal stops when cancelled,
     * leaving the map partial.
     */
    private Map<String, ArrayList<String>> queryCloudGroup(ArrayList<RecyclableContact> contacts) throws JSONException, IOException {
    	setProgressStep(PROGRESS_STATUS_QUERY_GROUP);
    	final Map<String, ArrayList<String>> listMap = new HashMap<String, ArrayList<String>>();
        if (contacts == null || contacts.size() <= 0) {
            return listMap;
        }
        
        JSONArray contactList = new JSONArray();
        for (RecyclableContact recyclbaleContact : contacts) {
            contactList.put(recyclbaleContact.sid);
        }
        final int total = contactList.length();
        JSONObject json = new JSONObject();
        json.put("ct_cg", contactList);
        
        doRestoreGroupCompare(json).traverseGroup(new ContactProtocol.Visitor() {
            int currentIndex = 0; 
            public boolean onVisit(Bundle b) {
                ++currentIndex;
                // The traversal reports up to half the step: the 4th of 10 contacts gives 0.2,
                // which is 12 overall.
                notifyStepProgress((float)currentIndex * 0.5f/ (float)total);
                final String sid = b.getString("sid");
                ArrayList<String> cgs = b.getStringArrayList("cg");
                listMap.put(sid, cgs);
                return !isCancelled();
            }
        });

        return listMap;
    }
    
    /**
     * Posts the sid list to the category revert endpoint and parses the reply. A reply that fails
     * JSON parsing returns null, and the caller's call on that null throws, which startTask
     * absorbs.
     */
    private GroupV2RestoreResponse doRestoreGroupCompare(JSONObject json) throws IOException {
        
        LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
        BizURIRoller urlRoller = new BizURIRoller(LDSUtil.getContactServer(), "v5/categoryrevert.action?ys=true", 
                lenovoId, "contacts.sync.example");

        
        notifyStepProgress(0.5f);
        final String resultStr = postForText(urlRoller, json.toString().getBytes("UTF-8"), true);
        final GroupV2RestoreResponse result;
        try {
            result = new GroupV2RestoreResponse(resultStr);
            notifyStepProgress(1.0f);
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 查询云端联系人列表，此接口会将云端的所有联系人的sourceID、联系人名称、是否有头像等信息返回。 
     * @return 云端联系人列表，查询失败时返回null
     * @throws IOException 
     * @throws JSONException 
     */
    private ArrayList<RecyclableContact> queryCloudContact() throws JSONException, IOException {
    	// Requests all cloud contacts in one page. A non-zero result field logs the reply and
    	// returns null, which startTask turns into 10005; a reply that is not JSON throws out of
    	// startTask.
    	setProgressStep(PROGRESS_STATUS_QUERY_CONTACT);
        JSONObject json = new JSONObject();
        json.put("limit", RECYCLEBIN_PAGE_SIZE);
        json.put("offset", 0);

        // The ct list sent with the request is always empty.
        JSONArray deleted = queryDeletedContact();
        json.put("ct", deleted);

        String resultStr = postForText(ContactUtil.getURIRoller("v5/querycontact.action"), json.toString().getBytes(), true);
        notifyStepProgress(0.8f);
        
        JSONObject result = new JSONObject(resultStr);
        int statusCode = result.optInt("result");
        if (statusCode == 0) {
            return convertRespJson2List(result);
        }
        LogUtil.i(resultStr);
        notifyStepProgress(1.0f);
        return null;
    }
   
    /**
     * A missing or empty ct array gives an empty list, not null.
     */
    private ArrayList<RecyclableContact> convertRespJson2List(JSONObject result) {
        ArrayList<RecyclableContact> contacts = new ArrayList<RecyclableContact>();
        JSONArray contactMapList = result.optJSONArray("ct");
        if (contactMapList != null && contactMapList.length() > 0) {
            int i = 0;
            int l = contactMapList.length();
            JSONObject m = null;
            for (; i < l; ++i) {
                m = contactMapList.optJSONObject(i);
                contacts.add(new RecyclableContact(m));
            }
        }
        return contacts;
    }

    private JSONArray queryDeletedContact() {
        JSONArray array = new JSONArray();
        return array;
    }
    
    
    /**
     * Runs three gated stages. When local data changed, cloud and local counts must match, else
     * 10012; then the version and user are stored, else 10004. Only after both succeed are
     * checksums, raw contact versions and the sid map saved; otherwise the sid map is reloaded for
     * the user. Errors as well as exceptions are only logged.
     */
    private void saveStatus() {
        try {
            //版本信息的保存应该是在联系人已经覆盖到本机操作完成后的
            long beginTime = System.currentTimeMillis();
            
            if (result == 0 && bDoDataChanged) {
                boolean bSucc = validateLocalCloudStatus();
                
                result = bSucc ? 0 : 10012;  
            }
            
            if(result == 0){
            	 boolean bSucc = saveLastestSyncInfo();  
              	 result = bSucc ? 0 : 10004;
            }
            
            if (result == 0) {
                saveContactChecksumValue();  
                // This MUST be followed after operation saveContactChecksumValue().
                doSnapshotRawContact();
                
                PrivateContactData.persist(mContext);
            } else {
                PrivateContactData.reloadContactSid(getUserName());
            }
            
            LogUtil.d(TAG, "save status cost " + (System.currentTimeMillis() - beginTime));
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (Error e) {
            LogUtil.e(e);
        }
    }
	
	private boolean saveLastestSyncInfo() {
		 if (result != 0) {
			 return false;
		 }      
         // Without a data change the version read is 0, so nothing is stored and false is
         // returned; only a positive version is written.
         long version = bDoDataChanged ? ContactUtil.getServerVersion() : 0;
         if (version > 0) {
             ContactDButil.writeLastServerVersion(mContext, version);
             SettingTools.saveString("CONTACT_LAST_SYNC_USER", getUserName());
             return true;
         }
         return false;
	}    
    /**
     * 验证云端联系人数目与本机联系人数目是否一致
     *
     * @return 是否验证成功
     */
    private boolean validateLocalCloudStatus() {
        // Equal counts pass and any difference fails, for example 120 in the cloud against 119 on
        // the device.
        if (!bDoDataChanged) {
            return true;
        }
        boolean ret = false;
        int cloudContactNumber = ContactUtil.doQueryCloudContactNumber();
        int localContactNumber = contactDao.queryLocalContactNumber();        
        ret = (cloudContactNumber == localContactNumber);
        return ret;
    }

    private void saveContactChecksumValue() {
        ContactChangeVerifyChecksumBuilder checksumBuilder = new ContactChangeVerifyChecksumBuilder(this);
        // Checksums are built over the local contacts, and the cid-to-checksum map is stored for
        // the user.
        Map<Integer, CheckSumVO> result = checksumBuilder.buidChecksum().allContactChecksumObjectMap; 
        PrivateContactData.setContactChecksumMap(mContext, getUserName(), result);
    }   

    // This MUST be invoked after operation saveContactChecksumValue().
    private void doSnapshotRawContact() {
        // Records the version of each non-deleted raw contact that has a sourceid, then drops sid
        // entries whose cid was not visited. For example, a stored cid 40 with no such live raw
        // contact loses its sid.
        PrivateContactData.clearRawContactVersion(getUserName());
        
        Map<Integer, ?> keymap = PrivateContactData.getClonedContactData(getUserName()).keyMap();
        // Works on a copy of the keys so removals do not change the cloned map.
        final Set<Integer> tempCIds = new HashSet<Integer>(keymap.keySet());
        
        contactDao.traverseRawContacts(
                new RawContactDao.RawContactVisitor() {
                    public boolean onVisit(RawContact m, int index, int count) {
				   		if (!TextUtils.isEmpty(m.sourceid)) {
	                        PrivateContactData.setRawContactVersion(m.cid, m.version, getUserName());
	                        tempCIds.remove(m.cid);
                        }
                       return true;
                    }

                }, "deleted = 0",  null);
        // 清空本机已不存在的联系人数据
        for (Integer noExistCid : tempCIds) {
            PrivateContactData.delContactSid(noExistCid, getUserName());
        }
    }
    
    /**
     * Thread that raises a shown percentage by one per tick, up to 98, and adjusts the tick length
     * so the estimate follows the real percentage given through taskUpdateProgress.
     */
    private static class InnerProcessMocker extends Thread {
        private boolean isRunning = true;
        private ProgressMocker.MockProgressListener mockProgressListener;
        /**
         * Sleep between ticks in milliseconds; it starts at 100, but the first adjustment in run
         * raises it to at least 200 before any sleep.
         */
        private int currentProgressUpdateInternal = 100;
        private final static int MAX_PROGRESS_UPDATE_INTERNAL = 1000; 
        private final static int MIN_PROGRESS_UPDATE_INTERNAL = 200; 
        private final static int STEP_PROGRESS_UPDATE_INTERNAL_INCREASE = 60;
        private final static int STEP_PROGRESS_UPDATE_INTERNAL_DECREASE = 80;
        
        private int currentMockProgress;
        private int currentTaskProgress;
        
        InnerProcessMocker(ProgressMocker.MockProgressListener l) {
            mockProgressListener = l;
        }
        void endProcess() {
            // Clearing the flag ends the loop, and the interrupt wakes a sleeping thread so it
            // does not wait out its tick.
            isRunning = false;
            try {
                interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        static InnerProcessMocker startMockProcess(ProgressMocker.MockProgressListener l) {
            InnerProcessMocker processMocker = new InnerProcessMocker(l);
            processMocker.start();
            return processMocker;
        }
        
        private void notifyProgress() {
            if (mockProgressListener != null) {
                mockProgressListener.onMockProgress(currentMockProgress, 100);
            }
        }
        
        /**
         * If the estimate leads the real percentage by more than 3, the tick grows by 60 ms; if it
         * trails by more than 3, the tick shrinks by 80 ms; the result is then held within
         * 200–1000. For example, estimate 30 with real 20 turns 300 into 360.
         */
        private void repairEstimateProgress() {
            int diff = currentMockProgress - currentTaskProgress;
            
            if (diff > 3) {
                currentProgressUpdateInternal += STEP_PROGRESS_UPDATE_INTERNAL_INCREASE;
            } else if (diff < -3) {
                currentProgressUpdateInternal -= STEP_PROGRESS_UPDATE_INTERNAL_DECREASE;
            }

            currentProgressUpdateInternal = currentProgressUpdateInternal > MAX_PROGRESS_UPDATE_INTERNAL ? MAX_PROGRESS_UPDATE_INTERNAL : currentProgressUpdateInternal;
            currentProgressUpdateInternal = currentProgressUpdateInternal < MIN_PROGRESS_UPDATE_INTERNAL ? MIN_PROGRESS_UPDATE_INTERNAL : currentProgressUpdateInternal;
        }
        
        void taskUpdateProgress(final int curTaskProgress) {
            // Stores the real percentage, adjusts the tick and interrupts the sleep, so the
            // estimate takes its next step at once.
            currentTaskProgress = curTaskProgress;
            repairEstimateProgress();
            try {
                interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public void run() {
            // An interrupt only ends the current sleep; the loop exits when endProcess clears
            // isRunning. The estimate never jumps to the real value and stays at 98 or below.
            for (;isRunning;) {
                ++currentMockProgress;
                currentMockProgress = currentMockProgress > 98 ? 98 : currentMockProgress;
                notifyProgress();
                repairEstimateProgress();
                try {
                    sleep(currentProgressUpdateInternal);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    @Override
    public void onMockProgress(int curProgress, int totalProgress) {
        // Runs on the mocker thread and forwards the estimate to the task's notifyProgress,
        // leaving totalProgress unused.
        notifyProgress(curProgress);
    }
}
