package com.syteza.net.request;

import com.syteza.net.request.base.BodyRequest;

import okhttp3.RequestBody;

/**
 * A POST request.
 */
public class PostRequest<T> extends BodyRequest<T, PostRequest<T>> {
    private static final long serialVersionUID = 1L;

    public PostRequest(String url) {
        super(url);
    }

    @Override
    public okhttp3.Request generateRequest(RequestBody requestBody) {
        okhttp3.Request.Builder builder = generateRequestBuilder(requestBody);
        return builder.post(requestBody).url(url).tag(tag).build();
    }
}
