/*
 * Runs the contacts screens' background work in viewModelScope coroutines and publishes every
 * result through MutableLiveData fields with postValue, so callers start an operation and then
 * observe the matching field. Most methods hand one call to ContactRepository and post what it
 * returns. The count methods run the local and cloud queries concurrently and post a partial Count
 * as soon as each side finishes, using -1 for a side that is still unknown. Shared flags
 * (isPermissionChecking, isLoadDiff, the cached permission booleans) and stored Job references
 * keep checks from overlapping and let cancelContactSync stop a running sync pre-check or proxy
 * execution.
 */
package com.lenovo.leos.cloud.sync.contact.model

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder
import com.lenovo.leos.cloud.sync.common.task.persist.dao.PhoneCellInfo
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfo
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseLineActivity
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact
import com.lenovo.leos.cloud.sync.contact.task.vo.RecyclableContact
import com.lenovo.leos.cloud.sync.contact.task.vo.V5RecyclableContact
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * getRepository exposes the same ContactRepository instance that every query below uses.
 */
class ContactViewModel(app: Application, internal val repository: ContactRepository) : BaseEntryViewModel(app) {

    data class BaseLineEntry(val isBaseLineNeeding: Boolean, val isNew: Boolean)
    data class PermissionResult(val granted: Boolean, val extra: Any? = null)
    data class SpecEntry(val opAdd: Int, val opUpdate: Int, val opDelete: Int)
    /**
     * localDiff and cloudDiff stay null until a diff query returns two entries; -1 in local or
     * cloud marks a count that has not been fetched yet.
     */
    data class Count(val local: Int, val cloud: Int, val localDiff: SpecEntry? = null, val cloudDiff: SpecEntry? = null)
    data class ProxyExec(val action: String, val result: Int, val extra: Any? = null)
    data class DeleteNum(val localDeleteNum: Int, val cloudDeleteNum: Int)
    data class ContactDiffInfo(val localCount: Int, val cloudCount: Int, val diffCount: Int, val data: Map<String, ArrayList<RawContact>>?)
    /**
     * size falls back to 0 when contacts is null, so a group built from the letter alone still
     * counts as empty.
     */
    data class ContactGroup(val sortLetters: Char, val contacts: List<V5RecyclableContact>? = null) {
        val size: Int
            get() = contacts?.size ?: 0
    }
    data class CombineData(val contacts: Map<String, List<List<ContactSimpleInfo>>?>?, val ignoredCount: Int)

    /**
     * Only written together with canReadContact from a single repository check, so both flags
     * always hold the same value after that check.
     */
    private var canWriteContact = false

    val baseLineLiveData = MutableLiveData<BaseLineEntry>()
    val syncTime = MutableLiveData<TaskInfo>()

    val permissionCheck = MutableLiveData<PermissionResult>()
    val countLiveData = MutableLiveData<Count>()
    val countWithPermission = MutableLiveData<com.lenovo.leos.cloud.sync.UIv5.Result<Count>>()
    val periodLiveData = MutableLiveData<Int>()
    val execProxy = MutableLiveData<ProxyExec>()
    val deleteInfo = MutableLiveData<DeleteNum>()
    val mergeAbleContacts = MutableLiveData<List<List<ContactSimpleInfo>>?>()
    val diffDetails = MutableLiveData<ContactDiffInfo>()
    val cloudContacts = MutableLiveData<Result<List<ContactGroup>>>()
    val localContacts = MutableLiveData<Result<List<ContactGroup>>>()
    val deleteContactsLiveData = MutableLiveData<Result<Bundle?>>()
    val contactInfo = MutableLiveData<Result<Map<String, PhoneCellInfo>>>()
    val combineAbleContacts = MutableLiveData<CombineData>()
    val doIgnoredContactCombine = MutableLiveData<Int>()
    val mergeLiveData = MutableLiveData<Result<Int>>()
    val recycleBins = MutableLiveData<Result<List<RecyclableContact>>>()
    val recycleDelete = MutableLiveData<Result<com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo?>>()
    val recycleRestore = MutableLiveData<Result<com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo?>>()
    val contactFields = MutableLiveData<List<Field>>()
    val ignoredMergeContacts = MutableLiveData<List<List<ContactSimpleInfo>>>()
    val iccContacts = MutableLiveData<List<IccContact>>()

    var canReadContact = false
    private var isLoadDiff = false

    override fun getRepository(): BaseRepository {
        return repository
    }

