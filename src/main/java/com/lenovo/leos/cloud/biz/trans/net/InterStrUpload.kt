/*
 * Posts an in-memory string to a URL supplied by the caller and returns whether the server
 * accepted it. upload wraps the arguments in Request, and the request library reads them through
 * its overrides. The string becomes the body, needGzip decides whether it is compressed on the
 * way, and isGzipFile stays false because the body is not a prepared file. The JSON reply is
 * parsed by Response into an Envolope.
 */
package com.lenovo.leos.cloud.biz.trans.net

import com.google.gson.Gson
import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.ex.ApkEx
import com.lenovo.base.lib.net.IInteraction.ILayResponse
import com.lenovo.base.lib.net.IInteraction.IReqeustEx
import com.lenovo.base.lib.net.IInteraction.InterPostRequest
import com.lenovo.base.lib.net.IInteraction.InterResponse
import com.lenovo.base.lib.net.IInteraction.Interaction
import org.json.JSONObject

object InterStrUpload : Interaction() {

    fun upload(bakUrl: String, bakContent: String, needGzip: Boolean): Boolean {
        val response = try {
            HTTP<Response?>(Request(bakUrl, bakContent, needGzip))
        } catch (e: Exception) {
            LogHelper.e("can't upload backupfile", e)
            null
        }
        // Any exception from HTTP is logged and becomes false, as does a reply whose result is not
        // true.
        return response?.envolope?.run {
            result == true
        } ?: false
    }

    data class Envolope(var result: Boolean, var errcode: String?)

    class Request(val bakUrl: String, val bakContent: String, val needGzip: Boolean) : InterPostRequest(), ILayResponse,
        IReqeustEx {
        override fun needGzip(): Boolean {
            return needGzip
        }

        override fun toData(): String {
            return bakContent
        }

        override fun isGzipFile(): Boolean {
            return false
        }

        override fun getParams(): String {
            return ""
        }

        /**
         * bakUrl is the whole address, because the params and the API path are both empty.
         */
        override fun getHost(): String {
            return bakUrl
        }

        override fun getApiPath(): String {
            return ""
        }

        @Suppress("UNCHECKED_CAST")
        override fun <T : InterResponse> layResponse(): T = Response() as T

        var headers: MutableMap<String, String> = HashMap()

        override fun headers(): Map<String, String> {
            // The same map is reused, so each call rewrites these three keys rather than adding
            // new ones.
            headers["vn"] = ApkEx.getPackageName()
            headers["vc"] = ApkEx.getVersionCode().toString()
            headers["Content-Type"] = "application/json"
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
