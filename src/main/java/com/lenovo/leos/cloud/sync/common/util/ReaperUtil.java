/*
 * Wraps the Reaper AnalyticsTracker singleton so callers can report events, pages, user actions
 * and numbered parameters without checking initialization themselves, and keeps a local trace log.
 * Every forwarding method first checks isTrackerInitialized, so calls made while the tracker is
 * uninitialized are dropped rather than failing. Static fields remember the last tracked page and
 * user id across calls. Loading the class installs a default uncaught-exception handler that
 * writes the crash to trace.log on external storage before handing off to the previous handler,
 * and traceLog and traceThrowableLog write to the same file. setDailyReaper combines
 * setCommonParams with a stored date to send one summary event per day.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ReaperUtil {
    public static final String TAG = "ReaperUtil";

    private static final String CAUGHT_EXCEPTION = "-caughtException:";

    private static final String UNCAUGHT_EXCEPTION = "-uncaughtException:";
    
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; once trace.log is larger than this, the next write opens
     * it without append, so the file restarts with that single entry instead of growing further.
     */
    private static final int TRACE_LOG_FILE_SIZE = 2 * 1024 * 1024;
    
    private ReaperUtil() {}

    static {
        // Runs once when the class is first loaded, so the crash handler is in place as soon as
        // any ReaperUtil member is first used, for example on the first checkOrInit call.
        setUncaughtExceptionHandler();
    }
    
    /**
     * Initializes the tracker and Devices only the first time; later calls see
     * isTrackerInitialized return true and do nothing, so Devices.checkOrInit is skipped as well.
     */
    public static void checkOrInit(Context context) {
        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
        if (!analyticsTracker.isTrackerInitialized()) {
            analyticsTracker.initialize(context);
            Devices.checkOrInit(context);
        }
    }
    
    /**
     * Unlike most of the track methods this has no try/catch, so an exception from the tracker
     * reaches the caller; the debug log is written even when the event is then dropped.
     */
    public static void trackEvent(String category, String action, String label, int value) {
    	if (Devices.debug) {
		   	Log.d(TAG, "trackEvent, category:" + category + ",action:" + action + ",label:" + label +",value:" + value); 	
        }
    	
        if (AnalyticsTracker.getInstance().isTrackerInitialized())
            AnalyticsTracker.getInstance().trackEvent(category, action, label, value);
    }
    
    /**
     * Last value passed to setUserId, used only to skip repeated calls; it is updated even when
     * the tracker is not initialized, so that id is not sent again later.
     */
    private static String lastUserId;
    /**
     * Page most recently resumed through trackPage; pausing it is how trackPage closes the
     * previous page before opening the next.
     */
    private static String lastActivity = null;

    /**
     * Switches the tracked page, e.g. trackPage("A") then trackPage("B") sends pause A, then
     * resume B. A null argument only pauses the last page and leaves lastActivity set, so the next
     * call pauses it again.
     */
    public static void trackPage(String activity) {
        try {
            if (lastActivity != null)
                trackPagePause(lastActivity);
            
            if (activity != null) {
                trackPageResume(activity);
                lastActivity = activity;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void setUserId(String userId) {
        try {
            // TextUtils.equals treats two nulls as equal, so repeated null or identical ids are
            // ignored; an empty id is forwarded as null.
            if (!TextUtils.equals(lastUserId, userId)) {
                lastUserId = userId;
                if (AnalyticsTracker.getInstance().isTrackerInitialized()) {
                    AnalyticsTracker.getInstance().setUserId(
                            TextUtils.isEmpty(userId) ? null : userId);
                }
            }
        } catch (Exception e) {
            
        }
    }

    /**
     * Forwards only non-null actions; exceptions from the tracker are printed and swallowed.
     */
    public static void trackUserAction(String userAction) {
        try {
            if (Devices.debug) {
                Log.d(TAG, "trackUserAction, userAction:" + userAction);
            }
            if (null != userAction && AnalyticsTracker.getInstance().isTrackerInitialized())
                AnalyticsTracker.getInstance().trackUserAction(userAction);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same as the one-argument form, but both userAction and pageName must be non-null.
     */
    public static void trackUserAction(String userAction, String pageName) {
        try {
            if (Devices.debug) {
                Log.d(TAG, "trackUserAction, userAction:" + userAction + " pageName:" + pageName);
            }
            if (null != userAction && null != pageName
                    && AnalyticsTracker.getInstance().isTrackerInitialized())
                AnalyticsTracker.getInstance().trackUserAction(userAction, pageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void trackPagePause(String activity) {
        try {
            if (Devices.debug) {
                Log.d(TAG, "trackPagePause, activity:" + activity);
            }
            if (null != activity && AnalyticsTracker.getInstance().isTrackerInitialized())
                AnalyticsTracker.getInstance().trackPagePause(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void trackPageResume(String activity) {
        try {
            if (Devices.debug) {
                Log.d(TAG, "trackPageResume, activity:" + activity);
            }
            
            if (null != activity && AnalyticsTracker.getInstance().isTrackerInitialized()) 
                AnalyticsTracker.getInstance().trackPageResume(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * No try/catch here; the id selects the slot, and setCommonParams uses ids 1 to 4 while
     * setDailyReaper uses 5.
     */
    public static void setParam(int id, String paramName, String paramValue) {
    	if (AnalyticsTracker.getInstance().isTrackerInitialized())
    	    AnalyticsTracker.getInstance().setParam(id, paramName, paramValue);
    }
    
    /**
     * Turns a checkbox array into a comma-separated list of the 1-based positions of the true
     * entries, e.g. {false, true, true, false, true} gives "2,3,5", and an all-false or empty
     * array gives "". A comma is added only once something is already in the builder; a null array
     * throws NullPointerException from the for-each.
     */
    public static String resolveCheckItems(boolean[] values){
    	StringBuilder sb = new StringBuilder();
    	int index = 1;
    	for( boolean value : values ){
    		if( value ){
    			if( index != 1 && sb.length() != 0 ){
    				sb.append(",");
    			}
    			sb.append("" + index);
    		}
    		index ++;
    	}
    	return sb.toString();
    }
    
    private static void setUncaughtExceptionHandler() {
        // The previous default handler is captured before it is replaced, so crashes still reach
        // it after being logged.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                traceThrowableLog(UNCAUGHT_EXCEPTION, throwable);
                
                // 释放唤醒锁
                WakeLockUtil.releaseWakeLock();
                
                // Delegating last lets the log write and wake-lock release finish before the
                // previous handler runs.
                defaultHandler.uncaughtException(thread, throwable);
            }
            
        });
    }
    
    /**
     * Entry point for exceptions the app catches; the caught prefix tells these entries apart from
     * crash entries in the same file.
     */
    public static void traceThrowableLog(Throwable throwable) {
        traceThrowableLog(CAUGHT_EXCEPTION, throwable);
    }
    
	/**
	 * Writes nothing when the storage root path is empty or the directory cannot be created; any
	 * Exception, including I/O failures, is swallowed so logging does not throw into a crash
	 * handler or caller.
	 */
	public static void traceThrowableLog(String prefix, Throwable throwable) {
		// A new formatter per call means no SimpleDateFormat instance is shared between threads,
		// which matters because this can run on whichever thread crashed.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		FileOutputStream outputStream = null;
		try {
			throwable.printStackTrace();
			String dataPath = ExternalStorage.getStorageRootPath();
			File dataDir = new File(dataPath + File.separator + "/data/com.lenovo.leos.cloud.sync/");
			if (!TextUtils.isEmpty(dataPath)) {
			    if (dataDir.exists() || dataDir.mkdirs()) {
			        File logFile = new File(dataPath + File.separator + "/data/com.lenovo.leos.cloud.sync/trace.log");
			        
			        // Over the size limit the file is reopened in overwrite mode and earlier
			        // entries are discarded; otherwise the entry is appended.
			        if (logFile.exists() && logFile.length() > TRACE_LOG_FILE_SIZE) {
			            outputStream = new FileOutputStream(logFile, false);
			        } else {
			            outputStream = new FileOutputStream(logFile, true);
			        }
			        
					// Each entry is a header of app and user details from Devices, a timestamp
					// line starting with the prefix, the stack trace and a blank line. The flush
					// is needed because finally closes only the underlying stream, not the
					// writer's buffer.
					PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"));
					printWriter.write("Package name: " + Devices.packageName + "\n");
					printWriter.write("Version name: " + Devices.versionName + "\n");
					printWriter.write("Version code: " + Devices.versionCode + "\n");
					printWriter.write("Channel: " + Devices.channel + "\n");
					printWriter.write("User Id: " + Devices.userId + "\n");
					printWriter.write(prefix + "Exception time: " + dateFormat.format(new Date()) + "\n");
					throwable.printStackTrace(printWriter);
					printWriter.write("\n\n");
					printWriter.flush();
			    }
			}
		} catch (Exception e) {
		    // just throw away
		} finally {
			StreamUtil.close(outputStream);
		}
	}
	
	/**
	 * Writes a free-text entry to the same trace.log with the same header and size rule, using a
	 * "Log time:" line and no stack trace.
	 */
	public static void traceLog(String msg) {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		PrintWriter printWriter = null;
		try {
			String dataPath = ExternalStorage.getStorageRootPath();
			File dataDir = new File(dataPath + File.separator + "/data/com.lenovo.leos.cloud.sync/");
			if (!TextUtils.isEmpty(dataPath)) {
                if (dataDir.exists() || dataDir.mkdirs()) {
                    File logFile = new File(dataPath + File.separator + "/data/com.lenovo.leos.cloud.sync/trace.log");
                    FileOutputStream outputStream;
                    if (logFile.exists() && logFile.length() > TRACE_LOG_FILE_SIZE) {
                        outputStream = new FileOutputStream(logFile, false);
                    } else {
                        outputStream = new FileOutputStream(logFile, true);
                    }
                    
                    printWriter = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"));
					printWriter.write("Package name: " + Devices.packageName + "\n");
					printWriter.write("Version name: " + Devices.versionName + "\n");
					printWriter.write("Version code: " + Devices.versionCode + "\n");
					printWriter.write("Channel: " + Devices.channel + "\n");
					printWriter.write("User Id: " + Devices.userId + "\n");
					printWriter.write("Log time: " + dateFormat.format(new Date()) + "\n");
					printWriter.write(msg);
					printWriter.write("\n\n");
					printWriter.flush();
				}
			}
		} catch (Exception e) {
		} finally {
		    StreamUtil.close(printWriter);
		}
	}
    
    public static final String DATE_STYLE = "yyyyMMdd";
    /**
     * SettingTools key holding the yyyyMMdd date of the last successful daily report.
     */
    private static final String REAPER_DAILY_DATE = "REAPER_DAILY_DATE";

    // Reports the daily event at most once per calendar day
    public static void setDailyReaper(Context context, int count) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_STYLE);
        String date = dateFormat.format(new Date());
        // Comparing whole yyyyMMdd strings makes the check roll over at local midnight rather than
        // 24 hours after the last report; the default "-1" never matches a formatted date, so the
        // first run always reports.
        if(!date.equals(SettingTools.readString(context, REAPER_DAILY_DATE, "-1"))){
            try{
                //设置公共参数
                String appInfo = ApplicationUtil.getMetaData(context,  "lenovo:channel");
                setCommonParams(context);
                setParam(5, "userName", Utility.getUserName(context));
                //上报事件
                trackEvent("PCMGen", "G03", appInfo, count);
                // The date is saved only after the event call returns, so an exception from
                // setCommonParams or the lookups leaves the old date, and the next call retries.
                SettingTools.saveString(context, REAPER_DAILY_DATE, date);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Fills parameter slots 1 to 4. The declared NameNotFoundException and any other exception
     * here, such as one from reading the device id, propagate to the caller; setDailyReaper prints
     * and swallows them.
     */
    public static void setCommonParams(Context context) throws PackageManager.NameNotFoundException{
        //设置公共参数
        PackageInfo packageInfo = ApplicationUtil.getCurPackageInfo(context);
        setParam(1, "versionCode", String.valueOf(packageInfo.versionCode));
        setParam(2,"versionName",String.valueOf(packageInfo.versionName));
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
        String imei = tm.getDeviceId();  
        setParam(3, "deviceId",imei);
        setParam(4, "deviceModel", Build.MODEL);
    }
}
