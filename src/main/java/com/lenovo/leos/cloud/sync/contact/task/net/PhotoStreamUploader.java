/*
 * Uploads contact photos as one multipart POST. Callers queue MimeItems of contact sid and photo
 * stream, and execute sends every queued item as a part named by its sid, then empties the queue.
 * Each part is a ByteInputStreamBody, so its stream is buffered in memory once the part's length
 * is requested. When nothing is queued, no request is made and no processing runs.
 */
package com.lenovo.leos.cloud.sync.contact.task.net;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;

public class PhotoStreamUploader extends NetTaskExecutor {

    private String contactPhotoBackupUrl = null;
    /**
     * Queue of parts for the next upload, drained by executeHttpMaker.
     */
    private List<MimeItem> uploadItems = new ArrayList<MimeItem>();

    public PhotoStreamUploader(Context context, String uploadUrl) {
        super(context);
        this.contactPhotoBackupUrl = uploadUrl;
    }

    @Override
    protected String getBizUrl() {
        return contactPhotoBackupUrl;
    }

    @Override
    protected HttpResponse executeHttpMaker(HttpURIMaker maker) throws Exception {
        HttpResponse response = null;
        
        if (uploadItems.size() == 0) {
            return response;
        }

        Charset charset = Charset.forName("UTF-8");

        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null,
                charset);
        
        // The queue is cleared inside the same lock right after the parts are added, so items
        // queued later go to the next execute.
        synchronized (uploadItems) {
            for (MimeItem item : uploadItems) {
                InputStreamBody inputPart = new ByteInputStreamBody(item.inputStream,
                        item.contactSid);
                // The sid serves both as the part name and as the body's filename.
                entity.addPart(item.contactSid, inputPart);
            }
            uploadItems.clear();
        }
        response = BaseNetWorker.doPostResponse(context, maker, entity,this);
        
        return response;
    }

    @Override
    protected void processResponse(HttpResponse response) throws Exception {
        try {
            // The reply content is passed to StreamUtil.read and the result is ignored; a failure
            // here is only logged and does not fail execute.
            StreamUtil.read(AndroidHttpClient.getUngzippedContent(response.getEntity()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void addMimeItem(MimeItem item) {
        uploadItems.add(item);
    }

    public void addMimeItem(String contactSid, InputStream inputStream) {
        MimeItem item = new MimeItem(contactSid, inputStream);
        uploadItems.add(item);
    }

    /**
     * Pairs a contact sid with its photo stream; ByteInputStreamBody closes the stream when it
     * computes the length.
     */
    public static class MimeItem {
        public String contactSid = null;
        public InputStream inputStream = null;

        public MimeItem() {
        }

        public MimeItem(String contactSid, InputStream inputStream) {
            this.contactSid = contactSid;
            this.inputStream = inputStream;
        }
    }
}
