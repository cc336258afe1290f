/*
 * Shows a header strip of up to four recently used apps, each with its own restore, download or
 * install state. assignParent must run before show or cancel, because both throw without it. It
 * ties the view model's recentAppList to init, which fills the icon slots, and restoreLiveData to
 * onNotifyEvent, which routes task progress to updateIcon by package name. Each slot view's tag
 * holds an IconHolder whose AppInfo is changed in place and then redrawn. A package-change
 * receiver is registered on resume and unregistered on destroy or cancel, and isCanceled lives in
 * the companion, so a user's close is shared by every instance in the process.
 */
package com.lenovo.leos.cloud.sync.appv2.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModelStoreOwner

import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo
import com.lenovo.leos.cloud.lcp.task.apptask.AppTaskUtils
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.State
import com.lenovo.leos.cloud.sync.UIv5.view.RadiusImageView
import com.lenovo.leos.cloud.sync.appv2.activity.AppMainActivityV56
import com.lenovo.leos.cloud.sync.appv2.activity.AppRecentUseActivityV56
import com.lenovo.leos.cloud.sync.appv2.model.AppViewModel
import com.lenovo.leos.cloud.sync.appv2.util.icon.AsyncImageLoader
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.v5track.V5TraceEx

import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Instances come only from generateView; the view is inert until assignParent wires it to a
 * component and a view model.
 */
class NotifyHeaderView private constructor(private val mContext: Context) : LifecycleObserver {
    companion object {
        const val TAG = "NotifyHeaderViewApp"
        /**
         * Set to true only by a user tap on close, and reset to false by cancel(false); while
         * true, show removes the header instead of adding it.
         */
        var isCanceled = false//被用户取消显示

        fun generateView(context: Context): NotifyHeaderView {
            return NotifyHeaderView(context)
        }
    }


    /**
     * Inflated without a parent, so it has none until wrapRootView places it inside a FrameLayout.
     */
    private val rootView: View = LayoutInflater.from(mContext).inflate(R.layout.app_notify, null)
    private var appComponent: AppMainComponent? = null
    private var viewModel: AppViewModel? = null


    /**
     * Runs after rootView is inflated, because property initializers and init blocks run in
     * declaration order; the close button counts as a user cancel.
     */
    init {
        rootView.findViewById<View>(R.id.app_notify_cancel).setOnClickListener {
            cancel(true)
        }

        rootView.findViewById<TextView>(R.id.v56_app_notify_need_restore_show_all).setOnClickListener {
            showAll()
        }
    }

    /**
     * Four fixed slots filled from index 0 by init; each slot gets its IconHolder tag lazily on
     * first render.
     */
    private val icons = arrayOf(
            rootView.findViewById<View>(R.id.app_notify_first_icon),
            rootView.findViewById<View>(R.id.app_notify_second_icon),
            rootView.findViewById<View>(R.id.app_notify_third_icon),
            rootView.findViewById<View>(R.id.app_notify_end_icon)
    )

