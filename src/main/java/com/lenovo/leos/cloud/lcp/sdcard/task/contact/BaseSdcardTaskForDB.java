/*
 * Fingerprints a raw contact for SD-card restore by turning its fields into a sorted text string
 * and hashing it with Adler-32 and CRC-32. computeChecksum takes group fields out and resolves
 * them to group source ids through the group DAO. It also drops image fields, then serialises the
 * rest along with the star flag and the sorted group ids. computeCoreFieldChecksum keeps only name
 * and phone fields and gives null when no phone field has content. Both methods change the
 * caller's field list by removing and sorting its entries.
 */
package com.lenovo.leos.cloud.lcp.sdcard.task.contact;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.task.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sdcard.task.contact.dao.impl.SdcardRawConatactDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.task.ContactSDCardTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

abstract class BaseSdcardTaskForDB extends ContactSDCardTask {

    /**
     * Field initialisers run in declaration order, so the user name is read before both DAOs are
     * built for that user.
     */
    protected String currentUser = LSFUtil.getUserName();
    protected SdcardRawConatactDaoImpl contactDao = new SdcardRawConatactDaoImpl(currentUser);
    protected GroupDaoImpl groupDao = new GroupDaoImpl(currentUser);
    public static final int BACKUP_TYPE_NO_OPERATE  =0;
    public static final int BACKUP_TYPE_NO_CHECKSUM  =1;
    public static final int BACKUP_TYPE_CHECKSUM  =2;
    
    /**
     * Starts as no-operate; the setter accepts any int, not only the three constants.
     */
    protected int backupType= BACKUP_TYPE_NO_OPERATE;
    
    public BaseSdcardTaskForDB(){
			super(TaskID.RestoreTaskID.CONTACT);
	}

	private String lpsust;

	
	/**
	 * Caches the service ticket after the first non-null result; a null result is fetched again on
	 * the next call.
	 */
	protected String getLpsust() {
		if (lpsust != null) {
			return lpsust;
		}
		lpsust = LSFUtil.getServiceTicket();
		return lpsust;
	}
	
	public int getBackupType() {
		return backupType;
	}

	public void setBackupType(int backupType) {
		this.backupType = backupType;
	}


	
	/**
	 * Returns {adler32, crc32} of the UTF-8 string; seperateGroupIds runs first so group and image
	 * entries are gone before the string is built.
	 */
	protected String[] computeChecksum(RawContact con, List<Field> fields) {
		
		List<Long> groupIds = this.seperateGroupIds(fields);
		String checkString = this.buildChecksumString(fields, groupIds, con.starred == 1);
		byte[] sumData = null;
		try {
			sumData = checkString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.w(e);
			throw new RuntimeException(e);
		}
		String cSum1 = ChecksumUtil.adler32(sumData);
		String cSum2 = ChecksumUtil.crc32(sumData);
		return new String[] { cSum1, cSum2 };
	}
	
	

	protected String[] computeCoreFieldChecksum(List<Field> fields) {
		
		this.removePhotoField(fields);
		String checkString = this.buildCoreFieldChecksumString(fields);
		
		// A null string from buildCoreFieldChecksumString (no phone) counts as empty, so no
		// checksum is produced.
		if(TextUtils.isEmpty(checkString)){
			return null;
		}
		
		byte[] sumData = null;
		try {
			sumData = checkString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.w(e);
			throw new RuntimeException(e);
		}
		String cSum1 = ChecksumUtil.adler32(sumData);
		String cSum2 = ChecksumUtil.crc32(sumData);
		return new String[] { cSum1, cSum2 };
	}
	

	protected List<Long> seperateGroupIds(List<Field> fields) {
		List<Long> groupIds = new ArrayList<Long>();
		// Walking backwards keeps remove(i) from shifting entries that have not been visited yet.
		for (int i = fields.size() - 1; i >= 0; i--) {
			Field f = fields.get(i);
			if ("GROUP".equals(f.mimetype)) {

				fields.remove(i);
				try {
					// The value is read as a local group id; a parse or lookup failure is printed
					// and skipped, but the field stays removed. Groups without a source id add
					// nothing.
					int cid = Integer.valueOf(f.value.toString());
					Group group = groupDao.queryGroup(cid);
					if (group != null && group.sourceid != null) {
						groupIds.add(Long.valueOf(group.sourceid));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if ("IMAGE".equals(f.mimetype)) {
				fields.remove(i);
			}
		}
		return groupIds;
	}
	
	protected void removePhotoField(List<Field> fields) {
		for (int i = fields.size() - 1; i >= 0; i--) {
			Field f = fields.get(i);
			if ("IMAGE".equals(f.mimetype)) {
				fields.remove(i);
			}
		}
	}


	protected String buildChecksumString(List<com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field> fields, List<Long> groupIds,
			boolean star) {
		// Sorting makes the string independent of field and group order; both lists are sorted in
		// place.
		Collections.sort(fields);
		Collections.sort(groupIds);
		StringBuilder sb = new StringBuilder();
		for (Field f : fields) {
			String value = f.toString();
			if ("GROUP".equals(f.mimetype) || "IMAGE".equals(f.mimetype)) {
				continue;
			}
			// Each kept field becomes one line "mimetype:flag:value"; fields whose text is blank
			// or whose value is null or a key-less JSONObject add nothing.
			if (!isBlank(value)&&!this.isEmptyJson(f.value)) {
				sb.append(f.mimetype).append(":").append(f.flag).append(":");
				if (f.value != null) {
					sb.append(f.toString());
				}
				sb.append('\n');
			}
		}
		sb.append("star:");
		sb.append(star ? "true" : "false");
		sb.append('\n');

		// For group ids 7 and 3 this gives "categorys:3 7 ", with a trailing space.
		sb.append("categorys:");
		for (Long cId : groupIds) {
			sb.append(cId).append(" ");
		}

		return sb.toString();
	}


	protected String buildCoreFieldChecksumString(List<Field> fields) {
		Collections.sort(fields);
		StringBuilder sb = new StringBuilder();
		boolean includePhone = false;
		for (Field f : fields) {
			
			//只有姓名和电话号码作为校验及
			if(!("NAME".equals(f.mimetype) || "PHONE".equals(f.mimetype))){
				continue;
			}
			
			String value = f.toString();
			if (!isBlank(value)&& !isEmptyJson(f.value)) {
				if("PHONE".equals(f.mimetype)){
					includePhone = true;
				}
				
				sb.append(f.mimetype).append(":").append(f.flag).append(":");
				if (f.value != null) {
					sb.append(f.toString());
				}
				sb.append('\n');
			}
		}
		
		// a core checksum needs at least one phone number
		if(includePhone){
		   return sb.toString();
		}

		return null;
	}
	
	private boolean isBlank(String text) {
		return text == null || text.length() == 0 || text.trim().length() == 0;
	}
	
	/**
	 * Any value that is not a JSONObject counts as non-empty here; blank text is caught separately
	 * by isBlank on the field's string form.
	 */
	private boolean isEmptyJson(Object json) {
		if(json == null) {
			return true;
		}
		if(json instanceof JSONObject) {
			JSONObject myJson = (JSONObject)json;
			return !myJson.keys().hasNext();
		}
		return false;
	}
}
