/*
 * Removes duplicate local contacts while building checksum records for every contact.
 * prepareChecksumRequest walks all contact data rows and groups consecutive rows with the same cid
 * into one field list. buildOneContactChecksumRequest then handles each list. An exact checksum
 * match queues a delete and keeps whichever copy has a photo. A core-field match merges the fields
 * into the earlier contact and deletes the later one at once. The shared maps link cids, checksum
 * records and core checksums. deleteRepeatContactsV3 must run after the scan, because only it
 * commits the queued deletes and totals the merge groups.
 */
package com.lenovo.leos.cloud.lcp.sdcard.task.contact;

import android.content.ContentProviderOperation;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class SdcardContactTaskForDB extends BaseSdcardTaskForDB {
    /**
     * Default chunk size for batchCommit. The constructor replaces it with the configured value.
     * It must be positive, because batchCommit divides by it.
     */
    protected int DB_COMMIT_SIZE = 150;
    private static final String TAG = "ContactTaskAdapter";

    public SdcardContactTaskForDB() {
        super();
        //批量提交的大小可通过配置项CONTACT_DB_COMMIT_SIZE调整
        DB_COMMIT_SIZE = SettingTools.readInt("CONTACT_DB_COMMIT_SIZE", DB_COMMIT_SIZE);
    }

    //适应通讯录数据库批操作的接口特点，增加批量提交方法
    protected void batchCommit(ArrayList<ContentProviderOperation> contentProviderOperations) {
        // Splits the list into chunks of DB_COMMIT_SIZE and hands each chunk to
        // digestDBBatchOperation in order. With 320 operations and a size of 150, times is 2 and
        // mod is 20, so the chunks are [0,150), [150,300) and [300,320).
        int size = contentProviderOperations.size();
        // An empty list sends nothing to the database.
        if (size <= 0){
            return;
        }
        if(size > DB_COMMIT_SIZE){
            int mod = size % DB_COMMIT_SIZE;
            int times = size / DB_COMMIT_SIZE;

            for (int index = 0; index < times; index++){
                int fromIndex = index * DB_COMMIT_SIZE;
                int toIndex = (index + 1) * DB_COMMIT_SIZE;
                ArrayList<ContentProviderOperation> batchOperations =
                        new ArrayList<ContentProviderOperation>(contentProviderOperations.subList(fromIndex, toIndex));
                digestDBBatchOperation(batchOperations);
            }
            if(mod > 0){
                int index = times * DB_COMMIT_SIZE;
                // remainSize always equals mod here.
                int remainSize = size - index;
                ArrayList<ContentProviderOperation> batchOperations =
                        new ArrayList<ContentProviderOperation>(contentProviderOperations.subList(index, index + remainSize));
                digestDBBatchOperation(batchOperations);
            }
        }else{
            // A list of exactly DB_COMMIT_SIZE operations or fewer is sent as a single batch.
            digestDBBatchOperation(contentProviderOperations);
        }
    }

    protected void prepareChecksumRequest() throws UserCancelException {
        // fields holds the rows of the contact being collected, and photos holds its IMAGE rows.
        // Both are cleared whenever the cid changes.
        final List<Field> fields = new ArrayList<Field>();
        final List<Field> photos = new ArrayList<Field>();
        contactDao.traverseAllContactData(new RawContactDao.DataVisitor() {
            @Override
            public boolean onVisit(Data data, int position, int total) {
                final Field newField = Field.newInstance(data);
                // An unknown row is skipped before the progress update and still lets the
                // traversal go on.
                if (newField == null) {
                    LogUtil.d("TaskContactAdapter", "Unknown client field:" + data);
                    return true;
                }

                // Grouping relies on each contact's rows arriving one after another. If rows with
                // the same cid were split up, they would be handled as two contacts.
                final Field cacheField = (fields.size() == 0) ? null : fields.get(fields.size() - 1);
                if (cacheField == null || newField.cid == cacheField.cid) {
                    if ("IMAGE".equals(newField.mimetype)) {
                        photos.add(newField);
                    }
                    fields.add(newField);
                } else { // 联系人切换，处理上一个联系人
                    // Only the cid change reveals that the previous contact is complete, so it is
                    // processed here, before the new row starts a fresh group.
                    buildOneContactChecksumRequest(fields, photos);
                    //清空后续数据
                    fields.clear();
                    fields.add(newField);
                    photos.clear();
                    if ("IMAGE".equals(newField.mimetype)) {
                        photos.add(newField);
                    }
                }
                // Progress runs from 1/total to 1. For example, position 49 of 100 gives 0.5.
                float subProgress = (position + 1) / (total * 1.0f);
                notifySubProgress(subProgress);

                // Returning false stops the traversal once the task is cancelled.
                return !isCancelled();
            }
        }, "raw_contact_id");

        // After a cancel the exception is thrown before the last group is processed, so that
        // contact gets no checksum record.
        if (isCancelled()) {
            throw new UserCancelException();
        }

        //处理最后一个联系人
        if (fields.size() > 0) {
            // The traversal never sees a cid change after its final row, so the last contact is
            // handled here.
            buildOneContactChecksumRequest(fields, photos);
        }
    }
    
    /**
     * Takes cid, starred flag and source id from the first field, since every field in a group
     * shares the same cid.
     */
    private RawContact buildBasicRawContact(Field firstField){
        RawContact rawContact = new RawContact();
        rawContact.cid = firstField.cid;
        rawContact.starred = firstField.stared;
        rawContact.sourceid = firstField.sid;
        return rawContact;
    }
    
    /**
     * Commits every delete queued during the scan in chunks. For example, 3 exact groups plus 2
     * similar groups leave localMergeGroupCount at 5.
     */
    protected void deleteRepeatContactsV3() {
       if(deleteContactQueueV3.size() > 0) {
           LogUtil.devDebug("deleteContact", "SdcardContactTaskForDB deleteContactQueueV3:"+deleteContactQueueV3.size());
       }
        batchCommit(deleteContactQueueV3);
        
        localMergeGroupCount = checksumMergeGroupListV3.size();
        localMergeCountByLike = checksumLikedMergeGroupListV3.size();
        LogUtil.d(TAG, "Find and delete contact, same:" + localMergeGroupCount + ",like:" + localMergeCountByLike);
        // The count is reassigned rather than accumulated, so calling this again reflects only the
        // current lists.
        localMergeGroupCount += localMergeCountByLike;
    }
    
    /*************************本地-备份的核心更新逻辑****************************/
    
    protected int localMergeGroupCount = 0;//相同合并组
    protected int cloudMergeGroupCount = 0;
    private int localMergeCountByLike = 0;//相似合并组
    protected Map<String, Integer> sid2cidMap = new HashMap<String, Integer>();
    protected boolean hasContact = false;
    protected boolean isVitualRunning = false;
    //global status  
    protected List<Integer> checksumMergedCids = new ArrayList<Integer>();  
    
    /**
     * Handles one complete contact. If a stored record equals its checksum record, this is an
     * exact duplicate. Otherwise the core-field similarity step runs.
     */
    private void buildOneContactChecksumRequest(List<Field> fields, List<Field> photos){
        RawContact rawContact = buildBasicRawContact(fields.get(0));
        List<Field> tmpfields = new ArrayList<Field>(fields);
        //step 1:计算校验和
        String[] sumArray = computeChecksum(rawContact, fields);
        String sumChecksum = unionCheckSumCode(sumArray);
        //看是否和现有阵列中有相同的，如果有相同的，删除，并合并头像
        CheckSumVO vo = buildCheckSumVO(rawContact, sumArray, photos);
        // Equality is decided by CheckSumVO's own equals, which takes in the checksum parts and
        // the photo count built in buildCheckSumVO.
        if(allChecksumVOMapV3.containsValue(vo)){
            //1、每条sumChecksum只记录一次
            if(!checksumMergeGroupListV3.contains(sumChecksum)){
                checksumMergeGroupListV3.add(sumChecksum);
            }
            //2、重复合并：选择带有头像的联系人
            if(vo.photos>0){
                //当前vo是有头像的联系人,需要比对已存在的vo有没有头像，有头像则直接丢弃当前vo，没有头像则删除已存在的vo,修正CheckSumVO Map，添加当前vo
                Integer key = revertAllChecksumVOMapV3.get(vo);
                if(key!=null && allChecksumVOMapV3.get(key)!=null && allChecksumVOMapV3.get(key).photos<=0){
                    ContactUtil.buildDeleteContactOperations(contactDao, deleteContactQueueV3, key);
                    checksumMergedCids.add(key);
                    //next,修正Map
                    allChecksumVOMapV3.remove(key);
                    // HashMap.put on an equal key keeps the existing key object and only changes
                    // its value to the new cid.
                    setAllChecksumVOMap(vo);
                    // Core-checksum entries that pointed to the deleted cid are moved to the kept
                    // contact, so later similar contacts merge into a contact that still exists.
                    for (Map.Entry<String, Integer> entry : coreFieldChecksumMapV3.entrySet()) {
                        if (key.equals(entry.getValue())) {
                            entry.setValue(rawContact.cid);
                        }
                    }
                    return;
                }
            }
            //删除当前重复联系人
            ContactUtil.buildDeleteContactOperations(contactDao, deleteContactQueueV3, rawContact.cid);
            checksumMergedCids.add(rawContact.cid);
        }else{
            //step 2：计算核心字段校验和，进行相似合并
            addOrMergeContact(tmpfields,vo,sumChecksum);
        }
    }
    
    /**
     * If an earlier contact has the same core checksum, this contact's new fields are merged into
     * it and the merged record replaces the earlier one. Otherwise this contact registers itself
     * under its core checksum.
     */
    private void addOrMergeContact(List<Field> fields, CheckSumVO sumVO, String sumChecksum){
        List<Field> tmpfields = new ArrayList<Field>(fields);
        String checksumResult = null;
        String[] coreArray = computeCoreFieldChecksum(fields);
        //没有要计算的核心字段值
        if(coreArray == null){
            setAllChecksumVOMap(sumVO);//将sumVO加入Map集
            return;
        }
        checksumResult = unionCheckSumCode(coreArray);
        Integer alieCid = coreFieldChecksumMapV3.get(checksumResult);
        if(alieCid != null){
            //取到了对应的Map相同项，需要走合并流程
            List<Field> mergeFields = mergeContact(tmpfields,alieCid);
            // A null result means the target contact was not found or had no fields. In that case
            // this contact is registered on its own.
            if(mergeFields != null){
                // The record is rebuilt from the target's full field list, so it carries the
                // target's cid.
                CheckSumVO mergedVO = getCheckSumObject(mergeFields);
                setAllChecksumVOMap(mergedVO);//将mergedVO加入Map集
                //记录一条相似合并
                if(!checksumLikedMergeGroupListV3.contains(checksumResult)){
                    checksumLikedMergeGroupListV3.add(checksumResult);
                }
                return;
            }
        }
        //没有取到相同的Map相同项，或没有完成相似合并
        coreFieldChecksumMapV3.put(checksumResult, sumVO.cid);//添加此cid
        setAllChecksumVOMap(sumVO);//将sumVO加入Map集
    }
    
    /**
     * Keeps both maps in step, one from cid to record and one from record to cid. The
     * exact-duplicate path needs both directions.
     */
    private void setAllChecksumVOMap(CheckSumVO vo){
        allChecksumVOMapV3.put(vo.cid, vo);
        revertAllChecksumVOMapV3.put(vo, vo.cid);
    }
    
    protected Integer getCidByCoreChecksumKey(String coreChecksum){
        return coreFieldChecksumMapV3.get(coreChecksum);
    }
    
    /**
     * Returns null when the fields have no core-field checksum.
     */
    protected String computeCoreChecksum(List<Field> fields){
        String[] coreArray = computeCoreFieldChecksum(fields);
        if(coreArray == null){
            return null;
        }
        return unionCheckSumCode(coreArray);
    }
    
    protected String unionCheckSumCode(String[] sumArray){
        // Needs at least two elements and joins the first two with "$". For example, {"a1","c9"}
        // gives "a1$c9".
        return sumArray[0]+ "$" + sumArray[1];
    }
    
    protected CheckSumVO buildCheckSumVO(RawContact rawContact,String[] sumArray,List<Field> photos){
        CheckSumVO sumVO = new CheckSumVO();
        sumVO.alger = sumArray[0];
        sumVO.crc = sumArray[1];
        sumVO.sid = rawContact.sourceid;
        sumVO.cid = rawContact.cid;
        // Here photos is the number of IMAGE rows, whereas getCheckSumObject only records 0 or 1.
        sumVO.photos = photos.size();
        return sumVO;
    }

    /**
     * Reads the target contact from the database and collects the current contact's fields that
     * the target lacks. It then commits those fields and deletes the current contact.
     */
    private List<Field> mergeContact(List<Field> fields, int targetCid) {
        //修改数据库，将数据插入到现有的联系人，并删除当前联系人
        int firstCid = fields.get(0).cid;
        int recordStar = (fields.get(0) == null) ? 0 : fields.get(0).stared;

        Contact contact = queryTargetContact(targetCid);
        List<Field> tmps = contact.fields;
        if(tmps.size() == 0){
            return null;
        }
        // Moved fields take the source id and starred flag from the target's first field, so the
        // inserted rows match the target.
        String sid = (tmps.get(0) != null) ? tmps.get(0).sid:null;
        int recordStared = ((tmps.get(0) == null)? 0 : tmps.get(0).stared);
        final List<Field> mergeFields = new ArrayList<Field>();

        //收集目标联系人中不存在的字段
        for (Field field : fields) {
            // Name and nickname are never moved, so the target keeps its own name.
            if("NAME".equalsIgnoreCase(field.mimetype) || "NICKNAME".equalsIgnoreCase(field.mimetype)){
                continue;
            }
            boolean diff = false;
            for (Field tmp : tmps) {
                // diff becomes true when the target already holds this value. Any target IMAGE
                // counts as a match, so a second photo is never added. For example, if the current
                // contact has PHONE 123 and an email while the target has PHONE 123, only the
                // email is moved.
                if(tmp.mimetype != null && tmp.value != null && field.value != null && tmp.mimetype.equals(field.mimetype)){
                    if("IMAGE".equals(tmp.mimetype) || tmp.toString().equalsIgnoreCase(field.toString())){
                        diff = true;
                        break;
                    }
                }
            }
            if(!diff){
                field.cid = targetCid;//避免增加字段时，cid与已存在冲突
                field.sid = sid;
                field.stared = recordStared;
                mergeFields.add(field);
            }
        }
        // The target becomes starred only if it is unstarred and the merged-away contact was
        // starred.
        boolean updateStar = ((contact.starred == 0) && (recordStar == 1));
        return mergeContactFields(targetCid, firstCid, mergeFields,tmps,updateStar);
    }
    
    /**
     * Unlike exact-duplicate deletes, these operations are sent at once in a single batch and are
     * not queued. It returns the target's field list with the added fields appended.
     */
    private List<Field> mergeContactFields(int targetCid,int preCid,List<Field> fields,List<Field> finalFields,boolean updateStarred) {
        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();
        
        if (fields.size() > 0) {
            Contact contact = new Contact();
            contact.cid = targetCid;
            contact.fields.addAll(fields);//这种操作需要保证字段实例cid/sid等都有正确赋值
            contactDao.buildCreateFieldsOpertions(contentProviderOperations, contact);
            
            //同时修正finalFields
            finalFields.addAll(fields);
        }
        
        if(updateStarred){
            RawContact rawContact = new RawContact();
            rawContact.cid = targetCid;
            rawContact.starred = 1;
            contentProviderOperations.add(contactDao.newUpdateOpertion(rawContact, "starred"));
        }
        //同时删除被合并的联系人
        LogUtil.devDebug("deleteContact", "SdcardContactTaskForDB like merge contactid:"+preCid);
        ContactUtil.buildDeleteContactOperations(contactDao, contentProviderOperations,preCid);
        checksumMergedCids.add(preCid);
        digestDBBatchOperation(contentProviderOperations);
        return finalFields;
    }

    private Contact queryTargetContact(int targetCid){
        final Contact contact = new Contact();
        // The visitor returns false after the first contact, so at most one contact is read. If
        // none is found, the fields stay empty and mergeContact returns null.
        contactDao.traverseContact(new RawContactDao.ContactVisitor(){
            @Override
            public boolean onVisit(RawContact rawContact, List<Data> datas, int position, int total) {
                contact.cid = rawContact.cid;
                contact.starred = rawContact.starred;
                contact.sourceid = rawContact.sourceid;
                for (Data data : datas) {
                    Field field = Field.newInstance(data);
                    if (field != null) {
                        contact.fields.add(field);
                    }
                }
                return false;
            }
        },String.valueOf(targetCid));
        return contact;
    }
    
    /**
     * Builds a checksum record from a field list that is already merged. cid and sid come from its
     * first field, which belongs to the target.
     */
    private CheckSumVO getCheckSumObject(List<Field> fields){
        Field firstField = fields.get(0);
        RawContact rawContact = buildBasicRawContact(firstField);
        
        CheckSumVO vo = new CheckSumVO();
        for (Field field : fields) {
            if("IMAGE".equals(field.mimetype)){
                vo.photos = 1;
                break;
            }
        }
        String[] sumArray = computeChecksum(rawContact, fields);
        vo.alger = sumArray[0];
        vo.crc = sumArray[1];
        vo.sid = firstField.sid;
        vo.cid = firstField.cid;
        return vo;
    }
    
    public static final String KEY_RESULT_GROUP_ADD = "countOfGroupAdd";
    public static final String KEY_RESULT_GROUP_UPDATE = "countOfGroupUpdate";
    public static final String KEY_RESULT_GROUP_DELETE = "countOfGroupDelete";
    
    /**
     * Returns an empty name by default. Subclasses may override it.
     */
    protected String getTrackActionName(){
        return "";
    }
    
    /**
     * Exact-duplicate group checksums, with each recorded once.
     */
    private List<String> checksumMergeGroupListV3 = new ArrayList<String>();
    /**
     * Core checksums of similar groups that were merged, with each recorded once.
     */
    private List<String> checksumLikedMergeGroupListV3 = new ArrayList<String>();
    /**
     * Maps a core checksum to the cid that similar contacts merge into.
     */
    private Map<String, Integer> coreFieldChecksumMapV3 = new HashMap<String, Integer>();
    protected Map<Integer, CheckSumVO> allChecksumVOMapV3 = new HashMap<Integer, CheckSumVO>();
    protected Map<CheckSumVO, Integer> revertAllChecksumVOMapV3 = new HashMap<CheckSumVO, Integer>();
    
    /**
     * Exact-duplicate deletes build up here during the whole scan and go to the database only in
     * deleteRepeatContactsV3.
     */
    private ArrayList<ContentProviderOperation> deleteContactQueueV3 = new ArrayList<ContentProviderOperation>();
    
    public static final int STATUS_START = 1;
    public static final int STATUS_ONGOING = 1000;
    public static final int STATUS_END = 10000;
    
    protected static final int REQ_CONTACT_PAGE_SIZE = 1100;
}
