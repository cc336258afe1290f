/*
 * Shows a settings screen of auto-sync switches for contacts, SMS, call log, photos, calendar,
 * Wi-Fi, apps, desktop and system, plus a photo Wi-Fi-only switch and a list of photo albums with
 * their own backup flags. Switches are loaded from storage in initView and loaded again by
 * setLastTime on every resume. A click writes the new value back and, when a switch ends up on,
 * asks AutoBackupTask or a helper to start that type's sync. Contacts, SMS, call log and photos
 * may show a permission dialog when turned on, and they show a confirm dialog when turned off; the
 * answer comes back through onCloseConfirmed or onPermissionResult. Photo and album values seen at
 * resume are kept in initSyncSettings, and destruction without saved state posts a runnable that
 * compares them with current values to decide whether to start a photo backup.
 */
package com.lenovo.leos.cloud.sync.common.activity.v4.fragment

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.permission.PermissionM
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.PhotoSettingManager
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.BackupAlbumInfo
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionDialogFragment
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper
import com.lenovo.leos.cloud.sync.UIv5.util.StandardDialogFragment
import com.lenovo.leos.cloud.sync.boot.task.BootWizardTask
import com.lenovo.leos.cloud.sync.common.Config
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper
import com.lenovo.leos.cloud.sync.common.clear
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoBackupTask
import com.lenovo.leos.cloud.sync.common.service.BgJobServiceHelper
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper
import com.lenovo.leos.cloud.sync.common.util.PlatformUtil
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.view.v4.SettingItemBase
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseLineActivity
import com.lenovo.leos.cloud.sync.photo.util.PhotoAutoBackupUtils
import com.lenovo.leos.cloud.sync.settings.model.SettingsViewModel
import com.lenovo.leos.cloud.sync.settings.util.GlobalBroadcastHelper
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import com.lenovo.leos.cloud.v5track.V5TraceEx

import java.util.ArrayList

import org.koin.androidx.viewmodel.koin.getViewModel
import org.koin.core.context.KoinContextHandler

/**
 * The fragment is its own click listener, so onClick dispatches on view ids for every item and for
 * the bottom button. The lateinit item fields and mAdapter are assigned in initView, so onResume,
 * showAllItemIcon and the click paths rely on initView having run first.
 */
class MainSettingFragment : BaseFragment(), View.OnClickListener {
    private lateinit var mContactItem: SettingItemBase
    private lateinit var mSmsItem: SettingItemBase
    private lateinit var mPhotoItem: SettingItemBase
    private lateinit var mCalllogItem: SettingItemBase
    private lateinit var mCalendarItem: SettingItemBase
    private lateinit var mWifiItem: SettingItemBase
    private lateinit var mAppItem: SettingItemBase
    private lateinit var onlyWifiItem: SettingItemBase
    private var mTitleText: String? = null
    private lateinit var desktopItem: SettingItemBase
    /**
     * Local copy of the photo Wi-Fi-only flag. It is reloaded from PhotoAutoBackupUtils in
     * initView and photoSyncItemstatusChange, and onClick flips it and then writes it back.
     */
    private var wifiOnlyChecked = false
    private lateinit var systemSetupItem: SettingItemBase
    /**
     * Icon visibility and animation requested through showAllItemIcon. They are kept so that
     * initView can apply them again once the items exist.
     */
    private var mIconShow: Boolean = true
    private var mIsAnimate: Boolean = false
    /**
     * Selects the bottom button in initView and the bottom-button action in onClick. Only
     * PAGE_SYNC_SERVICES lets initData start default syncs. The default, PAGE_LE_SYNC, hides the
     * bottom bar.
     */
    private var mPage: Int = PAGE_LE_SYNC
    /**
     * Set to true only when the boot-wizard button is pressed. This fragment never resets or reads
     * it.
     */
    var waiting4finish = false
    /**
     * Rows handed to the adapter at creation and on every resume. It is only set to an empty list
     * in this code, so album rows reach the adapter directly from onQueryAlbumsResult instead.
     */
    private var albumList: List<BackupAlbumInfo> = ArrayList()
    private lateinit var photo_list_layout: RelativeLayout
    private lateinit var mAdapter: PhotoListRecycleAdapter

