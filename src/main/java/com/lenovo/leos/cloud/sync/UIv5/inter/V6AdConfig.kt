/*
 * Keeps ad placement settings in step with the server. fetch first applies the cached config JSON,
 * then, only when V5ConfEx asks for a refresh, sends a GET under the object lock and caches the
 * returned data JSON. Parsing writes an enable flag for four placements, and intervals for two of
 * them, into SyncSwitcherManager.
 */
package com.lenovo.leos.cloud.sync.UIv5.inter

import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.ex.StringEx
import com.lenovo.base.lib.net.IInteraction
import com.lenovo.leos.cloud.sync.UIv5.V5ConfEx
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import org.json.JSONObject

/**
 *   /omsapi/v1/uniconfig/oms?path=adv2，主要用于应用启动广告，和照片浏览的对应的广告
 */
object V6AdConfig : AmsInteraction() {
    private var request = V6AdConfig.Request()
    private var response: V6AdConfig.Response? = null

    fun fetch() {
        readCache()

        if (V5ConfEx.wantFetchAdCfg()) fetchRemote()
    }

    private fun fetchRemote() {
        synchronized(this) {
            try {
                // Any exception, from the request or from the cast, is logged and leaves the
                // cached string unchanged.
                response = AmsInteraction.amsHTTP(request) as V6AdConfig.Response?
                if (response != null && response!!.dataJson != null) {
                    V5ConfEx.saveAdOpt(response!!.dataJson!!.toString());
                }
            } catch (me: Exception) {
                LogHelper.w("can't fetch optcfg", me)
            }
        }
    }

    private fun readCache() {
        synchronized(this) {
            val adCfg = V5ConfEx.getAdOpt()
            if (!StringEx.isEmptyOrNull(adCfg)) {
                // The response is rebuilt from the cache on each fetch, so saved settings are
                // applied again even when no network call follows.
                response = V6AdConfig.Response(request)
                try {
                    response!!.parseFromDataJson(JSONObject(adCfg))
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
            // No extra query is added because the path already carries path=adv2.
            return null
        }

        override fun getApiPath(): String {
            return "/omsapi/v1/uniconfig/oms?path=adv2"
        }
    }

    class Response(request: AmsRequest) : AmsInteraction.AmsResponse(request) {

        override fun fromDataJson(dataJson: JSONObject?) {
            dataJson?.apply {
                val appStartObj = dataJson.optJSONObject("app_start")
                // A missing app_start object saves false, so an absent placement turns its ad off
                // instead of keeping an old value.
                SyncSwitcherManager.saveBoolean("v6_app_start_ad_setting", appStartObj?.optBoolean("enable") ?: false)

                val photoDetailObj = dataJson.optJSONObject("photodetail_flow")
                SyncSwitcherManager.saveBoolean("v6_photo_detail_ad_setting", photoDetailObj?.optBoolean("enable") ?: false)
                // The interval falls back to 0 when photodetail_flow is absent; optInt also gives
                // 0 for a missing or non-numeric key.
                SyncSwitcherManager.saveInt("v6_big_picture_ad_row", photoDetailObj?.optInt("interval") ?: 0)

                val photoListObj = dataJson.optJSONObject("photolist_flow")
                SyncSwitcherManager.saveInt("v6_small_picture", photoListObj?.optInt("interval") ?: 0)
                SyncSwitcherManager.saveBoolean("v6_photo_list_ad_setting", photoListObj?.optBoolean("enable") ?: false)

                val homepageObj = dataJson.optJSONObject("homepage_flow")
                // homepage_flow stores only an enable flag, with no interval.
                SyncSwitcherManager.saveBoolean("v6_main_pager_ad_setting", homepageObj?.optBoolean("enable") ?: false)

            }
        }
    }
}
