/*
 * Backs the main screen with LiveData streams that views observe, filled from MainRepository and
 * MainActionRepository in two ways: viewModelScope coroutines that post a fetched value, or
 * repository LiveData attached to a MediatorLiveData as a source. Most such sources remove
 * themselves after their first value; the backup ones stay attached until the backup reports it
 * has finished. moduleEntryData merges the photo, backup and app-restore streams into fresh entry
 * objects, each tagged with its own mergeType. backupInfoData uses slot 0 for contacts, 1 for SMS
 * and 2 for call log, in both diff loading and backup progress. A package broadcast receiver is
 * registered on construction and unregistered in onCleared.
 */
package com.lenovo.leos.cloud.sync.UIv5.viewmodel

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.inter.ActionResult
import com.lenovo.leos.cloud.sync.UIv5.inter.MainAction
import com.lenovo.leos.cloud.sync.UIv5.repository.MainRepository
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.AdcardData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.AppInstallData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.AppRestoreData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.BackupInfoData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.MergeContactData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.ModuleEntryData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.PhotoBackupData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.PhotoTimeInfoData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.UserInfoData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.VipExpiredData
import com.lenovo.leos.cloud.sync.UIv5.util.AccountWarningHelper
import com.lenovo.leos.cloud.sync.UIv5.util.MainActionRepository
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.lenovo.leos.cloud.sync.verify.VerifyUserHelper

import java.util.concurrent.CancellationException

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * getRepository hands the base class only the MainRepository; the action repository is used just
 * for main-action loading and starting.
 */
class MainViewModel(app: Application, private val actionRepository: MainActionRepository, private val repository: MainRepository) : BaseEntryViewModel(app) {
    val userInfoData = MediatorLiveData<UserInfoData>()
    val moduleEntryData = MediatorLiveData<ModuleEntryData>()
    val mergeContactData = MutableLiveData<MergeContactData>()
    /**
     * Each value is a new BackupInfoData whose updateItem names the one slot that changed, so
     * observers should read only that slot.
     */
    val backupInfoData = MediatorLiveData<BackupInfoData>()
    val adInfoData = MutableLiveData<AdcardData>()
    val appRestoreData = MutableLiveData<AppRestoreData>()
    val appInstallData = MutableLiveData<AppInstallData>()
    val photoBackupData = MutableLiveData<PhotoBackupData>()
    val timeAlbum = MutableLiveData<PhotoTimeInfoData>()
    val vipExpiredData = MutableLiveData<VipExpiredData>()
    val mainAction = MutableLiveData<Result<MainAction?>>()
    val mainActionResult = MutableLiveData<Result<com.lenovo.leos.cloud.sync.UIv5.inter.ActionResult?>>()
    val wechatExpired = MutableLiveData<Boolean>()
    /**
     * Filled once per getAvatar call from the repository's avatar LiveData.
     */
    val avater = MediatorLiveData<Bitmap>()
    val headerData = MutableLiveData<Boolean>()
    val checkAccountResult = MutableLiveData<AccountWarningHelper.AcctInfo>()

    override fun loadData() {
    }

