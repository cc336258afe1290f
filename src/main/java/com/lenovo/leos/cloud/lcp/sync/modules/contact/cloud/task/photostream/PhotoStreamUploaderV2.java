/*
 * Queues contact photo streams and uploads them in one multipart POST. Callers add MimeItems
 * through addMimeItem. executeHttpMaker then copies each item's stream into a cache temp file and
 * adds one part per readable item, named by buildPartName. It posts the parts with httpMachine and
 * empties the queue. The temp files are deleted in a finally block. processResponse only releases
 * the response.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.ByteInputStreamBody;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class PhotoStreamUploaderV2 extends PhotoStreamExecutor {

	private static final String TAG = "PhotoStreamUploaderV2";

	/**
	 * One queued photo: the contact sid and photo stream, plus an optional adler value that
	 * changes the part name.
	 */
	public static class MimeItem{
		public String contactSid = null;
		public InputStream inputStream = null;
		public String adler = null;
		
		public MimeItem(String contactSid,InputStream inputStream){
			this.contactSid = contactSid;
			this.inputStream = inputStream;
		}
		public MimeItem(String contactSid,String adler,InputStream inputStream){
			this.contactSid = contactSid;
			this.inputStream = inputStream;
			this.adler = adler;
		}
		
	}
	private String contactPhotoBackupUrl = null;
	/**
	 * Shared queue, drained and cleared by executeHttpMaker while holding this list's monitor.
	 */
	private List<MimeItem> uploadItems = new ArrayList<MimeItem>();

	public PhotoStreamUploaderV2(String contactPhotoBackupUrl) {
		this.contactPhotoBackupUrl = contactPhotoBackupUrl;
	}

	@Override
	protected String getBizUrl() {
		return this.contactPhotoBackupUrl;
	}

	@Override
	protected HttpResponse executeHttpMaker(BizURIRoller roller) throws IOException {
		
		// An empty queue yields a null response and no request at all.
		if(uploadItems.size() == 0){
			return null;
		}
		// Counts parts actually added, so a batch where every item failed or was empty is never
		// posted.
		int c = 0;
		List<File> phoneFileList = new ArrayList<File>();
		try {
			Random random = new Random(System.currentTimeMillis());
			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			synchronized (uploadItems) {
				for (MimeItem item : uploadItems) {
					
					InputStream photoInputStream = item.inputStream;
					try {
						// The name joins the stream's toString with a random int; the loop keeps
						// appending random digits until the path is unused.
						File phototempFile = new File(ContextUtil.getContext().getCacheDir() + "/" + photoInputStream + random.nextInt());
						while(phototempFile.exists()){
							phototempFile = new File(phototempFile.getAbsolutePath()+random.nextInt());
						}
						// If the temp file cannot be created, the original stream is used directly
						// as the part body.
						if(phototempFile.createNewFile()){
							phoneFileList.add(phototempFile);
							IOUtil.fromTo(photoInputStream, new FileOutputStream(phototempFile));
							// An empty or missing copy drops the item: continue skips the part and
							// the count.
							if (!phototempFile.exists() || phototempFile.length() <= 0) {
								LogUtil.i(TAG, "PhotoStreamUploaderV2 exception, "+"IOUtil.fromTo(photoInputStream, new FileOutputStream(phototempFile))");
								continue;	
							}else{
								photoInputStream = new FileInputStream(phototempFile);
							}
						}else{
							LogUtil.i(TAG, "PhotoStreamUploaderV2 "+"phototempFile.createNewFile failed");
						}
						// The same name serves as both the body name and the form field name.
						ByteInputStreamBody multipart = new ByteInputStreamBody(
								photoInputStream, buildPartName(item));
						multipartEntity.addPart(buildPartName(item),
								multipart );
						c++;
					} catch (IOException e) {
						LogUtil.e(e);
						LogUtil.d(TAG, "PhotoStreamUploaderV2 " + "phototempFile." + e.getMessage());
					}
				}
				// The queue is emptied even for items that were skipped or failed, so they are not
				// retried.
				uploadItems.clear();
			}
			if (c > 0) {
				HttpResponse response = httpMachine.post(roller, multipartEntity);
				return response;
			} else {
				LogUtil.i(TAG, "PhotoStreamUploaderV2 executeHttpMaker have no multipart");
				return null;
			}
		} finally {
			// Temp files are removed whether the post succeeds, returns null or throws.
			cleanTempFile(phoneFileList);
		}
	}

	private void cleanTempFile(List<File> phoneFileList) {
		for (File file : phoneFileList) {
			if(file != null){
				if(file.exists()){
					file.delete();
				}
			}
		}
	}

	/**
	 * With sid "12" and no adler the name is "12"; with adler "ab" it becomes "SID:12;ADLER:ab".
	 */
	private String buildPartName(MimeItem item) {
		
		if (TextUtils.isEmpty(item.adler)) {
			return item.contactSid;
		}else{
			return "SID:" + item.contactSid + ";ADLER:" + item.adler;
		}
	}

	@Override
	protected void processResponse(HttpResponse response) throws IOException {
		// Only releases the response; an IOException from recycling is swallowed.
		try {
			HttpRequestMachine.recycleHttpResponse(response);
		} catch (IOException e) {
		}
	}

	public void addMimeItem(MimeItem item) {
		this.uploadItems.add(item);
	}

	public void addMimeItem(String contactSid, InputStream inputStream) {
		MimeItem item = new MimeItem(contactSid, inputStream);
		this.uploadItems.add(item);
	}
	
	public void addMimeItem(String contactSid, String adler, InputStream inputStream) {
		MimeItem item = new MimeItem(contactSid,adler, inputStream);
		this.uploadItems.add(item);
	}

	public int getMimeItemCount() {
		return this.uploadItems.size();
	}

	public List<MimeItem> getUploadItems() {
		return uploadItems;
	}

	/**
	 * Replaces the queue object, which is also the lock used in executeHttpMaker.
	 */
	public void setUploadItems(List<MimeItem> uploadItems) {
		this.uploadItems = uploadItems;
	}
}
