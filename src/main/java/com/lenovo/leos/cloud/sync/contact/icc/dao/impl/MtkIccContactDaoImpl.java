/*
 * Reads SIM contacts from four fixed icc content URIs in a set order and merges them into one list
 * without duplicates. Rows from adn1 and pbr1 are tagged SIM card type 0, and rows from adn2 and
 * pbr2 are tagged 1.
 */
package com.lenovo.leos.cloud.sync.contact.icc.dao.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.contact.icc.dao.IccContactDao;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MtkIccContactDaoImpl extends IccContactDaoAdapter implements
		IccContactDao {
	private static final String ICC_URI_SIM1 = "content://icc/adn1";
	private static final String ICC_URI_USIM1 = "content://icc/adn2";
	private static final String ICC_URI_SIM2 = "content://icc/pbr1";
	private static final String ICC_URI_USIM2 = "content://icc/pbr2";
	private String[] projection = { "name", "number", "emails",
			"additionalNumber", "index" };

	public MtkIccContactDaoImpl(Context context) {
		super(context);
	}

	@Override
	public List<IccContact> queryAll() {
		List<IccContact> simContacts = new ArrayList<IccContact>();
		List<IccContact> list = null;
		// Order matters: add skips contacts already collected, so a contact returned by several
		// URIs keeps the tag of the first one queried. Both type-0 sources are read first, so they
		// win over type 1.
		list = super.query(ICC_URI_SIM1, projection);
		add(simContacts, list, 0);
		list = super.query(ICC_URI_SIM2, projection);
		add(simContacts, list, 0);
		list = super.query(ICC_URI_USIM1, projection);
		add(simContacts, list, 1);
		list = super.query(ICC_URI_USIM2, projection);
		add(simContacts, list, 1);
		
		return simContacts;
	}

	private void add(Collection<IccContact> container,
			Collection<IccContact> add2, int simlot) {
		for (IccContact contact : add2) {
			if (!container.contains(contact)) {
				contact.setSimCardType(simlot);
				container.add(contact);
			}
		}
	}
}
