/*
 * Two-way sync of contact group memberships between the local contacts database and a cloud
 * server, driven by checksum responses computed beforehand. startTask first builds in-memory
 * indexes: visible group id to title, title to id, and contact server id (sid) to its list of
 * group titles. It then uploads local changes (doBackup) and downloads server changes (doRestore),
 * both sent under the "ct_cg" key. Restored memberships are turned into batched
 * ContentProviderOperations, creating any groups that are missing by title. Afterwards a
 * background job deletes local groups that no contact belongs to. Progress is reported per step
 * and mapped onto a 0–100 scale.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.GroupV2RestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.GroupMembership;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three maps are filled during the prepare step and read by the backup and restore steps, so
 * startTask must run the loaders before startSubTask. saveGroups also adds newly created groups to
 * both group maps.
 */
public class GroupV2SyncPerformer extends CloudTask {
    protected static final String TAG = "GroupV2SyncPerformer";
    protected SyncChecksumResponse contactChecksumResponse;

    protected SyncChecksumResponse groupChecksumResponse;
    private StepProgressListener stepProgressListener;
    private Map<Integer, String> groupCid2TitleMap;

    private Map<String, Integer> groupTitle2CidMap;

    /**
     * Key is the contact's server id as a string; the value holds group titles, not group ids, and
     * may contain the same title more than once.
     */
    private Map<String, List<String>> sid2TitlesMap;

    private RawContactDao contactDao;

    private GroupDao groupDao;

    protected static final int DB_COMMIT_SIZE = 50;
    /**
     * Restore and backup counters; each pair gives the numerator and denominator for the per-step
     * progress fraction.
     */
    int restoreTotal = 0;
    int restoreCur = 0;
    int backupTotal = 0;
    int backupCur = 0;

    /**
     * Only sets up state; the DAOs and maps are not filled until startTask runs.
     */
    public GroupV2SyncPerformer(StepProgressListener stepProgressListener, SyncChecksumResponse cResponse,SyncChecksumResponse gResponse) {
        this.stepProgressListener = stepProgressListener;
        this.contactChecksumResponse = cResponse;
        this.groupChecksumResponse = gResponse;
        String fromUser = getUserName();
        this.contactDao = BizFactory.newRawContactDao();
        this.groupDao = new GroupDaoImpl(fromUser);
        this.sid2TitlesMap = new HashMap<String, List<String>>();
        this.groupCid2TitleMap = new HashMap<Integer, String>();
        this.groupTitle2CidMap = new HashMap<String, Integer>();
    }

    /**
     * Step ids used by setProgressStep and notifyStepProgress; doRestore and saveGroups pass the
     * literals 4 and 5, which match the last two constants.
     */
    public static final int ONGOING_SYNC_PREPARE = 0x02;

    public static final int ONGOING_SYNC_SERVER = 0x03;

    public static final int ONGOING_SYNC_RESTORE = 4;

    public static final int ONGOING_SYNC_RESTORE_SAVE = 5;

    /**
     * Runs the whole sync in order: index local groups, index memberships by sid, back up,
     * restore, then start the empty-group cleanup. The cleanup always starts, because
     * checkDelEmptyGroup returns true, and it is not awaited before startTask returns.
     */
    @Override
    protected void startTask() throws BusinessException, ClientDbException,
            IOException {

        setProgressStep(ONGOING_SYNC_PREPARE);

        long begin = System.currentTimeMillis();
        loadAllGroup();
        long p1 = System.currentTimeMillis();
        LogUtil.d("DEBUG_TAG", "loadAllGroup:" + (p1 - begin));

        // Needs groupCid2TitleMap to be complete, because putSidAndGroup turns membership group
        // ids into titles through it.
        initSidCid2Titles();
        LogUtil.d("DEBUG_TAG", "initSid2Titles:" + (System.currentTimeMillis() - p1));

        startSubTask();
        if (checkDelEmptyGroup()) {
            syncDeleteEmptyGroup();
        }
    }

