/*
 * Fetches one backed-up MMS from the server. revert posts the given JSON body, then wapperResult
 * splits the reply stream: the first metadata-length bytes are JSON parsed into a new entity, and
 * every remaining byte is written to the zip file that MmsFileUtil picks for that entity, whose
 * path is then set on it. flow totals the bytes read across calls. Two helpers sort exceptions
 * into fatal and ignorable ones.
 */
package com.lenovo.leos.cloud.sync.mms.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClientFactory;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.HttpCancelException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.mms.protocol.RequestMmsEntity;
import com.lenovo.leos.cloud.sync.mms.util.MmsFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

public class MMSRevert {

    private String downloadUrl;

    private long flow = 0;

    private AndroidHttpClient client;

    private Context context;

    private JSONObject body;

    private String lpsust;

    public MMSRevert(Context context, JSONObject body){
        this.context = context;
        this.body = body;
    }

    public long getFlow() {
        return flow;
    }

    private void prepareRevert(){
        client = AndroidHttpClientFactory.getAndroidHttpClient(context);
        downloadUrl = "revert?gzip=false";
    }

    public RequestMmsEntity revert() throws Exception {

        prepareRevert();
        // downloadUrl is only set by prepareRevert, so that call must come before the URI is
        // built.
        HttpURIMaker uriMaker = Utility.getMmsURIMaker(context, downloadUrl);
        HttpResponse response = BaseNetWorker.doPostResponse(context, uriMaker, body.toString());
        return wapperResult(response, RequestMmsEntity.class);

    }

    /**
     * 返回指定的HttpResponse中的RequestMmsEntitys结果对象
     */
    private <T extends RequestMmsEntity> T wapperResult(HttpResponse response,
            Class<T> resultType) throws IOException {
        // Returns null if instantiation fails. On a later JSON error, or an IO error before the zip
        // file is made, it returns the parsed object without a temp file path.
        FileOutputStream out = null;
        InputStream in = null;
        T result = null;
        File zipFile = null;
        try {
            result = resultType.newInstance();
            // The header tells how many leading body bytes are JSON metadata; a missing header or
            // a non-numeric value throws a runtime exception that is not caught here.
            Integer metaDataLength = Integer.valueOf(response.getHeaders("metadata-length")[0]
                    .getValue());
            HttpEntity entity = response.getEntity();
            in = AndroidHttpClient.getUngzippedContent(entity);
            // Metadata and zip share one stream, so the metadata must be read in full before the
            // copy loop starts, otherwise zip bytes would be read as JSON.
            byte[] buffer = readMetadata(in, metaDataLength);
            String jsonStr = new String(buffer, "UTF8");
            flow += buffer.length;
            JSONObject respJson = new JSONObject(jsonStr);

            result.parse(respJson);
            zipFile = MmsFileUtil.getZipFile(result);
            out = new FileOutputStream(zipFile);
            byte[] bufferZip = new byte[1024];
            // Copies the rest of the stream in 1024-byte pieces until read returns -1; a 3000-byte
            // zip takes reads of 1024, 1024 and 952.
            int remains = in.read(bufferZip, 0, bufferZip.length);

            while (remains > 0) {
                out.write(bufferZip, 0, remains);
                flow += remains;
                remains = in.read(bufferZip, 0, bufferZip.length);
            }
            out.flush();
            // The path is set only after every byte has been copied and flushed.
            result.setTmpFilepath(zipFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            // Once the zip file exists, an IO error deletes it and is rethrown, so no partial file
            // is left behind.
            if (zipFile != null) {
                zipFile.delete();
                throw e;
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }finally {
            // Both the output file and the response stream are closed here.
            IOUtils.cleanup(out);
            IOUtils.cleanup(in);
        }
        return result;
    }

    /**
     * Reads up to length bytes of metadata, growing the buffer only as data arrives.
     */
    private static byte[] readMetadata(InputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid metadata-length: " + length);
        }
        // Example: length 20000 gives an 8192-byte chunk and reads of at most 8192, 8192 and 3616;
        // length 0 gives a 1-byte chunk, no read at all, and an empty array that then fails JSON
        // parsing.
        int chunkSize = Math.max(1, Math.min(length, 8192));
        ByteArrayOutputStream metadata = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
            // End of stream stops the loop early, so the returned array can be shorter than
            // length.
            if (read == -1) {
                break;
            }
            metadata.write(chunk, 0, read);
            remaining -= read;
        }
        return metadata.toByteArray();
    }

    /**
     * 判断是否是同步过程中应该终止的异常
     */
    boolean onExceptionThrow(Exception e) {
        return e instanceof STAuthorizationException || e instanceof HttpCancelException
                || e instanceof UnknownHostException;
    }

    /**
     * 判断是否是同步过程中应该忽略的异常,实际上已知的是nhrp与socket异常
     */
    boolean onExceptionContinue(Exception e) {
        boolean answer;

        if (e instanceof NoHttpResponseException || e instanceof SocketException) {
            answer = true;
        } else if (e instanceof NullPointerException) {
            // An NPE counts as ignorable only when its top stack frame lies in a class whose name
            // starts with org.apache.http.impl.client.
            StackTraceElement[] st = e.getStackTrace();
            if (st != null && st.length > 0) {
                String className = st[0].getClassName();
                answer = className.startsWith("org.apache.http.impl.client");
            } else {
                answer = false;
            }
        } else {
            answer = false;
        }
        return answer;
    }

}
