/*
 * Shows a non-cancellable progress dialog whose bar is driven through SmoothProgress. Callers pass
 * real values to setProgress, and SmoothProgress, which holds this fragment as its listener,
 * reports back through onProgress, which sets the bar. SmoothProgress state is restored in
 * onCreate, saved with the instance, started in onStart and stopped in onDestroyView.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.app.Dialog
import android.os.Bundle

import com.lenovo.leos.cloud.lcp.common.util.SmoothProgress
import com.lenovo.leos.cloud.sync.common.view.CustomProgressBarDialog

class ProgressBarDialogFragment : ReflectDialogFragment(), SmoothProgress.ProxyListener {
    private lateinit var mSmoothProgress: SmoothProgress

    /**
     * Needs onCreate to have run first, since mSmoothProgress is lateinit and throws if read
     * before it is assigned.
     */
    fun setProgress(progress: Int) {
        mSmoothProgress.setRealProgress(progress)
    }

    fun updateMessage(message: String?) {
        // Valid only while the dialog exists, because a null dialog makes the cast throw.
        // onProgress avoids this by checking the type first.
        val d = dialog as CustomProgressBarDialog
        d.updateMessage(message)
    }

    fun updateTitle(message: String?) {
        val d = dialog as CustomProgressBarDialog
        d.updateTitle(message)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
        mSmoothProgress = SmoothProgress(this)
        mSmoothProgress.onRestoreState(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        mSmoothProgress.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mSmoothProgress.onSaveState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mSmoothProgress.stop()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = CustomProgressBarDialog(requireContext(), false)
        dialog.setCustomDismissAction(true)
        setupContent(dialog)
        return dialog
    }

    override fun onProgress(curProgress: Int, totalProgress: Int) {
        val dialog = dialog
        if (dialog is CustomProgressBarDialog) {
            dialog.setProgress(curProgress)
        }
    }

}
