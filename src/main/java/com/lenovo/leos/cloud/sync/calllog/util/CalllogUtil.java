/*
 * Holds static call-log helpers: a device ID with a "-1" fallback, date formatting, counting local
 * call-log rows with an optional block list, and a permission check that actually queries the call
 * log.
 */
package com.lenovo.leos.cloud.sync.calllog.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CalllogUtil {
	public static String getDeviceId(Context context) {
		
		String deviceId = LsfWrapper.getDeviceId(context);
		if (null == deviceId) {
			deviceId = "-1";
		}
		return deviceId;
	}
	/**
	 * Timestamps of zero or below give "". Positive ones are formatted in the default time zone,
	 * so 86400000 gives "1970-01-02" in UTC.
	 */
	public static String getStringDate(long ldate){
		
		String returnDate = "";

		if (ldate > 0) {
			Date dt = new Date(ldate);
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
			returnDate = date.format(dt);
		}
		return returnDate;
	}

	/**
	 * With no block list, the count is just the cursor's row count.
	 */
	public static String doQueryLocalCalllogNumber(Context context) {

		return doQueryLocalCalllogNumber(context, null);
	}

	/**
	 * The local call-log count as a number; 0 when it cannot be read.
	 */
	public static int localCalllogNum(Context context) {
		// A failed or null query leaves the string empty, so parsing throws and the method returns
		// 0.
		String count = doQueryLocalCalllogNumber(context);
		try {
			return Integer.parseInt(count);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Second check after the runtime grant: READ_CALL_LOG passes only when a query of the call log
	 * really works (some ROMs block it); the other permissions rest on the grant alone.
	 */
	public static boolean permissionCheck(Context context, String... permissions) {
		// A null array passes. The query asks for _ID "-1" only to test access: just a null cursor
		// or an exception fails the check, and an empty result still passes.
		if (permissions == null) {
			return true;
		}
		for (String permission : permissions) {
			if (Manifest.permission.READ_CALL_LOG.equals(permission)) {
				Cursor cursor = null;
				try {
					cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
							new String[] { CallLog.Calls._ID }, CallLog.Calls._ID + "=?", new String[] { "-1" }, null);
					if (cursor == null) {
						return false;
					}
				} catch (Exception e) {
					return false;
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
		return true;
	}

	private static Cursor queryCalllogs(ContentResolver cr) {

		String[] projection = new String[] { 
				CallLog.Calls._ID, CallLog.Calls.TYPE,
				CallLog.Calls.DATE, CallLog.Calls.DURATION,
				CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
				CallLog.Calls.CACHED_NUMBER_LABEL,
				CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.NEW };
		// Keeps only TYPE values strictly between 0 and 4, that is 1, 2 and 3. The projection
		// order matters, because doQueryLocalCalllogNumber reads column index 4, which is NUMBER.
		String selection = CallLog.Calls.TYPE + " < ? and " + CallLog.Calls.TYPE + " > ? ";
		String[] selectionArgs = new String[] { "4","0" };

		return cr.query(
						CallLog.Calls.CONTENT_URI, 
						projection, 
						selection, 
						selectionArgs, 
						null);
	}
	
	
	/**
	 * Returns "" when the cursor is null or any exception occurs, and otherwise the count as a
	 * string. With a non-empty block list, every row is walked and rows whose number
	 * SmsUtil.isBlackListContainsPhone matches are skipped.
	 */
	public static String doQueryLocalCalllogNumber(Context context, List<String> blackList) {
		String result = "";
		Cursor calllogCursor = null;
		try {
			int count = 0;
			ContentResolver cr = context.getContentResolver();
			calllogCursor = queryCalllogs(cr);

			if (null == calllogCursor) {
				return result;
			}
			if (null == blackList || blackList.isEmpty()) {
				count = calllogCursor.getCount();
				result = String.valueOf(count);
				return result;
			}
			while (calllogCursor.moveToNext()) {

				String number = calllogCursor.getString(4);
				if (SmsUtil.isBlackListContainsPhone(blackList, number)) {
					continue;
				}
				count++;
			}

			// Concatenating with the empty string turns a count of 7 into "7".
			result = result + count;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(calllogCursor);
		}
		return result;
	}
	
}
