/*
 * Serves the contact screens with counts, sync differences, merge groups, recycle-bin contents and
 * sorted local contact lists, built from the local contact store, sync checksums and server calls.
 * Every suspend function moves its work onto Dispatchers.Default or Dispatchers.IO with
 * withContext, and reports failure as null, as -1 or as a Result.Error. Shared state lives outside
 * the class: the stored "CONTACT_LAST_SYNC_SERVER_VERSION2" value gates the modify queries,
 * "CONTACT_MODIFY_TASK_RUNNING" is raised around merges, and ignored merge groups are kept per
 * user through SyncSwitcherManager under keys from unitKey. The diff queries split each contact
 * into one RawContact entry per phone number and file them under keys such as "cAdd" or "sDiff".
 * The companion helpers that derive display names and unit keys serve both the local and the cloud
 * paths.
 */
package com.lenovo.leos.cloud.sync.contact.model

import android.app.Application
import android.os.Bundle
import android.text.TextUtils
import com.github.promeg.pinyinhelper.Pinyin
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.sync.modules.common.BackupResult
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.V5MainData
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo
import com.lenovo.leos.cloud.sync.combine.util.MergeContactUtil
import com.lenovo.leos.cloud.sync.combine.util.MergerContactDaoFactory
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.lenovo.leos.cloud.sync.common.V5ContactsMeta
import com.lenovo.leos.cloud.sync.common.util.BizHttpUtil
import com.lenovo.leos.cloud.sync.common.remind.CheckFactory
import com.lenovo.leos.cloud.sync.common.task.ProgressListener
import com.lenovo.leos.cloud.sync.common.task.persist.dao.PhoneCellInfo
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfo
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfoDao
import com.lenovo.leos.cloud.sync.contact.adapter.V5ContactListItemAdapter
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact
import com.lenovo.leos.cloud.sync.contact.icc.service.IccContactsService
import com.lenovo.leos.cloud.sync.contact.icc.service.IccContactsServiceImpl
import com.lenovo.leos.cloud.sync.contact.local.manager.impl.LocalContactMeanagerImpl
import com.lenovo.leos.cloud.sync.contact.model.ContactViewModel.ContactGroup
import com.lenovo.leos.cloud.sync.contact.model.ContactViewModel.SpecEntry
import com.lenovo.leos.cloud.sync.contact.service.ContactPrepareService
import com.lenovo.leos.cloud.sync.contact.task.ContactOperaterBinTask
import com.lenovo.leos.cloud.sync.contact.task.ContactRecycleBinTask
import com.lenovo.leos.cloud.sync.contact.task.vo.RecyclableContact
import com.lenovo.leos.cloud.sync.contact.task.vo.V5RecyclableContact
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import com.lenovo.leos.cloud.v5track.V5TraceEx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Holds the application context for DAOs, settings and permission checks; no contact data is
 * cached between calls.
 */
class ContactRepository (private val appContext: Application): BaseRepository() {
    /**
     * One recycle-bin task is shared by queryRecyclableContacts and recycleContacts, so both use
     * the same task object for the life of the repository.
     */
    private val recycleBinTask: ContactRecycleBinTask = ContactRecycleBinTask(appContext)



    /**
     * Returns whichever of the last backup and last restore records started later, or null when
     * neither exists.
     */
    suspend fun querySyncTime(): TaskInfo? {
        return withContext(Dispatchers.Default) {
            val dao = TaskInfoDao(appContext)
            // module 11: contact backup, module 15: contact restore
            val backResult = dao.queryByModule(11)
            val restoreResult = dao.queryByModule(15)

            // Restore wins only when there is no backup or when the backup started strictly
            // earlier. For example, backup startTime 100 and restore 200 gives the restore; equal
            // start times keep the backup.
            if ((backResult == null && restoreResult != null) ||
                        (backResult != null && restoreResult != null && backResult.startTime < restoreResult.startTime)) {
                restoreResult
            } else {
                backResult
            }
        }
    }

    suspend fun queryLocalCount(): Int {
        return withContext(Dispatchers.Default) {
            queryLocalCountWork()
        }
    }

    /**
     * Returns -1 without any network call when no user is logged in, so callers can tell this case
     * from a real count of zero.
     */
    suspend fun queryCloudCount(): Int {
        return withContext(Dispatchers.IO) {
            if (LsfWrapper.isUserLogin(appContext)) {
                ContactUtil.doQueryCloudContactNumber()
            } else {
                -1
            }
        }
    }

