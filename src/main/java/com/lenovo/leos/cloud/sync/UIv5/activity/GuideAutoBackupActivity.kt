/*
 * Runs a guide screen where the user picks data types for automatic backup, then starts those
 * backups or asks for missing permissions before opening the main UI. A master toggle shows or
 * hides the per-type rows and sets every row to its own value; rows feed back into the master only
 * by switching it off when all visible rows are unchecked. Note and calendar rows are revealed
 * from app self-register data loaded through MoreViewModel. Pressing the backup button starts each
 * checked type that already has permission and records the others as integer keys in
 * viewModel.strings. Permission dialogs then run one at a time, each result or cancel removing a
 * key, until the map is empty and the main UI opens.
 */
package com.lenovo.leos.cloud.sync.UIv5.activity

import android.Manifest
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.lenovo.base.lib.ex.LeRunnable
import com.lenovo.base.lib.permission.PermissionM
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.openMainUI
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionDialogFragment
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper
import com.lenovo.leos.cloud.sync.UIv5.util.V5Misc
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.EventProperty
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper
import com.lenovo.leos.cloud.sync.common.activity.more.MoreViewModel
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoBackupTask
import com.lenovo.leos.cloud.sync.common.model.GuideAutobackupViewMode
import com.lenovo.leos.cloud.sync.common.provider.dao.SelfBackupAppsInfoManager
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper
import com.lenovo.leos.cloud.sync.common.util.SettingsConfigUtil
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseLineActivity
import com.lenovo.leos.cloud.sync.photo.util.PhotoAutoBackupUtils
import com.lenovo.leos.cloud.sync.settings.util.GlobalBroadcastHelper
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import com.lenovo.leos.cloud.sync.zuiguide.util.AppSelfRegisterInfo
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.lenovo.lps.reaper.sdk.api.ParamMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * 引导界面-自动备份开启界面
 */
class GuideAutoBackupActivity : SyncReaperActivity(), PermissionDialogFragment.PermissionCallbacks {
    /**
     * The package names pick out which self-registered apps get the note row and which get the
     * calendar row; BASELINE_* are the data types handed to startTask.
     */
    companion object {
        private const val TAG = "GuideAutoBackupActivity"
        const val NOTEPACKAGENAME = "com.syteza.notes"
        const val CALENDARPACKAGENAME = "com.syteza.calendar"
        const val MOTOCALENDARPACKAGENAME = "com.motorola.cn.calendar"
        /**
         * Passed as dataType to startTask, which runs a sync for 0x1 and a backup for 0x3, and
         * recorded with EventProperty "EsbaseLine".
         */
        private const val BASELINE_MERGE: Int = 0x1
        private const val BASELINE_COVER_CLOUD: Int = 0x3
    }

    private var backup: TextView? = null
    private var autoBackupDetial: TextView? = null
    //all setting item
    private var allSettingLayout: View? = null
    private var allCheckButton: CheckedTextView? = null
    //通讯录
    private var contactSettingLayout: View? = null
    private var contactCheckButton: CheckedTextView? = null
    //短信
    private var smsSettingLayout: View? = null
    private var smsCheckButton: CheckedTextView? = null
    //相册
    private var photoSettingLayout: View? = null
    private var photoCheckButton: CheckedTextView? = null
    //通话记录
    private var calllogSettingLayout: View? = null
    private var calllogCheckButton: CheckedTextView? = null
    //桌面
    private var desktopSettingLayout: View? = null
    private var desktopCheckButton: CheckedTextView? = null
    //便签
    private var noteSettingLayout: View? = null
    private var noteCheckButton: CheckedTextView? = null
    //日历
    private var calendarSettingLayout: View? = null
    private var calendarCheckButton: CheckedTextView? = null

