/*
 * Loads, caches and deletes SMS data for the device and for the cloud account, and returns results
 * as Result values or display strings. Every public query runs on a background dispatcher.
 * Conversation lists are sorted and grouped through ContactNameCache, then kept in a shared map
 * until clear() or a cloud refresh empties it. Message content is fetched in pages of 200 and kept
 * in two small LRU caches keyed by offset, and a keyword change empties them. Cloud deletes build
 * a JSON body of phone numbers or message ids and post it to the remove endpoint, turning the
 * reply or any failure into a localized message.
 */
package com.lenovo.leos.cloud.sync.smsv2.model

import android.app.Application
import android.text.TextUtils
import android.util.LruCache
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsBackupManageImpl
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsRestoreManageImpl
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.lenovo.leos.cloud.sync.common.util.BizHttpUtil
import com.lenovo.leos.cloud.sync.common.util.Utility
import com.lenovo.leos.cloud.sync.smsv2.util.ContactNameCache
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SmsRepository(private val appContext: Application) : BaseRepository() {
    /**
     * Holds the grouped conversation maps under the keys "LocalSms" and "CloudSms", so repeat
     * queries skip the contact load and the remote call.
     */
    private val cache = ConcurrentHashMap<String, Any>()
    private val cloudSmsManage = SmsRestoreManageImpl(HttpRequestMachine())
    private val localSmsManage = SmsBackupManageImpl()
    /**
     * Each content cache holds up to 10 pages keyed by page offset, and drops the least recently
     * used page when an eleventh is added.
     */
    private val cloudSmsContentCache = LruCache<Int, SmsPage>(10)
    private val localSmsContentCache = LruCache<Int, SmsPage>(10)

    /**
     * One page of messages, together with the total match count and the keyword it was fetched
     * with; the keyword lets the caches notice a search change.
     */
    data class SmsPage(val total: Int, val offset: Int, val keyword: String, val smsList: List<Sms>?)

    fun clear() {
        cache.clear()
        localSmsContentCache.evictAll()
        cloudSmsContentCache.evictAll()
    }

    /**
     * Without read permission this returns the localized no-permission text instead of a count, so
     * callers should display the string rather than parse it.
     */
    suspend fun queryLocalSmsCount(): String = withContext(Dispatchers.IO) {
        if (!PermissionHelper.isSmsCanRead(appContext)) {
            appContext.resources.getString(com.lenovo.leos.cloud.sync.R.string.v53_no_permission)
        } else {
            SmsUtil.doQueryLocalSmsNumber()
        }
    }

    suspend fun queryCloudSmsCount(): String = withContext(Dispatchers.IO) {
        if (LsfWrapper.isUserLogin()) {
            val cloudCount = SmsUtil.doQuerySmsCloudCount()
            // A negative count from the cloud query becomes an empty string, not a number.
            if (cloudCount >= 0) cloudCount.toString() else ""
        } else {
            appContext.getString(com.lenovo.leos.cloud.sync.R.string.not_login_in)
        }
    }

    suspend fun queryLocalSms(): Result<Map<String, List<SmsConversation>>>? = withContext(Dispatchers.IO) {
        // A cached map is returned as is; only clear() or queryCloudSms(clear = true) forces a
        // reload.
        if (cache.containsKey("LocalSms")) {
            val list = cache["LocalSms"] as Map<String, List<SmsConversation>>
            return@withContext Result.Success(list)
        } else {
            return@withContext try {
                ContactNameCache.getInstance().loadAllData()
                // A cancelled coroutine yields null rather than an Error, and nothing is cached,
                // so the next call starts the load again.
                if (!isActive) return@withContext null
                // Arguments -1 and 0 are passed for every conversation query in this class,
                // through a fresh manager object rather than the localSmsManage field.
                val conversations = SmsBackupManageImpl().queryConversation(-1, 0)
                if (!isActive) return@withContext null
                val result = ContactNameCache.getInstance().sortAndCategorizeConversation(conversations)
                cache["LocalSms"] = result
                Result.Success(result)
            } catch (e: Throwable) {
                Result.Error(e)
            }
        }
    }

    suspend fun queryCloudSms(
        clear: Boolean = false
    ): Result<Map<String, List<SmsConversation>>>? = withContext(Dispatchers.IO) {
        // With clear set, the whole shared map is emptied, which drops the cached "LocalSms" map
        // as well as the cloud one.
        if (clear || !cache.containsKey("CloudSms")) {
            if (clear) {
                cache.clear()
            }
            return@withContext try {
                val contactNameCache = ContactNameCache.getInstance()
                if (!isActive) return@withContext null
                val httpRequestMachine = HttpRequestMachine()
                val conversation = SmsRestoreManageImpl(httpRequestMachine).queryConversation(-1, 0)
                if (!isActive) return@withContext null
                // Conversations that share a phone number are merged before contact names are
                // loaded and the result is sorted, and the same cache object is used for every
                // step.
                val list = contactNameCache.buildSamePhoneNumber(conversation)
                if (!isActive) return@withContext null
                contactNameCache.loadAllData()
                if (!isActive) return@withContext null
                val result = contactNameCache.sortAndCategorizeConversation(list)
                cache["CloudSms"] = result
                Result.Success(result)
            } catch (e: Throwable) {
                Result.Error(e)
            }
        } else {
            val list = cache["CloudSms"] as Map<String, List<SmsConversation>>
            return@withContext Result.Success(list)
        }
    }

    /**
     * Returns the page at offset, taking the total from any cached page when the keyword is
     * unchanged. For example, with page 0 cached for "abc", a call for offset 200 and "abc" reuses
     * that total and fetches and caches only page 200.
     */
    suspend fun queryLocalSmsContent(offset: Int, keyword: String = "",
                                     clear: Boolean): Result<SmsPage> = withContext(Dispatchers.IO) {
        return@withContext try {
            // The total is null after a forced clear, after a keyword change, or when the cache is
            // empty, and in each of those cases the elvis below runs a fresh size query.
            val total = if (clear) {
                localSmsContentCache.evictAll()
                null
            } else {
                if (localSmsContentCache.size() > 0) {
                    val cached = localSmsContentCache.snapshot()
                    // All cached pages share one keyword, because any other keyword empties the
                    // cache, so checking the first snapshot entry is enough.
                    if (cached.isNotEmpty() && cached.values.first().keyword != keyword) {
                        localSmsContentCache.evictAll()
                        null
                    } else if (cached.isNotEmpty()){
                        cached.values.first().total
                    }else null
                } else {
                    null
                }
            } ?: localSmsManage.querySmsSize(null, null, keyword)
            // A cached page is returned even when clear is false and the total was recomputed;
            // only missing offsets query the store.
            var result = localSmsContentCache[offset]
            if (result == null) {
                val smsList = localSmsManage.querySms(null, null, keyword, 200,
                    offset)
                result = SmsPage(total, offset, keyword, smsList)
                localSmsContentCache.put(offset, result)
            }
            Result.Success(result)
        } catch (e: Throwable) {
            Result.Error(e)
        }
    }

    /**
     * Works the same way as the local version but against the cloud manager. An exception from the
     * size or page query is returned as Result.Error instead of being thrown.
     */
    suspend fun queryCloudSmsContent(offset: Int, keyword: String = "",
                                     clear: Boolean): Result<SmsPage> = withContext(Dispatchers.IO) {
        return@withContext try {
            val total = if (clear) {
                cloudSmsContentCache.evictAll()
                null
            } else {
                if (cloudSmsContentCache.size() > 0) {
                    val cached = cloudSmsContentCache.snapshot()
                    if (cached.size > 0 && cached.values.first().keyword != keyword) {
                        LogUtil.d("queryLocalSmsContent", "key work changed")
                        cloudSmsContentCache.evictAll()
                        null
                    } else if (cached.size > 0){
                        cached.values.first().total
                    }else null
                } else {
                    null
                }
            } ?: cloudSmsManage.querySmsSize(null,null, keyword)
            var result = cloudSmsContentCache[offset]
            if (result == null) {
                val smsList = cloudSmsManage.querySms(null, null, keyword,200, offset)
                result = SmsPage(total, offset, keyword, smsList)
                cloudSmsContentCache.put(offset, result)
            }
            Result.Success(result)
        } catch (e: Throwable) {
            Result.Error(e)
        }
    }

    /**
     * The same-number map is built from cloud conversations only when it is null or empty. An
     * IOException is logged and swallowed, so the caller goes on with whatever map exists.
     */
    private fun initCache(mCache: ContactNameCache) {
        if (mCache.samePhoneNumMap == null || mCache.samePhoneNumMap.isEmpty()) {
            try {
                val backupManage = SmsRestoreManageImpl(HttpRequestMachine())
                val conversations = backupManage.queryConversation(-1, 0)
                mCache.buildSamePhoneNumber(conversations)
            } catch (e: IOException) {
                LogUtil.w(e)
            }
        }
    }

    /**
     * Expands each selected conversation into every address merged with it. For example, a
     * conversation grouped with two others adds 3 addresses, and a lone one adds its own, giving 4
     * phones for the pair.
     */
    private fun buildPhoneRequestData(
        sms: List<SmsConversation>, isAll: Boolean
    ): String {
        val instance = ContactNameCache.getInstance()
        // The cache is filled before the isAll check, so a delete-all request can also cause a
        // network query here.
        initCache(instance)
        var phones: JSONArray?
        if (isAll) {
            // With isAll, no phone list is sent and every other field is null, so the request body
            // is "{}".
            phones = null
        } else {
            phones = JSONArray()
            for (conversation in sms) {
                val address = conversation.address
                val list = instance.getSameConversation(address)
                if (list != null && list.size > 1) {
                    for (s in list) {
                        phones.put(s.address)
                    }
                } else {
                    phones.put(address)
                }
            }
        }
        return buildRequestData(null, phones, null, null, null, null, null)
    }

    /**
     * Adds only the arguments that are present. The time range is sent only when both ends are
     * given, and an empty or null keyword is left out.
     */
    private fun buildRequestData(
        sid: JSONArray?, phones: JSONArray?, rejectSid: JSONArray?,
        rejectPhones: JSONArray?, stime: Long?, etime: Long?, keyword: String?
    ): String {
        val jsonObject = JSONObject()
        if (sid != null) {
            jsonObject.put("sid", sid)
        }
        if (phones != null) {
            jsonObject.put("phones", phones)
        }
        if (rejectSid != null) {
            jsonObject.put("reject_sid", rejectSid)
        }
        if (rejectPhones != null) {
            jsonObject.put("reject_phone", rejectPhones)
        }
        if (null != stime && null != etime) {
            jsonObject.put("stime", stime)
            jsonObject.put("etime", etime)
        }
        if (!TextUtils.isEmpty(keyword)) {
            jsonObject.put("keyword", keyword)
        }
        return jsonObject.toString()
    }

    /**
     * Deletes cloud messages for whole conversations and returns the success text, or Result.Error
     * carrying the failure text.
     */
    suspend fun deleteCloudSms(sms: List<SmsConversation>, isAll: Boolean): Result<String> =
        withContext(Dispatchers.IO) {
            val resources = appContext.resources
            val builder = StringBuilder()
            var success: Boolean
            try {
                val data = buildPhoneRequestData(sms, isAll)
                // Both overloads of deleteCloudSms post to the same remove endpoint and differ
                // only in how the body is built.
                val roller = SmsUtil.getSmsURIRoller("pcs/v3/removesms")
                val text = BizHttpUtil.postForText(false, roller, data)
                val jsonObject = JSONObject(text)
                val result = jsonObject.optInt("result")
                // Any nonzero result code, or a missing one that defaults through optInt to 0
                // otherwise, decides success. A nonzero code is logged and reported with the
                // unknown-failure text formatted with -2.
                if (result != 0) {
                    LogUtil.i("Delsms contact result:$jsonObject")
                    Utility.appendLog(
                        appContext, builder,
                        resources.getString(R.string.batch_deleted_fail_unknow, "-2")
                    )
                    success = false
                } else {
                    Utility.appendLog(
                        appContext, builder,
                        com.lenovo.leos.cloud.sync.R.string.batch_deleted_success
                    )
                    success = true
                }
            } catch (ase: STAuthorizationException) {
                LogUtil.w(ase)
                // The builder is reset before each failure message, so the returned text holds
                // only that message.
                builder.setLength(0)
                Utility.appendLog(
                    appContext, builder,
                    resources.getString(R.string.batch_deleted_fail_network)
                )
                success = false
            } catch (e: IOException) {
                LogUtil.w(e)
                builder.setLength(0)
                val code = ResultCodeUtil.parseResultCode(e)
                // A business error code from the IOException is reported as an unknown failure
                // with -2, and any other I/O failure as a network failure.
                if (ResultCodeUtil.isResultBizErr(code)) {
                    Utility.appendLog(
                        appContext, builder,
                        resources.getString(R.string.batch_deleted_fail_unknow, "-2")
                    )
                } else {
                    Utility.appendLog(
                        appContext, builder, resources
                            .getString(R.string.batch_deleted_fail_network)
                    )
                }
                success = false
            } catch (e: JSONException) {
                LogUtil.w(e)
                builder.setLength(0)
                Utility.appendLog(
                    appContext, builder,
                    resources.getString(R.string.batch_deleted_fail_network)
                )
                success = false
            }
            if (success) {
                Result.Success(builder.toString())
            } else {
                Result.Error(null, builder.toString())
            }
        }

    /**
     * When everything is selected, the chosen ids are sent as reject_sid, meaning exclusions,
     * together with the keyword; otherwise they are sent as sid. For example, selecting all with
     * two ids unticked and keyword "abc" gives {"reject_sid":[id1,id2],"keyword":"abc"}. An empty
     * list sends no id field at all.
     */
    private fun buildPhoneRequestData(smsChooseResult: SmsChooseResult): String {
        val keyword = smsChooseResult.keyword
        val isSelectedAll = smsChooseResult.isSelectedAll
        var ids: JSONArray? = null
        val smsList = smsChooseResult.smsList
        if (smsList.isNotEmpty()) {
            ids = JSONArray()
            for (sms in smsList) {
                ids.put(sms.id)
            }
        }
        return if (isSelectedAll) {
            buildRequestData(
                null, null,
                ids, null, null, null, keyword
            )
        } else {
            buildRequestData(
                ids, null,
                null, null, null, null, keyword
            )
        }
    }

    /**
     * Deletes individual cloud messages chosen by id or by select-all-except, and reports the
     * outcome with the same messages and error mapping as the conversation delete.
     */
    suspend fun deleteCloudSms(smsChooseResult: SmsChooseResult): Result<String> =
        withContext(Dispatchers.IO) {
            val resources = appContext.resources
            val builder = StringBuilder()
            var success: Boolean
            try {
                val data = buildPhoneRequestData(smsChooseResult)
                val roller = SmsUtil.getSmsURIRoller("pcs/v3/removesms")
                val text = BizHttpUtil.postForText(false, roller, data)
                val jsonObject = JSONObject(text)
                val result = jsonObject.optInt("result")
                if (result != 0) {
                    LogUtil.i("Delsms content result:$jsonObject")
                    Utility.appendLog(
                        appContext, builder,
                        resources.getString(R.string.batch_deleted_fail_unknow, -2)
                    )
                    success = false
                } else {
                    Utility.appendLog(
                        appContext, builder,
                        com.lenovo.leos.cloud.sync.R.string.batch_deleted_success
                    )
                    success = true
                }
            } catch (ase: STAuthorizationException) {
                LogUtil.w(ase)
                builder.setLength(0)
                Utility.appendLog(
                    appContext, builder,
                    resources.getString(R.string.batch_deleted_fail_network)
                )
                success = false
            } catch (e: IOException) {
                LogUtil.w(e)
                builder.setLength(0)
                val code = ResultCodeUtil.parseResultCode(e)
                if (ResultCodeUtil.isResultBizErr(code)) {
                    Utility.appendLog(
                        appContext, builder,
                        resources.getString(R.string.batch_deleted_fail_unknow, -2)
                    )
                } else {
                    Utility.appendLog(
                        appContext, builder, resources
                            .getString(R.string.batch_deleted_fail_network)
                    )
                }
                success = false
            } catch (e: JSONException) {
                LogUtil.w(e)
                builder.setLength(0)
                Utility.appendLog(
                    appContext, builder,
                    resources.getString(R.string.batch_deleted_fail_network)
                )
                success = false
            }
            if (success) {
                Result.Success(builder.toString())
            } else {
                Result.Error(null, builder.toString())
            }
        }

    /**
     * Runs on the Default dispatcher, unlike the queries above, which run on IO.
     */
    suspend fun checkWriteSmsPermission(): Boolean = withContext(Dispatchers.Default) {
        SmsUtil.checkWriteSmsPermission()
    }

}
