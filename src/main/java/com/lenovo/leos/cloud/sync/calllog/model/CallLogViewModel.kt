/*
 * Feeds the call log screen: each load or delete call launches a coroutine in viewModelScope,
 * awaits the CallLogRepository and posts the result to LiveData the UI observes. Counts go to the
 * inherited count as Count(local, cloud) pairs, while the cloud list and the delete outcome each
 * have their own holder.
 */
package com.lenovo.leos.cloud.sync.calllog.model

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.calllog.dao.po.CalllogConversaion
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import kotlinx.coroutines.launch

class CallLogViewModel constructor(app: Application, private val repository: CallLogRepository) :
    BaseEntryViewModel(app) {

    val cloudCallLog: MutableLiveData<Result<List<CalllogConversaion>>> by lazy {
        MutableLiveData()
    }
    private val deleteResult = MutableLiveData<Result<String?>>()


    fun getDeleteResult(): MutableLiveData<Result<String?>> = deleteResult

    override fun getRepository(): BaseRepository {
        return repository
    }
    /**
     * Posts twice so the local count shows before the slower cloud query returns: first
     * Count(local, "") and then Count(local, cloud), with the same local value both times.
     */
    override fun loadData() {
        viewModelScope.launch {
            val localCount = repository.queryLocalCount()
            count.postValue(Count(localCount, ""))
            val cloudCount = repository.queryCloudCount()
            count.postValue(Count(localCount, cloudCount))
        }
    }

    /**
     * Skips the cloud query and pairs the local count with "-1" as its cloud value.
     */
    public fun loadLocalCount() {
        viewModelScope.launch {
            val localCount = repository.queryLocalCount()
            count.postValue(Count(localCount, "-1"))
        }
    }


    override fun clearCache() {
        repository.clear()
    }

    public fun loadCloudCallLog() {
        viewModelScope.launch {
            val result = repository.queryCloudCallLog()
            cloudCallLog.postValue(result)
        }
    }

    fun deleteCalllog(converList: List<CalllogConversaion>, deleteAll: Boolean) {
        viewModelScope.launch {
            val result = repository.deleteCloudCallLog(converList, deleteAll)
            getDeleteResult().postValue(result)
        }
    }

}
