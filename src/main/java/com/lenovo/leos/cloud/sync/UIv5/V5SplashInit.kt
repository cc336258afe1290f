/*
 * Runs app startup work and pins home-screen shortcuts. initOnStartup first does runtime setup:
 * init work, contact metadata, a media refresh and the image checksum tasks. It then starts one
 * background thread that loads base data: the lock password, activation, server config,
 * login-dependent downloads, root setup, the last task state and log analysis. addShortCutOnHome
 * records a trace event and skips any id that is already pinned. Otherwise it asks the launcher to
 * pin a shortcut whose intents open the main screen with the target activity stacked on top.
 */
@file:JvmName("V5SplashInit")

package com.lenovo.leos.cloud.sync.UIv5

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.TaskStackBuilder
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.lenovo.base.lib.TheApp
import com.lenovo.base.lib.permission.PermissionM
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil
import com.lenovo.leos.cloud.lcp.sync.modules.common.pilot.LeSyncPilotApi
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.UIv5.util.V5Misc
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskInfoManager
import com.lenovo.leos.cloud.sync.common.auto.Activation
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork
import com.lenovo.leos.cloud.sync.common.auto.configure.AutoBackupConfigDownloader
import com.lenovo.leos.cloud.sync.common.receiver.ShortCutReceiver
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil
import com.lenovo.leos.cloud.sync.common.util.ServerAppConfig
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil
import com.lenovo.leos.cloud.sync.photo.task.ImageDateVarifyTask
import com.lenovo.leos.cloud.sync.photo.util.checksum.AutoImageChecksumFactory
import com.lenovo.leos.cloud.sync.settings.activity.PasswordProtectActivity
import com.lenovo.leos.cloud.sync.settings.util.LogAnalyzer
import com.lenovo.leos.cloud.v5track.V5TraceEx

/**
 * These are the shortcut ids. The album id also picks the trace label in addShortCutOnHome, and
 * any other id is traced as the drive.
 */
const val SHORTCUT_CLOUD_ALBUM_ID = "SHORTCUT_CLOUD_ALBUM_ID"
const val SHORTCUT_CLOUD_DISK_ID = "SHORTCUT_CLOUD_DISK_ID"

fun initOnStartup() {
    initRuntimeEnvironment()
    initBaseData()
}

fun initRuntimeEnvironment() {
    LeSyncAppInitWork.I().init()
    V5Conf.clearHasNewVersionFlag()
    initContactData()

    V5Misc.forceRefreshMedia()
    ImageDateVarifyTask().start()
    val factory = AutoImageChecksumFactory.getInstance()
    factory.startChecksumCompute()
    // Checksum computation always starts, but the comparison starts only for a logged-in user.
    if (LsfWrapper.isUserLogin()) {
        factory.startChecksumCompare(ApplicationUtil.getAppContext(), false)
    }
}

fun initContactData() {

    // Contact metadata is read only when all three permissions are granted; otherwise this step
    // does nothing.
    if (PermissionM.isAllGranted(
            TheApp.getApp(),
            *arrayOf(
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        )
    ) {
        // The local-change query runs on its own thread instead of the caller's.
        ThreadUtil.runOnNewThread {
            ContactMetadataManagerImpl.getInstance()
                .getLastestLocalChange(null)
        }
    }
}

fun initBaseData() {

    // All base data loads on one new thread, in the order written. An exception outside the try
    // block ends the remaining steps of this lambda.
    ThreadUtil.runOnNewThread {

        PasswordProtectActivity.querySafeLockPassword(ApplicationUtil.getAppContext())
        Activation.checkAndRun(ApplicationUtil.getAppContext(), false)

        ServerAppConfig.refreshServerAppConfig(TheApp.getApp())

        // Only the pilot init and the backup config download are guarded. If they fail, the error
        // is logged and root setup, task restore and log analysis still run.
        try {
            if (LsfWrapper.isUserLogin(TheApp.getApp())) {
                LeSyncPilotApi.getIntance().init()
                AutoBackupConfigDownloader.getInstance(TheApp.getApp()).forceStart()
            }
        } catch (e: Exception) {
            LogUtil.e(e)
        }

        // Root setup runs only when the memory size check passes.
        if (AppUtil.checkMemorySize()) {
            RootUtils.getInstance().initRoot()
        }

        val taskInfoManager =
            TaskInfoManager(ApplicationUtil.getAppContext())
        // The last task state is restored only when no restore is already in progress and
        // read-storage permission is granted.
        if (!TaskHoldersManager.isRestoreState() && PermissionUtil.checkPermissionGranted(
                ApplicationUtil.getAppContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            taskInfoManager.restoreLastTaskState()
        }

        LogAnalyzer.analyzeAndFeedback()

    }
}

fun <T : Activity> addShortCutOnHome(
    context: Context,
    targetActivity: Class<T>,
    id: String,
    label: String,
    iconCompat: IconCompat
): Boolean {

    V5TraceEx.setting(
        "ShortCut", if (id == SHORTCUT_CLOUD_ALBUM_ID) "PhotoAlbum" else "LeDrive"
    )

    // Without pin support the function returns false and builds nothing.
    val supportInPlatform = ShortcutManagerCompat.isRequestPinShortcutSupported(context)

    return if (supportInPlatform) {

        // Returning true for an id that is already pinned avoids sending a duplicate pin request.
        val pinned =
            ShortcutManagerCompat.getShortcuts(context, ShortcutManagerCompat.FLAG_MATCH_PINNED)
                .firstOrNull {
                    it.isPinned && it.id == id
                }
        if (pinned != null) {
            LogUtil.d("V5SplashInit", "requestPinShortcut already add $id")
            return true
        }

        // The intents form a back stack with the main activity first and the target on top, so
        // Back from the target leads to the main screen.
        val info = ShortcutInfoCompat.Builder(context, id)
            .setIcon(iconCompat)
            .setShortLabel(label)
            .setIntents(
                TaskStackBuilder.create(context)
                    .addNextIntent(
                        Intent("android.intent.action.VIEW").apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            setClass(context, MainV5Activity::class.java)
                        }
                    )
                    .addNextIntent(
                        Intent("android.intent.action.VIEW").apply {
                            // The shortcut id is passed under the Source key, so the target
                            // activity receives which shortcut opened it.
                            putExtra("Source", id)
                            addFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                            )
                            setClass(context, targetActivity)
                        }
                    )
                    .intents
            ).build()

        // The receiver gets the label in its intent. Request code 0 with FLAG_UPDATE_CURRENT means
        // a later request updates the extras of this same pending intent.
        val callbackIntent = Intent(context, ShortCutReceiver::class.java)
        callbackIntent.putExtra("Label", label)
        val successCallback =
            PendingIntent.getBroadcast(
                context,
                0,
                callbackIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

        // The returned value tells whether the pin request was sent, not whether the user accepted
        // the pin.
        ShortcutManagerCompat.requestPinShortcut(
            context, info, successCallback.intentSender
        )

    } else {
        false
    }
}
