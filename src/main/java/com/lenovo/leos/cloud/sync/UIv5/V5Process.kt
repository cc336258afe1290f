/*
 * Routes a launching activity to its next screen. openMainUI reads a redirect extra and either
 * checks for a disk account or opens the main screen directly. The account check runs as a
 * two-step Job: an IO step looks the account up, then a UI step passes the boolean to a callback.
 * Each start function launches its target inside a runOnUiThread call, then finishes the caller in
 * a nested runOnUiThread call if it is not already finishing.
 */
package com.lenovo.leos.cloud.sync.UIv5

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.text.Html

import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.activity.V5FirstAppRestoreActivity
import com.lenovo.leos.cloud.sync.common.pipeline.IoJobStep
import com.lenovo.leos.cloud.sync.common.pipeline.Job
import com.lenovo.leos.cloud.sync.common.pipeline.UiJobStep
import com.lenovo.leos.cloud.sync.common.util.DialogUtil
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil
import com.lenovo.leos.cloud.sync.disk.activity.DiskMainActivity
import com.lenovo.leos.cloud.sync.disk.util.DiskAccountUtil
import com.lenovo.leos.cloud.sync.disk.util.DiskReaperUtil

fun openMainUI(activity: Activity) {
    val intent = activity.intent

    // A null intent and a missing extra both give false, so the default path is the main activity.
    val specificYunPan = intent?.getBooleanExtra(
        V5SplashActivity.EXTRA_REDIRECT_TO_DISK_MAIN, false
    ) == true

    if (specificYunPan)
        openYunpanGui(activity) else startMainActivity(activity)
}

fun loginUserIsYunpanAccount(result: (Boolean) -> Unit) {
    Job().addFirstSetp(
        object : IoJobStep<Void, Boolean>() {
            override fun execute(input: Void?): Boolean {
                // The lookup is synchronous, so it runs in the IO step, and its result becomes the
                // input of the UI step.
                val hasAccount = DiskAccountUtil.checkDiskAccountExistSync()
                return hasAccount
            }
        }, null
    ).addNextStep(
        object : UiJobStep<Boolean, Void>() {
            override fun execute(input: Boolean?): Void? {
                // The non-null assertion depends on the IO step always returning a Boolean, and
                // the callback runs from the UI step.
                result.invoke(input!!)
                return null
            }
        }
    ).beginJob()
}

private fun openYunpanGui(activity: Activity) {
    loginUserIsYunpanAccount {
        if (it)
            startYunpanActivity(activity)
        else {
            val title = activity.getString(R.string.disk_file_delte_confirm_title)
            val msg = activity.getString(
                R.string.disk_tip_no_disk_account
            ).let {
                // The tip string is parsed as HTML so that its markup renders in the dialog.
                Html.fromHtml(it)
            }
            val tvCancel = activity.getString(R.string.disk_tip_no_disk_account_use_sync)
            DialogUtil.showTipDialog(
                activity, title, msg, tvCancel, null, false
            ) { dialog: DialogInterface, which: Int ->
                startMainActivity(activity)
            }
        }
    }
}

fun startMainActivity(activity: Activity) = ThreadUtil.runOnUiThread {
    val intent =
        Intent(activity, com.lenovo.leos.cloud.sync.common.Config.sMAIN_ACTIVITY)
    // NEW_TASK together with CLEAR_TASK replaces the whole existing task with the main activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    // Extras from the launching intent are copied over, so the main activity receives the same
    // launch extras.
    activity.intent?.let {
        if (it.extras != null) {
            intent.putExtras(it)
        }
    }
    activity.startActivity(intent)
    // Finishing is queued separately after startActivity, and the isFinishing check avoids calling
    // finish on an activity that is already finishing.
    ThreadUtil.runOnUiThread {
        if (!activity.isFinishing) {
            activity.finish()
        }
    }
}

fun startFirstAppRestore(activity: Activity) = ThreadUtil.runOnUiThread {
    activity.startActivity(Intent(activity, V5FirstAppRestoreActivity::class.java))
    ThreadUtil.runOnUiThread {
        if (!activity.isFinishing) {
            activity.finish()
        }
    }
}

fun startYunpanActivity(activity: Activity) = ThreadUtil.runOnUiThread {
    activity.startActivity(Intent(activity, DiskMainActivity::class.java))
    ThreadUtil.runOnUiThread {
        if (!activity.isFinishing) {
            activity.finish()
        }
    }
    // This runs after the finish is queued and still uses the same activity as its argument.
    DiskReaperUtil.reaperDiskEnterFromShorcut(activity)
}
