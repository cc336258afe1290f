/*
 * Holds one shared instance that looks up a phone number's location through a DAO and groups
 * call-log conversations by formatted number. buildSamePhoneNumber returns a merged list and also
 * replaces samePhoneNumMap, which getSameConversation and getSamePhoneNumMap read afterwards.
 * initDb must run before getGeoLocationByPhone, because dao starts as null.
 */
package com.lenovo.leos.cloud.sync.calllog.util;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.MobilGeoLocationDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.MobilGeoLocationDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.calllog.dao.po.CalllogConversaion;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 手机号归属地
 */
public class MobileGeoLocationCache {

	private final static String TAG = "MobileGeoLocationCache";
	private MobilGeoLocationDao dao;
	private static MobileGeoLocationCache self = null;
	private Map<String, Set<CalllogConversaion>> samePhoneNumMap;
	private Context context = ApplicationUtil.getAppContext();

	private MobileGeoLocationCache() {
		samePhoneNumMap = new HashMap<String, Set<CalllogConversaion>>();
	}

	public static MobileGeoLocationCache getInstance() {
		if (self == null) {
			self = new MobileGeoLocationCache();
		}
		return self;
	}

	/**
	 * If the DAO constructor throws, the error is only logged and dao keeps its earlier value.
	 */
	public void initDb() {
		try {
			long start = System.currentTimeMillis();
			dao = new MobilGeoLocationDaoImpl();
			LogUtil.devDebug(TAG, "initDb cost:"
					+ (System.currentTimeMillis() - start));
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Empty numbers and numbers shorter than 3 characters return "" without touching the DAO.
	 */
	public String getGeoLocationByPhone(String phone) {
		String geoLocation = "";
		if (!TextUtils.isEmpty(phone) && phone.length() >= 3) {
			geoLocation = dao.queryByMobile(phone);
		}
		return geoLocation;
	}

	/**
	 * 生成相同号码
	 */
	public List<CalllogConversaion> buildSamePhoneNumber(
			List<CalllogConversaion> smsList) {
		// Only the first conversation for each formatted number is kept, and the counts of later
		// ones are added to it in place. For example, A(x, count 2), B(same formatted x, count 3)
		// and C(y, count 1) give [A with count 5, C], with the map x→{A,B} and y→{C}. An input
		// equal to one already in the set leaves the set size at 1, so it is added to the result
		// again.
		Map<String, Set<CalllogConversaion>> tempSamePhoneNumMap = new HashMap<String, Set<CalllogConversaion>>();
		// 短信计数显示处理
		List<CalllogConversaion> resultSmsList = new ArrayList<CalllogConversaion>();
		if (smsList.size() == 0) {
			samePhoneNumMap = new HashMap<String, Set<CalllogConversaion>>();
		} else {
			for (CalllogConversaion smsConversaion : smsList) {
				String phoneNumber = SmsUtil.formatPhone(smsConversaion
						.getAddress());
				Set<CalllogConversaion> samePhoneNumSet = tempSamePhoneNumMap
						.get(phoneNumber);
				if (samePhoneNumSet == null) {
					samePhoneNumSet = new HashSet<CalllogConversaion>();
				}
				samePhoneNumSet.add(smsConversaion);
				tempSamePhoneNumMap.put(phoneNumber, samePhoneNumSet);
				// 处理全部号码显示重复号码的问题
				if (samePhoneNumSet.size() > 1) {
					for (CalllogConversaion sms : resultSmsList) {
						String localPhoneNumber = SmsUtil.formatPhone(sms
								.getAddress());
						// 当前并且是重复号码时，增加计数
						if (localPhoneNumber.equals(phoneNumber)) {
							int count = sms.getCount() + smsConversaion.getCount();
							sms.setCount(count);
							break;
						}
					}
				} else {
					resultSmsList.add(smsConversaion);
				}
			}
			if (!tempSamePhoneNumMap.isEmpty()) {
				samePhoneNumMap = tempSamePhoneNumMap;
			}
		}
		return resultSmsList;
	}

	/**
	 * 返回相同号码<br>
	 * key: 格式化后的号码 value: 该号码的所有会话
	 */
	public Map<String, Set<CalllogConversaion>> getSamePhoneNumMap() {
		return samePhoneNumMap;
	}
	/**
	 * 获取所有相同号码 <br>
	 * 会返回相同对象
	 */
	public Set<CalllogConversaion> getSameConversation(String address) {

		// Returns the live set held in the map, or null when the address is empty or its formatted
		// number was never grouped.
		if (TextUtils.isEmpty(address)) {
			return null;
		}
		address = SmsUtil.formatPhone(address);
		Set<CalllogConversaion> result = samePhoneNumMap.get(address);
		return result;
	}

	/**
	 * The next getInstance builds a fresh instance with an empty map and no DAO.
	 */
	public static void clear() {
		self = null;
	}

}