    /**
     * For a package: URI the scheme-specific part is the package name. Passing installing,
     * finished and result 0 makes the matching slot show INSTALLED.
     */
    private val packageChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            LogUtil.d(TAG, "packageChangeReceiver " + intent?.action)
            updateIcon(intent?.data?.schemeSpecificPart, false, true, -1, 0, true)
        }
    }


    /**
     * A progress other than -1 is a download update, where task status 3 renders as paused. A
     * progress of -1 is a task event whose params carry the package name under key_task_uuid. AUTO
     * tasks are installs started by install(); the others are restore tasks.
     */
    private fun onProgress(notifyEntry: Result.Progress<TaskInfo>) {
        val taskInfo = notifyEntry.item
        if (taskInfo != null) {
            if (notifyEntry.progress != -1) {
                updateIcon(taskInfo.uuid, taskInfo.status == 3, notifyEntry.state == State.INSTALL, notifyEntry.progress, installInfo = notifyEntry.extra as? ApplicationInfo?)
            } else {
                // This value is compared against each slot's packageName, so a missing key makes
                // updateIcon return without effect.
                val uuid = taskInfo.params?.getString("key_task_uuid")
                if (taskInfo.taskType == TaskHolder.TaskType.AUTO) {
                    // 结果码 8 表示安装包已被删除，此时不取安装信息
                    val installInfo = if (taskInfo.result == 8) {
                        null
                    } else {
                        taskInfo.params?.getParcelable<ApplicationInfo>("KEY_APP_INSTALL_INFO")
                    }
                    // Statuses other than 4 and 6 keep the slot in the install-ongoing state; 4
                    // and 6 are passed on as finished, together with the task result.
                    if (taskInfo.status != 4 && taskInfo.status != 6) {
                        updateIcon(uuid, false, true, -1, installInfo = installInfo)
                    } else {
                        updateIcon(uuid, false, true, -1, taskInfo.result, true, installInfo)
                    }
                } else {
                    LogUtil.d(TAG, "onTaskEvent status " + taskInfo.status + " " + taskInfo.params?.getString("key_task_uuid"))

                    // Statuses 4 and 6 are handled as finished; the installing flag decides
                    // whether updateIcon treats the code as an install outcome or a download
                    // outcome.
                    if (taskInfo.status == 4 || taskInfo.status == 6) {
                        val installing = taskInfo.params?.getBoolean("KEY_IS_INSTALLING", false) ?: false


                        // Falls back to the task result when params are null or the key is absent.
                        val resultCode = taskInfo.params?.getInt("KEY_APP_INSTALLER_RESULT_CODE", taskInfo.result)
                                ?: taskInfo.result

                        val installInfo = taskInfo.params?.getParcelable<ApplicationInfo>("KEY_APP_INSTALL_INFO")


                        // The installer's code replaces the task result only when the task
                        // reported 0 and the installer code is not 1. For example, result 0 with
                        // installer code 5 passes 5, result 0 with code 1 passes 0, and result 2
                        // passes 2.
                        updateIcon(uuid, false, installing, 100, if (taskInfo.result == 0 && resultCode != 1) { resultCode } else {
                            taskInfo.result
                        }, true, installInfo)
                    } else if (taskInfo.status == 1) {
                        // Status 1 shows downloading at 0 percent, and status 3 shows paused.
                        updateIcon(uuid, false, false, 0)
                    } else if (taskInfo.status == 3) {
                        updateIcon(uuid, true, false, 0)
                    }

                }
            }
        }
    }

    private fun onFinish() {
        LogUtil.d(TAG, "onFinish ")
        clearState()
    }

    private var defaultIcon: Bitmap? = null

    /**
     * Decodes the bundled default drawable whenever defaultIcon is null.
     */
    private fun getDefaultIcon(): Bitmap {
        return defaultIcon ?: BitmapFactory.decodeResource(mContext.resources, R.drawable.v4_default_icon)
    }

    /**
     * Called when a restore run succeeds. Any slot left in a transient status goes back to
     * NOT_INSTALL if it was installing, so Install is offered, or to null otherwise, so the
     * restore button shows. Every filled slot is then redrawn with progress -1.
     */
    private fun clearState() {
        LogUtil.w(TAG, "clearState")
        icons.forEach {
            val iconHolder = it.tag as? IconHolder
            iconHolder?.appInfo?.let { app ->
                if (app.appStatus != null && app.appStatus != AppStatus.INSTALLED && app.appStatus != AppStatus.NOT_INSTALL && app.appStatus != AppStatus.LOCAL_NOT_INSTALL) {
                    app.appStatus = if (app.isInstalling) AppStatus.NOT_INSTALL else null
                }
            }
            iconHolder?.appInfo?.let { app ->
                updateIcon(it, app)
            }
        }

    }

    /**
     * Updates only the first slot whose AppInfo has this package name, then redraws it; a null
     * name or no match does nothing. Example: the receiver's call (installing, finished, result 0)
     * gives INSTALLED. A finished non-install with result 3 drops the progress to -1 and shows a
     * failure toast.
     */
    private fun updateIcon(packageName: String?, isPausing: Boolean, isInstalling: Boolean = false, progress: Int = -1, resultCode: Int = 0, isFinished: Boolean = false, installInfo: ApplicationInfo? = null) {
        if (packageName == null) {
            return
        }
        LogUtil.i(TAG, "updateIcon $packageName isInstalling $isInstalling process $progress" + " resultCode $resultCode isFinished $isFinished")
        var realProgress = progress
        for (icon in icons) {
            val iconHolder = icon.tag as? IconHolder
            val iconPackage = iconHolder?.appInfo?.packageName
            if (iconHolder != null && iconPackage == packageName) {
                // Set before the status is worked out, so result 8 can clear it again below.
                iconHolder.appInfo!!.isInstalling = isInstalling
                if (isInstalling) {
                    iconHolder.appInfo!!.appStatus = when {
                        isFinished -> {
                            when (resultCode) {
                                0 -> {
                                    AppStatus.INSTALLED
                                }
                                8 -> {
                                    ToastUtil.showMessage(mContext, R.string.apk_zip_deleted)
                                    iconHolder.appInfo!!.isInstalling = false
                                    null
                                }
                                else -> {
                                    AppStatus.NOT_INSTALL
                                }
                            }
                        }
                        else -> {
                            AppStatus.DOWNLOADING
                        }
                    }
                    // Overwritten even with null, so a later install() on this app finds no path,
                    // shows the deleted-package toast and falls back.
                    iconHolder.appInfo!!.appInfo = installInfo
                } else if (isFinished) {
                    if (resultCode != 0) {
                        realProgress = -1
                        ToastUtil.showMessage(mContext.applicationContext, mContext.getString(R.string.v56_app_download_failed, iconHolder.appInfo?.name))
                    }
                }
                // Unfinished events always end as PAUSING or DOWNLOADING, replacing the
                // DOWNLOADING chosen in the installing branch above.
                if (!isFinished) {
                    iconHolder.appInfo!!.appStatus = if (isPausing) AppStatus.PAUSING else AppStatus.DOWNLOADING
                }

                updateIcon(icon, iconHolder.appInfo!!, realProgress)
                break;
            }
        }
    }

    /**
     * Draws one slot from its AppInfo. The click listener is cleared first, so a listener from an
     * earlier status never survives. Artwork reloads only for CloudAppInfo when the
     * package#version key on the image differs, which keeps frequent progress updates from
     * reloading images. Any status other than paused, install-needed or installed shows installing
     * text, a progress bar when progress is at least 0, or else the restore button.
     */
    private fun updateIcon(icon: View, appInfo: AppInfo, progress: Int = -1) {
        icon.visibility = View.VISIBLE
        val iconHolder = (icon.tag as? IconHolder) ?: IconHolder.generateHolder(icon)
        icon.tag = iconHolder
        iconHolder.setOnClickListener(null)
        if (appInfo is CloudAppInfo && (appInfo.packageName + "#" + appInfo.version) != iconHolder.icon?.tag) {
            iconHolder.icon?.tag = appInfo.packageName + "#" + appInfo.version
            AsyncImageLoader.getInstance(mContext).loadImage(appInfo, iconHolder.icon, getDefaultIcon())
        }
        iconHolder.appInfo = appInfo
        when (appInfo.appStatus) {
            AppStatus.PAUSING -> {
                iconHolder.stateDes?.visibility = View.VISIBLE
                iconHolder.stateDes?.setText(R.string.app_pausing)
                iconHolder.progress?.visibility = View.GONE
                iconHolder.needDownload?.visibility = View.GONE
            }
            AppStatus.NOT_INSTALL, AppStatus.LOCAL_NOT_INSTALL -> {
                iconHolder.stateDes?.visibility = View.VISIBLE
                iconHolder.stateDes?.setText(R.string.app_top_bar_install)
                iconHolder.progress?.visibility = View.GONE
                iconHolder.needDownload?.visibility = View.GONE
                iconHolder.setOnClickListener {
                    install(appInfo)
                }
            }
            AppStatus.INSTALLED -> {
                iconHolder.stateDes?.visibility = View.VISIBLE
                iconHolder.stateDes?.setText(R.string.app_installed)
                iconHolder.progress?.visibility = View.GONE
                iconHolder.needDownload?.visibility = View.GONE
            }
            else -> {
                if (appInfo.isInstalling) {
                    iconHolder.stateDes?.visibility = View.VISIBLE
                    iconHolder.stateDes?.setText(R.string.v56_install_ongoing)
                    iconHolder.progress?.visibility = View.GONE
                    iconHolder.needDownload?.visibility = View.GONE
                } else {
                    if (progress >= 0) {
                        iconHolder.stateDes?.visibility = View.GONE
                        iconHolder.progress?.visibility = View.VISIBLE
                        iconHolder.progressBar?.progress = progress
                        iconHolder.needDownload?.visibility = View.GONE
                    } else {
                        iconHolder.stateDes?.visibility = View.GONE
                        iconHolder.progress?.visibility = View.GONE
                        iconHolder.needDownload?.visibility = View.VISIBLE
                        iconHolder.setOnClickListener {
                            restoreApp(appInfo)
                        }
                    }
                }
            }
        }
    }

    /**
     * Caches the child views of one slot; the click listener goes on the whole slot view, not on a
     * child.
     */
    private class IconHolder(private val mRootView: View) {
        var needDownload: View? = null
        var progressBar: ProgressBar? = null
        var progress: View? = null
        var stateDes: TextView? = null
        var icon: RadiusImageView? = null
        var appInfo: AppInfo? = null


        fun setOnClickListener(l: View.OnClickListener?) {
            mRootView.setOnClickListener(l)
        }

        companion object {
            fun generateHolder(view: View): IconHolder {
                val holder = IconHolder(view)

                holder.needDownload = view.findViewById(R.id.photo_notify_icon_restore)
                holder.progress = view.findViewById(R.id.photo_notify_icon_progress)
                holder.progressBar = view.findViewById(R.id.photo_notify_icon_progress_value)
                holder.stateDes = view.findViewById(R.id.photo_notify_icon_installed)
                holder.icon = view.findViewById(R.id.photo_notify_icon_img)
                return holder
            }
        }


    }


    /**
     * Shows the strip only for a non-empty list. It sends a tracking string of package:code pairs
     * joined by semicolons, with 2 for needs install, 3 for installed and 1 otherwise, such as
     * "a:2;b:1". It then fills slots in list order and hides the unused ones.
     */
    private fun init(obj: List<AppInfo>?) {
        LogUtil.d(TAG, "init obj $obj")
        rootView.visibility = if (obj.isNullOrEmpty()) View.GONE else View.VISIBLE
        appComponent?.showHeaderViewIfNeed()

        if (!obj.isNullOrEmpty()) {
            val sb = StringBuilder()
            obj.forEach {
                if (sb.isNotEmpty()) {
                    sb.append(";")
                }
                sb.append(it.packageName)
                sb.append(":")
                when (it.appStatus) {
                    AppStatus.NOT_INSTALL, AppStatus.LOCAL_NOT_INSTALL -> {
                        sb.append("2")
                    }
                    AppStatus.INSTALLED -> {
                        sb.append("3")
                    }
                    else -> {
                        sb.append("1")
                    }
                }
            }
            V5TraceEx.contentShowEventWithTab("App", "App", "App_add", sb.toString(), null)
        }


        when (obj?.size) {
            1 -> {
                updateIcon(icons[0], obj[0])
                icons[1].visibility = View.GONE
                icons[2].visibility = View.GONE
                icons[3].visibility = View.GONE
            }
            2 -> {
                updateIcon(icons[0], obj[0])
                updateIcon(icons[1], obj[1])
                icons[2].visibility = View.GONE
                icons[3].visibility = View.GONE
            }
            3 -> {
                updateIcon(icons[0], obj[0])
                updateIcon(icons[1], obj[1])
                updateIcon(icons[2], obj[2])
                icons[3].visibility = View.GONE
            }
            4 -> {
                updateIcon(icons[0], obj[0])
                updateIcon(icons[1], obj[1])
                updateIcon(icons[2], obj[2])
                updateIcon(icons[3], obj[3])
            }
            // An empty or null list removes the header as a non-user cancel, which unregisters the
            // receiver and resets isCanceled to false.
            null, 0 -> {
                cancel(false)
            }
        }
    }


    private fun showAll() {
        V5TraceEx.clickEvent("__Page__", "App", "SeeMore", null, null, null)
        val intent = Intent(mContext, AppRecentUseActivityV56::class.java)
        mContext.startActivity(intent)
    }


    /**
     * Needs the ApplicationInfo stored by a finished task to locate the APK. Without it, the
     * unfinished, non-installing update sets DOWNLOADING at progress -1, so the slot shows the
     * restore button again.
     */
    private fun install(appInfo: AppInfo) {
        if (appInfo.appInfo == null) {
            LogUtil.e(TAG, "install ${appInfo.packageName} path is null")
            ToastUtil.showMessage(mContext, R.string.apk_zip_deleted)
            updateIcon(appInfo.packageName, false, false, -1)
            return
        }
        V5TraceEx.clickEvent("__Page__", "App", "Install", null, appInfo.packageName, "1")
        val trackEvent = TrackEvent()
                .setParamSourcePN("App")
                .setParamForm(if ((appInfo as? CloudAppInfo)?.isStoreapp == true) "1" else "2")
        val params = TaskParams.App(mContext, trackEvent)
        // The AUTO type sends this task's events through the AUTO branch of onProgress.
        params.taskType = TaskHolder.TaskType.AUTO
        TaskCenterManager.startSync(params, AppTaskUtils.serializeInstallInfo(appInfo.appInfo.publicSourceDir, appInfo.appInfo.packageName))
    }

    /**
     * Restore works only when the context is AppMainActivityV56; any other context just logs an
     * error. The app is first marked to ignore its newer version.
     */
    private fun restoreApp(appInfo: AppInfo) {
        V5TraceEx.clickEvent("__Page__", "App", "Recover", null, appInfo.packageName, "1")
        appInfo.ignoredNewVersion()
        val activity = mContext as? AppMainActivityV56
        if (activity != null) {
            activity.tryRestore(appInfo)
        } else {
            LogUtil.e(TAG, "restoreApp $appInfo error")
        }
    }

    /**
     * Records whether the user closed the header, detaches it from the component and unregisters
     * the package receiver.
     */
    private fun cancel(byUser: Boolean) {
        if (appComponent == null) {
            throw RuntimeException("must assignParent  before cancel")
        }
        if (byUser) {
            V5TraceEx.clickEvent("__Page__", "App", "close", null, null, null)
        }
        LogUtil.d(TAG, "cancel")
        isCanceled = byUser
        rootView.visibility = View.GONE
        appComponent!!.removeHeaderView()
        LogUtil.d(TAG, "destroy when cancel")
        destroy()
    }

    /**
     * Reuses an existing parent, so repeated show calls never add rootView to a second parent,
     * which Android rejects with an exception.
     */
    private fun wrapRootView(): ViewGroup {
        return ((rootView.parent as? ViewGroup) ?: FrameLayout(mContext).apply {
            addView(this@NotifyHeaderView.rootView)
        })
    }

    /**
     * Keeps rootView hidden until init receives the list and sets its visibility; freshView starts
     * that query.
     */
    fun show() {
        if (appComponent == null) {
            throw RuntimeException("must assignParent  before show")
        }
        LogUtil.d(TAG, "show")
        rootView.visibility = View.GONE
        if (!isCanceled) {
            val rootView = wrapRootView()
            appComponent!!.addHeaderView(rootView)
            freshView()
        } else {
            LogUtil.d(TAG, "show ignored because canceled by user")
            appComponent!!.removeHeaderView()
        }
    }

    /**
     * The view model is resolved through Koin from the given owner. Both observers stop with
     * lifecycleOwner, so updates reach init and onNotifyEvent only while it is active.
     */
    fun assignParent(component: AppMainComponent, owner: ViewModelStoreOwner, lifecycleOwner: LifecycleOwner) {
        LogUtil.d(TAG, "assignParent")
        appComponent = component
        viewModel = owner.getViewModel()
        viewModel?.recentAppList?.observe(lifecycleOwner) {
            init(it)
        }
        viewModel?.restoreLiveData?.observe(lifecycleOwner) {
            onNotifyEvent(it)
        }
    }

    /**
     * Only Progress and Success change the view; all other results and null are ignored.
     */
    private fun onNotifyEvent(notifyEntry: Result<TaskInfo>?) {
        when (notifyEntry) {
            is Result.Progress -> onProgress(notifyEntry)
            is Result.Success -> onFinish()
            else -> {}
        }
    }

    private fun freshView() {
        viewModel?.queryRecentAppList()
    }

    /**
     * Can also be reached through cancel, so it may run twice; unregistering an unregistered
     * receiver throws, and that is caught below.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        LogUtil.d(TAG, "destroy")
        unRegisterListener()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        LogUtil.d(TAG, "resume")
        registerListener()
    }


    /**
     * Runs on every ON_RESUME. The package data scheme is needed because package broadcasts carry
     * a package: URI and would not match a filter without it.
     */
    private fun registerListener() {
        try {
            val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED)
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED)
            filter.addDataScheme("package")
            mContext.registerReceiver(packageChangeReceiver, filter)
        } catch (e: Exception) {
            LogUtil.e(TAG, "registerReceiver package add $e")
        }
    }

    private fun unRegisterListener() {
        try {
            mContext.unregisterReceiver(packageChangeReceiver);
        } catch (e: Exception) {
            LogUtil.w(TAG, "unRegisterListener $e")
        }
    }

}
