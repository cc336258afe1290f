/*
 * Builds a preference screen of extra entries: fixed links to other screens, a category of per-app
 * self-registration switches, and a category of backup-item switches. On creation it inflates the
 * XML, wires the fixed entries and takes a view model from Koin, scoped to the activity, whose two
 * LiveData streams drive the rebuild of each switch category. Each resume asks the view model for
 * the backup app list, at most one request at a time. Once per fragment, when the network is up
 * and the user is logged in, it also runs a config check that refreshes again on success. Turning
 * a backup switch on schedules a job and starts a backup at once or queues the package until the
 * running backup ends, retrying every 5 seconds.
 */
package com.lenovo.leos.cloud.sync.common.activity.more

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.ImageView
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import com.lenovo.base.lib.img.LaxImage
import com.lenovo.base.lib.util.LeAsyncTask
import com.lenovo.base.lib.util.LeHandler
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.util.V5Misc
import com.lenovo.leos.cloud.sync.calllog.activity.CalllogMainActivity
import com.lenovo.leos.cloud.sync.common.provider.dao.SelfBackupAppsInfoManager
import com.lenovo.leos.cloud.sync.common.service.BgJobServiceHelper
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.util.SettingsConfigUtil
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.desktop.DesktopMainActivity
import com.lenovo.leos.cloud.sync.lebackup.activity.LeBackupManageActivity
import com.lenovo.leos.cloud.sync.lebackup.manager.LeBackupManager
import com.lenovo.leos.cloud.sync.lebackup.model.BackupAppInfo
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupHelper
import com.lenovo.leos.cloud.sync.zuiguide.util.AppSelfRegisterInfo
import org.koin.androidx.viewmodel.koin.getViewModel
import org.koin.core.context.KoinContextHandler

class MoreEntryFragment:PreferenceFragmentCompat(){

    companion object {
        const val TAG = "MoreEntryFragment"

        /**
         * Returns true only when the package manager finds this package; any exception, including
         * the not-found one, yields false, which hides the desktop entry.
         */
        private fun isZuiDesktop(context: Context): Boolean {
            try {
                context.packageManager.getPackageInfo("com.syteza.launcher", 0)
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

        }
    }

    /**
     * Checkbox children found in the "other app" category while it is rebuilt; those reused for a
     * current info are dropped from it, and any still left are then removed from the category.
     */
    private var mListOtherSwitch: ArrayList<CheckBoxPreference>? = null
    /**
     * Set once the config task has been launched, so later resumes of the same fragment instance
     * do not launch it again.
     */
    private var leBackupConfigChecked: Boolean = false
    /**
     * Set when a refresh is requested and cleared when backup infos arrive, so refreshes from
     * onResume and the config task don't overlap.
     */
    private var loadingAppList: Boolean = false

    /**
     * Taken from the activity's scope, so it is shared with anything else in that activity that
     * asks for the same type.
     */
    private lateinit var viewModel:MoreViewModel
    /**
     * Backup items shown as switches; entries flagged as merge are never kept here.
     */
    private var mDataList: ArrayList<BackupAppInfo> = ArrayList()
    /**
     * Language code used to pick titles and descriptions from the items' maps; replaced by
     * LeBackupHelper.getLang() on each backup info update.
     */
    private var language = "zh-CN"


    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must run before initPreference, because the findPreference calls there use !! and would
        // throw if these keys were not inflated yet.
        addPreferencesFromResource(R.xml.more_entry);
        initPreference()
    }

