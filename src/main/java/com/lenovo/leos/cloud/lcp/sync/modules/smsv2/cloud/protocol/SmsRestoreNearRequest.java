/*
 * Wraps a JSON string supplied by the caller as the body of a restore request and serializes it as
 * UTF-8.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestoreNearRequest implements SmsProtocol {

	private JSONObject requestBody;
	
	public SmsRestoreNearRequest(String jasonb) {
		requestBody = new JSONObject();
		try {
			// Malformed input fails with IllegalStateException.
			requestBody = new JSONObject(jasonb);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}		
	}
	
	/**
	 * This returns the live body, so changes made through it appear in toBytes.
	 */
	public JSONObject getRequestBody(){
		return requestBody;		
	}
	
	@Override
	public byte[] toBytes() {
		String data = requestBody.toString();
		try {
			return data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);
		}
	}
}
