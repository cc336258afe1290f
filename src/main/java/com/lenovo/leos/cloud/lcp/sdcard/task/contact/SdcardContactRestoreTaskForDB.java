package com.lenovo.leos.cloud.lcp.sdcard.task.contact;

import android.content.ContentProviderOperation;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.task.contact.dao.impl.DatabaseGroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sdcard.task.contact.dao.impl.DatabaseRawConatactDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.GroupMembership;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Photo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Restores contacts from the database file at path into the local store. A contact with an exact
 * checksum match is skipped. A contact matching on core fields replaces the existing one. Anything
 * else is added.
 */
public class SdcardContactRestoreTaskForDB extends SdcardContactTaskForDB{

	  private static final int STEP_STATUS_START = 1;
	  private static final int STEP_STATUS_PREPARE = 1001;
	  private static final int STEP_STATUS_GROUP = 1002;
	  private static final int STEP_STATUS_CONTACT = 1003;
	  private static final int STEP_STATUS_END = 10000;

	  protected long startTime;
	  protected long endTime;

	    private  Map<String, Integer> groupName2Id = new HashMap<String, Integer>();
	    
	    private Map<Integer,Integer> mGroupO2N = new HashMap<Integer, Integer>();
	    
	    private DatabaseGroupDaoImpl readGroupDao ;
	    private DatabaseRawConatactDaoImpl readContactDao;
	    
	public SdcardContactRestoreTaskForDB(String path){
		readGroupDao = new DatabaseGroupDaoImpl("",path);
		readContactDao = new DatabaseRawConatactDaoImpl(path);
	}
	
	@Override
	protected void notifySubProgress(float prog) {
		notifyProgress((int) (prog * 100));
	}
	
	/**
	 * Maps each step's 0–100 onto the overall bar: prepare 0–10, groups 10–20, contacts 20–100.
	 * For example, contacts at 50 gives 50/100*80+20 = 60.
	 */
	protected void notifyProgress(int prog) {
		switch (this.getProgressStep()) {
			case STEP_STATUS_PREPARE :
				super.notifyProgress((int) (prog / 100f * 10));
				break;
			case STEP_STATUS_GROUP :
				super.notifyProgress((int) (prog / 100f * 10) + 10);
				break;
			case STEP_STATUS_CONTACT :
	            super.notifyProgress((int) (prog / 100f * 80) + 20);
	            break;
			case STEP_STATUS_END :
	            super.notifyProgress(100f);
				break;
			default :
				super.notifyProgress(prog);
		}
	}
	
	/**
	 * Converts a count into a step percentage, e.g. 3 of 12 gives 25.
	 */
	protected void setProgress(int cur, int total) {
		notifyProgress((int) ((float) cur / total * 100));
	}
	 
