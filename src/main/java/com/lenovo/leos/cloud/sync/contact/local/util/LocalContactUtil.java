/*
 * Converts a list of LocalSimpleContact entries into IccContact objects, one per entry and in the
 * same order. Each copy carries the display name, the emails, the index and at most the first two
 * phone numbers.
 */
package com.lenovo.leos.cloud.sync.contact.local.util;

import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.contact.local.manager.vo.LocalSimpleContact;

import java.util.ArrayList;
import java.util.List;

public final class LocalContactUtil {

	private LocalContactUtil() {
		
	}

	/**
	 * Returns null for a null list and an empty list for an empty one. Numbers after the second
	 * are dropped, and a contact with no numbers leaves both number fields unset.
	 */
	public static List<IccContact> conversion(List<LocalSimpleContact> localContactList) {
		if(localContactList == null) {
			return null;
		}
		
		List<IccContact> iccContactList = new ArrayList<IccContact>();
		
		for (LocalSimpleContact localContact : localContactList) {
			IccContact iccContact = new IccContact();
			iccContact.setName(localContact.getDisplayName());
			iccContact.setEmails(localContact.getEmails());
			iccContact.setIndex(localContact.getIndex());
			List<String> numberList = localContact.getPhoneNum();
			if(numberList != null && numberList.size() >= 1) {
				iccContact.setNumber(numberList.get(0));
			}
			if(numberList != null && numberList.size() >= 2) {
				iccContact.setNumber2(numberList.get(1));
			}
			iccContactList.add(iccContact);
		}
		return iccContactList;
	}

}
