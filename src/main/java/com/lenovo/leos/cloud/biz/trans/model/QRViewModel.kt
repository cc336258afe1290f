/*
 * Backs a QR-code transfer screen. It loads the QR config, polls a transfer id's status, runs a
 * backup transfer with smoothed progress, loads local media counts and sample images, and checks
 * SMS permission. Every result is pushed out through a MutableLiveData with postValue, so it can
 * be sent from background coroutines. Callers set currentStep, and the polling loop compares it
 * with lastStepUI to decide whether its timeout window restarts. smoothProgress is started by
 * startTransfer and stopped when the transfer finishes or when the ViewModel is cleared.
 */
package com.lenovo.leos.cloud.biz.trans.model

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lenovo.leos.cloud.lcp.common.ProgressListener
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SmoothProgress
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.lenovo.leos.cloud.sync.replacement.service.impl.SDCardServiceImpl
import com.lenovo.leos.cloud.sync.zuiguide.activity.util.TransferConfig
import com.lenovo.leos.cloud.v5track.V5TraceEx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel实现(包含状态信息)
 */

class QRViewModel(app: Application, private val repository: QRRepository) : BaseEntryViewModel(app) {
    /**
     * 状态码定义
     */
    @Volatile
    var currentStep: Int = STEP_CODE_LOADING

    /**
     * 状态码
     */
    companion object {
        /**
         * Screen step codes; inside this class currentStep is only read by the polling loop, which
         * resets its timeout window whenever the value changes.
         */
        const val STEP_CODE_LOADING = 0
        const val STEP_CODE_ERROR = 1
        const val STEP_CODE_READY = 2
        const val STEP_CODE_SCAN = 3
        const val STEP_DATA = 4
        /**
         * At a 2,000 ms interval, the 1,800,000 ms limit allows 900 polls without a step change,
         * which is 30 minutes.
         */
        private const val QUERY_INTERVAL = 2_000L
        private const val MAX_QUERY_TIME = 1_800_000L

        // transferid状态
        const val TRANSFER_STATUS_UNKNOWN = -1
        /**
         * Statuses -1 to 2 keep the loop polling; any other value, including 3, ends it and is
         * posted to timeOut.
         */
        const val TRANSFER_STATUS_UNSCAN = 0
        const val TRANSFER_STATUS_SCANED = 1
        const val TRANSFER_STATUS_BREAK = 2
        const val TRANSFER_STATUS_READY = 3
        const val TRANSFER_STATUS_TIMEOUT = -2
    }

    override fun getRepository(): BaseRepository = repository

    /**
     * 二维码相关
     */
    val qRConfig = MutableLiveData<Result<TransferConfig>>()

    /**
     * Fetches the config in viewModelScope and posts the repository's Result unchanged.
     */
    fun queryQRConfig() {
        viewModelScope.launch {
            qRConfig.postValue(repository.queryQRConfig())
        }
    }

    /**
     * 开启定时查询 timerJob本身不需要被置空，状态采用currentStep控制, lastStepUI用来记录状态变化节点
     */
    var timerJob: Job? = null
    /**
     * Holds the step seen at the previous poll, so the loop can detect a change made by the UI.
     */
    @Volatile
    private var lastStepUI: Int = STEP_CODE_LOADING
    val timeOut = MutableLiveData<Int>()

    /**
     * 启动查询
     */
    fun startStatusTimer(transferid: String?) {
        // A null id starts no polling and posts nothing.
        if (transferid == null) {
            LogUtil.d("startStatusTimer  transferid is null")
            return
        }
        // While timerJob is non-null the existing job is kept, so a repeated call does not launch
        // a second polling loop.
        timerJob = timerJob ?: viewModelScope.launch(Dispatchers.Default) {
            val beginTs = System.currentTimeMillis()
            var hasTrace = false
            var pass = 0
            // pass counts consecutive polls with no step change; the loop ends after 900 of them
            // or on a terminal status.
            while (pass * QUERY_INTERVAL < MAX_QUERY_TIME) {
                when (val status = withContext(Dispatchers.Default) {
                    repository.checkTransferStatusJson(transferid)
                }) {
                    TRANSFER_STATUS_UNKNOWN,
                    TRANSFER_STATUS_UNSCAN,
                    TRANSFER_STATUS_SCANED,
                    TRANSFER_STATUS_BREAK -> {
                        // SCANED is traced once, with size "1", but posted on every poll; UNKNOWN,
                        // UNSCAN and BREAK are traced on every poll with size "0" and the status,
                        // and are not posted.
                        if (status == TRANSFER_STATUS_SCANED) {
                            if (!hasTrace) {
                                hasTrace = true
                                V5TraceEx.performanceEventC(
                                    "scanCode",
                                    "newScan",
                                    id = transferid, size = "1",
                                    time = (System.currentTimeMillis() - beginTs).toString()
                                )
                            }
                            timeOut.postValue(status)
                        } else {
                            V5TraceEx.performanceEventC(
                                    "scanCode",
                                    "newScan",
                                    id = transferid, size = "0",
                                    mes = status.toString(),
                                    time = (System.currentTimeMillis() - beginTs).toString()
                            )
                        }
                    }
                    else -> {
                        // Terminal status: it is posted and the loop exits with pass still below
                        // the limit, so the timeout block below is skipped.
                        timeOut.postValue(status)
                        break
                    }
                }
                // A step change resets pass to 0, restarting the 30-minute window from this poll.
                if (lastStepUI != currentStep) {
                    lastStepUI = currentStep
                    pass = 0
                } else {
                    pass++
                }
                delay(QUERY_INTERVAL)
            }
            // Reached as true only when the loop ran out of polls, never after the break.
            if (pass * QUERY_INTERVAL >= MAX_QUERY_TIME) {
                V5TraceEx.performanceEventC(
                        "scanCode",
                        "newScan",
                        id = transferid, size = "0", mes = TRANSFER_STATUS_TIMEOUT.toString(),
                        time = (System.currentTimeMillis() - beginTs).toString()
                )
                timeOut.postValue(TRANSFER_STATUS_TIMEOUT)
            }
        }
    }

