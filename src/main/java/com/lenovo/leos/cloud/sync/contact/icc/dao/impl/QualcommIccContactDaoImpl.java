/*
 * Reads SIM contacts from two fixed iccmsim content URIs, tags the first URI's rows with SIM card
 * type 0 and the second's with 1, and merges them while skipping contacts already collected.
 */
package com.lenovo.leos.cloud.sync.contact.icc.dao.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.contact.icc.dao.IccContactDao;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QualcommIccContactDaoImpl extends IccContactDaoAdapter implements
		IccContactDao {
	private static final String ICC_URI_SIM1 = "content://iccmsim/adn";
	private static final String ICC_URI_SIM2 = "content://iccmsim/adn_sub2";
	private String[] projection = { "name", "number", "emails", "arns" };

	public QualcommIccContactDaoImpl(Context context) {
		super(context);
	}

	@Override
	public List<IccContact> queryAll() {
		List<IccContact> simContacts = new ArrayList<IccContact>();
		List<IccContact> list = super.query(ICC_URI_SIM1, projection);
		add(simContacts, list, 0);
		list = super.query(ICC_URI_SIM2, projection);
		add(simContacts, list, 1);
		return simContacts;
	}

	/**
	 * Only contacts not yet in container are tagged and added, so a contact also found under the
	 * second URI keeps type 0.
	 */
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
