package com.syteza.net.request.base;

import com.syteza.net.model.HttpParams;
import com.syteza.net.utils.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * A request with a body: a given body, JSON or text, or else the parameters as a form.
 */
public abstract class BodyRequest<T, R extends BodyRequest> extends Request<T, R> {
    private static final long serialVersionUID = -6459175248476927501L;

    protected transient RequestBody requestBody;
    protected transient MediaType mediaType;
    protected String content;

    public BodyRequest(String url) {
        super(url);
    }

    @SuppressWarnings("unchecked")
    public R upRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R upString(String string, MediaType mediaType) {
        this.content = string;
        this.mediaType = mediaType;
        return (R) this;
    }

    public R upJson(String json) {
        return upString(json, HttpParams.Companion.getMEDIA_TYPE_JSON());
    }

    public R upJson(JSONObject jsonObject) {
        return upJson(jsonObject.toString());
    }

    public R upJson(JSONArray jsonArray) {
        return upJson(jsonArray.toString());
    }

    @Override
    public RequestBody generateRequestBody() {
        if (requestBody != null) {
            return requestBody;
        }
        if (content != null && mediaType != null) {
            return RequestBody.create(mediaType, content);
        }
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, List<String>> e : params.urlParamsMap.entrySet()) {
            for (String value : e.getValue()) {
                form.add(e.getKey(), value);
            }
        }
        return form.build();
    }

    @Override
    protected okhttp3.Request.Builder generateRequestBuilder(RequestBody requestBody) {
        url = baseUrl;
        return HttpUtils.appendHeaders(new okhttp3.Request.Builder(), headers);
    }
}
