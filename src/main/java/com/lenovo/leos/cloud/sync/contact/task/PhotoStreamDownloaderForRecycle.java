/*
 * Downloads contact photos for a recycle-bin restore by posting a prepared request body to a batch
 * photo endpoint, parsing the JSON reply, and passing each photo's bytes to visitPhoto together
 * with its sid. The reply carries two lists. Entries under "nfs_pt" are fetched one at a time with
 * a GET on their path. Entries under "object_key" are then fetched together in one batch download
 * through the file API. Cancellation is checked between items, and it also reaches a running batch
 * through currentTaskId, which the progress listener sets when the batch starts and clears when it
 * finishes.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.entity.MetaInfo;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;
import com.lenovo.leos.cloud.lcp.file.impl.simple.LCPFileAPIImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream.PhotoStreamExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for photo stream downloading tasks.
 *
 */
public class PhotoStreamDownloaderForRecycle extends PhotoStreamExecutor {
	/**
	 * Serialized restore request that executeHttpMaker posts; it stays null until setRequestBody
	 * is called.
	 */
	private byte[] requestBody = null;
	/**
	 * Id of the running batch download, or 0 when none is running. The listener writes it and
	 * cancel reads it, possibly on different threads, which is why it is volatile.
	 */
	public volatile long currentTaskId;
	/**
	 * File API instance obtained under the "portrait" name; it runs the batch download and is also
	 * used to cancel it.
	 */
	private LCPFileAPIImpl<Entity<MetaInfo>> fileApi = LCPFileAPIImpl.getInstance("portrait");
	@Override
	protected HttpResponse executeHttpMaker(BizURIRoller uriroller) throws IOException{
		return httpMachine.post(uriroller, requestBody, null);
	}
	@Override
	protected void processResponse(HttpResponse response) throws IOException,
			BusinessException {
		// The response entity is ungzipped and read fully as text before it is parsed.
		String json = IOUtil.readText(AndroidHttpClient.getUngzippedContent(response.getEntity()));
		try {
			JSONObject result = new JSONObject(json);
			// optInt gives 0 when "result" is absent, so a reply without that field is handled as
			// a success.
			int resultCode = result.optInt("result");
			if (resultCode != 0) {
				// On a non-zero result, the whole reply text becomes the exception message.
				throw new BusinessException(json);
			} else {
				// NFS photos are handled first, so a cancel during that loop throws before any
				// batch download begins.
				processNfsPhoto(result);
				processPilotPhoto(result);
			}
		} catch (JSONException e) {
			// Malformed JSON is rethrown as a BusinessException, so callers see a single failure
			// type.
			throw new BusinessException(e);
		}
	
	}
	
    private void processPilotPhoto(JSONObject result) throws UserCancelException{
        // If "object_key" is absent or not an array, the method returns without downloading
        // anything.
        JSONArray pilotPhotos = result.optJSONArray("object_key");
        List<String> keys = new ArrayList<String>();
        final Map<String, String> key2Sid = new HashMap<String, String>();
        if(pilotPhotos == null) {
            return;
        }
    
        for(int i = 0; i < pilotPhotos.length(); i++) {
            JSONObject pilot = pilotPhotos.optJSONObject(i);
            String sid = pilot.optString("sid");
            String key = pilot.optString("key");
            // optString returns an empty string rather than null for a missing field, so such
            // entries are still queued; an empty sid is filtered out later in onVisit.
            if(key != null && sid != null) {
                keys.add(key);
                key2Sid.put(key, sid);
            }
            // Checked after each entry, so a cancel stops the work before the batch call is made.
            if(isCanceled()){
            	throw new UserCancelException();
            }
        }
        // One batch call covers every collected key. The listener records the batch task id so
        // that cancel() can stop it.
        fileApi.batchDownload(keys, new PhotoDownloadProgressListener(),
                new BatchResult.BatchDownloadVisitor(){

                    @Override
                    public void onVisit(String key, byte[] photoBytes) throws IOException,
                            BusinessException {
                        // The batch reports results by key, and this lookup maps each key back to
                        // its contact sid. Keys with an unknown or empty sid are dropped.
                        String sid = key2Sid.get(key);
                        if(!TextUtils.isEmpty(sid)) {
                            visitPhoto(sid, photoBytes);
                        }
                    }
            
        });
    }
	
	private void processNfsPhoto(JSONObject result) throws IOException, BusinessException{
		JSONArray nfsPhotos = result.optJSONArray("nfs_pt");
		if(nfsPhotos != null) {
			for(int i = 0; i < nfsPhotos.length(); i++) {			    
                // Each photo is fetched synchronously and handed over before the cancel check
                // runs.
                processNfsSinglePhoto(nfsPhotos.optJSONObject(i));
                if(isCanceled()){
                	throw new UserCancelException();
                }
			}
		}
	}
	
	private void processNfsSinglePhoto(JSONObject nfsPhoto) throws IOException,
			BusinessException {
		String sid = nfsPhoto.optString("sid");
		String path = nfsPhoto.optString("path");
		BizURIRoller uriroller = new BizURIRoller(
				new String[] { "" }, path);
		// Blocking GET that returns the raw photo bytes, which go straight to visitPhoto under
		// this entry's sid.
		byte[] ret = httpMachine.getForBytes(uriroller);
		visitPhoto(sid, ret);
	}
    public void setRequestBody(ContactPhotoRestoreRequest request){
    	// The request is serialized once here, and every call to executeHttpMaker posts the same
    	// bytes.
    	this.requestBody = request.toBytes();
    }
    
    @Override
    public void cancel(){
    	super.cancel();
    	// An id of 0 means no batch is running, so only the base cancel applies. Otherwise the
    	// running batch is also cancelled through the file API.
    	if(currentTaskId > 0){
    		fileApi.cancel(currentTaskId);
    	}
    }
    
	private class PhotoDownloadProgressListener implements ProgressListener{

		@Override
		public void onStart(Bundle data) {
			// Handles a cancel that arrived before the task id was known: if the executor is
			// already cancelled, the batch is stopped as soon as it starts.
			currentTaskId = data.getLong("taskId");
			if(isCanceled()){
				fileApi.cancel(currentTaskId);
			}
		}

		@Override
		public void onProgress(long current, long total, Bundle data) {
			
		}

		@Override
		public void onFinish(Bundle data) {
			// Reset so that a later cancel does not target a batch that has already finished.
			currentTaskId = 0L;
		}


		@Override
		public void onSubProgress(long current, long total, Bundle data) {
			
		}
		
	}
    @Override
    protected String getBizUrl() {
        return "v5/batch/photorevert.action";
    }
}
