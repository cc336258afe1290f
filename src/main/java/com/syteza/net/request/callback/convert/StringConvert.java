package com.syteza.net.request.callback.convert;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The response body as text; null when there is no body. The response is closed.
 */
public class StringConvert implements Converter<String> {

    @Override
    public String convertResponse(Response response) throws Throwable {
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        try {
            return body.string();
        } finally {
            response.close();
        }
    }
}
