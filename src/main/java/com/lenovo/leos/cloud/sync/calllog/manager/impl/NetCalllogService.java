/*
 * Fetches the cloud call-log conversation list and merges entries that share a number. Each entry
 * then gets a local contact name and pinyin or, failing that, a geographic location looked up by
 * number prefix; prefixes with no known location are gathered in a list. Other methods resolve
 * locations for a given list, ask the server to remove conversations by phone, build the JSON
 * request body, and query the server for locations that are saved to the local location table. The
 * single instance and its unknown-prefix list are shared by all callers.
 */
package com.lenovo.leos.cloud.sync.calllog.manager.impl;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.MobilGeoLocationDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.MobileGeoLocationModel;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.calllog.dao.po.CalllogConversaion;
import com.lenovo.leos.cloud.sync.calllog.protocol.v2.CalllogConversationResponse;
import com.lenovo.leos.cloud.sync.calllog.util.MobileGeoLocationCache;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.util.BizHttpUtil;
import com.lenovo.leos.cloud.sync.common.util.PhoneUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.smsv2.util.ContactNameCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetCalllogService {

	private static final NetCalllogService service = new NetCalllogService();
	/**
	 * Cleared only at the start of getCloudCalllogs and filled by both lookup methods. getInstance
	 * callers read this same list object.
	 */
	private List<String> unkownLocationList = new ArrayList<String>();

	public static final String RESULT = "result";
	public static final String MESSAGE = "message";

	private NetCalllogService() {
	}

	public static NetCalllogService getInstance() {
		return service;
	}

	public List<String> getUnkownLocationList() {
		return unkownLocationList;
	}

	public List<CalllogConversaion> getCloudCalllogs(int startIndex, int size)
			throws IOException {
		long ct = System.currentTimeMillis();
		// Cleared first so the list holds only prefixes missed during this fetch.
		unkownLocationList.clear();
		MobileGeoLocationCache mlc = MobileGeoLocationCache.getInstance();
		// The location store is prepared before any prefix lookup below.
		mlc.initDb();

		LcpConfigHub hub = LcpConfigHub.init();
		LenovoId lenovoId = hub.getLenovoId();
		BizURIRoller roller = new BizURIRoller(LDSUtil.getCalllogServer(),
				"callhistory/api/v2/phonelist", lenovoId,
				"messages.backup.example");
		HttpRequestMachine httpMachine = new HttpRequestMachine();
		// The whole phone list comes from one GET and is parsed into conversations.
		String json = httpMachine.getForText(roller);
		CalllogConversationResponse response = new CalllogConversationResponse(
				json);
		List<CalllogConversaion> calllogs = response.getCalllogConversations();
		// 合并相同号码，并回填联系人名称或归属地
		if (null != calllogs && calllogs.size() > 0) {
			ContactNameCache mCache = ContactNameCache.getInstance();
			mCache.loadAllData();
			// Entries sharing a number are merged first, so each name or location lookup runs once
			// per merged entry.
			calllogs = mlc.buildSamePhoneNumber(calllogs);

			for (int i = 0; i < calllogs.size(); i++) {
				CalllogConversaion bean = calllogs.get(i);
				String phone = SmsUtil.formatPhone(bean.getAddress());
				// 本地查号码联系人
				ContactNameCache.ContactNamePinyin cpy = mCache.getNameByPhone(phone);
				// A contact with a non-empty name wins, and the location is looked up only when no
				// such name exists.
				if (cpy == null || TextUtils.isEmpty(cpy.getName())) {
					// 查询归属地信息
					String phonePrefix = getPhonePrefix(phone);
					String geoLocation = mlc
							.getGeoLocationByPhone(phonePrefix);
					// A prefix is queued only when no location was found, the entry has an
					// address, and the prefix is non-empty and not yet queued. Otherwise the
					// location found, which may be empty, is set on the entry.
					if (TextUtils.isEmpty(geoLocation)
							&& !TextUtils.isEmpty(bean.getAddress())
							&& !TextUtils.isEmpty(phonePrefix)
							&& !unkownLocationList.contains(phonePrefix)) {
						unkownLocationList.add(phonePrefix);
					} else {
						bean.setGeoLocation(geoLocation);
					}
				} else {
					bean.setName(cpy.getName());
					bean.setPinyin(cpy.getPinyin());
				}
				calllogs.set(i, bean);
			}
		}
		LogUtil.devDebug("MobileGeoLocationCache",
				"getCloudCalllogs cost:" + (System.currentTimeMillis() - ct));
		return calllogs;
	}

	/**
	 * 查询归属地
	 */
	public List<CalllogConversaion> queryLocalGeoLocation(
			List<CalllogConversaion> conversaions) {
		// Returns a new list holding the same entries in order, and empty or null input gives an
		// empty list.
		List<CalllogConversaion> result = new ArrayList<CalllogConversaion>();
		if (null == conversaions || conversaions.size() <= 0) {
			return result;
		}
		MobileGeoLocationCache msc = MobileGeoLocationCache.getInstance();
		msc.initDb();
		for (int i = 0; i < conversaions.size(); i++) {
			CalllogConversaion bean = conversaions.get(i);
			String phone = SmsUtil.formatPhone(bean.getAddress());
			// Only entries lacking both a location and a name are looked up. A miss adds the
			// prefix to the shared list without checking whether it is empty or already listed.
			if (TextUtils.isEmpty(bean.getGeoLocation())
					&& TextUtils.isEmpty(bean.getName())) {
				String phonePrefix = getPhonePrefix(phone);
				String geoLocation = msc.getGeoLocationByPhone(phonePrefix);
				if (TextUtils.isEmpty(geoLocation)) {
					unkownLocationList.add(phonePrefix);
				} else {
					bean.setGeoLocation(geoLocation);
				}
			}
			result.add(bean);
		}
		return result;

	}

	/**
	 * A valid mobile number gives its first seven characters. A valid landline gives four
	 * characters when its first three read as more than 30, else three: "0755…" reads 75 and gives
	 * "0755", while "010…" reads 10 and gives "010". Other numbers of 3 to 5 characters are kept
	 * whole, and anything else gives "".
	 */
	private String getPhonePrefix(String phone) {
		String phonePrefix = "";
		if (PhoneUtil.isValidMobileNo(phone)) {
			phonePrefix = phone.substring(0, 7);
		} else if (PhoneUtil.isValidTelephoneNo(phone)) {
			String areaCode = phone.substring(0, 3);
			if (Integer.parseInt(areaCode) > 30) {
				phonePrefix = phone.substring(0, 4);
			} else {
				phonePrefix = areaCode;
			}
		} else {
			if (phone.length() >= 3 && phone.length() < 6) {
				phonePrefix = phone;
			}
		}
		return phonePrefix;
	}

	/**
	 * 删除云端通话记录
	 */
	public Map<String, String> doPost(Context context, JSONArray location) {
		Map<String, String> result = new HashMap<String, String>();
		Resources res = context.getResources();
		StringBuilder sb = new StringBuilder();
		// Stays -1 when the request or parsing throws, so callers can tell a local failure from a
		// server result.
		int status = -1;
		URIRoller roller = CalllogUtils
				.getCalllogURIRoller("callhistory/api/v2/removech");
		try {
			// The request body carries only the "phones" array built from the location argument.
			String json = BizHttpUtil.postForText(false, roller,
					buildRequestData(null, location, null, null, null, null));
			JSONObject object = new JSONObject(json);
			status = object.optInt(RESULT);
			// A result of zero means the removal succeeded; any other value logs the response and
			// appends a failure message.
			if (status == 0) {
				Utility.appendLog(context, sb,
						new int[] { R.string.batch_deleted_success });
			} else {
				LogUtil.i("Delcallog result:" + object);
				Utility.appendLog(
						context,
						sb,
						new String[] { res.getString(R.string.batch_deleted_fail_unknow, -2) });
			}
		} catch (STAuthorizationException e) {
			// Drops any text appended so far before adding the network failure message; the two
			// catches below do the same.
			sb.setLength(0);
			Utility.appendLog(context, sb,
					new String[] { res.getString(R.string.batch_deleted_fail_network) });
		} catch (IOException e) {
			sb.setLength(0);
			Utility.appendLog(context, sb,
					new String[] { res.getString(R.string.batch_deleted_fail_network) });
		} catch (JSONException e) {
			sb.setLength(0);
			Utility.appendLog(context, sb,
					new String[] { res.getString(R.string.batch_deleted_fail_network) });
		}
		// The message and status are always returned together, with the status as a decimal
		// string.
		result.put(MESSAGE, sb.toString());
		result.put(RESULT, String.valueOf(status));
		return result;
	}

	/**
	 * Each key is added only for a non-null array, and the time range only when both ends are set,
	 * so stime alone is dropped. All nulls give "{}".
	 */
	public String buildRequestData(JSONArray sids, JSONArray addressArray,
			JSONArray unSids, JSONArray unAddressArray, Long stime, Long etime)
			throws JSONException {
		JSONObject object = new JSONObject();
		if (null != sids) {
			object.put("sid", sids);
		}
		if (null != addressArray) {
			object.put("phones", addressArray);
		}
		if (null != unSids) {
			object.put("reject_sid", unSids);
		}
		if (null != unAddressArray) {
			object.put("reject_phone", unAddressArray);
		}
		if (null != stime && null != etime) {
			object.put("stime", stime);
			object.put("etime", etime);
		}
		return object.toString();
	}

	/**
	 * Returns the server result code, and saves locations only when that code is 0.
	 */
	public int doQueryLocation(Context c, String requestData) {
		int result = -1;
		try {
			// The timer measures the server round trip; it is reset below to time the database
			// write separately.
			long ct = System.currentTimeMillis();
			URIRoller roller = CalllogUtils.getActiveURIRoller("v1/msisdn");
			String json = BizHttpUtil.postForText(false, roller, requestData);
			JSONObject res = new JSONObject(json);
			result = res.optInt(RESULT);
			LogUtil.devDebug("MobileGeoLocationCache",
					"doQueryLocation query server cost:"
							+ (System.currentTimeMillis() - ct));
			ct = System.currentTimeMillis();
			if (result == 0) {
				JSONArray array = res.optJSONArray("data");
				List<MobileGeoLocationModel> models = new ArrayList<MobileGeoLocationModel>();
				if (null != array && array.length() > 0) {
					int len = array.length();
					for (int i = 0; i < len; i++) {
						JSONObject obj = array.optJSONObject(i);
						MobileGeoLocationModel model = new MobileGeoLocationModel();
						model.msisdn = obj.optString("msisdn");
						// The location is the province followed by the city with no separator, and
						// the city is appended only when non-empty. A missing field reads as ""
						// through optString.
						model.geolocation = obj.optString("province");
						String s = obj.optString("city");
						if (!TextUtils.isEmpty(s)) {
							model.geolocation = model.geolocation + s;
						}
						model.operator = "";
						models.add(model);
					}
				}

				// Writes the whole batch in one call, and only when at least one entry came back.
				if (models.size() > 0) {
					MobilGeoLocationDaoImpl dao = new MobilGeoLocationDaoImpl();
					dao.add(models);
				}
			}
			LogUtil.devDebug("MobileGeoLocationCache", "doQueryLocation save to db cost:" + (System.currentTimeMillis() - ct));
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception exception) {
			LogUtil.e(exception);
		}
		return result;
	}

}
