/*
 * Gets a device registration id for the logged-in user, either from a local cache or by posting
 * device details to REGISTER_URL. Cached ids are stored as "regId@userId" and reused only while
 * the same user is logged in. The network path returns null on any failure and caches only a
 * non-empty id.
 */
package com.lenovo.leos.cloud.sync.common

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.lenovo.base.lib.uss.AnonyDeviceInfoHelper
import com.lenovo.base.lib.uss.PsDeviceInfo
import com.lenovo.base.lib.uss.sdac.DeviceDataImpl
import com.lenovo.leos.cloud.lcp.LcpConfigHub
import com.lenovo.leos.cloud.lcp.common.R
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine
import com.lenovo.leos.cloud.lcp.common.util.DeviceUtil
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsRouter
import org.json.JSONObject

object DeviceRegister {

    const val REGISTER_URL = "/userspaceapi/device/register"
    const val REGISTER_HEADER = "X-Lesync-DeRegId"

    /**
     * Synchronized so that only one register call runs at a time, and a caller that waited finds
     * any id the previous call cached.
     */
    @Synchronized
    fun register(context: Context?): String? {
        if (context == null) return null
        return getCacheRegId(context) ?: netRegister(context)
    }

    /**
     * Any Throwable in the try block is logged and gives null, with nothing cached. This includes
     * a logged-out user, a null host list hitting the !!, a network or JSON error, or a false
     * "result".
     */
    private fun netRegister(context: Context): String? {
        var regId: String? = null
        try {
            if (!LsfWrapper.isUserLogin(context)) {
                throw IllegalArgumentException("user is logout")
            }
            val imei = PsDeviceInfo.getDeviceId(context)
            val imei2 = PsDeviceInfo.getDeviceId(context, 1)
            val jsonObj = JSONObject().apply {
                put("manufacturer", Build.MANUFACTURER)
                put("model", Build.MODEL)
                put("deviceType", context.getString(R.string.device_type))
                put("deviceName", DeviceUtil.getDeviceName())
                put("oaid", AnonyDeviceInfoHelper.getOAID(context))

                put("imei1", imei)
                put("imei2", imei2)
                put("virtual_imei1", AnonyDeviceInfoHelper.getVirtualImeiLocal(context))
                put("virtual_imei2", AnonyDeviceInfoHelper.getVirtualImei2Local(context))
                put("sn", DeviceDataImpl.getPadSN())
                put("androidid", PsDeviceInfo.getAndroidId(context))
                put("mac", PsDeviceInfo.getMacAddr(context))
                put("osVersion", Build.VERSION.SDK_INT)
            }
            val machine = HttpRequestMachine()
            // The roller is built from the AMS API hosts and the current lenovoId.
            val roller = DeviceRegisterRoller(AmsRouter.apiHostList()!!.toTypedArray(), LcpConfigHub.init().lenovoId)
            val content = machine.postForText(roller, jsonObj.toString().toByteArray())
            // device identifiers and the registration id are not logged
            LogUtil.d("DeviceRegister", "request sent, response received ${Thread.currentThread()}")
            val retJsonObj = JSONObject(content)
            if (!retJsonObj.optBoolean("result")) {
                throw IllegalArgumentException(retJsonObj.toString())
            }
            // optString returns "" when deRegId is absent. That empty id is returned but not
            // cached, so the next call goes to the network again.
            regId = retJsonObj.getJSONObject("data").optString("deRegId")
        } catch (e: Throwable) {
            LogUtil.e("DeviceRegister", "$e")
            return null
        }
        if (!TextUtils.isEmpty(regId)) {
            cacheRegId(context, regId!!, LsfWrapper.getUserId(context))
        }
        return regId
    }

    /**
     * Splits the stored value on "@" and returns the first part only if the second equals the
     * current user id. For example, "abc@42" gives "abc" for user "42" and null for user "7" or
     * with no user. A value without "@" also gives null.
     */
    private fun getCacheRegId(context: Context): String? {
        val regId: String? = AnonyDeviceInfoHelper.getDeviceRegId(context)
        if (regId == null || regId.isEmpty()) return null
        val array: List<String> = regId.split("@")
        val userId = LsfWrapper.getUserId(context)
        return if (userId != null && array.getOrNull(1) == userId) array[0] else null
    }

    private fun cacheRegId(context: Context, regId: String, userID: String?) {
        AnonyDeviceInfoHelper.putDeviceRegId(context, "$regId@$userID")
    }

}
