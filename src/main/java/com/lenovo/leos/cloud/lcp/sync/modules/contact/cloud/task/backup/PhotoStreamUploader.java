/*
 * Collects contact photos as queued items and uploads them in one multipart POST to the backup URL
 * given at construction. Callers add items with addMimeItem. When the inherited executor runs
 * executeHttpMaker, each queued item becomes one part named by its contact sid, and the queue is
 * emptied.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;

public class PhotoStreamUploader extends PhotoStreamExecutor {

	private String contactPhotoBackupUrl = null;

	private List<MimeItem> uploadItems = new ArrayList<MimeItem>();

	public PhotoStreamUploader(Context context, String backupUrl) {
		super(context);
		contactPhotoBackupUrl = backupUrl;
	}

	@Override
	protected String getBizUrl() {
		return contactPhotoBackupUrl;
	}

	@Override
	protected HttpResponse executeHttpMaker(BizURIRoller roller)
			throws IOException {

		// With nothing queued, no request is built and null is returned.
		if (uploadItems.size() == 0) {
			return null;
		}
		MultipartEntity outputBody = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		InputStreamBody inputPart = null;

		synchronized (uploadItems) {
			for (MimeItem item : uploadItems) {
				// Each stream is wrapped so its length is known up front; the sid serves as both
				// the part name and the file name.
				inputPart = new ByteInputStreamBody(item.inputStream,
						item.contactSid);
				outputBody.addPart(item.contactSid, inputPart);
			}
			// Cleared before the post, so items sent in a failed request are not kept for a retry.
			uploadItems.clear();
		}

		return httpMachine.post(roller, outputBody);
	}

	public void addMimeItem(MimeItem item) {
		uploadItems.add(item);
	}

	public void addMimeItem(String contactSid, InputStream inputStream) {
		MimeItem item = new MimeItem(contactSid, inputStream);
		uploadItems.add(item);
	}

	public static class MimeItem {
		public String contactSid = null;
		public InputStream inputStream = null;

		public MimeItem(String contactSid, InputStream inputStream) {
			this.contactSid = contactSid;
			this.inputStream = inputStream;
		}
	}


}
