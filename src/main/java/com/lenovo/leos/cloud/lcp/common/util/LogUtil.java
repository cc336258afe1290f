package com.lenovo.leos.cloud.lcp.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The engine's log: every line goes to logcat, and warnings and errors (and everything in debug
 * model) are also kept in a user log file, one line each starting with the level name, so the
 * user can send it with a feedback.
 */
public final class LogUtil {
    private static final String DEFAULT_TAG = "LCP";
    private static final String LOG_FILE_NAME = "lcp_user.log";
    /** The user log is cut back to nothing once it grows past this size. */
    private static final long MAX_LOG_FILE_SIZE = 2 * 1024 * 1024;

    private static Context context;
    private static boolean debugModel = false;
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    private LogUtil() {
    }

    /**
     * Remembers the application and turns on debug model for a debuggable build.
     */
    public static void init(Context app) {
        context = app.getApplicationContext() != null ? app.getApplicationContext() : app;
        ApplicationInfo info = context.getApplicationInfo();
        debugModel = info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebugModel() {
        return debugModel;
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String msg) {
        log(Log.DEBUG, DEFAULT_TAG, msg, null);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        log(Log.DEBUG, tag, msg, tr);
    }

    /** Logs only in debug model. */
    public static void devDebug(String tag, String msg) {
        if (debugModel) {
            log(Log.DEBUG, tag, msg, null);
        }
    }

    public static void i(String msg) {
        log(Log.INFO, DEFAULT_TAG, msg, null);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void w(String msg) {
        log(Log.WARN, DEFAULT_TAG, msg, null);
    }

    public static void w(Throwable tr) {
        log(Log.WARN, DEFAULT_TAG, tr == null ? null : tr.getMessage(), tr);
    }

    public static void w(String msg, Throwable tr) {
        log(Log.WARN, DEFAULT_TAG, msg, tr);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(Log.WARN, tag, msg, tr);
    }

    public static void e(String msg) {
        log(Log.ERROR, DEFAULT_TAG, msg, null);
    }

    public static void e(Throwable tr) {
        log(Log.ERROR, DEFAULT_TAG, tr == null ? null : tr.getMessage(), tr);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    private static void log(int level, String tag, String msg, Throwable tr) {
        if (tag == null) {
            tag = DEFAULT_TAG;
        }
        String text = msg == null ? "" : msg;
        if (tr != null) {
            Log.println(level, tag, text + '\n' + Log.getStackTraceString(tr));
        } else {
            Log.println(level, tag, text);
        }
        if (level >= Log.WARN || debugModel) {
            writeToFile(level, tag, text, tr);
        }
    }

    private static String levelName(int level) {
        switch (level) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
                return "ERROR";
            default:
                return "FATAL";
        }
    }

    private static synchronized void writeToFile(int level, String tag, String msg, Throwable tr) {
        String path = getDefaultLogFilePath();
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.length() > MAX_LOG_FILE_SIZE) {
            file.delete();
        }
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(file, true));
            writer.println(levelName(level) + " " + TIME_FORMAT.format(new Date()) + " " + tag + ": " + msg);
            if (tr != null) {
                tr.printStackTrace(writer);
            }
        } catch (IOException e) {
            Log.w(DEFAULT_TAG, "user log not written: " + e.getMessage());
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    private static Context context() {
        return context != null ? context : ContextUtil.getContext();
    }

    /**
     * The user log file in the app's files directory; null before a context is known.
     */
    public static String getDefaultLogFilePath() {
        Context ctx = context();
        if (ctx == null || ctx.getFilesDir() == null) {
            return null;
        }
        return new File(ctx.getFilesDir(), LOG_FILE_NAME).getAbsolutePath();
    }

    public static synchronized void clearUserLog() {
        String path = getDefaultLogFilePath();
        if (path != null) {
            new File(path).delete();
        }
    }

    /**
     * Posts a feedback text, with the user log when withLog is set, to the feedback address the app
     * names (Utility.commitFeedback: service rpms001), and tells whether the server took it (HTTP 200).
     */
    public static boolean upload(String content, boolean withLog) {
        try {
            JSONObject body = new JSONObject();
            body.put("content", content == null ? "" : content);
            body.put("model", Build.MODEL);
            body.put("version", ApkEnviroment.getAppVersionName());
            if (!TextUtils.isEmpty(Devices.getUserId())) {
                body.put("submitMail", Devices.getUserId());
            }
            if (withLog) {
                String path = getDefaultLogFilePath();
                if (path != null && new File(path).exists()) {
                    FileInputStream in = new FileInputStream(path);
                    body.put("log", IOUtil.readText(in));
                }
            }
            return Utility.commitFeedback(context(), body.toString());
        } catch (Exception e) {
            w("LogUtil", "feedback upload failed", e);
            return false;
        }
    }

    /**
     * Facts about the running app.
     */
    public static final class ApkEnviroment {
        private ApkEnviroment() {
        }

        public static String getAppVersionName() {
            Context ctx = context();
            if (ctx == null) {
                return null;
            }
            try {
                PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                return info.versionName;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
