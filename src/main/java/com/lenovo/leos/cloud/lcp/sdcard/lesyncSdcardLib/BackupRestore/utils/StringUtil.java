/*
 * Null-safe string checks that treat surrounding whitespace as insignificant.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils;

public final class StringUtil {

    private StringUtil() {}

    /**
     * 重写String的isEmpty方法
     *
     * @param inStr
     * @return
     */
    public static boolean isEmpty(String inStr) {
        // Null, empty and whitespace-only strings all count as empty; for example, "   " returns
        // true.
        return inStr == null || inStr.length() == 0 || inStr.trim().length() == 0;
    }

    /**
     * 判断字符串是否相等
     *
     * @param str1Arg
     * @param str2Arg
     * @return
     */
    public static boolean equals(String str1Arg, String str2Arg) {
        String str1 = str1Arg == null ? "" : str1Arg.trim();
        // Null becomes "" before comparing, so equals(null, "  ") is true.
        String str2 = str2Arg == null ? "" : str2Arg.trim();
        return str1.equals(str2);
    }
}
