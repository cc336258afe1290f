package com.lenovo.leos.cloud.sync.share.sina.weibo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of one Weibo API request, kept in the order they were added and sent form
 * encoded ("a=1&b=2"), in the query of a GET or the body of a POST.
 */
public class WeiboParameters {
    private final List<String> mKeys = new ArrayList<String>();
    private final List<String> mValues = new ArrayList<String>();

    public void add(String key, String value) {
        mKeys.add(key);
        mValues.add(value);
    }

    public boolean containsKey(String key) {
        return mKeys.contains(key);
    }

    /** Null values are left out. */
    public String encodeUrl() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mKeys.size(); i++) {
            if (mValues.get(i) == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(mKeys.get(i))).append('=').append(encode(mValues.get(i)));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
