/*
 * Fetches a remote configuration and exposes its report and backup URLs. A GET is built from
 * Request, HTTP parses the reply through Response.parseFrom into an Envolope, and the result is
 * kept in the shared response field. syncFetch fetches only while hasConfig is false, so a failed
 * or rejected fetch is retried on the next call. Both syncFetch and fetch lock this object, so
 * concurrent callers do not fetch twice.
 */
package com.lenovo.leos.cloud.biz.trans.net

import com.google.gson.Gson
import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.net.IInteraction.ILayResponse
import com.lenovo.base.lib.net.IInteraction.InterGetRequest
import com.lenovo.base.lib.net.IInteraction.InterResponse
import com.lenovo.base.lib.net.IInteraction.Interaction
import org.json.JSONObject

object InterConfig : Interaction() {
    var request: Request = Request()

    var response: Response? = null

    // The stored value is never read; the URL always comes from the fetched config
    var reportUrl: String? = null
        get() = response?.run {
            envolope?.data?.reporturl
        }

    var backupUrl: String? = null
        get() = response?.run {
            envolope?.data?.backupurl
        }

    private fun fetch() {
        synchronized(this) {
            try {
                // The field is overwritten even when the envelope's result is false, so the URL
                // getters can still return data from a rejected config. On an exception, the
                // previous response is kept.
                response = HTTP<Response>(request)
            } catch (e: Exception) {
                LogHelper.e("can't fetch config", e)
            }
        }
    }

    fun hasConfig() = response?.run {
        envolope?.run {
            result == true
        }
    } ?: false

    fun syncFetch() {
        synchronized(this) {
            // Synchronized blocks are reentrant, so the nested lock that fetch takes on the same
            // object does not deadlock.
            if (!hasConfig()) {
                fetch()
            }
        }
    }

    fun asynFetch() {
        // syncFetch runs through PTSession.deputy.handle instead of on the caller's stack.
        PTSession.deputy.handle {
            syncFetch()
        }
    }


    class Request : InterGetRequest(), ILayResponse {

        override fun getHost(): String {
            return "https://config.example"
        }

        override fun getParams(): String {
            return "role=backup&cver=99060820"
        }

        override fun getApiPath(): String {
            return "/onekeymigt/v1/getconfig"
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


    data class ConfigContent(var reporturl: String, var backupurl: String)

    data class Envolope(var result: Boolean, var errcode: String?, var data: ConfigContent?)
}
