package com.lenovo.leos.cloud.sync.common.util;

import java.nio.charset.StandardCharsets;

/**
 * URL encoding as a browser's encodeURI does it: the characters that give a URI its structure stay,
 * everything else is UTF-8 percent-encoded.
 */
public class EncodeUtils {
    private static final String KEEP = "-_.!~*'();/?:@&=+$,#";

    public static String encodeURI(String uri) {
        if (uri == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : uri.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || KEEP.indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                sb.append('%');
                sb.append(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
                sb.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return sb.toString();
    }
}
