/*
 * Loads and deletes call log data, running every suspend call on the IO dispatcher. The count
 * queries return display-ready strings and give a message instead of a number when permission or
 * login is missing. The cloud list and delete calls turn any thrown exception into Result.Error.
 * The list call also tries to fill in unknown number locations through a second server query
 * before it returns.
 */
package com.lenovo.leos.cloud.sync.calllog.model

import android.app.Application
import android.text.TextUtils

import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogUtils
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper
import com.lenovo.leos.cloud.sync.calllog.dao.po.CalllogConversaion
import com.lenovo.leos.cloud.sync.calllog.manager.impl.NetCalllogService
import com.lenovo.leos.cloud.sync.calllog.util.CalllogUtil
import com.lenovo.leos.cloud.sync.calllog.util.MobileGeoLocationCache
import com.lenovo.leos.cloud.sync.common.model.BaseRepository

import org.json.JSONArray

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CallLogRepository (val appContext: Application) : BaseRepository() {


    fun clear() {

    }

    suspend fun queryLocalCount(): String {
        return withContext(Dispatchers.IO) {
            // Without read permission the caller gets the localized no-permission text instead of
            // a count.
            if(!PermissionHelper.isCalllogCanRead(appContext)) {
                appContext.resources.getString(R.string.v53_no_permission)
            } else {
                CalllogUtil.doQueryLocalCalllogNumber(appContext)
            }
        }
    }

    suspend fun queryCloudCount(): String {
        return withContext(Dispatchers.IO) {
            if(LsfWrapper.isUserLogin()) {
                val count = CalllogUtils.doQueryCloudCalllogNumber()
                // A negative count becomes an empty string: -1 gives "" while 12 gives "12".
                if (count >= 0) count.toString() else ""
            } else {
                appContext.getString(R.string.not_login_in)
            }
        }
    }

    /**
     * Joins the numbers with commas and no trailing separator: ["a","b","c"] gives "a,b,c"; null
     * or empty gives "".
     */
    private fun buildPostBody(needQueryList: List<String> ?): String {
        val strBuilder = StringBuilder()
        if(!needQueryList.isNullOrEmpty()) {
            for (i in 0..needQueryList.size - 1) {
                strBuilder.append(needQueryList[i])
                if (i != needQueryList.size - 1) strBuilder.append(",")
            }
        }
        return strBuilder.toString()
    }

    suspend fun queryCloudCallLog(): Result<List<CalllogConversaion>> {
        return withContext(Dispatchers.IO) {
            runCatching {
                val instance = NetCalllogService.getInstance()
                var result = instance.getCloudCalllogs(-1, 0)
                // 查询云上的有哪些未知归属地列表
                val needQueryList = instance.getUnkownLocationList()
                // The location lookup is best effort. When the list is empty, the joined body is
                // empty, or the status is not 0, the list from the first fetch is returned
                // unchanged.
                if (needQueryList.isNotEmpty()) {
                    val phoneNumberStr = buildPostBody(instance.getUnkownLocationList())
                    if (!TextUtils.isEmpty(phoneNumberStr)) {
                        // Builds a form-style body such as msisdns=a,b.
                        val map = StringBuilder()
                        map.append("msisdns")
                            .append("=")
                            .append(phoneNumberStr)
                        val status = instance.doQueryLocation(appContext,map.toString())
                        if (status == 0) {
                            // The list is rebuilt from locally stored geolocations only after a
                            // successful lookup.
                            result = instance.queryLocalGeoLocation(result)
                        }
                    }
                }
                result
            }.fold(
                onSuccess = {
                    Result.Success(it)
                },
                onFailure = {
                    Result.Error(it)
                }
            )
        }
    }

    suspend fun deleteCloudCallLog(converList: List<CalllogConversaion>?, deleteAll: Boolean): Result<String?> {
        return withContext(Dispatchers.IO) {
            runCatching {
                // An empty or null list is allowed only for a delete-all; otherwise this exception
                // becomes Result.Error through the fold below.
                if(converList.isNullOrEmpty() && !deleteAll) throw IllegalArgumentException("when converList is empty deleteAll must be true")
                val param = if(!deleteAll) {
                    val msisdnArray = JSONArray()
                    val cache = MobileGeoLocationCache.getInstance()
                    //1.遍历所有需要删除的会话列表
                    converList!!.forEach {
                        //2.对每一个待删除的会话号码，找到与之关联的其它会话，组成待删除项
                        val list = cache.getSameConversation(it.address)
                        // A number linked to more than one conversation sends every linked
                        // address, so related conversations are deleted together; the same address
                        // can appear twice when chosen conversations share a group.
                        if (!list.isNullOrEmpty() && list.size > 1) {
                            list.forEach { list ->
                                msisdnArray.put(list.address)
                            }
                        } else  {
                            msisdnArray.put(it.address)
                        }
                    }
                    // A delete-all passes null instead of an address array.
                    msisdnArray
                } else null
                // start delete cloud calllog
                val map = NetCalllogService.getInstance().doPost(appContext, param)
                // A missing result field becomes -1, and a non-numeric one throws inside
                // runCatching, so both end as errors; the server message is kept as extra and the
                // status as resultCode.
                val status = map["result"]?.toInt() ?: -1
                if (status != 0)
                    Result.Error(
                        exception = null,
                        extra = map["message"],
                        resultCode = status
                    )
                else {
                    Result.Success(map["message"])
                }
            }.fold(
                onSuccess = {
                    it!!
                },
                onFailure = {
                    Result.Error(it)
                }
            )
        }
    }

}