    private fun initPreference(){
        findPreference<Preference>("more_entry_calllog")!!.setOnPreferenceClickListener {
            requireActivity().startActivity(Intent(activity, CalllogMainActivity::class.java))
            true
        }
        findPreference<Preference>("more_entry_desktop")!!.run {
            isVisible = isZuiDesktop(requireActivity())
            setOnPreferenceClickListener {
                requireActivity().startActivity(Intent(activity, DesktopMainActivity::class.java))
                true
            }
        }
        findPreference<Preference>("more_entry_sync_setting")!!.setOnPreferenceClickListener {
            requireActivity().startActivity(Intent(activity, LeBackupManageActivity::class.java))
            true
        }

        // The observers below are bound to the fragment's lifecycle, so results that arrive after
        // it is destroyed are not delivered.
        viewModel = KoinContextHandler.get().getViewModel(requireActivity(), MoreViewModel::class, null, null)

        viewModel.appSelfRegisterInfos.observe(this@MoreEntryFragment){
            ongetAppSelfRegisterInfos(it)
        }

        viewModel.backupInfos.observe(this@MoreEntryFragment){
            onGetBackupAppInfo(it)
        }

        // Only starts the load; the result comes back through the appSelfRegisterInfos observer.
        viewModel.getAppSelfRegisterInfos_2()

    }

    /**
     * First stores a toggle status for every info: 1 or 0 from its backup status when it
     * self-registers, -1 when it doesn't. Then, if the list is non-empty and the fragment is
     * attached, it rebuilds the "other app" category. The run block lets return@run leave early
     * when there is nothing to show.
     */
    private fun ongetAppSelfRegisterInfos(infos:List<AppSelfRegisterInfo>?){
        run {
            if (infos != null) {
                for (appSelfRegisterInfo in infos) {
                    if (appSelfRegisterInfo.isSelfRegister()) {
                        val isSwitchOn = if (appSelfRegisterInfo.isBackupStatus()) 1 else 0
                        SelfBackupAppsInfoManager.initAppSelfBackupToggleStatus(context, appSelfRegisterInfo.getPackageName(), isSwitchOn)
                    } else { // 不支持app自注册
                        // 为了区分不同的处理,值赋为-1
                        SelfBackupAppsInfoManager.initAppSelfBackupToggleStatus(context, appSelfRegisterInfo.getPackageName(), -1)
                    }
                }
            }
            // 列表为空时不更新“其它”项
            if (!V5Misc.isNullOrEmpty(infos) && activity != null) {

                val category = findPreference("more_entry_other_app") as? PreferenceCategory
                category?.removeAll()
                val list  = ArrayList<AppSelfRegisterInfo>()
                // Replaces each info's backup status with the stored toggle value, so the switches
                // show what was saved rather than what the view model reported.
                infos!!.forEach{ info->
                    info.setBackupStatus(SelfBackupAppsInfoManager.getAppSelfBackupToggleStatus(activity, info.getPackageName()))
                    list.add(info)
                }
                if (list.isEmpty()) {
                    category?.isVisible = false
                    return@run
                }else{
                    category?.isVisible = true
                }

                if (mListOtherSwitch == null) {
                    mListOtherSwitch = arrayListOf()
                } else if (mListOtherSwitch != null) {
                    mListOtherSwitch!!.clear()
                }

                // Counted after removeAll above, so this reflects the category as it stands at
                // this point.
                val itemCount = category?.preferenceCount ?: 0

                if (itemCount > 0) {
                    var index = 0
                    do {
                        (category?.getPreference(index++) as? CheckBoxPreference)?.let {
                            mListOtherSwitch?.add(it)
                        }
                    } while (index < itemCount)

                }

                // Infos that don't self-register get no switch. Otherwise an existing switch is
                // reused when one is found under the info's name, and a new one is created when
                // none is.
                list.forEach { info ->
                    //已经不支持自注册的不添加
                    if (!info.isSelfRegister) {
                        return@forEach
                    }
                    var pref = category?.findPreference(info.name) as? CheckBoxPreference
                    if (pref == null) {
                        pref = createSingleSwitchPreference(info.name, info.icon)
                    }

                    pref.let {
                        it.title = info.name
                        // The key is the display name, so findPreference(info.name) can find this
                        // switch again on the next rebuild; two infos with the same name share one
                        // switch.
                        it.key = info.name
                        it.icon = info.icon
                        it.isChecked = info.isBackupStatus
                        // The checkbox toggles itself before this listener runs, so isChecked is
                        // already the new state when it is stored and reported in the toast.
                        it.setOnPreferenceClickListener { pref->
                            setRegisterStatus(info.getPackageName(), (pref as CheckBoxPreference).isChecked)
                            ToastUtil.showMessage(activity, requireActivity().resources.getString(if (pref.isChecked) R.string.more_entry_sync_switch_state_open else R.string.more_entry_sync_switch_state_close, pref.title))
                            return@setOnPreferenceClickListener true
                        }
                    }

                    // A switch that is still in use is taken out of the leftover list, so the
                    // cleanup loop below won't remove it.
                    mListOtherSwitch?.remove(pref)

                    category?.addPreference(pref)
                }

                // Removes from the category every collected switch that no current
                // self-registering info reused.
                val count = mListOtherSwitch?.size ?: 0
                if (count > 0) {
                    var index = 0
                    do {
                        val pref = mListOtherSwitch?.get(index++)
                        if (pref != null) {
                            category?.removePreference(pref)
                        }
                    } while (index < count)
                }
            }
        }
    }

