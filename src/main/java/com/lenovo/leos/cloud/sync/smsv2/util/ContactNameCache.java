/*
 * Builds a lookup from phone number to contact name and pinyin, read from the contacts provider,
 * and uses it to name, classify and sort SMS conversations. loadAllData fills the lookup once
 * through loadAllPhone2DisplayNameMap. That method reads phone and name data rows, groups them per
 * raw contact, adds each contact's sort key as pinyin, then flattens the groups into one entry per
 * number. The lookup and sorting methods read only what was loaded earlier, so loading must come
 * first. buildSamePhoneNumber separately groups conversations by formatted number into
 * samePhoneNumMap for getSameConversation. The instance is a lazily created singleton, and clear
 * drops it so the next getInstance starts empty.
 */
package com.lenovo.leos.cloud.sync.smsv2.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.RawContactDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.PhoneUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContactNameCache {
	private static final String TAG = "ContactNameCache";
	public static final String SMS_NORMAL_LIST = "normal";
	public static final String SMS_NOTIFY_LIST = "notice";

	private static ContactNameCache self;

	private static final String[] CONTACT_DATA_FIELDS = new String[] { "_id", "mimetype", "raw_contact_id",
			"data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9",
			"data10", "data11", "data12", "data13", "data14", "data15", "starred" };
	/**
	 * Keys are numbers passed through SmsUtil.formatPhone, the same form the lookups use; a reload
	 * replaces the whole map rather than merging into it.
	 */
	private Map<String, ContactNamePinyin> contactPhone2Name = new Hashtable<String, ContactNamePinyin>();
	/**
	 * Replaced as a whole by buildSamePhoneNumber; getSamePhoneNumMap hands out this live map, not
	 * a copy.
	 */
	private Map<String, Set<SmsConversation>> samePhoneNumMap = new HashMap<String, Set<SmsConversation>>();

	private Context context;

	private ContactNameCache() {
		this.context = ApplicationUtil.getAppContext();
	}

	public static ContactNameCache getInstance() {
		if (self == null) {
			// The lock is taken only while no instance exists; the second null check stops two
			// threads that both passed the first check from creating two instances.
			synchronized (ContactNameCache.class) {
				if (self == null) {
					self = new ContactNameCache();
				}
			}
		}
		return self;
	}

	/** The older form; the cache keeps the application context either way. */
	public static ContactNameCache getInstance(Context context) {
		return getInstance();
	}

	/**
	 * The older single list: the normal list (contacts, then other numbers) followed by the
	 * notices, as sortAndCategorizeConversation orders them.
	 */
	public List<SmsConversation> sortSmsConversation(List<SmsConversation> list) {
		Map<String, List<SmsConversation>> map = sortAndCategorizeConversation(list);
		// Both keys are always put by sortAndCategorizeConversation, so neither get returns null
		// here.
		List<SmsConversation> sorted = new ArrayList<SmsConversation>(map.get(SMS_NORMAL_LIST));
		sorted.addAll(map.get(SMS_NOTIFY_LIST));
		return sorted;
	}

	public void loadAllData() {
		// Loading happens only while the map is empty, so a device without contact phone rows, or
		// a load that failed, triggers a new query on every call.
		if (contactPhone2Name.size() == 0)
			loadAllPhone2DisplayNameMap();
	}

	public void loadAllPhone2DisplayNameMap() {
		// Keyed by raw contact id, so a contact's name row and all its phone rows gather into one
		// entry.
		Map<Integer, ContactNamePinyin> map = new HashMap<Integer, ContactNamePinyin>();
		String[] mimeTypes = { "vnd.android.cursor.item/phone_v2",
				"vnd.android.cursor.item/name" };

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(RawContactDaoImpl.CONTENT_URI_RAWCONTACT_DATA,
					CONTACT_DATA_FIELDS,
					"mimetype = ? or mimetype = ? ", mimeTypes, null);
			while (cursor != null && cursor.moveToNext()) {
				Data data = cursorToContactData(cursor);
				parseNameOrPhone(map, data);
			}
			// If anything before the next line throws, contactPhone2Name keeps its previous
			// contents.
			loadContactPinyin(map);
			contactPhone2Name = convert2PhoneNameMap(map);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	private Map<String, ContactNamePinyin> convert2PhoneNameMap(Map<Integer, ContactNamePinyin> map) {
		if (map == null) {
			return null;
		}
		Map<String, ContactNamePinyin> newMap = new HashMap<String, ContactNamePinyin>();
		Collection<ContactNamePinyin> cnpCollection = map.values();
		// Example: a raw contact named "Ann" with two numbers yields two entries, both named
		// "Ann"; a contact with numbers but no name maps each number to itself. When two contacts
		// share a number, whichever comes later in the map's iteration order wins.
		for (ContactNamePinyin cnp : cnpCollection) {
			List<String> addresses = cnp.getAddresses();
			if (addresses == null || addresses.size() == 0) {
				continue;
			}
			for (String phone : addresses) {
				if (TextUtils.isEmpty(phone)) {
					continue;
				}
				String name = cnp.getName();
				if (TextUtils.isEmpty(name)) {
					name = phone;
				}
				String pinyin = cnp.getPinyin();
				// Each number gets a fresh object carrying only name and pinyin; the address list
				// is not copied.
				ContactNamePinyin np = new ContactNamePinyin(name, pinyin);
				newMap.put(phone, np);
			}

		}
		return newMap;
	}

	private void loadContactPinyin(Map<Integer, ContactNamePinyin> map) {
		// Example: raw ids 3 and 7 give the clause "_id in ( 3,7 ) "; with no contacts the
		// parentheses hold no ids.
		String where = getWhereByRowContactIds(map.keySet());
		loadAllContactPinyin(where, map);
	}

	private String getWhereByRowContactIds(Set<Integer> rawContacts) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("_id").append(" in ( ");
		int i = 0;
		for (Integer item : rawContacts) {
			if (i > 0) {
				sBuilder.append(",");
			}
			sBuilder.append(item);
			i++;
		}
		sBuilder.append(" ) ");
		return sBuilder.toString();
	}

	public void loadAllContactPinyin(String where, Map<Integer, ContactNamePinyin> map) {
		String[] filed = new String[] { "_id", "sort_key" };
		// Only raw contacts that are not deleted get a sort key.
		String _where = where + " and deleted = 0 ";
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(RawContactDaoImpl.CONTENT_URI_RAWCONTACT, filed, _where, null,
					null);
			// A null cursor throws here, which lands in the catch below and leaves every pinyin
			// unset.
			while (cursor.moveToNext()) {
				int rawId = cursor.getInt(0);
				ContactNamePinyin cnp = map.get(rawId);
				// The raw contact's sort_key column is what is stored as the pinyin.
				if (cnp != null)
					cnp.setPinyin(cursor.getString(1));
			}
		} catch (Exception e) {
			LogUtil.w(TAG, "查询联系人的拼音时错误！ ", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	private void parseNameOrPhone(Map<Integer, ContactNamePinyin> map, Data data) {
		int rawContactId = data.rawContactId;
		// Phone address
		if (data.mimetype.equals("vnd.android.cursor.item/phone_v2")) {

			// The number is formatted the same way as in getPhoneAndName and getSameConversation,
			// so lookups find it.
			String number = SmsUtil.formatPhone(data.data1);
			// Get-or-create, so a contact's phone and name rows merge into one entry whichever
			// arrives first.
			ContactNamePinyin cnp = map.get(rawContactId);
			if (cnp == null) {
				cnp = new ContactNamePinyin();
			}
			cnp.setAddress(number);
			map.put(rawContactId, cnp);
		}

		// Name
		if (data.mimetype.equals("vnd.android.cursor.item/name")) {
			String displayName = data.data1;
			ContactNamePinyin cnp = map.get(rawContactId);
			if (cnp == null) {
				cnp = new ContactNamePinyin();
			}
			cnp.setName(displayName);
			map.put(rawContactId, cnp);
		}
	}

	public Data cursorToContactData(Cursor cursor) {
		Data data = new Data();
		try {
			// Only the first four projected columns are read; if one read fails, the fields read
			// so far stay set and the rest stay at their defaults.
			data.cid = cursor.getInt(0);
			data.mimetype = cursor.getString(1);
			data.rawContactId = cursor.getInt(2);
			data.data1 = cursor.getString(3);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 根据电话号码获取联系人姓名
	 * 
	 * @return ContactNamePinyin
	 */
	public ContactNamePinyin getNameByPhone(String phones) {
		// The argument may hold several comma-separated numbers; these are looked up as given,
		// without formatting. The final null branch is reached only when the string holds nothing
		// but commas.
		String[] phone = phones.split(",");
		StringBuilder name = new StringBuilder();
		StringBuilder pinyin = new StringBuilder();
		if (phone.length > 1) {
			for (int i = 0, n = phone.length; i < n; i++) {
				// Example: "a,b" with only a known as "Ann" gives name "Ann,b", with b's number
				// also standing in as its pinyin.
				ContactNamePinyin item = contactPhone2Name.get(phone[i]);
				if (item != null) {
					name.append(item.getName()).append(",");
					pinyin.append(item.getPinyin()).append(",");
				} else {
					name.append(phone[i]).append(",");
					pinyin.append(phone[i]).append(",");
				}
			}
			// Cuts the trailing comma from both joined strings.
			ContactNamePinyin item = new ContactNamePinyin(name.substring(0, name.length() - 1), pinyin.substring(0,
					pinyin.length() - 1));
			return item;
		} else if (phone.length == 1) {
			return contactPhone2Name.get(phone[0]);
		} else {
			return null;
		}
	}

	/**
	 * 获取号码或联系人的姓名
	 * 
	 * @return String
	 */
	public String getPhoneAndName(String phone) {
		// Falls back to the formatted number when the number is unknown or the contact's name is
		// empty.
		String number = SmsUtil.formatPhone(phone);
		ContactNamePinyin item = contactPhone2Name.get(number);
		if (item == null) {
			return number;
		} else {
			String name = item.getName();
			if (name == null || name.equals(""))
				return number;
			return name;
		}
	}

	public static void clear() {
		// Only drops the static reference; code that still holds the old instance keeps its loaded
		// data.
		self = null;
	}

	/**
	 * format SMS conversation line
	 * 
	 * @return the formatted conversation
	 */
	private SmsConversation formatSmsConversation(SmsConversation smsc) {
		// Any address holding several numbers always gets a non-null item from getNameByPhone, so
		// such a conversation is marked type 1 even when none of its numbers belongs to a contact.
		String phone = SmsUtil.formatAddress(smsc.getAddressIds(), smsc.getAddress(), smsc.getThreadId());
		ContactNamePinyin item = getNameByPhone(phone);
		if (item != null) {
			String name = item.getName();
			String pinyin = item.getPinyin();
			if (!TextUtils.isEmpty(pinyin)) { // 遍历排除汉字
				// Strips characters in the U+4E00–U+9FA5 range, so only non-CJK characters of the
				// sort key remain.
				pinyin = pinyin.replaceAll("[\u4E00-\u9FA5]", "");
			}
			smsc.setPinyin(pinyin);
			smsc.setName(name);
			smsc.setType(1);
		} else {
			// Unknown single numbers use the number as both name and pinyin and are marked type 0.
			smsc.setName(phone);
			smsc.setPinyin(phone);
			smsc.setType(0);
		}
		return smsc;
	}

	/**
	 * Verify message is notification or not
	 * 
	 * @return boolean
	 */
	private boolean isNotifySmsConversation(SmsConversation smsc) {

		// Type 1 is set by formatSmsConversation for numbers that resolve to a name; non-contacts
		// are notices unless isStranger accepts their number.
		if (smsc.getType() == 1) { // contact, not notification
			return false;
		} else {
			String phone = smsc.getAddress();
			return !isStranger(phone);
		}
	}

	private boolean isStranger(String phone) {
		// filtering
		phone = SmsUtil.formatPhone(phone);
		int len = phone.length();
		// Example: a five-digit service number returns false, so its conversation becomes a
		// notice.
		if (len < 11) {
			return false;
		} else if (len >= 16 && (phone.startsWith("125201") || phone.startsWith("12520070"))) {
			return true;
		} else if (len == 11
				&& (phone.startsWith("13") || phone.startsWith("14") || phone.startsWith("15") || phone
						.startsWith("17") || phone.startsWith("18"))) {
			return true;
		}
		return false;
	}

	public Map<String, List<SmsConversation>> sortAndCategorizeConversation(List<SmsConversation> list) {
		long begin = System.currentTimeMillis();
		LogUtil.d(TAG, "Begin to sortSMS");
		final Map<String, List<SmsConversation>> resultMap = new HashMap<String, List<SmsConversation>>();
		List<SmsConversation> contactList = new ArrayList<SmsConversation>();
		List<SmsConversation> tempList = new ArrayList<SmsConversation>();
		List<SmsConversation> notifyList = new ArrayList<SmsConversation>();
		List<SmsConversation> yellowList = new ArrayList<SmsConversation>();
		SmsConversation smsc = null;
		// Each item is changed in place by formatSmsConversation, so the caller's objects gain
		// their name, pinyin and type.
		for (SmsConversation item : list) {
			smsc = formatSmsConversation(item);
			if (isNotifySmsConversation(smsc)) {
				// Notices are split again into yellow-page numbers and the rest.
				if (PhoneUtil.isYellowPage(SmsUtil.formatPhone(smsc.getAddress()))) {
					yellowList.add(smsc);
				} else {
					notifyList.add(smsc);
				}
			} else {
				if (smsc.getType() != 1) {
					tempList.add(smsc);
				} else {
					contactList.add(smsc);
				}
			}
		}
		// Each bucket is sorted by SmsConversation's own ordering before the buckets are joined:
		// contacts before other numbers, yellow-page notices before the remaining notices.
		Collections.sort(contactList);
		Collections.sort(tempList);
		contactList.addAll(tempList);
		Collections.sort(notifyList);
		Collections.sort(yellowList);
		yellowList.addAll(notifyList);
		resultMap.put(SMS_NORMAL_LIST, contactList);
		resultMap.put(SMS_NOTIFY_LIST, yellowList);
		LogUtil.d(TAG, "Cost of sortSMSConversation:" + (System.currentTimeMillis() - begin));
		return resultMap;
	}

	public Set<SmsConversation> getSameConversation(String number) {
		if (TextUtils.isEmpty(number)) {
			return null;
		}
		// Formatted to match the keys that buildSamePhoneNumber wrote; returns null when that
		// number was never grouped.
		number = SmsUtil.formatPhone(number);
		return samePhoneNumMap.get(number);
	}
	
	public Map<String, Set<SmsConversation>> getSamePhoneNumMap() {
		return samePhoneNumMap;
	}
	
	/**
	 * 构建具有相同电话号码的联系人列表（不同的threadId）
	 */
	public List<SmsConversation> buildSamePhoneNumber(List<SmsConversation> list) {
		Map<String, Set<SmsConversation>> map = new HashMap<String, Set<SmsConversation>>();
		List<SmsConversation> displayList = new ArrayList<SmsConversation>();
		// An empty input resets the shared map, so earlier groups do not outlive an empty list.
		if (list.size() == 0) {
			samePhoneNumMap = new HashMap<String, Set<SmsConversation>>();
		} else {
			String number = null;
			for (SmsConversation item : list) {
				number = SmsUtil.formatPhone(item.getAddress());
				Set<SmsConversation> sc = map.get(number);
				if (sc == null) {
					sc = new HashSet<SmsConversation>();
				}
				sc.add(item);
				map.put(number, sc);
				// Example: A (number x, count 2) then B (number x, count 3) leave only A
				// displayed, with count 5, and map x to {A, B}. A's own count is changed in place.
				if (sc.size() > 1) {
					// merge the count into the conversation already displayed for this number
					for (SmsConversation ia : displayList) {
						String address = SmsUtil.formatPhone(ia.getAddress());
						if (address.equals(number)) {
							ia.setCount(ia.getCount() + item.getCount());
							break;
						}
					}
				} else {
					displayList.add(item);
				}
			}
			if (!map.isEmpty()) {
				samePhoneNumMap = map;
			}
		}
		return displayList;
	}

	/**
	 * During loading an instance gathers one raw contact's name, sort key and numbers; the
	 * per-number entries built from it carry only name and pinyin.
	 */
	public static class ContactNamePinyin {
		private String name;
		private String pinyin;
		private List<String> addresses;

		public ContactNamePinyin() {

		}

		public ContactNamePinyin(String name, String pinyin) {
			super();
			this.name = name;
			this.pinyin = pinyin;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPinyin() {
			return pinyin;
		}

		public void setPinyin(String pinyin) {
			this.pinyin = pinyin;
		}

		public List<String> getAddresses() {
			return addresses;
		}

		public void setAddresses(List<String> addresses) {
			this.addresses = addresses;
		}

		/**
		 * Appends without checking for duplicates, creating the list on first use.
		 */
		public void setAddress(String address) {
			if (addresses == null) {
				addresses = new ArrayList<String>();
			}
			addresses.add(address);
		}
	}

}
