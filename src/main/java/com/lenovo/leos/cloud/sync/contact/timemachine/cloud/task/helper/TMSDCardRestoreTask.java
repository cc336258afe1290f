/*
 * Restores contacts and groups from a backup package into the local contacts database. startTask
 * takes the file name from the constructor or the resolver, ends with result 8 when it is missing,
 * builds local checksums, and passes each package entry's JSON to importContactFromJson. Each
 * entry first queues creation of groups whose titles are not present locally. Its contacts then
 * have group titles turned into local ids, and checksums decide whether each contact is skipped,
 * rewritten in place, or inserted. Operations go to the database in batches whenever more than 50
 * are queued, with a final flush for the remainder.
 */
package com.lenovo.leos.cloud.sync.contact.timemachine.cloud.task.helper;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TMSDCardRestoreTask extends TMSDCardTask {
	
	/**
	 * Batches are flushed once the list exceeds this, that is at 51 operations.
	 */
	private static final int DFT_DB_COMMIT_SIZE = 50;
	
	private static final int COUNT_PROGRESS = 100;


	
	/**
	 * Created in startTask only after a non-empty file name is known.
	 */
	private PackageFileReader reader;
	
	private String fileName = null;//for real restore path
	
	public static final String CONTACT_RESTORE_FILE_FULL_PATH = "contactRestoreFileFullPath";

	/**
	 * fileName may be null or empty; the resolver is then asked for it.
	 */
	public TMSDCardRestoreTask(Context context, String fileName){
		super(context, TaskID.RestoreTaskID.CONTACT);
		this.fileName = fileName;
	}

    @Override
    protected void beforeTask() throws IOException {

    }
    
    @Override
    protected void startTask() throws BusinessException ,IOException{
    	startTime = System.currentTimeMillis();

    	try{
    		// Must run before the emptiness check, since it may supply the name.
    		validateRestoreFile();
    		if(TextUtils.isEmpty(fileName)){
    			result = 8;
    			return;
    		}
    		
    		reader = new PackageFileReader(fileName);
    		if(!reader.existsFile()) {
    			result = 8;
    			return;
    		}

    		// Fills allChecksumVOMap, which importOneContact uses to skip contacts that are
    		// already present.
    		buildContactChecksum(mContext); // for contact diff

    		importContactFromFile();
    		result = isCancelled() ? 1 : result;
    	}finally {
    		endTime = System.currentTimeMillis();

    		cost = System.currentTimeMillis() - startTime;
    	}
    	
    }

	/**
	 * The resolver is consulted only when no name was given and a resolver is set.
	 */
	private void validateRestoreFile() {
		if(TextUtils.isEmpty(fileName) && problemResolver != null){
			fileName = (String) problemResolver.resolve(CONTACT_RESTORE_FILE_FULL_PATH, null);
		}
		
	}
	
    private void importContactFromFile() throws BusinessException,IOException{
    	reader.read(new PackageFileReader.ReaderCallback() {

			@Override
			public void onReadEntry(String content) throws UserCancelException {
				// Cancellation is checked before each entry, so the import stops between entries
				// by throwing.
				if(isCancelled()){
					throw new UserCancelException();
				}
				importContactFromJson(content);
			}
		});
    }

    private void importContactFromJson(String json){
    	ContactExportResult result = new ContactExportResult(json);
    	// Groups are imported first so that the later reload in importContacts sees their ids.
    	importGroups(result);
    	importContacts(result);
    }

    /**
     * Title to local cid. loadGroupMap adds to it and overwrites it but never removes entries;
     * when titles repeat, the last one visited wins.
     */
    Map<String,Integer> groupName2Id = new HashMap<String, Integer>();

    private void loadGroupMap(){
        groupDao.traverseVisiableGroup(new GroupDao.GroupVisitor() {
            @Override
            public boolean onVisit(Group group, int cur, int total) {
                groupName2Id.put(group.title, group.cid);
                return !isCancelled();
            }
        });

        // clear deleted groups
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Each reload also queues and applies an operation that clears deleted groups.
        ops.add(groupDao.newClearDeletedGroups());
        digestDBBatchOperation(ops);
    }

    private void importGroups(ContactExportResult result) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        loadGroupMap();

        result.traverseGroups(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(Bundle group) {
                importOneGroup(group,ops);

                if(ops.size() > DFT_DB_COMMIT_SIZE){
                    digestDBBatchOperation(ops);
                }
                return !isCancelled();
            }
        });
        if(ops.size() > 0){
            digestDBBatchOperation(ops);
        }
    }

    protected void importOneGroup(Bundle jg, List<ContentProviderOperation> ops){
        
        // The group title is stored under key "n"; a group is created only when no local group has
        // that title.
        String title = jg.getString("n");

        Integer cid = groupName2Id.get(title);
        if(cid == null) {
            Group g = new Group();
            g.title = title;
            ops.add(groupDao.newCreateOpertion(g));
        }
    }
    
    private void importContacts(ContactExportResult result){
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Reloaded so that groups created by importGroups map to their new ids.
        loadGroupMap();
        result.traverseContacts(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(Bundle v) {
                importOneContact(v, ops);
                if(ops.size() > DFT_DB_COMMIT_SIZE){
                    digestDBBatchOperation(ops);
                }
                
                return !isCancelled();
            }
        });
        if(ops.size() > 0){
            digestDBBatchOperation(ops);
        }
    }


    /**
     * Counts contacts across all entries; progress is this count times 100 divided by the entry's
     * "local_number", so 25 of 50 gives 50.
     */
    int currentProgress = 0;

    private void importOneContact(Bundle v, List<ContentProviderOperation> ops){
        Contact c = (Contact)v.get("ct");
        int total = v.getInt("local_number");
        currentProgress ++;
        notifyMainProgress(currentProgress*COUNT_PROGRESS/total);

        filterGroupFields(c);

        CheckSumVO protoChecksumVo = computeImportChecksum(c);
        // Relies on CheckSumVO equality against every local checksum built at the start.
        if(!allChecksumVOMap.containsValue(protoChecksumVo)){// skip contacts already present with the same content
            buildContactRestoreOperations(ops, c );
        }
    }

	/**
	 * Only the starred flag and the fields feed the checksum; sid and cid come from a blank
	 * RawContact and the photo count is 0.
	 */
	private CheckSumVO computeImportChecksum(Contact c) {
		RawContact rawContact = new RawContact();
		rawContact.starred = c.starred;
		String[] checksum = checksumBuilder.computeChecksum(rawContact, c.fields);
		return buildCheckSumVO(rawContact, checksum, Collections.<Field>emptyList());
	}

	private CheckSumVO buildCheckSumVO(RawContact rawcontact,
			String[] checksum, List<Field> photos) {
		CheckSumVO checksumObj = new CheckSumVO();
		// computeChecksum returns the alger value at index 0 and the crc at index 1.
		checksumObj.alger = checksum[0] ;
		checksumObj.crc = checksum[1] ;
		checksumObj.sid = rawcontact.sourceid;
		checksumObj.cid = rawcontact.cid;
		checksumObj.photos = photos.size();
		return checksumObj;
	}
    
    /**
     * Replaces each GROUP field's title with the local cid. If the title is unknown, it creates
     * the group at once and reloads the map; if there is still no id, the field is removed after
     * the loop.
     */
    protected void filterGroupFields(Contact c) {
    	List<Field> fields = c.fields;
		List<Field> removedFileds = new ArrayList<Field>();
    	Iterator<Field> iterator = fields.iterator();
    	while (iterator.hasNext()) {
    		Field f = iterator.next();
    		if ("GROUP".equalsIgnoreCase(f.mimetype)) {
    			String title = (String)f.value;
    			f.value = groupName2Id.get(title);
    			if (f.value == null || TextUtils.isEmpty(f.value.toString())){
    				Group g = new Group();
    				g.title = title;
    				groupDao.createGroup(g);

    				loadGroupMap();// reload to pick up the new group's id
    				f.value = groupName2Id.get(title);

    				if(f.value == null || TextUtils.isEmpty(f.value.toString())){
						removedFileds.add(f);
					}
    			}
    		}
    	}
		// auto create failed
		for(Field rf : removedFileds){
			fields.remove(rf);
		}
		

	}

    private void buildContactRestoreOperations(List<ContentProviderOperation> ops, Contact c ) {
    	
    	String coreChecksum = checksumBuilder.computeCoreChecksum(new ArrayList<Field>(c.fields));
    	// A null or non-positive id means no local contact shares the core checksum, so the
    	// contact is added.
    	Integer clientId = checksumBuilder.getCidByCoreChecksumKey(coreChecksum);
    	if (clientId == null || clientId <= 0) {
    		opAddCount ++;
    		restoreAddContact(ops, c);
    	} else { // same core checksum, diff content
    		opUpdateCount ++;
    		restoreDiffContact(ops, c, clientId);
    	}
    	
    }

    /**
     * Restore not exist contact
     * */
    private void restoreAddContact(List<ContentProviderOperation> ops,
            Contact c) {
        
        // a contact without fields gets a blank phone field
        if (c.fields.size() == 0) {
            Field f = Field.newInstance("PHONE");
            f.value = " ";
            c.fields.add(f);
        }
        contactDao.buildCreateContactOpertions(ops, c);
    }

    /**
     * Restore diff contact
     * */
    private void restoreDiffContact(List<ContentProviderOperation> ops,
            Contact c, Integer cid) {
        c.cid = cid; // for create fields operation
        // The delete is queued before the field inserts, so in the batch the old rows are removed
        // before the new ones are written; the starred flag is then updated separately.
        contactDao.buildDeleteAllFieldsOpertions(ops, c.cid); // 重置所有字段记录

        contactDao.buildCreateFieldsOpertions(ops, c); // 重新添加新的记录
        RawContact rawcontact = new RawContact();
        rawcontact.cid = c.cid;
        rawcontact.starred = c.starred;
        ops.add(contactDao.newUpdateOpertion(rawcontact, "starred"));// 重置star
    }

	@Override
	public long getTimeCost() {
		return 0;
	}

}
