/*
 * Prepares a contact backup without uploading it: local contacts are walked and progress listeners
 * are told which ones a backup would add, modify or delete, each as a PrepareOperationContact with
 * a display name and first phone number. onStartContactTask builds a ContactBackupRequest, either
 * from every visible contact when there is no checksum response, or from the checksum's add,
 * server-delete and diff lists plus contacts missing locally. It then returns a response built
 * locally with result 0. The diff step fills dupandDiffSids, which the later deletion step reads,
 * so their order matters. Sids queued for deletion collect in revertDeleteSid, and
 * onPostContactTask posts them to the revert endpoint and reports each returned contact as a
 * deletion.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.PrepareOperationContact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.contact.manager.vo.field.Phone;
import com.lenovo.leos.cloud.sync.contact.manager.vo.field.StructuredName;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.CommonSyncResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ContactBackupRequest;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ContactBackupResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ContactRestoreRequest;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ContactRestoreResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.Visitor;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPrepareCheckBackupTask extends ContactTaskAdapter {
    private final static String TAG = "ContactPrepareCheckBackupTask";

    /**
     * Sids the checksum response reports as changed, filled by buildDiffContacts;
     * buildDelContactsByPrivateData skips any sid in it, so a changed contact is never also queued
     * for deletion.
     */
    private final List<String> dupandDiffSids = new ArrayList<String>();

    public ContactPrepareCheckBackupTask(Context context) {
        super(context);
    }

    /**
     * Progress status codes for this task's phases; doNetTask only raises progressStatus to
     * STATUS_ONGOING_C_BACKUP_NET when it is lower, so the ascending order of these values is
     * relied on.
     */
    public static final int STATUS_ONGOING_G_BACKUP = 1001;

    public static final int STATUS_ONGOING_C_DIFF_DB = 1002;
    public static final int STATUS_ONGOING_C_DIFF_NET = 1003;
    public static final int STATUS_ONGOING_C_BACKUP_DB = 1004;
    public static final int STATUS_ONGOING_C_BACKUP_NET = 1005;

    public static final int STATUS_ONGOING_P_BACKUP = 1006;

    public static final int STATUS_ONGOING_TYPE = 2;

    @Override
    public void initExtraTask(Context context) {
    }

    @Override
    protected int queryBackupType() {
        return 2;
    }

    /**
     * The photo and group hooks are empty, so this task does no photo or group work.
     */
    @Override
    protected void onStartPhotoTask() {
    }

    @Override
    protected void onStartGroupTask() {
    }

    @Override
    protected CommonSyncResponse onStartContactTask(ChecksumResponse checksumBody)
            throws Exception {
        // The response doContactBackup returns is built locally and carries result 0 whatever the
        // request contains.
        CommonSyncResponse resp = doContactBackup(checksumBody);
        return resp;
    }

    @Override
    protected void notifySubProgress(float progress) {
    }

    @Override
    protected void onPostContactTask(CommonSyncResponse backupResponse) throws Exception {
        // Runs after the contact step, by which time buildDelContactsByPrivateData has filled
        // revertDeleteSid; on the no-checksum path nothing is queued and revertUpdate does
        // nothing.
        revertUpdate();
    }

    @Override
    public String getStatusDiscription(int progressStatus) {
        // No per-status text: every status maps to an empty string.
        return "";
    }

    @Override
    protected String getActionDescription() {
        return context.getString(R.string.progress_contact_backup_doing);
    }

    @Override
    protected int getCompareNetActionValue() {
        return STATUS_ONGOING_C_DIFF_NET;
    }

    @Override
    protected int getCompareDiffDBActionValue() {
        return STATUS_ONGOING_C_DIFF_DB;
    }

    @Override
    protected void startNoChecksumVirtualTask() {
    }

    @Override
    protected String getGroupSyncTicket() {
        return context.getString(R.string.progress_contact_backup_2);
    }

    @Override
    protected String getTaskTypeString() {
        return TAG;
    }

    /**
     * Sids queued for deletion by buildDelContactsByPrivateData, kept as a JSONArray because
     * ContactRestoreRequest.addContactArray takes that form; read by revertUpdate.
     */
    private JSONArray revertDeleteSid=new JSONArray();
    private void revertUpdate() throws Exception {
        // With nothing queued no revert request is made, so a run with no local deletions sends
        // nothing here.
        if(revertDeleteSid.length()!=0) {
            ContactRestoreResponse restoreResponse=buildContactRestoreResponse();
            buildDelRestoreContact(restoreResponse);
        }
    }

    private void buildDelRestoreContact(
            ContactRestoreResponse restoreResponse) {
        if(restoreResponse!=null){
            // Each contact in the revert response is reported to listeners as a deletion;
            // returning false once the task is cancelled stops the traversal.
            restoreResponse.traverseContacts(new Visitor() {

                @Override
                public boolean onVisit(Bundle args) {
                    Contact c = (Contact) args.get("ct");
                    String sourceid = c.sourceid;
                    PrepareOperationContact prepareOperationContact = getPrepareOperationContact(c);
                    progressListenerByType("ptdelete", prepareOperationContact);
                    return !isCancelled();
                }

                // Builds the listener payload from the server's Contact: the first non-empty phone
                // is kept, while a later name field overwrites an earlier one. _id is assigned
                // inside the loop, so for a contact with no fields it keeps its initial value.
                private PrepareOperationContact getPrepareOperationContact(Contact c) {
                    PrepareOperationContact prepareOperationContact = new PrepareOperationContact();
                    List<Field> fieldList = c.fields;
                    for (Field field : fieldList) {
                        prepareOperationContact._id = c._id;
                        if (field instanceof Phone) {
                            if(TextUtils.isEmpty(prepareOperationContact.phoneNum)){
                                Phone phone = (Phone) field;
                                prepareOperationContact.phoneNum = phone.value.toString();
                            }
                        } else if (field instanceof StructuredName) {
                            StructuredName name = (StructuredName) field;
                            try {
                                // The name value is JSON; if parsing fails the error is printed
                                // and display_name stays as it was, so the contact is still
                                // reported.
                                JSONObject jsonName = new JSONObject(name.value.toString());
                                String displayName = ContactUtil.parseContactDisplayName(jsonName);
                                prepareOperationContact.display_name = displayName;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return prepareOperationContact;
                }
            });
        }
    }

    private ContactRestoreResponse buildContactRestoreResponse()
            throws Exception, JSONException, IOException {
        String deviceId = PsDeviceInfo.getDeviceId(context);
        String pid = Utility.getPID(context);
        ContactRestoreRequest requestBody = new ContactRestoreRequest(deviceId, pid);
        requestBody.addContactArray(revertDeleteSid);
        // The revert call goes over SSL with gzip requested, and doNetTask decodes the body with
        // readTextFromGzipStream to match.
        String requestUrl = "v4/revert.action?gzip=true";
        HttpURIMaker revertUriMaker = Utility.getContactURIMaker(context, requestUrl);
        revertUriMaker.setSSL(true);
        ContactRestoreResponse response = doNetTask(revertUriMaker, requestBody);
        return response;
    }
    private ContactRestoreResponse doNetTask(HttpURIMaker revertUriMaker, ContactRestoreRequest requestBody) throws Exception, JSONException, IOException {
        // Cancellation is checked after the virtual task starts and before the post, so a cancel
        // throws UserCancelException without sending the request.
        startVirtualTask(1, requestBody.queryRestoreSize());
        if (isCancelled()) {
            throw new UserCancelException();
        }
        // Status only moves forward: if an earlier step already reached
        // STATUS_ONGOING_C_BACKUP_NET or beyond, neither the status nor the virtual network task
        // is restarted.
        if (progressStatus < STATUS_ONGOING_C_BACKUP_NET) {
            setProgressStatus(STATUS_ONGOING_C_BACKUP_NET);
            startVirtualNetWorkTask();
        }
        InputStream is = postRequest(revertUriMaker, requestBody);
        ContactRestoreResponse response = new ContactRestoreResponse(readTextFromGzipStream(is));
        stopVirtualNetWorkTask();
        return response;
    }
    /**
     * Sends one contact to every registered listener as a Bundle whose key names the operation
     * (ptadd, ptmodif or ptdelete) and whose value is the PrepareOperationContact; progress is
     * always 0 with no message. An exception from one listener is printed and the remaining
     * listeners still get the bundle.
     */
    private void progressListenerByType(String prepareType, PrepareOperationContact operationContact) {
        Set<ProgressListener> listenerSet = getProgressListeners();
        Bundle bundle = new Bundle();
        bundle.putSerializable(prepareType, operationContact);
        for (ProgressListener l : listenerSet) {
            try {
                l.onProgress(0, null, bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private ContactBackupResponse doContactBackup(ChecksumResponse checksumBody)
            throws Exception {
        // With no checksum response, every visible contact is reported as an addition; otherwise
        // additions, modifications and local deletions are derived from the checksum lists.
        if (checksumBody == null) {
            buildContactBackupRequest(context);
        } else {
            buildContactBackupRequest(context, checksumBody);
        }
        // The request built above is not sent; the caller receives a response parsed from
        // {"result":0}.
        JSONObject mockJson=new JSONObject(   );
        mockJson.put("result", 0);
        ContactBackupResponse resp = new ContactBackupResponse(mockJson.toString());
        return resp;
    }
    private ContactBackupRequest buildContactBackupRequest(Context context,
            ChecksumResponse checksumBody) throws UserCancelException {
        String deviceId = PsDeviceInfo.getDeviceId(context);
        String pid = Utility.getPID(context);
        final ContactBackupRequest requestBody = new ContactBackupRequest(deviceId, pid);
        // 2>c端新添加的（checksum表中没记录的）
        // 3>s端删除的（checksum表中存在记录，但服务器端返回的结果中不存在的）
        buildAddContacts(requestBody, checksumBody);
        // 5 u端更新的(checksum表中存在sid,但对应sid的field中的checksum改变)
        buildDiffContacts(requestBody, checksumBody);

        // Must run after buildDiffContacts, which fills dupandDiffSids; without that, changed
        // contacts could also be queued for deletion.
        buildDelContactsByPrivateData(context, requestBody);
        return requestBody;
    }

    private ContactBackupRequest buildContactBackupRequest(Context context) throws UserCancelException {
        String deviceId = PsDeviceInfo.getDeviceId(context);
        String pid = Utility.getPID(context);
        final ContactBackupRequest requestBody = new ContactBackupRequest(deviceId, pid);

        buildAllContacts(requestBody);
        return requestBody;
    }

    private void buildAllContacts(final ContactBackupRequest requestBody) {
        contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {

            @Override
            public boolean onVisit(RawContact raw, List<Data> result, int cur, int total) {
                boolean goOn = true;
                // Deleted contacts and contacts with no data rows are skipped without being
                // reported; the traversal continues unless the task is cancelled.
                if (raw.deleted == 1 || result == null || result.size() == 0) {
                    if (isCancelled()) {
                        goOn = false;
                    }
                } else {
                    goOn = buildBackupContact(requestBody, raw, result, cur, total);
                }
                return goOn;
            }
        });
    }

    private void buildAddContacts(final ContactBackupRequest requestBody,
            ChecksumResponse checksumBody) throws UserCancelException {
        final StringBuilder builder = new StringBuilder();
        // The "-1" seed lets every cid be appended with a leading comma. Example: no adds and no
        // mapped server deletions leave "-1" (length 2), so no traversal runs; one cid 15 gives
        // "-1,15" (length 5), which is passed on to buildAddContacts_x.
        builder.append("-1");
        // 新加的cid
        checksumBody.traverseContact_c_add(new Visitor() {

            @Override
            public boolean onVisit(Bundle args) {
                int contactCid = args.getInt("cid");
                builder.append(',').append(contactCid);
                // Returning true keeps the traversal going even after a cancel; cancellation is
                // checked once both traversals finish.
                return true;
            }
        });

        // Contacts the server deleted whose sid still maps to a local cid in sid2cidMap are
        // reported as additions too; sids with no mapping add nothing.
        checksumBody.traverseContact_s_delete(new Visitor() {

            @Override
            public boolean onVisit(Bundle args) {
                String contactSid = args.getString("sid");
                Integer cid = sid2cidMap.get(contactSid);
                if (cid != null) {
                    builder.append(',').append(sid2cidMap.get(contactSid));
                }
                return true;
            }
        });

        if (builder.length() > 2) {
            buildAddContacts_x(requestBody, builder.toString());
        }
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }

    /**
     * ids is the comma-separated cid list from buildAddContacts, handed to
     * fastTraverseVisibleContact; each contact visited is reported as an addition, and a cancel
     * both stops the visit and throws afterwards.
     */
    private void buildAddContacts_x(final ContactBackupRequest request, String ids) throws UserCancelException {
        contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {

            @Override
            public boolean onVisit(RawContact raw, List<Data> datas, int cur, int total) {
                return buildBackupContact(request, raw, datas, cur, total);
            }
        }, ids);

        if (isCancelled()) {
            throw new UserCancelException();
        }
    }

    /**
     * Reports one local contact as an addition: the last parseable NAME field sets display_name
     * and the first non-empty PHONE value sets phoneNum. Any exception while building is printed
     * and swallowed, so one bad contact does not stop the traversal; the return value reflects
     * only cancellation.
     */
    private boolean buildBackupContact(final ContactBackupRequest request, RawContact raw, final List<Data> datas, final int cur, final int total) {
        try {
            PrepareOperationContact prepareOperationContact = new PrepareOperationContact();
            for (Data data : datas) {
                Field field = Field.newInstance(data);
                if (field != null) {
                    if ("NAME".equals(field.mimetype)) {
                        try {
                            JSONObject jsonName = new JSONObject(field.value.toString());
                            String displayName = ContactUtil.parseContactDisplayName(jsonName);
                            prepareOperationContact.display_name = displayName;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if ("PHONE".equals(field.mimetype)) {
                        if(TextUtils.isEmpty(prepareOperationContact.phoneNum)){
                            prepareOperationContact.phoneNum = field.value.toString();
                        }
                    }
                } else {
                    // Data rows that Field.newInstance cannot map are logged and left out of the
                    // payload.
                    Log.d("ContactBackupTask", "Unknown client field:" + data);
                }
            }
            progressListenerByType("ptadd", prepareOperationContact);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return !isCancelled();
    }

    private void buildBackupContact_Group(List<Long> groupIds, Field field) {
        String groupId = field.value.toString();
        if(TextUtils.isDigitsOnly(groupId)){
            int gcid=Integer.valueOf(groupId);
            String gsid = groupDao.queryGroupSid(gcid);
            if(gsid!=null){
                groupIds.add(Long.valueOf(gsid));
            }
        }
    }

    private void buildDiffContacts(final ContactBackupRequest requestBody,
            ChecksumResponse checksumBody) throws UserCancelException {
        final StringBuilder builder = new StringBuilder();
        builder.append("-1");
        // collect changed contacts and remember their sids
        checksumBody.traverseContact_diff(new Visitor() {

            @Override
            public boolean onVisit(Bundle args) {
                String contactSid = args.getString("sid");
                Integer cid = sid2cidMap.get(contactSid);
                if (cid != null) {
                    builder.append(',').append(sid2cidMap.get(contactSid));
                }
                // The sid is recorded even when no local cid is known for it, so
                // buildDelContactsByPrivateData still will not queue it for deletion.
                dupandDiffSids.add(args.getString("sid"));
                return !isCancelled();
            }
        });

        if (builder.length() > 0) {
            buildDiffContacts_x(requestBody, builder.toString());
        }

        if (isCancelled()) {
            throw new UserCancelException();
        }
    }

    /**
     * Uses the same field extraction as buildBackupContact but reports under ptmodif; unlike that
     * method, an exception here is not caught and propagates out of the visitor.
     */
    private void buildDiffContacts_x(final ContactBackupRequest requestBody, String ids) throws UserCancelException {
        contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {

            @Override
            public boolean onVisit(RawContact raw, List<Data> datas, int cur, int total) {
                PrepareOperationContact prepareOperationContact = new PrepareOperationContact();
                for (Data data : datas) {
                    Field field = Field.newInstance(data);
                    if (field != null) {
                        if ("NAME".equals(field.mimetype)) {
                            try {
                                JSONObject jsonName = new JSONObject(field.value.toString());
                                String displayName = ContactUtil.parseContactDisplayName(jsonName);
                                prepareOperationContact.display_name = displayName;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if ("PHONE".equals(field.mimetype)) {
                            if(TextUtils.isEmpty(prepareOperationContact.phoneNum)){
                                prepareOperationContact.phoneNum = field.value.toString();
                            }
                        }
                    } else {
                        Log.d("ContactBackupTask", "Unknown client field:" + data);
                    }
                }
                progressListenerByType("ptmodif", prepareOperationContact);
                return !isCancelled();
            }
        }, ids);
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }

    private void buildDelContactsByPrivateData(Context context, final ContactBackupRequest requestBody) throws UserCancelException {
        // keyMap() gives cid-to-sid pairs; a cid left over after every live raw contact has been
        // removed is treated as deleted locally.
        final Map<Integer, String> cid2sidMap = PrivateContactData.getClonedContactData(currentUser).keyMap();

        if (cid2sidMap != null && cid2sidMap.size() > 0) {
            // Removals happen on this HashMap copy, so the map returned by keyMap() is left
            // unchanged.
            final Map<Integer, String> tmpcid2sidMap = new HashMap<Integer, String>(cid2sidMap);

            // Only rows with deleted=0 are visited; each one's cid is dropped from the copy, so
            // what remains are cids with a sid but no live contact.
            contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {

                @Override
                public boolean onVisit(RawContact contact, int cur, int total) {
                    String sid = tmpcid2sidMap.get(contact._id);
                    if (!TextUtils.isEmpty(sid)) {
                        tmpcid2sidMap.remove(contact._id);
                    }
                    return !isCancelled();
                }
            }, "deleted=0", null);

            if (isCancelled()) {
                throw new UserCancelException();
            }
            if(tmpcid2sidMap.size()>0){
                List<String> deletedSids = new ArrayList<String>(tmpcid2sidMap.values());
                List<Integer> deletedCids = new ArrayList<Integer>(tmpcid2sidMap.keySet());
                List<String> existSids = new ArrayList<String>(sid2cidMap.keySet());

                // location advances for every sid, skipped or not, so it stays the index into
                // deletedCids alongside deletedSids. Example: leftover {8:"901"} with "901"
                // neither changed nor in sid2cidMap puts "901"->8 into sid2cidMap, adds a delete
                // for 901 to the request and queues "901" for revertUpdate.
                int location = 0;
                for (String sid : deletedSids) {
                    // A sid is skipped if the diff step saw it, or if it was already a key of
                    // sid2cidMap when existSids was copied before this loop.
                    if (!dupandDiffSids.contains(sid)) {
                        if (!existSids.contains(sid)) {
                            sid2cidMap.put(sid, deletedCids.get(location));
                            // Long.valueOf throws NumberFormatException for a non-numeric sid, and
                            // that exception leaves this method.
                            requestBody.delContact(Long.valueOf(sid));
                            revertDeleteSid.put(sid);
                        }
                    }
                    location++;
                }
            }

        }
    }

    @Override
    protected String getTrackActionName() {
        return "CTB";
    }

    /**
     * The finish, cancel and success hooks below are empty, so the task adds no finish parameters
     * and does no user-action handling.
     */
    @Override
    protected void addOtherFinishParam(Bundle extraParam) {
    }

    @Override
    protected void getUserActionCancel() {
    }

    @Override
    protected void getUserActionFinish() {
    }

    @Override
    protected void onSuccess() {
    }

}
