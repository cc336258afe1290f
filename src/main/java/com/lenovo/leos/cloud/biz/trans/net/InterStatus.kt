/*
 * Reports a transfer event to the report URL held by InterConfig. report builds a GET whose query
 * carries the transfer id, the device id and the event code. It sends the request through HTTP and
 * reads the JSON reply into an Envolope.
 */
package com.lenovo.leos.cloud.biz.trans.net

import com.google.gson.Gson
import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.device.DeviceInfo
import com.lenovo.base.lib.net.IInteraction.ILayResponse
import com.lenovo.base.lib.net.IInteraction.InterGetRequest
import com.lenovo.base.lib.net.IInteraction.InterResponse
import com.lenovo.base.lib.net.IInteraction.Interaction
import org.json.JSONObject

object InterStatus : Interaction() {

    fun report(status: StatusType): Boolean {
        val response = try {
            HTTP<Response?>(Request(status))
        } catch (e: Exception) {
            LogHelper.e("can't report status", e)
            null
        }
        // Returns true only when the call did not throw and the reply's result is true. An
        // exception, a null response or a missing envelope all give false.
        return response?.envolope?.run {
            result == true
        } ?: false
    }


    enum class StatusType(val event: Int) {
        BARCODE_SCANNED(1),
        CANCELED(2)
    }

    data class Envolope(var result: Boolean, var errcode: String?)

    class Request(val status: StatusType) : InterGetRequest(), ILayResponse {

        override fun getHost(): String? {
            // Until InterConfig holds a config whose result is true, the host is empty. A report
            // can reach a server only after a successful InterConfig fetch.
            return if (InterConfig.hasConfig())
                InterConfig.reportUrl
            else
                ""
        }

        override fun getParams(): String {
            // For CANCELED, the query ends in event=2.
            return "transferid=${PTSession.transferId}&deviceid=${DeviceInfo.getVirtualDeviceId()}&cver=99060820&event=${status.event}"
        }

        override fun getApiPath(): String {
            return ""
        }

        @Suppress("UNCHECKED_CAST")
        override fun <T : InterResponse> layResponse(): T = Response() as T

        var headers: MutableMap<String, String> = HashMap()

        override fun headers(): Map<String, String> {
            headers["vn"] = "6.8.20.99"
            headers["vc"] = "99060820"
            return headers
        }
    }


    class Response : InterResponse() {

        var envolope: Envolope? = null

        override fun parseFrom(respStr: String) {
            envolope = Gson().fromJson(respStr, Envolope::class.java)
        }

        override fun fromJson(json: JSONObject) {
        }
    }
}
