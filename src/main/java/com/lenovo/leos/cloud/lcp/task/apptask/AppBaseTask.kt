/*
 * Provides the shared base for app backup and restore tasks. It wraps one HttpRequestMachine for
 * GET and POST calls that can gzip request and response bodies, adding bytes on the wire to
 * realFlow and uncompressed bytes to gzipFlow. onPreExecute creates a BackupUtils over the
 * operation storage when none exists yet, falling back to the shell output path if no storage was
 * set. Transfer progress reaches subclasses through an inner listener that calls
 * notifyFileProgress, and getParams publishes totalSize and currentSize.
 */
package com.lenovo.leos.cloud.lcp.task.apptask

import android.os.Bundle
import android.text.TextUtils
import com.android.internal.http.multipart.MultipartEntity
import com.lenovo.leos.cloud.lcp.common.ProgressListener
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller
import com.lenovo.leos.cloud.lcp.common.util.GzipUtil
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.BackupUtils
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.ShellUtils
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.PilotResultCodeUtil
import com.lenovo.leos.cloud.lcp.task.BaseTask
import java.io.IOException
import java.nio.charset.Charset
import org.apache.http.HttpEntity
import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpRequestBase

abstract class AppBaseTask : BaseTask(), HttpRequestMachine.RequestIntercepter {

    var isAppData: Boolean = false
    // 要备份到哪儿，恢复的时候缓存的东西在哪儿
    protected var operationStorage: String? = null
    private val httpMachine = HttpRequestMachine()
    /**
     * realFlow counts bytes actually sent and received, which are compressed when gzip is on;
     * gzipFlow counts the same traffic at its uncompressed size.
     */
    protected var realFlow: Long = 0
    protected var gzipFlow: Long = 0
    protected var currentSize: Long = 0
    protected var totalSize: Long = 0
    protected var fakeTotalFlow: Long = 0
    protected var backupUtil: BackupUtils? = null
    protected var breakFilePath: String = ""

    /**
     * Takes effect only if called before onPreExecute first builds backupUtil, because backupUtil
     * is never rebuilt once it exists.
     */
    fun setOpStorage(storage: String?) {
        this.operationStorage = storage
    }

    override fun getParams(): Bundle {
        val bundle = super.getParams()
        bundle.putLong("totalSize", totalSize)
        // currentSize is published under the key "downloadSize", not under its own name.
        bundle.putLong("downloadSize", currentSize)
        return bundle
    }

    open fun notifyFileProgress(appInfo: AppInfo, current: Long) {
    }

    /**
     * Returns true only when groups is non-null and holds at least one element; null or empty
     * gives false.
     */
    protected fun checkListIsNull(groups: Collection<*>?): Boolean {
        return groups != null && groups.isNotEmpty()
    }

    override fun onPreExecute(): Boolean {
        if (backupUtil == null) {
            if (TextUtils.isEmpty(operationStorage)) {
                operationStorage = ShellUtils.getShellOutputPath()
            }
            backupUtil = BackupUtils(operationStorage)
        }
        return super.onPreExecute()
    }

    /**将对应的pilotResult中的错误码，转换成Task中的失败码
     * */
    protected fun resolveFailedResult(pilotResult: PilotFuture.PilotResult): Int {
        // A parsed code of 1 becomes -2 if the task has been canceled and 699 otherwise (logged as
        // a timeout); every other code passes through unchanged.
        val parsePilotResult = PilotResultCodeUtil.parsePilotResult(pilotResult)
        return if (parsePilotResult == 1 && this.isCanceled) {
            // canceled
            -2
        } else if (parsePilotResult == 1 && !isCanceled) {
            LogUtil.devDebug("Task", "TimeOut cancel Task. set result RESULT_ERROR_NETWORK")
            // network error
            699
        } else {
            parsePilotResult
        }
    }


    @Throws(IOException::class)
    protected fun postForText(roller: URIRoller, entity: MultipartEntity): String {
        // This overload does not touch realFlow or gzipFlow, and it resets the interceptor to null
        // only after a successful post; a thrown IOException skips the reset.
        val bytes = httpMachine.postForBytes(roller, entity as HttpEntity)
        httpMachine.setRequestIntercepter(null)
        return String(bytes, Charset.forName("UTF-8"))
    }

    @Throws(IOException::class)
    protected fun postForText(
        uriRoller: URIRoller,
        postData: ByteArray,
        isGzip: Boolean
    ): String {
        // Example: 10,000 bytes gzipped to 2,000 add 2,000 to realFlow and 10,000 to gzipFlow; a
        // 500-byte reply inflating to 1,800 adds 500 and 1,800.
        var data = postData
        if (isGzip)
            data = GzipUtil.gzip(postData)
        realFlow += data.size
        gzipFlow += postData.size
        var postData2 = httpMachine.postForBytes(uriRoller, data)
        realFlow +=postData2.size
        // If ungzip throws IllegalStateException, the still-compressed reply is counted in
        // gzipFlow and decoded as text as it is.
        try {
            if (isGzip)
                postData2 = GzipUtil.ungzip(postData2)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        gzipFlow += postData2.size
        return String(postData2, Charset.forName("UTF-8"))
    }

    @Throws(IOException::class)
    protected operator fun get(uriRoller: URIRoller): HttpResponse {
        return httpMachine.get(uriRoller)
    }

    @Throws(IOException::class)
    protected fun getForText(uriRoller: URIRoller, isGzip: Boolean): String {
        return String(getForBytes(uriRoller, isGzip), Charset.forName("UTF-8"))
    }

    @Throws(IOException::class)
    protected fun getForBytes(uriRoller: URIRoller, isGzip: Boolean): ByteArray {
        // Example: 3,000 compressed bytes inflating to 12,000 add 3,000 to realFlow and 12,000 to
        // gzipFlow; without gzip both grow by the same size.
        val data: ByteArray = httpMachine.getForBytes(uriRoller)
        realFlow +=data.size
        return if (isGzip) {
            val tmp = GzipUtil.ungzip(data)
            gzipFlow += tmp.size
            tmp
        } else{
            gzipFlow +=data.size
            data
        }
    }

    /**
     * The returned listener remembers appInfo so that each progress call is reported for that app.
     */
    protected fun <T : AppInfo>getProgressListener(appInfo: T):ProgressListener{
        return AppProgressListener(appInfo)
    }

    override fun beforeRequest(
        httpRequest: HttpRequestBase?,
        retryReasonException: Exception?
    ): Boolean {
        // Both interceptor hooks do nothing here; beforeRequest always answers false.
        return false
    }

    override fun afterRequest(httpRequest: HttpRequestBase?, httpResponse: HttpResponse?) {

    }

    /**
     * Only onProgress acts, forwarding the current count with the bound app; total and args are
     * ignored, and start, finish and sub-progress calls are dropped.
     */
    private inner class AppProgressListener<T : AppInfo>(private val app : T) : ProgressListener{
        override fun onStart(args: Bundle) {
        }

        override fun onFinish(args: Bundle) {
        }

        override fun onSubProgress(current: Long, total: Long, args: Bundle) {
        }

        override fun onProgress(current: Long, total: Long, args: Bundle) {
            this@AppBaseTask.notifyFileProgress(app, current)
        }
    }
}
