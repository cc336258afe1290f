/*
 * Reads a delete reply's count: 0 when the key is missing, -1 without root.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

public class AppDeleteResponse extends AbsResultJson {
	
	public AppDeleteResponse(String jsonText) {
		super(jsonText);
	}
	
	public int getCount() {
		return root == null ? -1 : root.optInt("count");
	}

}
