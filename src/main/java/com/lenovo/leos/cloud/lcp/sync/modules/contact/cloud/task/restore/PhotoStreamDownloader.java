/*
 * Restores contact photos from one POST whose response holds a JSON metadata block followed by the
 * raw photo bytes in the same stream. setRequestBody supplies the body, and executeHttpMaker posts
 * it to the restore URL. processResponse then splits the decoded stream: the retLength header says
 * how many leading bytes are JSON. Each array entry's sid and length go to visitPhoto together
 * with the shared stream.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoStreamDownloader extends PhotoStreamExecutor {
	
	private static final String TAG = "PhotoStreamDownloader";
	
	private String photoRestoreUrl=null;
	/**
	 * Stays null until setRequestBody is called.
	 */
	private byte[] requestBody=null;

	public PhotoStreamDownloader(Context context,String restoreUrl) {
		super(context);
		photoRestoreUrl=restoreUrl;
	}

	@Override
	protected String getBizUrl() {
		return photoRestoreUrl;
	}

	@Override
	protected HttpResponse executeHttpMaker(BizURIRoller roller)
			throws IOException {
		return httpMachine.post(roller, requestBody, null);
	}
	
	@Override
	protected void processResponse(HttpResponse response)
			throws IOException, BusinessException {
		InputStream inStream = null;
		
		try {
			 // 1,响应体随着Gzip而压缩
			 inStream = AndroidHttpClient.getUngzippedContent(response.getEntity());
			Header lenHeader=response.getFirstHeader("retLength");
			// Without a purely numeric retLength header, the body is ignored and no photo is
			// processed.
			if(lenHeader!=null&&!TextUtils.isEmpty(lenHeader.getValue())&&TextUtils.isDigitsOnly(lenHeader.getValue())){
				int retLength=Integer.parseInt(lenHeader.getValue());
				// For example, retLength 120 takes the first 120 bytes as the JSON array; the
				// photo data starts right after them.
				byte[] jsonb=IOUtil.readBytes(inStream, retLength);
				try {
					JSONArray jmetas=new JSONArray(new String(jsonb,"UTF-8"));
					// Entries are handled in array order on one forward-only stream, so their
					// order must match the order of the photo data that follows.
					for(int i=0;i<jmetas.length();i++){
						JSONObject meta=jmetas.optJSONObject(i);
						//处理照片
						processSinglePhoto(meta, inStream);
						
						// Cancellation is checked only after each photo, so the current photo is
						// finished first.
						if (isCanceled()) {
							throw new UserCancelException();
						}
					}
				} catch (JSONException e) {
					// Malformed JSON is logged and reported to the caller as an IOException.
					Log.d(TAG, "Unexcepted JSONException occurs",e);
					throw new IOException("Malformed photo metadata", e);
				}
			}
			
		} finally {
			// Closed on every path, including cancellation and JSON errors.
			IOUtil.close(inStream);
		}
	}

	private void processSinglePhoto(JSONObject meta,
			InputStream inStream) throws IOException {
		String sid=meta.optString("sid");
		int length=meta.optInt("length");
		visitPhoto(sid,inStream, length);
	}
	

	public String getPhotoRestoreUrl() {
		return photoRestoreUrl;
	}

	public void setPhotoRestoreUrl(String photoRestoreUrl) {
		this.photoRestoreUrl = photoRestoreUrl;
	}

	public void setRequestBody(ContactPhotoRestoreRequest request) {
		requestBody=request.toBytes();
	}
	
}
