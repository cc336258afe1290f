/*
 * V5MainData gathers data for the main screen. It periodically refreshes four remote option
 * configs and builds the list of contacts that could be merged, filtered by a per-user ignore
 * list. It also checks whether SIM contacts need importing and counts local contacts, cloud
 * contacts and cloud apps. Background work is queued on the shared handDeputy or on a new thread.
 * Results come back through callbacks, some posted to the main thread and some called on the
 * worker thread. Lambda overloads adapt to the IAsyncResult overloads, and the contact fetchers
 * also store their counts in the two StatisticInfo fields.
 */
package com.lenovo.leos.cloud.sync.UIv5

import android.content.Context
import android.text.TextUtils
import com.lenovo.base.lib.TheApp
import com.lenovo.base.lib.util.HandlerDeputy
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.inter.InterOptConfig
import com.lenovo.leos.cloud.sync.UIv5.inter.V52AccountConfig
import com.lenovo.leos.cloud.sync.UIv5.inter.V6AdConfig
import com.lenovo.leos.cloud.sync.UIv5.inter.V6PlayTimeConfig
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.MergeContactData
import com.lenovo.leos.cloud.sync.UIv5.util.AsyncLFun
import com.lenovo.leos.cloud.sync.UIv5.util.IAsyncResult
import com.lenovo.leos.cloud.sync.UIv5.util.V5Misc
import com.lenovo.leos.cloud.sync.combine.service.MergeContactDao
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo
import com.lenovo.leos.cloud.sync.combine.util.MergerContactDaoFactory
import com.lenovo.leos.cloud.sync.common.StatisticInfo
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.contact.icc.task.IccContactCheckTask
import com.lenovo.leos.cloud.sync.contact.model.ContactRepository
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import org.json.JSONArray
import org.json.JSONException

object V5MainData {

    /**
     * Created lazily on first use, then shared by every queued task in this object.
     */
    val handDeputy: HandlerDeputy by lazy {
        HandlerDeputy("V5MainData")
    }

    /**
     * Resolved on each access through getInstance rather than kept in a field.
     */
    val dataSource: StatisticsInfoDataSource
        get() = StatisticsInfoDataSource.getInstance(TheApp.getApp())

    /**
     * Holds the last cloud contact count. Only the two cloud count fetchers update it, and only
     * after a successful query by a logged-in user.
     */
    var cloudContactCount: StatisticInfo = StatisticInfo("cloud_contact_count")

    /**
     * Holds the last local contact count, written by both local count fetchers.
     */
    var localContactCount: StatisticInfo = StatisticInfo("local_contact_count")

    /**
     * Each call schedules another call 30 minutes later, so one call starts an endless refresh
     * chain, and every further call starts another chain.
     */
    fun fetchOptCfg() {
        // When offline, nothing is fetched this round, but the reschedule below still runs, so the
        // fetch is tried again next period.
        if (BackgroundDataTools.canConnectInternet()) {
            handDeputy.handle { InterOptConfig.fetch() }
            handDeputy.handle { V52AccountConfig.fetch() }
            handDeputy.handle { V6AdConfig.fetch() }
            handDeputy.handle { V6PlayTimeConfig.fetch() }
        }

        // Re-fetch the configs every 30 minutes
        handDeputy.handleDelayed( {fetchOptCfg()},1L * 30 * 60 * 1000 )
    }

    private fun unitKey(data: List<ContactSimpleInfo>): String? {
        return ContactRepository.unitKey(data)
    }

    /**
     * Runs the DAO query on the caller's thread. It returns the combined auto and manual list only
     * when at least one of them is non-empty, and otherwise returns null.
     */
    fun hasMergeContacts(context: Context): List<List<ContactSimpleInfo>>? {
        val dao = MergerContactDaoFactory.getMergeContactDao(context)
        val data: MutableMap<String, List<List<ContactSimpleInfo>>?>? = getMerContacts(dao)
        if (hasMergeContacts(data)) {
            return getMergeContactsList(data)
        }
        return null
    }

