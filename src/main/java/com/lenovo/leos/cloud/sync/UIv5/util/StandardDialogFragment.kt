/*
 * Creates a CustomDialog, enables its custom dismiss action and fills it from the fragment
 * arguments through setupContent.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.app.Dialog
import android.os.Bundle
import com.lenovo.leos.cloud.sync.common.view.CustomDialog

class StandardDialogFragment : ReflectDialogFragment(){

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = CustomDialog(requireContext())
        dialog.setCustomDismissAction(true)
        setupContent(dialog)
        return dialog
    }

}
