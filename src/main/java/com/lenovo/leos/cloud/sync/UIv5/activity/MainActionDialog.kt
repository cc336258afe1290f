package com.lenovo.leos.cloud.sync.UIv5.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelStoreOwner

import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.inter.ActionResult
import com.lenovo.leos.cloud.sync.UIv5.inter.MainAction
import com.lenovo.leos.cloud.sync.UIv5.viewmodel.MainViewModel
import com.lenovo.leos.cloud.sync.common.Config
import com.lenovo.leos.cloud.sync.common.util.IntentUtil
import com.lenovo.leos.cloud.sync.common.util.StringUtils
import com.lenovo.leos.cloud.sync.photo.activity.PhotoMainActivityV6
import com.lenovo.leos.cloud.v5track.V5TraceEx

import java.util.Date

import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Put on the main and close buttons while the backup task is enabled; onBtnClick compares against
 * it to pick the button's action and the exit trace label.
 */
private const val TAG_TODO = "todo"

private const val LOGTAG = "MainActionDialog"

class MainActionDialog(context: Context) : Dialog(context, R.style.MainActionDialog) {

    /**
     * Null when the context is not a LifecycleOwner; in that case onCreate registers no result
     * observer.
     */
    private val lifecycleOwner: LifecycleOwner? = context as? LifecycleOwner

    /**
     * The cast throws ClassCastException if the context is not a ViewModelStoreOwner, so the
     * dialog must be built from such a context.
     */
    private val mainViewModel: MainViewModel = (context as ViewModelStoreOwner).getViewModel()

    /**
     * Should be assigned before the dialog is shown, because onCreate renders whatever value is
     * here through update.
     */
    var data: MainAction? = null

