/*
 * Wraps a server's JSON reply in a JSONObject, reads its shared result code and error text, and
 * turns it back into UTF-8 bytes. Text that does not parse makes the constructor throw
 * IllegalStateException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AbsResultJson implements AppProtocol {
	protected JSONObject root = null;

	public AbsResultJson(String s) {
		try {
			root = new JSONObject(s);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}

	public int getResult() {
		if (root == null || (!root.has(KEY_RESULT))) {
			// A missing key gives -1, so it is not mistaken for optInt's default 0, which is the
			// success value.
			return -1;
		}
		return root.optInt(KEY_RESULT);
	}

	public String getError() {
		if (root == null) {
			return null;
		}
		return root.optString(KEY_ERROR);
	}

	@Override
	public byte[] toBytes() {
		String content = this.root.toString();
		try {
			return content.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);
		}
	}

}
