/*
 * Shows a non-cancelable loading dialog whose text is the "message" argument, or the login-loading
 * string when there are no arguments or no such key.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.app.Dialog
import android.os.Bundle

import com.lenovo.leos.cloud.sync.R

class LoadingDialogFragment : ReflectDialogFragment() {
    /**
     * Set in init, so the flag is already false before any dialog is created.
     */
    init {
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var message: String = getString(R.string.guide_login_loading)
        if (arguments != null) {
            message = requireArguments().getString("message", message)
        }
        val context = requireContext()
        val dialog = CustomProgressDialog(context, message)
        dialog.setCustomDismissAction(true)
        return dialog
    }
}