    /**
     * Filters the manual list against the user's ignore map and removes duplicate units from it.
     * It also prunes ignore entries that no longer match a unit. On any exception it logs and
     * returns null, which callers treat as no merge contacts.
     */
    fun getMerContacts(mergeContactDao: MergeContactDao?): MutableMap<String, List<List<ContactSimpleInfo>>?>? {
        try {
            val data = mergeContactDao?.getAllMergeContactsBySimple()
            if (data != null) {
                val mergeList = data["manual_merge_list"]
                // The ignore map links a unit key to the raw contact ids the user chose to ignore
                // for that unit.
                val filterOutList = SyncSwitcherManager.readIds(LSFUtil.getUserName(), "IGNORED_MERGE_CONTACTS")
                val mergeUnits = ArrayList<String>()
                if (mergeList != null) {
                    val realMergeList = ArrayList<List<ContactSimpleInfo>>()
                    // This list is reused for every unit and filled only when the ignore map is
                    // non-empty.
                    val realMergeUnit = ArrayList<Int>()
                    for (unit in mergeList) {
                        val k = unitKey(unit)
                        if (k != null) {
                            mergeUnits.add(k)
                            var add: Boolean  = true
                            if (!filterOutList.isNullOrEmpty()) {
                                realMergeUnit.clear()
                                for (c in unit) {
                                    realMergeUnit.add(c.rawContactId)
                                }
                                for (f in filterOutList.keys) {
                                    if (!TextUtils.isEmpty(f) && f == k) {
                                        val i = filterOutList[f]
                                        if (i != null) {
                                            // A unit is dropped when its ignored ids cover all of
                                            // its ids. For example, ignored [1,2,3] against unit
                                            // [1,2] drops the unit. Unit [1,2,3,4] covers the
                                            // ignored ids instead, so the stored entry is removed
                                            // and the unit is kept as a new merge candidate.
                                            if (TextUtils.equals(f, k) && i.containsAll(realMergeUnit)) {
                                                add = false
                                                break
                                            } else if (realMergeUnit.containsAll(i)) {
                                                SyncSwitcherManager.removeIds(LSFUtil.getUserName(), "IGNORED_MERGE_CONTACTS", f, JSONArray(i).toString())
                                            }
                                        }
                                    }
                                }
                            }
                            if (add) {
                                // A unit is a duplicate when an already kept unit has the same
                                // size and contains all of its contacts. So [A,B] and [B,A] count
                                // as the same unit, and only the first copy is kept.
                                var same: Boolean? = false
                                for (x in realMergeList) {
                                    if (x.size == unit.size && x.isNotEmpty()) {
                                        same = x.containsAll(unit)
                                        if (same == true) {
                                            break
                                        }
                                    }
                                }
                                if (same != true) {
                                    realMergeList.add(unit)
                                }
                            }
                        }
                    }

                    // Only the manual list is replaced. The auto list is returned from the DAO
                    // unchanged.
                    data["manual_merge_list"] = realMergeList
                }

                // Removes ignore entries whose key matches no current manual unit. Keys come only
                // from the manual list, so nothing is pruned when that list is missing or yields
                // no keys.
                if (mergeUnits.isNotEmpty() && !filterOutList.isNullOrEmpty()) {
                    for (f in filterOutList.keys) {
                        if (mergeUnits.contains(f) != true) {
                            SyncSwitcherManager.removeIds(LSFUtil.getUserName(), "IGNORED_MERGE_CONTACTS", f, JSONArray(filterOutList[f]).toString())
                        }
                    }
                }

                return data
            }
        } catch (e: Exception) {
            LogUtil.e("merge contact dao cursur not initial")
        }

        return null
    }

    /**
     * Gets the DAO on the calling thread, runs the query on handDeputy and delivers the flag and
     * the list on the main thread.
     */
    fun hasMergeContacts(checkMergeResult: MergeContactData.CheckMergeResult) {
        val dao = MergerContactDaoFactory.getMergeContactDao(TheApp.getApp())
        handDeputy.handle {
            val data = getMerContacts(dao)
            val result = hasMergeContacts(data)
            val mergeList = getMergeContactsList(data)
            TheApp.runOnMainThread {
                checkMergeResult.onResult(result, mergeList)
            }
        }
    }