    fun checkBaseLine() {
        viewModelScope.launch {
            // -1 is the default when the setting has never been stored, so a first run always
            // falls through to the count comparison.
            val lastVersion = SettingTools.readLong("CONTACT_LAST_SYNC_SERVER_VERSION2", -1)
            if (V52BaseLineActivity.isBuildBaseLine(getApplication()) && lastVersion > 0){
                baseLineLiveData.postValue(BaseLineEntry(false, false))
                return@launch
            }

            // Both counts start concurrently; the cloud one keeps running even if the local result
            // alone decides the outcome.
            val localDeferred = async { checkBaseLineLocalCount() }
            val cloudDeferred = async { checkBaseLineCloudCount() }
            val localCount = localDeferred.await()

            // Posts the local count right away while keeping the last known cloud count, or -1 if
            // there is none.
            countLiveData.postValue(Count(localCount, countLiveData.value?.cloud?:-1))
            // Any local contacts mean a baseline is needed, and the cloud count is not awaited, so
            // its value is never posted on this path.
            if(localCount != 0){
                baseLineLiveData.postValue(BaseLineEntry(true, false))
                return@launch
            }

            val cloudCount = cloudDeferred.await()
            countLiveData.postValue(Count(localCount, cloudCount))
            // Both sides empty (local 0, cloud 0) yields isNew = true; an empty local book with
            // cloud data still needs a baseline.
            if(cloudCount == 0){
                baseLineLiveData.postValue(BaseLineEntry(false, true))
            }else{
                baseLineLiveData.postValue(BaseLineEntry(true, false))
            }
        }
    }

    fun querySyncTime() {
        viewModelScope.launch {
            val result = repository.querySyncTime()
            syncTime.postValue(result)
        }
    }

    fun canReadContact(reset:Boolean = false, extra: Any? = null) {
        viewModelScope.launch {
            canReadContactUpdate(reset, extra)
        }
    }

    @Volatile
    private var isPermissionChecking = false

    /**
     * Serialises permission checks: the first caller claims the flag, and callers arriving while
     * it is set poll every 500 ms until it clears, then report the cached read/write flags instead
     * of querying again.
     */
    fun canReadAndWriteContact(reset:Boolean = false, extra: Any? = null) {
        viewModelScope.launch {
            try{
                if(!isPermissionChecking){
                    LogUtil.d("ContactViewModel", "isPermissionChecking false")
                    isPermissionChecking = true
                    // The short delay keeps the flag set briefly, so near-simultaneous calls take
                    // the waiting branch.
                    delay(20)
                }else {
                    // Another check is running: wait for it and report the cached result
                    while (isPermissionChecking) {
                        LogUtil.d("ContactViewModel", "isPermissionChecking true wait")
                        delay(500)
                    }
                    delay(20)
                    isPermissionChecking = false
                    permissionCheck.postValue(PermissionResult(canReadContact && canWriteContact, extra))
                    return@launch
                }

                // Unless reset is true, an earlier successful check is reused and the repository
                // is not asked again.
                if(!reset && canReadContact && canWriteContact ) {
                    permissionCheck.postValue(PermissionResult(canWriteContact, extra))
                    return@launch
                }

                // One repository answer sets both flags, so read access is only recorded as
                // granted when write access is.
                canWriteContact = repository.canReadAndWriteContact()
                canReadContact = canWriteContact
                permissionCheck.postValue(PermissionResult(canReadContact && canWriteContact, extra))
            }finally {
                // Cleared on every exit path, including cancellation, so waiting callers are never
                // blocked for good.
                isPermissionChecking = false
            }
        }
    }

    fun queryLocalCount(){
        viewModelScope.launch {
            val localCount = repository.queryLocalCount()
            // Merges into the last posted Count, keeping its cloud value or -1 if none.
            countLiveData.postValue(Count(localCount, countLiveData.value?.cloud?:-1))
        }
    }

    fun queryCloudCount() {
        viewModelScope.launch {
            val cloudCount = repository.queryCloudCount()
            countLiveData.postValue(Count(countLiveData.value?.local?:-1, cloudCount))
        }
    }

    fun queryCount(){
        viewModelScope.launch {
            // Both helpers receive this view model; the local count is posted before the cloud one
            // so the UI can show it early.
            val localDeferred = async { QueryCountLocalCount(this@ContactViewModel)() }
            val cloudDeferred = async { QueryCountCloudCount(this@ContactViewModel)() }

            val localCount = localDeferred.await()
            countLiveData.postValue(Count(localCount, countLiveData.value?.cloud?:-1))

            val localCountAgain = localDeferred.await()
            val cloudCount = cloudDeferred.await()
            countLiveData.postValue(Count(localCountAgain, cloudCount))
        }
    }

