package com.lenovo.leos.cloud.lcp.file.pilot2;

import com.lenovo.leos.cloud.lcp.common.httpclient.CombineURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录认证服务后得到的连接：connector id 和当前会话。会话过期（401）时用开发者密钥和
 * connector id 向认证服务换一个新会话，新会话在应答的 Location 头中。
 */
class Connector {
    private static final String TAG = "Connector";
    static final String SESSION_PATH = "/v1/app/session";

    private final Config config;
    private final String connectorId;
    private volatile String session;

    Connector(Config config, String connectorId, String session) {
        this.config = config;
        this.connectorId = connectorId;
        this.session = session;
    }

    Config getConfig() {
        return config;
    }

    String getSession() {
        return session;
    }

    /**
     * 换取新会话；失败时抛出 IOException，原会话保持不变。
     */
    synchronized String renewSession() throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("developer_kid", config.getDeveloperKid());
            body.put("developer_key", config.getDeveloperKey());
            body.put("connector", connectorId);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        HttpRequestMachine machine = new HttpRequestMachine();
        HttpResponse response = machine.post(new CombineURIRoller(config.getAirURIRoller(), SESSION_PATH),
                body.toString(), "application/json");
        try {
            Header location = response.getFirstHeader("Location");
            if (location == null || location.getValue() == null || location.getValue().length() == 0) {
                throw new IOException("No session in the renew response, status:" + response.getStatusLine());
            }
            session = location.getValue();
            LogUtil.d(TAG, "session renewed");
            return session;
        } finally {
            HttpRequestMachine.recycleHttpResponse(response);
        }
    }
}