    /**
     * The intent is only logged; every package added, replaced or removed broadcast reloads the
     * whole install list through loadAppNeedInstallData.
     */
    private val apkInstallReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            LogUtil.d("MainViewModel", "apkInstallReceiver ${intent?.action}")
            loadAppNeedInstallData()
        }
    }

    init {
        // Registration happens during construction, so it pairs with the unregister call in
        // onCleared for the life of this ViewModel.
        registerApkInstallListener()

        // Each emission builds a new ModuleEntryData rather than changing the last one, so a value
        // carries only the flags of the source that fired. mergeType is 1 here, 28 for backup
        // diffs, 2 for app restore and 32 for the self-backup preload.
        moduleEntryData.addSource(photoBackupData) { data ->
            moduleEntryData.value = ModuleEntryData.newEntryData().apply {
                this.mergeType = 1
                setNeedPhotoBackup(data.hasImage())
                setPhotoBackuped(data.hasHistory())
            }
        }

        moduleEntryData.addSource(backupInfoData) { data ->
            moduleEntryData.value = ModuleEntryData.newEntryData().apply {
                this.mergeType = 28
                // Needs backupItemInfos to hold at least three entries. For example, a contact
                // diffCount of 3 sets the contact flag, and 0 clears it. Backup progress ticks
                // pass through backupInfoData too, so every tick recomputes all three flags.
                setNeedContactSync(data.backupItemInfos[0].diffCount > 0)
                setNeedSmsSync(data.backupItemInfos[1].diffCount > 0)
                setNeedCalllogSync(data.backupItemInfos[2].diffCount > 0)
            }
        }

        moduleEntryData.addSource(appRestoreData) { data ->
            moduleEntryData.value = ModuleEntryData.newEntryData().apply {
                this.mergeType = 2
                // A null or empty appInfos list means no app restore is needed.
                setNeedAppRestore(data.appInfos != null && data.appInfos.size > 0)
                setAppRestored(data.hasHistory)
            }
        }
    }

    private fun registerApkInstallListener() {
        // runCatching keeps a registration failure from throwing out of the constructor; the error
        // is only logged.
        runCatching {
            val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply {
                addAction(Intent.ACTION_PACKAGE_REPLACED)
                addAction(Intent.ACTION_PACKAGE_REMOVED)
                // Package broadcasts carry a package: data URI, and a filter without this scheme
                // would not match them.
                addDataScheme("package")
            }
            getApplication<Application>().registerReceiver(apkInstallReceiver, filter)
        }.exceptionOrNull()?.let {
            LogUtil.e("MainViewModel", "registerApkInstallListener $it")
        }
    }

    private fun unRegisterApkInstallListener() {
        // unregisterReceiver throws if the receiver was never registered, for example after a
        // failed registration, so the error is caught and logged here.
        runCatching {
            getApplication<Application>().unregisterReceiver(apkInstallReceiver)
        }.exceptionOrNull()?.let {
            LogUtil.e("MainViewModel", "unRegisterApkInstallListener $it")
        }
    }

    override fun onCleared() {
        super.onCleared()
        unRegisterApkInstallListener()
    }

    override fun getRepository(): BaseRepository {
        return this.repository
    }

    /**
     * The contact diff reloads only when user verification succeeded and the args ask for it,
     * while SMS and call log diffs always reload. Each runs in its own coroutine, so their posts
     * may arrive in any order.
     */
    fun reloadV5MainData(args: StatisticsInfoDataSource.V5MainArgs) {
        loadUserInfoData()
        if (VerifyUserHelper.verifySuccess && args.loadContactDiff) {
            loadContactDiff() //联系人通过校验，需要刷新热备信息
        }
        loadCallLogDiff()
        loadSmsDiff()
    }

    private fun loadUserNickName() {
        val userLiveName = repository.loadUserNickName()
        userInfoData.addSource(userLiveName) {
            val newUserInfoData = UserInfoData.newData()
            newUserInfoData.userAccountName = it
            userInfoData.value = newUserInfoData
            userInfoData.removeSource(userLiveName)
        }
    }

    private fun loadUserInfoData() {
        // The space and name are fetched one after the other. The value is then set directly,
        // because viewModelScope runs on the main dispatcher. The whole UserInfoData is replaced,
        // so fields not set here keep newData's defaults.
        viewModelScope.launch {
            val loadUserSpace = repository.loadUserSpace()
            val loadUserName = repository.loadUserName()
            val newData = UserInfoData.newData()
            newData.userName = loadUserName
            newData.userSpace = loadUserSpace
            userInfoData.value = newData
        }
    }

    /**
     * The name returns nothing; the answer reaches observers as a moduleEntryData value with
     * mergeType 32 and the preload flag. The source removes itself after one value, so every call
     * attaches a fresh one.
     */
    fun isInZuiPlatform() {
        val supportSelfBackup = repository.querySupportSelfBackupApps()
        this.moduleEntryData.addSource(supportSelfBackup) { haveApps ->
            val newData = ModuleEntryData.newEntryData()
            newData.mergeType = 32
            newData.setPreLoad(haveApps)
            moduleEntryData.value = newData
            moduleEntryData.removeSource(supportSelfBackup)
        }
    }

    fun loadMergeAbleContacts() {
        viewModelScope.launch {
            val mergeAbleList = repository.loadMergeAbleContacts()
            // A null list posts nothing, so observers keep the previous merge list.
            mergeAbleList?.let {
                val mergeContact = MergeContactData.newData()
                mergeContact.mergeList = it
                mergeContactData.postValue(mergeContact)
            }
        }
    }

    private fun loadContactDiff() {
        viewModelScope.launch {
            // A null diff ends the coroutine without posting, so the contact slot keeps its last
            // state.
            val diffInfo = repository.loadContactDiff() ?: return@launch

            val backupInfoData = BackupInfoData.newData()
            backupInfoData.updateItem = 0
            backupInfoData.backupItemInfos[0].updateData(diffInfo)
            this@MainViewModel.backupInfoData.postValue(backupInfoData)
        }
    }

    fun backupContact(context: Context) {
        // Rejects a non-Activity context before the repository is called.
        if (context !is Activity) {
            throw IllegalArgumentException("arg context $context must be activity ")
        }
        val backupContact = repository.backupContact(context)
        // The source stays attached through the whole backup, so every progress value becomes a
        // new backupInfoData emission for slot 0.
        backupInfoData.addSource(backupContact) { backupInfo ->
            val backupInfoData = BackupInfoData.newData()
            // Marks the emitted info object itself as a status update before its data is copied
            // into slot 0.
            backupInfo.updateStatus = true
            backupInfoData.updateItem = 0
            backupInfoData.backupItemInfos[0].updateData(backupInfo)
            this.backupInfoData.value = backupInfoData
            // Only a finished backup detaches the source; until then, later emissions keep
            // updating the contact slot.
            if (backupInfo.backupFinished) {
                this.backupInfoData.removeSource(backupContact)
            }
        }
    }

    private fun loadSmsDiff() {
        viewModelScope.launch {
            // Same as the contact diff but for slot 1; a null diff posts nothing.
            val diffInfo = repository.loadSmsDiff() ?: return@launch

            val backupInfoData = BackupInfoData.newData()
            backupInfoData.updateItem = 1
            backupInfoData.backupItemInfos[1].updateData(diffInfo)
            this@MainViewModel.backupInfoData.postValue(backupInfoData)
        }
    }

    fun backupSms(context: Context) {
        if (context !is Activity) {
            throw IllegalArgumentException("arg context $context must be activity ")
        }
        val backupSms = repository.backupSms(context)
        // Mirrors the contact backup: progress fills slot 1 until backupFinished detaches the
        // source.
        backupInfoData.addSource(backupSms) { backupInfo ->
            val backupInfoData = BackupInfoData.newData()
            backupInfo.updateStatus = true
            backupInfoData.updateItem = 1
            backupInfoData.backupItemInfos[1].updateData(backupInfo)
            this.backupInfoData.value = backupInfoData
            if (backupInfo.backupFinished) {
                this.backupInfoData.removeSource(backupSms)
            }
        }
    }

    private fun loadCallLogDiff() {
        viewModelScope.launch {
            // Same pattern for slot 2, with no post when the diff is null.
            val diffInfo = repository.loadCalllogDiff() ?: return@launch

            val backupInfoData = BackupInfoData.newData()
            backupInfoData.updateItem = 2
            backupInfoData.backupItemInfos[2].updateData(diffInfo)
            this@MainViewModel.backupInfoData.postValue(backupInfoData)
        }
    }

    fun backupCalllog(context: Context) {
        if (context !is Activity) {
            throw IllegalArgumentException("arg context $context must be activity ")
        }
        val backupCalllog = repository.backupCalllog(context)
        // Progress fills slot 2 and detaches the source once backupFinished is true.
        backupInfoData.addSource(backupCalllog) { backupInfo ->
            val backupInfoData = BackupInfoData.newData()
            backupInfo.updateStatus = true
            backupInfoData.updateItem = 2
            backupInfoData.backupItemInfos[2].updateData(backupInfo)
            this.backupInfoData.value = backupInfoData
            if (backupInfo.backupFinished) {
                this.backupInfoData.removeSource(backupCalllog)
            }
        }
    }

    fun loadAdData() {
        viewModelScope.launch {
            val appRestoreData = repository.loadAdData()
            // The value from loadAdData goes to adInfoData only when it is not null.
            appRestoreData?.let { adInfoData.postValue(it) }
        }
    }

    fun loadAppRestoreData() {
        viewModelScope.launch {
            val appRestoreData = repository.loadAppRestoreData()
            // A posted value also drives moduleEntryData through the source added in init.
            appRestoreData?.let { this@MainViewModel.appRestoreData.postValue(it) }
        }
    }

    fun loadAppNeedInstallData() {
        viewModelScope.launch {
            val needInstalls = repository.loadAppNeedInstall()
            // Called both on demand and from the package receiver; a null result leaves
            // appInstallData unchanged.
            needInstalls?.let { appInstallData.postValue(it) }
        }
    }

    fun loadPhotoBackupData() {
        viewModelScope.launch {
            val hotPhotoEntry = repository.loadHotPhotoEntry()
            // A posted value reaches moduleEntryData as a mergeType 1 entry through the init
            // source.
            hotPhotoEntry?.let { photoBackupData.postValue(it) }
        }
    }

    fun loadTimeAlbumData() {
        viewModelScope.launch {
            val timeAlbumData = repository.loadTimeAlbum()
            // Posted with no null filter, unlike the loaders above.
            timeAlbum.postValue(timeAlbumData)
        }
    }

    fun loadVipExpiredData() {
        viewModelScope.launch {
            val vipExpiredData = repository.loadVipExpiredData()
            this@MainViewModel.vipExpiredData.postValue(vipExpiredData)
        }
    }

    fun loadMainActionInfo() {
        viewModelScope.launch {
            val mainActionInfo = actionRepository.loadActionInfo()
            // The Result wrapper from the action repository is passed through unchanged, so
            // observers handle success and failure themselves.
            mainAction.postValue(mainActionInfo)
        }
    }

    fun startAction(activityId: String?) {
        viewModelScope.launch {
            // activityId may be null and is forwarded as is; the Result is posted unchanged.
            val startActionResult = actionRepository.startAction(activityId)
            mainActionResult.postValue(startActionResult)
        }
    }

    fun queryRestoreAppBackupTime() {
        // Runs in GlobalScope, so clearing the ViewModel does not cancel it, and this class
        // exposes no result from it.
        GlobalScope.launch {
            repository.queryRestoreAppBackupTime()
        }
    }

    fun checkWeiChatLoginIsExpire() {
        viewModelScope.launch {
            // Any exception is logged, and wechatExpired keeps its previous value.
            try {
                val isExpire = repository.checkWeiChatLoginIsExpire()
                wechatExpired.postValue(isExpire)
            } catch (e: Exception) {
                LogUtil.e("", "checkWeiChatLoginIsExpire", e)
            }
        }
    }

    fun getAvatar() {
        val iconSource = repository.loadAvatarIcon()
        // A one-shot source: the first bitmap is set and the source is detached, so each call
        // fetches again.
        avater.addSource(iconSource) {
            avater.value = it
            avater.removeSource(iconSource)
        }
    }

    // Polls every two seconds whether any task is running while the scope is active
    fun isTaskRunning() {
        // Each call starts another loop. The running state is sampled before the delay, so the
        // value set is up to two seconds old. On cancellation, delay throws, the catch logs it,
        // and isActive is then false, so the loop ends and the exit line is logged.
        viewModelScope.launch {
            while (isActive) {
                try {
                    val clbrRun = TaskCenterManager.hasRunningTask() || TaskHoldersManager.isTaskRunning(false)
                    delay(2 * 1000)
                    headerData.value = clbrRun
                } catch (e: CancellationException) {
                    LogUtil.w("", "isTaskRunning", e)
                }
            }
            LogUtil.i("isTaskRunning exit")
        }
    }

    fun checkAccount() {
        viewModelScope.launch {
            // The AcctInfo result is posted as returned.
            val result = repository.checkAccount()
            checkAccountResult.postValue(result)
        }
    }
}