    fun queryCountWithPermission(){
        viewModelScope.launch {
            val localDeferred = async { QueryCountWithPermissionLocalCount(this@ContactViewModel)() }
            val cloudDeferred  = async { QueryCountWithPermissionCloudCount(this@ContactViewModel)() }
            val localCountAgain = localDeferred.await()
            // A negative local count is read as missing read permission; an Error is posted and
            // the cloud result is discarded.
            if(localCountAgain < 0){
                countWithPermission.postValue(com.lenovo.leos.cloud.sync.UIv5.Result.Error(Throwable("read permission required")))
                return@launch
            }

            val cloudCount = cloudDeferred.await()
            countWithPermission.postValue(com.lenovo.leos.cloud.sync.UIv5.Result.Success(Count(localCountAgain, cloudCount)))
        }
    }

    fun queryContactBubble() {
        viewModelScope.launch {
            // Runs on the IO dispatcher; the result is used only when it holds exactly two
            // entries, which become localDiff and cloudDiff.
            val result = withContext(Dispatchers.IO){
                QueryContactBubbleDiff(this@ContactViewModel)()
            }
            if(result == null || result.size != 2){
                // With no usable diff, the existing counts are reposted without diff entries,
                // which clears any earlier diffs.
                countLiveData.postValue(Count(countLiveData.value?.local?:-1, countLiveData.value?.cloud?:-1))
            }else{
                countLiveData.postValue(Count(countLiveData.value?.local?:-1, countLiveData.value?.cloud?:-1, result[0], result[1]))
            }
        }
    }

    private var periodJob : Job ?= null

    // The reload interval grows by 30s each round, capped at 300s
    fun periodicallyReloadContactData(reset:Boolean = false) {
        // With reset, a running reload loop is cancelled and a fresh one starts; without it, a
        // running loop is left alone and the call returns.
        if(reset){
            if(periodJob != null && periodJob!!.isActive) {
                periodJob!!.cancel()
            }
        }else{
            if(periodJob != null && periodJob!!.isActive) {
                return
            }
        }

        periodJob = viewModelScope.launch {
            if(!isActive) return@launch

            delay(30 * 1000)
            var i = 0
            do {
                // Posts the round index 0, 1, 2, … so observers can reload on each tick.
                periodLiveData.postValue(i)
                i++
                var power = i + 1
                if (power > 10) {
                    power = 10
                }
                val gap = 30 * 1000 * power.toLong()
                if (!isActive) return@launch
                delay(gap)
            }while (true)
        }
    }

    fun executeProxy(action:String, extra: Any? = null, ignoredCheck: Int = 0) {
        // Only the latest job is kept, so cancelContactSync can stop just the most recent proxy
        // execution.
        execProxyJob = viewModelScope.launch {
            executeProxyCheck(ignoredCheck, action, extra)
        }
    }

    private var contactSyncPreJob: Job ?= null

    /**
     * Fetches the pending delete counts from both sides concurrently and posts them as one
     * DeleteNum.
     */
    fun startTaskPreCheck() {
        contactSyncPreJob = viewModelScope.launch {
            try{
                val cloudDeferred = async { StartTaskPreCheckCloud(this@ContactViewModel)() }
                val localDeferred = async { StartTaskPreCheckLocal(this@ContactViewModel)() }

                // A null cloud result counts as zero deletes.
                deleteInfo.postValue(DeleteNum(localDeferred.await().opDelete, cloudDeferred.await()?.opDelete?:0))
            }catch (e:CancellationException){
                // Cancellation through cancelContactSync still posts DeleteNum(-1, -1), so
                // observers can tell an aborted check from real numbers.
                deleteInfo.postValue(DeleteNum(-1, -1))
            }
        }
    }

    private var execProxyJob : Job ?= null
    fun cancelContactSync() {
        contactSyncPreJob?.cancel()
        contactSyncPreJob = null

        execProxyJob?.cancel()
        execProxyJob = null
    }

    fun queryMergeAbleContacts() {
        viewModelScope.launch {
            val mergerAble = repository.queryMergeAbleContacts()
            mergeAbleContacts.postValue(mergerAble)
        }
    }

