package com.lenovo.leos.cloud.lcp.file.pilot2;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.httpclient.CombineURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus403Exception;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用账号服务的 ST 登录对象存储的认证服务，得到 connector 和会话，并据此创建 CosOperator。
 */
public class Authenticator {
    static final String CONNECTOR_PATH = "/v1/app/connector";

    private volatile Config config;

    public Authenticator(Config config) {
        this.config = config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    /**
     * @param loginName ST 所属的 realm
     * @param loginToken 账号服务的 ST
     */
    public CosOperator getOperatorByLpsust(String loginName, String loginToken)
            throws AuthenticationException, IOException {
        if (TextUtils.isEmpty(loginToken)) {
            throw new AuthenticationException("Empty lpsust for " + loginName);
        }
        Config cfg = config;
        String response;
        try {
            JSONObject body = new JSONObject();
            body.put("developer_kid", cfg.getDeveloperKid());
            body.put("developer_key", cfg.getDeveloperKey());
            body.put("app_id", cfg.getAppId());
            body.put("user_credential", "lpsust " + loginName + ":" + loginToken);
            response = new HttpRequestMachine().postJsonForJson(
                    new CombineURIRoller(cfg.getAirURIRoller(), CONNECTOR_PATH), body.toString());
        } catch (HttpStatus401Exception e) {
            throw new AuthenticationException("Pilot login refused: " + e.getMessage());
        } catch (HttpStatus403Exception e) {
            throw new AuthenticationException("Pilot login refused: " + e.getMessage());
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        try {
            JSONObject json = new JSONObject(response);
            String connectorId = json.getString("connector");
            String session = json.getString("session");
            return new CosOperator(new Connector(cfg, connectorId, session));
        } catch (JSONException e) {
            throw new IOException("Bad pilot login response: " + response);
        }
    }
}
