/*
 * Fetches the current and previous account names from a remote account-check endpoint and gives
 * them to the UI, waiting at most about three seconds. asyncCheckAccount starts a thread that
 * launches an AsyncTask running syncCheckAccount, then sleeps as a timer. Whichever runs first,
 * onPostExecute or the check after the sleep, sets isfinish and calls back. syncCheckAccount
 * blocks on the request and returns null on network or JSON errors.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.app.Activity
import android.os.AsyncTask
import android.text.TextUtils
import com.lenovo.base.lib.TheApp
import com.lenovo.base.lib.uss.PsDeviceInfo
import com.lenovo.leos.cloud.lcp.LcpConfigHub
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import java.io.IOException
import org.apache.http.client.methods.HttpRequestBase
import org.json.JSONException
import org.json.JSONObject

object AccountWarningHelper {
    const val TAG="AccountWarningHelper"
    /**
     * Gets null when there is no network, when the request or the parse fails, or when no answer
     * comes within the wait.
     */
    interface CheckAccountResultCallBack {
        fun onResult(acctinfo: AcctInfo?)
    }

    fun asyncCheckAccount(activity: Activity, callback: CheckAccountResultCallBack?) {
        // Touched only on the main thread, in onPostExecute and in the runOnUiThread block, which
        // is what keeps the callback to a single call.
        var isfinish = false
        val handle = Thread(Runnable {
            val at = Thread.currentThread()
            val task = object : AsyncTask<Void, Int, AcctInfo?>() {
                override fun doInBackground(vararg params: Void): AcctInfo? {
                    if (NetworksUtil.isNetworkAvailable(activity)) {
                        return syncCheckAccount()
                    }
                    return null
                }

                override fun onCancelled() {
                    LogUtil.d(TAG, "onCancelled")
                }

                // After delivering the result, interrupts the waiting thread so its sleep ends
                // early; that thread's later check then finds isfinish already set.
                override fun onPostExecute(result: AcctInfo?) {
                    if (!isfinish) {
                        LogUtil.d(TAG, "network response")
                        isfinish = true
                        callback?.onResult(result)
                    }
                    try {
                        if (at != null) {
                            at.interrupt()
                        }
                        LogUtil.d(TAG, "interrupt $at")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        LogUtil.d(TAG, "$e")
                    }
                }
            }
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            try {
                // This sleep is the timeout: 3000 ms, or less if interrupted.
                Thread.sleep(3000)
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.d(TAG, "timeout $e ${Thread.currentThread()}")
            }
            activity.runOnUiThread {
                if (!isfinish) {
                    LogUtil.d(TAG, "timeout ")
                    isfinish = true
                    callback?.onResult(null)
                }
            }
            // Cancelling with interruption lets a task that has not sent its request yet stop at
            // the isInterrupted check in syncCheckAccount.
            task.cancel(true)
        })
        handle.start()
    }

    /**
     * Blocks on a network request, so it belongs off the main thread. A missing result, data,
     * acctinfo or name key makes org.json throw JSONException, which also ends in null.
     */
    fun syncCheckAccount(): AcctInfo? {
        try {
            val httpMachine = HttpRequestMachine()
            val lcpConfigHub = LcpConfigHub.init()
            val lid = lcpConfigHub.getLenovoId()
            val uris =arrayOf< String>("https://api.example")
            val uriparams = createParams()
            val roller: BizURIRoller = object : BizURIRoller(
                uris,
                uriparams,
                lid,
                "realm.example"
            ) {
                // Keeps the roller's own authorization and adds the device id as an X-imei header.
                override fun wrapReqAuthorization(request: HttpRequestBase?) {
                    super.wrapReqAuthorization(request)
                    request?.addHeader(
                        "X-imei",
                        PsDeviceInfo.getDeviceId(TheApp.getApp())
                    )
                }
            }
            //检查是否被打断
            if (Thread.currentThread().isInterrupted) {
                LogUtil.d(TAG, "syncCheckAccount isInterrupted")
                return null
            }
            val backinfo = httpMachine.getForText(roller, 3000)
            val jsonobj = JSONObject(backinfo)
            val acctinfo: AcctInfo = AcctInfo()
            acctinfo.result = jsonobj.getBoolean("result")
            val dataobj = jsonobj.getJSONObject("data")
            val acctinfoobj = dataobj?.getJSONObject("acctinfo")
            acctinfo.curacctname = acctinfoobj?.getString("curacctname")
            acctinfo.lastacctname = acctinfoobj?.getString("lastacctname")
            return acctinfo
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Builds the request path and query from version name, version code, package name and channel;
     * LocalAppUtils.checkOrInit is called before those getters.
     */
    private fun createParams(): String {
        LocalAppUtils.checkOrInit()
        return "/pimapi/v6/accountcheck" +
                "?cvern=" + LocalAppUtils.getVersionName() +
                "&cverc=" + LocalAppUtils.getVersionCode() +
                "&cpkg=" + LocalAppUtils.getPackageName() +
                "&chid=" + V5AppMeta.channel()
    }

    /**
     * Filled by syncCheckAccount only from result, curacctname and lastacctname; errcode and
     * errmsg keep their defaults.
     */
    open class AcctInfo {
        /**
         * result : true
         * data : {"acctinfo":{"curacctname":"...","lastacctname":"..."}}
         * errcode : 0
         * errmsg : null
         */

        var result = false
        var curacctname: String?=null //Lenovo Id
        var lastacctname: String?=null //Last Lenovo Id
        var errcode = 0
        var errmsg: String?=null
        fun isSameAccount(): Boolean {
            return result && !TextUtils.isEmpty(curacctname) &&
                    !TextUtils.isEmpty(lastacctname) && !lastacctname.equals(curacctname)
        }

    }
}