    /**
     * Runs on a separate LeRunnable. It collects every local group, including ones that are not
     * visible, then drops any group id that a group_membership data row points to, and deletes
     * whatever is left. Exceptions and Errors are only logged, so a failure here never reaches the
     * caller of startTask.
     */
    private void syncDeleteEmptyGroup() {
        new LeRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<Integer, String> emptyGroupMap = new HashMap<Integer, String>();
                    loadDbGroup(emptyGroupMap);
                    removeExistGroupId(emptyGroupMap);
                    deleteGroupByIds(emptyGroupMap);
                } catch (Exception e) {
                    LogUtil.e(e);
                } catch (Error e) {
                    LogUtil.e(e);
                }

            }

            // Copies the key set into an int array because deleteGroups takes primitive ids; an
            // empty map gives an empty array.
            private void deleteGroupByIds(Map<Integer, String> emptyGroupMap) {
                Set<Integer> cids = emptyGroupMap.keySet();
                int[] cidArray = new int[cids.size()];
                int i = 0;
                for (int cid : cids) {
                    cidArray[i] = cid;
                    i++;
                }
                groupDao.deleteGroups(cidArray);
            }

            private void loadDbGroup(final Map<Integer, String> emptyGroupMap) {
                groupDao.traverseAllGroup(new GroupDao.GroupVisitor() {
                    @Override
                    public boolean onVisit(Group group, int index, int total) {
                        emptyGroupMap.put(group.cid, group.title);
                        return true;
                    }
                });
            }

            private void removeExistGroupId(final Map<Integer, String> emptyGroupMap) {
                // Only membership rows with a group id are visited; data1 holds that id as a
                // decimal string.
                final String selection = "mimetype = ? and data1 is not null ";
                final String[] selectionArgs = new String[] { "vnd.android.cursor.item/group_membership" };
                contactDao.traverseContactData(new RawContactDao.DataVisitor() {
                    @Override
                    public boolean onVisit(Data data, int index, int total) {
                        // Reports against whatever progress step is current when this background
                        // job runs, not a step of its own.
                        notifyStepProgress(index * 1.0f / total);
                        String groupIdStr = data.data1;
                        // Non-numeric ids are skipped, so the group they might name stays in the
                        // map and will be deleted.
                        if (!TextUtils.isEmpty(groupIdStr) && TextUtils.isDigitsOnly(groupIdStr)) {
                            Integer gid = Integer.valueOf(groupIdStr);
                            emptyGroupMap.remove(gid);
                        }
                        return true;
                    }
                }, selection, selectionArgs, null);
            }
        }, "syncDeleteEmptyGroup").start(2);
    }

    protected void startSubTask() throws IOException, ClientDbException, BusinessException{
        doBackup();
        doRestore();
    }

    /**
     * Only visible groups are indexed. If two groups share a title, the title map keeps the one
     * visited last, while the id map keeps both.
     */
    private void loadAllGroup() {

        final Map<Integer, String> groupCid2TitleMap = this.groupCid2TitleMap;
        final Map<String, Integer> groupTitle2CidMap = this.groupTitle2CidMap;
        groupDao.traverseVisiableGroup(new GroupDao.GroupVisitor() {
            @Override
            public boolean onVisit(Group group, int index, int total) {
                groupCid2TitleMap.put(group.cid,group.title);
                groupTitle2CidMap.put(group.title,group.cid);
                // Returning false stops the traversal, so a cancel leaves the maps partly filled.
                return !isCancelled();
            }
        });

    }

    /**
     * Visits each contact group data row and records its group title under the contact's sid,
     * feeding both the backup payload and the restore comparison.
     */
    private void initSidCid2Titles() {
        contactDao.traverseContactGroupData(new RawContactDao.DataVisitor() {
            @Override
            public boolean onVisit(Data data, int index, int total) {
                notifyStepProgress(index * 1.0f / total);
                buildGroupCheckSum(data);
                return true;
            }
        });
    }

    /**
     * Contacts with no server id are skipped, since the server can only match rows by sid.
     */
    private void buildGroupCheckSum(Data data) {
        String sid;
        sid = PrivateContactData.getContactSid(data.rawContactId, getUserName());
        if (TextUtils.isEmpty(sid)) {
            return;
        }
        putSidAndGroup(data, sid);
    }

    /**
     * A membership is recorded only when data1 is numeric and the id maps to a visible group's
     * title. Otherwise nothing is stored, and the fresh empty list is discarded.
     */
    private void putSidAndGroup(Data data, String sid) {
        String groupIdStr = data.data1;
        if (!TextUtils.isEmpty(groupIdStr) && TextUtils.isDigitsOnly(groupIdStr)) {
            Integer gid = Integer.valueOf(groupIdStr);
            String groupTitle = groupCid2TitleMap.get(gid);
            List<String> groupTitles = sid2TitlesMap.get(sid);
            if (groupTitles == null) {
                groupTitles = new ArrayList<String>();
            }
            if (TextUtils.isEmpty(groupTitle)) {
                return;
            }
            groupTitles.add(groupTitle);
            sid2TitlesMap.put(sid,groupTitles);
        }
    }


    /**
     * Asks the server for the group titles of every sid that was added or changed on the server
     * side. If no sids are collected, no request is made. A null response (unparsable JSON) or a
     * non-zero result throws BusinessException, with "null" as the message in the null case.
     */
    protected void doRestore() throws IOException, ClientDbException, BusinessException {
        setProgressStep(4);

        JSONArray params = new JSONArray();
        appendRestoreSids2Json(groupChecksumResponse.getGroupSAdd(), params);
        appendRestoreSids2Json(groupChecksumResponse.getGroupSDiff(), params);
        buildSubRestoreRequest(params);

        if (params.length() == 0) {
            return;
        }
        //为了计算进度条
        restoreTotal = params.length();

        JSONObject jParams = new JSONObject();
        try {
            jParams.put("ct_cg", params);
        } catch (JSONException e) {
            throw new BusinessException(e);
        }

        GroupV2RestoreResponse restoreResponse = doRestoreGroupCompare(jParams);
        if (restoreResponse != null && restoreResponse.getResult() == 0) {
            saveGroups(restoreResponse);
        } else {
            throw new BusinessException(String.valueOf(restoreResponse));
        }

    }

    /**
     * For each restored contact, server titles are compared with a copy of the local titles. A
     * server title missing locally produces an add-membership operation, creating the group first
     * if needed. A title present on both sides is crossed off the copy. Whatever local titles
     * remain produce delete operations. Example: local [A, B], server [B, C] gives add C, keep B,
     * delete A.
     */
    private void saveGroups(final GroupV2RestoreResponse restoreResponse) throws BusinessException, ClientDbException {
        setProgressStep(5);
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        restoreResponse.traverseGroup(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(Bundle data) {
                restoreCur++;
                GroupV2SyncPerformer.this.notifyStepProgress(restoreCur * 1.0f / restoreTotal);

                try {
                    String sid = data.getString("sid");
                    List<String> groupTitles = new ArrayList<String>();
                    if (null != sid2TitlesMap.get(sid)) {
                        // A copy is taken so that crossing off titles does not alter
                        // sid2TitlesMap.
                        groupTitles = new ArrayList<String>(sid2TitlesMap.get(sid));
                    }
                    ArrayList<String> cgArray = data.getStringArrayList("cg");
                    if (cgArray != null && cgArray.size() > 0) {
                        for (String cgx : cgArray) {
                            try {
                                Integer objCid = groupTitle2CidMap.get(cgx);
                                // A cid of 0 is treated like a missing group. The new group's id
                                // is parsed from the URI that createGroup returns, and both maps
                                // are updated so later contacts reuse the same group.
                                if ((objCid == null) || (objCid == 0)) {
                                    Group g = new Group();
                                    g.title = cgx;

                                    //重新获取GroupId
                                    String groupIdString = ContentUris.parseId(groupDao.createGroup(g)) + "";
                                    objCid = Integer.valueOf(groupIdString);
                                    groupCid2TitleMap.put(objCid, cgx);
                                    groupTitle2CidMap.put(cgx, objCid);
                                }
                                boolean needAdd = !groupTitles.contains(cgx);
                                if (needAdd) {
                                    buildAddGroupRelationOperation(ops, sid, objCid);
                                } else {
                                    // remove(Object) drops only the first match, so a title listed
                                    // twice locally leaves one copy behind, which then gets a
                                    // delete operation.
                                    groupTitles.remove(cgx);
                                }
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                        }
                    }
                    int contactCid = PrivateContactData.getContactCid(sid, currentUser);
                    for (String cg : groupTitles) {
                        Integer groupCid = groupTitle2CidMap.get(cg);
                        // Titles with no known cid cannot be turned into a delete operation and
                        // are skipped.
                        if (groupCid == null) {
                            continue;
                        }
                        contactDao.buildDeleteGroupFieldsOpertions(ops, String
                                .valueOf(contactCid), String
                                .valueOf(groupCid));
                    }
                    // Commits early once more than 50 operations are pending, to keep each batch
                    // bounded.
                    if (ops.size() > DB_COMMIT_SIZE) {
                        ContactDButil.commitOperations(mContext, ops);
                    }
                } catch (ClientDbException e) {
                    // These codes are stored in the inherited result field and traversal
                    // continues; only cancellation stops it.
                    result = 201;
                } catch (Error e) {
                    result = 2;
                }
                return !isCancelled();
            }

            // Builds a Contact holding only the local cid and one GroupMembership field, so only
            // the membership row is created.
            private void buildAddGroupRelationOperation(List<ContentProviderOperation> ops, String sid, long cid) {
                Contact contact = new Contact();
                int contactCid = PrivateContactData.getContactCid(sid, currentUser);
                contact.cid = contactCid;
                GroupMembership membership = new GroupMembership();
                membership.value = cid;
                contact.fields.add(membership);
                contactDao.buildCreateFieldsOpertions(ops, contact);
            }
        });

        // Checked after the traversal, so on cancel the pending operations are never committed by
        // this method.
        if(isCancelled()) {
            throw new UserCancelException();
        }

        //Save数据库的Operation
        if (ops.size() > 0) {
            ContactDButil.commitOperations(mContext, ops);
        }
    }

    /**
     * Posts the request as UTF-8 JSON to the restore action. A JSONException while parsing is
     * printed and turned into a null return, which doRestore reports as failure.
     */
    private GroupV2RestoreResponse doRestoreGroupCompare(JSONObject jParams) throws IOException {

        LenovoId lid = LcpConfigHub.init().getLenovoId();
        BizURIRoller uri = new BizURIRoller(LDSUtil.getContactServer(),
                "v5/categoryrevert.action?ys=true", lid,
                "contact.cloud.example");

        notifyStepProgress(0.8f);

        String returnResult = postForText(uri, jParams.toString()
                .getBytes("UTF-8"), true);
        GroupV2RestoreResponse groupRestoreResponse = null;
        try {
            groupRestoreResponse = new GroupV2RestoreResponse(returnResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return groupRestoreResponse;
    }

    //这个方法作为一个子类可以实现，补充多余的参数
    protected void buildSubRestoreRequest(JSONArray params) {

    }

    /**
     * Sids are added as numbers, with no titles; a null or empty list adds nothing.
     */
    protected void appendRestoreSids2Json(List<Long> sids, JSONArray params) {

        if (sids != null && !sids.isEmpty()) {
            for (Long sid : sids) {
                params.put(sid);
            }
        }

    }

    /**
     * On a first sync (type 1) every indexed contact with at least one title is sent. Otherwise
     * only sids whose groups changed on the client, plus newly added client contacts, are sent. An
     * empty payload skips the request. Any null or non-zero response throws BusinessException.
     */
    protected void doBackup() throws IOException, BusinessException {
        setProgressStep(3);

        JSONArray params = new JSONArray();
        long p1 = System.currentTimeMillis();
        if (contactChecksumResponse.getSyncType() == 1) {
            //如果是第一次同步
            buildAddContactFirstBackup(params);
        } else {
            //所有的请求的SID和数字
            this.backupTotal = getBackupCount();

            appendSids2Json(groupChecksumResponse.getGroupCDiff(), params);
            appendCids2Json(contactChecksumResponse.getContactCAdd(), params);
            buildSubBackupRequest(params);
        }

        long p2 = System.currentTimeMillis();
        LogUtil.d("DEBUG_TAG", "group backupReq:" + (p2 - p1));

        if (params.length() == 0) {
            return;
        }

        JSONObject jParams = new JSONObject();
        try {
            jParams.put("ct_cg", params);
            // Always true, so every backup request asks the server to delete empty groups as well.
            if (checkDelEmptyGroup()) {
                jParams.put("delete_empty_cg", true);
            }
        } catch (JSONException e) {
            LogUtil.d(TAG, e.getMessage());
            throw new BusinessException(e);
        }
        CommonSyncResponse backupResponse = doBakcupGroup(jParams);
        if (backupResponse == null || backupResponse.getResult() != 0) {
            throw new BusinessException(String.valueOf(backupResponse));
        }

        long p3 = System.currentTimeMillis();
        LogUtil.d("DEBUG_TAG", "group backupResponse:" + (p3 - p2));
    }

    /**
     * Sums the client group-diff and client contact-add list sizes, which is one progress tick per
     * entry in the append loops.
     */
    protected int getBackupCount() {
        return groupChecksumResponse.getGroupCDiff().size() + contactChecksumResponse.getContactCAdd().size();
    }

    /**
     * Same flow as doRestoreGroupCompare but against the backup action. Progress moves to 0.6 and
     * then 0.8 of the backup step, giving 36 and then 38 overall.
     */
    private CommonSyncResponse doBakcupGroup(JSONObject jParams) throws IOException {

        notifyStepProgress(0.6f);

        LenovoId lid = LcpConfigHub.init().getLenovoId();
        BizURIRoller uri = new BizURIRoller(LDSUtil.getContactServer(),
                "v5/categorybackup.action?ys=true", lid,
                "contact.cloud.example");

        notifyStepProgress(0.8f);

        String returnResult = postForText(uri, jParams.toString()
                .getBytes("UTF-8"), true);
        CommonSyncResponse groupBackupResponse = null;
        try {
            groupBackupResponse = new CommonSyncResponse(returnResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return groupBackupResponse;
    }

    /**
     * Hook for subclasses to add extra backup entries before the empty check.
     */
    protected void buildSubBackupRequest(JSONArray params) {
    }


    /**
     * Progress uses the entry count as the total, so entries that are skipped still advance the
     * bar.
     */
    private void buildAddContactFirstBackup(JSONArray params) {
        Set<Map.Entry<String, List<String>>> contactIdItems = sid2TitlesMap.entrySet();
        int total = contactIdItems.size();
        int index = 0;
        for (Map.Entry<String, List<String>> item : contactIdItems) {
            notifyStepProgress((++index) * 1.0f / total);
            String sid = item.getKey();
            List<String> cgArray = item.getValue();
            if (TextUtils.isEmpty(sid) || cgArray == null
                    || cgArray.size() == 0) {
                continue;
            }
            addOneContactGroups(params, sid, cgArray);
        }
    }

    /**
     * Builds a {"sid": ..., "cg": [titles]} node. A JSON error is logged and the entry is left out
     * instead of failing the backup.
     */
    private void addOneContactGroups(JSONArray params, String sid, List<String> cgArray) {
        try {
            JSONObject node = new JSONObject();
            node.put("sid", sid);
            node.put("cg", new JSONArray(cgArray));

            params.put(node);
        } catch (JSONException e) {
            LogUtil.e(e);
        }
    }

    /**
     * Local cids are mapped to sids. Contacts without a sid or without indexed groups are skipped
     * after their progress tick is counted.
     */
    private void appendCids2Json(List<Integer> cids, JSONArray params) {

        if (cids != null && !cids.isEmpty()) {
            for (Integer cid : cids) {
                notifyStepProgress((++backupCur) * 1.0f / backupTotal);
                String sid = PrivateContactData.getContactSid(cid, currentUser);
                if (TextUtils.isEmpty(sid) || (null == sid2TitlesMap.get(sid))) {
                    continue;
                }
                addOneContactGroups(params, sid, sid2TitlesMap.get(sid));
            }
        }
    }

    /**
     * Unlike appendCids2Json, a sid with no indexed titles is still sent with an empty "cg" array.
     * Null sids are skipped without a progress tick.
     */
    protected void appendSids2Json(List<Long> sids, JSONArray params) {

        if (sids != null && !sids.isEmpty()) {
            for (Long sid : sids) {
                if (sid == null) {
                    continue;
                }
                notifyStepProgress((++backupCur) * 1.0f / backupTotal);
                try {
                    JSONObject node = new JSONObject();
                    node.put("sid", sid.toString());

                    List<String> cgList = sid2TitlesMap.get(String.valueOf(sid));
                    JSONArray cgArray = new JSONArray();
                    if (cgList != null) {
                        cgArray = new JSONArray(cgList);
                    }

                    node.put("cg", cgArray);
                    params.put(node);
                } catch (JSONException e) {
                    LogUtil.d(TAG, e.getMessage());
                }

            }
        }
    }

    /**
     * Maps a 0..1 fraction of the current step onto the overall 0–100 bar: prepare 1–31, backup
     * 30–40, restore request 40–50, save 50–100. Example: in step 5 with fraction 0.5, (int)(50 ×
     * 0.5) + 50 = 75. Unknown steps report nothing.
     */
    public void notifyStepProgress(float stepProgress) {
        switch (getProgressStep()) {
            case 1:
                notifyProgress(0);
                break;
            case ONGOING_SYNC_PREPARE:
                notifyProgress( (int)(30 * stepProgress) + 1);
                break;
            case ONGOING_SYNC_SERVER:
                notifyProgress( (int)(10 * stepProgress) + 30);
                break;
            case ONGOING_SYNC_RESTORE:
                notifyProgress( (int)(10 * stepProgress) + 40 );
                break;
            case ONGOING_SYNC_RESTORE_SAVE:
                notifyProgress( (int)(50 * stepProgress) + 50 );
                break;
            case Integer.MAX_VALUE:
                notifyProgress(100);
                break;
            default:
                break;
        }
    }


    /**
     * Sends progress to the step listener as a whole number out of 100 when one is set, and
     * otherwise falls back to CloudTask's own reporting.
     */
    @Override
    protected void notifyProgress(float progress) {
        if(stepProgressListener == null) {
            super.notifyProgress(progress);
        } else {
            stepProgressListener.onStepProgress((int)progress, 100, null);
        }
    }

    /**
     * Only moves forward. Before switching, it reports the old step as complete, so going from 2
     * to 3 first reports 31. When the new step is Integer.MAX_VALUE it reports 100 straight away.
     */
    @Override
    protected void setProgressStep(int step) {
        //如果是倒着调用的话，例如从Backup调用Prepare，就不适用
        if(step > curProgressStep) {
            notifyStepProgress(1);
            curProgressStep = step;
            if (curProgressStep == Integer.MAX_VALUE) {
                notifyStepProgress(1);
            }
        }
    }
    private boolean checkDelEmptyGroup() {
        return true;
    }
}
