/*
 * Resolves an IMEI pair (IMEI and second IMEI) plus an OAID for this device, and caches them. When
 * the device exposes no valid ID, it asks a remote service instead. initImei is the entry point:
 * it returns early when a local IMEI exists and was saved under a day ago. Otherwise it works on a
 * new thread, where handleImeiExistLocal refreshes the OAID mapping on the server and
 * handleImeiUnExistLocal reads device IDs, looks up a mapping by OAID or requests a fresh number.
 * Every save helper also stamps the init time that the one-day check reads, and the pair is
 * mirrored encrypted as "imei#imei2" in an external-storage file that getOnlyIDLocal can restore
 * from.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.uss.AnonyDeviceInfoHelper;
import com.lenovo.base.lib.uss.PsDeviceInfo;
import com.lenovo.base.lib.uss.sdac.DeviceDataImpl;
import com.lenovo.base.lib.util.RSA2Util;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.StringUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImeiHelper {

	/**
	 * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000. A stored IMEI saved more recently
	 * than this skips the refresh.
	 */
	private static final long INIT_TIME_LIMIT = 24 * 3600 * 1000;

	private static final String TAG = ImeiHelper.class.getSimpleName();

	private static final String merchantId = "YOUR_MERCHANT_ID";

	private static final String HOST = "https://cloud-service.example";
	/**
	 * Stops initImei from starting a second run while one is in progress. It is volatile because
	 * the background thread clears it outside the synchronized method.
	 */
	private static volatile boolean isInitializing = false;
	/**
	 * Requested with a signed GET to obtain a new numeric ID from the server.
	 */
	private static final String REQIMEIS = "/zui/v1/imeis";
	/**
	 * Used both for a signed GET that looks up a mapping by OAID and for a JSON POST that stores
	 * one.
	 */
	private static final String IMEIMAPPING = "/zui/v1/imeimapping";

	/**
	 * 在需要获取IMEI的单点调用之前，先进行重调用防止重复初始化，在返回调用结果之后调用InitMiitSdkCallBack.onInitFinish()
	 */
	public static synchronized void initImei(Context mContext,
			MiitHelper.InitMiitSdkCallBack callback) {
		// A caller arriving during a run returns here without its callback being invoked, so only
		// the caller that started the run is notified.
		if (isInitializing) {
			LogUtil.d(TAG, "Miit---initImei break off, is initing.");
			return;
		}
		isInitializing = true;
		final String localImei = getImeiLocal(mContext);
		long lastInitT = getLastInitImeiTime();
		// Example: if the last save was 10 hours ago, interval is 36,000,000, which is under the
		// limit. With a non-empty local IMEI, the callback then fires at once and no thread is
		// started.
		long interval = System.currentTimeMillis() - lastInitT;
		LogUtil.d(TAG, "Miit---initImei--lastInitT = " + lastInitT
				+ " , interval = " + interval + ", localImei = " + localImei);
		if (interval < INIT_TIME_LIMIT
				&& !TextUtils.isEmpty(localImei)) {
			LogUtil.d(TAG, "Miit---initImei, has been initialized!");
			if (callback != null) {
				callback.onInitFinish();
			}
			isInitializing = false;
			return;
		}
		// The branches below make network calls, so they run off the calling thread. The flag is
		// cleared only when the run ends.
		ThreadUtil.runOnNewThread(new Runnable() {
			@Override
			public void run() {
				// With a local IMEI the caller is notified before the OAID check, since an ID is
				// already available. Without one, notification waits until the lookup has stored
				// whatever it found.
				if (!TextUtils.isEmpty(localImei)) {
					if (callback != null) {
						callback.onInitFinish();
					}
					handleImeiExistLocal(mContext, localImei);
				} else {
					handleImeiUnExistLocal(mContext);
					if (callback != null) {
						callback.onInitFinish();
					}
				}
				isInitializing = false;
			}
		});
	}

	/**
	 * 处理本地已有IMEI的状况
	 *
	 * @param context
	 * @param localImei
	 */
	private static void handleImeiExistLocal(Context context, String localImei) {
		// OAID handling applies only from API level 29 (Q) upward; on older versions this method
		// does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			String oaId = AnonyDeviceInfoHelper.getOAID(context);
			String localOAId = getOAIDLocal(context);
			String localImei2 = PsDeviceInfo.getDeviceId(context, 1);
			LogUtil.d(TAG, "Miit---handleImeiExistLocal--oaId = " + oaId
					+ " ,localOAId = " + localOAId);
			if (!TextUtils.isEmpty(localOAId)) {// 已经初始化过OAId,检查判断是否需要更新
				// Uploads only when a fresh OAID was obtained and it differs, ignoring case, from
				// the stored one, so an unchanged OAID causes no post.
				if (!TextUtils.isEmpty(oaId)
						&& !oaId.equalsIgnoreCase(localOAId)) {
					saveOAIDToLocal(oaId);
					postImeiMappingToHttp(localImei,localImei2, oaId);
				}
			} else {// 之前没有初始化OAId，进行初始化并上传Mapping
				// An empty oaId is ignored by saveOAIDToLocal, and realPostImeiMappingToHttp drops
				// a post whose OAID is empty.
				saveOAIDToLocal(oaId);
				postImeiMappingToHttp(localImei,localImei2, oaId);
			}
		}
	}

	private static void handleImeiUnExistLocal(Context context) {
		String localImei = PsDeviceInfo.getDeviceId(context);
		String localImei2 = PsDeviceInfo.getDeviceId(context, 1);
		LogUtil.d(TAG, "Miit---handleImeiUnExistLocal-imei = "+localImei+", imei2 = "+localImei2);
		//获取到有效ID,则直接使用
		if(!PsDeviceInfo.checkIdValidity(localImei) && !PsDeviceInfo.checkIdValidity(localImei2)) {
			String oaId = AnonyDeviceInfoHelper.getOAID(context);
			LogUtil.d(TAG, "Miit---handleImeiUnExistLocal-oaId="+oaId);
			if (!TextUtils.isEmpty(oaId)) {
				ResponseInfo responseInfo = getImeiMappingFromHttp(oaId);
				LogUtil.d(TAG, "Miit---handleImeiUnExistLocal-getImeiMappingFromHttp-responseInfo = "
						+ (responseInfo == null ? null : responseInfo.toString()));
				// A mapping is accepted only when it carries an OAID and at least one IMEI.
				// Otherwise a fresh number is requested, stored with an empty second IMEI, and
				// posted back as the mapping for this OAID.
				if (responseInfo != null && !TextUtils.isEmpty(responseInfo.getOaId())
						&& (!TextUtils.isEmpty(responseInfo.getImeiId())||!TextUtils.isEmpty(responseInfo.getImeiId2()))) {
					saveImeiToLocal(responseInfo.getImeiId());
					saveImei2ToLocal(responseInfo.getImeiId2());
					saveOAIDToLocal(responseInfo.getOaId());
					saveOnlyIDToLocal(responseInfo.getImeiId(), responseInfo.getImeiId2());
				} else {
					String imei = getImeiFromHttp();
					if (!TextUtils.isEmpty(imei)) {
						saveImeiToLocal(imei);
						saveOAIDToLocal(oaId);
						saveOnlyIDToLocal(imei, "");
						postImeiMappingToHttp(imei,"", oaId);
					}
				}
			} else {
				// Without an OAID, a non-empty pad serial ends the lookup with nothing saved. That
				// return also skips the summary log below.
				if (!TextUtils.isEmpty(DeviceDataImpl.getPadSN())) {
					LogUtil.d(TAG, "Miit---handleImeiUnExistLocal sn exist");
					return;
				}
				//oId没有且也没有Sn，才从服务器拿一个工号
				String remoteImei = getImeiFromHttp();
				// The fresh number is kept as a virtual IMEI, and no mapping is posted because
				// there is no OAID to key it.
				if (!TextUtils.isEmpty(remoteImei)) {
					saveVirtualImeiToLocal(remoteImei);// 保存为虚拟IMEI
				}
			}
			LogUtil.d(TAG, "Miit---handleImeiUnExistLocal, localOAId = "
					+ getOAIDLocal(context)+",localImei = "+getImeiLocal(context)+", localImei2 = " + getImei2Local(context));
		} else {
			saveImeiToLocal(localImei);
			saveImei2ToLocal(localImei2);
		}
	}

	/**
	 * Each successful save calls this, so the one-day window checked in initImei counts from the
	 * latest write.
	 */
	public static void putInitImeiTime() {
		AnonyDeviceInfoHelper.putInitImeiTime(ContextUtil.getContext(),
				System.currentTimeMillis());
	}

	public static Long getLastInitImeiTime() {
		return AnonyDeviceInfoHelper.getLastInitImeiTime(ContextUtil.getContext());
	}

	private static String getImeiLocal(Context context) {
		return AnonyDeviceInfoHelper.getImeiLocal(context);
	}
	
	private static String getImei2Local(Context context) {
		return AnonyDeviceInfoHelper.getImei2Local(context);
	}

	// 存放虚拟IMEI
	private static void saveVirtualImeiToLocal(String imei) {
		// Empty input is ignored, so neither the stored value nor the init time changes. The other
		// save helpers follow the same rule.
		if (!TextUtils.isEmpty(imei)) {
			AnonyDeviceInfoHelper.saveVirtualImeiToLocal(ContextUtil.getContext(),
					imei);
			putInitImeiTime();
		}
	}

	// 存放虚拟IMEI
	private static void saveVirtualImei2ToLocal(String imei2) {
		if (!TextUtils.isEmpty(imei2)) {
			AnonyDeviceInfoHelper.saveVirtualImei2ToLocal(ContextUtil.getContext(),
					imei2);
			putInitImeiTime();
		}
	}

	private static void saveImeiToLocal(String imei) {
		if (!TextUtils.isEmpty(imei)) {
			AnonyDeviceInfoHelper.saveImeiToLocal(ContextUtil.getContext(),
					imei);
			putInitImeiTime();
		}
	}
	private static void saveImei2ToLocal(String imei2) {
		if (!TextUtils.isEmpty(imei2)) {
			AnonyDeviceInfoHelper.saveImei2ToLocal(ContextUtil.getContext(),
					imei2);
			putInitImeiTime();
		}
	}

	private static String getOAIDLocal(Context context) {
		return AnonyDeviceInfoHelper.getOAIDLocal(context);
	}

	private static void saveOAIDToLocal(String oaId) {
		if (!TextUtils.isEmpty(oaId)) {
			AnonyDeviceInfoHelper.saveOAIDToLocal(ContextUtil.getContext(), oaId);
			putInitImeiTime();
		}
	}
	
	/**
	 * Set to false once clearAnonyDeviceInfos runs.
	 */
	public static volatile boolean needCache = true;

	/**
	 * Blanks three entries in the "AnonyDeviceInfos" preferences and deletes the external cache
	 * file, so getOnlyIDLocal has nothing to restore from. apply() writes the preferences
	 * asynchronously.
	 */
	public static void clearAnonyDeviceInfos(Context context){
		needCache = false;
		SharedPreferences anonys = context.getSharedPreferences("AnonyDeviceInfos",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editorA = anonys.edit();
		editorA.putString("anony_device_info", "");
		editorA.putString("device_id_1", "");
		editorA.putString("device_id", "");
		editorA.apply();
		File file = new File(Environment.getExternalStorageDirectory()+File.separator+StringUtil.getDeviceInfoCacheFileFolder()+File.separator+StringUtil.getDeviceInfoCacheFileName());
		if(file.exists()&&file.isFile()){
			LogUtil.d(TAG,"clearAnonyDeviceInfos "+file);
			file.delete();
		}
	}
	
	
	/**
	 * Writes the pair even when one side is empty. For example, ("123", "") is stored encrypted as
	 * "123#". The file is overwritten via the helper's flags.
	 */
	private static void saveOnlyIDToLocal(String imei,String imei2) {
		long currTime = System.currentTimeMillis();
		String encrypedString = imei+"#"+imei2;
		LogHelper.d(TAG, "Miit--IMEI算法获取唯一标识整个流程结束-"+currTime+",imei="+encrypedString);
		encrypedString = StringUtil.encryptString(encrypedString);
		StringUtil.writeStringToSDCardFile(encrypedString,
					StringUtil.getDeviceInfoCacheFileFolder(), StringUtil.getDeviceInfoCacheFileName(), false, false);
	}

	public static String[] getOnlyIDLocal(Context context) {
		long currTime = System.currentTimeMillis();
		String imei = getImeiLocal(context);
		String imei2 = getImei2Local(context);
		// When preferences hold either ID, the file is refreshed from them and they are returned
		// unchanged.
		if((!TextUtils.isEmpty(imei))||(!TextUtils.isEmpty(imei2))){
			StringUtil.writeStringToSDCardFile(StringUtil.encryptString(imei+"#"+imei2),
					StringUtil.getDeviceInfoCacheFileFolder(), StringUtil.getDeviceInfoCacheFileName(), false, false);
		}
		if(TextUtils.isEmpty(imei) && TextUtils.isEmpty(imei2)){
			String encrypedString = StringUtil.readStringFromSDCardFile(new File(StringUtil.getDeviceInfoCacheFilePath()));
			if(!TextUtils.isEmpty(encrypedString)){
				String decryptedString = StringUtil.decryptString(encrypedString);
				// Text without '#' leaves both values empty. String.split drops trailing empty
				// parts, so "123#456" gives ["123", "456"], while "123#" gives ["123"] and the
				// second ID stays as read from preferences.
				if(decryptedString.contains("#")){
					String[] idArray = decryptedString.split("#");
					imei = idArray[0];
					if(idArray.length > 1){
						imei2 = idArray[1];
					}
					LogHelper.i(TAG, "Miit-----getOnlyIDLocal-read from file-imei="+decryptedString);
				}
				// Recovered values are written back to preferences, which also restamps the init
				// time.
				if(!TextUtils.isEmpty(imei) || !TextUtils.isEmpty(imei2)){
					saveImeiToLocal(imei);
					saveImei2ToLocal(imei2);
				}
			}
			LogHelper.i(TAG, "Miit-----getOnlyIDLocal-imeiId1="+imei+",imeiId2="+imei2+",timecost="+(System.currentTimeMillis()-currTime));
		}
		return new String[]{imei, imei2};

	}

	/**
	 * 直接获取一个IMEI(无网络时可能返回为空，调用前需保证网络连接，且在子线程调用)
	 *
	 * @return 返回IMEI
	 */
	public static String getImeiFromHttp() {
		// Returns "" when background data is not allowed, but null when the request fails or the
		// message is not Success. Callers test with isEmpty, which covers both.
		if(!BackgroundDataTools.canConnectInternet()) {
			LogUtil.d(TAG, "getImeiFromHttp is cta");
			return "";
		}
		Map<String, String> signParams = new HashMap<String, String>();
		signParams.put("merchantId", merchantId);
		signParams.put("timestamp", System.currentTimeMillis() + "");
		String url = getUrl(REQIMEIS, signParams);
		String respone = null;
		String imei = null;
		try {
			HttpRequestMachine httpRequestMachine = new HttpRequestMachine();
			respone = httpRequestMachine.getForText(new BizURIRoller(new String[]{HOST}, url));
			LogUtil.d(TAG, "Miit--getImeiFromHttp-responseStr=" + respone);
			if(!TextUtils.isEmpty(respone)){
				JSONObject resJSONObject = new JSONObject(respone);
				String message = resJSONObject.optString("message");
				//http调用返回了正常结果
				if(message.equalsIgnoreCase("Success")) {
					// "data" must be numeric. A non-numeric value throws JSONException, which is
					// caught, and the method returns null.
					long imeiInt = resJSONObject.getLong("data");
					imei = "" + imeiInt;
				}
			}
			return imei;
		} catch (Exception e) {
			//请求或解析异常，返回为空
			e.printStackTrace();
		}
		return imei;
	}

	/**
	 * 通过OAID直接获取一个IMEI映射(无网络时可能返回为空，调用前需保证网络连接，且在子线程调用)
	 * @param oaId 匿名设备标识符
	 * @return 返回IMEI
	 */
	public static ResponseInfo getImeiMappingFromHttp(String oaId) {
		// Returns null when offline, on any exception, or when the message is not Success. On
		// Success without a "data" object, all fields of the result stay null, and
		// handleImeiUnExistLocal then rejects it for lacking an OAID.
		if(!BackgroundDataTools.canConnectInternet()) {
			LogUtil.d(TAG, "getImeiMappingFromHttp is cta");
			return null;
		}
		Map<String, String> signParams = new HashMap<String, String>();
		signParams.put("merchantId", merchantId);
		signParams.put("oaId", oaId);
		String urlStr = getUrl(IMEIMAPPING, signParams);
		String respone = null;
		try {
			HttpRequestMachine requestMachine = new HttpRequestMachine();
			respone = requestMachine.getForText(new BizURIRoller(new String[]{HOST}, urlStr));
			JSONObject resJSONObject = new JSONObject(respone);
			String message = resJSONObject.optString("message");
			//http调用返回正常结果
			if(message.equalsIgnoreCase("Success")) {
				ResponseInfo mapData = new ResponseInfo();
				JSONObject dataJSON = resJSONObject.optJSONObject("data");
				if(dataJSON != null) {
					String imeiId = dataJSON.optString("imeiId");
					String imeiId2 = dataJSON.optString("imeiId2");
					mapData.setImeiId(imeiId);
					mapData.setImeiId2(imeiId2);
					mapData.setOaId(dataJSON.optString("oaId"));
				}
				return mapData;
			}
			return null;
		} catch (Exception e) {
			//请求或解析异常
			e.printStackTrace();
		}
		return null;
	}

	private static String getUrl(String path, Map<String, String> signParams) {
		// RSA2Util turns the parameter map into the string to sign. That string is appended to the
		// URL as returned, and only the signature is URL-encoded, giving path?params&sign=encoded.
		String urlParams = RSA2Util.getSignCheckContent(signParams);
		String sign = RSA2Util.rsa256SignNative(urlParams);
		String encode_sign = "";
		String urlStr = "";
		encode_sign = URLEncoder.encode(sign);
		urlStr = path + "?" + urlParams + "&sign=" + encode_sign;
		LogHelper.d(TAG,"Miit--getUrl = "+urlStr);
		return urlStr;
	}
	
	/**
	 * 存放到服射器(无网络或请求异常,可能会返回为空,调用前需保证网络连接,且在子线程调用)
	 */
	public static void postImeiMappingToHttp(String imei,String imei2, String oaId) {
		// Errors are logged and swallowed, and the server's reply is only logged, so callers get
		// no result either way.
		try {
			String responseStr = realPostImeiMappingToHttp(imei,imei2, oaId);
			LogHelper.d(TAG, "Miit--postImeiMappingToHttp, responseStr = "
					+ responseStr); 
			if (!TextUtils.isEmpty(responseStr)) {
				JSONObject resJSONObject = new JSONObject(responseStr);
				String message = resJSONObject.optString("message");
				boolean postResult = false;
				if (message.equalsIgnoreCase("Success")) {
					postResult = true;//http调用结果为正常
				}
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "Miit--postImeiMappingToHttp, e = "+e.getMessage());
			e.printStackTrace();
		}
	}

	private static String realPostImeiMappingToHttp(String imei,String imei2, String oaId)
			throws IOException {
		// Sends nothing and returns "" when both IMEIs are empty, the OAID is empty, or internet
		// access is not allowed.
		if ((TextUtils.isEmpty(imei) && TextUtils.isEmpty(imei2))|| TextUtils.isEmpty(oaId)|| !BackgroundDataTools.canConnectInternet()) {
			LogUtil.d(TAG, "Miit--realPostImeiMappingToHttp " +
					"break off, imei = " + imei +"imei2 = " + imei2+ ", oaId = " +
					oaId + " cta "+BackgroundDataTools.isEnable());
			return "";
		}
		HttpRequestMachine hrm = new HttpRequestMachine();
		Map<String, String> signParams = new HashMap<String, String>();
		signParams.put("merchantId", merchantId);
		signParams.put("imeiId", imei);
		signParams.put("imeiId2", imei2);
		signParams.put("oaId", oaId);
		// signType is signed as well as sent, so the JSON body carries every field that went into
		// the signature.
		signParams.put("signType", "RSA2");
		String signature = "";
		String urlParams = RSA2Util.getSignCheckContent(signParams);
		signature = RSA2Util.rsa256SignNative(urlParams);
		JSONObject postJ = new JSONObject();
		try {
			postJ.put("imeiId",imei);
			postJ.put("imeiId2",imei2);
			postJ.put("merchantId", merchantId);
			postJ.put("oaId", oaId);
			postJ.put("sign", signature);
			postJ.put("signType", "RSA2");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String entityStr = postJ.toString();
		LogHelper.d(TAG, "Miit--realPostImeiMappingToHttp, url = "
				+ IMEIMAPPING + ", postData = " + entityStr + ", signParams = "+urlParams);
		String response = hrm.postJsonForJson(new BizURIRoller(new String[]{HOST},
				IMEIMAPPING), entityStr);
		return response;
	}

	/**
	 * Holds the mapping parsed by getImeiMappingFromHttp. Fields stay null until set, and toString
	 * serves the debug log.
	 */
	public final static class ResponseInfo {
		private String imeiId;
		private String imeiId2;
		private String oaId;

		public String getImeiId() {
			return imeiId;
		}

		public void setImeiId(String imeiId) {
			this.imeiId = imeiId;
		}

		public String getImeiId2() {
			return imeiId2;
		}

		public void setImeiId2(String imeiId2) {
			this.imeiId2 = imeiId2;
		}

		public String getOaId() {
			return oaId;
		}

		public void setOaId(String oaId) {
			this.oaId = oaId;
		}

		@Override
		public String toString() {
			return " imeiId = " +imeiId +", imeiId2 = " + imeiId2 + ", oaId = "+ oaId;
		}
	}

}
