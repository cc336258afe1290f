/*
 * Restores contacts from an SD-card package file into the device contacts provider. The run
 * resolves the file path and merge flag, builds checksums of the local contacts, then reads the
 * package page by page. Each page has its groups imported first and then its contacts, so contact
 * group fields can be mapped to local group ids. A contact whose checksum matches an existing
 * local one is skipped; a contact whose core checksum matches is rewritten in place; any other
 * contact is added. Operations are buffered and applied in batches once the buffer passes 50.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.task;

import android.content.ContentProviderOperation;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.protocol.ContactExportResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hides the superclass constant of the same name and value.
 */
public class ContactSDCardRestoreTask extends ContactSDCardTask {
    public static final String CONTACT_MERGE_STATUS = "CONTACT_MERGE_STATUS";
    public static final String CONTACT_RESTORE_FILE_FULL_PATH = "contactRestoreFileFullPath";
    /**
     * Contacts progress is scaled to 0..100 before the superclass maps it into its 20..100 band.
     */
    private static final int COUNT_PROGRESS = 100;
    /**
     * The buffer is flushed only after a whole contact or group has been queued, so one contact's
     * delete, create and update operations never span two batches.
     */
    private static final int DFT_DB_COMMIT_SIZE = 50;
    private PackageFileReader reader;
    private String fileName = null;

    public ContactSDCardRestoreTask(String fileName) {
        super(TaskID.RestoreTaskID.CONTACT);
        this.fileName = fileName;
    }

    /**
     * Result codes are set in order: 505 if no path can be resolved, 8 if the file is absent, 1 if
     * cancelled during import. A batch failure sets 201, which is otherwise kept. The finally
     * block stamps endTime even on early return or exception, so getParams will report the
     * statistics.
     */
    @Override
    protected void startLeSyncTask() throws BusinessException, IOException {
        this.startTime = System.currentTimeMillis();
        try {
            // Runs before validateRestoreFile, so the temp-file check uses the resolver's path
            // even when a file name was given to the constructor.
            beforeTask();
            validateRestoreFile();
            if (TextUtils.isEmpty(fileName)) {
                result = 505;
                return;
            } else {
                reader = new PackageFileReader(fileName);
            }
            if (!reader.existsFile()) {
                result = 8;
                return;
            }

            resolveMergeContactStatus();

            // 准备基础校验数据
            buildContactChecksum(isMergeContact);

            importContactFromFile();
            result = isCancelled() ? 1 : result;
        } finally {
            this.endTime = System.currentTimeMillis();
            // Takes a second clock reading, so cost can differ slightly from the endTime -
            // startTime that getParams reports as costTime.
            this.cost = System.currentTimeMillis() - this.startTime;
        }
    }

    private void validateRestoreFile() {
        // A path passed to the constructor takes precedence; the resolver is asked only when it is
        // empty.
        if (TextUtils.isEmpty(fileName) && problemResolver != null) {
            fileName = (String) problemResolver.resolve(CONTACT_RESTORE_FILE_FULL_PATH, null);
        }
    }

    private void importContactFromFile() throws BusinessException, IOException {
        reader.read(new PackageFileReader.ReaderCallback() {

            @Override
            public void onReadEntry(String jsonPageEntry) throws UserCancelException {
                if (isCancelled()) {
                    throw new UserCancelException();
                }
                importContactFromJson(jsonPageEntry);
            }
        });

    }

    /**
     * Groups must come first: importContacts reloads the group map, which then includes the groups
     * just created from this page.
     */
    private void importContactFromJson(String jsonPageEntry) {
        ContactExportResult contactExportResult = new ContactExportResult(jsonPageEntry);
        importGroups(contactExportResult);
        importContacts(contactExportResult);
    }

    /**
     * Filled from the visible local groups and only added to, never cleared, so every reload
     * overwrites entries by title.
     */
    Map<String, Integer> groupName2Id = new HashMap<String, Integer>();