    /**
     * Posts diffDetails repeatedly as each stage finishes; a diffCount of -1 or null data means
     * that stage is not done yet.
     */
    fun queryDiffDetails(isReloadChecksum: Boolean) {
        viewModelScope.launch {
            val localCount = repository.queryLocalCount()
            diffDetails.postValue(ContactDiffInfo(localCount, 0, -1, null))

            val data = HashMap<String, ArrayList<RawContact>>()
            // Without a logged-in user, only local contacts are loaded: cloudCount is -1 and
            // diffCount is the number of local contacts, e.g. 120 local contacts give
            // ContactDiffInfo(n, -1, 120, {local=…}).
            if(!LsfWrapper.isUserLogin(getApplication())){
                val localContacts = repository.queryAllLocalContacts()
                data["local"] = localContacts
                diffDetails.postValue(ContactDiffInfo(localCount, -1, localContacts.size, data))
                return@launch
            }

            val cloudCount = repository.queryCloudCount()
            diffDetails.postValue(ContactDiffInfo(localCount, cloudCount, -1, null))

            val diffCount = repository.queryContactDiffCount(isReloadChecksum)
            diffDetails.postValue(ContactDiffInfo(localCount, cloudCount, diffCount, null))

            // The same HashMap is passed to both repository calls and posted after each, so
            // observers get the same map object with more filled in.
            repository.queryContactLocalDiff(data, false)
            diffDetails.postValue(ContactDiffInfo(localCount, cloudCount, diffCount, data))

            repository.queryContactCloudDiff(data, false)
            diffDetails.postValue(ContactDiffInfo(localCount, cloudCount, diffCount, data))
        }
    }

    override fun loadData() {
        // Drops a call while a previous load is still running; the flag is reset in the finally
        // block.
        if(isLoadDiff) {
            LogUtil.d("ContactViewModel", "loadData running")
            return
        }

        viewModelScope.launch {
            try{
                isLoadDiff = true
                val localDeferred = async { loadDataLocalCount() }
                val cloudDeferred = async { loadDataCloudCount() }
                val diffDeferred  = async { loadDataDiff() }

                var time = System.currentTimeMillis()
                val localCount = localDeferred.await()
                // Each stage carries the previously posted diffs forward so a partial update does
                // not erase them.
                countLiveData.postValue(Count(localCount, countLiveData.value?.cloud?:-1, countLiveData.value?.localDiff, countLiveData.value?.cloudDiff))
                LogUtil.d("ContactViewModel", "local cost "+ (System.currentTimeMillis() - time))

                time = System.currentTimeMillis()

                val cloudCount = cloudDeferred.await()
                countLiveData.postValue(Count(localCount, cloudCount, countLiveData.value?.localDiff, countLiveData.value?.cloudDiff))
                LogUtil.d("ContactViewModel", "cloud cost "+ (System.currentTimeMillis() - time))

                time = System.currentTimeMillis()
                val diff = diffDeferred.await()

                // Diffs replace the stored ones only when exactly two entries come back; otherwise
                // the counts just posted stay as they are.
                if(diff != null && diff.size == 2){
                    countLiveData.postValue(Count(localCount, cloudCount, diff[0], diff[1]))
                }
                LogUtil.d("ContactViewModel", "Diff cost "+ (System.currentTimeMillis() - time))
            }finally {
                isLoadDiff = false
            }
        }
    }

    fun queryCloudContacts() {
        viewModelScope.launch {
            val contacts = repository.queryCloudContacts()
            cloudContacts.postValue(contacts)
        }
    }

    fun queryLocalContacts() {
        viewModelScope.launch {
            val localCount = repository.queryLocalContacts()
            localContacts.postValue(localCount)
        }
    }

    /**
     * Shows estimated progress while the delete runs: 0, then 5, then +10 every 100 ms (15, 25, …
     * 95), held at 99 until the deferred completes, then the real result is posted.
     */
    fun batchDeleteContacts(deleteContacts: List<V5RecyclableContact>) {
        viewModelScope.launch {
            deleteContactsLiveData.postValue(Result.Progress(null, 0))
            val deferred = async { batchDeleteContactsResult(deleteContacts) }
            var progress = 5
            deleteContactsLiveData.postValue(Result.Progress(null, progress))
            while(!deferred.isCompleted) {
                progress += 10
                if(progress >= 99){
                    progress = 99
                }
                deleteContactsLiveData.postValue(Result.Progress(null, progress))
                delay(100)
            }
            // The final post replaces the progress updates with the repository's result.
            deleteContactsLiveData.postValue(deferred.await())
        }
    }

    fun queryContactInfo(phones: Array<String>?) {
        viewModelScope.launch {
            val contacts = repository.queryContactInfo(phones)
            contactInfo.postValue(contacts)
        }
    }

