package com.lenovo.pilot;

import java.util.Map;

/**
 * What a caller hands along with an object call: data, sent as query parameters for the storage
 * service's callback, and header data (part number and byte range of a chunked upload).
 */
public class CallbackData {
    private Map<String, String> data;
    private Map<String, String> headerData;

    public CallbackData() {
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getHeaderData() {
        return headerData;
    }

    public void setHeaderData(Map<String, String> headerData) {
        this.headerData = headerData;
    }
}
