/*
 * Abstract base for the cloud-disk fragments. It takes a LeDiskViewModel from Koin in onCreate,
 * times the page from a start mark, and checks the network type before work runs. It warns once
 * per hour before work runs on mobile data. Clicks on the traffic and conflict dialogs come back
 * through @DialogEvent handlers matched by anchor. Those handlers call the open hooks that
 * subclasses override. The traffic dialog's extras travel through viewModel.trafficDialogExtra, so
 * they are still there when the button click arrives. The last confirm time is kept in the
 * "Perference.Setting" SharedPreferences.
 */
package com.lenovo.leos.cloud.sync.clouddisk.base

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.util.ConflictStrategyDialogFragment
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.clouddisk.model.LeDiskViewModel
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.syteza.filemanager.sync.utils.ConflictStrategy
import org.koin.androidx.viewmodel.ext.android.getViewModel

abstract class BaseFragment : com.lenovo.leos.cloud.sync.common.fragment.BaseFragment() {

    /**
     * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var viewModel: LeDiskViewModel

    /**
     * Set when the fragment is built, then reset by onActivityCreated and freshStart; cost
     * measures from the latest reset.
     */
    private var start = System.currentTimeMillis()

    val source: String?
        get() = pageSource

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = getViewModel()
    }

    /**
     * 获取页面来源
     *
     * @return 页面来源
     */
    open val pageSource: String?
        get() = arguments?.getString(EXTRA)

    open fun freshStart() {
        start = System.currentTimeMillis()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        start = System.currentTimeMillis()
    }

    /**
     * Elapsed milliseconds as text, e.g. start 1000 and now 1450 give "450".
     */
    protected val cost: String
        get() = (System.currentTimeMillis() - start).toString()

    protected fun getRootDirectory(): String {
        return viewModel.getRootDirectory()
    }

    // 0 gprs  1 wifi   -1 not availible
    @SuppressLint("MissingPermission")
    protected fun currentNetworkEnv(): Int {
        // Gives 1 on Wi-Fi and 0 on any other working network. With no network it calls
        // onNetworkUnavailable first, then returns -1.
        return if (NetworksUtil.isNetworkAvailable(activity)) {
            if (Networks.isWIFI(activity)) 1 else 0
        } else {
            onNetworkUnavailable()
            -1
        }
    }

    /**
     *  Called when the operation may go on under the given network environment
     */
    abstract fun onNetworkEnvConfirm(networkEnv: Int, vararg extra: Any?)

    protected fun showLoadingDialog(show: Boolean) {
        if (show) {
            showLoadingDialog(requireContext().getString(R.string.loading))
        } else {
            dismissDialog()
        }
    }

    open fun onNetworkUnavailable() {
        if (checkActivity()) {
            Toast.makeText(activity, R.string.network_unavaible, Toast.LENGTH_SHORT).show()
        }
    }

    open fun onNetworkConfirm(taskType:TaskHolder.TaskType){
    }



 open fun onNetworkCancel(taskType: TaskHolder.TaskType) {
    }

    open fun onTrafficDialogShowing(taskType: TaskHolder.TaskType){}

    /**
     *  流量提示判断
     */
    open fun showTrafficDialog(taskType: TaskHolder.TaskType) {
        // Within an hour of the last confirm, this overload only logs and returns, and
        // onNetworkEnvConfirm is not called.
        if(!checkShowTrafficDuration()){
            LogUtil.w("BaseFragment","skip traffic Dialog1")
            return
        }
        // BACK shows the upload wording; every other task type shows the download wording.
        val operator = if(taskType == TaskHolder.TaskType.BACK) com.lenovo.leos.cloud.sync.R.string.upload else com.lenovo.leos.cloud.sync.R.string.download
        val string = getString(operator)
        onTrafficDialogShowing(taskType)
        val args = DialogHelper.ArgsBuilder()
            .title(getString(R.string.net_work_warning_title))
            .message(getString(R.string.net_work_warning_content, string))
            .positiveBtn(getString(R.string.continue_download, string))
            .negativeBtn(getString(android.R.string.cancel))
            .anchor("TrafficDialog")
            .btnStyle(2)
            .build()
        // The ordinal is stored in the dialog arguments so onTrafficDialogClick can rebuild the
        // task type after the click.
        args.putInt("TaskType",taskType.ordinal)
        showTipDialog(args)
    }

    @DialogEvent(anchor = "TrafficDialog")
    fun onTrafficDialogClick(dialogFragment: DialogFragment, which: Int) {
        // Passes the stored ordinal to TaskType.valueOf to get back the type that opened the
        // dialog.
        val taskType = TaskHolder.TaskType.valueOf(dialogFragment.requireArguments().getInt("TaskType"))
        // Extras saved by the vararg overload are replayed with env 0 and then cleared. Without
        // saved extras, the pair (TRAFFIC_TAG, taskType) is sent instead.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            onNetworkConfirm(taskType)
             val extra = viewModel.trafficDialogExtra
            if(extra != null){
                onNetworkEnvConfirm(0,*extra)
                viewModel.trafficDialogExtra = null
            }else {
                onNetworkEnvConfirm(0, "traffic_tag",taskType)
            }
            // Stamps the current time, so checkShowTrafficDuration hides the dialog for the next
            // hour.
            saveTrafficDuration()
        }else {
            // Cancel clears any saved extras and resets the stamp to 0, so the next check shows
            // the dialog again.
            onNetworkCancel(taskType)
            viewModel.trafficDialogExtra = null
            resetTrafficDuration()
        }
        dialogFragment.dismiss()
    }

    open fun showTrafficDialog(vararg extra: Any?) {
        // Inside the hour window the dialog is skipped and the work goes ahead at once with env 0
        // and the same extras.
        if(!checkShowTrafficDuration()){
            LogUtil.w("BaseFragment","skip traffic Dialog")
            onNetworkEnvConfirm(0,*extra)
            return
        }
        val taskType:TaskHolder.TaskType
        val operator:Int
        // The task type is picked from the extras. One extra gives RESTORE. No extras reach the
        // size < 2 branch and give AUTO. Two or more extras starting with TRAFFIC_TAG give BACK
        // only if the second is BACK, so ("traffic_tag", RESTORE) gives RESTORE. Any other list
        // gives BACK.
        if (extra.size == 1) {
            taskType = TaskHolder.TaskType.RESTORE
            operator =com.lenovo.leos.cloud.sync.R.string.download
        } else if(extra.size < 2){
            taskType = TaskHolder.TaskType.AUTO
            operator = com.lenovo.leos.cloud.sync.R.string.operate
        }else if(extra[0] == TRAFFIC_TAG){
            if(extra[1] == TaskHolder.TaskType.BACK) {
                taskType = TaskHolder.TaskType.BACK
                operator = com.lenovo.leos.cloud.sync.R.string.upload
            }else {
                taskType = TaskHolder.TaskType.RESTORE
                operator =com.lenovo.leos.cloud.sync.R.string.download
            }
        }else {
            taskType = TaskHolder.TaskType.BACK
            operator =com.lenovo.leos.cloud.sync.R.string.upload
        }
        val string = getString(operator)
        onTrafficDialogShowing(taskType)
        val args = DialogHelper.ArgsBuilder()
            .title(getString(R.string.net_work_warning_title))
            .message(getString(R.string.net_work_warning_content, string))
            .positiveBtn(getString(R.string.continue_download, string))
            .negativeBtn(getString(android.R.string.cancel))
            .anchor("TrafficDialog")
            .btnStyle(2)
            .build()
        args.putInt("TaskType",taskType.ordinal)
        showTipDialog(args)
        // Saved after the dialog is shown; the click handler reads it and clears it.
        viewModel.trafficDialogExtra = extra
    }




    /**
     * The title formats the upload wording. Positive means stop, negative means rename and neutral
     * means cover. ShowCheckBox rides in the arguments for the click handler.
     */
    protected fun showConflictStrategyDialog(content: String, showCheckBox: Boolean) {
        val dlg: DialogFragment = ConflictStrategyDialogFragment()
        val args = DialogHelper.ArgsBuilder()
            .title(resources.getString(R.string.name_conflict_dialog_title,
                resources.getString(R.string.upload)))
            .message(content)
            .positiveBtn(getString(R.string.name_conflict_dialog_stop))
            .negativeBtn(getString(R.string.name_conflict_dialog_rename))
            .neutralBtn(getString(R.string.name_conflict_dialog_cover))
            .anchor("ConflictStrategyDialog")
            .build()
        args.putBoolean("ShowCheckBox", showCheckBox)
        showDialog(dlg,args)
    }

    @DialogEvent(anchor = "ConflictStrategyDialog")
    fun onConflictStrategyDialogClick(dialogFragment: DialogFragment, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                // Stop always passes all=false and SKIP, whatever ShowCheckBox holds.
                conflictStrategyAction(true, false, ConflictStrategy.SKIP)
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                // ShowCheckBox is read from the dialog's arguments and is false when there are
                // none.
                val cb = dialogFragment.arguments?.getBoolean("ShowCheckBox") ?: false
                conflictStrategyAction(false, cb, ConflictStrategy.RENAME)
            }
            DialogInterface.BUTTON_NEUTRAL -> {
                val cb = dialogFragment.arguments?.getBoolean("ShowCheckBox") ?: false
                conflictStrategyAction(false, cb, ConflictStrategy.COVER)
            }
            else -> {
                // Any other button value throws before dismiss runs, so the dialog stays open.
                throw IllegalArgumentException("unknown btn $which")
            }
        }
        dialogFragment.dismiss()
    }

    /**
     * Hook for subclasses; stop, all and strategy come from the button mapping in
     * onConflictStrategyDialogClick.
     */
    protected open fun conflictStrategyAction(
        stop:Boolean,
        all: Boolean,
        strategy: ConflictStrategy
    ){

    }

    open fun onContentDataChanged(){

    }

    /**
     * Returns false when the activity is gone or finishing; otherwise returns the saved flag,
     * which is false if it was never set.
     */
    protected fun isHiddenItemShown(): Boolean {
        if(!checkActivity()){
            return false
        }
        val pref = activity?.getSharedPreferences(
            "Perference.Setting",
            Context.MODE_PRIVATE
        )
        return pref!!.getBoolean("Perference.Setting.ShowHidden", false)
    }

    /**
     * Does nothing when the activity is gone or finishing, so the choice is not saved.
     */
    protected fun saveHiddenItemState(show: Boolean) {
        if(!checkActivity()){
            return
        }
        val pref = activity?.getSharedPreferences(
            "Perference.Setting",
            Context.MODE_PRIVATE
        )
        pref!!.edit().putBoolean("Perference.Setting.ShowHidden", show)
            .apply()
    }

    /**
     * Hides the keyboard only when the activity has a focused view, because the window token comes
     * from that view.
     */
    protected fun hideInputMethod() {
        if(!checkActivity()){
            return
        }
        val imm =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (imm != null) {
            if (activity?.currentFocus != null) {
                imm.hideSoftInputFromWindow(
                    activity?.currentFocus!!.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
            }
        }
    }

    open fun onBackPressedConsumed():Boolean{
        return false
    }

    protected fun checkActivity(): Boolean {
        // requireActivity cannot throw here, because the null check comes first and && stops
        // early.
        return activity != null && !requireActivity().isFinishing
    }

    companion object {
        const val EXTRA = "KEY_EXTRA"
        const val TRAFFIC_TAG = "traffic_tag"
    }

    private fun checkShowTrafficDuration(): Boolean {
        if (checkActivity()) {
            val pref = activity?.getSharedPreferences(
                "Perference.Setting",
                Context.MODE_PRIVATE
            ) as SharedPreferences
            val lastTime = pref.getLong("traffic_duration", 0L)
            // The window is 60*60*1000 = 3,600,000 ms. A stored 0 (never saved, or reset by
            // cancel) is far in the past, so the dialog shows.
            return System.currentTimeMillis() - lastTime > (60 * 60 * 1000L)
        }
        // A missing or finishing activity counts as inside the window, so both showTrafficDialog
        // overloads skip the dialog.
        return false
    }

    private fun resetTrafficDuration() {
        if (checkActivity()) {
            val pref = requireActivity()?.getSharedPreferences(
                "Perference.Setting",
                Context.MODE_PRIVATE
            ) ?: return
            // Writing 0 rather than removing the key has the same effect: the next check passes
            // the hour test.
            pref.edit().putLong("traffic_duration", 0L).apply()
        }
    }

    private fun saveTrafficDuration() {
        if (checkActivity()) {
            val pref = activity?.getSharedPreferences(
                "Perference.Setting",
                Context.MODE_PRIVATE
            ) as SharedPreferences
            pref.edit().putLong("traffic_duration", System.currentTimeMillis()).apply()
        }
    }
}
