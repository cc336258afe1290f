/*
 * Writes every visible local contact and group into a backup package on the SD card. start
 * prepares checksums, then traverses groups (filling groupMap), then contacts, and buffers them in
 * one ContactExportResult that is flushed to the writer page by page. Meta info goes out once,
 * before the first page. On a nonzero result, including a cancel, the file keyed by fileNameTime
 * is deleted. Progress is reported through the adapter's 20..100 main band.
 */
package com.lenovo.leos.cloud.sync.contact.sdcard;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.sdcard.io.PackageFileWriter;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.contact.dao.GroupDao;
import com.lenovo.leos.cloud.sync.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.contact.sdcard.vo.ContactExportResult;
import com.lenovo.leos.cloud.sync.contact.util.ContactPhotoProxy;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ExportSDCardTask extends SDCardTaskAdapter{
    
    /**
     * Contacts per written page; it is compared against opAddCount, which is never reset here, so
     * pages close at every 500th contact overall.
     */
    private static final int CONTACT_PAGE_NUMBER = 500;
    public static final int STATUS_ONGOING_GROUP = 1001;
    public static final int STATUS_ONGOING_CONTACT = 1002;
    
    /**
     * One writer per task; start closes it after traversal, and both start and cancel ask it to
     * delete the file keyed by fileNameTime.
     */
    private PackageFileWriter writer = new PackageFileWriter(MODE_NAME , DFT_EXPORT_FORMAT);
    
    /**
     * Stays 0 with the one-argument constructor; it names the output file, goes into the meta info
     * and JSON root, and selects the file to delete.
     */
    private long fileNameTime ;
    
    public ExportSDCardTask(Context context) {
        super(context);
    }
    
    public ExportSDCardTask(Context context, long time) {
        super(context);
        fileNameTime = time;
    }

    @Override
    public String getStatusDiscription(int progressStatus) {
        return "正在备份到SD卡";
    }

    @Override
    public int start() {
        startTime = System.currentTimeMillis();
        try{
            // The count comes back as a string, and only the exact text "0" takes the result-110
            // path; nothing is written, but the finally block still tries to delete the file
            // because 110 is nonzero.
            if("0".equals(ContactUtil.doQueryLocalContactNumber(context))){
                result = 110;
            } else {
                ContactExportResult export = new ContactExportResult();
                // Order matters: checksums first, then groups, so that groupMap is filled before
                // contacts look up their group fields.
                buildContactChecksum(context);
                buildGroupsExportInfo(export);
                buildContactsExportInfo(export);
                // close runs even after a cancelled traversal; the cancel check then sets result 1
                // so the finally block removes the partial file.
                writer.close();
                if(isCancelled())
                    result = 1;
            }
        }catch (UserCancelException e) {
            result = 1;
        }catch (IOException e) {
            result = 7;
        }catch (Exception e) {
            ReaperUtil.traceThrowableLog(e);
            result = 2;
        } finally {
            endTime = System.currentTimeMillis();
            reaperRecord("PCMSDcardContact", "SCTB", currentUser, result, endTime - startTime);
            // Any nonzero result deletes the file for fileNameTime; a missing file is only
            // printed.
            if(result != 0){
                try {
                    writer.deleteFile(fileNameTime);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            notifyFinish();
            Log.d("ExportSDCardTask", "export time:" + (endTime - startTime)/1000L);
        }
        return result;
    }
    
    private void buildGroupsExportInfo(final ContactExportResult export) {
        // Each visible group is added to the export and indexed by id in groupMap; returning false
        // on cancel stops the traversal.
        groupDao.traverseVisiableGroup(new GroupDao.GroupVisitor() {
            @Override
            public boolean onVisit(Group group, int cur, int total) { 
                export.addGroup(group);
                groupMap.put(group._id, group);
                return !isCancelled();
            }
        });
    }
    
    /**
     * Replaces the field value with the Base64 text of the contact's photo, found through the raw
     * contact's contact_id; with no stream, or on any exception, the field is returned with its
     * old value.
     */
    protected Field buildHDPhotoField(Field f){
         RawContact rc;
        try {
            rc = contactDao.queryRawContact(f.cid);
            InputStream photoInputStream = ContactPhotoProxy.openContactPhotoInputStream(context, rc.contact_id);
            if (photoInputStream != null) {
                byte[] input = StreamUtil.readBytes(photoInputStream);
                String base64String = Base64.encodeToString(input, Base64.DEFAULT);
                f.value = base64String;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ReaperUtil.traceThrowableLog(e);
        }
        return f;
    }
    
    private void buildContactsExportInfo(final ContactExportResult export) {
        // Parsed from the string count; it is written into the meta info and each page, while
        // progress and the last-page test use the traversal's own total.
        final int totalContact = Integer.parseInt(ContactUtil.doQueryLocalContactNumber(context));
        contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
            // photoCount is reset after each page, fileIndex numbers pages from 0, and writeMeta
            // makes the meta info go out once.
            private int photoCount = 0;
            private int fileIndex = 0;
            private boolean writeMeta = false;
            
            @Override
            public boolean onVisit(RawContact contact, List<Data> datas, int cur,
                    int total) { 
                List<Field> fields = new ArrayList<Field>();
                List<Group> groups = new ArrayList<Group>();
                for (Data d : datas) {
                    Field f = Field.newInstance(d);
                    if (f == null) continue;
                    if ("GROUP".equals(f.mimetype)) {
                        int cid = 0;
                        try {
                            // Group fields hold the group id as a string; unparsable text leaves
                            // 0, and ids missing from groupMap drop that membership.
                            cid = Integer.parseInt((String)f.value);
                        } catch (Exception e) {
                        }
                        Group g = groupMap.get(cid);
                        if (g != null) {
                            groups.add(g);
                        }
                    } else if("IMAGE".equals(f.mimetype)){
                        photoCount ++;
                        // Every IMAGE field counts toward the photo page limit, even if no photo
                        // stream is found.
                        f = buildHDPhotoField(f);
                        fields.add(f);
                    } else {
                        fields.add(f);
                    }
                }
                // Meta info is written on the first visited contact; an IOException sets result 7
                // and returning false ends the traversal, so start later deletes the file.
                if(!writeMeta){
                    try {
                        writeMetaInfo(totalContact);
                        writeMeta = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = 7;
                        return false;
                    }
                }
                opAddCount ++;
                export.addContact(contact.starred == 1, fields, groups);
                // Integer percent of contacts, rescaled into the 20..100 band; for example, cur
                // 249 of 500 gives 49, shown as 59.
                notifyMainProgress(cur * 100 / total);
                // Flush a page after every PHOTO_PAGE_NUMBER photos, every CONTACT_PAGE_NUMBER contacts, or at the last contact
                if (!isCancelled()
                        && ((photoCount != 0 && photoCount % PHOTO_PAGE_NUMBER == 0)
                        || (opAddCount != 0 && opAddCount % CONTACT_PAGE_NUMBER == 0)
                        || (cur + 1 == total))) {
                    // With 1200 contacts and no photos, pages go out after contacts 500 and 1000
                    // and at cur 1199; 50 IMAGE fields since the last page also force a page.
                    return writeToSdcard(export,(cur + 1 == total),totalContact);
                } else {
                    return !isCancelled();
                }
            }
            
            private void writeMetaInfo(int total) throws IOException{
                SdcardBackupMetaInfo info = new SdcardBackupMetaInfo();
                info.backupTime = fileNameTime;
                info.dataNumber = total;
                info.moduleName = "contact";
                writer.writeMetaData(info);
            }

            // Stamps total, time and category on the JSON root, writes the page under the next
            // fileIndex with isFinal on the last contact, then clears the buffered data and photo
            // count so the next page starts empty; a failure returns false with result 7 for IO or
            // 2 otherwise.
            private boolean writeToSdcard(ContactExportResult export, boolean isFinal, int total){
                try {
                    export.setTotal(total);
                    export.putTimeToJSONroot(fileNameTime);
                    export.putCatogaryToJSONroot("contact");
                    writer.writeToFile(export, fileIndex++, fileNameTime, total, isFinal);
                    export.clearData();
                    photoCount = 0;
                    return true;
                } catch (IOException fnfe) {
                    fnfe.printStackTrace();
                    ReaperUtil.traceThrowableLog(fnfe);
                    result = 7;
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    ReaperUtil.traceThrowableLog(e);
                    result = 2;
                    return false;
                }
            }
        });
    }

    @Override
    public void cancel() {
        super.cancel();
        // Deletion of the file for fileNameTime runs on a separate thread, so cancel does not wait
        // for it.
        new Thread(new Runnable() {
            public void run() {
                try {
                    writer.deleteFile(fileNameTime);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void getUserActionFinish() {

    }

    @Override
    protected void getUserActionCancel() {

    }
}
