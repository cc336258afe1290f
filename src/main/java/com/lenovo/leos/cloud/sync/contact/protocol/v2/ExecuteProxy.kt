/*
 * Shows the "cloud space full" tip dialog, and runs a task after background availability checks.
 * The dialog overloads build the same HTML message and tinted positive-button label. The
 * three-argument overload handles clicks itself, while the DialogHelper overload passes an anchor
 * and leaves clicks to the helper. asyncExecuteTask runs InnerAsyncTask on the shared thread pool.
 * Its result is the first failing check's flag or 0, and the task runs on the main thread only for
 * 0 before the callback gets the result.
 */
package com.lenovo.leos.cloud.sync.contact.protocol.v2

import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan

import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.Config
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.V52ErrorPreAvoid
import com.lenovo.leos.cloud.sync.common.util.DialogUtil
import com.lenovo.leos.cloud.sync.common.util.IntentUtil
import com.lenovo.leos.cloud.sync.common.util.StringUtils
import com.lenovo.leos.cloud.v5track.V5TraceEx

/**
 * 此处代理为空间检测不足、降级实现
 */
object ExecuteProxy {
    const val TAG = "ExecuteProxy"
    /** 单条联系人，约140byte */
    const val SPACE_ONE_CONTACT = 140L //byte

    /*
    * 空间不足时，默认按单联系人数据量进行提示
    */
    fun showSpaceFullTip(context: Context){
        // Uses the single-contact size as the estimate, and sets no callback.
        showSpaceFullTip(context, SPACE_ONE_CONTACT, null)
    }

    fun showSpaceFullTip(context: Context, possibleSize: Long){
        showSpaceFullTip(context, possibleSize, null)
    }

    fun showSpaceFullTip(context: Context, possibleSize: Long = SPACE_ONE_CONTACT, callback: ((Int?)->Unit)? = null){
        // Records the space-lack window display; the DialogHelper overload below records no such
        // event.
        V5TraceEx.contentShowEvent("__WINDOW__", "App", "Space_lack", null, null)
        // The second size placeholder is always filled with the formatted size of 0 bytes.
        val spaceStr = String.format(context.resources.getString(R.string.contact_space_full_content),
                StringUtils.formatFileSize(possibleSize), StringUtils.formatFileSize(0))
        val htmlContent = Html.fromHtml(spaceStr)
        val btnText = context.resources.getString(R.string.v5_up_space)
        val spannableString = SpannableStringBuilder(btnText)

        spannableString.setSpan(ForegroundColorSpan(context.resources.getColor(R.color.v5_btn_color)), 0,
                btnText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        DialogUtil.showTipDialog(context,
                context.resources.getString(R.string.contact_space_full), htmlContent, spannableString,
                context.resources.getString(R.string.v52_sync_contact_once), false,
                DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            V5TraceEx.clickEventWindow("App", "Up_space", null, "Space_lack")
                            // Opens the space purchase URL from Config with "?from=5" appended.
                            IntentUtil.onClickGoTarget(context, Config.getSpaceBuyUrl() + "?from=5")
                        }

                        else -> {
                            // Every other button, including the negative one, only records the
                            // no-backup click.
                            V5TraceEx.clickEventWindow("App", "No_backups", null, "Space_lack")
                        }
                    }
                    // The callback gets the DialogInterface button constant, such as
                    // BUTTON_POSITIVE, and runs before the dialog is dismissed.
                    callback?.invoke(which) // 提前回调
                    dialog.dismiss()
                },
                false)
    }

    /**
     * Shows the same message and button as above, through the caller's DialogHelper with the given
     * anchor; no trace event, click listener or callback is set here.
     */
    fun showSpaceFullTip(context: Context, helper: DialogHelper, possibleSize: Long = SPACE_ONE_CONTACT, anchor: String) {
        val spaceStr = String.format(context.resources.getString(R.string.contact_space_full_content),
                StringUtils.formatFileSize(possibleSize), StringUtils.formatFileSize(0))
        val htmlContent = Html.fromHtml(spaceStr)
        val btnText = context.resources.getString(R.string.v5_up_space)
        val spannableString = SpannableStringBuilder(btnText)

        spannableString.setSpan(ForegroundColorSpan(context.resources.getColor(R.color.v5_btn_color)), 0,
                btnText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        helper.showTipDialog(DialogHelper.ArgsBuilder()
                .title(context.resources.getString(R.string.contact_space_full))
                .message(htmlContent)
                .positiveBtn(spannableString)
                .negativeBtn(context.resources.getString(R.string.v52_sync_contact_once))
                .anchor(anchor)
                .build())
    }

    @JvmOverloads
    fun asyncExecuteTask(task: () -> Unit, callback: ((Int?) -> Unit)?, taskInMainThread: Boolean = true, ignoredCheck:Int = 0){
        InnerAsyncTask(task, callback, taskInMainThread, ignoredCheck)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    class InnerAsyncTask(val task: () -> Unit, val callback: ((Int?) -> Unit)?, private var taskInMainThread: Boolean, private var ignoredCheck:Int) : AsyncTask<Void, Int, Int?>() {
        override fun doInBackground(vararg params: Void?): Int? {
            // Each set bit in ignoredCheck skips its check. For example, 3 (LPUST_ERROR plus
            // SERVER_ERROR) leaves only the space check. Checks run in flag order, and the first
            // failure is returned.
            if (ignoredCheck and LPUST_ERROR != LPUST_ERROR && !V52ErrorPreAvoid.isLpustAvailable()) {
                LogUtil.d(TAG, "check lpust")
                return LPUST_ERROR
            }
            if(ignoredCheck and SERVER_ERROR !=  SERVER_ERROR && !V52ErrorPreAvoid.isServiceAvailable()) {
                LogUtil.d(TAG, "check service")
                return SERVER_ERROR
            }
            if(ignoredCheck and SPACE_ERROR !=  SPACE_ERROR ){
                var cloudSize: LongArray? = null
                // A thrown exception leaves cloudSize null, so the space check passes.
                try {
                    cloudSize = UserSpaceUtil.getCloudSize()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                LogUtil.d(TAG,"check space")
                // Space counts as full only when at least two values came back, the first is
                // positive and the second is zero or below.
                if(cloudSize != null && cloudSize.size > 1 && cloudSize[0] > 0 && cloudSize[1] <= 0)
                    return SPACE_ERROR
            }
            // In background mode the task runs here, so it has finished before 0 reaches
            // onPostExecute.
            if(!taskInMainThread)
                task.invoke()
            return 0
        }

        override fun onPostExecute(result: Int?) {
            if(taskInMainThread) {
                // A null result becomes -1, so in main-thread mode the task runs only for 0.
                when(result ?: -1){
                    0 ->task.invoke()
                }
            }
            // The callback always receives the result: 0 on success, or the single failed check's
            // flag.
            callback?.invoke(result)
        }
    }

    /**
     * Powers of two, so several can be combined in ignoredCheck.
     */
    const val LPUST_ERROR: Int = 1
    const val SERVER_ERROR: Int = 2
    const val SPACE_ERROR: Int = 4
    const val USER_CANCEL: Int = 8
}
