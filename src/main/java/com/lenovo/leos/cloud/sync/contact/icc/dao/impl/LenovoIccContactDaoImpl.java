/*
 * Reads SIM contacts from up to two caller-supplied content URIs, tagging rows from the first with
 * SIM card type 0 and rows from the second with 1. The rows are merged into one list, and a
 * contact already present by IccContact equality is skipped, so a duplicate keeps the first slot's
 * tag.
 */
package com.lenovo.leos.cloud.sync.contact.icc.dao.impl;

import android.content.Context;
import android.net.Uri;

import com.lenovo.leos.cloud.sync.contact.icc.dao.IccContactDao;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LenovoIccContactDaoImpl extends IccContactDaoAdapter implements
		IccContactDao {
	private Uri simUri1;
	private Uri simUri2;

	public LenovoIccContactDaoImpl(Context context, Uri simUri1, Uri simUri2) {
		super(context);
		this.simUri1 = simUri1;
		this.simUri2 = simUri2;
	}

	@Override
	public List<IccContact> queryAll() {
		List<IccContact> simContacts = new ArrayList<IccContact>();
		List<IccContact> list = null;
		// A null URI skips that slot, so a caller with one slot can pass null for the second.
		if (simUri1 != null) {
			list = super.query(simUri1.toString(), null);
			add(simContacts, list, 0);
		}
		if (simUri2 != null) {
			list = super.query(simUri2.toString(), null);
			add(simContacts, list, 1);
		}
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
