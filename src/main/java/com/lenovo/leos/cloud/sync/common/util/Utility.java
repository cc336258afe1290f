/*
 * Static helpers for an Android sync client: they read the foreground task, run work on AsyncTask,
 * resolve server base addresses and build HttpURIMaker objects per service id, build a cached
 * User-Agent string, post crash feedback, and tidy log sentences for display. Address getters
 * first ask PsServerInfo, then let isDebug, which reads the run-mode string resource, swap in a
 * development address. errorFeedBack renders a stack trace into JSON and hands it to
 * commitFeedback, which posts it through BaseNetWorker on the caller's thread. Both appendLog
 * overloads share trimLeft, matchPattern and the compiled size-unit pattern. The only mutable
 * shared state is the cached userAgent.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import com.lenovo.leos.cloud.lcp.common.LcpConstants;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.constants.AppConstants;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.lsf.lds.PsServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Final class with a private constructor, so only its static members are used.
 */
public final class Utility {

	private Utility() {
	}

	/**
	 * Looks at just the single most recent task and compares its top activity's package with this
	 * app's package. A null or empty task list gives false.
	 */
	public static boolean isTopApp(Context context) {
		String packageName = context.getPackageName();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null && tasks.size() > 0) {
			RunningTaskInfo info = tasks.get(0);
			ComponentName top = info.topActivity;
			if (packageName.equals(top.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes its ActivityManager from ApplicationUtil's context, not from the caller.
	 * ComponentName.getClassName is fully qualified, so className must be too.
	 */
	public static boolean isTopActivity(String className) {
		ActivityManager am = (ActivityManager)ApplicationUtil .getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null && tasks.size() > 0) {
			RunningTaskInfo info = tasks.get(0);
			ComponentName top = info.topActivity;
			if (className.equals(top.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A null or empty array, or no running task, gives false before any matching. Otherwise one
	 * task lookup feeds a linear match over the names.
	 */
	public static boolean isTopActivity(String[] classNames) {
		if (classNames == null || classNames.length == 0) {
			return false;
		}
		
		ActivityManager am = (ActivityManager)ApplicationUtil.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.size() == 0) {
			return false;
		}
			
		String className = tasks.get(0).topActivity.getClassName();
		for (String name : classNames) {
			if (name.equals(className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * getCallingPackage is empty unless the activity was started for a result. The fallback then
	 * returns the base activity's class name of the top task, not a package name. The result stays
	 * null or empty when there is no task.
	 */
	public static String getActivityCallingPackage(Activity activity) {
		String caller = activity.getCallingPackage();
		if(TextUtils.isEmpty(caller)) {
			ActivityManager am = (ActivityManager)ApplicationUtil.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningTaskInfo> tasks = am.getRunningTasks(1);
			if (tasks != null && tasks.size() > 0) {
				RunningTaskInfo info = tasks.get(0);
				ComponentName top = info.baseActivity;
				caller = top.getClassName();
			}
			
		}
		return caller;
	}

	/**
	 * Wraps the runnable in an AsyncTask that starts at once. The task is returned so the caller
	 * can later pass it to stopAsync.
	 */
	public static AsyncTask<Void, Void, Void> runAsync(final Runnable runnable) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				runnable.run();
				return null;
			}
		};
		task.execute(new Void[0]);
		return task;
	}
	
	/**
	 * Only a RUNNING task is cancelled, so a PENDING or FINISHED one is left as is. cancel(true)
	 * interrupts the worker, and the wrapped runnable only stops if it reacts to that interrupt.
	 */
	public static void stopAsync(AsyncTask<Void, Void, Void> task) {
		if (task != null) {
			if (task.getStatus() == AsyncTask.Status.RUNNING) {
				task.cancel(true);
			}
		}
	}


	/**
	 * Zero or negative input gives "". Otherwise the value is formatted as yyyy-MM-dd in the
	 * default time zone, so 86400000 in UTC gives 1970-01-02. Each call builds its own
	 * SimpleDateFormat, because that class keeps mutable state.
	 */
	public static String getStringDate(long milliseconds) {
		String dateString = "";
		if (milliseconds > 0) {
			Date date = new Date(milliseconds);
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			dateString = dateFormat.format(date);
		}
		return dateString;
	}

	/**
	 * Case-insensitive match of the run-mode string resource against "debug". The server-path
	 * helpers below use it to switch to development addresses.
	 */
	public static boolean isDebug(Context context) {
		return "debug".equalsIgnoreCase(context.getString(R.string.app_runMode));
	}	

	/**
	 * The dialog is built inside a runnable handed to ThreadUtil.runOnUiThread, so callers on any
	 * thread can use it. Its texts come from the application context while the dialog is tied to
	 * the activity.
	 */
	public static void showNetDialog(final Activity activity) {
		final Context context = activity.getApplicationContext();
		ThreadUtil.runOnUiThread(new Runnable() {
			public void run() {
				DialogUtil.showTipDialog(activity, context
						.getString(R.string.net_title),
						context.getString(R.string.net_not_connect),
						context.getString(R.string.netsetting),
						context.getString(R.string.result_cancel), true,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The dialog is dismissed first for every button. Only BUTTON1,
								// the legacy name of the positive button, then opens the network
								// settings.
								DialogUtil.dismissDialog();
								switch (which) {
								case DialogInterface.BUTTON1:
									NetworksUtil.opentNetworkSettingActivity(activity);
									break;
								}
							}
						});
			}
		});
	}

	/**
	 * Order matters: the looked-up address is replaced by the debug address in debug mode, and the
	 * production fallback only fills an empty result. So a debug build always gets the development
	 * address.
	 */
	public static String getContactAPIServerPath(Context context) {
		String url = "";
		url = PsServerInfo.queryServerUrl(context,
				"rpim001");
		boolean isDebug = isDebug(context);
		if (isDebug) {
			url = "http://devserver.example/pimapi/";
		}
		if (TextUtils.isEmpty(url)) {
			url = "https://prodserver.example/pimapi/";
		}
		return url;
	}

	/**
	 * Filled by the first getUserAgent call that has a context. After that the same string is
	 * returned for the life of the process.
	 */
	private static String userAgent = null;

	/**
	 * A non-empty cache wins. With a null context and no cache, the result is null.
	 */
	public static String getUserAgent(Context context) {
		if (!TextUtils.isEmpty(userAgent) || context == null) {
			return userAgent;
		}

		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;
		// A failed package lookup only drops the version part, so the rest of the string is still
		// built.
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
		}
		Locale locale = Locale.getDefault();

		// Resulting shape: prefix version/code (Linux; U; Android release; lang-country; model;
		// Build/id[; Channel/x]) deviceId, with language and country lowercased, for example
		// en-us.
		StringBuffer sb = new StringBuffer();
		sb.append("EasySync ");
		if (pi != null) {
			sb.append(pi.versionName);
			sb.append('/');
			sb.append(pi.versionCode);
		}

		sb.append(" (Linux; U; Android ");
		sb.append(android.os.Build.VERSION.RELEASE);
		sb.append("; ");
		sb.append(locale.getLanguage() == null ? "en" : locale.getLanguage()
				.toLowerCase());
		sb.append('-');
		sb.append(locale.getCountry() == null ? "" : locale.getCountry()
				.toLowerCase());
		sb.append("; ");
		sb.append(android.os.Build.MODEL);
		sb.append("; Build/");
		sb.append(android.os.Build.ID);

		// Channel:
		try {
			// The channel comes from the application meta-data and is added only when non-empty.
			// Any failure here just leaves it out.
			ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(null != appInfo && null != appInfo.metaData) {
				String channel = appInfo.metaData.getString("lenovo:channel");
				if(!TextUtils.isEmpty(channel)){
					sb.append("; Channel/");
					sb.append(channel);
				}
			}
		} catch (Exception e) {
		}
		
		sb.append(") ");

		// The device id goes after the closing parenthesis. A null id is appended as the text null
		// by StringBuffer, and a thrown exception (such as a missing permission) is swallowed so
		// the rest of the string still counts.
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			sb.append(tm.getDeviceId());
		} catch (Exception e) {
			// Give up!
		}

		// Cached only here, so later locale changes never reach the stored string.
		userAgent = sb.toString();
		return userAgent;
	}

	/**
	 * Tag placed at the end of every feedback title.
	 */
	private static final String _EXCEPTIONS = "System Exception";
	/**
	 * Most characters of stack trace text sent in one feedback.
	 */
	private static final int LOG_TOTAL = 2000;

	/**
	 * Runs the network post synchronously, so it must not be called on the main thread. Every
	 * exception, including those thrown by commitFeedback, is printed and swallowed, so the caller
	 * learns nothing of the outcome.
	 */
	public static void errorFeedBack(Context context, Exception e, String model) {

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Writer writer = new PrintWriter(out);
			e.printStackTrace((PrintWriter) writer);
			// Closing flushes the PrintWriter into the byte stream; reading before that could give
			// a short or empty trace.
			writer.close();
			String content = out.toString();

			// A 3500-character trace is cut to its first 2000 characters, and one of exactly 2000
			// is kept whole.
			if (content.length() >= LOG_TOTAL) {
				content = content.substring(0, LOG_TOTAL);
			}

			JSONObject reqDataObject = new JSONObject();

			reqDataObject.put("model", model);
			reqDataObject.put("content", content);
			String uname = Devices.getUserId();
			if (!TextUtils.isEmpty(uname)) {
				reqDataObject.put("submitMail", uname);
			}
			// Gives, for example, name(code): model followed by a tab and the fixed tag.
			String title = String.format("%s(%d): %s\t%s",
					Devices.getVersionName(), Devices.getVersionCode(),
					Devices.getDeviceModel(), _EXCEPTIONS);
			reqDataObject.put("title", title);

			commitFeedback(context, reqDataObject.toString());
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Sends the body as JSON with the extra x-request-by header. It returns true only for status
	 * 200; a null response or any other status gives false, the latter logged with its status
	 * line. Exceptions from BaseNetWorker reach the caller.
	 */
	public static boolean commitFeedback(Context context, String data)
			throws STAuthorizationException, IOException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException, UserCancelException {
		HttpURIMaker maker = new HttpURIMaker(context,
				"feedback/logreport/LenovoSync/submit.action", "rpms001",
				"feedbackhost.example", false);
		maker.addHeader("x-request-by", "ajax");
		maker.addHeader("Content-Type", "application/json");
		HttpResponse response = BaseNetWorker.doPostResponse(context, maker,
				data);

		if (null != response) {
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				LogUtil.d("Feedback", "Commit successful");
				return true;
			} else {
				LogUtil.w("Feedback", "Commit response: " + statusLine.toString());
			}
		}
		return false;
	}
	
	/**
	 * Unlike the other path helpers, there is no fallback address. With an empty lookup outside
	 * debug mode, the result is the bare relative path.
	 */
	@Deprecated
	public static String getFeedbackURL(Context context) {
		String url = "";
		url = PsServerInfo.queryServerUrl(context, "rpms001");
		boolean isDebug = isDebug(context);
		if (isDebug) {
			url = "http://devserver.example/smsapi/";
		}
		return url + "feedback/logreport/LenovoSync/submit.action";
	}

	/**
	 * A null or empty versionName gives "0.1.0", while a failed package lookup gives "".
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionName = info.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "0.1.0";
			}
		} catch (Exception e) {
		}
		return versionName;
	}

	/**
	 * Reads the label of this app's ApplicationInfo, giving "" if the lookup throws or the label
	 * is null.
	 */
	public static String getAppName(Context context) {
		String appName = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			CharSequence charSequence = packageManager
					.getApplicationLabel(packageInfo.applicationInfo);
			if (charSequence != null) {
				appName = charSequence.toString();
			}
		} catch (Exception e) {
		}
		return appName;
	}

	/**
	 * With two or more ids, all but the last are joined with no separator, then the separator,
	 * then the last. So ids a, b, c give A, B, separator, C. A single id gives its text followed
	 * by the separator. At least one id is required, since messageIds[0] is read.
	 */
	public static String getAllLog(Context context, String separator,
			int... messageIds) {
		StringBuffer logMsg;
		if (messageIds.length > 1) {
			logMsg = new StringBuffer();
			for (int i = 0; i < messageIds.length - 1; i++) {
				logMsg.append(context.getString(messageIds[i]));
			}
			logMsg.append(separator);
			logMsg.append(context.getString(messageIds[messageIds.length - 1]));
		} else {
			logMsg = new StringBuffer();
			logMsg.append(context.getString(messageIds[0]));
			logMsg.append(separator);
		}
		return logMsg.toString();
	}
	
	public static String getPID(Context context) {
		return "-1";
	}

	/**
	 * Unlike getContactAPIServerPath, a throwing lookup returns null at once, before the debug
	 * override is applied.
	 */
	public static String getAppAPIServerPath(Context context) {
		String url = "";
		try {
			url = PsServerInfo.queryServerUrl(context,
					"rpca001");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		boolean isDebug = isDebug(context);
		if (isDebug) {
			url = "http://devserver.example/appapi/";
		}
		if (TextUtils.isEmpty(url)) {
			url = "https://prodserver.example/appapi/";
		}
		return url;
	}
	
	/**
	 * Throws NameNotFoundException for an unknown package. The returned Bundle is null when the
	 * manifest declares no meta-data.
	 */
	public static Bundle getMetaData(Context context) throws NameNotFoundException {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo appInfo = pm.getApplicationInfo(
				context.getPackageName(), PackageManager.GET_META_DATA);
		return appInfo.metaData;
	}

	@Deprecated
	public static boolean isNetworkConnected(Context context) {
		return true;
	}

	public static int getAndroidSDKVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }
	
	/**
	 * Keeps a per-key call counter in SettingTools. The view is hidden once the stored count
	 * before this call exceeds total, and the counter then rises. With total 3, calls one to four
	 * read 0 to 3 and do nothing, and the fifth reads 4 and hides. It never sets the view visible.
	 */
	public static void newImageViewShow(View newView, Context context, int total, String key ){
		int value = SettingTools.readInt(key, 0);
		if(value > total){
			newView.setVisibility(View.INVISIBLE);
		}
		value++;
		SettingTools.saveInt(key, value);
	}
	
	/**
	 * time * 1000 is int arithmetic, so time must stay at or below 2147483. A negative product
	 * makes Thread.sleep throw, which is printed like an interruption; catching
	 * InterruptedException also clears the thread's interrupt flag.
	 */
	public static void sleepForSeconds( int time ){
		try {
			Thread.sleep(time * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void sleepForMilliseconds( int time ){
		try {
			Thread.sleep(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The factories down to getOssNoLpsustURIMaker2 each pair a fixed sid string with a host name
	 * for HttpURIMaker. The four-argument ones leave the constructor's last flag at its default.
	 */
	public static HttpURIMaker getActivityURIMaker(Context aContext, String aPath) {
		return new HttpURIMaker(aContext, aPath, 
				"rpat001", 
				"datahost.example");
	}
	
	public static HttpURIMaker getAppURIMaker(Context aContext, String aPath) {
		return new HttpURIMaker(aContext, aPath, 
				"rpca001", 
				"datahost.example");
	}
	
	public static HttpURIMaker getPhotoURIMaker(Context aContext, String aPath) {
		return new HttpURIMaker(aContext, aPath, 
				"rpcp001", 
				"mediahost.example");
	}
	
	public static HttpURIMaker getNetdiskURIMaker(Context aContext, String aPath) {
		return new HttpURIMaker(aContext, aPath, 
				"rpng001", 
				"datahost.example");
	}
	
	/**
	 * The variants ending in NoLpsustURIMaker pass false as the extra constructor flag, as
	 * commitFeedback does.
	 */
	public static HttpURIMaker getPhotoNoLpsustURIMaker(Context aContext, String aPath) {
		return new HttpURIMaker(aContext, aPath, 
				"rpcp001", 
				"mediahost.example",false);
	}
	
	public static HttpURIMaker getReportNoLpsustURIMaker(Context aContext, String aPath) {
		return new HttpURIMaker(aContext, aPath, 
				"rrpt001", 
				"datahost.example",false);
	}
	
	public static HttpURIMaker getDocURIMaker(Context aContext, String aPath) {
		return new HttpURIMaker(aContext, aPath, 
				"rpdo001", 
				"datahost.example");
	}
	
	public static HttpURIMaker getMmsURIMaker(Context aContext, String aPath) {
		return new HttpURIMaker(aContext, aPath, 
				"rmms001", 
				"datahost.example");
	}
	
	public static HttpURIMaker getOssNoLpsustURIMaker1(Context aContext, String aPath) {
		return new HttpURIMaker(aContext, aPath, 
				"rpnd001", 
				"mediahost.example",false);
	}
	
	public static HttpURIMaker getOssNoLpsustURIMaker2(Context aContext, String aPath) {
		return new HttpURIMaker(aContext, aPath, 
				"rpnd002", 
				"mediahost.example",false);
	}
	
	/**
	 * Digits and optional spaces, then k, m or g with an optional b as group 1, not followed by a
	 * word character. So 10kb gives kb and 5 mb gives mb, while 3gbx has no match. Only lowercase
	 * units match, which appendLog ensures by lowercasing first.
	 */
	private final static Pattern pattern = Pattern.compile("(?:\\d+\\s*)((k|m|g)b?)(?!\\w)");

	/**
	 * A null context is replaced with the application context. Each object is trimmed and
	 * lowercased in the US locale unless it is exactly SMS or MMS. Then sms and mms are restored
	 * to uppercase; the optional groups mean this also happens inside words. Each object is then
	 * appended after the word-split string. With a space as split, objects Backup and sms done
	 * turn an empty message into Backup SMS done.
	 */
	public static StringBuilder appendLog(Context context, 
			StringBuilder message, String... objects) {
		if (context == null) {
			context = Devices.getsApplicationContext();
		}
		final String wordSplit = getString(context, R.string.word_split);
		final boolean blank = isBlankLanguage(context);
		for (String obj : objects) {
			//sms -> SMS
			obj = obj.trim();
			if (!"SMS".equals(obj) && !"MMS".equals(obj)) {
				obj = obj.toLowerCase(Locale.US);
			}
			obj = obj.replaceAll("([^\\w]?)sms([^\\w]?)", "$1SMS$2");
			obj = obj.replaceAll("([^\\w]?)mms([^\\w]?)", "$1MMS$2");
			
			if (blank) {
				message.append(wordSplit).append(obj);
			} else {
				message.append(wordSplit).append(obj);
			}
		}
		
		// Removes the split string placed before the first object, so the capitalisation below
		// sees the first real character.
		trimLeft(message);
		
		if (message.length() > 0) {
			char firstCh = message.charAt(0);
			if (Character.isLowerCase(firstCh)) {
				message.replace(0, 1, String.valueOf(Character.toUpperCase(firstCh)));
			}
		}
		// upper-case size units after numbers, e.g. 10kb -> 10KB
		
		matchPattern(message);
		return message;
	}
	
	/**
	 * Ids below 100000 are appended as their decimal number; larger ids are read as string
	 * resources. Unlike the string overload, sd also becomes SD.
	 */
	public static StringBuilder appendLog(Context context, 
			StringBuilder message, int... ids) {
		if (context == null) {
			context = Devices.getsApplicationContext();
		}
		final String wordSplit = getString(context, R.string.word_split);
		for (int id : ids) {
			//sms -> SMS
			String obj = (id < 100000 ? Integer.toString(id) : getString(context, id)).trim();
			if (!"SMS".equals(obj) && !"MMS".equals(obj)) {
				obj = obj.toLowerCase(Locale.US);
			}
			obj = obj.replaceAll("([^\\w]?)sms([^\\w]?)", "$1SMS$2");
			obj = obj.replaceAll("([^\\w]?)mms([^\\w]?)", "$1MMS$2");
			obj = obj.replaceAll("([^\\w]?)sd([^\\w]?)", "$1SD$2");
			message.append(wordSplit).append(obj);
		}
		
		trimLeft(message);
		
		if (message.length() > 0) {
			char firstCh = message.charAt(0);
			if (Character.isLowerCase(firstCh)) {
				message.replace(0, 1, String.valueOf(Character.toUpperCase(firstCh)));
			}
		}
		// upper-case size units after numbers, e.g. 10kb -> 10KB
		
		matchPattern(message);
		return message;
	}
	
	/**
	 * Each replacement has the same length as the text it replaces, so positions stay valid.
	 * find(next) resets the matcher over the edited builder and resumes after the previous match.
	 */
	private static void matchPattern(StringBuilder message) {
		Matcher matcher = pattern.matcher(message);
		
		int next = 0;
		while (matcher.find(next)) {
			final int start = matcher.start(1), end = matcher.end(1);
			message.replace(start, end, message.substring(start, end).toUpperCase(Locale.US));
			next = matcher.end();
		}
	}
	
	/**
	 * A missing resource is logged and gives "", so appendLog keeps going.
	 */
	private static String getString(Context ctx, int id) {
		try {
			return ctx.getString(id);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return "";
	}

	/**
	 * True when the current configuration's language code is one of the listed codes.
	 */
	public static boolean isBlankLanguage(Context context) {
		return isLanguage(context, "en", "fr", "de", "ar", "es", "in", "it", "ms", "pt", "ro", "uk", "vi");
	}
	
	/**
	 * Character.isSpaceChar counts Unicode space separators, not tabs or newlines. So "  ab" loses
	 * two characters, while an all-space builder keeps its last character because of the Math.min
	 * bound. For example, three spaces leave one.
	 */
	private static void trimLeft(StringBuilder sb) {
		final int length = sb.length();
		if (length == 0) {
			return;
		}
		int start = length;
		for (int i = 0; i < length; i++) {
			if (!Character.isSpaceChar(sb.charAt(i))) {
				start = i;
				break;
			}
		}
		sb.delete(0, Math.min(start, length - 1));
	}
	
	/**
	 * Exact, case-sensitive match of Configuration.locale's language code against each argument.
	 * TextUtils.equals tolerates nulls.
	 */
	public static boolean isLanguage(Context context, String... args) {
		final Configuration config = context.getResources().getConfiguration();
		Locale locale = config.locale;
		String lang = locale.getLanguage();
		for (String s : args) {
			if (TextUtils.equals(lang, s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * These four factories take their sid and host pairs from AppConstants or LcpConstants instead
	 * of inline strings.
	 */
	public static HttpURIMaker getContactURIMaker(Context aContext, String aPath) {
		return new HttpURIMaker(aContext, aPath,
				AppConstants.CONTACT_SID,
				AppConstants.CONTACT_RID);
	}

	public static HttpURIMaker getSmsURIMaker(Context aContext, String aPath) {
		return new HttpURIMaker(aContext, aPath,
				AppConstants.SMS_SID,
				AppConstants.SMS_RID);
	}

	public static HttpURIMaker getCalllogURIMaker(Context aContext, String aPath) {
		return new HttpURIMaker(aContext, aPath,
				AppConstants.CALLLOG_SID,
				AppConstants.CALLLOG_RID);
	}

	public static HttpURIMaker getCalendarURIMaker(Context aContext, String aPath) {
		return new HttpURIMaker(aContext, aPath,
				LcpConstants.CALENDAR_SID,
				LcpConstants.CALENDAR_RID);
	}

	/** The whole-account SMS count address on the SMS server (the caller appends the ticket). */
	public static String getSmsAllURL(Context context) throws IOException {
		// IOException from make() reaches the caller unchanged.
		return new HttpURIMaker(context, AppConstants.APP_SMS_ALL_URL, AppConstants.SMS_SID,
				AppConstants.SMS_RID, false).make().toString();
	}

	/** The user service (account) server address, always ending with '/'. */
	public static String getUSSUrl(Context context) {
		// Unlike the path helpers, there is no debug override; only an empty lookup switches to
		// the fixed address.
		String url = PsServerInfo.queryServerUrl(context, "uss");
		if (TextUtils.isEmpty(url)) {
			url = "https://uss.example/";
		}
		return url.endsWith("/") ? url : url + "/";
	}

	/** The photo server address (sid rpcp001), always ending with '/'. */
	public static String getPhotoServerUrl(Context context) {
		String url = PsServerInfo.queryServerUrl(context, AppConstants.PHOTO_SID);
		if (TextUtils.isEmpty(url)) {
			url = AppConstants.PHOTO_PRODUCT_URL;
		}
		return url.endsWith("/") ? url : url + "/";
	}

	public static String getUserName(Context context) {
		return LsfWrapper.getUserName(context);
	}

	/**
	 * The service ticket of the realm, cached unless fromServer asks for a new one.
	 * @throws STAuthorizationException when no ticket is given (signed out or refused)
	 */
	public static String getServiceTicket(Context context, String realm, boolean fromServer)
			throws STAuthorizationException {
		String st = LsfWrapper.getST(context, realm, fromServer);
		if (TextUtils.isEmpty(st)) {
			throw new STAuthorizationException("no service ticket for " + realm);
		}
		return st;
	}

	public static String forceGetServiceTicket(Context context, String realm)
			throws STAuthorizationException {
		return getServiceTicket(context, realm, true);
	}

	/**
	 * Same check with no cancel listener, so it can't be aborted by the user.
	 */
	public static boolean isServerReachable(Context context) {
		return isServerReachable(context, null);
	}

	/**
	 * Asks the contact server's network check. A 200 with an empty body or one holding "pimapiok"
	 * is reachable, as is a 40x (the server answered); a user cancel or I/O failure is not.
	 */
	public static boolean isServerReachable(Context context, BaseNetWorker.OnCancelListenner cancelListener) {
		HttpURIMaker maker = new HttpURIMaker(context, NetWorkUtil.TOUCH_SERVER_URL,
				AppConstants.CONTACT_SID, AppConstants.CONTACT_RID, false);
		try {
			HttpResponse response = BaseNetWorker.doGetResponse(context, maker, false, cancelListener);
			// EntityUtils.toString reads the whole body. A missing entity counts as an empty body
			// and so as reachable.
			String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			return TextUtils.isEmpty(text)
					|| text.toLowerCase(Locale.ENGLISH).contains(NetWorkUtil.SERVER_REACHABLE_FLAG);
		} catch (ResourceNotFoundException e) {
			return true;
		} catch (STAuthorizationException e) {
			return true;
		} catch (Exception e) {
			// Any other exception is logged and treated as not reachable.
			LogUtil.w(e);
			return false;
		}
	}

	/** The "no network" dialog with a button to the network settings; the caller shows it. */
	public static Dialog getNetDialog(final Activity activity) {
		// Built without showing it and without the UI-thread hop that showNetDialog makes. The
		// positive button dismisses and opens the network settings, and the negative button has no
		// listener, so it only closes the dialog.
		final Context context = activity.getApplicationContext();
		return new AlertDialog.Builder(activity)
				.setTitle(context.getString(R.string.net_title))
				.setMessage(context.getString(R.string.net_not_connect))
				.setPositiveButton(context.getString(R.string.netsetting), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						NetworksUtil.opentNetworkSettingActivity(activity);
					}
				})
				.setNegativeButton(context.getString(R.string.result_cancel), null)
				.create();
	}
}
