/*
 * Keeps the free video play time in step with the server. fetch first applies the cached config
 * JSON, then, only when V5ConfEx allows a refresh, requests it again under the object lock and
 * caches the returned data JSON for later reads. Parsing stores a single integer setting.
 */
package com.lenovo.leos.cloud.sync.UIv5.inter

import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.ex.StringEx
import com.lenovo.base.lib.net.IInteraction
import com.lenovo.leos.cloud.sync.UIv5.V5ConfEx
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import org.json.JSONObject

/**
 * /omsapi/v1/uniconfig/photoapi?path=video，这个是就着影集部分的视频，的免费观看时间
 */
object V6PlayTimeConfig : AmsInteraction() {
    private var request = V6PlayTimeConfig.Request()
    private var response: V6PlayTimeConfig.Response? = null

    fun fetch() {
        readCache()

        // The remote step is optional; without it, the cached seconds stay in force.
        if (V5ConfEx.wantFetchPTCfg()) fetchRemote()
    }

    private fun fetchRemote() {
        synchronized(this) {
            try {
                // Any exception, including a network error or a failed cast, is logged and leaves
                // the cached string unchanged.
                response = AmsInteraction.amsHTTP(request) as V6PlayTimeConfig.Response?
                if (response != null && response!!.dataJson != null) {
                    V5ConfEx.savePTOpt(response!!.dataJson!!.toString());
                }
            } catch (me: Exception) {
                LogHelper.w("can't fetch optcfg", me)
            }
        }
    }

    private fun readCache() {
        synchronized(this) {
            val ptCfg = V5ConfEx.getPTOpt()
            // An empty or null cache skips parsing, so response keeps whatever it held before.
            if (!StringEx.isEmptyOrNull(ptCfg)) {
                response = V6PlayTimeConfig.Response(request)
                try {
                    response!!.parseFromDataJson(JSONObject(ptCfg))
                } catch (me: Exception) {
                    // a broken cache is ignored
                }
            }

        }
    }

    class Request : AmsInteraction.AmsRequest_GET() {

        override fun <T : IInteraction.InterResponse?> layResponse(): T {
            return Response(this) as T
        }

        override fun getRestParams(): String? {
            return null
        }

        override fun getApiPath(): String {
            return "/omsapi/v1/uniconfig/photoapi?path=video"
        }
    }

    class Response(request: AmsRequest) : AmsInteraction.AmsResponse(request) {

        override fun fromDataJson(dataJson: JSONObject?) {
            dataJson?.apply {
                // optInt yields 0 when freePlaySeconds is missing or not numeric, so such a config
                // stores 0 seconds.
                SyncSwitcherManager.saveInt("v6_app_play_time_setting", dataJson.optInt("freePlaySeconds"))
            }
        }
    }

}
