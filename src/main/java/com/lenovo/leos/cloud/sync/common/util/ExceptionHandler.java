package com.lenovo.leos.cloud.sync.common.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helper that appends handled exceptions, uncaught exceptions and free text to one trace
 * file on external storage.
 */
public final class ExceptionHandler {
    
    private static final String TAG = "LcpExceptionHandler";

    private static final String CAUGHT_EXCEPTION = "Warning:";
    private static final String UNCAUGHT_EXCEPTION = "Error:";

    /**
     * 2 MiB, which is 2,097,152 bytes. Once the file is larger than this, the next writer opened
     * truncates it instead of appending.
     */
    private static final int TRACE_LOG_FILE_SIZE = 1024 * 1024 * 2;

    private static boolean isInitialized = false;

    private ExceptionHandler() {
        // nothing to do,just for disable the default constructor
    }

    public static void init() {
        // Only the first call installs the wrapper. Later calls do nothing, so the handler is
        // never wrapped twice.
        if (!isInitialized) {
            final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    // The entry is written before the previous handler runs, because that handler
                    // usually ends the process.
                    traceThrowable(UNCAUGHT_EXCEPTION, ex);
                    defaultHandler.uncaughtException(thread, ex);
                }
            });
            isInitialized = true;
        }
    }

    /**
     * Handled exceptions are written with the "Warning:" prefix. Uncaught ones get "Error:".
     */
    public static void traceThrowable(Throwable ex) {
        traceThrowable(CAUGHT_EXCEPTION, ex);
    }

    public static void traceLog(String stringToTrace) {
        // Null or empty text writes nothing, not even the time line.
        if (TextUtils.isEmpty(stringToTrace)) {
            return;
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        PrintWriter pw = null;
        try {
            pw = getTraceFileWriter();
            if (pw != null) {
                pw.write("Info: Log time: " + formatter.format(new Date()) + "\n");
                pw.write(stringToTrace);
                pw.write("\n\n");
                pw.flush();
            }
        } catch (Exception e) {
            IOUtil.close(pw);
        } finally {
            IOUtil.close(pw);
        }

    }

    private static void traceThrowable(String prefix, Throwable ex) {
        // A null throwable writes nothing and is not logged.
        if (ex == null) {
            return;
        }
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        PrintWriter pw = null;
        try {
        	Log.d(TAG, " traceThrowable ",ex);
            pw = getTraceFileWriter();
            if (pw != null) {
                pw.write(prefix + "Exception time: " + formatter.format(new Date()) + "\n");
                ex.printStackTrace(pw);
                pw.write("\n\n");
                pw.flush();
            }
        } catch (Exception e) {
            IOUtil.close(pw);
        } finally {
            IOUtil.close(pw);
        }

    }

    /**
     * Returns null when the storage path is empty or the folder cannot be created. Each call opens
     * a new stream, which the caller must close.
     */
    private static PrintWriter getTraceFileWriter() throws FileNotFoundException, UnsupportedEncodingException {
        String strExternalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        File folder = new File(strExternalStorage + File.separator + "/data/com.lenovo.leos.cloud.sync/");
        PrintWriter printWriter = null;
        
        if (!TextUtils.isEmpty(strExternalStorage)) {
            if (folder.exists() || folder.mkdirs()) { // check if exist this folder, if false, then create this folder first, then return true or false
                File logFile = new File(strExternalStorage + File.separator + "/data/com.lenovo.leos.cloud.sync/lcp.sdk.trace.txt");
                FileOutputStream fos = null;
                // Size is checked only when the file is opened. One write may push it past the
                // limit, and it is cut on the next open.
                if (logFile.exists() && logFile.length() > TRACE_LOG_FILE_SIZE) {
                    fos = new FileOutputStream(logFile, false);
                } else {
                    fos = new FileOutputStream(logFile, true);
                }
                // Auto-flush is off, so callers flush before closing.
                printWriter = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"), false);
            }
        }


        return printWriter;
    }

}