    /**
     * Returns null when there is no user name or no server version has been stored (the read
     * defaults to -1). Otherwise it asks the server how many adds, updates and deletes are
     * pending.
     */
    suspend fun queryCloudModify(): SpecEntry? {
        return withContext(Dispatchers.IO) {
            val userId  = LsfWrapper.getUserName(appContext)
            if (TextUtils.isEmpty(userId)
                || SettingTools.readLong("CONTACT_LAST_SYNC_SERVER_VERSION2", -1L) < 0L){
                null
            } else {
                val isReloadCheksum = true
                // The checksums are reloaded, and the lambda reports the coroutine's cancellation
                // so the preparation step can see that the caller has gone away.
                val interfaces = ContactPrepareService.getInterfaces(isReloadCheksum) { !isActive }

                try {
                    val response = interfaces.getCloudModifySize(appContext)
                    SpecEntry(response.opAdd, response.opUpdate, response.opDelete)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    /**
     * Mirrors queryCloudModify with the same login and stored-version gate, but counts the changes
     * made on this device since the last sync.
     */
    suspend fun queryLocalModify(): SpecEntry? {
        return withContext(Dispatchers.Default) {
            val userId  = LsfWrapper.getUserName(appContext)
            if (TextUtils.isEmpty(userId)
                || SettingTools.readLong("CONTACT_LAST_SYNC_SERVER_VERSION2", -1L) < 0L){
                null
            } else {
                val isReloadCheksum = true
                val interfaces = ContactPrepareService.getInterfaces(isReloadCheksum) { !isActive }

                try {
                    val response = interfaces.getLocalModifySize(appContext)
                    SpecEntry(response.opAdd, response.opUpdate, response.opDelete)
                } catch (e: Exception){
                    null
                }
            }
        }
    }

    /**
     * Element 0 holds the local change counts and element 1 the cloud counts. If either query
     * throws, the whole result is null, so callers never get half a pair.
     */
    suspend fun queryContactModify(): Array<SpecEntry>? {
        return withContext(Dispatchers.IO) {
            val userId  = LsfWrapper.getUserName(appContext)
            if (TextUtils.isEmpty(userId)
                || SettingTools.readLong("CONTACT_LAST_SYNC_SERVER_VERSION2", -1L) < 0L){
                null
            } else {
                val isReloadCheksum = true
                val interfaces = ContactPrepareService.getInterfaces(isReloadCheksum) { !isActive }

                try {
                    val local = interfaces.getLocalModifySize(appContext)
                    val localSpec = SpecEntry(local.opAdd, local.opUpdate, local.opDelete)
                    val cloud = interfaces.getCloudModifySize(appContext)
                    val cloudSpec = SpecEntry(cloud.opAdd, cloud.opUpdate, cloud.opDelete)
                    arrayOf(localSpec, cloudSpec)
                } catch (e: Exception){
                    null
                }
            }
        }
    }

    /**
     * Unlike the other modify queries, this one has no login or stored-version gate. It runs the
     * contact check directly, and that check's result must be a BackupResult or the cast throws.
     */
    suspend fun queryLocalModifyJust(): SpecEntry {
        return withContext(Dispatchers.IO) {
            val check = CheckFactory.getContactCheckInstance()
            val result = check.check(appContext) as BackupResult
            SpecEntry(result.opAdd, result.opUpdate, result.opDelete)
        }
    }

    /**
     * Flattens the merge map from getMerContacts into the list of candidate groups that V5MainData
     * builds.
     */
    suspend fun queryMergeAbleContacts() : List<List<ContactSimpleInfo>>?{
        return withContext(Dispatchers.Default) {
            val map = getMerContacts()
            V5MainData.getMergeContactsList(map)
        }
    }

    suspend fun getMerContacts(): MutableMap<String, List<List<ContactSimpleInfo>>?>? {
        return withContext(Dispatchers.Default) {
            val mergeContactDao = MergerContactDaoFactory.getMergeContactDao(appContext)
            V5MainData.getMerContacts(mergeContactDao)
        }
    }

    /**
     * Checks cAdd first, then cDiff, then sDelete, so an id that appears in several lists is filed
     * under the first match; an id found in none gives null and is skipped by the caller.
     */
    private fun mapCidToKey(cid: Long, cAdd: List<Long>, cDiff: List<Long>, sDelete: List<Long>): String? {
        return when {
            cAdd.contains(cid) -> "cAdd"
            cDiff.contains(cid) -> "cDiff"
            sDelete.contains(cid)-> "sDelete"
            else -> null
        }
    }

    /**
     * Same precedence for server ids: sAdd, then sDiff, then cDelete.
     */
    fun mapSidToKey(sid: Long, sAdd: List<Long>, sDiff: List<Long>, cDelete: List<Long>): String? {
        return when {
            sAdd.contains(sid) -> "sAdd"
            sDiff.contains(sid) -> "sDiff"
            cDelete.contains(sid)-> "cDelete"
            else -> null
        }
    }

    /**
     * Runs on IO because fetching the checksum reply may involve the network; -1 means no reply
     * came.
     */
    suspend fun queryContactDiffCount(isReloadChecksum: Boolean = true): Int {
        return withContext(Dispatchers.IO) {
            queryContactDiffCountWork(isReloadChecksum)
        }
    }

    /**
     * Fills map with the local copies of contacts that were added locally, changed locally or
     * deleted on the server, under "cAdd", "cDiff" and "sDelete". It returns early, leaving map
     * untouched, when there is no checksum reply or the coroutine was cancelled.
     */
    suspend fun queryContactLocalDiff(map: MutableMap<String, ArrayList<RawContact>>, isReloadChecksum: Boolean = true) {
        withContext(Dispatchers.IO) {
            System.nanoTime()
            var count = 0
            val currentUser = LsfWrapper.getUserName(appContext)
            val dao: RawContactDao = BizFactory.newRawContactDao()
            val checkResult = ContactPrepareService.getInterfaces(isReloadChecksum).getSyncChecksumResponse(appContext) ?: return@withContext
            if (!isActive) {
                return@withContext
            }
            var cAdd: MutableList<Long> = ArrayList()
            var cDiff: MutableList<Long> = ArrayList()
            var sDel: MutableList<Long> = ArrayList()
            val sb = StringBuilder()

            // Locally added ids are used as they come, while changed and server-deleted ids are
            // converted to local contact ids through PrivateContactData for the current user. The
            // ids are also gathered as a comma list that limits the traversal.
            for (item in checkResult.contactCAdd) {
                if (item != null) {
                    sb.append(",").append(item.toInt())
                    cAdd.add(item.toLong())
                }
            }

            for (cid in checkResult.contactCDiff) {
                val i = PrivateContactData.getContactCid(cid.toString(), currentUser)
                sb.append(",").append(i)
                cDiff.add(i.toLong())
            }

            for (sid in checkResult.contactSDel) {
                val i = PrivateContactData.getContactCid(sid.toString(), currentUser)
                sb.append(",").append(i)
                sDel.add(i.toLong())
            }
            if (!isActive) {
                return@withContext
            }

            // An empty list means nothing differs, so no traversal runs. Otherwise the leading
            // comma is dropped, turning ",3,7" into "3,7".
            if (sb.isNotEmpty()) {
                sb.deleteCharAt(0)

                dao.fastTraverseVisibleContact({ rawContact, datas, _, _ ->
                    var cc: RawContact? = rawContact
                    ++count
                    // The key lists are searched once per traversed contact with a linear
                    // contains, so the cost grows with both the number of contacts and the size of
                    // the lists.
                    val contactKey = mapCidToKey(cc!!.cid.toLong(), cAdd, cDiff, sDel)
                    contactKey?.also {
                        // Each key's list is created the first time a contact lands under that
                        // key, so keys with no contacts never appear in map.
                        var listOut = map[it]
                        if (listOut == null){
                            listOut = ArrayList()
                            map[it] = listOut
                        }
                        // Only the first entry carries the display name. For a contact with
                        // numbers 111 and 222, the traversed RawContact gets phoneNo 111, and a
                        // second RawContact built from the data rows gets 222 with only cid,
                        // starred and sourceid set.
                        cc!!.displayName = buildContactName(datas)
                        datas?.forEach {
                            val field = Field.newInstance(it)
                            if (field != null && "PHONE" == field.mimetype) {
                                if (cc == null) cc = buildRawContactFromFields(datas, currentUser)
                                cc!!.phoneNo = field.toString()
                                listOut.add(cc!!)
                                cc = null
                            }
                        }
                        // A contact with no phone rows still yields exactly one entry, with no
                        // phoneNo.
                        if (cc != null) {
                            listOut.add(cc!!)
                        }
                    }
                    // The callback hands back the coroutine's active flag, so the traversal sees
                    // cancellation after each contact.
                    isActive
                }, sb.toString())
            }

        }
    }

    /**
     * Runs on IO because the work posts a request to the server; see queryContactCloudDiffWork for
     * what ends up in map.
     */
    suspend fun queryContactCloudDiff(map: MutableMap<String, ArrayList<RawContact>>, isReloadChecksum: Boolean = true) {
        withContext(Dispatchers.IO) {
            queryContactCloudDiffWork(isReloadChecksum, map)
        }
    }

    /**
     * Fetches the server's contact list from offset 0 and groups it by sort letter. Any non-zero
     * result code or thrown error becomes Result.Error.
     */
    suspend fun queryCloudContacts() : Result<List<ContactGroup>>{
        return withContext(Dispatchers.IO) {
            try {
                val task = ContactOperaterBinTask(appContext)
                val result: Map<String, Any?> = task.syncQueryRecyclableContacts(0, null, true)
                if (result["result"] == 0) {
                    val list = result["dataList"] as List<V5RecyclableContact>
                    // The returned list is sorted in place with the list adapter's comparator
                    // before grouping, so the groups and their members follow that order.
                    Collections.sort(list, V5ContactListItemAdapter.mComparator)
                    // A LinkedHashMap keeps the groups in the order their first letters appear in
                    // the sorted list.
                    val sortExistMap: MutableMap<Char, ArrayList<V5RecyclableContact>> = LinkedHashMap()
                    for (m in list) {
                        val firstLetter = m.sortLetters
                        var names = sortExistMap[firstLetter]

                        if (names == null) {
                            names = ArrayList()
                            sortExistMap[firstLetter] = names
                        }
                        names.add(m)
                    }

                    val items : MutableList<ContactGroup> = ArrayList()
                    sortExistMap.entries.forEach {
                        val group = ContactGroup(it.key, it.value)
                        items.add(group)
                    }
                    Result.Success(items)
                } else {
                    throw Throwable("result error " + result["result"])
                }
            } catch (t: Throwable) {
                return@withContext Result.Error(t)
            }
        }
    }

    /**
     * Builds letter groups of the device's phone contacts in the same shape as queryCloudContacts.
     * It always succeeds, and returns an empty list when the local manager has no contacts.
     */
    suspend fun queryLocalContacts(): Result.Success<List<ContactGroup>>{
        return withContext(Dispatchers.Default) {
            val localContactMeanager = LocalContactMeanagerImpl(appContext)
            localContactMeanager.initAllLocalContact()
            val contactList = localContactMeanager.mobilePhoneContactList
            val simpleContactWithRawContactIdList: MutableList<V5RecyclableContact> = ArrayList()
            if (contactList != null) {
                for (contact in contactList) {
                    val recyContact = V5RecyclableContact()
                    recyContact.displayName = contact.displayName
                    // Phone and email lists are created when missing, so later code can add to
                    // them without a null check.
                    if (recyContact.phoneList == null) {
                        recyContact.phoneList = java.util.ArrayList()
                    }
                    if (contact.phoneNum != null){
                        recyContact.phoneList.addAll(contact.phoneNum)
                    }
                    if (recyContact.emailList == null) {
                        recyContact.emailList = java.util.ArrayList()
                    }
                    if (contact.emailList != null) {
                        recyContact.emailList.addAll(contact.emailList)
                    }
                    // The sort letter comes from the first character of the name's pinyin,
                    // upper-cased. For example "bob" gives "BOB" and so 'B', while a name that
                    // trims to nothing gives '#'.
                    val pyName = Pinyin.toPinyin(contact.displayName, " ")
                    if (!TextUtils.isEmpty(pyName)) {
                        //处理特殊字符
                        var firstPy = pyName.trim { it <= ' ' }
                        if (firstPy.isEmpty()) {
                            firstPy = "#"
                        } else {
                            firstPy = firstPy.uppercase(Locale.getDefault())
                            firstPy = firstPy.substring(0, 1)
                        }
                        recyContact.sortLetters = firstPy[0]
                    } else {
                        recyContact.sortLetters = '#'
                    }
                    // Anything outside A to Z, such as a name starting with a digit ('1'), also
                    // falls into the '#' group.
                    if (recyContact.sortLetters == Char.MIN_VALUE || recyContact.sortLetters < 'A' || recyContact.sortLetters > 'Z') {
                        recyContact.sortLetters = '#'
                    }
                    recyContact.cid = contact.cid.toLong()
                    simpleContactWithRawContactIdList.add(recyContact)
                }
            }
            Collections.sort(simpleContactWithRawContactIdList, V5ContactListItemAdapter.mComparator)
            val sortExistMap: MutableMap<Char, ArrayList<V5RecyclableContact>> = LinkedHashMap()
            for (m in simpleContactWithRawContactIdList) {
                val firstLetter = m.sortLetters
                // getOrPut creates each letter's list on first use, in the sorted order of the
                // contacts.
                val names =
                    sortExistMap.getOrPut(firstLetter) { ArrayList<V5RecyclableContact>() }
                names.add(m)
            }
            val items : MutableList<ContactGroup> = ArrayList()
            sortExistMap.entries.forEach {
                val group = ContactGroup(it.key, it.value)
                items.add(group)
            }
            Result.Success(items)
        }
    }

    /**
     * Checks reachability before building the task; an unreachable server gives
     * Result.Error("network error") without a request.
     */
    suspend fun batchDeleteContacts(deleteContacts: List<V5RecyclableContact>) : Result<Bundle> {
        return withContext(Dispatchers.IO){
            try {
                if (!isServerReachable()) {
                    throw Throwable("network error")
                }

                val task = ContactOperaterBinTask(appContext)
                val result = task.syncDeleteContacts(deleteContacts)
                // A zero result code returns the task's whole Bundle. Otherwise the Bundle's
                // "error" text, or "server error" when that is absent, becomes the error message.
                if (result["result"] == 0) {
                    Result.Success(result)
                } else {
                    throw Throwable(result.getString("error") ?: "server error")
                }
            } catch (e: Throwable) {
                Result.Error(e)
            }
        }
    }

    suspend fun queryContactInfo(phones: Array<String>?): Result<Map<String, PhoneCellInfo>> {
        return withContext(Dispatchers.IO) {
            queryContactInfoWork(phones)
        }
    }

    /**
     * Returns what SyncSwitcherManager.addIds reports for storing the group.
     */
    suspend fun doIgnoredCombineGroup(unitKey: String, ids: List<Int>): Boolean {
        return withContext(Dispatchers.Default) {
            doIgnoredCombineGroupWork(unitKey, ids)
        }
    }

    /**
     * Merges each id set as one group and reports mergeAll's result. The running flag and the
     * listener are always cleared in the finally block, even when mergeAll throws.
     */
    suspend fun batchMerge(ids: ArrayList<Set<Int>>, taskListener: ProgressListener? = null): Result<Int> {
        return withContext(Dispatchers.Default) {
            val mergeContactDao = MergerContactDaoFactory.getMergeContactDao(appContext)
            try {
                // Raised before the merge starts and lowered only in the finally block, so it
                // stays set for the whole time the merge runs.
                SettingTools.saveBoolean("CONTACT_MODIFY_TASK_RUNNING", true)
                if (taskListener != null) {
                    mergeContactDao.setTaskListener(taskListener)
                }

                try {
                    val mergeRet = mergeContactDao.mergeAll(ids)
                    var count = 0
                    // Counts every id offered for merging, for the trace message. For example, ids
                    // [{1,2},{3,4,5}] give checked:5.
                    for (s in ids) {
                        count += s.size
                    }
                    V5TraceEx.traceDebug("BatchMerge", String.format("checked:%d,merge:%d", count, mergeRet), null)
                    Result.Success(mergeRet)
                } catch (e: Exception) {
                    LogUtil.e("ContactRepository", "batchMerge $e")
                    Result.Error(e)
                }
            } finally {
                mergeContactDao.setTaskListener(null)
                SettingTools.saveBoolean("CONTACT_MODIFY_TASK_RUNNING", false)
            }
        }
    }

    /**
     * Result codes 0, 100 and 110 are all treated as success and return the data list as it
     * stands.
     */
    suspend fun queryRecyclableContacts(offset: Int, keyword: String? = null) : Result<List<RecyclableContact>>{
        return withContext(Dispatchers.IO) {
            try {
                val result = recycleBinTask.syncQueryRecyclableContacts(offset, keyword)
                if (result["result"] == 0 || result["result"] == 100 || result["result"] == 110) {
                    @Suppress("UNCHECKED_CAST")
                    val dataList: List<RecyclableContact> = result["dataList"] as List<RecyclableContact>
                    Result.Success(dataList)
                } else {
                    throw Throwable("server error " + result["result"])
                }
            } catch (e: Throwable) {
                // UnknownHostException is an IOException, so it must be tested before IOException
                // to get code 6 rather than 699. Any other throwable, including the "server error"
                // thrown above, maps to 2.
                val errCode = when(e) {
                    is STAuthorizationException -> 4
                    is UserCancelException -> 1
                    is UnknownHostException -> 6
                    is IOException -> 699
                    else -> 2
                }

                Result.Error(e, null, errCode)
            }
        }
    }

    /**
     * Returns the task's result Bundle when the server is reachable. Otherwise it builds a result
     * of 699, the same code queryRecyclableContacts gives for an IOException, and calls the
     * listener's onFinish itself, since no task runs in that case.
     */
    suspend fun recycleContacts(
        selectedContacts: List<RecyclableContact>,
        isDelete: Boolean,
        listener: com.lenovo.leos.cloud.lcp.common.ProgressListener? = null
    ): Bundle {
        return withContext(Dispatchers.IO) {
            if(isServerReachable())
                return@withContext recycleBinTask.syncRecycleContacts(isDelete, selectedContacts, listener)
            else {
                val resBundle = Bundle()
                resBundle.putInt("result", 699) //target is network error
                listener?.onFinish(resBundle)
                return@withContext resBundle
            }
        }
    }

    /**
     * Loads the field rows of the chosen contacts, which mergeContact later takes as fullFields.
     */
    suspend fun queryContactFields(ids: List<Int>): List<Field> {
        return withContext(Dispatchers.Default) {
            val mergeContactDao = MergerContactDaoFactory.getMergeContactDao(appContext)
            mergeContactDao.getSelectContactByIds(ids)
        }
    }

    /**
     * Merges one group with the fields the user kept. The running flag is cleared in the finally
     * block, and any exception reaches the caller after that.
     */
    suspend fun mergeContact(fullFields: List<Field>, selectedFields: List<Field>) {
        withContext(Dispatchers.IO) {
            try {
                SettingTools.saveBoolean("CONTACT_MODIFY_TASK_RUNNING", true)
                val mergeContactDao = MergerContactDaoFactory.getMergeContactDao(appContext)
                mergeContactDao.mergeOneGroup(fullFields, selectedFields)
            } finally {
                SettingTools.saveBoolean("CONTACT_MODIFY_TASK_RUNNING", false)
            }
        }
    }

    /**
     * Loads the contacts whose ids appear in the comma list. queryIds is cleared first and then
     * holds the ids actually found, which lets the caller spot contacts that no longer exist.
     */
    private fun queryContacts(queryIds: MutableList<Int>, ids: String, job: CoroutineScope): List<ContactSimpleInfo> {
        val list: MutableList<ContactSimpleInfo> = java.util.ArrayList<ContactSimpleInfo>()
        queryIds.clear()
        val dao: RawContactDao = BizFactory.newRawContactDao()

        dao.fastTraverseVisibleContact({ rawContact, datas ,_ ,_ ->
            val contactSimpleInfo = ContactSimpleInfo()
            queryIds.add(rawContact.cid.toInt())
            contactSimpleInfo.rawContactId = rawContact.cid
            contactSimpleInfo.name = rawContact.displayName
            // When the stored display name is empty, the name is derived from the data rows in
            // buildContactName's order of precedence.
            if (TextUtils.isEmpty(contactSimpleInfo.name)) {
                contactSimpleInfo.name = buildContactName(datas)
            }

            datas?.forEach {
                val field = Field.newInstance(it)
                if (field != null && "PHONE" == field.mimetype) {
                    // Phone numbers are joined with commas in row order, so numbers 111 and 222
                    // give "111,222"; unitKey splits them again on the comma.
                    if (TextUtils.isEmpty(contactSimpleInfo.allPhoneNumber)) {
                        contactSimpleInfo.allPhoneNumber = field.toString()
                    } else {
                        contactSimpleInfo.allPhoneNumber = contactSimpleInfo.allPhoneNumber + "," + field
                    }
                }
            }
            list.add(contactSimpleInfo)
            // Hands the given scope's active flag back to the traversal after each contact.
            job.isActive
        }, ids)

        return list
    }

    /**
     * Reads the user's ignored merge groups and checks each stored group against the current
     * contacts. A stored entry is rewritten or dropped when it no longer matches, and every group
     * with more than one contact found is returned.
     */
    suspend fun queryIgnoredMergeContacts(): java.util.ArrayList<List<ContactSimpleInfo>> {
        return withContext(Dispatchers.Default) {
            val userId = LSFUtil.getUserName()

            val maps =
                SyncSwitcherManager.readIds(
                    userId,
                    "IGNORED_MERGE_CONTACTS"
                )
            val contacts: java.util.ArrayList<List<ContactSimpleInfo>> = java.util.ArrayList()
            if (maps != null) {
                val sb = StringBuilder()
                val queryIds: MutableList<Int> = java.util.ArrayList<Int>()
                for (key in maps.keys) {
                    // Cancellation stops the scan between groups; groups already checked are still
                    // returned.
                    if (!isActive) {
                        break
                    }
                    sb.setLength(0)
                    val ids: List<Int>? = maps[key]
                    if (ids == null || ids.isEmpty()) {
                        LogUtil.d("ContactRepository", "key $key with null group" )
                        continue
                    }
                    for (id in ids) {
                        sb.append(",").append(id)
                    }
                    if (sb.isNotEmpty()) sb.deleteCharAt(0)
                    // Passing this@withContext lets the traversal see cancellation of this
                    // coroutine.
                    val contactList = queryContacts(queryIds, sb.toString(), this@withContext)
                    val unitKey = unitKey(contactList)
                    // The stored entry is kept only if the recomputed key still equals the stored
                    // key, more than one contact was found, and the found ids are exactly the
                    // stored ones. For example, key "A_Tom" stored with [1,2,3] when contact 3 is
                    // gone leaves queryIds [1,2], so the old entry is removed.
                    if (unitKey.isNullOrEmpty() || unitKey != key || queryIds.size <= 1 || ids.size != queryIds.size || !queryIds.containsAll(ids)){
                        SyncSwitcherManager.removeIds(userId, "IGNORED_MERGE_CONTACTS",
                            key, JSONArray(ids).toString() )
                        // In that case, when [1,2] still share the name and so still give "A_Tom",
                        // the entry is stored again with the ids actually found.
                        if (queryIds.size > 1 && !unitKey.isNullOrEmpty() && unitKey == key) {
                            SyncSwitcherManager.addIds(userId, "IGNORED_MERGE_CONTACTS",
                                key, JSONArray(queryIds).toString())
                        }
                    }
                    // The group is returned whenever more than one contact was found, whether or
                    // not its stored entry was kept.
                    if (contactList.size > 1) {
                        contacts.add(contactList)
                    }
                }
            }
            contacts
        }
    }

    suspend fun removeIgnoredMerge(contacts: List<ContactSimpleInfo>) {
        withContext(Dispatchers.Default) {
            removeIgnoredMergeWork(contacts)
        }
    }

    suspend fun queryIccContacts(): List<IccContact> {
        return withContext(Dispatchers.Default) {
            val iccService: IccContactsService = IccContactsServiceImpl(appContext)
            iccService.queryAllIccContacts()
        }
    }

    suspend fun canReadContact(): Boolean {
        return withContext(Dispatchers.Default) {
            PermissionHelper.isContactCanRead(appContext)
        }
    }

    suspend fun canWriteContact(): Boolean {
        return withContext(Dispatchers.Default) {
            PermissionHelper.isContactCanWrite(appContext)
        }
    }

    suspend fun canReadAndWriteContact(): Boolean {
        return withContext(Dispatchers.Default) {
            PermissionHelper.isContactCanReadAndWrite(appContext)
        }
    }

    /**
     * Walks every visible contact with no id filter and returns one entry per phone number, as
     * packContact builds them.
     */
    suspend fun queryAllLocalContacts(): ArrayList<RawContact> {
        return withContext(Dispatchers.Default) {
            val currentUser = LsfWrapper.getUserName(appContext)
            val dao: RawContactDao = BizFactory.newRawContactDao()
            val datas = java.util.ArrayList<RawContact>()
            dao.fastTraverseVisibleContact({ rawContact, list, _, _ ->
                packContact(rawContact, list, datas, currentUser)
                // Hands the coroutine's active flag back to the traversal after each contact.
                isActive
            })
            datas
        }
    }

    /**
     * contact0 must not be null, since it is dereferenced at once. The first phone reuses it and
     * it carries the derived display name; a contact with no phones is added once without a
     * number.
     */
    private fun packContact(contact0: RawContact?, datas: List<Data>?, contactArrayList:
    ArrayList<RawContact>, currentUser: String?) {
        var contact: RawContact? = contact0!!
        contact!!.displayName = buildContactName(datas)
        datas?.forEach {
            val field = Field.newInstance(it)
            if (field != null && "PHONE" == field.mimetype) {
                // each phone number becomes its own entry; later ones get a fresh contact
                if (contact == null) contact = buildRawContactFromFields(datas, currentUser)
                contact!!.phoneNo = field.toString()
                contactArrayList.add(contact!!)
                contact = null
            }
        }
        if (contact != null) {
            contactArrayList.add(contact!!)
        }
    }

    /**
     * -1 when contacts cannot be read, so callers tell a denied permission from an empty book.
     */
    private fun queryLocalCountWork(): Int {
        if (!PermissionHelper.isContactCanRead(appContext)) return -1
        return V5ContactsMeta.local.fetchCount()
    }

    /**
     * Number of contacts a sync would touch on both sides (adds, changes and deletes, local and
     * cloud); -1 when no checksum reply came.
     */
    private fun queryContactDiffCountWork(isReloadChecksum: Boolean): Int {
        val checkResult = ContactPrepareService.getInterfaces(isReloadChecksum).getSyncChecksumResponse(appContext)
            ?: return -1
        // Counts list entries only, so an id that appears in more than one list is counted once
        // per list.
        return checkResult.contactCAdd.size + checkResult.contactCDiff.size + checkResult.contactCDel.size +
                checkResult.contactSAdd.size + checkResult.contactSDiff.size + checkResult.contactSDel.size
    }

    /**
     * Fetches the cloud copies of the contacts deleted locally and added or changed on the server,
     * in one request, and files them under "cDelete", "sAdd" and "sDiff", one entry per number.
     */
    private fun CoroutineScope.queryContactCloudDiffWork(isReloadChecksum: Boolean, map: MutableMap<String, ArrayList<RawContact>>) {
        // Cancellation is checked before the request, after the reply arrives, and before each
        // returned contact, leaving map with whatever had been filed up to that point.
        val checkResult = ContactPrepareService.getInterfaces(isReloadChecksum).getSyncChecksumResponse(appContext) ?: return
        if (!isActive) return
        val cDel: List<Long> = checkResult.contactCDel
        val sAdd: List<Long> = checkResult.contactSAdd
        val sDiff: List<Long> = checkResult.contactSDiff
        try {
            // Ids deleted locally, added on the server and changed on the server go into one
            // request; with none at all, no request is sent.
            val sids = JSONArray()
            for (id in cDel) sids.put(id)
            for (id in sAdd) sids.put(id)
            for (id in sDiff) sids.put(id)
            if (sids.length() == 0) return
            val request = ContactRestoreRequest(LSFUtil.getDeviceId())
            request.addContactArray(sids)
            val url = ContactUtil.getURIRoller("v5/contactrevert.action")
            val text = BizHttpUtil.postForText(true, url, request.toString())
            val r = JSONObject(text)
            if (!isActive) return
            // A non-zero result code is logged with the reply text, and nothing is added to map.
            if (r.optInt("result") != 0) {
                LogUtil.i(text)
                return
            }
            val array = r.optJSONArray("ct") ?: return
            for (j in 0 until array.length()) {
                if (!isActive) return
                val contact = RecyclableContact(array.optJSONObject(j))
                // Returned contacts whose server id is in none of the three lists are skipped;
                // sAdd has precedence over sDiff, and sDiff over cDelete.
                val key = mapSidToKey(contact.sid, sAdd, sDiff, cDel) ?: continue
                val list = map.getOrPut(key) { ArrayList() }
                var raw: RawContact? = RawContact()
                raw!!.displayName = buildContactName(contact)
                val fields = contact.fields
                if (fields != null) {
                    for (k in 0 until fields.length()) {
                        val phoneField = Field.newInstance(fields.optJSONObject(k))
                        if (phoneField != null && "PHONE" == phoneField.mimetype) {
                            // As on the local path, the first phone entry carries the display
                            // name, while each later one is a bare RawContact with only phoneNo
                            // set.
                            if (raw == null) raw = RawContact()
                            raw.phoneNo = phoneField.toString()
                            list.add(raw)
                            raw = null
                        }
                    }
                }
                if (raw != null) list.add(raw)
            }
        } catch (e: Exception) {
            LogUtil.e("ContactRepository", "queryContactCloudDiff $e")
        }
    }

    /**
     * Cell info (province, city, carrier) of each number, keyed by the number as passed.
     */
    private fun queryContactInfoWork(phones: Array<String>?): Result<Map<String, PhoneCellInfo>> {
        // A null or empty array returns an error without calling the server.
        if (phones.isNullOrEmpty()) return Result.Error(Throwable("no phone number"))
        return try {
            val text = com.lenovo.leos.cloud.sync.contact.util.ContactUtil.syncQueryPhoneCell(*phones)
            // A null reply is parsed as an empty object, giving a successful but empty map.
            val json = JSONObject(text ?: "{}")
            val infos = HashMap<String, PhoneCellInfo>()
            for (phone in json.keys()) {
                // Numbers whose info fails to parse are left out rather than failing the whole
                // call.
                PhoneCellInfo.parseJson(json.optString(phone))?.let { infos[phone] = it }
            }
            Result.Success(infos)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    /**
     * Stores the group under its unit key in the user's ignored merge groups.
     */
    private fun doIgnoredCombineGroupWork(unitKey: String, ids: List<Int>): Boolean {
        val userId = LSFUtil.getUserName()
        return SyncSwitcherManager.addIds(userId, "IGNORED_MERGE_CONTACTS", unitKey, JSONArray(ids).toString())
    }

    /**
     * Drops the group of these contacts from the user's ignored merge groups, so it is offered for
     * merging again.
     */
    private fun removeIgnoredMergeWork(contacts: List<ContactSimpleInfo>) {
        // Gives up when the contacts share no name or number, since no key can then be found.
        val key = unitKey(contacts) ?: return
        val userId = LSFUtil.getUserName()
        // The stored text must match exactly, so the stored ids are used when the key is found.
        val ids: List<Int> = SyncSwitcherManager.readIds(userId, "IGNORED_MERGE_CONTACTS")?.get(key)
            ?: contacts.map { it.rawContactId }
        SyncSwitcherManager.removeIds(userId, "IGNORED_MERGE_CONTACTS", key, JSONArray(ids).toString())
    }

    companion object {
        /**
         * Finds a name or phone number that every contact in the list shares and turns it into the
         * group's key. For example, two contacts both named "Tom" give "A_Tom"; named "Tom" and
         * "Tommy" but both holding 111, they give "B_" plus the number as
         * MergeContactUtil.buildPhoneNumber returns it.
         */
        fun unitKey(array: List<ContactSimpleInfo>?): String? {
            if (array == null || array.isEmpty()) {
                return null
            }

            val unit = mutableListOf<MutableMap<String, Int>>()
            array.forEach {
                val displayName = it.name
                val phone = it.allPhoneNumber
                collectUnitKeyInfo(displayName, phone, unit)
            }

            return calcUnitKey(unit, array.size)
        }

        /**
         * Slot 0 counts names and slot 1 counts numbers. An empty name map is put at slot 0 first,
         * so the number counts always sit at slot 1 even when earlier contacts had no name.
         */
        fun collectUnitKeyInfo(displayname: String, phoneAll: String, unit: MutableList<MutableMap<String, Int>>?) {
            if (unit == null) return

            if (!TextUtils.isEmpty(displayname)) {
                if (unit.size < 1) unit.add(0, HashMap()) // A

                val tmpUnit: MutableMap<String, Int> = unit[0]
                if (tmpUnit[displayname] == null) tmpUnit[displayname] = 1
                else tmpUnit[displayname] = tmpUnit[displayname]!! + 1
            }

            if (!TextUtils.isEmpty(phoneAll)) {
                // Every occurrence counts, so a number listed twice in one contact's "111,111"
                // adds 2 to its tally on its own.
                val phoneArray = phoneAll.split(",").toTypedArray()
                if (unit.size < 2) {
                    if (unit.size < 1) unit.add(0, HashMap()) // A
                    unit.add(HashMap())
                }
                val tmpUnit: MutableMap<String, Int> = unit[1]
                for (obj in phoneArray) {
                    val phone = MergeContactUtil.buildPhoneNumber(obj)
                    if (tmpUnit[phone] == null) tmpUnit[phone] = 1
                    else tmpUnit[phone] = tmpUnit[phone]!! + 1
                }
            }
        }

        /**
         * Names are checked before numbers, so a shared name beats a shared number. Among several
         * entries that reach the count, the HashMap's iteration order decides which one is
         * returned.
         */
        fun calcUnitKey(unit: List<Map<String, Int>>?, check: Int): String? {
            if (unit == null) return null
            for (i in unit.indices) {
                val m = unit[i]
                val isBase = i == 0
                for (key in m.keys) {
                    val value = m[key] ?: continue
                    // check is the number of contacts, so only an entry present in all of them,
                    // assuming one occurrence each, gives a key.
                    if (value == check) {
                        return (if (isBase) "A_" else "B_") + key
                    }
                }
            }
            return null
        }

        /**
         * fields must hold at least one row, because the first row supplies the contact id and
         * starred flag. sourceid stays null when there is no current user.
         */
        fun buildRawContactFromFields(fields: List<Data>, currentUser: String?): RawContact {
            val rawContact = RawContact()
            rawContact.cid = fields[0].rawContactId
            rawContact.starred = fields[0].stared
            rawContact.sourceid = currentUser?.let {
                PrivateContactData.getContactSid(
                    rawContact.cid,
                    it
                )
            }
            return rawContact
        }

        /**
         * Returns the first row of the given mimetype. NAME rows are parsed from their JSON value
         * into a display name, and other types use the field's text; the result is null when
         * nothing matches.
         */
        fun getStringByMimeType(dataList: List<Data>?, mimetype: String): String? {
            if (dataList == null || TextUtils.isEmpty(mimetype)) return null
            var field: Field
            for (data in dataList) {
                field = Field.newInstance(data) ?: continue
                if (mimetype == field.mimetype) {
                    return if ("NAME" == field.mimetype) {
                        com.lenovo.leos.cloud.sync.contact.util.ContactUtil.parseContactDisplayName(field.value as JSONObject)
                    } else {
                        field.toString()
                    }
                }
            }
            return null
        }

        /**
         * Falls back through the contact's fields when no display name is set. The first NAME that
         * is not blank is returned at once; otherwise the lowest-level type found wins, from
         * NICKNAME at 1 up to EVENT at 9.
         */
        fun buildContactName(contact: RecyclableContact): String? {
            if (!TextUtils.isEmpty(contact.displayName)) {
                return contact.displayName
            }

            var name: String? = null
            var nameMimetypeLevel = Int.MAX_VALUE

            if (contact.fields != null && contact.fields.length() > 0) {
                val n = contact.fields.length()
                var i = 0
                while (i < n) {
                    val field = Field.newInstance(contact.fields.optJSONObject(i))
                    if (field != null) {
                        if ("NAME" == field.mimetype) {
                            val nm = com.lenovo.leos.cloud.sync.contact.util.ContactUtil.parseContactDisplayName(field.value as JSONObject)
                            // A NAME made only of spaces is passed over, and the scan goes on to
                            // the other fields.
                            if (!TextUtils.isEmpty(nm) && !nm.trim { it <= ' ' }.isEmpty()) {
                                return nm
                            }
                        } else if ("NICKNAME" == field.mimetype) { // 昵称
                            // The strict comparison keeps the first field of each level. For
                            // example, fields [EMAIL "a@b", PHONE "111"] first take the email at
                            // level 3, then replace it with "111" at level 2.
                            if (nameMimetypeLevel > 1 && !TextUtils.isEmpty(field.toString())) {
                                name = field.toString()
                                nameMimetypeLevel = 1
                            }
                        } else if ("PHONE" == field.mimetype) { // 手机
                            if (nameMimetypeLevel > 2 && !TextUtils.isEmpty(field.toString())) {
                                name = field.toString()
                                nameMimetypeLevel = 2
                            }
                        } else if ("EMAIL" == field.mimetype) { // 电子邮件
                            if (nameMimetypeLevel > 3 && !TextUtils.isEmpty(field.toString())) {
                                name = field.toString()
                                nameMimetypeLevel = 3
                            }
                        } else if ("IM" == field.mimetype) { // 即时通讯
                            if (nameMimetypeLevel > 4 && !TextUtils.isEmpty(field.toString())) {
                                name = field.toString()
                                nameMimetypeLevel = 4
                            }
                        } else if ("NOTES" == field.mimetype) { // 备注
                            if (nameMimetypeLevel > 5 && !TextUtils.isEmpty(field.toString())) {
                                name = field.toString()
                                nameMimetypeLevel = 5
                            }
                        } else if ("ADDRESS" == field.mimetype) {
                            if (nameMimetypeLevel > 6 && !TextUtils.isEmpty(field.toString())) {
                                name = field.toString()
                                nameMimetypeLevel = 6
                            }
                        } else if ("ORGANIZATION" == field.mimetype) {
                            if (nameMimetypeLevel > 7 && !TextUtils.isEmpty(field.toString())) {
                                name = field.toString()
                                nameMimetypeLevel = 7
                            }
                        } else if ("WEBSITES" == field.mimetype) {
                            if (nameMimetypeLevel > 8 && !TextUtils.isEmpty(field.toString())) {
                                name = field.toString()
                                nameMimetypeLevel = 8
                            }
                        } else if ("EVENT" == field.mimetype) {
                            if (nameMimetypeLevel > 9 && !TextUtils.isEmpty(field.toString())) {
                                name = field.toString()
                                nameMimetypeLevel = 9
                            }
                        }
                    }
                    ++i
                }
            }
            // null when the contact has no usable field at all.
            return name
        }

        /**
         * Uses the same order of precedence as the RecyclableContact version, but looks up one
         * type at a time and returns "" instead of null. A NAME made only of spaces is returned
         * here, since only empty text falls through.
         */
        fun buildContactName(datas: List<Data>?): String {
            var displayName: String? = getStringByMimeType(datas, "NAME")
            if (!TextUtils.isEmpty(displayName)) {
                return displayName!!
            }
            displayName = getStringByMimeType(datas, "NICKNAME")
            if (!TextUtils.isEmpty(displayName)) {
                return displayName!!
            }
            displayName = getStringByMimeType(datas, "PHONE")
            if (!TextUtils.isEmpty(displayName)) {
                return displayName!!
            }
            displayName = getStringByMimeType(datas, "EMAIL")
            if (!TextUtils.isEmpty(displayName)) {
                return displayName!!
            }
            displayName = getStringByMimeType(datas, "IM")
            if (!TextUtils.isEmpty(displayName)) {
                return displayName!!
            }
            displayName = getStringByMimeType(datas, "NOTES")
            if (!TextUtils.isEmpty(displayName)) {
                return displayName!!
            }
            displayName = getStringByMimeType(datas, "ADDRESS")
            if (!TextUtils.isEmpty(displayName)) {
                return displayName!!
            }
            displayName = getStringByMimeType(datas, "ORGANIZATION")
            if (!TextUtils.isEmpty(displayName)) {
                return displayName!!
            }
            displayName = getStringByMimeType(datas, "WEBSITES")
            if (!TextUtils.isEmpty(displayName)) {
                return displayName!!
            }
            displayName = getStringByMimeType(datas, "EVENT")
            return if (TextUtils.isEmpty(displayName)) {
                ""
            } else {
                displayName!!
            }
        }
    }
}
