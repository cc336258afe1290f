/*
 * Tip dialog that starts out non-cancelable and turns off cancelling on outside touch before
 * filling the CustomDialog through setupContent.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import com.lenovo.leos.cloud.sync.common.view.CustomDialog

class TipDialogFragment : ReflectDialogFragment(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setupContent runs later, from onCreateDialog, and reassigns isCancelable from the
        // "Cancelable" argument. This false value therefore holds only when that argument is
        // absent or false.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = CustomDialog(requireContext())
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelDialogOnTouchOutside(false)
        dialog.setCustomDismissAction(true)
        setupContent(dialog)
        dialog.setGravity(requireArguments().getInt("gravity", Gravity.CENTER))
        return dialog
    }

}