    /**
     * Besides refreshing the map, each call queues and immediately applies a cleanup of deleted
     * groups. This happens at the start of each page's group and contact import and again whenever
     * filterGroupFields creates a group.
     */
    private void loadGroupMap() {
        groupDao.traverseVisiableGroup(new GroupDao.GroupVisitor() {
            @Override
            public boolean onVisit(Group group, int index, int count) {
                groupName2Id.put(group.title, group.cid);
                return !isCancelled();
            }
        });
        // 清除已删除的分组
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(groupDao.newClearDeletedGroups());
        this.digestDBBatchOperation(ops);
    }

    private void importGroups(ContactExportResult contactExportResult) {
        // 堆一定数量的Operation之后统一提交，减少提交次数！
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        loadGroupMap();
        contactExportResult.traverseGroups(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(Bundle b) {
                importOneGroup(b, ops);
                if (ops.size() > DFT_DB_COMMIT_SIZE) {
                    digestDBBatchOperation(ops);
                }
                return !isCancelled();
            }
        });// end visit!
        if (ops.size() > 0) {
            digestDBBatchOperation(ops);
        }
    }

    /**
     * Only names missing from the map get a create operation. The new group's id is learned on the
     * next loadGroupMap, not here.
     */
    protected void importOneGroup(Bundle b, List<ContentProviderOperation> operations) {
        String groupName = b.getString("n");
        Integer targetGroupId = groupName2Id.get(groupName);
        if (targetGroupId == null) {
            Group targetGroup = new Group();
            targetGroup.title = groupName;
            operations.add(groupDao.newCreateOpertion(targetGroup));
        }
    }

    /**
     * Only incremented, never reset, so progress counts contacts across all pages. For example,
     * the 25th contact with local_number 50 gives 25 * 100 / 50 = 50, which becomes 60 overall.
     */
    int currentProgress = 0;

    private void importContacts(ContactExportResult contactExportResult) {
        // 堆一定数量的Operation之后统一提交，减少提交次数！
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // 把group的名称和id对应关系加载到内存
        loadGroupMap();
        contactExportResult.traverseContacts(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(Bundle b) {
                importOneContact(b, ops);
                if (ops.size() > DFT_DB_COMMIT_SIZE) {
                    digestDBBatchOperation(ops);
                }
                return !isCancelled();
            }

        });// end visit!

        if (ops.size() > 0) {
            digestDBBatchOperation(ops);
        }
    }

    private void importOneContact(Bundle b, List<ContentProviderOperation> operations) {
        // The bundle carries the parsed contact under "ct" and the total contact count under
        // "local_number", the progress denominator.
        Contact targetContact = (Contact) b.get("ct");
        int importContactCount = b.getInt("local_number");
        notifyMainProgress(++currentProgress * COUNT_PROGRESS / importContactCount);
        // Must run before the checksum so that group fields hold local ids, as the local checksums
        // do.
        filterGroupFields(targetContact);
        CheckSumVO resultCSO = computeImportChecksum(targetContact);
        // 如果本地数据完全符合恢复数据的核心校验和
        if (allChecksumVOMap.containsValue(resultCSO)) {
            // 则忽略掉这条记录的更新，即不会添加到Opertion List中
        } else {
            buildContactRestoreOperations(operations, targetContact);
        }
    }

    /**
     * The RawContact carries only starred; sid and cid stay at their defaults and the photo count
     * is 0.
     */
    private CheckSumVO computeImportChecksum(Contact targetContact) {
        RawContact resultRC = new RawContact();
        resultRC.starred = targetContact.starred;
        CheckSumVO resultCSO = buildCheckSumVO(resultRC, checksumBuilder.computeChecksum(resultRC, targetContact.fields), Collections.<Field> emptyList());
        return resultCSO;
    }

    /**
     * The checksum array must have at least two elements: index 0 is stored as alger and index 1
     * as crc.
     */
    private CheckSumVO buildCheckSumVO(RawContact rc, String[] checksum, List<Field> allPhotoFields) {
        CheckSumVO resultCSO = new CheckSumVO();
        resultCSO.alger = checksum[0];
        resultCSO.crc = checksum[1];
        resultCSO.sid = rc.sourceid;
        resultCSO.cid = rc.cid;
        resultCSO.photos = allPhotoFields.size();
        return resultCSO;
    }

    /**
     * Rewrites each GROUP field's value from a group name to the local group id. A missing group
     * is created at once, outside the batch, and the map is reloaded. A field that still has no id
     * is dropped.
     */
    protected void filterGroupFields(Contact targetContact) {
        List<Field> fields = targetContact.fields;
        List<Field> toRemoved = new ArrayList<Field>();
        for (Field iter : fields) {
            if ("GROUP".equalsIgnoreCase(iter.mimetype)) {
                String groupName = (String) iter.value;
                // 如果本地没有，那么创建分组
                iter.value = groupName2Id.get(groupName);
                if (iter.value == null || TextUtils.isEmpty(iter.value.toString())) {
                    Group group = new Group();
                    group.title = groupName;
                    groupDao.createGroup(group);
                    loadGroupMap();
                    iter.value = groupName2Id.get(groupName);
                    if (iter.value == null || TextUtils.isEmpty(iter.value.toString())) {
                        toRemoved.add(iter);
                    }
                }
            }
        }// 这里不应该用迭代器删除，会出现java.util.ConcurrentModificationException
        for (Field iter : toRemoved) {
            fields.remove(iter);
        }
    }

    private void buildContactRestoreOperations(List<ContentProviderOperation> operations, Contact targetContact) {
        // The core checksum is computed on a copy of the field list. A positive cid means a local
        // contact shares the core data.
        Integer targetCid = checksumBuilder.getCidByCoreChecksumKey(checksumBuilder.computeCoreChecksum(new ArrayList<Field>(targetContact.fields)));
        if (targetCid != null && targetCid > 0) {
            // 数据库中本地联系人已存在，核心数据（基本信息）更新
            opUpdateCount++;
            restoreDiffContact(operations, targetContact, targetCid);
        } else {
            // 数据库中本地联系人不存在，新增联系人
            opAddCount++;
            restoreAddContact(operations, targetContact);
        }
    }

    private void restoreAddContact(List<ContentProviderOperation> operations, Contact targetContact) {
        // 空联系人也会保存，在此添加一个空的FIELD字段
        if (targetContact.fields.size() == 0) {
            Field field = Field.newInstance("PHONE");
            field.value = " ";
            targetContact.fields.add(field);
        }
        contactDao.buildCreateContactOpertions(operations, targetContact);
    }

    /**
     * The order matters. All existing fields are deleted before the new ones are created in the
     * same list, otherwise the deletion would also remove the restored fields. Only the starred
     * column of the raw contact is then updated.
     */
    private void restoreDiffContact(List<ContentProviderOperation> operations, Contact targetContact, Integer targetCid) {

        // 目前采取的方法是全部删除字段入库
        targetContact.cid = targetCid;
        contactDao.buildDeleteAllFieldsOpertions(operations, targetContact.cid);
        contactDao.buildCreateFieldsOpertions(operations, targetContact);
        // 这里的目的是做部分字段更新，省Operation
        RawContact updateOnly = new RawContact();
        updateOnly.cid = targetContact.cid;
        updateOnly.starred = targetContact.starred;

        operations.add(contactDao.newUpdateOpertion(updateOnly, "starred"));// 只更新starred

    }

    @Override
    protected void beforeTask() throws IOException {
        if (problemResolver != null) {
            SDCardBackupUtil.detectTmpFile((String) problemResolver.resolve(CONTACT_RESTORE_FILE_FULL_PATH, null));
        } else {
            SDCardBackupUtil.detectTmpFile(null);
        }
    }


    @Override
    protected String getDefaultTrackType() {
        return "V1_CONTACT_SDCARD_RESTORE_DEFAULT_FINISH";
    }

}
