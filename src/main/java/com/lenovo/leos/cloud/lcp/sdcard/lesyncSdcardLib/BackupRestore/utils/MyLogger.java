package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

/**
 * Logger of the backup/restore engine; every line goes to LogUtil under the class tag.
 */
public final class MyLogger {

    private MyLogger() {
    }

    public static void logD(String tag, String msg) {
        LogUtil.d(tag, msg);
    }

    public static void logI(String tag, String msg) {
        LogUtil.i(tag, msg);
    }

    public static void logV(String tag, String msg) {
        LogUtil.v(tag, msg);
    }

    public static void logW(String tag, String msg) {
        LogUtil.w(tag, msg);
    }

    public static void logE(String tag, String msg) {
        LogUtil.e(tag, msg);
    }
}
