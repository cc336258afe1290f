package com.lenovo.leos.cloud.sync.contact.icc.service;

import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;

import java.util.List;

/** Reads the contacts stored on the SIM card(s). */
public interface IccContactsService {

	List<IccContact> queryAllIccContacts();
}
