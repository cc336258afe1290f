/*
 * Static MMS helpers that count messages on the device through MmsDaoImpl, ask the cloud service
 * for its stored count, and prime the contact-name cache in ContactNameFactory from a list of
 * message entities.
 */
package com.lenovo.leos.cloud.sync.mms.util;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.mms.dao.MmsDao;
import com.lenovo.leos.cloud.sync.mms.dao.MmsDaoImpl;
import com.lenovo.leos.cloud.sync.mms.protocol.RequestMmsEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.json.JSONObject;

public class MmsUtil {

	private static final String TAG = "MmsUtil";

	public static String doQueryLocalMmsNumber(Context context) {
		MmsDao mmsDao = new MmsDaoImpl();
		return mmsDao.doQueryLocalMmsNumber(context);
	}

	/**
	 * Returns the server's count string only on HTTP 200 with result 0. A nonzero result gives
	 * "0", while a missing service ticket, any other status code or any exception gives null.
	 */
	public static String doQueryCloudMmsNumber(Context context) {
		try {
			String serviceTicket = Utility.getServiceTicket(context, "contact.cloud.example", false);
			if (null != serviceTicket) {
				String requestUrl = MmsConstants.URL_COUNT + "?gzip=false";
				HttpURIMaker maker = Utility.getMmsURIMaker(context, requestUrl);

				HttpResponse response = BaseNetWorker.doGetResponse(context, maker);
				StatusLine statusLine = response.getStatusLine();
				int code = statusLine.getStatusCode();
				if (code == HttpStatus.SC_OK) {
					String content = StreamUtil.read(AndroidHttpClient.getUngzippedContent(response.getEntity()));
					JSONObject json = new JSONObject(content);
					int result = json.getInt("result");
					//如果返回成功
					if (result == 0) {
						return json.getString("count");
					} else {
						Log.d(TAG, "返回结果错误：result:" + result);
						return "0";
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Addresses are deduplicated in a set before the lookup. The factory cache is cleared and
	 * rebuilt, so names cached for earlier lists are dropped.
	 */
	public static void cacheAddressToPhoneName(Context context, List<RequestMmsEntity> mmsEntitis) {
		Set<String> addressSet = new HashSet<String>();
		for (RequestMmsEntity requestMmsEntity : mmsEntitis) {
			String phoneNum = requestMmsEntity.getAddress();
			addressSet.add(phoneNum);
		}
		ContactNameFactory.getInstance(context).setContactByPhoneNumSet(addressSet);
	}

}