    private lateinit var viewModel: SettingsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resolves SettingsViewModel through Koin for this fragment and subscribes before any view
        // exists. Later calls to queryContactState and queryAlbumList deliver their results into
        // onContactStateResult and onQueryAlbumsResult.
        viewModel = KoinContextHandler.get().getViewModel(this, SettingsViewModel::class, null, null)
        viewModel.contactState.observe(this) { onContactStateResult(it) }
        viewModel.albums.observe(this) { onQueryAlbumsResult(it) }
    }

    override fun createBodyView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.v4_fragment_main_setting, container, false)
        // Each newly built view starts with an empty album list.
        albumList = ArrayList()
        // Seeds default values for switches that have never been stored, so later reads find an
        // entry.
        initData()
        return view
    }

    /**
     * Set when turning contacts on required a detour to the baseline page. The next onResume
     * consumes it and clears it whether or not it acted.
     */
    private var claimedToggleSyncSetting = false

    override fun onResume() {
        super.onResume()
        // Reloads every switch and records the baseline values in initSyncSettings that the
        // pendingAutoBack runnable later compares against.
        setLastTime()
        // Pushes albumList to the adapter. Rows from the query that setLastTime may have started
        // arrive later through onQueryAlbumsResult and replace these.
        mAdapter.updateListView(albumList)
        // Finishes a contact opening begun in contactSyncItemOpen: the switch flips and is saved
        // only if the baseline was built while the user was away. Example: switch off, flag set,
        // baseline now built, so the switch turns on and true is saved. The flag is cleared below
        // in every case, so a resume without a baseline drops the request.
        if (claimedToggleSyncSetting && V52BaseLineActivity.isBuildBaseLine(context)) {
            mContactItem.toggle()
            SyncSwitcherManager.saveBoolean("CONTACT_IS_AUTO_SYNC", mContactItem.isChecked)
        }
        claimedToggleSyncSetting = false
    }

    /**
     * Shows or hides the icons of the sync items. Calendar, Wi-Fi, desktop and system items are
     * touched only when PlatformUtil allows auto-sync for that type, which matches initView hiding
     * them otherwise. The app and Wi-Fi-only items are never changed here. The arguments are
     * stored first so that initView can apply them again, but this call itself needs the items to
     * be assigned.
     */
    fun showAllItemIcon(isShow: Boolean, isAnimate: Boolean) {
        mIconShow = isShow
        mIsAnimate = isAnimate
        if (mIconShow) {
            setItemVisibility(mContactItem, true, mIsAnimate)
            setItemVisibility(mSmsItem, true, mIsAnimate)
            setItemVisibility(mPhotoItem, true, mIsAnimate)
            setItemVisibility(mCalllogItem, true, mIsAnimate)
            if (PlatformUtil.isCalendarCanAutoSync())
                setItemVisibility(mCalendarItem, true, mIsAnimate)
            if (PlatformUtil.isWifiCanAutoSync())
                setItemVisibility(mWifiItem, true, mIsAnimate)
            if (PlatformUtil.isDesktopCanAutoSync())
                setItemVisibility(desktopItem, true, mIsAnimate)
            if (PlatformUtil.isSystemCanAutoSync())
                setItemVisibility(systemSetupItem, true, mIsAnimate)
        } else {

            setItemVisibility(mContactItem, false, mIsAnimate)
            setItemVisibility(mSmsItem, false, mIsAnimate)
            setItemVisibility(mPhotoItem, false, mIsAnimate)
            setItemVisibility(mCalllogItem, false, mIsAnimate)
            if (PlatformUtil.isCalendarCanAutoSync())
                setItemVisibility(mCalendarItem, false, mIsAnimate)
            if (PlatformUtil.isWifiCanAutoSync())
                setItemVisibility(mWifiItem, false, mIsAnimate)
            if (PlatformUtil.isDesktopCanAutoSync())
                setItemVisibility(desktopItem, false, mIsAnimate)
            if (PlatformUtil.isSystemCanAutoSync())
                setItemVisibility(systemSetupItem, false, mIsAnimate)
        }
    }

    /**
     * Null-checked wrapper around setIconVisible. Because the item fields are lateinit, the
     * argument is never null once initView has run.
     */
    private fun setItemVisibility(item: SettingItemBase?, isShow: Boolean, isAnimate: Boolean) {
        if (item != null) {
            item.setIconVisible(isShow, isAnimate)
        }
    }

    /**
     * Re-reads every switch from storage. For contacts, SMS, call log, apps and photos it also
     * records the value in initSyncSettings as the baseline for pendingAutoBack. Calendar, Wi-Fi,
     * desktop and system are not recorded, so changing them never affects the photo-change check.
     * Apps default to true and the rest to false, which matches the values initData seeds.
     */
    private fun setLastTime() {
        mContactItem.isChecked = SyncSwitcherManager.readBoolean("CONTACT_IS_AUTO_SYNC", false)
        initSyncSettings["CONTACT_IS_AUTO_SYNC"] = mContactItem.isChecked
        mSmsItem.isChecked = SyncSwitcherManager.readBoolean("SMS_IS_AUTO_SYNC", false)
        initSyncSettings["SMS_IS_AUTO_SYNC"] = mSmsItem.isChecked
        mCalllogItem.isChecked = SyncSwitcherManager.readBoolean("CALLLOG_IS_AUTO_SYNC", false)
        initSyncSettings["CALLLOG_IS_AUTO_SYNC"] = mCalllogItem.isChecked
        mCalendarItem.isChecked = SyncSwitcherManager.readBoolean("CALENDAR_IS_AUTO_SYNC", false)
        mWifiItem.isChecked = SyncSwitcherManager.readBoolean("WIFI_IS_AUTO_SYNC", false)
        mAppItem.isChecked = SyncSwitcherManager.readBoolean("APP_IS_AUTO_SYNC", true)
        initSyncSettings["APP_IS_AUTO_SYNC"] = mAppItem.isChecked

        mPhotoItem.isChecked = SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC", false)
        initSyncSettings["PHOTO_IS_AUTO_SYNC"] = mPhotoItem.isChecked
        // Desktop state comes from GlobalBroadcastHelper rather than SyncSwitcherManager, and it
        // is read even when the desktop item is hidden.
        desktopItem.isChecked = GlobalBroadcastHelper.isAutoBackup(requireActivity())
        // With photos on, the album list is requested again, and the result also refreshes the
        // album baselines. With photos off, the list is hidden and no album entries are added.
        if (mPhotoItem.isChecked) {
            reloadPhotoList()
        } else {
            photo_list_layout.visibility = View.GONE
        }
        // System backup uses its own SettingTools key, the same key that the system click writes.
        systemSetupItem.isChecked = SettingTools.readBoolean("lbs_bgenabled", false)

        mContactItem.setNoteText(getString(R.string.contact_auto_backup_text))
        mSmsItem.setNoteText(getString(R.string.sms_auto_backup_text))
        mCalllogItem.setNoteText(getString(R.string.calllog_auto_backup_text))
        mAppItem.setNoteText(getString(R.string.app_auto_backup_text))
        mPhotoItem.setNoteText(getString(R.string.photo_auto_back_text))
        desktopItem.setNoteText(getString(R.string.desktop_auto_back_text))
        systemSetupItem.setNoteText(getString(R.string.system_setup_back_text))
    }

    /**
     * Writes a default for every switch key missing from SyncSwitcherManager: false for contacts,
     * SMS and call log, and true for apps. Calendar, Wi-Fi and app keys are seeded only when the
     * platform supports that type. Existing values are never overwritten.
     */
    fun initData() {
        // True only when the contact key was missing; that case is treated as the first setup.
        var isInit = false

        if (!SyncSwitcherManager.existsConfigItem("CONTACT_IS_AUTO_SYNC")) {
            SyncSwitcherManager.saveBoolean("CONTACT_IS_AUTO_SYNC", false)
            isInit = true
        }
        if (!SyncSwitcherManager.existsConfigItem("SMS_IS_AUTO_SYNC")) {
            SyncSwitcherManager.saveBoolean("SMS_IS_AUTO_SYNC", false)
        }
        if (!SyncSwitcherManager.existsConfigItem("CALLLOG_IS_AUTO_SYNC")) {
            SyncSwitcherManager.saveBoolean("CALLLOG_IS_AUTO_SYNC", false)
        }
        if (PlatformUtil.isCalendarCanAutoSync() && !SyncSwitcherManager.existsConfigItem("CALENDAR_IS_AUTO_SYNC")) {
            SyncSwitcherManager.saveBoolean("CALENDAR_IS_AUTO_SYNC", false)
        }
        if (PlatformUtil.isWifiCanAutoSync() && !SyncSwitcherManager.existsConfigItem("WIFI_IS_AUTO_SYNC")) {
            SyncSwitcherManager.saveBoolean("WIFI_IS_AUTO_SYNC", false)
        }
        if (PlatformUtil.isAppCanAutoSync() && !SyncSwitcherManager.existsConfigItem("APP_IS_AUTO_SYNC")) {
            SyncSwitcherManager.saveBoolean("APP_IS_AUTO_SYNC", true)
        }
        // When no photo settings exist yet, PhotoSettingManager is seeded from the
        // SyncSwitcherManager photo values, which default to false when absent too.
        if (!PhotoSettingManager.checkContainsPhotoSettings()) {
            PhotoSettingManager.writePhotoAutoSyncIsOpen(
                SyncSwitcherManager.readBoolean(
                    "PHOTO_IS_AUTO_SYNC",
                    false
                )
            )
            PhotoSettingManager.writePhotoAutoSyncWlanIsOpen(
                SyncSwitcherManager.readBoolean(
                    "PHOTO_IS_AUTO_SYNC_WLAN",
                    false
                )
            )
        }
        // Default module sync starts only on first setup and only on the sync-services page. Any
        // other page keeps the seeded values without starting a sync.
        if (isInit) {
            if (mPage == PAGE_SYNC_SERVICES) {
                AutoBackupTask.getIntance(applicationContext).startSyncDefualtModulesWhenInit()
            }
        }
    }

    /**
     * Binds every item, loads its stored state, sends clicks to onClick and hides items the
     * platform cannot auto-sync. The photo item's checked state is not loaded here; setLastTime
     * loads it on resume.
     */
    override fun initView(rootView: View) {
        rootView.findViewById<View>(R.id.middle_line).visibility = View.GONE
        rootView.findViewById<View>(R.id.bottom_right_btn).visibility = View.GONE
        val bottomLeftBtn = rootView.findViewById<TextView>(R.id.bottom_left_btn)
        // The boot wizard shows the next button, and the sync-services and first-entry pages show
        // the loginout-labelled button. Every other page, including the default PAGE_LE_SYNC,
        // hides the whole bottom bar.
        when (mPage) {
            PAGE_BOOT_WIZARD -> {
                bottomLeftBtn.setText(R.string.bw_bottom_txt_next)
                bottomLeftBtn.setOnClickListener(this)
                bottomLeftBtn.visibility = View.VISIBLE
            }
            PAGE_SYNC_SERVICES, PAGE_LE_SYNC_FIRST_ENTRY -> {
                bottomLeftBtn.setText(R.string.bw_bottom_btn_txt_loginout)
                bottomLeftBtn.setOnClickListener(this)
                bottomLeftBtn.visibility = View.VISIBLE
            }

            else -> {
                run {
                    val v = rootView.findViewById<View>(R.id.bottom_btn_layout)
                    v.visibility = View.GONE
                }
            }
        }
        val titleView = rootView.findViewById<TextView>(R.id.title)
        // The title is replaced only when the text is non-empty and the layout has a title view;
        // otherwise the layout's own title stays.
        if (!TextUtils.isEmpty(mTitleText) && titleView != null) {
            titleView.text = mTitleText
        }
        mContactItem = rootView.findViewById<SettingItemBase>(R.id.main_setting_item_contact)
        // These reads repeat the ones setLastTime makes on resume, so the switches show stored
        // values even before the first resume.
        mContactItem.isChecked = SyncSwitcherManager.readBoolean("CONTACT_IS_AUTO_SYNC", false)
        mContactItem.setOnClickListener(this)
        mSmsItem = rootView.findViewById<SettingItemBase>(R.id.main_setting_item_sms)
        mSmsItem.isChecked = SyncSwitcherManager.readBoolean("SMS_IS_AUTO_SYNC", false)
        mSmsItem.setOnClickListener(this)
        mPhotoItem = rootView.findViewById<SettingItemBase>(R.id.main_setting_item_photo)
        mPhotoItem.setOnClickListener(this)
        mCalllogItem = rootView.findViewById<SettingItemBase>(R.id.main_setting_item_calllog)
        mCalllogItem.isChecked = SyncSwitcherManager.readBoolean("CALLLOG_IS_AUTO_SYNC", false)
        mCalllogItem.setOnClickListener(this)
        mCalendarItem = rootView.findViewById<SettingItemBase>(R.id.main_setting_item_calendar)
        mCalendarItem.isChecked = SyncSwitcherManager.readBoolean("CALENDAR_IS_AUTO_SYNC", false)
        mCalendarItem.setOnClickListener(this)
        if (!PlatformUtil.isCalendarCanAutoSync()) {
            mCalendarItem.visibility = View.GONE;
        }
        mWifiItem = rootView.findViewById<SettingItemBase>(R.id.main_setting_item_wifi)
        mWifiItem.isChecked = SyncSwitcherManager.readBoolean("WIFI_IS_AUTO_SYNC", false)
        mWifiItem.setOnClickListener(this)
        mAppItem = rootView.findViewById<SettingItemBase>(R.id.main_setting_item_app)
        mAppItem.isChecked = SyncSwitcherManager.readBoolean("APP_IS_AUTO_SYNC", true)
        mAppItem.setOnClickListener(this)

        //桌面备份
        desktopItem = rootView.findViewById(R.id.main_setting_item_desktop)
        // When desktop auto-sync is unsupported, the item is hidden and keeps its layout state.
        // Otherwise its check mirrors GlobalBroadcastHelper.
        if (!PlatformUtil.isDesktopCanAutoSync()) {
            desktopItem.visibility = View.GONE;
        } else {
            val autoStatus = GlobalBroadcastHelper.isAutoBackup(requireActivity())
            if (autoStatus) {
                desktopItem.isChecked = true
            } else {
                desktopItem.isChecked = false
            }
        }
        //系统设置
        systemSetupItem = rootView.findViewById(R.id.main_setting_item_system)
        systemSetupItem.isChecked = SettingTools.readBoolean("lbs_bgenabled", false)
        desktopItem.setOnClickListener(this)
        systemSetupItem.setOnClickListener(this)

        onlyWifiItem = rootView.findViewById<SettingItemBase>(R.id.only_wifi_setting_item)
        wifiOnlyChecked = PhotoAutoBackupUtils.getBackupWifiOnlyFlag()
        onlyWifiItem.isChecked = wifiOnlyChecked
        onlyWifiItem.setOnClickListener(this)
        // The Wi-Fi-only value recorded here is the baseline that pendingAutoBack compares the
        // item against. It is recorded only in initView, not on resume.
        initSyncSettings["PHOTO_IS_AUTO_SYNC_WLAN"] = onlyWifiItem.isChecked

        if (!PlatformUtil.isWifiCanAutoSync()) {
            mWifiItem.visibility = View.GONE;
        }
        if (!PlatformUtil.isAppCanAutoSync()) {
            mAppItem.visibility = View.GONE;
        }
        if (!PlatformUtil.isSystemCanAutoSync()) {
            systemSetupItem.visibility = View.GONE;
        }
        // Applies any icon state that showAllItemIcon requested before the view existed.
        showAllItemIcon(mIconShow, mIsAnimate)

        photo_list_layout = rootView.findViewById(R.id.photo_list_layout)
        // The adapter starts with albumList. Album rows shown later come from onQueryAlbumsResult.
        mAdapter = PhotoListRecycleAdapter(requireActivity(), albumList)
        val rView = rootView.findViewById<RecyclerView>(R.id.photo_list_recycleview)
        rView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        rView.adapter = mAdapter
    }

    /**
     * Dispatches by view id. Contacts, SMS, call log and photos go through their own click
     * helpers, which handle the permission and confirm dialogs. Calendar, apps and desktop toggle
     * at once and start a sync only when they end up on.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.main_setting_item_contact -> {
                contactSyncItemClick()
            }
            R.id.main_setting_item_sms -> {
                smsSyncItemClick()
            }
            R.id.main_setting_item_calllog -> {
                calllogSyncItemClick()
            }
            R.id.main_setting_item_photo -> {
                photoSyncItemClick()
            }
            R.id.main_setting_item_calendar -> {
                mCalendarItem.toggle()
                SyncSwitcherManager.saveBoolean("CALENDAR_IS_AUTO_SYNC", mCalendarItem.isChecked)
                if (mCalendarItem.isChecked) {
                    AutoBackupTask.getIntance(applicationContext).startSyncCalendarWhenOpenSetting()
                }
            }
            R.id.main_setting_item_wifi -> {
                // Wi-Fi sync depends on root. While a root process is running, the
                // wificonf_rooting toast is shown. On a rooted device the switch toggles.
                // Otherwise the wificonf_noroot toast is shown and the switch stays as it is.
                if (RootUtils.getInstance().isRootRunning) {
                    Toast.makeText(
                        activity,
                        requireActivity().getString(R.string.wificonf_rooting),
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (RootUtils.getInstance().isRooted) {
                    mWifiItem.toggle()
                    SyncSwitcherManager.saveBoolean("WIFI_IS_AUTO_SYNC", mWifiItem.isChecked)
                    if (mWifiItem.isChecked) {
                        AutoBackupTask.getIntance(applicationContext)
                            .startSyncWifiWhenOpenSetting()
                    }
                } else {
                    Toast.makeText(
                        activity,
                        requireActivity().getString(R.string.wificonf_noroot),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            R.id.main_setting_item_app -> {
                mAppItem.toggle()
                SyncSwitcherManager.saveBoolean("APP_IS_AUTO_SYNC", mAppItem.isChecked)
                if (mAppItem.isChecked) {
                    AutoBackupTask.getIntance(applicationContext).startSyncAppWhenOpenSetting()
                }
            }
            R.id.bottom_left_btn -> {
                if (mPage == PAGE_BOOT_WIZARD) {
                    // Boot wizard: sends the BOOTSET_BROADCAST_ACTION string, marks waiting4finish
                    // and starts the restore tasks. The fragment stays open.
                    val msgIntent = Intent("com.lenovo.leos.cloud.sync.action.BOOT_SET_FINISHED")
                    context.sendBroadcast(msgIntent)
                    waiting4finish = true
                    BootWizardTask.startRestoreTasks()
                } else if (mPage == PAGE_SYNC_SERVICES || mPage == PAGE_LE_SYNC_FIRST_ENTRY) {
                    // Sync services or first entry: stores false for app_first_entry, then opens
                    // Config.sMAIN_ACTIVITY and finishes the host context.
                    SyncSwitcherManager.saveBoolean("app_first_entry", false)
                    val intent = Intent(context, Config.sMAIN_ACTIVITY)
                    context.startActivity(intent)
                    context.finish()
                }

            }
            R.id.only_wifi_setting_item -> {
                // The flag is flipped locally before it is written, so this relies on
                // wifiOnlyChecked matching the stored value; initView and
                // photoSyncItemstatusChange refresh it from storage.
                wifiOnlyChecked = !wifiOnlyChecked
                onlyWifiItem.isChecked = wifiOnlyChecked
                PhotoAutoBackupUtils.setBackupWifiOnlyFlag(wifiOnlyChecked)
            }
            R.id.main_setting_item_desktop -> {
                // The toggled state is saved to GlobalBroadcastHelper, and turning the switch on
                // also starts a desktop backup at once.
                desktopItem.toggle()
                GlobalBroadcastHelper.setAutoBackup(activity, desktopItem.isChecked)
                if (desktopItem.isChecked) {
                    GlobalBroadcastHelper.startDesktopBackUp(activity, false)
                }
            }
            R.id.main_setting_item_system -> {
                // 如果要进行系统设置备份，需要先判断是否有权限
                if (!systemSetupItem.isChecked && !PermissionM.isGranted(context, "android.permission.BACKUP")) {
                    ToastUtil.showMessage(context, R.string.lebackup_backup_error_permission)
                } else {
                    systemSetupItem.toggle()
                    val isChecked = systemSetupItem.isChecked
                    // The stored flag and the scheduled LeBackup job are kept in step: on
                    // schedules the job and off cancels it.
                    SettingTools.saveBoolean("lbs_bgenabled", isChecked)
                    if (isChecked) {
                        BgJobServiceHelper.scheduleLeBackupJob(context)
                    } else {
                        BgJobServiceHelper.cancelLeBackupJob(context)
                    }
                }
            }
        }
    }

    /**
     * Baseline values keyed by setting key or album id. setLastTime, initView and
     * onQueryAlbumsResult fill it, and the pendingAutoBack runnable reads it and partly empties
     * it. It is initialised at construction, before any lifecycle call uses it, even though it is
     * declared after those methods.
     */
    private val initSyncSettings = mutableMapOf<String, Boolean>()

    /**
     * Runs on the LeBackup handler and decides whether photo settings changed since the baseline;
     * if so, it starts a photo backup. It first compares the photo switch, the Wi-Fi-only switch
     * and, when recorded, the stored camera and PHOTO_IS_AUTO_WEIXIN_SYNC flags. Any mismatch
     * counts as a change, including a missing photo or Wi-Fi-only entry, which compares as null. A
     * single Runnable instance is kept so that removeCallbacks can find it.
     */
    private val pendingAutoBack = Runnable {
        var autoBack = if (mPhotoItem.isChecked == initSyncSettings["PHOTO_IS_AUTO_SYNC"]
            && onlyWifiItem.isChecked == initSyncSettings["PHOTO_IS_AUTO_SYNC_WLAN"]
            && (!initSyncSettings.containsKey("PHOTO_CAMERA_IS_AUTO_SYNC") || SyncSwitcherManager.readBoolean("PHOTO_CAMERA_IS_AUTO_SYNC", false) == initSyncSettings["PHOTO_CAMERA_IS_AUTO_SYNC"])
            && (!initSyncSettings.containsKey("PHOTO_IS_AUTO_WEIXIN_SYNC") || SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_WEIXIN_SYNC", false) == initSyncSettings["PHOTO_IS_AUTO_WEIXIN_SYNC"])
        ) {
            false
        } else {
            true
        }
        if (!autoBack) {
            // Reached only when those values match. The stored album list is a comma-separated id
            // string, and splitting an empty string yields one empty element, which the size and
            // isEmpty check below detects.
            val albums = SyncSwitcherManager.readString("PHOTO_OTHER_IS_AUTO_SYNC", "").split(",")
            // Removing the non-album keys leaves only the album-id entries from
            // onQueryAlbumsResult for the checks below. The removals are permanent for this map.
            initSyncSettings.remove("PHOTO_IS_AUTO_SYNC")
            initSyncSettings.remove("PHOTO_IS_AUTO_SYNC_WLAN")
            initSyncSettings.remove("PHOTO_CAMERA_IS_AUTO_SYNC")
            initSyncSettings.remove("PHOTO_IS_AUTO_WEIXIN_SYNC")
            initSyncSettings.remove("APP_IS_AUTO_SYNC")
            initSyncSettings.remove("CONTACT_IS_AUTO_SYNC")
            initSyncSettings.remove("SMS_IS_AUTO_SYNC")
            initSyncSettings.remove("CALLLOG_IS_AUTO_SYNC")
            // Only album entries are left: without a stored album list any enabled album counts as a change
            autoBack = if (albums.size <= 1 && TextUtils.isEmpty(albums[0])) {
                // Example: baseline {a1=false, a2=true} with nothing stored reports a change
                // because a2 is true.
                initSyncSettings.any { (album, flag) ->
                    if (flag) {
                        LogUtil.d(TAG, "$album album changed")
                        flag
                    } else {
                        false
                    }
                }
            } else {
                // With a stored list, an album counts as changed when its presence in the list
                // differs from its baseline flag. Example: baseline {a1=false, a2=true} with
                // "a2,a3" stored means no change; with "a1" stored, a1 is present but its baseline
                // is false, so a change is reported.
                initSyncSettings.any { (album, flag) ->
                    if (albums.contains(album) != flag) {
                        LogUtil.d(TAG, "$album album changed")
                        true
                    } else {
                        false
                    }
                }
            }
        } else {
            LogUtil.d(TAG, "before album changed")
        }
        if (!autoBack) {
            LogUtil.d(TAG, "pendingAutoBack backup task ignored no change")
        } else {
            // Marks the photo task parameters as a backup before asking AutoBackupTask to start
            // the photo sync. It uses the application-wide context because the only caller posts
            // this runnable from onDestroy.
            TaskParams.Photo(ContextUtil.getContext()).setTaskType(TaskHolder.TaskType.BACK)
            LogUtil.d(TAG, "pendingAutoBack backup task start")
            AutoBackupTask.getIntance(ContextUtil.getContext()).startSyncPhotoWhenOpenSetting()
        }
    }

    /**
     * Queues the runnable only while the photo switch is on. Any copy still waiting on the
     * LeBackup handler is removed first, so a single check runs per post. With photos off, nothing
     * is checked even if albums changed.
     */
    private fun pendingAutoBack() {
        if (mPhotoItem.isChecked) {
            removePendingAutoBack()
            LogUtil.d(TAG, "removePendingAutoBack when pendingAutoBack")
            HandlerHelper.getLeBackupHandler().post(pendingAutoBack)
        } else {
            LogUtil.d(TAG, "pendingAutoBack sync setting closed")
        }
    }

    /**
     * Removes only this fragment's runnable instance; other callbacks on the shared handler are
     * left in place.
     */
    private fun removePendingAutoBack() {
        LogUtil.d(TAG, "removePendingAutoBack")
        HandlerHelper.getLeBackupHandler().removeCallbacks(pendingAutoBack)
    }

    /**
     * Must be called before the view is created, because initData and initView read the page.
     */
    fun setPage(page: Int) {
        mPage = page
    }

    /**
     * Read only in initView. An empty or null title keeps the layout's text.
     */
    fun setTitleText(title: String?) {
        mTitleText = title
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // isStateSaved is true once the fragment's state has been saved, for example across a
        // configuration change; in that case the photo-change check is skipped. Otherwise
        // destruction triggers the check.
        if (!isStateSaved) {
            pendingAutoBack()
        } else {
            LogUtil.d(TAG, "is config changing")
        }
    }

    private fun reloadPhotoList() {
        // Queries albums only while the PhotoAutoBackupUtils total flag is set. Otherwise no
        // result arrives, and the list keeps its current visibility.
        if (PhotoAutoBackupUtils.getBackupTotalFlag()) viewModel.queryAlbumList()
    }

    /**
     * On success, wraps the albums into backup infos and records each info's backupFlag as a
     * baseline. Type 0 goes under the camera key, type 3 under PHOTO_IS_AUTO_WEIXIN_SYNC and every
     * other type under its album id. It then shows the rows and reveals the list; any other result
     * hides the list. Later queries overwrite entries with the same key and add new ones, but ids
     * of albums no longer returned are not dropped.
     */
    private fun onQueryAlbumsResult(result: Result<List<Album>>) {
        if (result is Result.Success) {
            val infos = PhotoAutoBackupUtils.wrapBackupDirInfos(result.data)
            infos.forEach { info ->
                if (info.type == 0) {
                    initSyncSettings["PHOTO_CAMERA_IS_AUTO_SYNC"] =
                        info.backupFlag
                } else if (info.type == 3) {
                    initSyncSettings["PHOTO_IS_AUTO_WEIXIN_SYNC"] =
                        info.backupFlag
                } else {
                    initSyncSettings[info.album.albumId] = info.backupFlag
                }
            }
            // The adapter holds these same info objects, so toggling a row changes backupFlag on
            // them, while initSyncSettings keeps the booleans copied at this moment.
            mAdapter.updateListView(infos)
            photo_list_layout.visibility = View.VISIBLE
        } else {
            photo_list_layout.visibility = View.GONE
        }
    }

    /**
     * Opens the baseline activity with the needLeftBtn and syncNow extras. topContent is added
     * only for non-empty text, and status only when positive, as a string. request carries the
     * simple class name of the host context. Example: contactSyncItemOpen passes "" and 0, so
     * neither extra is sent.
     */
    fun jumpToBaseLinePage(topText: String, status: Int) {
        LogHelper.i("jump to baseline $topText")
        val intent = Intent(context, V52BaseLineActivity::class.java)
            .putExtra("needLeftBtn", true)
            .putExtra("syncNow", true)
        if (!TextUtils.isEmpty(topText)) {
            intent.putExtra("topContent", topText)
        }
        if (status > 0) {
            intent.putExtra("status", status.toString())
        }
        intent.putExtra("request", context.javaClass.simpleName)
        startActivity(intent)
    }

    private fun contactSyncItemClick() {
        // Turning on first checks contact read and write permission and shows permission dialog
        // type 1 if it is missing. Turning off never toggles here; it opens a confirm dialog
        // tagged CONTACT whose answer reaches onCloseConfirmed.
        if (!mContactItem.isChecked) {
            if (!PermissionHelper.isContactCanReadAndWrite(activity)) {
                showDialog(
                    PermissionDialogFragment(), DialogHelper.ArgsBuilder()
                        .permissionType(1).build()
                )
                V5TraceEx.contentShowEvent("__WINDOW__", "CoSetting", "NO_Authority", "Addressbook", null)
            } else {
                contactSyncItemOpen()
            }
        } else {
            // The confirm-close text sits on the negative button and the cancel text on the
            // positive one, which is why onCloseConfirmed treats BUTTON_POSITIVE as keeping the
            // sync open.
            val args = DialogHelper.ArgsBuilder()
                .title(getString(R.string.v52_close_contact_sync_button_title))
                .message(getString(R.string.v52_close_contact_sync_button_content))
                .negativeBtn(resources.getString(R.string.v52_close_sync_button_confirm))
                .positiveBtn(resources.getString(R.string.v52_close_sync_button_cancle))
                .btnStyle(1)
                .anchor("CloseConfirmed")
                .build()
            args.putString("CloseItem", "CONTACT")
            showDialog(StandardDialogFragment(), args)
            V5TraceEx.contentShowEvent(
                "__WINDOW__",
                "CoSetting",
                "Confirm_Close",
                "Addressbook",
                null
            )
        }
    }

    private fun contactSyncItemOpen() {
        // Without a built baseline, the user is sent to the baseline page and
        // claimedToggleSyncSetting lets onResume finish the toggle on return. With a baseline, the
        // contact state is queried and the answer arrives in onContactStateResult.
        if (!V52BaseLineActivity.isBuildBaseLine(context)) {
            claimedToggleSyncSetting = true
            jumpToBaseLinePage("", 0)
        } else {
            viewModel.queryContactState()
        }
    }

    /**
     * State 0 toggles the contact switch, saves it and starts a contact sync when the switch ends
     * up on. Any other state leaves the switch alone and opens the baseline page, with a tip text
     * for states 3, 4, 5 and 6 and an empty text otherwise.
     */
    private fun onContactStateResult(state: Int) {
        try {
            when (state) {
                0 -> {
                    mContactItem.toggle()
                    SyncSwitcherManager.saveBoolean("CONTACT_IS_AUTO_SYNC", mContactItem.isChecked)
                    if (mContactItem.isChecked) {
                        AutoBackupTask.getIntance(applicationContext).startSyncContactWhenOpenSetting()
                    }
                    return
                }
                else -> {
                    // Example: state 4 sends the localclear tip with status "4". State 7 sends
                    // empty text, so there is no topContent, but status "7" is still added.
                    val topText = when (state) {
                        5 ->
                            getString(R.string.v52_contact_cloudclear_baseline_tips)
                        4 ->
                            getString(R.string.v52_contact_localclear_baseline_tips)
                        6 ->
                            getString(R.string.v52_contact_localdel_baseline_tips)
                        3 ->
                            getString(R.string.v52_contact_clouddel_baseline_tips)
                        else -> ""
                    }
                    jumpToBaseLinePage(topText, state)
                }
            }
        } finally {
            // Runs after both branches, including the early return. The observer is registered
            // again right after clear, so the next queryContactState result is still delivered
            // here.
            viewModel.contactState.clear(this)
            viewModel.contactState.observe(this) { onContactStateResult(it) }
        }
    }

    /**
     * Reached from onCloseConfirmed when the user confirms closing. The switch is on beforehand,
     * so this toggle turns it off.
     */
    private fun contactSyncItemClose() {
        mContactItem.toggle()
        SyncSwitcherManager.saveBoolean("CONTACT_IS_AUTO_SYNC", mContactItem.isChecked)
        if (mContactItem.isChecked) {
            AutoBackupTask.getIntance(applicationContext).startSyncContactWhenOpenSetting()
        }
    }

    /**
     * Records a trace event for each of the four watched permissions that the user declined; other
     * permissions are ignored.
     */
    override fun onPermissionCancel(permissions: Array<String>) {
        super.onPermissionCancel(permissions)
        for (str in permissions) {
            if (Manifest.permission.READ_SMS.equals(str)) {
                V5TraceEx.clickEventWindow("CoSetting", "Give_Up", "Message", "NO_Authority", null)
            } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(str)) {
                V5TraceEx.clickEventWindow("CoSetting", "Give_Up", "PhotoAlbum", "NO_Authority", null)
            } else if (Manifest.permission.READ_CALL_LOG.equals(str)) {
                V5TraceEx.clickEventWindow("CoSetting", "Give_Up", "calllogs", "NO_Authority", null)
            } else if (Manifest.permission.READ_CONTACTS.equals(str)) {
                V5TraceEx.clickEventWindow("CoSetting", "Give_Up", "Addressbook", "NO_Authority", null)
            }
        }
    }

    /**
     * For each watched permission, logs the authorize event and then runs the matching open step,
     * but only if every entry in grantResults is true; contacts go through contactSyncItemOpen for
     * the baseline check. A single false anywhere returns from the whole method and skips any
     * later permissions. Example: [READ_CONTACTS, WRITE_CONTACTS] with [true, false] logs the
     * event and opens nothing.
     */
    override fun onPermissionResult(permissions: Array<String>, grantResults: Array<Boolean>) {
        super.onPermissionResult(permissions, grantResults)
        for (str in permissions) {
            if (Manifest.permission.READ_SMS.equals(str)) {
                V5TraceEx.clickEventWindow("CoSetting", "To_Authorize", "Message", "NO_Authority", null)
            } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(str)) {
                V5TraceEx.clickEventWindow("CoSetting", "To_Authorize", "PhotoAlbum", "NO_Authority", null)
            } else if (Manifest.permission.READ_CALL_LOG.equals(str)) {
                V5TraceEx.clickEventWindow("CoSetting", "To_Authorize", "calllogs", "NO_Authority", null)
            } else if (Manifest.permission.READ_CONTACTS.equals(str)) {
                V5TraceEx.clickEventWindow("CoSetting", "To_Authorize", "Addressbook", "NO_Authority", null)
            } else {
                // Unwatched permissions skip both the event and the grant check.
                continue
            }
            for (result in grantResults) {
                if (!result) {
                    return
                }
            }
            if (Manifest.permission.READ_SMS.equals(str)) {
                smsSyncItemstatusChange()
            } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(str)) {
                photoSyncItemstatusChange()
            } else if (Manifest.permission.READ_CALL_LOG.equals(str)) {
                calllogSyncItemstatusChange()
            } else if (Manifest.permission.READ_CONTACTS.equals(str)) {
                contactSyncItemOpen()
            }
        }
    }

    /**
     * Same flow as contacts, gated on SMS read permission with dialog type 2. Turning on calls
     * smsSyncItemstatusChange directly, without a baseline check.
     */
    private fun smsSyncItemClick() {
        if (!mSmsItem.isChecked) {
            if (!PermissionHelper.isSmsCanRead(activity)) {
                showDialog(
                    PermissionDialogFragment(), DialogHelper.ArgsBuilder()
                        .permissionType(2).build()
                )
                V5TraceEx.contentShowEvent("__WINDOW__", "CoSetting", "NO_Authority", "Message", null)
            } else {
                smsSyncItemstatusChange()
            }
        } else {
            val args = DialogHelper.ArgsBuilder()
                .title(getString(R.string.v52_close_sms_sync_button_title))
                .message(getString(R.string.v52_close_sms_sync_button_content))
                .negativeBtn(resources.getString(R.string.v52_close_sync_button_confirm))
                .positiveBtn(resources.getString(R.string.v52_close_sync_button_cancle))
                .btnStyle(1)
                .anchor("CloseConfirmed")
                .build()
            args.putString("CloseItem", "SMS")
            showDialog(StandardDialogFragment(), args)
            V5TraceEx.contentShowEvent("__WINDOW__", "CoSetting", "Confirm_Close", "Message", null)
        }
    }

    /**
     * Carries the same anchor as the close confirm dialogs built in the click helpers. The dialog
     * is dismissed first, and CloseItem picks the switch. BUTTON_POSITIVE, the cancel text, only
     * logs that the sync stays open. Any other button logs and toggles that switch. A missing or
     * unknown CloseItem does nothing beyond the dismiss.
     */
    @DialogEvent(anchor = "CloseConfirmed")
    private fun onCloseConfirmed(fragment: DialogFragment, which: Int) {
        fragment.dismiss()
        val closeItem = fragment.requireArguments().getString("CloseItem")
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if ("SMS".equals(closeItem)) {
                V5TraceEx.clickEventWindow("CoSetting", "Still_Open", "Message", "Confirm_Close", null)
            } else if ("PHOTO".equals(closeItem)) {
                V5TraceEx.clickEventWindow("CoSetting", "Still_Open", "PhotoAlbum", "Confirm_Close", null)
            } else if ("CALLLOG".equals(closeItem)) {
                V5TraceEx.clickEventWindow("CoSetting", "Still_Open", "calllogs", "Confirm_Close", null)
            } else if ("CONTACT".equals(closeItem)) {
                V5TraceEx.clickEventWindow("CoSetting", "Still_Open", "Addressbook", "Confirm_Close", null)
            }
        } else {
            if ("SMS".equals(closeItem)) {
                V5TraceEx.clickEventWindow("CoSetting", "Still_Shut", "Message", "Confirm_Close", null)
                smsSyncItemstatusChange()
            } else if ("PHOTO".equals(closeItem)) {
                V5TraceEx.clickEventWindow("CoSetting", "Still_Shut", "PhotoAlbum", "Confirm_Close", null)
                photoSyncItemstatusChange()
            } else if ("CALLLOG".equals(closeItem)) {
                V5TraceEx.clickEventWindow("CoSetting", "Still_Shut", "calllogs", "Confirm_Close", null)
                calllogSyncItemstatusChange()
            } else if ("CONTACT".equals(closeItem)) {
                V5TraceEx.clickEventWindow("CoSetting", "Still_Shut", "Addressbook", "Confirm_Close", null)
                contactSyncItemClose()
            }
        }
    }

    /**
     * Toggles the SMS switch, saves it and starts an SMS backup only when the switch ends up on.
     * Callers are the permission result, the direct open and the confirmed close.
     */
    private fun smsSyncItemstatusChange() {
        mSmsItem.toggle()
        SyncSwitcherManager.saveBoolean("SMS_IS_AUTO_SYNC", mSmsItem.isChecked)
        if (mSmsItem.isChecked) {
            AutoBackupTask.getIntance(applicationContext).startBackupSmsWhenOpenSetting()
        }
    }

    /**
     * Turning on needs storage permission; without it, permission dialog type 3 is shown with its
     * own title and message. Turning off asks for confirmation with the PHOTO tag.
     */
    private fun photoSyncItemClick() {
        if (!mPhotoItem.isChecked) {
            if (!ExternalStorageHelper.hasStoragePermissions(activity)) {
                showDialog(
                    PermissionDialogFragment(), DialogHelper.ArgsBuilder()
                        .title(getString(R.string.v55_tips_permission_lost_title))
                        .message(getString(R.string.v68_photo_sync_permission_warning))
                        .permissionType(3)
                        .build()
                )
                V5TraceEx.contentShowEvent("__WINDOW__", "CoSetting", "NO_Authority", "PhotoAlbum", null)
            } else {
                photoSyncItemstatusChange()
            }
        } else {
            val args = DialogHelper.ArgsBuilder()
                .title(getString(R.string.v52_close_photo_sync_button_title))
                .message(getString(R.string.v52_close_photo_sync_button_content))
                .negativeBtn(resources.getString(R.string.v52_close_sync_button_confirm))
                .positiveBtn(resources.getString(R.string.v52_close_sync_button_cancle))
                .btnStyle(1)
                .anchor("CloseConfirmed")
                .build()
            args.putString("CloseItem", "PHOTO")
            showDialog(StandardDialogFragment(), args)
            V5TraceEx.contentShowEvent(
                "__WINDOW__",
                "CoSetting",
                "Confirm_Close",
                "PhotoAlbum",
                null
            )
        }
    }

    /**
     * The photo state is saved through the PhotoAutoBackupUtils total flag rather than a
     * SyncSwitcherManager key. The Wi-Fi-only item is refreshed from storage. Turning on reloads
     * the album list and turning off hides it; notifyDataSetChanged redraws the current rows
     * either way.
     */
    private fun photoSyncItemstatusChange() {
        mPhotoItem.toggle()
        PhotoAutoBackupUtils.setBackupTotalFlag(mPhotoItem.isChecked)
        wifiOnlyChecked = PhotoAutoBackupUtils.getBackupWifiOnlyFlag()
        onlyWifiItem.isChecked = wifiOnlyChecked
        if (mPhotoItem.isChecked) {
            reloadPhotoList()
        } else {
            photo_list_layout.visibility = View.GONE
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Same flow as SMS, gated on call log read and write permission with dialog type 4, and tagged
     * CALLLOG for the confirm dialog.
     */
    private fun calllogSyncItemClick() {
        if (!mCalllogItem.isChecked) {
            if (!PermissionHelper.isCalllogCanReadAndWrite(activity)) {
                showDialog(
                    PermissionDialogFragment(), DialogHelper.ArgsBuilder()
                        .permissionType(4).build()
                )
                V5TraceEx.contentShowEvent("__WINDOW__", "CoSetting", "NO_Authority", "calllogs", null)
            } else {
                calllogSyncItemstatusChange()
            }
        } else {
            val args = DialogHelper.ArgsBuilder()
                .title(getString(R.string.v52_close_calllog_sync_button_title))
                .message(getString(R.string.v52_close_calllog_sync_button_content))
                .negativeBtn(resources.getString(R.string.v52_close_sync_button_confirm))
                .positiveBtn(resources.getString(R.string.v52_close_sync_button_cancle))
                .btnStyle(1)
                .anchor("CloseConfirmed")
                .build()
            args.putString("CloseItem", "CALLLOG")
            showDialog(StandardDialogFragment(), args)
            V5TraceEx.contentShowEvent("__WINDOW__", "CoSetting", "Confirm_Close", "calllogs", null)
        }
    }

    /**
     * Toggles and saves the call log switch. A call log backup starts only when the switch ends up
     * on.
     */
    private fun calllogSyncItemstatusChange() {
        mCalllogItem.toggle()
        SyncSwitcherManager.saveBoolean("CALLLOG_IS_AUTO_SYNC", mCalllogItem.isChecked)
        if (mCalllogItem.isChecked) {
            AutoBackupTask.getIntance(applicationContext).startBackupCalllogWhenOpenSetting()
        }
    }

    /**
     * Binds BackupAlbumInfo rows to a name and an on/off check. A row click changes the shared
     * info object and saves the whole list through PhotoAutoBackupUtils, so the stored flags
     * follow what is shown.
     */
    class PhotoListRecycleAdapter( private val context: Context, private var backupAlbumInfoList: List<BackupAlbumInfo>) :
        RecyclerView.Adapter<PhotoListViewHolder>() {
        private val mInflater: LayoutInflater = LayoutInflater.from(context)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoListViewHolder {
            val holder =
                mInflater.inflate(R.layout.v52_setting_photo_list_item, parent, false)
            return PhotoListViewHolder(holder)
        }

        /**
         * Rows of type 0 and type 1 use fixed string resources instead of the album name; other
         * types show the album's own name.
         */
        override fun onBindViewHolder(holder: PhotoListViewHolder, position: Int) {
            val info = backupAlbumInfoList[position]
            var albumName = info.album.albumName
            if (info.type == 0) {
                albumName = context.getString(R.string.v53_photo_camera_photo_name)
            } else if (info.type == 1) {
                albumName = context.getString(R.string.photo_displayname_video)
            }
            holder.photoName.text = albumName
            holder.checkedTextView.checkMarkDrawable =
                context.resources.getDrawable(R.drawable.v5_button_on_off)
            holder.checkedTextView.isChecked = info.backupFlag
            // The listener is set on each bind and captures this info, so a recycled holder acts
            // on the row it currently shows.
            holder.photoItemRelayout.setOnClickListener {
                holder.checkedTextView.toggle()
                info.backupFlag = holder.checkedTextView.isChecked
                PhotoAutoBackupUtils.saveBackupFlags(backupAlbumInfoList)
            }
        }

        override fun getItemCount(): Int = backupAlbumInfoList.size

        fun updateListView(backupAlbumInfoList: List<BackupAlbumInfo>?) {
            // Replaces the rows and redraws all of them. A null list throws through the !!
            // assertion.
            this.backupAlbumInfoList = backupAlbumInfoList!!
            this.notifyDataSetChanged()
        }
    }

    /**
     * Holds the row container, name and check views, looked up once per inflated row.
     */
    class PhotoListViewHolder internal constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var photoItemRelayout: RelativeLayout = itemView.findViewById(R.id.photo_list_item_relayout)
        var photoName: TextView = itemView.findViewById(R.id.photo_list_name)
        var checkedTextView: CheckedTextView = itemView.findViewById(R.id.checked_text_view)

    }


    /**
     * Page values for setPage. BOOTSET_BROADCAST_ACTION equals the action sent when the
     * boot-wizard button is pressed.
     */
    companion object {
        private const val TAG = "MainSettingFragment"
        const val PAGE_BOOT_WIZARD = 1
        const val PAGE_SYNC_SERVICES = 2
        const val PAGE_LE_SYNC = 3
        const val PAGE_LE_SYNC_FIRST_ENTRY = 4
        const val BOOTSET_BROADCAST_ACTION = "com.lenovo.leos.cloud.sync.action.BOOT_SET_FINISHED"
    }
}
