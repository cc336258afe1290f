/*
 * Base for requests that send no body. Each builder call rebuilds url from baseUrl plus the URL
 * parameters and copies the headers onto a fresh OkHttp builder. The body argument is ignored.
 */
package com.syteza.net.request.base;

import com.syteza.net.utils.HttpUtils;

import okhttp3.RequestBody;

public abstract class NoBodyRequest<T, R extends NoBodyRequest> extends Request<T, R> {

    private static final long serialVersionUID = 7327201273241934092L;

    public NoBodyRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request.Builder generateRequestBuilder(RequestBody requestBody) {
        // This overwrites url on every call, so parameter changes made after construction are
        // picked up.
        url = HttpUtils.createUrlFromParams(baseUrl, params.urlParamsMap);
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        return HttpUtils.appendHeaders(requestBuilder, headers);
    }

    @Override
    public RequestBody generateRequestBody() {
        return null;
    }
}
