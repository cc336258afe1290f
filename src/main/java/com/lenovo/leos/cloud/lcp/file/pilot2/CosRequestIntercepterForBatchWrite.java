/*
 * Request hook for batch writes: it turns the storage callback off after the base hook runs,
 * unless the base hook already returned true, which is passed straight back.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2;

import org.apache.http.client.methods.HttpRequestBase;

class CosRequestIntercepterForBatchWrite extends CosRequestIntercepter {

    public CosRequestIntercepterForBatchWrite(Connector connector,
                                              String contentType){
        super(connector);
    }

    @Override
    public boolean beforeRequest(HttpRequestBase request, Exception lastException) {
        if(super.beforeRequest(request, lastException)){
            return true;
        }
        request.setHeader("X-Lenovows-OSS-Callback-Enabled","false");
        return false;
    }
}