	@Override
	protected void startTask() throws BusinessException, IOException {
		setProgressStep(STEP_STATUS_START);
		try {
			startTime = System.currentTimeMillis();
			if (this.result == 0) {
				setProgressStep(STEP_STATUS_PREPARE);
				this.prepareChecksumRequest();
				this.deleteRepeatContactsV3();
				setProgressStep(STEP_STATUS_GROUP);
				// Groups must be restored before contacts, because contact memberships are
				// remapped through mGroupO2N, which is built here.
				restoreContactGroup();
				setProgressStep(STEP_STATUS_CONTACT);
				final ArrayList<ContentProviderOperation> contactDBOperaters = new ArrayList<ContentProviderOperation>();
				
				readContactDao.traverseContact(new RawContactDao.ContactVisitor() {
					
					@Override
					public boolean onVisit(RawContact con, List<Data> datas, int current, int total) {
						
						 setProgress(current, total); 
						 
						 List<Field> fields = toFieldsAndUpdateGroupId(datas);
						 List<Field> photoFields = findPhotoField(fields);
						 // A copy is passed because the checksum removes GROUP and IMAGE fields
						 // and sorts the list. The full field list is still needed to write the
						 // contact.
						 String[] checksum = computeChecksum(con, new ArrayList<Field>(fields));
	                     CheckSumVO checksumValue = buildCheckSumVO(con, checksum, photoFields);
	                     // An identical contact already exists, so nothing is written.
	                     if(revertAllChecksumVOMapV3.containsKey(checksumValue)){
	                         return true;
	                     }else{
	                         Contact c1 = new Contact();
	                         c1.fields.addAll(fields);
	                         
	                         // Another copy is made because the core checksum removes photo fields
	                         // and sorts.
	                         List<Field> checkFields = new ArrayList<Field>(fields);
	                         String checkSum = computeCoreChecksum(checkFields);
	                         Integer existCid = getCidByCoreChecksumKey(checkSum);
	                         
	                         // A local contact matches on name and phone. Its fields are all
	                         // deleted and rewritten, and starred is updated. This counts as an
	                         // update, not an add.
	                         if(existCid != null && existCid.intValue()>0){
	                        	 opUpdateCount++;
	                        	 c1.cid = existCid;
	                        	 contactDao.buildDeleteAllFieldsOpertions(contactDBOperaters, c1.cid);
	                        	 contactDao.buildCreateFieldsOpertions(contactDBOperaters, c1);
	                        	 con.cid = existCid;
	                        	 contactDBOperaters.add(contactDao.newUpdateOpertion(con, "starred"));
	                         }else{
	                        	 opAddCount++; 
	                        	 contactDao.buildCreateContactOpertions(contactDBOperaters, c1);
	                         }
	                         
	                         // Flush once the batch passes DB_COMMIT_SIZE, to bound the pending
	                         // operations.
	                         if (contactDBOperaters.size() > DB_COMMIT_SIZE) {
	                             digestDBBatchOperation(contactDBOperaters);
	                         }
	                         
	                     }
						 return true;
					}
					
					private List<Field> findPhotoField(List<Field> fields) {
						 List<Field> photoFields = new ArrayList<Field>();
						 for(Field field : fields){
							 if(field instanceof Photo){
								 photoFields.add(field);
							 }
						 }
						 return photoFields;
					}

					private List<Field> toFieldsAndUpdateGroupId(List<Data> datas) {
						List<Field> list = new ArrayList<Field>(datas.size());
						if(datas.isEmpty()) return list;
						for(Data data : datas){
							Field field = Field.newInstance(data);
							 if (field == null) {
			                        continue;
			                    }
			                    if (field instanceof GroupMembership && field.value != null) {
			                        // Group ids from the file are replaced with local ids. A
			                        // membership whose group has no mapping is dropped.
			                        Integer value = mGroupO2N.get(Integer.valueOf(field.value.toString()));
			                        if (value != null) {
			                            field.value = value.toString();
			                        } else {
			                            continue;
			                        }
			                    }
			                    list.add(field);
						}
						return list;
					}
				}, null,null);
				
				// Flush what is left below the batch threshold.
				if(contactDBOperaters.size() >0){
					digestDBBatchOperation(contactDBOperaters);
				}
				// result stays 0 on success (201 if a batch failed), is 1 if cancelled, and 2 on
				// exception.
				this.result = (isCancelled() ? 1 : this.result);
				setProgressStep(STEP_STATUS_END);
			}
		} catch (Exception e) {
			this.result = 2;
			e.printStackTrace();
			LogUtil.d(this.getClass().getName(), "start exception",e);
		} finally {
			long endTime = System.currentTimeMillis();
			this.endTime = endTime;
			// Cancellation overrides any other result. Progress 100 and finish are always
			// reported, and the source database is always closed.
			this.result = (isCancelled() ? 1 : this.result);
			notifyProgress(100);
			notifyFinish();
			setProgressStep(STEP_STATUS_END);
			readContactDao.closeDatabase();
		}
	}

	
	 /**
	  * Creates local groups for source titles that are not already present. Source cids are then
	  * mapped to local cids by title.
	  */
	 private void restoreContactGroup() {
	        this.loadAllVisiableGroup();
	        final ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();
	        final Map<String,Integer> dbGroup = new HashMap<String,Integer>();
	        readGroupDao.traverseVisiableGroup(new GroupDao.GroupVisitor() {
                
                @Override
                public boolean onVisit(Group group, int current, int total) {
                	 setProgress(current, total);
                     String gName = group.title;
                     int cid = group.cid;
                     // A title repeated in the file keeps only its last cid. Memberships pointing
                     // at the other cids find no mapping and are dropped.
                     dbGroup.put(gName,cid);
                     if (!groupName2Id.containsKey(gName)) {
                         SdcardContactRestoreTaskForDB.this.localMergeGroupCount++;
                         cpos.add(groupDao.newCreateOpertion(group));
                     }
                     
                     if (cpos.size() > DB_COMMIT_SIZE) {
                         digestDBBatchOperation(cpos);
                     }
                    
                     return true;
                }

            });
	       
	        if (cpos.size() > 0) {
	            digestDBBatchOperation(cpos);
	        }
	        
	        //load createGroup into ram
	        this.loadAllVisiableGroup();
	        mGroupO2N.clear();
	        Set<Map.Entry<String, Integer>> entrys = dbGroup.entrySet();
	        for(Map.Entry<String, Integer> entry : entrys){
	        	Integer value = groupName2Id.get(entry.getKey());
	            if(value !=null){
	               mGroupO2N.put(entry.getValue(), value);
	            }
	        }
	        
	        dbGroup.clear();
	        groupName2Id.clear();
	    }
	    
	 
	    /**
	     * Builds a title to cid map of local visible groups. A repeated title keeps the last cid.
	     * The visitor returns false once the task is cancelled.
	     */
	    private void loadAllVisiableGroup() {
            groupName2Id.clear();
            groupDao.traverseVisiableGroup(new GroupDao.GroupVisitor() {
                
                @Override
                public boolean onVisit(Group group, int current, int total) {
                    groupName2Id.put(group.title,group.cid);
                    return !isCancelled();
                }
            });
        }
	 

	@Override
	protected void startLeSyncTask() throws BusinessException, IOException {
		
	}


}
