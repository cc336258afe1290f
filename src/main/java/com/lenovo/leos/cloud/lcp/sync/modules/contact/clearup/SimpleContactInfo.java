/*
 * Mutable holder for one contact's id, name and phone numbers.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.clearup;

import java.util.ArrayList;
import java.util.List;

public class SimpleContactInfo {
	public Integer cid;
	public String name;
	/**
	 * Starts as an empty list, so callers can append numbers without creating one first.
	 */
	public List<String> phoneNumber = new ArrayList<String>();
}
