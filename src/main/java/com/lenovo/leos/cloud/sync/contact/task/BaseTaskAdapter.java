/*
 * Base for contact sync tasks: it builds a contact DAO and a group DAO for the signed-in user,
 * caches a user ticket, turns contact fields into checksums and reads the version and contact
 * count from the server. For a full checksum, computeChecksum calls seperateGroupIds to strip
 * group and image fields and resolve group sourceids. It then serializes the sorted fields and ids
 * with buildChecksumString and hashes the UTF-8 bytes with Adler-32 and CRC-32.
 * computeCoreFieldChecksum does the same over name and phone fields only. Both paths remove
 * entries from and sort the caller's list in place, so pass a list that may be changed.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.common.exception.BadEncodingException;
import com.lenovo.leos.cloud.sync.common.task.Progressable;
import com.lenovo.leos.cloud.sync.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.dao.GroupDao;
import com.lenovo.leos.cloud.sync.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.sync.contact.dao.impl.RawConatactDaoImpl;
import com.lenovo.leos.cloud.sync.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.contact.util.ChecksumUtil;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

abstract class BaseTaskAdapter extends TaskAdapter implements Progressable {

	public static final int BACKUP_TYPE_NO_OPERATE = 0;
	public static final int BACKUP_TYPE_NO_CHECKSUM = 1;
	public static final int BACKUP_TYPE_CHECKSUM = 2;

    //当前用户
    protected String currentUser;
    private String lpsust;
    protected RawContactDao contactDao;
    protected GroupDao groupDao;
    /**
     * Starts at 0, which equals BACKUP_TYPE_NO_OPERATE, until setBackupType is called.
     */
    protected int backupType;
    
    public BaseTaskAdapter(Context context) {
        super(context);
        // The user name is read once here, and both DAOs are bound to it for the adapter's
        // lifetime.
        currentUser = Utility.getUserName(context);
        contactDao = new RawConatactDaoImpl(context, currentUser);
        groupDao = new GroupDaoImpl(context, currentUser);
    }
    protected String getLpsust(Context context){
    	// Caches the first non-null ticket. A null result is not cached, so the next call fetches
    	// again.
    	if(lpsust != null)
    		return lpsust;
    	lpsust = ContactUtil.getContactUserTicket(context, true);
    	return lpsust;
    }
    
    public int getBackupType() {
        return backupType;
    }
    
    public void setBackupType(int backupType) {
        this.backupType = backupType;
    }
    
    /**
     * 根据联系人数据计算checksum
     */
    protected String[] computeChecksum(RawContact contact, List<Field> fields){
    	List<Long> categorys = seperateGroupIds(fields);
		//创建校验码String
		String checkSumString = buildChecksumString(fields, categorys, contact.starred == 1);
		//计算校验码
		byte[] content;
		try {
			content = checkSumString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			ReaperUtil.traceThrowableLog(e);
			throw new BadEncodingException(e);
		}
		// Returns a two-element array: index 0 is the Adler-32 value and index 1 is the CRC-32
		// value.
		return new String[] { ChecksumUtil.adler32(content), ChecksumUtil.crc32(content) };
    }
    
    //仅计算姓名和电话
    protected String[] computeCoreFieldChecksum(List<Field> fields){
    	removePhotoField(fields);
		//创建校验码String
		String checkSumString = buildCoreFieldChecksumString(fields);
		// TextUtils.isEmpty also covers null, so this returns null whenever no non-blank phone
		// field exists, even if names are present.
		if(TextUtils.isEmpty(checkSumString)) return null;
		//计算校验码
		byte[] content;
		try {
			content = checkSumString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			ReaperUtil.traceThrowableLog(e);
			throw new BadEncodingException(e);
		}
		return new String[] { ChecksumUtil.adler32(content), ChecksumUtil.crc32(content) };
    }
    
    /**
     * 分离字段中的分组字段（同时移除图片字段），返回分组的sourceid
     */
    protected List<Long> seperateGroupIds(List<Field> fields){
    	List<Long> categorys = new ArrayList<Long>();
		// Walks backwards so that removing index i never shifts elements still to be visited.
		for (int i = fields.size() - 1; i >= 0; i--) {
			Field field = fields.get(i);
			if ("GROUP".equals(field.mimetype)) {
				// The group field is dropped before parsing, so it is removed even when the id is
				// unusable.
				fields.remove(i);
				try{
				// A non-numeric field value or sourceid throws, is caught and skipped. That group
				// then adds nothing to the result.
				int groupId = Integer.valueOf(field.value.toString());
				Group group = groupDao.queryGroup(groupId);
				if(group != null && group.sourceid != null)
					categorys.add(Long.valueOf( group.sourceid ));
				}catch(Exception e){
					e.printStackTrace();
				}
			} else if ("IMAGE".equals(field.mimetype)) {
				fields.remove(i);
			}
		}
		return categorys;
    }
    /**
     * 移除字段中的图片字段
     */
    protected void removePhotoField(List<Field> fields){
		for (int i = fields.size() - 1; i >= 0; i--) {
			Field field = fields.get(i);
			if ("IMAGE".equals(field.mimetype)) {
				fields.remove(i);
			}
		}
    }
    
    /**
     * 创建用于计算校验码的字符串
     * 
     * @param starred 收藏人
     */
    protected String buildChecksumString(List<Field> fields, List<Long> categorys, boolean starred){
    	// Both lists are sorted so the string, and therefore the checksum, does not depend on
    	// input order. For example, ids [7, 3] always give "categorys:3 7 ".
    	Collections.sort(fields);
		Collections.sort(categorys);
		StringBuilder sb = new StringBuilder();
		for (Field f : fields) {
			String val = f.toString();
			// Groups and images are skipped here too, so a direct call with an unfiltered list
			// still gives the same string.
			if (!"GROUP".equals(f.mimetype) && !"IMAGE".equals(f.mimetype) && !isBlank(val) && !isEmptyJson(f.value)) {
				sb.append(f.mimetype).append(":").append(f.flag).append(":");
				if (f.value != null) {
					sb.append(f.toString());
				}
				sb.append('\n');
			}
		}

		// The output ends like "star:true\ncategorys:" followed by each id and a trailing space.
		// With no groups it ends at "categorys:".
		sb.append("star:").append(starred?"true":"false").append('\n');
		sb.append("categorys:");
		for (Long id : categorys) {
			sb.append(id).append(" ");
		}
		return sb.toString();
    }
    
    protected String buildCoreFieldChecksumString(List<Field> fields){
    	Collections.sort(fields);
    	boolean ifindPhone = false;
		StringBuilder sb = new StringBuilder();
		for (Field f : fields) {
			if(!("NAME".equals(f.mimetype) || "PHONE".equals(f.mimetype))) continue;
			String val = f.toString();
			if (!isBlank(val) && !isEmptyJson(f.value)) {
				if("NAME".equals(f.mimetype)){}
				if("PHONE".equals(f.mimetype)) ifindPhone = true;
				sb.append(f.mimetype).append(":").append(f.flag).append(":");
				if (f.value != null) {
					sb.append(f.toString());
				}
				sb.append('\n');
			}
		}
		return ifindPhone?sb.toString():null;//有电话才输出
    }
    
    private boolean isBlank(String val) {
        // Treats null, "" and whitespace-only strings such as "  " as blank.
        return val == null || val.length() == 0 || val.trim().length() == 0;
    }

    private boolean isEmptyJson(Object value) {
        // A null value counts as empty, and so does a JSONObject with no keys. Any other non-null
        // value does not.
        if (value != null) {
            if (value instanceof JSONObject) {
                return !((JSONObject) value).keys().hasNext();
            }
            return false;
        }
        return true;
    }
    
	protected Long doFetchServerVersion() {
		// Stays -1 if the request or the parsing fails. org.json's optLong gives 0 when "version"
		// is absent.
		Long version = -1L;
		try {
			HttpURIMaker httpURIMaker = Utility.getContactURIMaker(context,
					"v4/version.action");
			httpURIMaker.setSSL(true);
			InputStream inStream = getRequest(httpURIMaker);
			String response = readTextFromStandardStream(inStream);

			JSONObject jb = new JSONObject(response);
			version = jb.optLong("version");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
	
	protected String doFetchServerContactCount() {
		try {
			HttpURIMaker httpURIMaker = Utility.getContactURIMaker(context, "v4/count.action");
			InputStream inStream = getRequest(httpURIMaker);
			String response = readTextFromStandardStream(inStream);
			JSONObject jb = new JSONObject(response);
			int i = jb.optInt("result");
			// optInt yields 0 when "result" is missing, so a reply with no result key is read as
			// success. optString then gives "" if "count" is absent.
			if (i == 0) {
				String count = jb.optString("count");
				return count;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns an empty string on a non-zero result or on any exception.
		return "";
	}

}
