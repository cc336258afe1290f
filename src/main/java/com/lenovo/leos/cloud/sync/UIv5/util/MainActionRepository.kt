/*
 * Reads an activity's task status from a cloud user-space service and claims its reward, doing all
 * HTTP work on the IO dispatcher. Both public suspend functions return Success wrapping null at
 * once when the shared companion flag success is set. Only a successful claim in goAndGet sets
 * that flag. Each private worker builds its own URI roller that adds a device-id header, checks
 * for cancellation, then sends the request and parses the JSON reply. IOException and
 * JSONException are printed and become a null payload, so callers always receive Result.Success
 * and must treat null as nothing to show.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import com.lenovo.base.lib.TheApp
import com.lenovo.base.lib.uss.PsDeviceInfo
import com.lenovo.leos.cloud.lcp.LcpConfigHub
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.inter.ActionResult
import com.lenovo.leos.cloud.sync.UIv5.inter.MainAction

import java.io.IOException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

import org.apache.http.client.methods.HttpRequestBase
import org.json.JSONException
import org.json.JSONObject

class MainActionRepository {

    companion object {
        const val TAG = "MainActionRepository"
        /**
         * Shared by every instance and never reset in this class. Once one claim succeeds, later
         * loads and claims skip the network and return null.
         */
        var success = false
    }

    suspend fun loadActionInfo(): Result<MainAction?> {
        if (success) {
            return Result.Success(null)
        }
        // coroutineContext here is the IO-dispatched context, and the worker checks its isActive
        // before sending anything.
        return withContext(Dispatchers.IO) {
            Result.Success(getActionInfo(coroutineContext))
        }
    }

    suspend fun startAction(activityId: String?): Result<ActionResult?> {
        if (success) {
            return Result.Success(null)
        }
        return withContext(Dispatchers.IO) {
            Result.Success(goAndGet(coroutineContext, activityId))
        }
    }

    private fun goAndGet(context: CoroutineContext, activityId: String?): ActionResult? {
        try {
            val httpRequestMachine = HttpRequestMachine()
            val lenovoId = LcpConfigHub.init().lenovoId
            val baseUrls = arrayOf("https://pimapi.example")
            val roller: URIRoller =
                object : BizURIRoller(baseUrls, "/userspaceapi/activity/receive", lenovoId, "contact.cloud.example") {
                    override fun wrapReqAuthorization(request: HttpRequestBase?) {
                        super.wrapReqAuthorization(request)
                        // Adds the device id and a JSON content type on top of the base
                        // authorization headers, because the body posted below is a JSON object.
                        request?.addHeader("X-imei", PsDeviceInfo.getDeviceId(TheApp.getApp()))
                        request?.addHeader("Content-Type", "application/json")
                    }
                }
            // Returns null without sending when the coroutine was cancelled or the thread was
            // interrupted.
            if (!context.isActive || Thread.currentThread().isInterrupted) {
                LogUtil.d(TAG, "syncCheckAccount isInterrupted")
                return null
            }
            val body = JSONObject()
            body.put("activityId", activityId)
            val jsonStr = httpRequestMachine.postForText(roller, body.toString())
            val jsonObj = JSONObject(jsonStr)
            val code = jsonObj.getInt("code")
            val jsonUser = jsonObj.optJSONObject("data")
            val info = ActionResult()
            // A claim counts only when code is 0 and a data object is present. validityState 0
            // maps to state true, and a missing validityState defaults to 1, which gives false.
            if (code == 0 && jsonUser != null) {
                val state = jsonUser.optInt("validityState", 1)
                LogUtil.d(TAG, "goAndGet $jsonStr")
                info.state = state == 0
                info.expired = jsonUser.optLong("expired", 0L)
                info.goodsPeriod = jsonUser.optInt("goodsPeriod", 0)
                info.goodsSize = jsonUser.optLong("goodsSize", 0)
                info.vipLevel = jsonUser.optInt("vipLevel", 0)
                success = true
            } else {
                LogUtil.e(TAG, "getActionInfo $jsonStr")
                info.state = false
            }
            return info
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }

    private fun getActionInfo(context: CoroutineContext): MainAction? {
        try {
            val httpRequestMachine = HttpRequestMachine()
            val lenovoId = LcpConfigHub.init().lenovoId
            val baseUrls = arrayOf("https://pimapi.example")
            val roller: URIRoller = object : BizURIRoller(
                baseUrls,
                "/userspaceapi/activity/v2/taskcheck",
                lenovoId,
                "contact.cloud.example"
            ) {
                override fun wrapReqAuthorization(request: HttpRequestBase?) {
                    super.wrapReqAuthorization(request)
                    request?.addHeader("X-imei", PsDeviceInfo.getDeviceId(TheApp.getApp()))
                }
            }
            if (!context.isActive || Thread.currentThread().isInterrupted) {
                LogUtil.d(TAG, "getActionInfo isInterrupted")
                return null
            }
            val jsonStr = httpRequestMachine.getForText(roller, 3000)
            val jsonObj = JSONObject(jsonStr)
            val info = MainAction()
            // Any non-zero code hides the entry. A zero code without a data object makes
            // getJSONObject throw, and the result is null.
            if (jsonObj.getInt("code") == 0) {
                LogUtil.d(TAG, "getActionInfo $jsonStr")
                val jsonData = jsonObj.getJSONObject("data")
                info.needShow = true
                info.activityID = jsonData.optString("activityId", null)
                info.backuped = jsonData.optBoolean("picTask", false)
                val singInIsNeedTask = jsonData.optBoolean("signTask", false)
                info.signInCount = jsonData.optInt("signCount", 2)
                // With signTask true, the index equals signCount: signCount 7 gives index 7, and a
                // missing signCount gives 2. With signTask false, signTimes is used, so signTimes
                // 3 gives index 3, and a missing value gives 0.
                info.signInIndex = if (!singInIsNeedTask) jsonData.optInt("signTimes", 0) else info.signInCount
            } else {
                LogUtil.e(TAG, "getActionInfo $jsonStr")
                info.needShow = false
            }
            return info
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }
}
