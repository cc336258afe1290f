/*
 * Fetches the app's VIP card information from a remote endpoint and returns it as VipCardData.
 * fetchRemote holds the object's lock for the whole call and sends a Request whose path carries
 * the package name. The Response created by layResponse fills its fields from the data JSON.
 * Without a connection, or on any exception, it returns a card with hasCard and expired both
 * false.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.net.IInteraction
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsInteraction
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools

import org.json.JSONObject

object VipExpiredHelper: AmsInteraction() {
    fun fetchRemote(): VipCardData {
        synchronized(this) {
            if (BackgroundDataTools.canConnectInternet()) {
                try {
                    // A null response also maps to false flags and null texts.
                    val response: Response? = amsHTTP(Request())
                    return VipCardData(
                        response?.hasCard ?: false,
                        response?.expired ?: false,
                        response?.title,
                        response?.content,
                        response?.desc
                    )
                } catch (e: Exception) {
                    LogHelper.w("can't fetch optcfg",e)
                }
            }
            return VipCardData(false, false)
        }
    }

    data class VipCardData(
        val hasCard: Boolean,
        val expired: Boolean = false,
        val title: String? = null,
        val content: String? = null,
        val desc: String? = null
    ) {
        // expired is not compared
        override fun equals(other: Any?): Boolean {
            // Two cards are equal when they are the same instance, or when hasCard, title, content
            // and desc all match. An other that is not a VipCardData gives false.
            return super.equals(other) || ((other as? VipCardData)?.hasCard == hasCard
                    && (other as? VipCardData)?.title == title
                    && (other as? VipCardData)?.content == content
                    && (other as? VipCardData)?.desc == desc)
        }
    }


    class Request : AmsRequest_GET() {

        override fun getRestParams(): String? {
            return null
        }

        public override fun getApiPath(): String? {
            return "/omsapi/v2/card/packages?pkg=" + ContextUtil.getContext().getPackageName()
        }

        @Suppress("UNCHECKED_CAST")
        public override fun <T : IInteraction.InterResponse?> layResponse(): T {
            return Response(this) as T
        }
    }

    class Response (request: AmsRequest) : AmsResponse(request) {

        override fun fromDataJson(dataJson: JSONObject?) {
            // A null dataJson leaves both flags false and the texts null. When an object is
            // present, optString gives an empty string for a missing key, and contentHeader and
            // contentBody feed content and desc.
            hasCard = dataJson != null && dataJson.optBoolean("hasCard", false)
            expired = dataJson != null && dataJson.optBoolean("expired", false)
            title = dataJson?.optString("title")
            content = dataJson?.optString("contentHeader")
            desc = dataJson?.optString("contentBody")
        }

        public var hasCard: Boolean = false
        public var expired: Boolean = false
        public var title: String? = null
        public var content: String? = null
        public var desc: String? = null

    }

}
