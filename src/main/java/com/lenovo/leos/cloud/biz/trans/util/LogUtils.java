/*
 * Logs messages to logcat and, when saving is enabled, appends them with a timestamp to a per-run
 * file in a dated folder on external storage. One shared instance lives in a static field.
 * createLogUtils builds it, and rebuilds it when the requested save setting differs from saveFlag.
 * getLogUtils builds a default one on demand, and destroy drops the reference so the next call
 * builds again. Building an instance with saving on first deletes dated folders older than three
 * days, then opens the new file behind a 2 KB buffer.
 */
package com.lenovo.leos.cloud.biz.trans.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogUtils {

    private static final String TAG = "LogUtils";
    private static final String LOGDIR = "/.leplusSDKLog/";
    /**
     * The bracketed timestamp prefixes each logcat line and each line written to the file.
     */
    private final SimpleDateFormat mDataFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]: ");
    private final SimpleDateFormat mDataFormat2 = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    /**
     * Names the per-day log folders. Because the zero-padded year-month-day form sorts in string
     * order the same way it sorts in date order, the cleanup below can compare names as strings.
     */
    private final SimpleDateFormat mDataFormat3 = new SimpleDateFormat("yyyy-MM-dd");
    private BufferedWriter mWriter = null;
    private static LogUtils m_logUtils = null;
    private static boolean saveFlag = false;

    private LogUtils(String logFilePrefix, boolean isSave) {
        if (!isSave)
            return;

        // Remove log folders older than three days
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -3);
        String previousDate = mDataFormat3.format(calendar.getTime());
        String folder = Environment.getExternalStorageDirectory() + LOGDIR;

        File d = new File(folder);
        if (d.exists()) {
            File[] files = d.listFiles();
            if (files != null)
                for (int i = 0; i < files.length; i++) {
                    // This is a lexicographic comparison, so any entry whose name sorts before the
                    // cutoff day is removed together with its files. A folder for the cutoff day
                    // itself compares equal and is kept.
                    if (previousDate.compareTo(files[i].getName()) > 0) {
                        File[] sonfiles = files[i].listFiles();
                        for (int j = 0; j < sonfiles.length; j++)
                            sonfiles[j].delete();
                        files[i].delete();
                    }
                }
            else
                d.delete();
        }

        String path = Environment.getExternalStorageDirectory() + LOGDIR
                + mDataFormat3.format(new Date());

        File path_file = new File(path);
        if (!path_file.isDirectory()) {
            if (!path_file.mkdirs()) {
                Log.e(TAG, "Unable to create directory " + path_file);
                return;
            }
        }

        // The file name is the prefix plus the start time to the second, so instances built on the
        // same day share a folder but get separate files unless they are built within the same
        // second.
        path = path + "/" + logFilePrefix + "_" + mDataFormat2.format(new Date());
        Log.d(TAG, "new path=" + path);

        try {
            // If opening fails, mWriter stays null and printAndSave then only logs to logcat.
            this.mWriter = new BufferedWriter(new FileWriter(path), 2 * 1024);
        } catch (IOException e) {
            Log.e(TAG, "create log file error" + e);
        }
    }

    public static LogUtils createLogUtils(String logFilePrefix, boolean isSave) {
        if (m_logUtils == null) {
            Log.d(TAG, "createLogUtils() Create new log utils!!");
            m_logUtils = new LogUtils(logFilePrefix, isSave);
        } else if (saveFlag != isSave) {
            Log.d(TAG, "createLogUtils() Recreate new log utils!!");
            saveFlag = isSave;
            m_logUtils = new LogUtils(logFilePrefix, isSave);
        } else {
            Log.d(TAG, "createLogUtils() already created log utils!!");
        }
        return m_logUtils;
    }

    public static LogUtils getLogUtils() {
        if (m_logUtils == null) {
            Log.d(TAG, "getLogUtils() call create new log utils!!");
            // Uses the stored saveFlag, so this default instance writes to a file only if an
            // earlier call set that flag to true.
            m_logUtils = createLogUtils("defaultService", saveFlag);
        } else {
            Log.d(TAG, "getLogUtils() already created log utils!!");
        }
        return m_logUtils;
    }

    /**
     * 打印log，并保存到本地文件
     */
    public void printAndSave(String tag, String log) {

        Log.d(tag, this.mDataFormat.format(new Date()) + log);
        // There is no writer when saving was off or when the folder or file could not be created.
        if (this.mWriter == null) {
            return;
        }

        try {
            this.mWriter.write(this.mDataFormat.format(new Date()));
            this.mWriter.write(tag + "   " + log);
            this.mWriter.write("\n");
            // Flushing after every line keeps the file current at the cost of one write per call.
            this.mWriter.flush();
        } catch (IOException e) {
            Log.e(TAG, "write: error" + e);
        }
    }
    
    public static void destroy(){
        // The next createLogUtils or getLogUtils call then builds a fresh instance.
        m_logUtils = null;        
    }
}
