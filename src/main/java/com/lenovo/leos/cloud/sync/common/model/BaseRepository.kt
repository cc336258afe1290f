/*
 * Base class for repositories. It wraps blocking network, account and cloud-space lookups as
 * suspend calls on the IO dispatcher, and has one plain call that clears the stored lock code.
 */
package com.lenovo.leos.cloud.sync.common.model

import android.text.TextUtils

import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.UIv5.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class BaseRepository {


    suspend fun isServerReachable(): Boolean {
        return withContext(Dispatchers.IO) {
            NetWorkUtil.isServerReachable()
        }
    }

    /**
     * Resets the lock error timeout setting to 0, then blanks and removes the stored code; nothing
     * is returned or checked.
     */
    fun clearUserSecretAnyway() {
        //重置尝试时间
        SettingTools.saveLong("safe_lock_last_error_input_times_out_limit", 0)
        //清空本地code
        SettingTools.saveString("LOCAL_SOME_CODE", "")
        //删除本地code
        SettingTools.remove("LOCAL_SOME_CODE")
    }

    /**
     * Returns the first two sizes from the cloud query. If the query throws, both slots are -1, so
     * callers can tell a failure from real sizes.
     */
    suspend fun queryUserSpace(): Array<Long> {
        return withContext(Dispatchers.IO) {
            runCatching {
                UserSpaceUtil.getCloudSize()
            }.fold(
                onSuccess = { cloudSize -> arrayOf(cloudSize[0], cloudSize[1]) },
                //返回负值示为错误
                onFailure = { arrayOf(-1L, -1L) }
            )
        }
    }

    suspend fun isLpustAvailable(): Boolean {
        return withContext(Dispatchers.IO) {
            var isLpust = false
            try {
                val isUserLogin = LsfWrapper.isUserLogin();
                if (isUserLogin) {
                    // Fetches the token up to twice and accepts it only when it is longer than 10
                    // characters; any exception leaves the result false.
                    for (i in 1..2) {
                        val st = LsfWrapper.getST_Contact()
                        if (!TextUtils.isEmpty(st)) {
                            if (st.length > 10) {
                                isLpust = true;
                                break;
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            isLpust
        }
    }

    /**
     * A null id and an empty id both give an Error rather than a Success.
     */
    suspend fun getUserId(): Result<String> {
        return withContext(Dispatchers.IO) {
            val userId = LsfWrapper.getUserId()
            if (userId.isNullOrEmpty()) {
                Result.Error(Throwable("userid is null"))
            } else {
                Result.Success(userId)
            }
        }
    }
}
