/*
 * Defines the request and response base types for AMS calls and the amsHTTP loop that sends them.
 * A request takes its host from AmsRouter's host list, moving to the next index each time prepare
 * runs. It also builds login, device and registration headers and common version, package and
 * channel query parameters. amsHTTP repeats the HTTP call until a response reports HTTP success or
 * hasMoreHost turns false, tracing a start event and an end event with the duration. Responses
 * unwrap a result/errcode/errmsg envelope and hand the data object to the subclass's fromDataJson.
 */
package com.lenovo.leos.cloud.sync.UIv5.inter;

import android.text.TextUtils;

import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.ex.ApkEx;
import com.lenovo.base.lib.ex.StringEx;
import com.lenovo.base.lib.net.IInteraction;
import com.lenovo.base.lib.uss.PsDeviceInfo;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.common.DeviceRegister;
import com.lenovo.leos.cloud.sync.v5.util.V5AppMeta;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AmsInteraction extends IInteraction.Interaction {

	public static abstract class AmsResponse extends IInteraction.InterResponse {

		/**
		 * Set only from the data field of a successful envelope or by parseFromDataJson; AmsAgent
		 * caches and compares its text form.
		 */
		protected JSONObject dataJson = null;
		protected AmsRequest request = null;

		public AmsResponse(AmsRequest request) {
			this.request = request;
		}

		public class Envelop {
			public boolean succ = false;
			public String code = "";
			public String msg = "";
		}

		public Envelop envelop = new Envelop();

		@Override
		public void fromJson(JSONObject json) {
			// The data field is read only when result is true; otherwise dataJson is left
			// unchanged and fromDataJson is not called.
			envelop.succ = json.optBoolean("result");
			envelop.code = json.optString("errcode");
			envelop.msg = json.optString("errmsg");
			if (envelop.succ) {
				dataJson = json.optJSONObject("data");
				if (dataJson != null) {
					fromDataJson(dataJson);
				}
			}
		}

		public JSONObject getDataJson() {
			return dataJson;
		}

		public String strDataJson() {
			// Returns an empty string rather than null when no data has been parsed.
			return dataJson != null ? dataJson.toString() : "";
		}

		public abstract void fromDataJson(JSONObject dataJson);

		/**
		 * Used for cache reads, where the stored text is the bare data object with no envelope, so
		 * envelop keeps its defaults.
		 */
		public void parseFromDataJson(JSONObject json) {
			this.dataJson = json;
			fromDataJson(this.dataJson);
		}

		@Override
		public void retrospect() {
			super.retrospect();
		}
	}

	/**
	 * A request whose answer may be cached under cacheId (also in memory when inMemory).
	 */
	public interface ISupportCache {
		String cacheId();

		boolean inMemory();
	}

	public static abstract class AmsRequest extends IInteraction.InterPostRequest implements IInteraction.ILayResponse {

		String currHost;
		List<String> hosts;

		/**
		 * Index of the next host to try. prepare reads it and then increments it, so the first
		 * prepare picks hosts[0] and the second picks hosts[1].
		 */
		int hostIdx = 0;
		int retreatHostForRegisterCount = 0;

		/**
		 * Reused across calls, which is why the login headers are removed explicitly when no token
		 * is available.
		 */
		Map<String, String> requestHeader = new HashMap<>();

		@Override
		public boolean prepare() {
			// The host list is fetched again on each prepare; if hostIdx is out of range, currHost
			// keeps its previous value.
			hosts = AmsRouter.INSTANCE.apiHostList();
			if (hosts != null && hostIdx >= 0 && hostIdx < hosts.size()) {
				currHost = hosts.get(hostIdx);
			}
			hostIdx++;

			super.prepare();

			// Reports whether a host has been chosen at all.
			return !StringEx.isEmptyOrNull(currHost);
		}

		String clientId;

		@Override
		public Map<String, String> headers() {
		    String lpstLogin = null;
			if (LsfWrapper.isUserLogin()) {
			    // Reads the token up to twice, stopping early once it is longer than 10
			    // characters. The second read is traced with the token's length only, never its
			    // text.
			    for(int i=0;i<2;i++) {
                    lpstLogin = LsfWrapper.getST_Contact();
                    if(i>0){
                        V5TraceEx.INSTANCE.traceDebug("lpust","amslpust:"+(lpstLogin == null ? "null" : lpstLogin.length()));
                    }
                    if(!TextUtils.isEmpty(lpstLogin)&&lpstLogin.length()>10){
                        break;
                    }
                }
			}
			requestHeader.put("X-imei", PsDeviceInfo.getDeviceId(TheApp.getApp()));
			if (!StringEx.isEmptyOrNull(lpstLogin)) {
				requestHeader.put("Cookie", "lpsust=" + lpstLogin);
				requestHeader.put("Authorization", "LenovoAuth LPSUST=\"" + lpstLogin + "\"");
				requestHeader.put("X-Lenovows-Authorization", "LenovoAuth LPSUST=\"" + lpstLogin + "\"");
			} else {
				requestHeader.remove("Cookie");
				requestHeader.remove("Authorization");
				requestHeader.remove("X-Lenovows-Authorization");
			}
			// Registration is called on every header build, and its id is sent whether or not the
			// user is logged in.
			String regId = DeviceRegister.INSTANCE.register(TheApp.getApp());
			requestHeader.put("X-Lesync-DeRegId", regId);
			LogUtil.d("AmsInteraction", " AmsRequest headers == " +requestHeader.keySet());
			return requestHeader;
		}

		@Override
		public String getHost() {
			return currHost;
		}

		/**
		 * True while another host index remains; amsHTTP uses it to decide whether to try again.
		 */
		protected boolean hasMoreHost() {
			return hosts != null && hostIdx >= 0 && hostIdx < hosts.size();
		}

		/**
		 * Example: rest params "a=1" plus common params give "a=1&cvern=…&cverc=…&cpkg=…&chid=…";
		 * with no rest params, only the common part is used.
		 */
		public String getParams() {
			String commParam = commParam();
			String restParam = getRestParams();
			String params = null;
			if (!StringEx.isEmptyOrNull(commParam)) {
				if (StringEx.isEmptyOrNull(restParam)) {
					params = commParam;
				} else {
					params = restParam + "&" + commParam;
				}
			} else {
				params = restParam;
			}

			return params;
		}

		public String commParam() {
			String cvern = "cvern=" + ApkEx.getVersion();
			String cverc = "&cverc=" + ApkEx.getVersionCode();
			String pkg;
			pkg = "&cpkg=" + ApkEx.getPackageName();
			String chid = "&chid=" + V5AppMeta.INSTANCE.channel();
			return cvern + cverc + pkg + chid;
		}

		protected boolean registerIsMust() {
			return false;
		}

		public abstract String getRestParams();
	}

	public static abstract class AmsRequest_POST extends AmsRequest {
	}

	public static abstract class AmsRequest_GET extends AmsRequest {
		@Override
		public int httpMethod() {
			return 0;
		}

		@Override
		public String toData() {
			return null;
		}
	}

	public static abstract class AmsRequest_POST_FILE extends AmsRequest {
		@Override
		public int httpMethod() {
			return 2;
		}
	}

	public static <T extends IInteraction.InterResponse> T amsHTTP(AmsRequest request) {

		if (request == null) {
			return null;
		}

		IInteraction.InterResponse response = null;

		long startTime = System.currentTimeMillis();
		String strStartTime = "" + startTime;

		String urlString = request.makeUrl();
		// Cutting off the query string makes the trace events group calls by endpoint rather than
		// by parameter values; a URL starting with "?" is kept whole.
		int queryIdx = urlString.indexOf("?");
		if(queryIdx>0){
			urlString = urlString.substring(0, queryIdx);
		}

		//开始时上报
		V5TraceEx.INSTANCE.apiEvent(urlString, "Start_api", null,
				null, null, strStartTime, null);

		boolean isSucc = false;
		String errorCode = null;
		// Example with three hosts: if the first response is not an HTTP success, the call repeats
		// while hasMoreHost holds and stops at the first success. The last response, successful or
		// not, is returned.
		do {
			response = HTTP(request);

			if (response != null) {
				// Holds the HTTP code of the last non-null response, so a later null response does
				// not erase it.
				errorCode=String.valueOf(response.getHttpResult().getCode());
				if (response.isHttpSuccess()) {
					isSucc = true;
					break;
				}
			}
		} while (request.hasMoreHost());

		//请求结束时上报
		long endTime = System.currentTimeMillis();
		long duration = endTime - startTime;
		V5TraceEx.INSTANCE.apiEvent(urlString, "End_api", null,
				String.valueOf(duration), ""+(isSucc ? 1 : 0), strStartTime, errorCode);

		// An unchecked cast: the caller's expected type must match what the request's layResponse
		// creates.
		return (T) response;
	}
}
