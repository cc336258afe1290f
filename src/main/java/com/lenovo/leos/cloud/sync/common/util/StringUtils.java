package com.lenovo.leos.cloud.sync.common.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * String helpers: sizes, times, file names and URLs as the screens show and send them.
 */
public class StringUtils {
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};
    private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");
    /** Characters the file servers and file systems refuse in a name. */
    private static final Pattern IRREGULAR_FILE_CHARS = Pattern.compile("[\\\\/:*?\"<>|]");
    private static final String BACKUP_TIME_PATTERN = "yyyy-MM-dd HH:mm";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Also treats the text "null" as empty, as servers send it for absent values.
     */
    public static boolean isEmptyOrNull(String s) {
        return isEmpty(s) || "null".equalsIgnoreCase(s.trim());
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isNumeric(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasChinese(String s) {
        return s != null && CHINESE.matcher(s).find();
    }

    /**
     * @return e.g. "0B", "512B", "1.5KB", "2.25GB"
     */
    public static String formatFileSize(long size) {
        if (size <= 0) {
            return "0B";
        }
        int unit = 0;
        double value = size;
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#.##").format(value) + SIZE_UNITS[unit];
    }

    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(millis));
    }

    public static String formatFileTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    public static String getBackupFormatTime(long millis) {
        return getBackupFormatTime(millis, BACKUP_TIME_PATTERN);
    }

    public static String getBackupFormatTime(long millis, String pattern) {
        if (isEmpty(pattern)) {
            pattern = BACKUP_TIME_PATTERN;
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * @return the extension after the last dot of the last path segment, without the dot; "" when
     * there is none
     */
    public static String getFileExtension(String name) {
        if (name == null) {
            return "";
        }
        String fileName = getFileNameByPath(name);
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(dot + 1);
    }

    public static String getFileNameByPath(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /**
     * "a/report.pdf", 2 gives "a/report(2).pdf"; a name without extension gets the number at its end.
     */
    public static String appendFileName(String name, int index) {
        String ext = getFileExtension(name);
        String base = ext.length() == 0 ? name : name.substring(0, name.length() - ext.length() - 1);
        return base + "(" + index + ")" + (ext.length() == 0 ? "" : "." + ext);
    }

    public static boolean isFileNameContainsIrregularChar(String name) {
        return name != null && IRREGULAR_FILE_CHARS.matcher(name).find();
    }

    public static String appendArgToUrl(String url, String key, String value) {
        if (url == null) {
            url = "";
        }
        String encoded;
        try {
            encoded = java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            encoded = value;
        }
        String sep = url.indexOf('?') < 0 ? "?" : (url.endsWith("?") || url.endsWith("&") ? "" : "&");
        return url + sep + key + "=" + encoded;
    }
}
