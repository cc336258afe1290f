/*
 * Keeps the device's local contact account name and type in step with the server. fetch first
 * applies the cached config JSON, then, only when V5ConfEx asks for a refresh, sends a GET and
 * caches the returned data JSON for the next read. Both steps lock on the object, so they never
 * overlap.
 */
package com.lenovo.leos.cloud.sync.UIv5.inter

import android.os.Build
import android.text.TextUtils
import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.ex.StringEx
import com.lenovo.base.lib.net.IInteraction
import com.lenovo.leos.cloud.sync.UIv5.V5ConfEx
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import java.net.URLEncoder
import org.json.JSONObject

object V52AccountConfig : AmsInteraction() {
	private var request = V52AccountConfig.Request()
	private var response: V52AccountConfig.Response? = null
	
	fun fetch() {
		readCache()
		// The cache is applied first, so stored values are in place even if the network step is
		// skipped or fails.
		if(V5ConfEx.wantFetchAccountOpt()) fetchRemote()
	}
	
	private fun fetchRemote() {
		synchronized (this) {
			try {
				// A null response, or one without data JSON, leaves the cached string as it was;
				// any exception is only logged.
				response = amsHTTP(request) as V52AccountConfig.Response?
				if (response !=null && response!!.dataJson != null) V5ConfEx.saveAccountOpt(response!!.dataJson!!.toString());
			} catch (me: Exception) {
				LogHelper.w("can't fetch optcfg", me);
			}
		}
	}
	
	private fun readCache() {
		synchronized (this) {
			val accountStr = V5ConfEx.getAccountOpt()
			if(!StringEx.isEmptyOrNull(accountStr)) {
				response = V52AccountConfig.Response(request)
				try {
					response!!.parseFromDataJson(JSONObject(accountStr))
				} catch (me: Exception) {
					// a broken cache is ignored
				}
			}
			
		}
	}
	
	class Request : AmsInteraction.AmsRequest_GET() {
		override fun getRestParams(): String? {
			// Each device field is URL-encoded as UTF-8 so that spaces or symbols in a model name
			// stay valid in the query.
			val manufacturer = URLEncoder.encode(Build.MANUFACTURER, "utf-8")
			val model = URLEncoder.encode(Build.MODEL, "utf-8")
			val os = URLEncoder.encode(Build.VERSION.RELEASE, "utf-8")
			return "manufacturer=" + manufacturer + "&model=" + model + "&os=" + os
		}
		
		override fun <T : IInteraction.InterResponse?> layResponse(): T {
			return Response(this) as T
		}
		
		override fun getApiPath(): String {
			return "/omsapi/v1/localContactAccount"
		}
		
	}
	
	class Response(request: AmsInteraction.AmsRequest) : AmsInteraction.AmsResponse(request) {
		
		override fun fromDataJson(dataJson: JSONObject?) {
			dataJson?.apply {
				
				val accountName = dataJson.optString("accountName");
				val accountType = dataJson.optString("accountType");
				
				if(!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType)) {
					// Empty fields change nothing; the text "null" in either field, in any letter
					// case, clears both keys to empty strings.
					if("null".equals(accountName, ignoreCase = true) or "null".equals(accountType, ignoreCase = true)) {
						SyncSwitcherManager.saveString("LOCAL_ACCOUNT_NAME_KEY", "")
						SyncSwitcherManager.saveString("LOCAL_ACCOUNT_TYPE_KEY", "")
						
					}else{
						SyncSwitcherManager.saveString("LOCAL_ACCOUNT_NAME_KEY", accountName)
						SyncSwitcherManager.saveString("LOCAL_ACCOUNT_TYPE_KEY", accountType)
					}
				}
			}
		}
	}
}
