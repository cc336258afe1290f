/*
 * Downloads contact photos from one POST whose reply packs a JSON metadata array and the raw photo
 * bytes back to back in a single stream. The retLength header gives the byte size of the JSON
 * array. Each array entry gives a contact sid and a photo length, and the photos are read in that
 * order straight after the JSON, each handed to the PhotoReader listener. setRequestBody and
 * setListener must be called before execute, since the POST sends requestBody and every photo goes
 * to the listener.
 */
package com.lenovo.leos.cloud.sync.contact.task.net;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoStreamDownloader extends NetTaskExecutor {

    private String photoRestoreUrl = null;
    private String requestBody = null;
    private PhotoReader listener = null;

    public PhotoStreamDownloader(Context context, String restoreUrl) {
        super(context);
        this.photoRestoreUrl = restoreUrl;
    }

    @Override
    protected String getBizUrl() {
        return photoRestoreUrl;
    }

    @Override
    protected HttpResponse executeHttpMaker(HttpURIMaker maker) throws Exception {
        return BaseNetWorker.doPostResponse(context, maker, requestBody,this);
    }

    @Override
    protected void processResponse(HttpResponse response) throws Exception {

        InputStream inStream = AndroidHttpClient.getUngzippedContent(response.getEntity());

        try {
            Header lenHeader = response.getFirstHeader("retLength");

            // A missing, empty or non-numeric retLength header means no photos are read, and the
            // stream is just closed.
            if (lenHeader != null && !TextUtils.isEmpty(lenHeader.getValue())
                    && TextUtils.isDigitsOnly(lenHeader.getValue())) {

                int retLength = Integer.parseInt(lenHeader.getValue());

                byte[] jsonb = readByteArray(inStream, retLength);

                JSONArray jmetas = new JSONArray(new String(jsonb));

                for (int i = 0; i < jmetas.length(); i++) {
                    JSONObject meta = jmetas.optJSONObject(i);

                    // Photos must be read in array order, because each read continues where the
                    // previous one stopped in the shared stream.
                    processSinglePhoto(retLength, meta, inStream);
                    // Cancellation is checked only after a whole photo has been delivered, and the
                    // finally block still closes the stream.
                    if(isCanceled()){
                        throw new UserCancelException();
                    }

                }
            }
        } finally {
            inStream.close();
        }

    }

    /**
     * retLength is not used here; only the entry's length decides how many bytes are read. A
     * missing length gives optInt's 0, which reads nothing and passes an empty array.
     */
    private void processSinglePhoto(int retLength, JSONObject meta, InputStream inStream)
            throws IOException {
        String sid = meta.optString("sid");
        int length = meta.optInt("length");

        listener.onGetPhoto(sid, readByteArray(inStream, length));
    }

    /**
     * Reads at most length bytes and never past them, so the next item in the stream stays unread;
     * it returns fewer bytes if the stream ends first. With a length of 10000 and full reads, the
     * requests are 4096, 4096 and 1808 bytes. After that readCount is 10000, readLength becomes 0,
     * and the next read returns 0 and ends the loop.
     */
    private byte[] readByteArray(InputStream inStream, int length) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            byte[] bf = new byte[NET_BUFFER_SIZE];
            int len = 0;
            int readCount = 0;
            int readLength = length > NET_BUFFER_SIZE ? NET_BUFFER_SIZE : length;

            while ((len = inStream.read(bf, 0, readLength)) > 0 && readCount < length) {
                bos.write(bf, 0, len);
                readCount += len;

                // Each request is capped at what is still owed, so the read never runs into the
                // following photo's bytes.
                if (length - readCount > NET_BUFFER_SIZE) {
                    readLength = NET_BUFFER_SIZE;
                } else {
                    readLength = length - readCount;
                }
            }

            bos.flush();

            return bos.toByteArray();
        } finally {
            bos.close();
        }
    }

    public String getPhotoRestoreUrl() {
        return photoRestoreUrl;
    }

    public void setPhotoRestoreUrl(String photoRestoreUrl) {
        this.photoRestoreUrl = photoRestoreUrl;
    }

    public PhotoReader getListener() {
        return listener;
    }

    public void setListener(PhotoReader listener) {
        this.listener = listener;
    }
    
    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    /**
     * Receives each downloaded photo with the contact sid from its metadata entry, on the thread
     * running execute.
     */
    public static interface PhotoReader {
        void onGetPhoto(String contactSid, byte[] photo);
    }
}
