/*
 * Builds an in-memory cache from formatted phone number to contact name by querying the contacts
 * data table. setContactByPhoneNumSet clears the cache and fills it through
 * getRawContactListByPhoneNos, which calls getExtendRawContactInfo for each matching phone row to
 * read that contact's name row. getContactNameByAddress only reads the map, so it must be called
 * after a fill.
 */
package com.lenovo.leos.cloud.sync.mms.util;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.sync.contact.dao.impl.RawConatactDaoImpl;
import com.lenovo.leos.cloud.sync.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.sms.util.SmsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContactNameFactory {

	/**
	 * Process-wide instance; the first Context passed to getInstance is kept and later ones are
	 * ignored.
	 */
	private static ContactNameFactory factory;
	private Context context;
	private Map<String, String> allContactname;

	private ContactNameFactory(Context context) {
		this.context = context;
		allContactname = new HashMap<String, String>();

	}

	public void setContactByPhoneNumSet(Set<String> phoneNumSet) {
		allContactname.clear();
		System.currentTimeMillis();
		StringBuffer phoneNos = new StringBuffer();
		StringBuffer otherPhoneNos = new StringBuffer();
		// Example: for the numbers 123 and 456, phoneNos becomes '123','456' and otherPhoneNos
		// '+86123','+86456' once the trailing comma is cut below.
		for (String phoneAddress : phoneNumSet) {
			phoneNos.append("'").append(phoneAddress).append("'").append(",");
			otherPhoneNos.append("'").append("+86").append(phoneAddress).append("'").append(",");
		}
		// An empty set skips the query entirely and leaves the cache empty.
		if (phoneNos.length() != 0) {
			phoneNos.delete(phoneNos.length() - 1, phoneNos.length());
			otherPhoneNos.delete(otherPhoneNos.length() - 1, otherPhoneNos.length());
			getRawContactListByPhoneNos(phoneNos, otherPhoneNos);
		}
	}

	public String getContactNameByAddress(String address) {
		return allContactname.get(SmsUtil.formatPhone(address));
	}

	public static ContactNameFactory getInstance(Context context) {
		if (factory == null) {
			factory = new ContactNameFactory(context);
		}

		return factory;
	}

	public List<RawContact> getRawContactListByPhoneNos(StringBuffer phoneNos, StringBuffer otherPhoneNos) {
		String selection = "mimetype" + " = ? and (" + "data1" + " in ( " + phoneNos + ") " + " or "
				+ "data4" + " in ( " + otherPhoneNos + ") " + " or " + "data4" + " in ( " + phoneNos.reverse() + ") )";
		Cursor cur =
				context.getContentResolver().query(RawConatactDaoImpl.CONTENT_URI_RAWCONTACT_DATA, RawConatactDaoImpl.CONTACT_DATA_FIELDS, selection, new String[] { "vnd.android.cursor.item/phone_v2" },
						null);
		List<RawContact> rawContacts = new ArrayList<RawContact>();
		if (null != cur) {
			while (cur.moveToNext()) {
				// Column 2 is read as the raw contact ID and column 3 as the phone number, by
				// position in CONTACT_DATA_FIELDS.
				int raw_contact_id = cur.getInt(2);
				String data1 = cur.getString(3);

				// fills the name cache as a side effect
				getExtendRawContactInfo(raw_contact_id, data1);
			}
			cur.close();
		}

		return rawContacts;
	}

	private RawContact getExtendRawContactInfo(int raw_contact_id, String phoneNo) {

		Cursor cur =
				context.getContentResolver().query(RawConatactDaoImpl.CONTENT_URI_RAWCONTACT_DATA, RawConatactDaoImpl.CONTACT_DATA_FIELDS, "raw_contact_id" + " = ? and " + "mimetype"
						+ " = ? ", new String[] { String.valueOf(raw_contact_id), "vnd.android.cursor.item/name" }, null);
		if (null != cur) {
			if (cur.moveToFirst()) {
				String data1 = cur.getString(3);
				// Keyed by the formatted number, the same form getContactNameByAddress looks up; a
				// later match for the same number overwrites an earlier name.
				allContactname.put(SmsUtil.formatPhone(phoneNo), data1); // 第二个为联系人名称
			}

			cur.close();
		}
		return null;
	}

}