    /**
     * True between a claim request from this dialog and its result; other emissions are ignored.
     */
    private var awaitingResult = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_action_dialog)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        findViewById<ImageView>(R.id.imageButton).setOnClickListener(::onBtnClick)
        findViewById<ImageView>(R.id.main_aciton_close).setOnClickListener(::onBtnClick)
        findViewById<ImageView>(R.id.main_action_success_close).setOnClickListener(::onBtnClick)
        findViewById<View>(R.id.main_action_item_backup).setOnClickListener(::onBtnClick)
        findViewById<View>(R.id.main_action_item_signin).setOnClickListener(::onBtnClick)

        // Runs after setContentView because update looks up views that only exist once the layout
        // is inflated.
        update(data)

        lifecycleOwner?.let { owner ->
            mainViewModel.mainActionResult.observe(owner, Observer {
                // Only results of a request made by this dialog are handled; each hides the
                // spinner. Only a Success carrying a non-null ActionResult switches to the success view.
                if (!awaitingResult) return@Observer
                awaitingResult = false
                it.let {
                    when (it) {
                        is Result.Success -> {
                            // A Success whose data is null is only used to hide the spinner; no
                            // success view appears.
                            val actionData = it.data as ActionResult?
                            actionData?.let {
                                showSuccessView(actionData)
                            }
                        }
                        else -> {}
                    }
                    // Reached for every handled result, failures included, so the spinner started
                    // by goAndGet is always hidden.
                    showLoading(false)
                }
            })
        }

        LogUtil.d(LOGTAG, "mainViewModel $mainViewModel")
    }

    public fun update(data: MainAction?) {
        this.data = data
        val btn = findViewById<ImageView>(R.id.imageButton)
        initBtn(btn, data != null && data.isBackupEnable)
        findViewById<TextView>(R.id.main_action_backup_item).text = data?.let {
            val text = context.resources.getString(R.string.main_action_backup_item)
            it.formatBackup(text)
        }
        findViewById<TextView>(R.id.main_action_signin_item).text = data?.let {
            val text = context.resources.getString(R.string.main_action_signin_item)
            it.formatSignIn(text)
        }
    }

    /**
     * 初始化按钮
     */
    private fun initBtn(btn: View, enable: Boolean) {
        // Each branch also logs a window-show event, so every update call reports one.
        if (enable) {
            findViewById<ImageView>(R.id.imageView8).setImageResource(R.drawable.action_main_dialog_bg_todo)
            findViewById<ImageView>(R.id.imageButton).setImageResource(R.drawable.action_main_dialog_btn_todo)
            btn.setTag(TAG_TODO)
            findViewById<ImageView>(R.id.main_aciton_close).setTag(TAG_TODO)
            V5TraceEx.windowShowEvent("Mainpage", "newuser_task", null)
        } else {
            findViewById<ImageView>(R.id.imageView8).setImageResource(R.drawable.action_main_dialog_bg_get)
            findViewById<ImageView>(R.id.imageButton).setImageResource(R.drawable.action_main_dialog_btn_get)
            btn.setTag(null)
            findViewById<ImageView>(R.id.main_aciton_close).setTag(null)
            V5TraceEx.windowShowEvent("Mainpage", "newuser_award", null)
        }
    }

    private fun showLoading(show: Boolean) {
        findViewById<ProgressBar>(R.id.action_loading).visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showSuccessView(data: ActionResult?) {
        // A null result or state false takes the else branch and only toasts. On success the
        // completion panel shows a period from the current time to data.expired.
        if (data?.state == true) {
            V5TraceEx.clickEventWindow("Mainpage", "lottery_receive", null, "newuser_lottery", "领取成功")
            findViewById<RelativeLayout>(R.id.main_action_complete_dialog).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.main_action_progress_dialog).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.main_action_complete_dialog).findViewById<TextView>(R.id.vip_expired).text = context.resources.getString(
                    R.string.main_aciton_vip_expired,
                    StringUtils.formatTime(Date().time),
                    StringUtils.formatTime(data.expired)
            )
        } else {
            V5TraceEx.clickEventWindow("Mainpage", "lottery_receive", null, "newuser_lottery", "领取失败")
            Toast.makeText(context, R.string.photo_finish_dialog_sys_fail, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showTestSuccessView() {
        findViewById<RelativeLayout>(R.id.main_action_complete_dialog).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.main_action_progress_dialog).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.main_action_complete_dialog).findViewById<TextView>(R.id.vip_expired).text = context.resources.getString(
                R.string.main_aciton_vip_expired,
                StringUtils.formatTime(Date().time),
                StringUtils.formatTime(Date().time)
        )
        findViewById<ImageView>(R.id.main_action_success_close).setOnClickListener(::onBtnClick)
    }

    private fun goAndGet() {
        showLoading(true)
        // Set before startAction, so a result emitted while that call runs is still accepted by
        // the observer.
        awaitingResult = true
        mainViewModel.startAction(
                activityId = data?.activityID
        )
    }

    /**
     * Claims only when data exists and neither task is enabled. For example, isSignInEnable true,
     * or null data, falls through to the action_need_to_do toast.
     */
    private fun goAndGetIfCanDo() {
        data?.takeIf {
            !it.isSignInEnable && !it.isBackupEnable
        }?.let {
            goAndGet()
            // Leaves the method so the toast below is not shown after a claim starts.
            return
        }

        context.getString(R.string.action_need_to_do).let { toastString ->
            V5TraceEx.clickEventWindow("Mainpage", "lottery_receive", null, "newuser_award", toastString)
            Toast.makeText(context, toastString, Toast.LENGTH_SHORT).apply {
                setGravity(Gravity.CENTER_VERTICAL, 0, 0)
                show()
            }
        }
    }

    private fun onBtnClick(view: View) {
        when (view.id) {
            R.id.imageButton -> {
                if (TAG_TODO == view.tag) {
                    V5TraceEx.clickEventWindow("Mainpage", "photo_backup", null, "newuser_task")
                    context.startActivity(Intent(context, PhotoMainActivityV6::class.java))
                } else {
                    goAndGetIfCanDo()
                }
            }

            R.id.main_aciton_close -> {
                // The trace label follows the close button's tag, which initBtn keeps in step with
                // the main button's state.
                V5TraceEx.clickEventWindow("Mainpage", "exit", null, if (TAG_TODO == view.tag) "newuser_task" else "newuser_award")
                dismiss()
            }

            R.id.main_action_success_close -> {
                dismiss()
            }

            R.id.main_action_item_backup -> {
                V5TraceEx.clickEventWindow("Mainpage", "photo_backup", null, "newuser_lottery")
                context.startActivity(Intent(context, PhotoMainActivityV6::class.java))
            }
            R.id.main_action_item_signin -> {
                V5TraceEx.clickEventWindow("Mainpage", "Attend", null, "newuser_lottery")
                // 签到跳转
                IntentUtil.onClickGoTarget(context, Config.getSignUrl())
            }
        }
    }

}
