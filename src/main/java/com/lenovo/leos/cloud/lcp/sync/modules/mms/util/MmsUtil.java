/*
 * Helpers for message cloud sync. They build request URIs for the message server and fetch the
 * server's message list and count as JSON. They pass message addresses to ContactNameFactory to
 * prepare name lookup, and wrap streams as UTF-8 readers and writers; MmsFileUtil uses the writer.
 * The network helpers catch their own exceptions and return a fallback value instead of throwing.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.util;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MmsUtil {
    private MmsUtil() {
    }

    /**
     * Each call builds a new roller from the message server address given by LDSUtil, the method
     * name, the account id from LcpConfigHub and a fixed string.
     */
    public static  URIRoller getMMsUriRoller(String method){
        LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
        URIRoller uriRoller = new BizURIRoller(LDSUtil.getMmsServer(), method, lenovoId,
                "contact.cloud.example");
        return uriRoller;
    }

    public static List<RequestMmsEntity> getMmsRequestList(Context context) {
        URIRoller uriRoller = getMMsUriRoller("phonelist");
        HttpRequestMachine httpRequestMachine = new HttpRequestMachine();
        String json = null;
        List<RequestMmsEntity> mmsList = null;
        try {
            // The list is created before the request, so a failed request returns an empty list
            // rather than null; if parsing fails midway, the entries added so far are returned.
            mmsList = new ArrayList<RequestMmsEntity>();
            json = httpRequestMachine.getForText(uriRoller);
            JSONObject jsonObj = new JSONObject(json);

            // Each element of the data array becomes one RequestMmsEntity through
            // parseFromPhoneList.
            JSONArray array = jsonObj.getJSONArray("data");
            for (int i = 0; i < array.length(); ++i) {
                JSONObject jsonObject = array.getJSONObject(i);
                RequestMmsEntity requestMms = new RequestMmsEntity();
                requestMms.parseFromPhoneList(jsonObject);
                mmsList.add(requestMms);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mmsList;
    }

    /**
     *
     * 自定义URI,在LDS中查询彩信数量
     *
     * @return
     */
    public static int doQueryMmsCloudCount() {
        HttpRequestMachine httpRequestMachine = new HttpRequestMachine();
        try {
            URIRoller uriRoller = getMMsUriRoller("count");
            String ret = httpRequestMachine.getForText(uriRoller);
            JSONObject jobj = new JSONObject(ret);
            // Only result 0 leads to reading count, which arrives as a string and is parsed. Any
            // other result, a bad number or a network error yields -1, so callers must handle -1
            // separately from a real count.
            int result = jobj.getInt("result");
            if (result == 0) {
                String count = jobj.getString("count");
                return Integer.parseInt(count);
            } else {
                LogUtil.e("MmsUtil 返回结果错误：result:" + result);
            }
        } catch (Exception e) {
            LogUtil.w(e);
        }

        return -1;
    }

    /**
     * 把彩信中的地址映射到联系人名字
     */
    public static void cacheAddressToPhoneName(List<RequestMmsEntity> requestMmsEntityList) {

        // The set drops duplicate addresses before they reach ContactNameFactory, which clears its
        // stored names first.
        Set<String> set = new HashSet<String>();
        for (RequestMmsEntity requestMmsEntity : requestMmsEntityList) {
            String number = requestMmsEntity.getAddress();
            set.add(number);
        }
        ContactNameFactory.getInstance().setContactByPhoneNumSet(set);

    }
    public static Writer outputStreamToWriter(OutputStream os) {
        OutputStreamWriter out;
        try {
            // Prefers UTF-8; the default charset is used only if UTF-8 is reported unsupported,
            // which the Java platform does not do because UTF-8 is a required charset.
            out = new OutputStreamWriter(os, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            out = new OutputStreamWriter(os, Charset.defaultCharset());
        }
        return out;
    }
    public static Reader inputStreamToReader(InputStream os) {
        InputStreamReader out;
        try {
            // Same UTF-8 first choice as outputStreamToWriter, applied to reading.
            out = new InputStreamReader(os, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            out = new InputStreamReader(os, Charset.defaultCharset());
        }
        return out;
    }
}
