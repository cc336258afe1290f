/*
 * Supplies transfer configuration, transfer status, local media data and an SMS permission check
 * as suspend functions that move their work off the caller's thread. The two network calls share
 * one HttpRequestMachine. queryQRConfig fetches the configuration from a fixed endpoint and wraps
 * it in a Result. checkTransferStatusJson builds its URL from TransferConfig.getCachdeConfig()
 * rather than from anything queryQRConfig returns, and reports failures as -1. The local reads run
 * on the Default dispatcher.
 */
package com.lenovo.leos.cloud.biz.trans.model

import android.app.Application
import android.os.Build
import com.lenovo.base.lib.ex.ApkEx
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.DBImageDaoImpl
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.lenovo.leos.cloud.sync.smsv2.util.DefaultSMSUtil
import com.lenovo.leos.cloud.sync.zuiguide.activity.util.TransferConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

public class QRRepository(private val app: Application) : BaseRepository() {

    /**
     * A single request machine is shared by both network helpers in this repository.
     */
    private val mHttpRequestMachine = HttpRequestMachine()

     suspend fun queryQRConfig(): Result<TransferConfig> {
        // Blocking HTTP and JSON parsing run on the IO dispatcher. Any failure, including network
        // errors and bad JSON, is caught below and returned as Result.Error instead of being
        // thrown.
        return withContext(Dispatchers.IO) {
            try {
                val config: JSONObject = getConfigJson()
                // A missing or false "result" flag counts as failure, and the whole response text
                // becomes the error message.
                if (!config.optBoolean("result", false)) throw Throwable(config.toString())
                Result.Success(TransferConfig().apply {
                    config.getJSONObject("data")?.let { data ->
                        syncitDownloadUrl = data.getString("syncitdldurl")
                        queryUrl = data.getString("queryurl")
                        // reporturl is optional. The other three keys use getString, so if one is
                        // missing the call throws and returns Result.Error.
                        reportUrl = data.optString("reporturl")
                        revertFileUrl = data.getString("reverturl")
                    }

                })
            } catch (t: Throwable) {
                Result.Error(t)
            }
        }
    }
    private fun getConfigJson(): JSONObject {
        // Requests the reverter role and sends the app's version code as cver.
        val url = "https://pimapi.example/onekeymigt/v1/getconfig?role=reverter&cver=${ApkEx.getVersionCode()}"
        val uriRoller: URIRoller = URIRoller.DefaultURIRoller(url)
        val jsonStr: String  = mHttpRequestMachine.getForText(uriRoller)
        return JSONObject(jsonStr)
    }

     private fun getTransferStatusJson(transferId: String): JSONObject {
        // Starts from the queryUrl of the cached TransferConfig and appends the transfer id,
        // version code and device id as query parameters.
        val url = TransferConfig.getCachdeConfig().queryUrl + "?transferid=${transferId}" +
                "&cver=${ApkEx.getVersionCode()}&deviceid=${LsfWrapper.getDeviceId()}"
        val uriRoller: URIRoller = URIRoller.DefaultURIRoller(url)
        val jsonStr: String  = mHttpRequestMachine.getForText(uriRoller)
        return JSONObject(jsonStr)
    }
    suspend fun checkTransferStatusJson(transferId: String): Int {
        // Returns the server's statuscode, or -1 for any failure: a network or parse error, a
        // false "result", or a missing statuscode.
        return withContext(Dispatchers.IO) {
            try {
                val status: JSONObject = getTransferStatusJson(transferId)
                // getBoolean throws when "result" is absent, and the catch turns that into -1 as
                // well.
                if (!status.getBoolean("result")) throw java.lang.Exception(status.toString())
                status.getInt("statuscode")
            } catch (t: Throwable) {
                -1
            }
        }
    }

    suspend fun loadLocalMediaCount(): IntArray{
        // Runs on the Default dispatcher and returns the media manager's array unchanged.
        return withContext(Dispatchers.Default) {
            LocalMediaManagerImpl.getInstance().getMediaCount()
        }
    }
    suspend fun loadLocalMediaBitmap(): List<ImageInfo> {
        return withContext(Dispatchers.Default) {
            DBImageDaoImpl().getImageList(3)
        }
    }

    suspend fun checkSmsPermission(): Boolean {
        return withContext(Dispatchers.Default) {
            // The write permission decides the result only on API 19 and later when this app is
            // not the default SMS app. Older versions and the default-app case return true.
            if(Build.VERSION.SDK_INT >= 19 && !DefaultSMSUtil.isDefautSms()) {
                SmsUtil.checkWriteSmsPermission()
            } else {
                true
            }
        }
    }
}