    fun queryNeedCombineContacts() {
        viewModelScope.launch {
            val userName = withContext(Dispatchers.IO){
                QueryNeedCombineContactsUserName()()
            }?: return@launch
            val result = repository.getMerContacts()
            // The ignored-group count is read per user and posted alongside the mergeable groups.
            val ignoredCount =  SyncSwitcherManager.readIdSize(userName, "IGNORED_MERGE_CONTACTS")
            combineAbleContacts.postValue(CombineData(result, ignoredCount))
        }
    }

    fun doIgnoredCombineGroup(groupId: Int, unitKey: String, ids: List<Int>) {
        viewModelScope.launch {
            val result = repository.doIgnoredCombineGroup(unitKey, ids)
            // The short pause comes before the outcome is posted; observers get the group id on
            // success and -1 on failure.
            delay(100)
            if(result) {
                doIgnoredContactCombine.postValue(groupId)
            }else{
                doIgnoredContactCombine.postValue(-1)
            }
        }
    }

    fun batchMergeContacts(ids: ArrayList<Set<Int>>) {
        viewModelScope.launch {
            // The listener receives this view model so that merge progress can reach it.
            val progressListener = BatchMergeContactsProgressListener(this@ContactViewModel)
            val result = repository.batchMerge(ids, progressListener)
            mergeLiveData.postValue(result)
        }
    }

    fun queryRecyclableContacts(offset: Int, keyword: String? = null) {
        viewModelScope.launch {
            val result = repository.queryRecyclableContacts(offset, keyword)
            recycleBins.postValue(result)
        }
    }

    fun deleteRecycle(selectedContacts: List<RecyclableContact>) {
        recycleContacts(selectedContacts, true)
    }

    /**
     * Default possibleSize is 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    fun restoreRecycle(selectedContacts: List<RecyclableContact>, possibleSize:Long = 50 * 1024 * 1024) {
        viewModelScope.launch {
            val userSpace = repository.queryUserSpace()
            // Restore goes ahead when the first space value is at most zero or the second exceeds
            // possibleSize; otherwise an Error with code 11 is posted and nothing is restored.
            if(userSpace[0] <= 0 || userSpace[1] > possibleSize) {
                recycleContacts(selectedContacts, false)
            }else{
                recycleRestore.postValue(Result.Error(null, null, 11))
            }
        }
    }

    /**
     * Shared by delete and restore; isDelete picks both the repository mode and the LiveData that
     * receives the outcome.
     */
    private fun recycleContacts(selectedContacts: List<RecyclableContact>, isDelete:Boolean) {
        viewModelScope.launch {
            val target = if(isDelete) recycleDelete else recycleRestore
            try{
                val progressListener = RecycleContactsNotify(isDelete, this@ContactViewModel)
                val taskBundle = repository.recycleContacts(selectedContacts, isDelete, progressListener)
                // Success needs a built TaskInfo with result 0; a null TaskInfo or any other
                // result is posted as an Error carrying that TaskInfo.
                val taskInfo = TaskInfoBuilder.build(taskBundle, 0, 3)
                if(taskInfo != null && taskInfo.result == 0){
                    target.postValue(Result.Success(taskInfo))
                }else{
                    target.postValue(Result.Error(null, taskInfo))
                }
            }catch (e:Throwable){
                // Any exception, cancellation included, is posted as Error with code 1 and then
                // rethrown, so the coroutine still fails.
                target.postValue(Result.Error(e, null, 1))
                throw e
            }
        }
    }

    fun queryContactFields(ids: List<Int>) {
        viewModelScope.launch {
            val fields = repository.queryContactFields(ids)
            contactFields.postValue(fields)
        }
    }

    fun mergeContact(fullFields: List<Field>, selectedFields: List<Field>) {
        viewModelScope.launch {
            try {
                repository.mergeContact(fullFields, selectedFields)
                // Success(1) is posted whenever mergeContact returns normally. If it throws, the
                // error is posted instead.
                mergeLiveData.postValue(Result.Success(1))
            } catch (e: Exception) {
                mergeLiveData.postValue(Result.Error(e))
            }
        }
    }

    fun queryIgnoredMergeContacts() {
        viewModelScope.launch {
            val ignoredContacts = repository.queryIgnoredMergeContacts()
            ignoredMergeContacts.postValue(ignoredContacts)
        }
    }

    fun removeIgnoredMerge(contacts: List<ContactSimpleInfo>) {
        viewModelScope.launch {
            repository.removeIgnoredMerge(contacts)
            // Starts a fresh query only after the removal has returned, so ignoredMergeContacts
            // reflects the change.
            queryIgnoredMergeContacts()
        }
    }

    fun queryIccContacts() {
        viewModelScope.launch {
            val list = repository.queryIccContacts()
            iccContacts.postValue(list)
        }
    }
}
