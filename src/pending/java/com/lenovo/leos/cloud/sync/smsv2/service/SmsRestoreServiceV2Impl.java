/*
 * Answers the SMS service queries from a remote server rather than the local store. Time and
 * keyword queries become a near-SMS-list request body that is POSTed, while conversation queries
 * send a GET to the phone-list endpoint. Every request goes through requestNetWork, which runs the
 * HTTP task, checks the status code and that the body is JSON, and records a numeric outcome in
 * httpResult; getResult reads that outcome afterwards. The response wrappers then parse the
 * returned string. The where-building, traversal and write members of the interface return null or
 * 0, or do nothing, here.
 */
package com.lenovo.leos.cloud.sync.smsv2.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.task.HttpRequestTask;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreNearRequest;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestorePhoneListResponse;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreResponse;
import com.lenovo.leos.cloud.sync.smsv2.util.ContactNameCache;
import com.lenovo.leos.cloud.sync.smsv2.util.SmsVisitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestoreServiceV2Impl implements SmsServiceV2 {
    private static final String TAG = "SmsRestoreServiceV2Impl";
    private String NEAR_SMS_LIST_URL = "pcs/v3/nearsmslist";
    private String PHONE_LIST_URL = "pcs/v3/phonelist";
    private Context context;
    /**
     * Outcome of the most recent request, overwritten by each call: 0 on success, 4 on HTTP 401, 3
     * on a failed task start, I/O error or invalid JSON, and 2 on any other error status.
     */
    private int httpResult;
    public SmsRestoreServiceV2Impl(Context context){
        this.context = context;
    }
    @Override
    public List<Sms> querySmsByTime(long timeSize, int limit, int offset) {
        SmsRestoreNearRequest nearRequest = new SmsRestoreNearRequest();
        // The keyword is null, so only the time filter and the limit/offset paging are sent.
        String req = nearRequest.buildNearSmsListReq(limit, offset, null, timeSize);
        SmsRestoreResponse restoreResp = requestNearSmsList(req);
        return restoreResp.getAllSms();
    }

    @Override
    public String buildWhereByTime(long timeSize) {
        return null;
    }

    @Override
    public int querySmsCountByTime(long timeSize) {
        SmsRestoreNearRequest nearRequest = new SmsRestoreNearRequest();
        // Limit and offset of 0 are sent because only the total count is read from the response.
        String req = nearRequest.buildNearSmsListReq(0, 0, null, timeSize);
        SmsRestoreResponse restoreResp = requestNearSmsList(req);
        return restoreResp.getAllCount();
    }

    @Override
    public List<Sms> querySmsByKeyword(String keyword, int limit, int offset) {
        SmsRestoreNearRequest nearRequest = new SmsRestoreNearRequest();
        // The time argument is null here, so only the keyword filter applies.
        String req = nearRequest.buildNearSmsListReq(limit, offset, keyword, null);
        SmsRestoreResponse restoreResp = requestNearSmsList(req);
        return restoreResp.getAllSms();
    }

    @Override
    public String buildWhereByKeyword(String keyword) {
        return null;
    }

    @Override
    public int querySmsSizeByKeyword(String keyword) {
        SmsRestoreNearRequest nearRequest = new SmsRestoreNearRequest();
        String req = nearRequest.buildNearSmsListReq(0, 0, keyword, null);
        SmsRestoreResponse restoreResp = requestNearSmsList(req);
        return restoreResp.getAllCount();
    }

    @Override
    public List<SmsConversation> queryConversation(int limit, int offset) {
        // Limit and offset are not sent: the whole phone list is fetched and then ordered by
        // ContactNameCache.
        SmsRestorePhoneListResponse restoreResp = requestConversation();
        List<SmsConversation> allSms = restoreResp.getAllSms();
        return ContactNameCache.getInstance(context).sortSmsConversation(allSms);
    }

    @Override
    public int getResult() {
        return httpResult;
    }

    private SmsRestoreResponse requestNearSmsList(String requestBody) {
        String respStr = requestNetWork(requestBody, NEAR_SMS_LIST_URL,false);
        // The wrapper is built even when the request failed and an empty string came back, so
        // callers should check getResult.
        return new SmsRestoreResponse(respStr);
    }

    private SmsRestorePhoneListResponse requestConversation(){
        String respStr = requestNetWork(null, PHONE_LIST_URL,true);
        return new SmsRestorePhoneListResponse(respStr);
    }
    
    /**
     * Returns the response body if it is valid JSON, otherwise an empty string;
     * the outcome is kept in httpResult.
     */
    private String requestNetWork(String requestBody, String url,boolean isGet) {
        String respStr = "";
        // Both endpoints are relative paths resolved by the SMS URI maker and always sent over
        // SSL.
        HttpURIMaker uriMaker = Utility.getSmsURIMaker(
                context, url);
        uriMaker.setSSL(true);
        HttpRequestTask task = null;
        
        // A GET carries no body. The POST branch calls getBytes on requestBody, so it must not be
        // null; only requestConversation passes null, and it uses GET.
        if(isGet){
            task = HttpRequestTask.newGetInstance(context, uriMaker, null);
        }
        
        else{
            byte[] requestBodyByte = requestBody.getBytes();
            task = HttpRequestTask.newPostInstance(context, uriMaker, null,requestBodyByte);
        }
        
        // A non-zero start result skips reading the response and is reported as 3.
        httpResult = task.start();
        if (httpResult == 0) {
            try {
                InputStream inStream = getResponseInputStream(task);
                String body = StreamUtil.read(inStream);
                // The body is parsed only to check that it is JSON; the object is discarded. On
                // JSONException respStr stays empty.
                new JSONObject(body);
                respStr = body;
            } catch (STAuthorizationException e) {
                httpResult = 4;
            } catch (IOException e) {
                httpResult = 3;
            } catch (JSONException e) {
                httpResult = 3;
            } catch (Exception e) {
                // Any non-200, non-401 status is thrown as a plain Exception by
                // getResponseInputStream and lands here.
                httpResult = 2;
            }
        } else {
            httpResult = 3;
        }
        
        return respStr;
        
    }

    private InputStream getResponseInputStream(HttpRequestTask currentTask)
            throws Exception {
        HttpURLConnection conn = currentTask.getHttpConnection();
        int responseCode = conn.getResponseCode();
        // Only 200 yields a body stream. Any other code reads the error stream into the message
        // and throws.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return conn.getInputStream();
        }
        else {
            String errMsg = readErrorStream(conn.getErrorStream());
            if (responseCode == 401) {
                throw new STAuthorizationException(
                        "Authorization Failed , ResponseCode= " + responseCode
                                + ";ErrorMsg:" + errMsg);
            }
            else {
                throw new Exception("service error, ResponseCode="
                        + responseCode + ";ErrorMsg:" + errMsg);
            }
        }
    }

    /**
     * Copies the stream in 1024-byte chunks, closes both streams and decodes with the default
     * charset. A null stream, which getErrorStream can return, gives an empty string.
     */
    private String readErrorStream(InputStream inStream) throws IOException {
        if (inStream != null) {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            int len = -1;
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            byte[] errBytes = outStream.toByteArray();
            outStream.close();
            inStream.close();
            return new String(errBytes);
        }
        return "";
    }

    @Override
    public void batchQuerySmsForWhere(SmsVisitor visitor, String where, int total) { }

    @Override
    public String buildSmsConversWhere(List<SmsConversation> smsConversation) {
        return null;
    }

    @Override
    public void traverseSmsSortDate(SmsVisitor smsVisitor, String where, int limit, int offset, String defaultSortOrder) {
    }

    @Override
    public int getSmsSize(String conversWhere) {
        return 0;
    }
    @Override
    public int queryThreadIdByPhoneNum(String phone) {
        return 0;
    }

    @Override
    public void updateSmsOpertion(Sms sms) { }

    @Override
    public void insertSmsOpertion(Sms sms) { }

    @Override
    public void commit() { }

    @Override
    public String buildSmsAddressWhere(List<SmsConversation> smsConversation) {
        return null;
    }
}
