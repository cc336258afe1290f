/*
 * Runs a contact-verification check and fetches manual verification info, each as a JSON call to a
 * remote verification API. autoVerity builds checksums of all contacts, posts them, reports
 * progress through a LiveData and turns the response into an integer code. The in-flight job is
 * kept in the shared work field so a second call is refused and cancleAutoVerity can cancel it.
 * syncGetVerifyInfoArray does a GET on the IO dispatcher and parses the returned array into
 * VerifyInfo objects.
 */
package com.lenovo.leos.cloud.sync.verify.vm

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.lenovo.base.lib.TheApp
import com.lenovo.base.lib.uss.PsDeviceInfo
import com.lenovo.leos.cloud.lcp.LcpConfigHub
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactChangeVerifyChecksumBuilder
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.lenovo.leos.cloud.sync.verify.VerifyUserHelper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.apache.http.client.methods.HttpRequestBase
import org.json.JSONArray
import org.json.JSONObject

class VerityRepository(private val appContext: Application) : BaseRepository() {

    /**
     * Holds the running auto-verify job; it is non-null from launch until the awaiting call or
     * cancleAutoVerity clears it.
     */
    var work : Deferred<Int>? = null

    /**
     * Returns 0 when the server confirms, 1 on a negative, empty or failed response, 2 when
     * cancelled, -1 if a job is already stored, and null only if work was cleared before it could
     * be awaited.
     */
    suspend fun autoVerity(checksumBuilder : ContactChangeVerifyChecksumBuilder, process : MutableLiveData<Int>) : Int? {

        // 在运行则不重复调用
        work?.apply {
            return -1
        }

        // Launched in GlobalScope so the job lives independently of the caller and can be
        // cancelled through work.
        work = GlobalScope.async(Dispatchers.IO) {
            var hashcodeArray = JSONArray()
            try {

                var allContactChecksumObjectMap =
                    checksumBuilder.buidChecksum().allContactChecksumObjectMap
                // Each contact checksum becomes one JSON object with its adler and crc values, in
                // map iteration order.
                allContactChecksumObjectMap.entries.forEach {
                    val hashcodeObj = JSONObject()
                    hashcodeObj.put("adler", it.value.alger)
                    hashcodeObj.put("crc", it.value.crc)
                    hashcodeArray.put(hashcodeObj)
                }

                process.postValue(75)

                val rm = HttpRequestMachine()

                val lenovoId = LcpConfigHub.init().lenovoId
                // Anonymous subclass keeps the base authorization and adds the device id as an
                // extra header.
                val uriRoller =
                    object : BizURIRoller(
                        arrayOf("https://pimapi.example"),
                        "/verificationapi/v1/longTermUnused/autoVerify",
                        lenovoId,
                        "contact.cloud.lps.lenovo.com"
                    ) {
                        override fun wrapReqAuthorization(request: HttpRequestBase?) {
                            super.wrapReqAuthorization(request)
                            request?.addHeader("X-imei", PsDeviceInfo.getDeviceId(TheApp.getApp()))
                        }
                    }

                var responseString: String? = rm.postJsonForJson(
                    uriRoller
                    , hashcodeArray.toString()
                )

                // Each delay is also a cancellation point, so a cancel during it ends up in the
                // CancellationException branch.
                delay(2000L)
                process.postValue(95)

                LogUtil.d("VerifyUserHelper", "syncAutoVerify response $responseString")

                responseString?.let {
                    val response = JSONObject(it)
                    process.postValue(99)
                    delay(2000L)
                    // Both result and data must be true for 0; either false gives 1, and a missing
                    // key throws and is mapped to 1 below.
                    return@async if (response.getBoolean("result") &&
                        response.getBoolean("data")
                    ) {
                        0
                    } else {
                        1
                    }
                } ?: return@async 1;

            } catch (e: CancellationException) {
                LogUtil.d(TAG, "syncAutoVerify isInterrupted before request")
                return@async 2
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.d(TAG, "syncAutoVerify $e")
                return@async 1
            }
        }

        this@VerityRepository.work?.let {
            val await = try {
                it.await()
            } catch (e: CancellationException) {
                // A CancellationException raised because the job itself was cancelled becomes 2;
                // otherwise it is the caller's own cancellation and is rethrown, skipping the
                // reset of work.
                if (it.isCancelled) 2 else throw e
            }
            this@VerityRepository.work = null
            return await
        }

        return null

    }

    /**
     * cancelAndJoin waits for the job to finish its catch handling before work is cleared, so the
     * next autoVerity can start a new job.
     */
    suspend fun cancleAutoVerity() {
        work?.cancelAndJoin()
        work = null
    }

    /**
     * Returns the parsed list, or null when the response is null, result is false or any exception
     * occurs.
     */
    suspend fun syncGetVerifyInfoArray(): java.util.ArrayList<VerifyUserHelper.VerifyInfo>? {
        return withContext(Dispatchers.IO) {
            var verifyInfoArray: java.util.ArrayList<VerifyUserHelper.VerifyInfo>? = null
            try {
                val rm = HttpRequestMachine()

                val lenovoId = LcpConfigHub.init().lenovoId
                val uriRoller =
                    object : BizURIRoller(
                        arrayOf("https://pimapi.example"),
                        "/verificationapi/v1/longTermUnused/getManualVerifyInfo",
                        lenovoId,
                        "contact.cloud.lps.lenovo.com"
                    ) {
                        override fun wrapReqAuthorization(request: HttpRequestBase?) {
                            super.wrapReqAuthorization(request)
                            request?.addHeader("X-imei", PsDeviceInfo.getDeviceId(TheApp.getApp()))
                        }
                    }

                var responseString: String? = rm.getForText(
                    uriRoller
                    , 3000
                )

                responseString?.let {
                    val response = JSONObject(responseString)
                    verifyInfoArray =
                        if (response.getBoolean("result")) {
                            val callInfoArray: java.util.ArrayList<VerifyUserHelper.VerifyInfo> =
                                java.util.ArrayList()
                            val tempCallInfoArray: JSONArray = response.getJSONArray("data")
                            val length: Int = tempCallInfoArray.length()
                            for (index in 0 until length) {
                                val temp = tempCallInfoArray.getJSONObject(index)
                                callInfoArray.add(
                                    VerifyUserHelper.VerifyInfo(temp.getString("name"),
                                        temp.getString("phone"),temp.getInt("checkCode")))
                            }
                            // Returns the list straight from withContext; the else branch leaves
                            // verifyInfoArray null.
                            return@withContext callInfoArray
                        } else {
                            null
                        }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.d(TAG, "syncGetVerifyInfoArray $e")
            }
            return@withContext verifyInfoArray
        }
    }

    companion object {
        /**
         * Log tag shared by both request methods.
         */
        private const val TAG = "VerifyRepository"
    }

}
