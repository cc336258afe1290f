/*
 * Null-tolerant string helpers: parsing with defaults, URL encoding, truncation, length and script
 * checks, gzip to Base64, and mime type cleanup.
 */
package com.lenovo.base.lib.ex;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class StringEx {


    public static boolean isEmptyOrNull(String src) {
        // The literal text "null", in any case, counts as empty along with null and "".
        if (TextUtils.isEmpty(src) || "null".equalsIgnoreCase(src)) {
            return true;
        } else {
            return false;
        }
    }

    public static int toInteger(String src) {
        int temp = 0;
        try {
            // Null or unparsable input leaves 0, so 0 is also returned for bad input.
            temp = Integer.valueOf(src);
        } catch (Exception e) {

        }
        return temp;
    }

    public static long toLong(String src) {
        long temp = 0;
        try {
            temp = Long.valueOf(src);
        } catch (Exception e) {

        }
        return temp;
    }

    public static boolean toBoolean(String src, boolean bolDefaul) {
        boolean isSuccess = bolDefaul;
        try {
            // Only "true" or "false", in any case, replace the default; anything else, including
            // null, returns bolDefaul.
            if ("true".equalsIgnoreCase(src) || "false".equalsIgnoreCase(src))
                isSuccess = Boolean.parseBoolean(src);
        } catch (Exception e) {
        }
        return isSuccess;
    }

    public static String encode(String src, String charset) {
        try {
            if (!TextUtils.isEmpty(src)) {
                // URLEncoder uses form encoding, so a space becomes "+"; an unsupported charset
                // leaves the input unchanged.
                return URLEncoder.encode(src, charset);
            } else {
                return src;
            }
        } catch (Exception ignored) {
        }
        return src;
    }

    public static String encode(String value) {
        return encode(value, "UTF-8");
    }

    public static String limited(String myString, final int defaultvalue) {

        if (myString == null) {
            return null;
        } else if (defaultvalue <= 0) {
            return myString;
        } else if (myString.length() <= defaultvalue) {
            return myString;
        } else {

            try {

                // The result is the first defaultvalue characters plus "...", three characters
                // longer than the limit: "abcdef" with 4 gives "abcd...".
                String newString = myString.substring(0, defaultvalue) + "...";
                return newString;
            } catch (final Exception e) {

            }
        }
        return myString;

    }

    /**
     * 判断一段字符串的长度(字符则算1个长度，汉字则算两个长度)
     */
    public static boolean chinpLength(String name, int max) {
        // The weighted length is never below the char count, so reaching max here already decides
        // the result.
        if (name.length() >= max)
            return true;
        char[] ch = name.toCharArray();
        int temp = 0;
        for (int i = 0; i < ch.length; i++) {
            char c = ch[i];
            // Characters below 0xFF count 1 and all others count 2: "ab中" with max 4 weighs 1 + 1
            // + 2 = 4 and returns true.
            if (c < 0xFF)
                temp += 1;
            else
                temp += 2;
        }
        if (temp < max) {
            return false;
        } else
            return true;
    }

    /**
     * 判断是否为中文
     */
    public static boolean isChinese(String name) {
        // The whole string must match, and the + requires at least one character, so an empty
        // string returns false.
        Pattern pattern = Pattern.compile("[\u4e00-\u9fa5]+");
        Matcher matcher = pattern.matcher(name);
        if (!matcher.matches()) {
            return false;
        } else
            return true;
    }

    /**
     * Gzip压缩输出为Base64字符串
     *
     * @param string 待压缩字符串
     * @return 压缩后Base64字符串
     */
    public static String gzip(String string) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip;
        try {
            gzip = new GZIPOutputStream(out);
            gzip.write(string.getBytes(Charset.forName("UTF-8")));
            // finish writes the gzip trailer before the buffer is read; without it the output
            // would be incomplete.
            gzip.finish();
            gzip.close();
            // Base64.DEFAULT inserts line breaks into long output and ends it with a newline.
            return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
        } finally {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
        // On any failure, including a null input, the input is returned as it was, uncompressed.
        return string;
    }


    /**
     * Sanitize a mime type.
     *
     * @param mimeType the mime type to sanitize.
     * @return the sanitized mime type. If {@code mimeType} is null, an empty string is
     * returned.
     */
    public static String sanitizeMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return "";
        }
        // Lowercasing with Locale.ENGLISH keeps the result the same in every default locale.
        String cleanedMimeType = mimeType.trim().toLowerCase(Locale.ENGLISH);
        int slashPos = cleanedMimeType.indexOf(';');
        if (slashPos != -1) {
            // Parameters after the first ';' are dropped: " Text/HTML; charset=UTF-8" becomes
            // "text/html", but spaces before the ';' are kept.
            return cleanedMimeType.substring(0, slashPos);
        }
        return cleanedMimeType;
    }


}
