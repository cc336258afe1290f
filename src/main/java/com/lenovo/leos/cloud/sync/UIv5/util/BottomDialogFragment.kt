/*
 * Creates a BottomDlg with custom dismiss action enabled and lets setupContent fill it before it
 * is returned.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.app.Dialog
import android.os.Bundle

class BottomDialogFragment : ReflectDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg: BottomDlg = BottomDlg(requireContext())
        dlg.setCustomDismissAction(true)
        setupContent(dlg)
        return dlg
    }
}