    /**
     * Puts auto units first, then manual ones. When the auto list is absent, the manual list from
     * the map is returned directly, and it may be null.
     */
    fun getMergeContactsList(data: MutableMap<String, List<List<ContactSimpleInfo>>?>?): List<List<ContactSimpleInfo>>? {
        if (data == null || data.size == 0) return null
        val autoMergeList = data.get("auto_merge_list")
        val manualMergeList = data.get("manual_merge_list")
        if (autoMergeList == null) {
            return manualMergeList
        }
        val mergeContactsList: MutableList<List<ContactSimpleInfo>> = ArrayList()
        mergeContactsList.addAll(autoMergeList)
        if (manualMergeList != null) {
            mergeContactsList.addAll(manualMergeList)
        }
        return mergeContactsList
    }

    /**
     * True when either the auto list or the manual list has at least one unit.
     */
    private fun hasMergeContacts(data: MutableMap<String, List<List<ContactSimpleInfo>>?>?): Boolean {
        var hasMergeContacts: Boolean
        if (data == null || data.size == 0)
            hasMergeContacts = false
        else {
            val autoMergeList = data.get("auto_merge_list")
            val manualMergeList = data.get("manual_merge_list")
            hasMergeContacts = ((autoMergeList != null) && (autoMergeList.size > 0)) || ((manualMergeList != null) && (manualMergeList.size > 0))
        }
        return hasMergeContacts
    }

