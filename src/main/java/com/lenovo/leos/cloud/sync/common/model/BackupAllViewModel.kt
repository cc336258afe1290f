/*
 * Drives the backup-all screen: loadEntries runs both repository passes in viewModelScope and
 * publishes each stage through categoryEntries. It posts Progress at 50 after the space pass, then
 * Success after the time pass. Once a Success is held, later calls only repost that value.
 */
package com.lenovo.leos.cloud.sync.common.model

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.common.entry.CategoryEntry

import kotlinx.coroutines.launch

class BackupAllViewModel(app: Application, private val repository: BackupAllRepository) :
    BaseEntryViewModel(app) {
    val categoryEntries = MutableLiveData<Result<List<CategoryEntry>>>()
    /**
     * Stays true until the first space pass completes, so only that pass applies the default
     * checked states.
     */
    private var isDefault = true

    @Volatile
    private var isLoading = false

    override fun getRepository(): BaseRepository {
        return repository
    }

    fun loadEntries(entries: List<CategoryEntry>) {
        // A call that arrives while a load is running is dropped, not queued. The flag is cleared
        // in finally, so an exception or cancellation does not block later loads.
        if (isLoading) {
            LogUtil.d("BackupAllViewModel", "isLoading")
            return
        }
        viewModelScope.launch {
            try {
                isLoading = true
                if (categoryEntries.value is Result.Success<List<CategoryEntry>>) {
                    //已加载完成，重新发送当前结果
                    categoryEntries.postValue(categoryEntries.value)
                    return@launch
                }
                repository.queryBackupEntry(entries, isDefault)
                isDefault = false
                categoryEntries.postValue(Result.Progress(entries, 50))
                repository.queryBackupEntryRequiredTime(entries)
                categoryEntries.postValue(Result.Success(entries))
            } finally {
                isLoading  = false
            }

        }
    }
}
