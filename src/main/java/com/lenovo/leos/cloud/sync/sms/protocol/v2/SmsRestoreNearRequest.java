/*
 * Builds the JSON query for paging through recent cloud messages. buildNearSmsListReq sets limit
 * and offset, a keyword filter or else a sortby_important flag, and an optional stime–etime window
 * that ends now. It returns the JSON text and also keeps the object for toBytes to send as UTF-8.
 */
package com.lenovo.leos.cloud.sync.sms.protocol.v2;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsProtocol;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestoreNearRequest implements SmsProtocol {

	JSONObject requestBody = new JSONObject();

	public String buildNearSmsListReq(int limit, int offset, String keyword,
			Long timeSize) {

		// Building into a local object means the field is replaced only after every put succeeds.
		// If one put fails, the previous request stays in place.
		JSONObject requestBody = new JSONObject();
		try {
			if (!TextUtils.isEmpty(keyword)) {
				requestBody.put("keyword", keyword);
			} else if (timeSize!=null) {
				requestBody.put("sortby_important", "false");
			}

			requestBody.put("limit", limit);
			requestBody.put("offset", offset);
			if (timeSize != null && timeSize != 0) {
				long etime = System.currentTimeMillis();
				long stime = etime - timeSize;
				// Example: a timeSize larger than the current time in milliseconds gives a
				// negative start, which is clamped to 1.
				if (stime < 1) {
					stime = 1;
				}
				requestBody.put("stime", stime);
				requestBody.put("etime", etime);
			}

			this.requestBody = requestBody;
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
		return requestBody.toString();
	}

	@Override
	public byte[] toBytes() {
		String val = this.requestBody.toString();
		byte[] bytes;
		try {
			bytes = val.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = val.getBytes();
		}
		return bytes;
	}

}