    /**
     * When the auto-import flag is already set, nothing runs and asyncResult is never called.
     * Otherwise any failure of the check reports false on the main thread.
     */
    fun needImportSim(asyncResult: IAsyncResult<Boolean>?) {
        if (!SettingTools.readBoolean("CONTACT_SIM_HAS_AUTO_IMPORT_FLAG", false)) {
            ThreadUtil.runOnNewThread(Runnable {
                var result = false
                val task = IccContactCheckTask(TheApp.getApp())
                try {
                    result = task.checkSimContactNeedImport()
                } catch (e: JSONException) {
                    LogUtil.e(e)
                } catch (e: UserCancelException) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    LogUtil.e(e)
                }

                LogUtil.devDebug("dev_tag"," checkimportsim " + result)
                TheApp.runOnMainThread {
                    asyncResult?.onResult(result)
                }
            })
        }
    }

    /**
     * Passes the lambda to V5Misc.callIAsyncFun together with an adapter that calls the
     * IAsyncResult overload.
     */
    fun needImportSim(asyncResult: (Boolean) -> Unit) {
        V5Misc.callIAsyncFun( object: Function1<IAsyncResult<Boolean>?, Unit> {
            override fun invoke(result: IAsyncResult<Boolean>?) {
                needImportSim(result)
            }
        }
        , asyncResult)
    }

    fun fetchCloudContactsCount(asyncResult: (Int) -> Unit) {
        V5Misc.callIAsyncFun( object: Function1<IAsyncResult<Int>, Unit> {
            override fun invoke(result: IAsyncResult<Int>) {
                fetchCloudContactsCount(result)
            }
        }
        , asyncResult)
    }

    /**
     * Reports -1 when the user is not logged in or the query throws. The finally block makes sure
     * the callback runs even on failure, but the exception is still thrown on handDeputy's thread
     * afterwards. The callback itself runs on that thread, not the main thread.
     */
    fun fetchCloudContactsCount(asyncResult: IAsyncResult<Int>) {
        handDeputy.handle({
            var count = -1
            try {
                if (LsfWrapper.isUserLogin()) {
                    count = ContactUtil.doQueryCloudContactNumber()
                    cloudContactCount.count = count
                }
            } finally {
                asyncResult.onResult(count)
            }
        })
    }

    /**
     * Asks AsyncLFun for a result with a 3000 ms timeout and passes -1 as the first go4Result
     * argument, the same value the fetchers use when no count is available.
     */
    fun getCloudContactsCount(asyncResult: (i: Int) -> Unit) {
        AsyncLFun( object: Function1<(Int) -> Unit, Unit> {
            override fun invoke(fetcher: (Int) -> Unit) {
                fetchCloudContactsCount(fetcher)
            }
        })
                .timeOut(3000L)
                .go4Result(-1,asyncResult)
    }

    /**
     * Blocks the caller. A failure yields 0 here, whereas the asynchronous variant reports -1.
     */
    fun syncFetchLocalContactsCount(): Int {
        var count = 0
        try {
            count = com.lenovo.leos.cloud.sync.contact.util.ContactUtil.localContactNum(TheApp.getApp())
            localContactCount.count = count
        } catch (e: Exception) {
            e.printStackTrace()
            count = 0
        }
        return count
    }

    /**
     * Works like the cloud fetcher but needs no login. It reports -1 on failure and rethrows after
     * the callback has run.
     */
    fun fetchLocalContactsCount(asyncResult: IAsyncResult<Int>) {
        handDeputy.handle({
            var count = -1
            try {
                count = com.lenovo.leos.cloud.sync.contact.util.ContactUtil.localContactNum(TheApp.getApp())
                localContactCount.count = count
            } finally {
                asyncResult.onResult(count)
            }
        })
    }

    fun fetchLocalContactsCount(asyncResult: (i: Int) -> Unit) {
        V5Misc.callIAsyncFun( object: Function1<IAsyncResult<Int>, Unit> {
            override fun invoke(result: IAsyncResult<Int>) {
                fetchLocalContactsCount(result)
            }
        }
        , asyncResult)
    }

    /**
     * Answers 0 at once on the calling thread, without any query.
     */
    fun fetchCloudAppsCount(asyncResult: IAsyncResult<Int>) {
        asyncResult.onResult(0)
    }

    fun fetchCloudAppsCount(asyncResult: (i: Int) -> Unit) {
        V5Misc.callIAsyncFun( object: Function1<IAsyncResult<Int>, Unit> {
            override fun invoke(result: IAsyncResult<Int>) {
                fetchCloudAppsCount(result)
            }
        }
                , asyncResult)
    }

    fun getCloudAppsCount(asyncResult: (i: Int) -> Unit) {
        AsyncLFun( object: Function1<(Int) -> Unit, Unit> {
            override fun invoke(fetcher: (Int) -> Unit) {
                fetchCloudAppsCount(fetcher)
            }
        })
                .timeOut(3000L)
                .go4Result(-1,asyncResult)
    }

    /**
     * Returns 0 both when the user is not logged in and when the query fails. The cached count is
     * updated only on success.
     */
    fun syncFetchCloudContactsCount(): Int {
        var count = 0
        try {
            if (LsfWrapper.isUserLogin()) {
                count = ContactUtil.doQueryCloudContactNumber()
                cloudContactCount.count = count
            }
        } catch (e: Exception) {
            e.printStackTrace()
            count = 0
        }
        return count
    }

    /**
     * When the task with id 11 is running, it shows a toast and returns true. Otherwise the result
     * comes from the auto-merge check, which may show its own toast.
     */
    fun existsContactAutoTask(): Boolean {
        val context = TheApp.getApp()
        if (TaskHoldersManager.isTaskRunning(11)) {
            ToastUtil.showMessage(context, context.getString(R.string.head_contact) + context.getString(R.string.onekey_running_msg))
            return true
        }
        return existsContactAutoMergeTask()
    }

    fun existsContactAutoMergeTask(): Boolean {
        val context = TheApp.getApp()
        // A toast is shown only when the task is running, and the result is returned either way.
        val exists = TaskHoldersManager.isTaskRunning(13, true)
        if (exists) {
            ToastUtil.showMessage(context, R.string.contact_auto_merge_running)
        }
        return exists
    }
}
