/*
 * Restores contacts from an SD card backup package into the local contact store. start opens the
 * package, builds the local checksums, and reads each entry as a JSON page. For each page it first
 * creates the groups missing by title, then imports the page's contacts. Contacts whose checksum
 * already exists locally are skipped; ones matching a local contact by core checksum overwrite it;
 * the rest are created. Operations are collected in lists and applied through
 * digestDBBatchOperation, and groupName2Id is reloaded whenever new groups may exist.
 */
package com.lenovo.leos.cloud.sync.contact.sdcard;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.contact.dao.GroupDao;
import com.lenovo.leos.cloud.sync.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.Visitor;
import com.lenovo.leos.cloud.sync.contact.sdcard.vo.ContactExportResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ImportSDCardTask extends SDCardTaskAdapter{
    
    private static final String TAG = "ImportSDCardTask";
    
    /**
     * Pending operations are applied once a list holds more than this, that is at 51, and again
     * for any remainder after traversal.
     */
    private static final int DFT_DB_COMMIT_SIZE = 50;
    
    private String fileName = null;
    
    private PackageFileReader reader;
    
    /**
     * Maps group title to local id; loadGroupMap only adds or overwrites entries, so they persist
     * across pages and a later group with the same title replaces the earlier id.
     */
    Map<String, Integer> groupName2Id = new HashMap<String, Integer>();
    
    /**
     * Counts contacts across all pages of the file, not per page, so progress keeps rising through
     * the whole import.
     */
    int currentProgress = 0;
    
    public ImportSDCardTask(Context context) {
        super(context);
    }
    
    public ImportSDCardTask(Context context,String fileName) {
        super(context);
        this.fileName = fileName;
    }
    
    @Override
    public String getStatusDiscription(int progressStatus) {
        return "正在从SD卡导入";
    }
    
    @Override
    public int start() {
        startTime = System.currentTimeMillis();
        try{
            reader = new PackageFileReader(fileName);
            // A missing file gives result 8 and skips all import work.
            if(!reader.existsFile()){
                result = 8;    
            } else {
                buildContactChecksum(context);
                importContactFromFile();
                
                // Traversals stop quietly on cancel, so this check is what turns a cancelled run
                // into result 1.
                if(isCancelled())
                    result = 1;
            }
        } catch(IOException ioe){
            ioe.printStackTrace();
            ReaperUtil.traceThrowableLog(ioe);
            result = 2;
        } catch (JSONException e) {
            e.printStackTrace();
            result = 2;
        } catch (UserCancelException e) {
            result = 1;
        }catch (Exception e) {
            result = 2;
            e.printStackTrace();
            ReaperUtil.traceThrowableLog(e);
        } finally {
            endTime = System.currentTimeMillis();
            reaperRecord("PCMSDcardContact", "SCTR", currentUser, result, endTime - startTime);
            notifyFinish();
            Log.d("ImportSDCardTask", "export time:" + (endTime - startTime)/1000L);
        }
        
        return result;
    }
    
    private void importContactFromFile() throws Exception {
        reader.read(new PackageFileReader.ReaderCallback() {
            @Override
            public void onReadEntry(String entry) throws JSONException, UserCancelException {
                // Checked before each page, so a cancel stops reading between entries by throwing.
                if(isCancelled()){
                    throw new UserCancelException();
                }
                importContactFromJson(entry);
            }
        });
    }
    
    private void importContactFromJson(final String json) throws JSONException, UserCancelException {
        ContactExportResult result = new ContactExportResult(json);
        importGroups(result);
        importContacts(result);
    }
    
    /**
     * Refreshes title-to-id entries from visible groups, then immediately applies one operation
     * that clears deleted groups.
     */
    private void loadGroupMap() {
        groupDao.traverseVisiableGroup(new GroupDao.GroupVisitor() {
            @Override
            public boolean onVisit(Group group, int cur, int total) {
                groupName2Id.put(group.title, group._id);
                return !isCancelled();
            }
        });
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(groupDao.newClearDeletedGroups());
        digestDBBatchOperation(ops);
    }
    
    private void importGroups(final ContactExportResult result) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Loaded before this page's groups so titles already present locally are not created
        // again.
        loadGroupMap();
        result.traverseGroups(new Visitor() {
            @Override
            public boolean onVisit(Bundle bundle) {
                importOneGroup(bundle, ops);
                if ( ops.size() > DFT_DB_COMMIT_SIZE ) {
                    digestDBBatchOperation(ops);
                }
                return !isCancelled();
            }
        });
        if ( ops.size() > 0 ) {
            digestDBBatchOperation(ops);
        }
    }
    
    protected void importOneGroup(Bundle bundle, final ArrayList<ContentProviderOperation> ops) {
        String title = bundle.getString("n");
        Integer cid = groupName2Id.get(title);
        if (cid == null) {
            Group g = new Group();
            g.title = title;
            ops.add(groupDao.newCreateOpertion(g));
        }
    }


    private void importContacts(final ContactExportResult result) throws UserCancelException {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Reloaded after the group batches are applied, so groups just created resolve to ids.
        loadGroupMap();
        result.traverseContacts(new Visitor() {
            @Override
            public boolean onVisit(Bundle bundle) {
                importOneContact(bundle, ops);
                if ( ops.size() > DFT_DB_COMMIT_SIZE ) {
                    digestDBBatchOperation(ops);
                }
                return !isCancelled();
            }
        });
        if ( ops.size() > 0 ) {
            digestDBBatchOperation(ops);
        }
    }
    
    private void importOneContact(Bundle bundle, final ArrayList<ContentProviderOperation> ops) {
        // local_number carries the total used as the progress denominator.
        Contact c = (Contact) bundle.get("ct");
        int total = bundle.getInt("local_number");
        //计算导入进度
        currentProgress++;
        // For example, the 25th contact of 200 gives 12, which notifyMainProgress shows as 29.
        notifyMainProgress(currentProgress * 100 / total);
        // 过滤组
        filterGroupFields(c);
        // The checksum covers starred plus the fields after group titles are replaced by local
        // ids, so it can match checksums of local contacts.
        CheckSumVO protoChecksumVo = computeImportChecksum(c);

        // Contacts with an equal checksum among allChecksumVOMapV3's values are skipped entirely,
        // though they still counted toward progress.
        if (!allChecksumVOMapV3.containsValue(protoChecksumVo)) {
            buildContactRestoreOperations(ops, c);
        }
    }
    
    private CheckSumVO computeImportChecksum(Contact c) {
        RawContact rawContact = new RawContact();
        rawContact.starred = c.starred;
        String[] checksum = computeChecksum(rawContact, c.fields);
        return buildCheckSumVO(rawContact, checksum, Collections.EMPTY_LIST);
    }

    /** 过滤GROUP数据，如果没有这个组则新建组 */
    protected void filterGroupFields(Contact c) {
        // File group fields hold titles; each is swapped for the local id, and when the title is
        // absent the group is created directly rather than batched and the map is reloaded. Fields
        // still without an id are collected and removed after the loop, which avoids modifying the
        // list while iterating it.
        List<Field> fields = c.fields;
        List<Field> removedFileds = new ArrayList<Field>();
        for (Field f : fields) {
            if ("GROUP".equalsIgnoreCase(f.mimetype)) {
                String title = (String)f.value;
                f.value = groupName2Id.get(title);
                if (f.value==null || TextUtils.isEmpty(f.value.toString())) {
                    Group g = new Group();
                    g.title = title;
                    groupDao.createGroup(g);
                    loadGroupMap();
                    f.value = groupName2Id.get(title);
                    if (f.value==null || TextUtils.isEmpty(f.value.toString())){
                        removedFileds.add(f);
                    }
                }
            }
        }
        for (Field rf : removedFileds) {
            fields.remove(rf);
        }
    }
    
    private void buildContactRestoreOperations(ArrayList<ContentProviderOperation> ops, Contact c) {
        // The core checksum is computed on a copy of the field list; a positive id found for it
        // means an existing local contact, which is overwritten, and the counters feed the
        // analytics total.
        String key = computeCoreChecksum(new ArrayList<Field>(c.fields));
        Integer clientId = getCidByCoreChecksumKey(key);
        if (clientId != null && clientId > 0) {
            opUpdateCount++;
            restoreDiffContact(ops, c, clientId);
        }else {
            opAddCount++;
            restoreAddContact(ops, c);
        }
    }

    private void restoreAddContact(ArrayList<ContentProviderOperation> ops, Contact c) {
        // A contact with no fields gets a PHONE field holding a single space, so it is created
        // with at least one field.
        if(c.fields.size() == 0){
            Field f = Field.newInstance("PHONE");
            f.value = " ";
            c.fields.add(f);
        }
        contactDao.buildCreateContactOpertions(ops, c);
    }


    /**
     * Overwrites in place: all existing fields of the local contact are deleted and the file's
     * fields are created under its id, then only the starred column of the raw contact is updated
     * from the file.
     */
    private void restoreDiffContact(ArrayList<ContentProviderOperation> ops, Contact c, Integer cid) {
        c._id = cid;
        contactDao.buildDeleteAllFieldsOpertions(ops, c);
        contactDao.buildCreateFieldsOpertions(ops, c);
        RawContact rawcontact = new RawContact();
        rawcontact._id = c._id;
        rawcontact.starred = c.starred;
        ops.add(contactDao.newUpdateOpertion(rawcontact, "starred"));
    }

    @Override
    protected void getUserActionCancel() {

    }

    @Override
    protected void getUserActionFinish() {

    }

}
