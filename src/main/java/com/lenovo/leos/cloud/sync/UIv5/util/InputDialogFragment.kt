/*
 * Builds a bottom input dialog from the fragment arguments and passes its confirm or cancel result
 * to the parent fragment, or to the host activity when there is no parent. The dialog is dismissed
 * before the owner is notified. An owner that does not implement the dialog's listener interface
 * gets only a warning in the log.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity

import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.view.BottomInputDialog

class InputDialogFragment : ReflectDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val dialog = BottomInputDialog(context)
        dialog.setCanceledOnTouchOutside(false)
        val args = requireArguments()
        // "title" holds either a string resource id or the title text itself
        val titleId = args.getInt("title")
        // "Cancelable" defaults to false, so the dialog cannot be cancelled unless the caller
        // passes true.
        setCancelable(args.getBoolean("Cancelable", false))
        dialog.setTitleText(
            if (titleId > 0) {
                resources.getString(titleId)
            } else {
                args.getString("title")
            }
                ?: resources.getString(R.string.photo_create_title_new)
        )
        dialog.setGravity(args.getInt("gravity", Gravity.CENTER))
        dialog.setClicklistener(object : BottomInputDialog.ClickListenerInterface {
            override fun doConfirm(inputText: String?) {
                // Dismisses first, so the owner's callback runs after the dialog has closed.
                dismiss()
                onAction(false, inputText)
            }

            override fun doCancel() {
                dismiss()
                onAction(true)
            }
        })
        return dialog
    }

    /**
     * Looks up the parent fragment first and falls back to the activity. requireActivity throws if
     * the fragment is no longer attached.
     */
    private fun onAction(cancel: Boolean, text: String? = null) {
        var parent: Any? = parentFragment
        if (null == parent) {
            parent = requireActivity()
        }
        if (parent is BottomInputDialog.ClickListenerInterface) {
            if (cancel) {
                parent.doCancel()
            } else {
                parent.doConfirm(text)
            }
        } else {
            LogUtil.w("InputDialogFragment", "parent $parent must impl ClickListenerInterface")
        }
    }
}
