/*
 * Serves local and cloud SMS data to observers as LiveData; each loader starts a coroutine in
 * viewModelScope, calls SmsRepository and posts what comes back. The two content loaders use a
 * SparseArray of offset to keyword to drop a repeated request for a page that is still loading.
 * They run on Main, so the array is read and written from one thread and results go out through
 * setValue. testPermission answers true without asking the repository below KitKat or when
 * DefaultSMSUtil.isDefautSms() is true.
 */
package com.lenovo.leos.cloud.sync.smsv2.model

import android.app.Application
import android.os.Build
import android.util.SparseArray
import androidx.core.util.remove
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.lenovo.leos.cloud.sync.smsv2.model.SmsRepository.SmsPage
import com.lenovo.leos.cloud.sync.smsv2.util.DefaultSMSUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SmsViewModel(
        app: Application,
        private val repository: SmsRepository,
) : BaseEntryViewModel(app) {
    companion object {
        const val TAG = "SmsViewModel"
    }

    val permissionCheck = MutableLiveData<Boolean>()
    val localSms : MutableLiveData<Result<Map<String, List<SmsConversation>>>> by lazy {
        MutableLiveData<Result<Map<String, List<SmsConversation>>>>()
    }
    val cloudSms : MutableLiveData<Result<Map<String, List<SmsConversation>>>> by lazy {
        MutableLiveData<Result<Map<String, List<SmsConversation>>>>()
    }
    val localSmsCount : MutableLiveData<Result<SmsPage>> by  lazy {
        MutableLiveData<Result<SmsPage>>()
    }
    val cloudSmsCount : MutableLiveData<Result<SmsPage>> by lazy {
        MutableLiveData<Result<SmsPage>>()
    }
    val deleteCloudSmsContact = MutableLiveData<Result<String>>()
    val deleteCloudSmsContent = MutableLiveData<Result<String>>()

    private val notifyContentChangedData = MutableLiveData<Boolean>()

    /**
     * Every read, including the post made by notifyContentChanged(), first passes the backing
     * LiveData to resetVersion.
     */
    val notifyContentChanged: MutableLiveData<Boolean>
        get() {
            resetVersion(notifyContentChangedData)
            return notifyContentChangedData
        }

    override fun getRepository() : BaseRepository {
        return repository
    }

    override fun loadData() {
        viewModelScope.launch {
            val countLocal =  repository.queryLocalSmsCount()
            // This is posted before the cloud query starts, with an empty string for the cloud
            // count. The second post replaces it with both values.
            count.postValue(Count(countLocal, ""))
            // to get network count
            val countCloud = repository.queryCloudSmsCount()
            count.postValue(Count(countLocal, countCloud))
        }
    }

    fun notifyContentChanged() {
        notifyContentChanged.postValue(true)
    }

    fun loadLocalSms() {
        viewModelScope.launch {
            val map = repository.queryLocalSms()
            // A null map posts nothing, so observers keep the value they had before.
            map?.let { localSms.postValue(map) }
        }
    }

    fun loadCloudSms(clear:Boolean = false) {
        viewModelScope.launch{
            val map = repository.queryCloudSms(clear)
            map?.let { cloudSms.postValue(map) }
        }
    }
    /**
     * Holds the keyword being loaded at each offset. An entry means that page is in flight.
     */
    internal val localLoadingState: SparseArray<String> = SparseArray()
    @JvmOverloads
    fun loadLocalSmsContent(offset: Int, keyWord: String = "", clear:Boolean = false ) {
        viewModelScope.launch (Dispatchers.Main) {
            // With clear set, all marks are dropped first, so this request always runs. For
            // example, (20, "a") still loading does not block a new (20, "a", clear = true).
            if (clear) localLoadingState.clear()
            // Only the same offset with the same keyword is skipped. If (0, "") is loading, (0,
            // "x") runs and put overwrites the mark.
            if (localLoadingState.get(offset) == keyWord) {
                LogUtil.w(TAG, "loadLocalSmsContent $keyWord $offset is loading")
                return@launch
            }
            localLoadingState.put(offset, keyWord)
            val result = repository.queryLocalSmsContent(offset, keyWord, clear)
            localSmsCount.setValue(result)
            // The two-argument remove deletes only if the stored keyword still matches. In the (0,
            // "") then (0, "x") case, the first load finishing leaves the "x" mark in place.
            localLoadingState.remove(offset, keyWord);
        }
    }

    /**
     * This follows the same rules as localLoadingState, for cloud content.
     */
    internal val cloudLoadingState: SparseArray<String> = SparseArray()
    @JvmOverloads
    fun loadCloudSmsContent(offset: Int, keyWord: String = "",clear:Boolean = false ) {
        viewModelScope.launch(Dispatchers.Main) {
            if (clear) cloudLoadingState.clear()
            if (cloudLoadingState.get(offset) == keyWord) {
                LogUtil.w(TAG, "loadCloudSmsContent $keyWord $offset is loading")
                return@launch
            }
            cloudLoadingState.put(offset, keyWord)
            val result = repository.queryCloudSmsContent(offset,keyWord, clear)
            cloudSmsCount.setValue(result)
            cloudLoadingState.remove(offset, keyWord);
        }
    }

    /**
     * Results go to deleteCloudSmsContact, while the SmsChooseResult overload reports to
     * deleteCloudSmsContent.
     */
    fun deleteCloudSms(selectSmsConver: List<SmsConversation>, isAll:Boolean) {
        viewModelScope.launch {
            val result = repository.deleteCloudSms(selectSmsConver,isAll)
            deleteCloudSmsContact.postValue(result)
        }
    }

    fun deleteCloudSms(smsChooseResult: SmsChooseResult) {
        viewModelScope.launch {
            val result = repository.deleteCloudSms(smsChooseResult)
            deleteCloudSmsContent.postValue(result)
        }
    }

    fun testPermission(){
        viewModelScope.launch{
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || DefaultSMSUtil.isDefautSms()) {
                permissionCheck.postValue(true)
                return@launch
            }
            val isPermission = repository.checkWriteSmsPermission()
            permissionCheck.postValue(isPermission)
        }
    }

    /**
     * This delegates to the repository and does not touch any LiveData here.
     */
    override fun clearCache() {
        repository.clear()
        LogUtil.d(TAG, "clearCache")
    }
}
