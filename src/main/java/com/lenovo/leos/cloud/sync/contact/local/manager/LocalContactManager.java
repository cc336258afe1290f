/*
 * Declares a local contact catalogue: a load call plus getters for the device, first SIM, second
 * SIM, two named account types and other-account contact lists.
 */
package com.lenovo.leos.cloud.sync.contact.local.manager;

import com.lenovo.leos.cloud.sync.contact.local.manager.vo.LocalSimpleContact;

import java.util.List;

public interface LocalContactManager {
	
	public void initAllLocalContact();
	
	public List<LocalSimpleContact> getMobilePhoneContactList();
	
	public List<LocalSimpleContact> getSIMFirstContactList();
	
	public List<LocalSimpleContact> getSIMSecondContactList();
	
	public List<LocalSimpleContact> getWeiXinContactList();
	
	public List<LocalSimpleContact> getGoogleContactList();
	
	public List<LocalSimpleContact> getOthorContactList();
}