    /**
     * Stores the toggle and then pushes settings asynchronously; does nothing when the fragment is
     * detached.
     */
    private fun setRegisterStatus(packageName: String, checked: Boolean) {
        if (activity != null) {
            SelfBackupAppsInfoManager.setAppSelfBackupToggleStatus(activity, packageName, checked)
            SettingsConfigUtil.asyncBackSettings(requireActivity())
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume; repeated calls are dropped while a load is pending.
        refreshAppList()
        checkLeBackupConfig()
    }

    private fun refreshAppList() {
        if (loadingAppList) {
            return
        }
        loadingAppList = true
        viewModel.refreshAppList()
    }

    /**
     * Clears the loading flag, then folds each merge entry into its target. The part after the
     * first "&" in its package name is the target package. Every entry whose real package name
     * matches it, ignoring case, gets the merge entry's description map and real package appended.
     * For example, "x&com.a" attaches to the entry whose real package is "com.a".
     */
    private fun onGetBackupAppInfo(list: List<BackupAppInfo>){
        loadingAppList = false
        for (i in 0 until list.size) {
            val info = list[i]
            if (info.merge) {
                // dropLastWhile only strips trailing empty parts, so "x&com.a&" still gives ["x",
                // "com.a"].
                val packageParts = info.packageName.split("&".toRegex()).dropLastWhile { it.isEmpty() }
                var idx: String
                idx = packageParts.toTypedArray()[1]

                for (j in 0 until list.size) {
                    if (LeBackupHelper.getRealPackageName(list[j].packageName).equals(idx, ignoreCase = true)) {
                        list[j].relateDescMaps.add(info.descMap)
                        list[j].relatePackage.add(LeBackupHelper.getRealPackageName(info.packageName))
                    }
                }

            }
        }

        setBackupAppInfoList(list as MutableList<BackupAppInfo>, LeBackupHelper.getLang())
        // The switch list is rebuilt from mDataList, so it must be filled first.
        addSettingSwitchItem()
    }

    private fun checkLeBackupConfig() {
        // Needs both network and login; without them it retries on the next resume, because the
        // flag stays false.
        if (!leBackupConfigChecked && NetworksUtil.isNetworkAvailable(activity)) {
            if (LsfWrapper.isUserLogin(activity)) {
                leBackupConfigChecked = true
                LoadLeBackupConfigTask().execute()
            }
        }
    }

    /**
     * Checks the backup config off the main thread and refreshes the app list only when the check
     * returns true.
     */
    private inner class LoadLeBackupConfigTask : LeAsyncTask<Void, Void, Boolean>() {

        protected override fun doInBackground(vararg params: Void): Boolean? {
            return LeBackupManager.checkConfig(HashSet(),true)
        }

        override fun onPostExecute(ret: Boolean) {
            if (ret) {
                refreshAppList()
            }
        }
    }



    /**
     * Removes merge entries from the caller's list in place before copying the rest, so the list
     * passed in is changed too.
     */
    private fun setBackupAppInfoList(dataList: MutableList<BackupAppInfo>, language:String) {
        mDataList!!.clear()
        val iterator = dataList.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (next.merge) {
                iterator.remove()
            }
        }
        mDataList!!.addAll(dataList)
        this.language = language

    }

