/*
 * Ties a task progress dialog to a LifecycleOwner. observe builds the assist, stores the delegate
 * and activity, and adds it as an observer, so ON_CREATE and ON_DESTROY drive the base create and
 * destroy steps. onCreate subscribes progressListener to TaskHoldersManager for the running task
 * mode, and also to mode 15 when the mode is 11. The overridden onUIStart, onUIProgress,
 * onUIFinish and onUICancel show, update, dismiss or swap a ProgressBarDialogFragment through the
 * owner as a DialogHelper. The owner must be an Activity; updateDialog and onUICancel also require
 * it to be a DialogHelper.
 */
package com.lenovo.leos.cloud.sync.common.task.assist

import android.app.Activity
import android.os.Bundle

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.util.LoadingDialogFragment
import com.lenovo.leos.cloud.sync.UIv5.util.ProgressBarDialogFragment
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager
import com.lenovo.leos.cloud.sync.common.util.RUtil
import com.lenovo.leos.cloud.sync.common.util.ToastUtil

/**
 * Lifecycle Observer
 */
class TaskProgressDialogFragmentAssist private constructor(private val owner: LifecycleOwner)
    : TaskProgressDialogAssist(), LifecycleObserver {

    /**
     * Creation runs only through the ON_CREATE callback below, so a direct call throws.
     */
    override fun onUICreate(parentActivity: Activity?, taskDelegate: TaskProgressDialogAssist.ITaskDelegate?) {
        throw UnsupportedOperationException("这个方法自动执行，不需要直接调用")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        // This reads mActivity and taskDelegate, which observe sets before it adds the observer.
        super.onUICreate(mActivity, taskDelegate)
        val taskMode = this@TaskProgressDialogFragmentAssist.taskMode
        // The listener is attached only if the task is already running at creation; a task started
        // later is not picked up here.
        if (TaskHoldersManager.isTaskRunning(taskMode)) {
            TaskHoldersManager.registerListener(taskMode, progressListener)
        }
        // Mode 11 also follows mode 15 progress, so both share one dialog.
        if (taskMode == 11 && TaskHoldersManager.isTaskRunning(15)) {
            TaskHoldersManager.registerListener(15, progressListener)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Removes the extra mode 15 listener that onCreate may have added.
        if (taskMode == 11) {
            TaskHoldersManager.unRegisterListener(15)
        }
        owner.lifecycle.removeObserver(this)
        super.onUIDestroy()
    }

    private fun dismissDialog() {
        (owner as? DialogHelper)?.dismissDialog()
    }

    override fun onUIStart(bundle: Bundle?) {

        // If a progress dialog is already showing, a second one is not stacked on top.
        if ((owner as? DialogHelper)?.findDialog() is ProgressBarDialogFragment){
            LogUtil.d(TAG, "onUIStart UI start show")
            return
        }

        // With no delegate, no dialog is shown.
        val delegate = taskDelegate ?: return
        // Mode 11 shows only a title. Other modes add a backup or restore check message, which
        // matches where updateDialog writes its text.
        if (delegate.taskMode == 11) {
            (owner as? DialogHelper)?.showDialog(ProgressBarDialogFragment(), DialogHelper.ArgsBuilder()
                    .title(RUtil.getString(R.string.v52_contact_sync_ongoing))
                    .positiveBtn(RUtil.getString(R.string.exit_dialog_cancel))
                    .anchor("ProgressDialog").btnStyle(2).build())
        } else {
            val title = delegate.progressTitle
            val msg = if (delegate.isBackupTask) RUtil.getString(R.string.progress_contact_backup_check) else RUtil.getString(R.string.progress_contact_restore_check)
            (owner as? DialogHelper)?.showDialog(ProgressBarDialogFragment(), DialogHelper.ArgsBuilder()
                    .title(title)
                    .message(msg)
                    .positiveBtn(RUtil.getString(R.string.exit_dialog_cancel))
                    .anchor("ProgressDialog").btnStyle(2).build())
        }
    }

    /**
     * Unlike the other owner casts, this one is not optional, so an owner that is not a
     * DialogHelper throws here.
     */
    private fun updateDialog(msg: String?, progress: Int) {
        ((owner as DialogHelper).findDialog())?.let {
            (it as? ProgressBarDialogFragment)?.let { pbDialog ->
                if (msg.isNullOrEmpty().not()) {
                    if (taskMode == 11) {
                        pbDialog.updateTitle(msg ?: "")
                    } else {
                        pbDialog.updateMessage(msg ?: "")
                    }
                }
                // The progress is set even when there is no text.
                pbDialog.setProgress(progress)
            } ?: let {
                LogUtil.w(TAG, "updateDialog ${owner.javaClass.simpleName}’s  dialogFragment is not ${ProgressBarDialogFragment::class.simpleName}")
            }
        } ?: let {
            LogUtil.w(TAG, "updateDialog ${owner.javaClass.simpleName} do not contain  dialogFragment")
        }
    }

    override fun onUIProgress(current: Long, total: Long, bundle: Bundle?) {
        taskDelegate?.apply {
            // A null bundle or a missing key both give state 1.
            val progressState: Int = bundle?.getInt("progressstate", 1) ?: 1
            val statusDiscription = getStatusDiscription(progressState)
            // total is ignored, and current is cut to an Int, so current must already be on the
            // dialog's progress scale.
            updateDialog(statusDiscription, current.toInt())
        }
    }

    override fun onUIFinish(bundle: Bundle?) {
        // The dialog is closed before the result is handled, whatever the outcome.
        dismissDialog()
        bundle?.let { it ->
            val taskModel = it.getInt("taskModIntKey")
            if (taskModel == 11 || taskModel == 15) {
                val result = it.getInt("result")
                LogUtil.d(TAG, "TASK_MOD_INT_CONTACT_RECOVER finish result $result")
                // Result 15 leaves the task registered; any other result clears it.
                if (result != 15)
                    TaskHoldersManager.clearTask(taskModel, true)
                // On success, the toast names the counts. For example, merged 3 and ignored 0
                // picks the merged-only message with 3.
                if (result == 0) {
                    val ignored = it.getInt("CONTACT_CLOUD_IGNORED", 0)
                    val merged = it.getInt("CONTACT_CLOUD_MERGE", 0)
                    if (ignored > 0 || merged > 0) {
                        if (ignored > 0 && merged > 0)
                            ToastUtil.showMessage(mActivity, mActivity.getString(R.string.v53_local_cover_cloud_warning_ignored_and_merged, merged, ignored))
                        else if (merged > 0)
                            ToastUtil.showMessage(mActivity, mActivity.getString(R.string.v53_local_cover_cloud_warning_merged, merged))
                        else //ignored
                            ToastUtil.showMessage(mActivity, mActivity.getString(R.string.v53_local_cover_cloud_warning_ignored, ignored))
                    }
                }
            }
        }
        super.onUIFinish(bundle)
    }

    fun cancel(dialogFragment: DialogFragment, which: Int) {
        LogUtil.d(TAG, "$dialogFragment $which")
        onUICancel()
    }

    override fun onUICancel() {
        (owner as DialogHelper).showDialog(LoadingDialogFragment(), Bundle().apply {
            putString("message", RUtil.getString(R.string.cancel_dialog_text))
        })
        val delegate = taskDelegate
        // With no delegate there is nothing to cancel, so the dialog is simply dismissed.
        if (delegate == null) {
            dismissDialog()
        } else {
            delegate.onCanceled()
            // The delegate is told first, and then TaskHoldersManager cancels the task mode.
            TaskHoldersManager.cancelTask(delegate.taskMode)
        }
    }

    companion object {
        private const val TAG = "TaskProgressDialog"

        /**
         * 观察迁移进度，展示
         * @desp 通过查询任务迁移进度，展示给用户，前提是任务正在进行
         *
         * @param owner  assume owner is Activity or FragmentActivity
         */
        fun observe(owner: LifecycleOwner, taskDelegate: TaskProgressDialogAssist.ITaskDelegate?): TaskProgressDialogFragmentAssist {
            // Both fields are set before addObserver, because an owner that is already created
            // gets ON_CREATE right away, and onCreate reads them.
            return TaskProgressDialogFragmentAssist(owner).apply {
                this.taskDelegate = taskDelegate
                // This throws if the owner is not an Activity.
                mActivity = owner as Activity
                this.owner.lifecycle.addObserver(this)
            }
        }
    }
}
