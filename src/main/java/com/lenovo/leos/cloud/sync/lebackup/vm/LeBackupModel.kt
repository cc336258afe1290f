/*
 * Exposes backup device data to the UI as LiveData. loadData starts two independent coroutines in
 * viewModelScope, so the device list and this device's name may arrive in either order. Deletes
 * also run through the repository, and each result is posted to its own LiveData. requestRestore
 * passes the work to the LeBackupManager singleton and turns its listener callbacks into Result
 * values on restoreProcessLiveData.
 */
package com.lenovo.leos.cloud.sync.lebackup.vm

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lenovo.leos.cloud.lcp.common.ProgressListener
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.lenovo.leos.cloud.sync.lebackup.manager.LeBackupCloudManager
import com.lenovo.leos.cloud.sync.lebackup.manager.LeBackupManager
import com.lenovo.leos.cloud.sync.lebackup.model.BackupDeviceInfo
import kotlinx.coroutines.launch

class LeBackupModel(
    app: Application, private val repository: BackUpReponsitory
) : BaseEntryViewModel(app) {

    override fun getRepository(): BaseRepository = repository

    override fun loadData() {
        loadDevicesInfo()
        loadDeviceName()
    }

    private fun loadDevicesInfo() {
        viewModelScope.launch {
            // The shared backupCloudManager is passed in so the repository works against one cloud
            // manager for both listing and deleting.
            val deviceInfo = repository.loadDevicesInfo(backupCloudManager)
            lists.postValue(deviceInfo)
        }
    }

    private fun loadDeviceName() {
        viewModelScope.launch {
            val deviceName = repository.loadDeviceName()
            this@LeBackupModel.deviceName.postValue(deviceName)
        }
    }
    fun deleteDeviceData(id: Int) {
        viewModelScope.launch {
            val deleted = repository.deleteDevice(id, backupCloudManager)
            deletedDeviceInfo.postValue(deleted)
        }
    }
    fun requestRestore(deviceInfo: BackupDeviceInfo) {
        LeBackupManager.getInstance().requestRestore(getApplication(),deviceInfo,object : ProgressListener{
            override fun onStart(bundle: Bundle?) {
                // A progress value of -1 marks the start, before any count has been reported.
                restoreProcessLiveData.postValue(Result.Progress(bundle, -1))
            }
            override fun onProgress(current: Long, total: Long, bundle: Bundle?) {
                // Only current is forwarded, narrowed to Int, and total is dropped. Observers
                // therefore cannot work out a percentage from this value alone.
                restoreProcessLiveData.postValue(Result.Progress(bundle, current.toInt()))
            }
            // Sub-progress events are ignored and post nothing.
            override fun onSubProgress(current: Long, total: Long, bundle: Bundle?) {
            }
            override fun onFinish(bundle: Bundle?) {
                restoreProcessLiveData.postValue(Result.Success(bundle))
            }
        })
    }
    /**
     * The LiveData is created on first access.
     */
    val lists: MutableLiveData<List<BackupDeviceInfo>> by lazy {
        MutableLiveData()
    }
    val deviceName: MutableLiveData<String> = MutableLiveData()
    private val backupCloudManager = LeBackupCloudManager()
    val deletedDeviceInfo: MutableLiveData<Boolean?> = MutableLiveData()
    val restoreProcessLiveData: MutableLiveData<Result<Bundle?>> = MutableLiveData()
}
