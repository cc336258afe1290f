/*
 * Exports every visible local contact, with the visible groups, into a package file on external
 * storage through a PackageFileWriter. startTask checks the contact count, takes the target path
 * and time from the problem resolver, and builds the inherited checksum maps. It then fills
 * groupMap from the group traversal before it walks the contacts, so each contact's GROUP fields
 * can be matched to a cid. Contacts collect in one ContactExportResult, which is flushed to a
 * numbered entry at page boundaries and at the last contact. A metadata entry is written before
 * the first contact, and any nonzero result deletes the partial file.
 */
package com.lenovo.leos.cloud.sync.contact.timemachine.cloud.task.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileWriter;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TMSDCardBackupTask extends TMSDCardTask {
	
	/**
	 * Keys passed to problemResolver.resolve to get the caller's chosen output path and backup
	 * time.
	 */
	public static final String CONTACT_BACKUP_FILE_FULL_PATH = "contactBackupFileFullPath";
	public static final String CONTACT_BACKUP_FILE_TIME = "CONTACT_BACKUP_FILE_TIME";

	public static final int STATUS_ONGOING_GROUP =100;
	public static final int STATUS_ONGOING_CONTACT =101;
	/**
	 * Page size: the export is flushed when the added-contact count or the photo count reaches a
	 * multiple of this.
	 */
	private static final int CONTACT_PAGE_NUMBER = 50;
	
	/**
	 * Filled during the group traversal; a contact's GROUP field value is parsed to a cid and
	 * looked up here.
	 */
	private Map<Integer,Group> groupMap = new HashMap<Integer,Group>(); // cache Id to GroupVO map
	
    /**
     * If two groups share a title, the one visited later overwrites the earlier cid.
     */
    private Map<String, Integer> groupTitle2CidMap =new HashMap<String, Integer>();

	private PackageFileWriter writer = new PackageFileWriter("contact-", ".zip");
	/**
	 * Starts as the constructor value and may be replaced by the resolver; it goes into the
	 * metadata and JSON root, and deletion uses it to find the file when no full path is set.
	 */
	private long fileNameTime;//for sdcard path
	/**
	 * Null or empty means the writer picks the location from fileNameTime.
	 */
	private String fileFullPath;
	
	public Map<Integer, Group> getGroupMap() {
		return groupMap;
	}

	public Map<String, Integer> getGroupTitle2CidMap() {
		return groupTitle2CidMap;
	}

	public Map<Integer, CheckSumVO> getChecksumVOMap() {
		return super.allChecksumVOMap;
	}

	public Map<String, CheckSumVO> getCrcAlger2ChecksumVOMap() {
		return super.crcAlger2ChecksumVOMap;
	}

	public Map<Integer, Integer> getContactId2PhotoIdMap() {
		return super.contactId2PhotoIdMap;
	}

	public Map<String, List<String>> getLocalSid2TitlesMap() {
		return super.localSid2TitlesMap;
	}

	public TMSDCardBackupTask(Context context){
        this(context,TaskID.BackupTaskID.CONTACT, 0);
	}
	
	public TMSDCardBackupTask(Context context, TaskID taskId, long fileNameTime) {
		super(context, taskId);
		this.fileNameTime = fileNameTime;
	}
	
	
	public File getExportFile(){
		return writer != null ? writer.getExportFile() : null;
	}


    @Override
    protected void beforeTask() throws IOException {

    }

    @Override
    protected void startTask() throws BusinessException,IOException{
        startTime = System.currentTimeMillis();

        try{
            int contactNumber = contactDao.queryLocalContactNumber();
            // The finally block still runs, and because 110 is nonzero it tries to delete a backup
            // file.
            if (contactNumber == 0) { // no data
                result = 110;
                return;
            }

            // Must run before any write, because the metadata and every entry take fileFullPath
            // and fileNameTime.
            resovleBackupFilePath();
            final ContactExportResult export = new ContactExportResult();

            // Fills allChecksumVOMap; buildHDPhotoField later updates the photo size in these
            // entries.
            buildContactChecksum(mContext); // for contact diff

            // Groups come first so that groupMap is complete when contact GROUP fields are
            // resolved.
            buildGroupsExportInfo(export);

            buildContactsExportInfo(export);

            writer.close();
            // A cancelled run becomes 1 here, so the finally block removes its output.
            result = isCancelled() ? 1 : result;
        }finally {

            endTime = System.currentTimeMillis();
            // Covers 110 (no contacts), 7 (I/O error), 2 (other write error) and 1 (cancelled).
            if(result != 0) {
                deleteBackupFile();
            }
            cost = System.currentTimeMillis() - startTime;
        }
    }

	/**
	 * With no resolver the path stays unset and the constructor time is kept. A missing time
	 * becomes "0", and a value such as 42 is parsed to 42L; text that is not a number makes
	 * Long.valueOf throw.
	 */
	private void resovleBackupFilePath() {
		if(problemResolver != null){
			fileFullPath = (String) problemResolver.resolve(
					CONTACT_BACKUP_FILE_FULL_PATH, null);
			String tmp = problemResolver.resolve(CONTACT_BACKUP_FILE_TIME, null) == null ? "0": problemResolver.resolve(CONTACT_BACKUP_FILE_TIME, null).toString();

				fileNameTime = Long.valueOf(tmp);

		}
	}

	/**
	 * With no explicit path the writer locates the file by fileNameTime; otherwise that exact file
	 * is deleted if it exists.
	 */
	private void deleteBackupFile() {
		try {
			if(TextUtils.isEmpty(fileFullPath)){
				writer.deleteFile(mContext, fileNameTime);
			}else{
				File tmpFile = new File(fileFullPath);
				if(tmpFile.exists()){
					tmpFile.delete();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void buildGroupsExportInfo(final ContactExportResult export) {
		groupDao.traverseVisiableGroup(new GroupDao.GroupVisitor(){
			@Override
			public boolean onVisit(Group group, int cur, int total) {
				export.addGroup(group);
				groupMap.put(group.cid, group);
                groupTitle2CidMap.put(group.title, group.cid);
				// Returning false stops the traversal once the task is cancelled.
				return !isCancelled();
			}});
	}
	
	/**
	 * Loads the full-size photo through the contact id of the raw contact f.cid, stores its byte
	 * length as the checksum photo size, and replaces the field value with Base64 text. Any
	 * exception is printed and the field is returned unchanged.
	 */
	protected Field buildHDPhotoField(Field f){
		try {
			RawContact rc = contactDao.queryRawContact(f.cid);
			InputStream photoInputStream = ContactPhotoProxy.openContactPhotoInputStream(mContext, rc.contactId);
			if(photoInputStream != null){
				byte[] photoBytes = IOUtil.readBytes(photoInputStream);
				CheckSumVO checkSumVO = allChecksumVOMap.get(f.cid);//size
				checkSumVO.photos = photoBytes.length;
				allChecksumVOMap.put(f.cid, checkSumVO);
				String base64String = Base64.encodeToString(photoBytes, Base64.DEFAULT);
				f.value = base64String;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return f;
	}
	
	private void buildContactsExportInfo(final ContactExportResult export ){
        // Queried again so the metadata and each entry carry the total number of local contacts.
        final int totalContact = contactDao.queryLocalContactNumber();
        contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor(){
            
            private int photoCount = 0;

            // Numbers the package entries; it is incremented after each write.
            private int fileIndex = 0;
            
            // Makes sure the metadata is written only once, before the first contact is added.
            private boolean writeMeta = false;
            
            @Override
            public boolean onVisit(RawContact contact, List<Data> datas, int cur,
                    int total) {
                List<Field> fields = new ArrayList<Field>();
                List<Group> groups = new ArrayList<Group>();
                for (Data d : datas) {
                    Field f = Field.newInstance(d);
                    if (f == null)
                        continue;

                    if ("GROUP".equals(f.mimetype)) {
                        int cid = 0;
                        try {
                            // A value that cannot be parsed leaves cid at 0, so the group is
                            // dropped unless a group with cid 0 exists.
                            cid = Integer.parseInt((String) f.value);
                        } catch (Exception ignore) {
                        }
                        Group g = groupMap.get(cid);
                        if (g != null)
                            groups.add(g);
                    }

                    else if ("IMAGE".equals(f.mimetype)) {
                        photoCount ++;
                        // Photo fields are counted so that photo-heavy pages are flushed early.
                        f = buildHDPhotoField(f);//sync data building
                        fields.add(f);
                    }

                    else {
                    	fields.add(f);
                    }
                }

                
   
                //init meta info
                if(!writeMeta){
                	try {
						writeMetaInfo(totalContact);
						writeMeta = true;
					} catch (IOException e) {
						LogUtil.e(e);
						// A metadata failure sets result 7 and returns false, which ends the
						// traversal before any contact is exported.
						result = 7;
						return false;
					}
                }
                
                opAddCount ++;
                //to json
                export.addContact(contact.starred == 1, fields, groups);
                
                // For example, cur 24 of total 100 reports 24 percent.
                notifyMainProgress(cur*100/total);
                //write to sdcard
                boolean photoPaged = photoCount != 0 && photoCount % CONTACT_PAGE_NUMBER == 0;
                boolean contactPaged = opAddCount != 0 && opAddCount % CONTACT_PAGE_NUMBER == 0;
                // cur is zero-based, so cur+1 == total marks the last contact and forces a final
                // write with isFinal set.
                if (photoPaged || contactPaged || cur+1 == total) {//last one
                    return writeToSdcard(export, cur+1 == total , totalContact);
                }
                
                return !isCancelled();
            }
            
            

            private void writeMetaInfo(int total) throws IOException {
            	SdcardBackupMetaInfo info = new SdcardBackupMetaInfo();
            	info.backupTime = fileNameTime;
            	info.fileFullPath = fileFullPath;
            	info.dataNumber = total;
            	info.moduleName ="contact";
				writer.writeMetaData(mContext,info);
			}



			// Stamps the total, time and category onto the export, writes it as entry fileIndex,
			// then clears it for the next page. It returns false on failure, which stops the
			// traversal, with result 7 for I/O errors and 2 for anything else.
			private boolean writeToSdcard(final ContactExportResult export, boolean isFinal, int total){
                boolean v = false;
                try {
                	export.setTotal(total);
					export.putTimeToJSONroot(fileNameTime);
					export.putCatogaryToJSONroot("contact");
                    writer.writeToFile(mContext,export, fileIndex ++, fileNameTime, total, isFinal, fileFullPath);
                    export.clearData();
                    photoCount = 0;

                    v = true;
                } catch (IOException io){
                	LogUtil.e(io);
                	result = 7;
				}catch (Exception e) {
                    e.printStackTrace();
                    result = 2;
                }

                
                return v;
            }

        });
    }
	
	/**
	 * Besides the base cancellation, it deletes the file located by fileNameTime on a new thread
	 * so the caller does not block.
	 */
	@Override
	public void cancel() {
		super.cancel();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					writer.deleteFile(mContext, fileNameTime);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	@Override
	public long getTimeCost() {
		return 0;
	}


}
