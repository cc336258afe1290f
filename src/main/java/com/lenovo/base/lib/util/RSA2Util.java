/*
 * Builds the canonical text to be signed from a parameter map. It also declares native crypto
 * entry points, which live in libraries loaded when the class initializes.
 */
package com.lenovo.base.lib.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RSA2Util {

    static{
        // The three libraries load in this order on class load; if one is missing, class
        // initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("crypto");
        System.loadLibrary("ssl");
        System.loadLibrary("RASSignLib");
    }

    /**
     * 签名原文
     */
    public static String getSignCheckContent(Map<String, String> params) {
        if (params == null) {
            return null;
        }

        // This changes the caller's map: its "sign" entry is removed.
        params.remove("sign");

        StringBuilder content = new StringBuilder();
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);

        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = params.get(key);
            if (value == null || value.length() <= 0) {
                continue;
            }

            // Keys are sorted, null or empty values are skipped and pairs are joined with "&".
            // Example: {b=2, a=1, c=""} gives "a=1&b=2".
            content.append((content.length() == 0 ? "" : "&") + key + "=" + value);
        }
        return content.toString();
    }


    public static native String aesDecrypt(String s);
    public static native String aesEncrypt(String s);
    public static native String appSecuret();
    public static native String rsa256SignNative(String s);


}
