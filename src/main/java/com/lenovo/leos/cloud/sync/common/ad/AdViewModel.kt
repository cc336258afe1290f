/*
 * Runs a splash-ad screen: a countdown posts the remaining seconds into timeCount while ad page
 * data, the ad image, VIP level and user space are fetched through the repository and posted into
 * LiveData. loadSplashAd starts the timer and fetches page data. loadAdDrawable then loads the
 * image and pairs it with whatever page data has already succeeded. A failure in either fetch
 * calls cancelTimer(false), which stops the countdown without forcing it to 0. Page data, image
 * and VIP level are re-posted from cache rather than fetched again.
 */
package com.lenovo.leos.cloud.sync.common.ad

import android.app.Application
import android.graphics.drawable.Drawable
import android.os.SystemClock
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lenovo.base.lib.util.Tool
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.UIv5.AdLoadingPageData
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.lenovo.leos.cloud.v5track.V5TraceEx
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AdViewModel(app: Application, private val repository: AdRepository) :
    BaseEntryViewModel(app) {
    val adLoadingData = MutableLiveData<Result<AdLoadingPageData>>()
    val timeCount = MutableLiveData<Int>()
    val adDrawable = MediatorLiveData<AdImage>()
    private var timerJob: Job? = null
    val vipLevel = MutableLiveData<Int>()
    val userSpace = MutableLiveData<Array<Long>>()

    override fun getRepository(): BaseRepository {
        return repository
    }

    // Counts down from loadDefSecs to 0, posting one value per second.
    private fun scheduleTimer(loadDefSecs: Int = 5) {
        // While a countdown is still running, further calls return early, so repeated loadSplashAd
        // calls neither restart nor double the timer.
        timerJob?.let {
            if (it.isActive) {
                LogUtil.w("AdViewModel", "timerJob is active ${timeCount.value}")
                return
            }
        }

        timerJob = viewModelScope.launch{
            var secs = loadDefSecs
            // The loop runs loadDefSecs + 1 times. With the default 5, it posts 5, 4, 3, 2, 1 and
            // 0 at one-second intervals.
            while (secs >= 0) {
                delay(1000)
                if (secs == 0 && timeCount.value != null && timeCount.value!! > 0) {
                    timeCount.postValue(0)
                } else {
                    timeCount.postValue(secs)
                }
                secs--
            }
        }
    }

    /**
     * With notify false, an unfinished timer is cancelled and timeCount keeps its last value. The
     * load-failure paths use this.
     */
    fun cancelTimer(notify:Boolean = true) {
        timerJob?.let{
            if(!it.isCompleted&& notify){
                // The value is zeroed only if it is unset or still positive, so an existing 0 is
                // not posted again.
                if (timeCount.value == null || timeCount.value!! > 0) {
                    timeCount.postValue(0)
                }
            }
        }
        timerJob?.cancel()
        timerJob = null
    }

    private fun needRequestLoadingData() = Tool.isConnection(getApplication())
            && !Tool.is2GNetWork()

    fun loadSplashAd(width:Int,height:Int){
        // Without the required network conditions, the countdown is zeroed at once, but the timer
        // and the fetch below still run.
        if(!needRequestLoadingData() && (timeCount.value == null || timeCount.value!! > 0)){
            timeCount.postValue(0)
        }
        scheduleTimer()
        // A cached success is posted again so observers receive it without a new request.
        if (adLoadingData.value is Result.Success) {
            LogUtil.w("AdViewModel", "adLoadingData is success")
            adLoadingData.postValue(adLoadingData.value)
            return
        }
        viewModelScope.launch {
            val result = repository.loadSplashAdData(width, height)
            // On error, adLoadingData stays unchanged, so a later call requests it again.
            if(result is Result.Error){
                cancelTimer(false)
            }else{
                @Suppress("UNCHECKED_CAST")
                adLoadingData.postValue(result as Result<AdLoadingPageData>)
            }
        }
    }

    fun loadAdDrawable(url:String?){
        // The cached image is reused only if it has a drawable for the same url. needReport
        // becomes false, marking it as a repeat rather than a fresh load.
        if (adDrawable.value != null
            && adDrawable.value?.drawable != null
            && adDrawable.value?.uri == url
        ) {
            adDrawable.postValue(adDrawable.value?.apply { needReport = false })
            LogUtil.w("AdViewModel", "loadAdDrawable is success")
            return
        }
        val startTime = SystemClock.elapsedRealtime()
        V5TraceEx.performanceEvent(
            "Loading", "Start_getad", null, null, null, null, url
        )
        val data = repository.loadImage(url)
        // The source is removed at the end of this observer, so only the first result of each load
        // is handled.
        adDrawable.addSource(data) {
            // Elapsed time runs from the start event above to the delivery of the result.
            val timeCost = SystemClock.elapsedRealtime() - startTime
            val isSuccess = it is Result.Success
            if (isSuccess) {
                adDrawable.postValue(
                    AdImage(
                        (it as Result.Success).data!!,
                        url,
                        timeCost,
                        (adLoadingData.value as? Result.Success<AdLoadingPageData>)?.data
                    )
                )
            } else {
                cancelTimer(false)
            }
            V5TraceEx.performanceEvent(
                "Loading",
                "End_getad",
                null,
                null,
                null,
                if (isSuccess) "1" else "0",
                url,
                null,
                "$timeCost"
            )
            adDrawable.removeSource(data)
        }
    }

    fun queryUserVipLevel() {
        // A known VIP level is re-posted instead of queried again.
        if (vipLevel.value != null) {
            LogUtil.w("AdViewModel", "queryUserVipLevel is success")
            vipLevel.postValue(vipLevel.value)
            return
        }
        viewModelScope.launch {
            val data = repository.queryUserVipLevel()
            vipLevel.postValue(data)
        }
    }

    /**
     * There is no caching here, so every call queries the repository.
     */
    fun queryUserSpace(){
        viewModelScope.launch {
            val userSpace = repository.queryUserSpace()
            this@AdViewModel.userSpace.postValue(userSpace)
        }
    }

    /**
     * A loaded ad image with its source url, load time in milliseconds and the page data present
     * at load time.
     */
    data class AdImage(
        val drawable: Drawable,
        val uri: String?,
        val timeCost: Long,
        val adData: AdLoadingPageData?,
        var needReport: Boolean = true
    )
}
