/*
 * Exposes a clear-up call whose declared result is a string-keyed map; its body returns null.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.clearup;

import java.util.Map;

public class ContactDeepClearupService {
	
	public Map<String, Object> deepClearupData() {
		return null;
	}
}
