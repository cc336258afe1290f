/*
 * Holds the server's reply to a profile create or update call: a numeric result, the assigned
 * record id and an error message, all read once from the JSON text.
 */
package com.lenovo.leos.cloud.lcp.file.impl.profiles;

import com.lenovo.leos.cloud.lcp.file.impl.FileResult;

import org.json.JSONException;
import org.json.JSONObject;

class UploadMetaInfoResult implements FileResult {
	private int result;
	private int data_id;
	private String errMsg;

	public UploadMetaInfoResult(int result, int data_id, String errMsg) {
		this.result = result;
		this.data_id = data_id;
		this.errMsg = errMsg;
	}

	public static UploadMetaInfoResult createFromJson(String responseString) throws JSONException {
		JSONObject object = new JSONObject(responseString);
		// optInt and optString do not throw for absent keys, so a missing result or data_id
		// becomes 0 and a missing error becomes an empty string; only unparseable text throws
		// JSONException.
		int result = object.optInt("result");
		int data_id = object.optInt("data_id");
		String errMsg = object.optString("error");
		return new UploadMetaInfoResult(result, data_id, errMsg);
	}

	@Override
	public int getResult() {
		return result;
	}

	public int getDataId() {
		return data_id;
	}

	public String getErrMsg() {
		return errMsg;
	}
}
