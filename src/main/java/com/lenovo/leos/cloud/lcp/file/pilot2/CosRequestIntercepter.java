package com.lenovo.leos.cloud.lcp.file.pilot2;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * 给对象存储的每个请求带上会话头。上一次请求因会话过期（401）失败时，先换新会话再重试；
 * 换不到会话就终止这次请求（返回 true）。
 */
class CosRequestIntercepter implements HttpRequestMachine.RequestIntercepter {
    static final String HEADER_AUTHORIZATION = "X-Lenovows-Authorization";

    protected final Connector connector;

    CosRequestIntercepter(Connector connector) {
        this.connector = connector;
    }

    @Override
    public boolean beforeRequest(HttpRequestBase request, Exception lastException) {
        String session = connector.getSession();
        if (lastException instanceof HttpStatus401Exception || session == null) {
            try {
                session = connector.renewSession();
            } catch (IOException e) {
                LogUtil.w("CosRequestIntercepter", "renew session failed", e);
                return true;
            }
        }
        request.setHeader(HEADER_AUTHORIZATION, session);
        return false;
    }

    @Override
    public void afterRequest(HttpRequestBase request, HttpResponse response) {
    }
}
