/*
 * Decides whether the signed-in user must verify before continuing, and launches VerifyActivity
 * when so. isNeedVerify either answers at once, or runs syncIsNeedVerify on the thread pool behind
 * a progress dialog. It then either opens the verify screen and reports false, or clears the
 * persisted is_doing_verify flag and reports true. syncIsNeedVerify returns cacheVerify when set,
 * else queries needVerifyCheck with an X-imei header, treating any failure as no verification
 * needed.
 */
package com.lenovo.leos.cloud.sync.verify

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle

import com.lenovo.base.lib.TheApp
import com.lenovo.base.lib.uss.PsDeviceInfo
import com.lenovo.leos.cloud.lcp.LcpConfigHub
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.UIv5.util.CustomProgressDialog
import com.lenovo.leos.cloud.sync.common.util.DialogUtil
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager

import org.apache.http.client.methods.HttpRequestBase
import org.json.JSONObject

object VerifyUserHelper {
    const val TAG = "VerifyUserHelper"

    /**
     * When non-null, syncIsNeedVerify returns it without any network request.
     */
    var cacheVerify: Verify? = null
    /**
     * Set false when a background check starts, and back to true only when the check finds no
     * verification needed.
     */
    var verifySuccess = true

    fun verifySuccess(context: Context) {
        verifySuccess = true
    }

    /**
     * Calls callback(true) when the caller may proceed and callback(false) when the verify screen
     * was opened instead; returns the started task so it can be cancelled, or null when no request
     * was made.
     */
    fun isNeedVerify(
        context: Context,
        needRequest: Boolean,
        nextStep: String,
        bundle: Bundle?,
        callback: (needDo: Boolean) -> Unit
    ): AsyncTask<Void, Void, Verify?>? {
        // Skips the network only when no check is asked for and the persisted flag marks no
        // unfinished verification.
        if (!needRequest && !SyncSwitcherManager.readBoolean("is_doing_verify", false)) {//未要求验证且没有未完成的验证
            LogUtil.d(TAG, "isNeedVerify ignored request $needRequest")
            callback(true)
            return null
        }
        verifySuccess = false
        return object : AsyncTask<Void, Void, Verify?>() {
            override fun onCancelled() {
                super.onCancelled()
                LogUtil.d(TAG, "isNeedVerify onCancelled ")
                DialogUtil.dismissDialog()
            }

            override fun onPreExecute() {
                super.onPreExecute()
                DialogUtil.showDialog(CustomProgressDialog(context, null))
            }

            override fun doInBackground(vararg params: Void?): Verify? {
                return syncIsNeedVerify()
            }

            override fun onPostExecute(verify: Verify?) {
                super.onPostExecute(verify)
                DialogUtil.dismissDialog()
                // A null result is returned only when the worker thread was interrupted, and it
                // takes the same path as needVerify false.
                if (verify != null && verify.needVerify) {
                    openVerifyView(context, verify, nextStep, bundle)
                    callback(false)
                } else {
                    // Clears the unfinished-verification marker, so later calls with needRequest
                    // false skip the request.
                    SyncSwitcherManager.saveBoolean("is_doing_verify", false, true)
                    verifySuccess(context)
                    callback(true)
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun openVerifyView(
        context: Context,
        verify: Verify?,
        nextStep: String,
        bundle: Bundle?
    ) {
        if (verify == null || !verify.needVerify)
            return
        LogUtil.d(TAG, "openVerifyView nextStep $nextStep bundle $bundle")
        // verify_type encodes the allowed methods: 3 both, 2 auto only, 1 manual only, 0 neither;
        // e.g. enableAutoVerify true with enableManualVerify false gives 2.
        context.startActivity(Intent(context, VerifyActivity::class.java).apply {
            putExtra(
                "verify_type",
                if (verify.enableAutoVerify && verify.enableManualVerify) {//两种方法都支持
                    3
                } else if (verify.enableAutoVerify) {//只支持自动验证
                    2
                } else if (verify.enableManualVerify) {//只支持人工验证
                    1
                } else {//什么都不支持
                    0
                }
            )
            putExtra("next_activity", nextStep)
            if (bundle != null) {
                putExtra("extra_bundle", bundle)
            }
        })
    }

    /**
     * Makes a blocking network call, so it runs off the main thread, as in isNeedVerify.
     */
    fun syncIsNeedVerify(): Verify? {
        val verifyCache = cacheVerify
        if (verifyCache != null)
            return verifyCache
        try {
            val request = HttpRequestMachine()
            val lid = LcpConfigHub.init().lenovoId
            val roller = object : BizURIRoller(
                arrayOf("https://pimapi.lenovomm.com"),
                "/verificationapi/v1/longTermUnused/needVerifyCheck",
                lid,
                "contact.cloud.lps.lenovo.com"
            ) {
                override fun wrapReqAuthorization(req: HttpRequestBase?) {
                    super.wrapReqAuthorization(req)
                    if (req != null) {
                        val deviceId = PsDeviceInfo.getDeviceId(TheApp.getApp())
                        // Sends the device id as X-imei on top of the base class authorization
                        // headers.
                        req.addHeader("X-imei", deviceId)
                    }
                }
            }
            // Lets a cancelled AsyncTask stop before the request is sent.
            if (Thread.currentThread().isInterrupted) {
                LogUtil.d(TAG, "syncIsNeedVerify isInterrupted")
                return null
            }
            LogUtil.d(TAG, "syncIsNeedVerify  ${System.currentTimeMillis()}")
            val result = request.getForText(roller, 3000)
            if (result != null) {
                try {
                    val response = JSONObject(result)
                    // A false result flag, a missing field or malformed JSON all fall through to
                    // the default below.
                    if (response.getBoolean("result")) {
                        val dataResponse = response.getJSONObject("data")
                        val verify = Verify(
                            dataResponse.getBoolean("needVerify"),
                            dataResponse.getBoolean("enableAutoVerify"),
                            dataResponse.getBoolean("enableManualVerify")
                        )
                        return verify
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    LogUtil.e(TAG, "syncIsNeedVerify $e")
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            LogUtil.e(TAG, "syncIsNeedVerify 2 $ex")
        }
        //请求无有效结果时默认不需要验证
        val verifyResult = Verify(needVerify = false, enableAutoVerify = false, enableManualVerify = false)
        // Failures never propagate: the caller sees needVerify false and proceeds.
        return verifyResult
    }


    data class Verify(
        val needVerify: Boolean,
        val enableAutoVerify: Boolean,
        val enableManualVerify: Boolean
    )

    data class VerifyInfo(val name: String?, val phone: String?, val checkCode: Int) {
        val maskPhone: String?
            get() {
                return phone
            }

        /**
         * Only a checkCode of exactly 1 counts as real; 0, 2 or any other value does not.
         */
        fun isReal(): Boolean {
            return checkCode == 1
        }
    }
}
