/*
 * Requests the app-start ad's page data, loads an ad image, and looks up the user's VIP level. The
 * suspend functions move their blocking network and settings calls onto the IO dispatcher and
 * return a Result or value. Image loading instead hands back a LiveData at once, and a loader
 * callback fills it later. The ad request logs a start event, then an end event with a success
 * flag, a message and the elapsed milliseconds.
 */
package com.lenovo.leos.cloud.sync.common.ad

import android.app.Application
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.TextUtils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.lenovo.base.lib.img.LaxImage
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil
import com.lenovo.leos.cloud.sync.UIv5.AdLoadingPageData
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsAgent
import com.lenovo.leos.cloud.sync.UIv5.inter.InterAdData
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.lenovo.leos.cloud.sync.common.util.TextUtil
import com.lenovo.leos.cloud.v5track.V5TraceEx

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AdRepository(private val appContext: Application) : BaseRepository() {
    suspend fun loadSplashAdData(adWidth: Int, adHeight: Int): Result<AdLoadingPageData?> {
        return withContext(Dispatchers.IO) {
            // elapsedRealtime is monotonic, so costTime is not skewed by wall-clock changes during
            // the request.
            val reqStartTime: Long = SystemClock.elapsedRealtime()
            V5TraceEx.performanceEvent("Loading", "Start_reqad")
            val response = AmsAgent.dealWithSync(
                InterAdData.Request(
                    appContext,
                    "4",
                    "app_start",
                    adWidth,
                    adHeight
                ),
            )
            LogUtil.i(TAG, "Ad-requestGroupData -closeDeal=${response == null}")
            val costTime: Long = SystemClock.elapsedRealtime() - reqStartTime

            // A null or non-Response reply skips the End_reqad event and yields Result.Error.
            if (response is InterAdData.Response) {
                val success: Boolean = response.isHttpSuccess
                LogUtil.d(TAG, "Ad----Response-isSuccess=$success")
                var msg: String = response.envelop.msg
                // Fall back to the HTTP status code when the server sent no message
                if (TextUtil.isNullOrEmptyWithTrim(msg)) msg = "" + response.httpResult.code
                V5TraceEx.performanceEvent("Loading", "End_reqad", null, null, null, if (success) "1" else "0", null, msg, costTime.toString())
                // Success needs both a successful HTTP result and non-null adPageData; either
                // failing gives Error(null).
                if (success && response.adPageData != null) {
                    return@withContext Result.Success(response.adPageData!!)
                } else {
                    return@withContext Result.Error(null)
                }
            }
            return@withContext Result.Error(null)
        }
    }

    fun loadImage(url: String?): LiveData<Result<Drawable?>> {
        // The LiveData starts empty; postValue lets the loader callback set it from any thread,
        // and observers see only the latest posted value.
        val stateLd = MutableLiveData<Result<Drawable?>>()
        if (TextUtils.isEmpty(url)) {
            stateLd.postValue(Result.Error(null))
        }
        // The callback maps a null drawable to Error and any other drawable to Success.
        LaxImage.me().load(url, null) { drawable, _ ->
            if (drawable == null) stateLd.postValue(Result.Error(null))
            else {
                stateLd.postValue(Result.Success(drawable))
            }
        }
        return stateLd
    }

    suspend fun queryUserVipLevel(): Int {
        return withContext(Dispatchers.IO) {
            val level = UserSpaceUtil.queryUserVipLevel()
            // The level is saved to settings before it is returned, still on the IO thread.
            SettingTools.saveInt("preference_name_vip_level", level)
            level
        }
    }

    companion object {
        private const val TAG: String = "AdRepository"
    }
}
