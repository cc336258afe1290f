package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Decoding of vCalendar text values written with ENCODING=QUOTED-PRINTABLE.
 */
final class Charset {
    private static final String TAG = "Charset";
    private static final String QP_PREFIX = ";ENCODING=QUOTED-PRINTABLE:";
    private static final String CHARSET_PREFIX = ";CHARSET=";

    private Charset() {
    }

    /**
     * The value of a line remainder such as ";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=E4=BD=A0",
     * ":plain" or "plain": quoted-printable values are decoded in their charset (UTF-8 when none
     * is named), plain ones returned as they are without the leading colon.
     */
    static String decoding(String line) {
        if (line == null) {
            return null;
        }
        int qp = line.toUpperCase(java.util.Locale.US).indexOf(QP_PREFIX);
        if (qp >= 0) {
            String charset = "UTF-8";
            int cs = line.toUpperCase(java.util.Locale.US).indexOf(CHARSET_PREFIX);
            if (cs >= 0 && cs < qp) {
                charset = line.substring(cs + CHARSET_PREFIX.length(), qp);
            }
            return decodeQuotedPrintable(line.substring(qp + QP_PREFIX.length()), charset);
        }
        int colon = line.indexOf(':');
        if (line.startsWith(";") && colon >= 0) {
            return line.substring(colon + 1);
        }
        return line.startsWith(":") ? line.substring(1) : line;
    }

    /**
     * Decodes "=XX" escapes and removes soft line breaks ("=" at a line end); an unknown charset
     * falls back to UTF-8.
     */
    static String decodeQuotedPrintable(String value, String charset) {
        if (value == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len = value.length();
        for (int i = 0; i < len; i++) {
            char c = value.charAt(i);
            if (c == '=') {
                if (i + 1 < len && (value.charAt(i + 1) == '\r' || value.charAt(i + 1) == '\n')) {
                    i++;
                    if (value.charAt(i) == '\r' && i + 1 < len && value.charAt(i + 1) == '\n') {
                        i++;
                    }
                    continue;
                }
                if (i + 2 < len) {
                    int hi = Character.digit(value.charAt(i + 1), 16);
                    int lo = Character.digit(value.charAt(i + 2), 16);
                    if (hi >= 0 && lo >= 0) {
                        out.write((hi << 4) | lo);
                        i += 2;
                        continue;
                    }
                }
                out.write('=');
            } else {
                byte[] bytes = String.valueOf(c).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
            }
        }
        try {
            return out.toString(charset == null ? "UTF-8" : charset);
        } catch (UnsupportedEncodingException e) {
            LogUtil.w(TAG, "unknown charset " + charset);
            try {
                return out.toString("UTF-8");
            } catch (UnsupportedEncodingException e1) {
                return value;
            }
        }
    }
}
