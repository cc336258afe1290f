/*
 * Builds a POST request that creates a storage-space order from a selected VIP package, and parses
 * the order details the server returns. Request.toData puts device, app build and channel
 * identifiers into one JSON body, together with the package's sku, expiry, nickname and source
 * page. layResponse pairs the request with a Response. Response.fromJson fills the order fields
 * only when the server reports code 0 and the message "success".
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import com.lenovo.base.lib.device.DeviceInfo
import com.lenovo.base.lib.net.IInteraction
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsInteraction
import com.lenovo.leos.cloud.sync.common.fragment.PayFragment
import org.json.JSONObject

/**
 * 暂时用不到了，改成了套餐的H5
 */
@Deprecated("H5替换了")
object SpacePayHelper : AmsInteraction() {
    /**
     * sourcePage defaults to "unKnown" but is nullable, so a caller may pass null explicitly.
     */
    class Request(private val vipInfo: PayFragment.VipInfo, private val sourcePage:String? = "unKnown") : AmsRequest_POST() {
        override fun getRestParams(): String? {
            // No separate rest parameters are given; the type query is carried inside the API path
            // itself.
            return null
        }

        override fun getApiPath(): String {
            return "/userspaceapi/order/create?type=1"
        }

        override fun toData(): String {
            val json = JSONObject()
            json.put("imei", LocalAppUtils.getDeviceId())
            json.put("cvern", LocalAppUtils.getVersionName())
            json.put("cverc", LocalAppUtils.getVersionCode().toString())
            json.put("cpkg", LocalAppUtils.getPackageName())
            json.put("chid", DeviceInfo.getChannelId())
            // When selectedDetails is null, JSONObject.put with a null value removes the key, so
            // sku and expired are then left out of the body.
            json.put("sku", vipInfo.selectedDetails?.id)
            json.put("sourcepage", sourcePage)
            json.put("userNickName", vipInfo.vipName)
            json.put("expired", vipInfo.selectedDetails?.expired)
            return json.toString()
        }

        override fun <T : IInteraction.InterResponse> layResponse(): T {
            // The cast is unchecked: if the caller's T is not Response or one of its supertypes, a
            // ClassCastException is raised at the call site.
            @Suppress("UNCHECKED_CAST")
            return Response(this) as T
        }
    }

    class Response(request: AmsRequest): AmsResponse(request) {
        var tradeNo:String? = null      //交易号
        var orderId:String? = null      //订单id
        var businessType:String? = null  //业务类型
        var period:String? = null       //周期时间
        var templateId:String? = null    //模板id

        override fun fromJson(json: JSONObject?) {
            if (json != null) {
                val status = json.optInt("code")
                envelop.msg = json.optString("message")
                // Both conditions are required. A code of 0 with any other message leaves dataJson
                // unset and every order field null.
                if (status == 0 && "success".equals(envelop.msg)) {
                    dataJson = json.optJSONObject("data")
                    fromDataJson(dataJson)
                }
            }
        }

        public override fun fromDataJson(dataJson: JSONObject?) {
            if(dataJson != null) {
                // optString returns an empty string for a missing key, so once data is present an
                // absent field becomes "" instead of null.
                tradeNo = dataJson.optString("tradeNo")
                orderId = dataJson.optString("orderId")
                businessType = dataJson.optString("businessType")
                period = dataJson.optString("period")
                templateId = dataJson.optString("templateId")
            }
        }

        override fun toString(): String {
            return "Response(tradeNo=$tradeNo, orderId=$orderId, businessType=$businessType, period=$period, templateId=$templateId)"
        }

    }
}