    private val smoothProgress = SmoothProgress { progress, _ ->
        transferNotify.postValue(Result.Progress(0, progress))
    }

    val transferNotify = MutableLiveData<Result<Int>>()

    private val progressListener: ProgressListener = object : ProgressListener {
        override fun onStart(bundle: Bundle?) {
            transferNotify.postValue(Result.Progress(0, 0))
        }

        // Percent is integer math; for example current 50 and total 200 gives 25. Values above 100
        // are clamped, and a total of 0 or less is ignored so the division never runs on zero.
        override fun onProgress(current: Long, total: Long, bundle: Bundle?) {
            if (total > 0) {
                var percent = (current * 100 / total).toInt()
                if (percent > 100) percent = 100
                smoothProgress.setRealProgress(percent)
            }
        }

        override fun onSubProgress(current: Long, total: Long, bundle: Bundle?) {
        }

        // Reads the "result" key from the bundle. A value of 0 waits for the smoothed progress to
        // finish and then posts Success; any other value posts Error carrying that code; a null
        // bundle posts an Error. In every case smoothing is stopped.
        override fun onFinish(bundle: Bundle?) {
            LogUtil.d("QRViewModel", "onFinish $bundle")
            if (bundle != null) {
                val mRet = bundle.getInt("result")
                if (mRet == 0) {
                    smoothProgress.waitingForFinish()
                    transferNotify.postValue(Result.Success(0))
                } else {
                    transferNotify.postValue(Result.Error(exception = null, resultCode = bundle.getInt("result")))
                }
            } else {
                transferNotify.postValue(Result.Error(Throwable("empty_bundle")))
            }
            smoothProgress.stop()
        }
    }

    /**
     * Stops smoothing if the screen goes away mid-transfer.
     */
    override fun onCleared() {
        super.onCleared()
        smoothProgress.stop()
    }

    /**
     * Starts smoothing before the task so progress posts begin. The lambda supplies the package
     * names of local apps, or an empty array when localAppList returns null.
     */
    fun startTransfer(ids: IntArray) {
        SDCardServiceImpl(getApplication()).run {
            smoothProgress.start()
            startBackupTask(ids, progressListener) {
                val result = ArrayList<String>()
                LocalAppUtils.localAppList(getApplication(), false)?.forEach { appInfo ->
                    result.add(appInfo.packageName)
                }
                result.toTypedArray()
            }
        }
    }

    /**
     * 数据页面显示
     */
    val ptDone = MutableLiveData<PTDone>()

    /**
     * Photo and video counts, plus optional sample images, for the data page.
     */
    data class PTDone(val localPhotoCount: Int, val localVideoCount: Int, val images: List<ImageInfo>? = null)

    fun loadSampleImage(justCount: Boolean) {
        viewModelScope.launch {
            val countPair = repository.loadLocalMediaCount()
            val sampleIcons = if (justCount) null else repository.loadLocalMediaBitmap()
            // countPair[1] is passed as the photo count and countPair[0] as the video count. When
            // justCount is true, bitmap loading is skipped and images stay null.
            ptDone.postValue(PTDone(countPair[1], countPair[0], sampleIcons))
        }
    }

    /**
     * 短信权限判断
     */
    val smsPermission = MutableLiveData<Boolean>()

    /**
     * Posts the repository's permission check result.
     */
    fun checkSmsPermission() {
        viewModelScope.launch {
            smsPermission.postValue(repository.checkSmsPermission())
        }
    }
}
