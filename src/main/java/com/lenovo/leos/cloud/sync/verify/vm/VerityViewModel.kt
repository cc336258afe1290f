/*
 * Holds the state for a verification screen: visibility flags for each verify page, a progress
 * value, the auto-verify result code and a list of verify infos, all as LiveData. autoVerify
 * builds a contact checksum builder, maps its step progress into the progress value, then runs the
 * repository's auto-verify in viewModelScope and posts the returned code. The cancel and info-list
 * calls also forward to the repository inside coroutines, and changeVerifyPage sets one page's
 * flag.
 */
package com.lenovo.leos.cloud.sync.verify.vm

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.lenovo.leos.cloud.lcp.sync.modules.common.Task
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactChangeVerifyChecksumBuilder
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.lenovo.leos.cloud.sync.verify.VerifyPage
import com.lenovo.leos.cloud.sync.verify.VerifyUserHelper

import kotlinx.coroutines.launch

class VerityViewModel (val app: Application, private val repository: VerityRepository) :
    BaseEntryViewModel(app) {

    var showStartTitle : Boolean = false

    val progeress: MutableLiveData<Int> = MutableLiveData()

    val autoVerityStatus: MutableLiveData<Int> = MutableLiveData()

    val mainShow: MutableLiveData<Boolean> = MutableLiveData()
    val csVerityShow: MutableLiveData<Boolean> = MutableLiveData()
    val manualVerifyShow: MutableLiveData<Boolean> = MutableLiveData()
    val failShow: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Starts at DEFAULT_TYPE (-1) and is not changed inside this class.
     */
    var mainType: Int = DEFAULT_TYPE

    val verifyInfos: MutableLiveData<ArrayList<VerifyUserHelper.VerifyInfo>> = MutableLiveData()

    override fun getRepository(): BaseRepository {
        // The cast succeeds only if the supplied VerityRepository is also a BaseRepository;
        // otherwise it throws ClassCastException.
        return repository as BaseRepository
    }

    fun autoVerify() {
        val checksumBuilder = ContactChangeVerifyChecksumBuilder(object : Task {
            // Cancellation is reported only when the thread running the builder has been
            // interrupted; the other Task members are no-ops or return null or zero.
            override fun isCancelled() = Thread.currentThread().isInterrupted

            override fun cancel() {}
            override fun start() {}
            override fun getTaskId(): TaskID? = null
            override fun getParams(): android.os.Bundle? = null
            override fun setProgressListener(listener: com.lenovo.leos.cloud.lcp.common.ProgressListener?) {}
            override fun setProblemResolver(problemResolver: com.lenovo.leos.cloud.lcp.common.ProblemResolver?) {}
            override fun setResult(result: Int) {}
            override fun getResult(): Int = 0
            override fun getTimeCost(): Long = 0L
            override fun forceContinue() {}
        })
        // Checksum building covers the 10..70 range of the overall progress
        checksumBuilder.setStepProgressListener { step, total, exInfo ->
            progeress.postValue((((step * 1.0f) / total) * 60).toInt() + 10)
            true
        }
        // Set synchronously to 10 before the coroutine starts, matching the mapping's lower end;
        // for example, step 3 of total 6 posts 3/6*60+10 = 40.
        progeress.value = 10
        viewModelScope.launch {
            // The same progress LiveData is passed in, so the repository can update progress too.
            val result = repository.autoVerity(checksumBuilder, progeress)
            autoVerityStatus.postValue(result)
        }
    }

    fun cancleAutoVerity(){
        viewModelScope.launch {
            repository.cancleAutoVerity()
        }
    }


    /**
     * Any page not listed below falls to the empty else branch, and no flag changes.
     */
    fun changeVerifyPage(mVerifyPage: VerifyPage, isShow: Boolean) {
        when (mVerifyPage) {
            VerifyPage.MainVerify -> {
                mainShow.value = isShow
            }
            VerifyPage.VerifyFail -> {
                failShow.value = isShow
            }
            VerifyPage.ManualVerify -> {
                manualVerifyShow.value = isShow
            }
            VerifyPage.CSVerify -> {
                csVerityShow.value = isShow
            }
            else -> {

            }
        }
    }

    fun syncGetVerifyInfoArray(){
        viewModelScope.launch{
            repository.syncGetVerifyInfoArray().let {
                verifyInfos.postValue(it)
            }
        }
    }
    companion object {
        private const val TAG = "VerityViewModel"

        const val DEFAULT_TYPE = -1

        /**
         * Outcome codes for tasks; none of them is read inside this class.
         */
        const val TASK_SUCCESS = 0

        const val TASK_FAILED = 1

        const val TASK_CANCLE = 2
    }

}