    /**
     * Read once from resources; on non-pad devices onCreate locks the screen to portrait.
     */
    private val isPad: Boolean by lazy {
        resources.getBoolean(R.bool.is_pad)
    }
    /**
     * Holds the master toggle, the note and calendar flags and package names, and the
     * pending-permission map, so this state is kept apart from the views.
     */
    private val viewModel by lazy {
        getViewModel<GuideAutobackupViewMode>()
    }
    private val moreViewModel by lazy {
        getViewModel<MoreViewModel>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The observer is registered before the views exist, and its callback writes to
        // noteSettingLayout and calendarSettingLayout, so it depends on not being delivered until
        // after initView has run.
        initData()
        if (!isPad) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.activity_guide_auto_backup)
        initView()
    }

    /**
     * Goes to the main UI and tracks the leave event instead of running the default back handling.
     */
    override fun onBackPressed() {
        startMainActivity()
        V5TraceEx.trackEvent("C", "LeaveAutoBackup", ParamMap())
    }

    private fun initView() {
        backup = findViewById(R.id.auto_backup)
        backup?.setOnClickListener {
            doBackup()
        }
        autoBackupDetial = findViewById(R.id.auto_backup_detail)

        //all setting
        allSettingLayout = findViewById(R.id.setting_item_layout)
        allCheckButton = findViewById(R.id.checked_text_view)
        // Flips the master box, then pushes the new value to every row; docheckAllSettingStatus
        // follows but can only turn the master off again.
        allSettingLayout?.setOnClickListener {
            allCheckButton?.let {
                it.isChecked=!it.isChecked
            }
            doAllSettingStatusChange(allCheckButton?.isChecked?:false)
            docheckAllSettingStatus()
        }
        //通讯录
        contactSettingLayout = findViewById(R.id.setting_item_layout_contact)
        contactCheckButton = findViewById(R.id.checked_text_view_contact)
        contactSettingLayout?.setOnClickListener {
            contactCheckButton?.let {
                it.isChecked=!it.isChecked
            }
            docheckAllSettingStatus()
        }
        //短信
        smsSettingLayout = findViewById(R.id.setting_item_layout_sms)
        smsCheckButton = findViewById(R.id.checked_text_view_sms)
        smsSettingLayout?.setOnClickListener {
            smsCheckButton?.let {
                it.isChecked=!it.isChecked
            }
            docheckAllSettingStatus()
        }
        //相册
        photoSettingLayout = findViewById(R.id.setting_item_layout_photo)
        photoCheckButton = findViewById(R.id.checked_text_view_photo)
        photoSettingLayout?.setOnClickListener {
            photoCheckButton?.let {
                it.isChecked=!it.isChecked
            }
            docheckAllSettingStatus()
        }
        //通话记录
        calllogSettingLayout = findViewById(R.id.setting_item_layout_calllog)
        calllogCheckButton = findViewById(R.id.checked_text_view_calllog)
        calllogSettingLayout?.setOnClickListener {
            calllogCheckButton?.let {
                it.isChecked=!it.isChecked
            }
            docheckAllSettingStatus()
        }

        //桌面
        desktopSettingLayout = findViewById(R.id.setting_item_layout_desktop)
        desktopCheckButton = findViewById(R.id.checked_text_view_deskop)
        // Each isZuiDesktop call queries the package manager, so the same check is repeated
        // wherever the desktop row matters.
        desktopSettingLayout?.setVisibility(if (isZuiDesktop(this@GuideAutoBackupActivity)) View.VISIBLE else View.GONE)
        desktopSettingLayout?.setOnClickListener {
            desktopCheckButton?.let {
                it.isChecked=!it.isChecked
            }
            docheckAllSettingStatus()
        }
        //便签
        noteSettingLayout = findViewById(R.id.setting_item_layout_note)
        // No click listener is set here; the note and calendar rows only become clickable once
        // ongetAppSelfRegisterInfos finds a matching self-registered package.
        noteCheckButton = findViewById(R.id.checked_text_view_note)

        //日历
        calendarSettingLayout = findViewById(R.id.setting_item_layout_calendar)
        calendarCheckButton = findViewById(R.id.checked_text_view_calendar)

        // Restores the master value from the view model, then overwrites every row with it, so
        // individual row choices are not restored, only the master state.
        allCheckButton?.let {
            it.isChecked= viewModel.allSettingToggleStatus
        }
        doAllSettingStatusChange(allCheckButton?.isChecked?:false)
    }

    private fun initData() {
        moreViewModel.appSelfRegisterInfos.observe(this) {
            ongetAppSelfRegisterInfos(it)
        }
        moreViewModel.getAppSelfRegisterInfos_2()
    }

    /**
     * Every reported app has its toggle status seeded in SelfBackupAppsInfoManager, then the
     * stored status is read back into each info, and self-registered apps with a known package
     * name reveal the note or calendar row.
     */
    private fun ongetAppSelfRegisterInfos(appSelfRegisterInfos: List<AppSelfRegisterInfo>?) {
        appSelfRegisterInfos?.forEach {
            // Status mapping: self-registered with backup on gives 1, self-registered with backup
            // off gives 0, and not self-registered gives -1.
            val status = if (it.isSelfRegister) {
                if (it.isBackupStatus) 1 else 0
            } else {
                -1
            }
            SelfBackupAppsInfoManager.initAppSelfBackupToggleStatus(this, it.packageName, status)
        }
        // A null list skipped the seeding loop through the safe call, and both null and empty
        // lists stop here, which also makes the later isEmpty check unreachable as true.
        if (V5Misc.isNullOrEmpty(appSelfRegisterInfos)) {
            return
        }
        val selfRegisterInfos = mutableListOf<AppSelfRegisterInfo>()
        appSelfRegisterInfos!!.forEach {
            it.isBackupStatus = SelfBackupAppsInfoManager.getAppSelfBackupToggleStatus(this, it.packageName)
            selfRegisterInfos.add(it)
        }
        if (selfRegisterInfos.isEmpty()) {
            return
        }
        // Apps that are not self-registered are skipped; a package matching neither name is
        // ignored by the when.
        selfRegisterInfos.forEach {
            if (!it.isSelfRegister) {
                return@forEach
            }
            when(it.packageName){
                NOTEPACKAGENAME->{
                    viewModel.hasNoteItem=true
                    viewModel.notePackageName=it.packageName
                    noteSettingLayout?.setVisibility(View.VISIBLE)
                    noteSettingLayout?.setOnClickListener {
                        noteCheckButton?.let {
                            it.isChecked=!it.isChecked
                        }
                        docheckAllSettingStatus()
                    }
                }
                // Either calendar package reveals the same row; the matched name is saved because
                // doBackup passes viewModel.calendarPackageName, not a constant, to
                // setRegisterStatus.
                CALENDARPACKAGENAME,MOTOCALENDARPACKAGENAME->{
                    viewModel.hasCalendarItem=true
                    viewModel.calendarPackageName=it.packageName
                    calendarSettingLayout?.setVisibility(View.VISIBLE)
                    calendarSettingLayout?.setOnClickListener{
                        calendarCheckButton?.let {
                            it.isChecked=!it.isChecked
                        }
                        docheckAllSettingStatus()
                    }
                }
            }
        }
    }

    /**
     * Stores the app's backup toggle locally and then asks SettingsConfigUtil to push the settings
     * asynchronously.
     */
    private fun setRegisterStatus(packageName: String,isChecked: Boolean) {
        SelfBackupAppsInfoManager.setAppSelfBackupToggleStatus(this, packageName,isChecked)
        SettingsConfigUtil.asyncBackSettings(this)
    }

    //联动修改Allsetting的开关状态
    private fun docheckAllSettingStatus() {
        // Rows count only when they can appear: desktop only when isZuiDesktop is true, note and
        // calendar only when the view model flags them. A null button makes its isChecked == false
        // test fail, which keeps the master on.
        val hasDesktop = isZuiDesktop(this@GuideAutoBackupActivity)
        val hasAllUnChecked=contactCheckButton?.isChecked == false&&smsCheckButton?.isChecked == false&&photoCheckButton?.isChecked == false
                &&calllogCheckButton?.isChecked == false&& (!hasDesktop||desktopCheckButton?.isChecked == false)
        val hasAllUnChecked2 =(!viewModel.hasNoteItem||noteCheckButton?.isChecked == false)
        val hasAllUnChecked3=(!viewModel.hasCalendarItem||calendarCheckButton?.isChecked == false)
        // Only turns the master off; checking a row never turns it back on. Example: with just the
        // contact row checked, unchecking it makes all three flags true, so the master and every
        // row go off and the settings area hides.
        if (hasAllUnChecked&&hasAllUnChecked2&&hasAllUnChecked3) {
            allCheckButton?.isChecked = false
            doAllSettingStatusChange(false)
        }
    }


    override fun onResume() {
        super.onResume()
        V5TraceEx.trackEvent("P", "AutoBackup", ParamMap())
    }


    /**
     * Saves the master value in the view model, swaps the description and button text, and forces
     * every row, including hidden ones, to the same checked state.
     */
    private fun doAllSettingStatusChange(status: Boolean) {
        viewModel.allSettingToggleStatus = status
        // Looked up on each call rather than cached in a field; it must exist in the layout, since
        // visibility is set without a null check.
        val settingLayout = findViewById<View>(R.id.setting_layout)
        if (status) {
            settingLayout.visibility = View.VISIBLE
            autoBackupDetial?.text = resources.getString(R.string.guide_auto_backup_button_open_introduce)
            backup?.text = resources.getString(R.string.backup_button_status_1_text)
        } else {
            settingLayout.visibility = View.GONE
            autoBackupDetial?.text = resources.getString(R.string.guide_auto_backup_button_close_introduce)
            backup?.text = resources.getString(R.string.backup_button_status_2_text)
        }
        contactCheckButton?.isChecked=status
        smsCheckButton?.isChecked=status
        calllogCheckButton?.isChecked=status
        photoCheckButton?.isChecked=status
        desktopCheckButton?.isChecked=status
        noteCheckButton?.isChecked=status
        calendarCheckButton?.isChecked=status
    }

    /**
     * With the master off, doAllSettingStatusChange has already unchecked every row, so normally
     * only the leave event is tracked and the flow reaches showPermisssionDialog, which opens the
     * main UI when no keys are pending.
     */
    private fun doBackup() {
        val status = viewModel.allSettingToggleStatus
        if (!status) {
            V5TraceEx.trackEvent("C", "LeaveAutoBackup", ParamMap())
        } else {
            val paramMap = ParamMap()
            val info = StringBuilder()
            // Builds a tracking string such as "addressbook:T;message:F;calllogs:T;album:T;",
            // adding the desktop, note and calendar parts only when those rows apply.
            info.append("addressbook:" + (if (contactCheckButton?.isChecked == true) "T;" else "F;"))
            info.append("message:" + (if (smsCheckButton?.isChecked == true) "T;" else "F;"))
            info.append("calllogs:" + (if (calllogCheckButton?.isChecked == true) "T;" else "F;"))
            info.append("album:" + (if (photoCheckButton?.isChecked == true) "T;" else "F;"))
            if (isZuiDesktop(this@GuideAutoBackupActivity)) {
                info.append("desktop:" + (if (desktopCheckButton?.isChecked == true) "T;" else "F;"))
            }
            if (viewModel.hasNoteItem) {
                info.append("note:" + (if (noteCheckButton?.isChecked == true) "T;" else "F;"))
            }
            if (viewModel.hasCalendarItem) {
                info.append("calendar:" + (if (calendarCheckButton?.isChecked == true) "T;" else "F;"))
            }
            LogUtil.d(TAG, "autobackup info is:$info")
            paramMap.putExtra("info", info.toString())
            V5TraceEx.trackEvent("C", "AutoBackup", paramMap)
        }

        // For each checked type, a missing permission stores the PermissionM group under that
        // type's key (contacts 1, SMS 2, photos 3, call log 4); otherwise that backup starts at
        // once.
        if (contactCheckButton?.isChecked == true) {
            if (!PermissionHelper.isContactCanReadAndWrite(this@GuideAutoBackupActivity)) {
                viewModel.strings[1] = PermissionM.CONTACTS_PERMISSIONS
            } else {
                contactAutoBackup()
            }
        }
        if (smsCheckButton?.isChecked == true) {
            if (!PermissionHelper.isSmsCanRead(this@GuideAutoBackupActivity)) {
                viewModel.strings[2] = PermissionM.SMS_PERMISSIONS
            } else {
                smsAutoBackup()
            }
        }
        if (calllogCheckButton?.isChecked == true) {
            if (!PermissionHelper.isCalllogCanReadAndWrite(this@GuideAutoBackupActivity)) {
                viewModel.strings[4] = PermissionM.CALLLOG_PERMISSIONS
            } else {
                callLogAutoBackup()
            }
        }
        if (photoCheckButton?.isChecked == true) {
            if (!ExternalStorageHelper.hasStoragePermissions(this@GuideAutoBackupActivity)) {
                viewModel.strings[3] = PermissionM.STORAGE_PERMISSIONS
            } else {
                autoBackupPhoto()
            }
        }
        // Desktop, note and calendar need no runtime permission here; they also require their row
        // to be visible, so a checked but hidden row does nothing.
        if (desktopCheckButton?.isChecked == true) {
            if (desktopSettingLayout?.visibility == View.VISIBLE) {
                GlobalBroadcastHelper.setAutoBackup(this@GuideAutoBackupActivity, true)
                GlobalBroadcastHelper.startDesktopBackUp(this@GuideAutoBackupActivity, false)
            }
        }
        if (noteCheckButton?.isChecked == true) {
            if (noteSettingLayout?.visibility == View.VISIBLE) {
                setRegisterStatus(NOTEPACKAGENAME,true)
            }
        }
        if (calendarCheckButton?.isChecked == true) {
            if (calendarSettingLayout?.visibility == View.VISIBLE) {
                setRegisterStatus(viewModel.calendarPackageName,true)
            }
        }
        // Shows the first pending permission dialog, or opens the main UI when nothing is pending.
        showPermisssionDialog()
    }

    /**
     * Returns true only if the package "com.syteza.launcher" is installed. getPackageInfo throws when
     * the package is not found.
     */
    private fun isZuiDesktop(context: Context): Boolean {
        // Any exception from getPackageInfo counts as not installed, and its stack trace is
        // printed.
        var flag = true
        try {
            context.packageManager.getPackageInfo("com.syteza.launcher", 0)
        } catch (e: Exception) {
            flag = false
            e.printStackTrace()
        }
        return flag
    }

    /**
     * A cancel drops the matching key without starting that backup, so the chain moves on to the
     * next pending type.
     */
    override fun onPermissionCancel(array: Array<String>) {
        super.onPermissionCancel(array)
        for (permission in array) {
            when (permission) {
                Manifest.permission.READ_CONTACTS -> {
                    viewModel.strings.remove(1)
                }
                Manifest.permission.READ_CALL_LOG -> {
                    viewModel.strings.remove(4)
                }
                Manifest.permission.READ_SMS -> {
                    viewModel.strings.remove(2)
                }
                Manifest.permission.READ_EXTERNAL_STORAGE -> {
                    viewModel.strings.remove(3)
                }
            }
        }
        // The next dialog is shown 50 ms later on the main thread, not from inside the cancel
        // callback.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(50)
            showPermisssionDialog()
        }
    }

    /**
     * Removes the key for the first matching permission in array; its backup starts only if every
     * entry in granted is true. A denial returns at once, so no further dialog is shown and the
     * main UI is not opened from here.
     */
    override fun onPermissionResult(array: Array<String>, granted: Array<Boolean>) {
        for (permission in array) {
            if (permission == Manifest.permission.READ_SMS) {
                viewModel.strings.remove(2)
                if (granted.all {
                            it
                        }) {
                    smsAutoBackup()
                } else {
                    return
                }
            } else if (permission == Manifest.permission.READ_EXTERNAL_STORAGE) {
                viewModel.strings.remove(3)
                if (granted.all {
                            it
                        }) {
                    autoBackupPhoto()
                } else {
                    return
                }
            } else if (permission == Manifest.permission.READ_CALL_LOG) {
                viewModel.strings.remove(4)
                if (granted.all {
                            it
                        }) {
                    callLogAutoBackup()
                } else {
                    return
                }
            } else if (permission == Manifest.permission.READ_CONTACTS) {
                viewModel.strings.remove(1)
                if (granted.all {
                            it
                        }) {
                    contactAutoBackup()
                } else {
                    return
                }
            }
        }
        showPermisssionDialog()
    }

    /**
     * Any dialog on screen is dismissed first, then one dialog is shown for the first pending key
     * in the order 1, 2, 4, 3, so photos are asked about last.
     */
    private fun showPermisssionDialog() {
        val dialogFragment: PermissionDialogFragment
        dismissDialog()
        if (viewModel.strings.containsKey(1)) {
            dialogFragment = PermissionDialogFragment()
            val argsBuilder = DialogHelper.ArgsBuilder()
                .permissionType(1)
            showDialog(dialogFragment, argsBuilder.build())
        } else if (viewModel.strings.containsKey(2)) {
            dialogFragment = PermissionDialogFragment()
            val argsBuilder = DialogHelper.ArgsBuilder()
                .permissionType(2)
            showDialog(dialogFragment, argsBuilder.build())
        } else if (viewModel.strings.containsKey(4)) {
            dialogFragment = PermissionDialogFragment()
            val argsBuilder = DialogHelper.ArgsBuilder()
                .permissionType(4)
            showDialog(dialogFragment, argsBuilder.build())
        } else if (viewModel.strings.containsKey(3)) {
            dialogFragment = PermissionDialogFragment()
            val argsBuilder = DialogHelper.ArgsBuilder()
                .permissionType(3)
            showDialog(dialogFragment, argsBuilder.build())
        }
        // Only an empty map ends the guide; every result or cancel callback removes a key and
        // calls back here, which chains the dialogs until all are handled.
        if (viewModel.strings.size == 0) {
            startMainActivity()
        }
    }

    /**
     * Sets the total-backup flag on the calling thread, then posts the photo sync to the backup
     * handler with the application context.
     */
    private fun autoBackupPhoto() {
        PhotoAutoBackupUtils.setBackupTotalFlag(true)
        HandlerHelper.getLeBackupHandler().post {
            AutoBackupTask.getIntance(ContextUtil.getContext())
                .startSyncPhotoWhenOpenSetting()
        }
    }

    /**
     * The auto-sync switch is saved before the backup starts, so the SMS backup begins with the
     * setting already on.
     */
    private fun smsAutoBackup() {
        SyncSwitcherManager.saveBoolean("SMS_IS_AUTO_SYNC",
            true
        )
        val task = AutoBackupTask.getIntance(applicationContext)
        task.startBackupSmsWhenOpenSetting()
    }

    private fun callLogAutoBackup() {
        SyncSwitcherManager.saveBoolean("CALLLOG_IS_AUTO_SYNC",
            true
        )
        val task = AutoBackupTask.getIntance(applicationContext)
        task.startBackupCalllogWhenOpenSetting()
    }

    /**
     * If no baseline is built yet, the local contact count is read on a LeRunnable to choose
     * between merge and cloud cover; otherwise a merge starts directly.
     */
    private fun contactAutoBackup() {
        SyncSwitcherManager.saveBoolean("CONTACT_IS_AUTO_SYNC",
            true
        )
        if (!V52BaseLineActivity.isBuildBaseLine(this)) {
            val autoSyncContactRunnable =
                LeRunnable(Runnable {
                    val contactDao = BizFactory.newRawContactDao()
                    val contactNumber = contactDao.queryLocalContactNumber()
                    onContactDataResult(contactNumber)
                }, "startSyncContactWhenOpenSetting")
            autoSyncContactRunnable.start(1)
        } else {
            startTask(BASELINE_MERGE)
        }
    }
    /**
     * At 50 or more local contacts the cloud is covered, below 50 the data is merged. Example: 120
     * contacts gives BASELINE_COVER_CLOUD (3) and starts backup 15; 10 contacts gives
     * BASELINE_MERGE (1) and starts sync 11.
     */
    private fun onContactDataResult(contactNumber: Int) {
        val dataType: Int
        if (contactNumber >= 50) {
            dataType = BASELINE_COVER_CLOUD
        } else {
            dataType = BASELINE_MERGE
        }
        // The stored contact sid for the current user is cleared before either task starts.
        PrivateContactData.clearContactSid(LSFUtil.getUserName())
        startTask(dataType)
    }

    /**
     * CONTACT_SYNC_TASK_TYPE is saved before the task starts, even for a dataType that matches
     * neither branch, which starts nothing.
     */
    private fun startTask(dataType: Int){
        SettingTools.saveInt("CONTACT_SYNC_TASK_TYPE", 2)
        when (dataType) {
            BASELINE_MERGE -> {
                TaskHoldersManager.startSync(11,null, EventProperty("EsbaseLine", dataType))
            }
            BASELINE_COVER_CLOUD -> {
                TaskHoldersManager.startBackup(15,null, EventProperty("EsbaseLine", dataType))
            }
        }
    }

    /**
     * Shared exit for the back button and the end of the permission chain.
     */
    private fun startMainActivity() {
        openMainUI(this@GuideAutoBackupActivity)
    }
}
