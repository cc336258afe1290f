/*
 * Reads the v4 reply form, where a true "result" flag means success and errors come from errcode
 * and errmsg.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

import org.json.JSONObject;

/**
 * v4 中 result 用 errcode
 */
public class AbsResultJsonV4 extends AbsResultJson {

	public AbsResultJsonV4(String jsonText) {
		super(jsonText);
	}

	public int getResult() {
		int result = 0;
		if (root != null) {
			// E.g. {"result":true} gives 0, {"result":false,"errcode":5} gives 5, and no flag with
			// no errcode gives -1.
			if (!root.optBoolean("result", false)) {
				result = root.optInt("errcode", -1);
			}
		} else {
			result = -1;
		}
		return result;
	}

	public String getError() {
		if (root == null) {
			return null;
		}
		return root.optString("errmsg");
	}

}
