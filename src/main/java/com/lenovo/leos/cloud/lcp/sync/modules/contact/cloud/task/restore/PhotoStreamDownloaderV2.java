/*
 * Restores contact photos in two steps: one POST to a fixed relative action returns a JSON list,
 * then each photo is downloaded by its own GET. The response is read whole as text. A non-zero
 * result aborts; otherwise each entry in the pt array gives a sid and a path, and the fetched
 * bytes go to visitPhoto.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class PhotoStreamDownloaderV2 extends PhotoStreamExecutor {
	
	/**
	 * Filled by setRequestBody; null until then.
	 */
	private byte[] requestBody=null;

	public PhotoStreamDownloaderV2(Context context) {
		super(context);
	}

	@Override
	protected String getBizUrl() {
		return "v5/photorevert.action";
	}

	@Override
	protected HttpResponse executeHttpMaker(BizURIRoller roller)
			throws IOException {
		return httpMachine.post(roller, requestBody, null);
	}
	
	@Override
	protected void processResponse(HttpResponse response)
			throws IOException, BusinessException {
		InputStream is=AndroidHttpClient.getUngzippedContent(response.getEntity());
		String respStr=IOUtil.readText(is);
		try {
			JSONObject jsonObj=new JSONObject(respStr);
			int result=jsonObj.optInt("result");
			// optInt yields 0 when result is absent, so a reply without it is treated as success.
			if(result!=0){
				throw new ServerRuntimeException();
			}
			JSONArray ptArray=jsonObj.optJSONArray("pt");
			// A missing pt array means there are no photos, and processing ends normally.
			if(ptArray!=null){
				for(int i=0;i<ptArray.length();i++){
					JSONObject info=ptArray.optJSONObject(i);
					processSinglePhoto(info);
					// Checked after each download, so a cancel stops before the next GET is made.
					if (isCanceled()) {
						throw new UserCancelException();
					}
				}
			}
		} catch (JSONException e) {
			// As in the stream-based downloader, a JSON error is passed to the caller.
			throw new BusinessException(e);
		}
	}
	
	private void processSinglePhoto(JSONObject meta) throws IOException{
		String sid=meta.optString("sid");
		String path=meta.optString("path");
		// The roller is built from a one-element array holding an empty string, plus the path
		// taken from the metadata.
		BizURIRoller roller=new BizURIRoller(new String[]{""},path);
		byte[] photoBytes = httpMachine.getForBytes(roller);
		visitPhoto(sid, photoBytes);
	}
	

	public void setRequestBody(ContactPhotoRestoreRequest request) {
		requestBody=request.toBytes();
	}
	
}
