package com.syteza.net.request;

import com.syteza.net.model.HttpHeaders;
import com.syteza.net.model.HttpParams;
import com.syteza.net.request.base.BodyRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;

import okhttp3.RequestBody;

/**
 * A POST request.
 */
public class PostRequest<T> extends BodyRequest<T, PostRequest<T>> {
    private static final long serialVersionUID = 1L;

    public PostRequest(String url) {
        super(url);
    }

    // The builder steps return PostRequest here too, so a chain on a request whose result type is
    // left open keeps its type.

    @Override
    public PostRequest<T> tag(Object tag) {
        return super.tag(tag);
    }

    @Override
    public PostRequest<T> headers(HttpHeaders headers) {
        return super.headers(headers);
    }

    @Override
    public PostRequest<T> headers(String key, String value) {
        return super.headers(key, value);
    }

    @Override
    public PostRequest<T> params(HttpParams params) {
        return super.params(params);
    }

    @Override
    public PostRequest<T> params(String key, String value) {
        return super.params(key, value);
    }

    @Override
    public PostRequest<T> params(String key, Serializable value) {
        return super.params(key, value);
    }

    @Override
    public PostRequest<T> upRequestBody(RequestBody requestBody) {
        return super.upRequestBody(requestBody);
    }

    @Override
    public PostRequest<T> upJson(JSONObject jsonObject) {
        return super.upJson(jsonObject);
    }

    @Override
    public PostRequest<T> upJson(JSONArray jsonArray) {
        return super.upJson(jsonArray);
    }

    @Override
    public okhttp3.Request generateRequest(RequestBody requestBody) {
        okhttp3.Request.Builder builder = generateRequestBuilder(requestBody);
        return builder.post(requestBody).url(url).tag(tag).build();
    }
}
