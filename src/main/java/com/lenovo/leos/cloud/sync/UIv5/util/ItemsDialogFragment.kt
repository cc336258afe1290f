/*
 * Shows a single-choice list dialog whose entries come from the "ITEMS" string array, with
 * "DefaultItem" preselected (0 if absent). Each tapped index is handed to onDialogClick together
 * with this fragment.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.app.Dialog
import android.os.Bundle

import com.lenovo.leos.cloud.sync.common.view.CustomDialog

class ItemsDialogFragment : ReflectDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val dialog = CustomDialog(context)
        setupContent(dialog)
        val self = this
        val itemsAndTag = requireArguments()
        dialog.setSingleChoiceItems(
            itemsAndTag.getStringArray("ITEMS"),
            itemsAndTag.getInt("DefaultItem", 0)
        ) { _, which ->
            onDialogClick(self, which)
        }
        return dialog
    }
}
