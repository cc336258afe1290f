/*
 * Records exceptions and free-text log entries in a trace file on external storage. It can also
 * install a process-wide handler that writes each uncaught exception there before passing it on.
 * Each entry opens a fresh UTF-8 writer through getTraceFileWriter, writes a header with a prefix
 * and a timestamp, then the body and a blank line, and closes the writer. Any failure while
 * writing is swallowed, so tracing never throws to its caller.
 */
package com.lenovo.leos.cloud.lcp.common.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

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

public final class LcpExceptionHandler {

    /**
     * Size limit in bytes: 2 * 1024 * 1024 = 2,097,152. A trace file larger than this is
     * overwritten on the next open rather than appended to.
     */
    private static final int TRACE_LOG_FILE_SIZE = 2 * 1024 * 1024;
    private static final String TAG = "LcpExceptionHandler";

    private static final String UNCAUGHT_EXCEPTION = "Error:";
    private static final String CAUGHT_EXCEPTION = "Warning:";
    /**
     * Makes repeated init calls install the wrapper only once. It is a plain static flag with no
     * locking.
     */
    private static boolean isInitialized = false;

    private LcpExceptionHandler() {
    }

    public static void init(){
        if(!isInitialized) {
            // The previous handler is captured before it is replaced, so the wrapper can delegate
            // to it after writing the trace.
            final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    traceThrowable(UNCAUGHT_EXCEPTION, ex);
                    defaultHandler.uncaughtException(thread, ex);
                }
            });
            isInitialized = true;
        }
    }

    /**
     * Entry point for exceptions the caller already caught, which get the Warning prefix. Uncaught
     * ones from init get Error.
     */
    public static void traceThrowable(Throwable throwable){
        traceThrowable(CAUGHT_EXCEPTION, throwable);
    }

    public static void traceLog(String log){
        // Null or empty text writes nothing and never touches storage.
        if (!TextUtils.isEmpty(log))
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            PrintWriter writer = null;
            try {
                writer = getTraceFileWriter();
                if (null != writer) {
                    String content = "Info: Log time: " + format.format(new Date()) + "\n";
                    writer.write(content);
                    writer.write(log);
                    writer.write("\n");
                    writer.write("\n");
                    writer.flush();
                }
            }
            catch (Exception ex) {
            }
            finally {
                IOUtil.close(writer);
            }
        }
    }

    private static void traceThrowable(String prefix, Throwable throwable){
        if (null != throwable)
        {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            PrintWriter writer = null;
            try
            {
                // Also sent to logcat before the file is opened, so it shows there even when no
                // writer can be made.
                Log.d(TAG, " traceThrowable ", throwable);
                writer = getTraceFileWriter();
                if (null != writer)
                {
                    String content = prefix + "Exception time: " + format.format(new Date()) + "\n";
                    writer.write(content);
                    throwable.printStackTrace(writer);
                    writer.write("\n");
                    writer.write("\n");
                    writer.flush();
                }
            }
            catch (Exception ex)
            {
                // 忽略
            }
            finally
            {
                IOUtil.close(writer);
            }
        }
    }

    /**
     * Returns null when the storage root path is empty or the directory can't be created, and
     * callers then skip writing. A missing file, or one of at most 2,097,152 bytes, is appended
     * to, so a file at exactly the limit still grows. One of 2,097,153 bytes is truncated and
     * restarted with the current entry.
     */
    private static PrintWriter getTraceFileWriter() throws FileNotFoundException, UnsupportedEncodingException {
        PrintWriter writer = null;
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File traceDir = new File(rootPath + File.separator + "/data/com.lenovo.leos.cloud.lcp/");

        // 创建跟踪目录
        if (!TextUtils.isEmpty(rootPath) && (traceDir.exists() || traceDir.mkdirs()))
        {
            File traceLogFile = new File(rootPath + File.separator + "/data/com.lenovo.leos.cloud.lcp/lcp.sdk.trace.txt");
            FileOutputStream outputStream = null;
            // 控制文件大小
            if (!traceLogFile.exists() || traceLogFile.length() <= TRACE_LOG_FILE_SIZE) {
                outputStream = new FileOutputStream(traceLogFile, true);
            }
            else {
                outputStream = new FileOutputStream(traceLogFile, false);
            }

            // Autoflush is off, which is why each caller flushes explicitly before closing.
            writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), false);
        }
        return writer;
    }
}
