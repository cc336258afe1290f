/*
 * Fetches the server's list of backed-up MMS entries with a GET and turns each element of the
 * reply's data array into a RequestMmsEntity through parseFromPhoneList. getPhoneList first builds
 * the request URI in prepareRevert, then reads the whole body as text and parses it. Unlike
 * MMSRevert, a JSON or reflection error propagates instead of yielding a partial result. Two
 * helpers sort exceptions into fatal and ignorable ones.
 */
package com.lenovo.leos.cloud.sync.mms.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClientFactory;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.HttpCancelException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.mms.protocol.RequestMmsEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MmsPhoneList {
    private Context context;

    private HttpURIMaker maker;

    private AndroidHttpClient client;

    public MmsPhoneList(Context context){
        this.context = context;
    }

    private void prepareRevert(){
        client = AndroidHttpClientFactory.getAndroidHttpClient(context);
        String downloadUrl = "phonelist?gzip=false";
        maker = Utility.getMmsURIMaker(context, downloadUrl);
    }

    public List<RequestMmsEntity> getPhoneList() throws Exception {
        prepareRevert();
        // maker is only set by prepareRevert, which must run before this call.
        HttpResponse response = BaseNetWorker.doGetResponse(context, maker);
        return wapperResult(response, RequestMmsEntity.class);
    }

    /**
     * Reads the whole stream line by line and closes it.
     */
    private String convertStreamToString(InputStream is) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Each line gets a trailing newline, so the text keeps its line breaks, normalized
                // to \n, which the JSON parser skips between tokens.
                sb.append(line + "\n");
            }
        } finally {
            try {
                // Only the input stream is closed; a close failure is logged, and the text already
                // read is still returned.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * 返回指定的HttpResponse中的RequestMmsEntitys结果对象
     */
    private List<RequestMmsEntity> wapperResult(HttpResponse response, Class<? extends RequestMmsEntity> resultType)
            throws IOException, JSONException {
        // Errors are rethrown, so a returned list is always complete.
        List<RequestMmsEntity> results = new ArrayList<>();
        try {
            HttpEntity entity = response.getEntity();
            InputStream in = AndroidHttpClient.getUngzippedContent(entity);
            String resultString = this.convertStreamToString(in);
            JSONObject respJson = new JSONObject(resultString);
            // A reply without "data" is an empty list when its result is 0, else it fails the call.
            JSONArray jsonArray = respJson.optJSONArray("data");
            if (jsonArray == null) {
                // Example: {"result":0} gives an empty list, while {"result":5} or {} fails, since
                // a missing result reads as -1.
                if (respJson.optInt("result", -1) != 0) {
                    throw new JSONException("no data array");
                }
                jsonArray = new JSONArray();
            }
            // Each element must be a JSON object, or getJSONObject throws and no list is returned.
            for(int i = 0; i < jsonArray.length(); i++) {
                RequestMmsEntity result = resultType.newInstance();
                result.parseFromPhoneList(jsonArray.getJSONObject(i));
                results.add(result);
            }
        } catch (IllegalAccessException e) {
            // Reflection failures are wrapped in an unchecked exception, so callers see them
            // without declaring them.
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
        return results;
    }

    /**
     * 判断是否是同步过程中应该终止的异常
     */
    boolean onExceptionThrow(Exception e) {
        // instanceof also matches subclasses of these types.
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
            StackTraceElement[] st = e.getStackTrace();
            if (st != null && st.length > 0) {
                String className = st[0].getClassName();
                // An NPE is ignorable only when its top frame is a class under
                // org.apache.http.impl.client; other NPEs, and ones with no stack trace, are not.
                answer = className.startsWith("org.apache.http.impl.client");
            } else {
                answer = false;
            }
        } else
            answer = false;
        return answer;
    }

}
