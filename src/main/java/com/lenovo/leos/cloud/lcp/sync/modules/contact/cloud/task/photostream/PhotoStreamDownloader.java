/*
 * Downloads contact photos as one stream: it POSTs a serialized restore request to a configured
 * URL, then reads the response body as a JSON index followed by concatenated image bytes. The base
 * executor builds the URI, calls executeHttpMaker and, on a 200 status, hands the response to
 * processResponse here. Each index entry's sid and length tell visitPhoto which photo the next
 * bytes belong to and how many to consume. setRequestBody must be called before execute so the
 * POST carries the request.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactPhotoRestoreRequest;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoStreamDownloader extends PhotoStreamExecutor {
	private String photoRestoreUrl = null;
	private byte[] requestBody = null;

	public PhotoStreamDownloader(String photoRestoreUrl) {
		this.photoRestoreUrl = photoRestoreUrl;
	}

	@Override
	protected String getBizUrl() {
		return photoRestoreUrl;
	}

	@Override
	protected HttpResponse executeHttpMaker(BizURIRoller bizUri) throws IOException {
		String hs = null;
		return httpMachine.post(bizUri, requestBody, hs);
	}

	@Override
	protected void processResponse(HttpResponse response) throws IOException, BusinessException {
		InputStream is = null;
		try {
			is = AndroidHttpClient.getUngzippedContent(response.getEntity());

			// The retLength header gives the byte length of the leading JSON index; if it is
			// absent, empty or not all digits, nothing is read and no photo is visited.
			Header sidHeader = response.getFirstHeader("retLength");
			if (sidHeader != null && !TextUtils.isEmpty(sidHeader.getValue())
					&& TextUtils.isDigitsOnly(sidHeader.getValue())) {
				
				// Reads exactly that many bytes, leaving the stream at the first photo's data; for
				// example, retLength 120 consumes 120 bytes of index, and the following bytes
				// belong to entry 0.
				byte[] jsonByte = IOUtil.readBytes(is, Integer.parseInt(sidHeader.getValue()), false);
				JSONArray jsArr = new JSONArray(new String(jsonByte, "UTF-8"));
				// Entries must be handled in order because each one consumes its length from the
				// shared stream; a cancel stops between photos, never mid-photo.
				for (int i = 0; i < jsArr.length(); i++) {
					processSinglePhoto(jsArr.optJSONObject(i), is);
					if (isCanceled()) {
						break;
					}
				}
			}
		} catch (JSONException e) {
			// Malformed index JSON surfaces as BusinessException, which the base execute lets
			// propagate to the caller.
			throw new BusinessException(e);
		} finally {
			IOUtil.close(is);
		}

	}

	/**
	 * The opt getters give an empty sid and a length of 0 for missing fields, so such an entry
	 * reads zero bytes from the stream.
	 */
	private void processSinglePhoto(JSONObject singleInfo, InputStream is) throws IOException {
		String sid = singleInfo.optString("sid");
		int length = singleInfo.optInt("length");
		visitPhoto(sid, is, length);
	}

	public String getPhotoRestoreUrl() {
		return photoRestoreUrl;
	}

	public void setPhotoRestoreUrl(String photoRestoreUrl) {
		this.photoRestoreUrl = photoRestoreUrl;
	}

	/**
	 * Stores the request's byte form, which executeHttpMaker posts as the body.
	 */
	public void setRequestBody(ContactPhotoRestoreRequest requestBody) {
		this.requestBody = requestBody.toBytes();
	}

}
