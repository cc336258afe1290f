package com.lenovo.leos.cloud.sync.contact.icc.task;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.contact.icc.service.IccContactsServiceImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Tells whether the SIM holds contacts the phone does not have yet, so the SIM import is offered:
 * a SIM contact is missing when one of its numbers is not among the phone's numbers, or, having
 * no number, when its name is not among the phone's contact names. Runs on the caller's thread;
 * it declares the JSONException and UserCancelException its callers handle.
 */
public class IccContactCheckTask {

	private final Context context;

	public IccContactCheckTask(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public boolean checkSimContactNeedImport() throws JSONException, UserCancelException {
		List<IccContact> simContacts = new IccContactsServiceImpl(context).queryAllIccContacts();
		if (simContacts == null || simContacts.isEmpty()) {
			return false;
		}
		Set<String> phoneNumbers = readColumn(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				ContactsContract.CommonDataKinds.Phone.NUMBER, true);
		Set<String> phoneNames = null;
		for (IccContact sim : simContacts) {
			String number = normalize(sim.getNumber());
			String number2 = normalize(sim.getNumber2());
			if (number.length() > 0 || number2.length() > 0) {
				if ((number.length() > 0 && !phoneNumbers.contains(number))
						|| (number2.length() > 0 && !phoneNumbers.contains(number2))) {
					return true;
				}
			} else if (!TextUtils.isEmpty(sim.getName())) {
				if (phoneNames == null) {
					phoneNames = readColumn(ContactsContract.Contacts.CONTENT_URI,
							ContactsContract.Contacts.DISPLAY_NAME, false);
				}
				if (!phoneNames.contains(sim.getName().trim())) {
					return true;
				}
			}
		}
		return false;
	}

	private Set<String> readColumn(android.net.Uri uri, String column, boolean asNumber) {
		Set<String> values = new HashSet<String>();
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(uri, new String[] { column }, null, null, null);
		if (cursor == null) {
			return values;
		}
		try {
			while (cursor.moveToNext()) {
					String value = cursor.getString(0);
				if (value != null) {
					values.add(asNumber ? normalize(value) : value.trim());
				}
			}
		} finally {
			cursor.close();
		}
		return values;
	}

	/** Digits (and a leading +) only, so "138 0000-1111" and "13800001111" are one number. */
	private static String normalize(String number) {
		if (number == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
