/*
 * Helpers for contact sync. They build a RawContact from a field, make request URIs for the
 * contact server, fetch the cloud contact count and server version over HTTP, compose display
 * names from JSON name parts, and queue the operations that delete a contact.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import android.content.ContentProviderOperation;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class ContactUtil {

	private ContactUtil() {

	}

	/**
	 * Matches a single CJK unified ideograph in the range U+4E00 to U+9FA5.
	 */
	private static final Pattern ZH_PATTERN = Pattern.compile("[\u4E00-\u9FA5]");

	/**
	 * Copies only the cid, the starred flag and the source id. Data fields are left unset.
	 */
	public static RawContact buildRawContact(Field field) {
		RawContact rc = new RawContact();
		rc.cid = field.cid;
		rc.starred = field.stared;
		rc.sourceid = field.sid;
		return rc;
	}

	public synchronized static BizURIRoller getURIRoller(String path) {
		return getURIRoller(path, true);
	}

	/**
	 * When addsYs is true, "?ys=true" is appended, so the path must not already carry a query. For
	 * example, "v4/count.action" becomes "v4/count.action?ys=true".
	 */
	public synchronized static BizURIRoller getURIRoller(String path, boolean addsYs) {
		if(addsYs){
			path = path+"?ys=true";
		}
		LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
		return new BizURIRoller(LDSUtil.getContactServer(), path, lenovoId, "contact.cloud.example");
	}

	/**
	 * Returns the parsed count; {"result":0,"count":"12"} gives 12. A nonzero result, a request or
	 * JSON failure, or a non-numeric count all give -1. A missing result reads as 0 and is treated
	 * as success.
	 */
	public static int doQueryCloudContactNumber() {

		int count = -1;
		HttpRequestMachine hrm = new HttpRequestMachine();
		try {
			BizURIRoller uriRoller = getURIRoller("v4/count.action");
			String result = hrm.getForText(uriRoller);
			JSONObject obj = new JSONObject(result);

			int r = obj.optInt("result");
			if (r == 0) {
				String s = obj.optString("count");
				count = Integer.parseInt(s);
			} else {
				LogUtil.e("ContactUtil 返回结果错误,result:" + r);
				count = -1;
			}
		} catch (Exception e) {
			LogUtil.e(e);

		}
		return count;
	}

	/**
	 * Returns an empty string for null input. The CJK test runs on the whole JSON text, keys and
	 * other fields included.
	 */
	public static String parseContactDisplayName(JSONObject obJson) {
		String displayName = "";
		if (null == obJson) {
			return displayName;
		}
		Matcher matcher = ZH_PATTERN.matcher(obJson.toString());
		// With CJK text, family, middle, given and suffix are joined with no separators; family
		// "A" and given "B" give "AB". A prefix is followed by one space.
		if (matcher.find()) {
			StringBuilder sb = new StringBuilder();
			sb.append(obJson.optString("familyName"));
			sb.append(obJson.optString("middleName"));
			sb.append(obJson.optString("givenName"));
			sb.append(obJson.optString("suffix"));
			displayName = sb.toString();
			if (!TextUtils.isEmpty(obJson.optString("prefix"))) {
				displayName = obJson.optString("prefix") + " " + displayName;
			}
		} else {

			// Given, middle and family are joined with spaces, as are prefix and suffix.
			// Given "Ann", family "Lee" and suffix "Jr" give "Ann Lee Jr".
			StringBuilder sb = new StringBuilder();
			sb.append(obJson.optString("givenName")).append(' ');
			sb.append(obJson.optString("middleName")).append(' ');
			sb.append(obJson.optString("familyName"));
			// Collapses the double space left when the middle name is empty.
			displayName = sb.toString().trim().replaceAll(" +", " ");
			if (!TextUtils.isEmpty(obJson.optString("prefix"))) {
				displayName = obJson.optString("prefix") + " " + displayName;
			}
			if (!TextUtils.isEmpty(obJson.optString("suffix"))) {
				displayName = displayName + " " + obJson.optString("suffix");
			}
		}

		return displayName;
	}
	
	/**
	 * Returns -1 only when the request or the parsing throws. A response without a version field
	 * gives 0. Unlike getURIRoller, this URI gets no "?ys=true".
	 */
	public static Long getServerVersion(){
		long version=-1;
		try {
			LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
			BizURIRoller uriRoller = new BizURIRoller(LDSUtil.getContactServer(), "v4/version.action", lenovoId, "contact.cloud.example");
			HttpRequestMachine hrm = new HttpRequestMachine();
			String result = hrm.getForText(uriRoller);
			JSONObject obj = new JSONObject(result);
			version = obj.optLong("version");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
    
    /**
     * Queues the raw-contact delete first, then the deletes for all of its fields, in the caller's
     * list, to be applied later as one batch.
     */
    public static void buildDeleteContactOperations(RawContactDao dao, List<ContentProviderOperation> operations, final int cid) {
        operations.add(dao.newDeleteOpertion(cid));
        dao.buildDeleteAllFieldsOpertions(operations, cid);
    }

}
