/*
 * Backs up visible local contacts into package files through a PackageFileWriter. It first checks
 * for temporary files, then takes the output path and time from the problem resolver and builds
 * checksums. After that it exports groups and then contacts into one reusable ContactExportResult,
 * writing a page whenever 50 contacts or 20 photos have built up, or the last contact is reached.
 * The group pass must run first because it fills groupMap, which the contact pass uses to resolve
 * group memberships. The result code (110 no contacts, 1 cancelled, 7 IO failure, 2 other failure)
 * decides in notifyFinish whether the temporary file is deleted or turned into the real file.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.task;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileWriter;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.protocol.ContactExportResult;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

public class ContactSDCardBackupTask extends ContactSDCardTask {

    public static final String CONTACT_BACKUP_FILE_FULL_PATH = "contactBackupFileFullPath";
    public static final String CONTACT_BACKUP_FILE_TIME = "CONTACT_BACKUP_FILE_TIME";

    /**
     * Keyed by group cid and filled only by the group pass; GROUP data rows whose ID is missing
     * here are not exported.
     */
    private SparseArray<Group> groupMap = new SparseArray<Group>();
    private static final int CONTACT_PAGE_NUMBER = 50;

    // 文件文件全路径,包含后缀,例如c:/xx/contact.zip
    private String fileFullPath;
    private long fileNameTime;
    /**
     * Photos added since the last page write; writeToSdcard resets it to 0.
     */
    private int photoCount = 0;
    /**
     * Index passed to the writer for each page, incremented once per write, starting at 0.
     */
    private int fileIndex = 0;
    private PackageFileWriter writer = new PackageFileWriter("contact-", ".zip.tmp");

    public ContactSDCardBackupTask(TaskID taskID, long fileNameTime) {
        super(taskID);
        this.fileNameTime = fileNameTime;
    }

    /**
     * Uses the contact backup task ID and the current time as the file time.
     */
    public ContactSDCardBackupTask() {
        this(TaskID.BackupTaskID.CONTACT, System.currentTimeMillis());
    }

    @Override
    protected void startLeSyncTask() throws BusinessException, IOException {
        startTime = System.currentTimeMillis();
        try {
            beforeTask();
            int localContactNumber = contactDao.queryLocalContactNumber();
            // With no local contacts the task ends with 110 before any path is resolved; the
            // finally block still closes the writer.
            if (localContactNumber == 0) {
                this.result = 110;
                return;
            }
            // 启动前判断进度回调中是否传来了文件路径等
            resovleBackupFilePath();
            ContactExportResult result = new ContactExportResult();
            resolveMergeContactStatus(); // 是否合并联系人备份
            LogUtil.devDebug("SYNCit", "isMergeContact:" + String.valueOf(isMergeContact));
            buildContactChecksum(isMergeContact);
            // Each check overwrites the result with 1 only when cancelled, otherwise it keeps the
            // current value, for example 7 set by a failed write. A CancellationException thrown
            // by a visitor leaves this method after the finally block.
            this.result = (isCancelled()) ? 1 : this.result;
            buildGroupsExportInfo(result);
            this.result = (isCancelled()) ? 1 : this.result;
            buildContactsExportInfo(result); //TODO 此方法耗时，要不要考虑写文件和采集异步
            this.result = (isCancelled()) ? 1 : this.result;// 只显示采集任务成败
        } finally {
            // Closes the writer on every exit, including the early 110 return and exceptions.
            writer.close();
        }
    }

    @Override
    protected void notifyFinish() {
        endTime = System.currentTimeMillis();
        // Any non-zero result discards the temporary output; only 0 promotes it to the real file.
        if (result != 0){
            deleteBackupFile();
        }else {
            writer.convert2RealFile();
        }
        cost = System.currentTimeMillis() - startTime;
        super.notifyFinish();
    }

    // 通过进度汇报中解决问题,获得写文件所用的全路径
    private void resovleBackupFilePath(){
        if (problemResolver != null){
            fileFullPath = (String)problemResolver.resolve(CONTACT_BACKUP_FILE_FULL_PATH, null);
            Object timeStr = problemResolver.resolve(CONTACT_BACKUP_FILE_TIME, null);
            // Null, empty or non-digit times fall back to now, so "abc" becomes the current
            // milliseconds.
            String timeRes = (timeStr == null)? String.valueOf(System.currentTimeMillis()) : timeStr.toString();
            if(TextUtils.isEmpty(timeRes) || !TextUtils.isDigitsOnly(timeRes) ){
                timeRes = String.valueOf(System.currentTimeMillis());
            }
            fileNameTime = Long.valueOf(timeRes);
        }
    }

    // 无论什么情况删除备份文件.只要是失败
    private void deleteBackupFile(){
        try {
            // Without an explicit path, deletion is left to the writer using the context and time;
            // with a path, the sibling ".tmp" file is removed directly.
            if(TextUtils.isEmpty(fileFullPath)) {
                writer.deleteFile(mContext, fileNameTime, fileFullPath + ".tmp");
            }else{
                File tmpfile = new File(fileFullPath+".tmp");
                if(tmpfile.exists())
                    tmpfile.delete();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void buildGroupsExportInfo(final ContactExportResult export) {
        GroupDao.GroupVisitor visitor = new GroupDao.GroupVisitor() {
            @Override
            public boolean onVisit(Group grp, int position, int totalNumber) {
                // Throwing aborts the whole traversal instead of just skipping this group.
                if(isCancelled()) throw new CancellationException();
                export.addGroup(grp);
                groupMap.put(grp.cid, grp);
                return !isCancelled();
            }
        };
        groupDao.traverseVisiableGroup(visitor);
    }

    /**
     * Looks up the raw contact by field.cid and replaces the field value with the Base64 (flag 0)
     * bytes of the full contact photo. Any failure is printed and the field comes back with its
     * original value, so one bad photo does not stop the backup.
     */
    protected Field buildHDPhotoField(Field field) {
        try {
            RawContact contact = contactDao.queryRawContact(field.cid); // field#cid = contact#_id
            if (contact != null) {
                InputStream inputStream = ContactPhotoProxy.openContactPhotoInputStream(mContext, contact.contactId);
                if (inputStream != null) {
                    byte[] buffer = IOUtil.readBytes(inputStream);
                    field.value = Base64.encodeToString(buffer, 0);
                }
            }
        } catch (Exception e) {// 如果大图读取失败不影响通讯录备份工作
            e.printStackTrace();
        }
        return field;
    }

    private void buildContactsExportInfo(final ContactExportResult export) {
        // Queried again here, and used as the total both in the meta info and in every page.
        final int localContactNumber = contactDao.queryLocalContactNumber(); // 本地联系人总数
        RawContactDao.ContactVisitor visitor = new RawContactDao.ContactVisitor() {
            // Makes sure the meta info is written exactly once, before the first contact is added.
            // An IO failure sets result 7 and returns false, which stops the traversal.
            private boolean writeMeta = false;
            @Override
            public boolean onVisit(RawContact sourceContact, List<Data> dataList,
                                   int position, int totalNumber) {
                if(isCancelled()) throw new CancellationException();
                List<Field> fields = new ArrayList<Field>();
                List<Group> groups = new ArrayList<Group>();
                for (Data data : dataList) {
                    Field field = Field.newInstance(data);
                    if(field == null)continue;
                    if ("GROUP".equals(field.mimetype)) {
                        int groupID = 0;
                        try {
                            // GROUP values are group IDs as strings; unparsable ones stay 0 and
                            // are then looked up like any other ID.
                            groupID = Integer.parseInt((String) field.value);
                        } catch (Exception e) {
                        }
                        Group grp = groupMap.get(groupID);
                        if (grp != null)
                            groups.add(grp);
                        // GROUP rows go into the groups list only, never into fields.
                        continue;
                    } else if ("IMAGE".equals(field.mimetype)) {
                        // Counts photos toward the 20-photo flush threshold.
                        photoCount++;
                        field = buildHDPhotoField(field);
                    }
                    fields.add(field);
                }
                if (!writeMeta) {
                    try {
                        writeMetaInfo(localContactNumber);
                        writeMeta = true;
                    } catch (IOException e) {
                        LogUtil.e(e);
                        result = 7;
                        return false;
                    }
                }
                opAddCount++;
                export.addContact(sourceContact.starred == 1, fields, groups);
                // Progress is an integer percentage; for example, position 24 of 50 reports 48.
                notifyMainProgress(position * 100 / totalNumber);
                // photoCount resets on each write but opAddCount does not, so page flushes fall on
                // running totals. For example, 120 contacts without photos are written after the
                // 50th, the 100th, and the 120th (last) contact.
                boolean photoNumberReached = (photoCount != 0 && photoCount % 20 == 0); // TODO 调整此处的工作平衡方案以控制内存使用 ,考虑使用内存控制法
                boolean pageNumberReached = (opAddCount != 0 && opAddCount % CONTACT_PAGE_NUMBER == 0);
                boolean isLast = position + 1 == totalNumber;
                if (!photoNumberReached && !pageNumberReached && !isLast)
                    return !isCancelled();
                // Only the last page is written with needFile true; a failed write returns false
                // and ends the traversal.
                return writeToSdcard(export, isLast, localContactNumber);
            }

            private void writeMetaInfo(int localContactNumber) throws IOException{
                SdcardBackupMetaInfo backupMetaInfo = new SdcardBackupMetaInfo();
                backupMetaInfo.backupTime = fileNameTime;
                backupMetaInfo.fileFullPath = fileFullPath;
                backupMetaInfo.dataNumber = localContactNumber;
                backupMetaInfo.moduleName = "contact";
                writer.writeMetaData(mContext, backupMetaInfo);
            }
        };
        contactDao.fastTraverseVisibleContact(visitor);
        // Catches contacts left unwritten after the traversal; after a successful last-page write
        // the export is cleared, so the count is 0 and nothing is written twice.
        if (export.exportNumber() > 0)
            writeToSdcard(export, true, localContactNumber);
    }

    private boolean writeToSdcard(ContactExportResult export, boolean needFile,
                                  int localContactNumber) {
        try {
            // The root keys are set again on every page because clearData removed them after the
            // previous write.
            export.setTotal(localContactNumber);
            export.putTimeToJSONroot(fileNameTime); // 设置时间
            export.putCatogaryToJSONroot("contact");
            writer.writeToFile(mContext, export, fileIndex++, fileNameTime, localContactNumber, needFile, fileFullPath);
            // Cleared only after a successful write, so each page holds just the contacts added
            // since the last one.
            export.clearData();
            photoCount = 0;
            return true;
        } catch (IOException e) {
            LogUtil.e(e);
            this.result = 7;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            this.result = 2;
            return false;
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // The temporary file is deleted on a separate thread, so cancel returns without waiting
        // for file IO.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    writer.deleteFile(mContext,fileNameTime, fileFullPath+ ".tmp");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void beforeTask() throws IOException {
        // before detect file
        if (problemResolver != null) {
            Object fullfilePath = problemResolver.resolve("contactBackupFileFullPath", null);
            // Passes the resolved path, or "" when the resolver returns null; null is passed only
            // when there is no resolver.
            SDCardBackupUtil.detectTmpFile(fullfilePath == null ? "" : (String)fullfilePath);
        } else {
            SDCardBackupUtil.detectTmpFile(null);
        }
    }

    @Override
    public Bundle getParams() {
        Bundle bundle = super.getParams();
        // Reports the writer's real file name under "key_backup_file_path" alongside the base
        // parameters.
        bundle.putString("key_backup_file_path", writer.getRealFileName());
        return bundle;
    }

    @Override
    protected String getDefaultTrackType() {
        return "V1_CONTACT_SDCARD_BACKUP_DEFAULT_FINISH";
    }
}