    /**
     * Hides the category when there are no items. Otherwise it clears the category and adds one
     * switch per item, with an icon and a summary built from its own and related descriptions.
     */
    private fun addSettingSwitchItem() {
        val parent = findPreference("more_entry_sync_setting") as? PreferenceCategory
        if (mDataList!!.isEmpty()) {
            parent?.isVisible = false
            LogUtil.d(TAG, " addPreference break off, data is empty.")

            return
        }
        parent?.isVisible = true
        parent?.removeAll()
        parent?.run {
            isVisible = true
            for (temp in mDataList!!) {
                var englishDes = LeBackupHelper.getStringByLanguage(language, temp.descMap)
                if (temp.relateDescMaps != null && temp.relateDescMaps.size > 0) {
                    for (i in 0 until temp.relateDescMaps.size) {
                        val relate = LeBackupHelper.getStringByLanguage(language, temp.relateDescMaps[i])
                        // Joins the descriptions with "、": an own description "Contacts" and a
                        // related "SMS" give "Contacts、SMS".
                        englishDes = englishDes + "、" + relate
                    }

                }
                val appName = LeBackupHelper.getStringByLanguage(language, temp.titleMap)

                val pref = createSwitchPreference(appName,  englishDes)

                // The item's flag is flipped here, not read from the checkbox; the two start out
                // equal because isChecked is set from the flag below. The status is saved for
                // related packages first, then for the item itself.
                pref.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    temp.backupEnabled = !temp.backupEnabled
                    if (temp.relatePackage != null && temp.relatePackage.size > 0) {
                        for (i in 0 until temp.relatePackage.size) {
                            val relatePn = LeBackupHelper.getRealPackageName(temp.relatePackage[i])
                            LeBackupHelper.saveUserEnableStatus(relatePn, temp.backupEnabled, null, true)
                        }
                    }
                    ToastUtil.showMessage(activity, requireActivity().resources.getString(if (temp.backupEnabled) R.string.more_entry_backup_switch_state_open else R.string.more_entry_backup_switch_state_close, preference.title));
                    LeBackupHelper.saveUserEnableStatus(temp.packageName, temp.backupEnabled, null, true)
                    listView?.adapter?.notifyDataSetChanged()
                    if (temp.backupEnabled) {
                        onSwitchOn(temp.packageName)
                    } else {
                        onSwitchOff(temp.packageName)
                    }
                    // Returning false lets the click go on to the normal preference click
                    // handling.
                    false
                }
                // Starts the checkbox in sync with the model flag that the click handler flips.
                pref.isChecked = temp.backupEnabled

                loadIconImage(pref, temp.iconUri)
                addPreference(pref)
            }

            listView?.adapter?.notifyDataSetChanged()
        }
    }


    /**
     * A URI with the "local_res_drawable//" prefix is taken as the name of a drawable in this
     * package, with a fallback to the default icon. Any other URI shows the default icon at once
     * and replaces it on the main thread once LaxImage delivers a non-null image.
     */
    private fun loadIconImage(switchPreference: CheckBoxPreference, uri: String) {
        if (uri.startsWith("local_res_drawable//")) {
            var uri = uri
            uri = uri.replace("local_res_drawable//", "")
            val resID =
                    requireActivity().resources.getIdentifier(uri, "drawable", requireActivity().packageName)
            if (resID != 0) {
                switchPreference.icon = requireActivity().resources.getDrawable(resID, null)
            } else {
                switchPreference.icon = requireActivity().resources.getDrawable(R.drawable.lebackup_app_manage_item_default_icon, null)
            }
        } else {
            val activity = activity
            switchPreference.icon = requireActivity().resources.getDrawable(R.drawable.lebackup_app_manage_item_default_icon, null)
            LaxImage.me().load(uri, ImageView(activity)) { bitmapDrawable, s -> LeHandler.getInstance().post { if (bitmapDrawable != null) switchPreference.icon = bitmapDrawable } }
        }
    }

    /**
     * Packages switched on while a backup could not start; emptied whenever a backup is started.
     */
    private val enabledPnSet = HashSet<String>()
    /**
     * When the backup finishes, it posts to the main thread and, if the fragment is still attached
     * and packages are waiting, tries to start another backup.
     */
    private fun startBackup() {
        LeBackupManager.getInstance().requestBackup(
                activity,
            object :LeBackupManager.LeBackupProgressListener{
                override fun onStart(extra: Bundle) {
                    //nothing to do
                }

                override fun onProgress(finished: Long, total: Long, extra: Bundle) {
                    // nothing to do
                }

                override fun onFinish(extra: Bundle) {
                    HandlerHelper.getMainHandler().post(Runnable {
                        if (activity == null || requireActivity().isFinishing) {
                            return@Runnable
                        }
                        if (enabledPnSet.isNotEmpty()) {
                            checkAndStartBackup()
                        }
                    })

                }

                override fun onReject() {
                    //nothing to do
                }

            })
    }

    /**
     * Retry posted by checkAndStartBackup; it re-checks that the fragment is attached and that
     * packages are still waiting before trying again.
     */
    private val checkAndStartBackupRunnable: Runnable = Runnable {
        if (activity == null || requireActivity().isFinishing) {
            return@Runnable
        }
        if (enabledPnSet.isNotEmpty()) {
            checkAndStartBackup()
        }
    }

    /**
     * While the manager is working, it drops any pending retry and posts a new one 5000 ms later,
     * so at most one retry is queued, and returns false. Otherwise it clears the waiting set,
     * starts a backup and returns true.
     */
    private fun checkAndStartBackup(): Boolean {
        var ret = false
        if (LeBackupManager.getInstance().isWorking) {
            HandlerHelper.getMainHandler().removeCallbacks(checkAndStartBackupRunnable)
            HandlerHelper.getMainHandler().postDelayed(checkAndStartBackupRunnable, 5000)
        } else {
            enabledPnSet.clear()
            startBackup()
            ret = true
        }
        return ret
    }

    private fun onSwitchOn(pn: String) {
        // The job is scheduled on every switch-on, whether or not a backup starts right away.
        BgJobServiceHelper.scheduleLeBackupJob(activity)

        // The package is queued only when no backup could start; the retry fires later, so it sees
        // the package.
        if (!checkAndStartBackup()) {
            enabledPnSet.add(pn)
        }
    }

    /**
     * Only removes the package from the waiting set; a backup already running is not stopped.
     */
    private fun onSwitchOff(pn: String) {
        enabledPnSet.remove(pn)
    }

    /**
     * Uses the arrow-item layout with the switch widget; the icon comes from the self-registration
     * info.
     */
    private fun createSingleSwitchPreference(title: String, icon: Drawable): CheckBoxPreference {
        val switchPreference = CheckBoxPreference(activity)
        switchPreference.setLayoutResource(R.layout.layout_entry_more_arraw_item)
        switchPreference.setWidgetLayoutResource(R.layout.entry_more_preference_switch)

        switchPreference.title = title
        switchPreference.icon = icon
        return switchPreference
    }

    /**
     * Uses the backup-item layout; the icon defaults to null because loadIconImage sets it
     * afterwards.
     */
    private fun createSwitchPreference(title: String, summary: String, icon: Drawable? = null): CheckBoxPreference {
        val switchPreference = CheckBoxPreference(activity)
        switchPreference.setLayoutResource(R.layout.layout_entry_more_backup_item)
        switchPreference.setWidgetLayoutResource(R.layout.entry_more_preference_switch)

        switchPreference.title = title
        switchPreference.summary = summary
        switchPreference.icon = icon
        return switchPreference
    }
}
