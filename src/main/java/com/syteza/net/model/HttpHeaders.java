package com.syteza.net.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request headers, in the order they were put; putting a name again replaces its value.
 */
public class HttpHeaders implements Serializable {
    private static final long serialVersionUID = 1L;

    public LinkedHashMap<String, String> headersMap = new LinkedHashMap<String, String>();

    public HttpHeaders put(String key, String value) {
        if (key != null && value != null) {
            headersMap.put(key, value);
        }
        return this;
    }

    public HttpHeaders put(HttpHeaders headers) {
        if (headers != null) {
            headersMap.putAll(headers.headersMap);
        }
        return this;
    }

    public boolean isEmpty() {
        return headersMap.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : headersMap.entrySet()) {
            sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append("=").append(e.getValue());
        }
        return "HttpHeaders{" + sb + "}";
    }
}
