/*
 * Base for the SIM contact readers: query parses a content URI string, walks every row of the
 * returned cursor and maps each row through cursorToIccContact into a list. Subclasses call query
 * once per URI and merge the lists themselves. Exceptions are logged rather than thrown, so
 * callers get whatever rows were read before a failure.
 */
package com.lenovo.leos.cloud.sync.contact.icc.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;

import java.util.ArrayList;
import java.util.List;

public abstract class IccContactDaoAdapter {
	protected Context mContext = null;

	public IccContactDaoAdapter(Context mContext) {
		super();
		this.mContext = mContext;
	}

	/**
	 * Returns an empty list, not null, when the provider gives no cursor or throws. The cursor is
	 * closed in finally on every path, including a failure part-way through the rows.
	 */
	protected List<IccContact> query(String url, String[] projection) {
		List<IccContact> iccList = new ArrayList<IccContact>();
		Uri contentUri = Uri.parse(url);
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(contentUri, null,
					null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					IccContact iccContact = this.cursorToIccContact(cursor);
					iccList.add(iccContact);
					LogUtil.d("31", ">>>>>>phone number, "
							+ iccContact.toString());
				}
			} else {
				LogUtil.d("uri:" + contentUri + ", query is null");
			}
		} catch (Exception e) {
			LogUtil.d("icc query url:" + url + ", exception:" + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return iccList;
	}

	/**
	 * Each column is looked up by name and set only when present, so providers with different
	 * column sets can all be mapped; absent columns leave that field untouched. A failure mid-row
	 * is logged and the partly filled contact is still returned.
	 */
	protected IccContact cursorToIccContact(Cursor cursor) {
		IccContact contact = new IccContact();
		try {
			int index = cursor.getColumnIndex("name");
			if (index >= 0) {
				String name = cursor.getString(index);
				contact.setName(name);
			}
			index = cursor.getColumnIndex("number");
			if (index >= 0) {
				String number = cursor.getString(index);
				contact.setNumber(number);
			}
			index = cursor.getColumnIndex("emails");
			if (index >= 0) {
				String emails = cursor.getString(index);
				contact.setEmails(emails);
			}
			index = cursor.getColumnIndex("additionalNumber");
			if (index >= 0) {
				String number2 = cursor.getString(index);
				contact.setNumber2(number2);
			}
			// A present "anrs" column, or failing that "anr", overwrites the number2 just set from
			// "additionalNumber".
			index = cursor.getColumnIndex("anrs");
			if (index >= 0) {
				String anrs = cursor.getString(index);
				contact.setNumber2(anrs);
			} else {
				index = cursor.getColumnIndex("anr");
				if (index >= 0) {
					String anrs = cursor.getString(index);
					contact.setNumber2(anrs);
				}
			}
			index = cursor.getColumnIndex("index");
			if (index >= 0) {
				contact.setIndex(cursor.getInt(index));
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return contact;
	}
}
