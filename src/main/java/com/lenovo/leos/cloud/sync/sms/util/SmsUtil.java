package com.lenovo.leos.cloud.sync.sms.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBlackListResponse;
import com.lenovo.leos.cloud.sync.common.util.HttpClientUtil;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.sms.serivce.BlackListSmsService;
import com.lenovo.leos.uss.PsAuthenServiceL;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.json.JSONObject;

public class SmsUtil {

	public static interface OnCallback {
		void onGetData(Object data);
	}

	/**
	 * 获取本地sms 的数量
	 * 
	 * @return
	 */
	public static String doQueryLocalSmsNumber(Context context) {
		// "" instead of "0" marks a failed or null query, so callers can tell a failure from an
		// empty inbox.
		String result = "";
		Cursor sms_cursor = null;

		try {
			ContentResolver contentResolver = context.getContentResolver();
			String projection[] = new String[] { "_id" };
			String selection = null;
			sms_cursor = contentResolver.query(smsUri, projection, selection,
					null, null);
			if (sms_cursor != null) {
				// Only "_id" is projected because only the row count is used.
				result = String.valueOf(sms_cursor.getCount());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sms_cursor != null) {
				sms_cursor.close();
			}
		}

		return result;
	}

	public static void queryLocalSmsNumber(final Context context, final OnCallback callback) {
		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				return doQueryLocalSmsNumber(context);
			}

			@Override
			protected void onPostExecute(String result) {
				// onPostExecute runs on the main thread, so the callback receives the count there.
				callback.onGetData(result);
			}
		};
		task.execute();
	}

	/**
	 * 查询云端短信数量，此方法会取耗时，建议放在子线程中执行
	 * 
	 * @param lpsust
	 *            :  Ticket
	 * @return
	 */

	static final Uri smsUri = Uri.parse("content://sms");

	/**
	 * Returns "" for a null ticket, a non-200 status, a result other than "1" or any exception;
	 * otherwise it returns the raw "data" string. The ticket is sent as the lpsust query
	 * parameter.
	 */
	private static String doCloudQuery(Context context, String lpsust){
		String result = "";
		if (lpsust != null) {
			try {
				String url = Utility.getSmsAllURL(context) + "?lpsust=" + lpsust;
				HttpResponse httpResponse = HttpClientUtil.get(url);
				StatusLine statusLine = httpResponse.getStatusLine();
				if (statusLine.getStatusCode() == 200) {
					JSONObject json;
					String response;

					response = StreamUtil.read(httpResponse.getEntity()
							.getContent());
					json = new JSONObject(response);
					String resultCode = json.getString("result");
					if (resultCode != null && resultCode.equals("1")) {
						result = json.getString("data");
					} else {
						Log.d("ContactUtil", "返回结果错误,result:" + resultCode);
					}
				}

			} catch (Exception e) {
				Log.d("SmsUtil", "返回结果错误", e);
			}
		}
		return result;

	}

	public static void queryCloudSmsNumber(final Context context, final OnCallback callback) {
		String s = "";

		// Treats thread id 1 as the main thread. On it, the ticket fetch and the HTTP call go to
		// an AsyncTask. On any other thread they run directly, and the callback is called before
		// this method returns.
		if (Thread.currentThread().getId() == 1) {
			AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

				@Override
				protected String doInBackground(String... params) {
					String lpsust = PsAuthenServiceL.getStData(context,
							"sms.cloud.service.example", true);
					return doCloudQuery(context, lpsust);
				}

				@Override
				protected void onPostExecute(String result) {
					callback.onGetData(result);
				}
			};
			task.execute();

		} else {
			String lpsust = PsAuthenServiceL.getStData(context,
					"sms.cloud.service.example", true);
			s = doCloudQuery(context, lpsust);
			callback.onGetData(s);
		}
	}

	/**
	 * Local message count leaving out the messages of blacklisted numbers; "" when the query
	 * fails, like the one-argument form.
	 */
	public static String doQueryLocalSmsNumber(Context context, List<String> blackList) {
		// With no blacklist nothing needs to be left out, so the plain count over _id rows is
		// used.
		if (blackList == null || blackList.isEmpty()) {
			return doQueryLocalSmsNumber(context);
		}
		String result = "";
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(smsUri, new String[] { "address" }, null, null, null);
			if (cursor != null) {
				int count = 0;
				while (cursor.moveToNext()) {
					// Matching goes through isBlackListContainsPhone, which delegates to the lcp
					// module's SmsUtil.
					if (!isBlackListContainsPhone(blackList, cursor.getString(0))) {
						count++;
					}
				}
				result = String.valueOf(count);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * The numbers of the cloud SMS blacklist, formatted as formatPhone gives them; empty when the
	 * query fails.
	 */
	public static List<String> queryBlackList(Context context) {
		List<String> blackList = new ArrayList<String>();
		try {
			SmsBlackListResponse response = new BlackListSmsService(context).query();
			// Only result 0 counts as success here, unlike the "1" used by the cloud count and the
			// v2 responses. A failed or thrown query gives an empty list, which makes the
			// blacklist count fall back to the plain count.
			if (response.getResult() == 0 && response.getAllData() != null) {
				for (String phone : response.getAllData()) {
					blackList.add(formatPhone(phone));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return blackList;
	}

	public static String formatPhone(String phone) {
		// Delegates to the lcp module's SmsUtil of the same name; queryBlackList stores numbers in
		// the form it returns.
		return com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil.formatPhone(phone);
	}

	public static boolean isBlackListContainsPhone(List<String> blackList, String phone) {
		return com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil.isBlackListContainsPhone(blackList, phone);
	}

	public static String getSmsUserTicket(Context context) {
		// Reads the ticket for the same service name as the cloud count, but passes false as the
		// last flag where the cloud count passes true.
		return PsAuthenServiceL.getStData(context, "sms.cloud.service.example",
				false);
	}
}
