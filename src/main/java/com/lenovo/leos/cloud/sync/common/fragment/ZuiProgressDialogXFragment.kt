/*
 * A dialog fragment that builds a ProgressDialogX, showing the "message" argument or, when that is
 * absent, the guide_login_loading string.
 */
package com.lenovo.leos.cloud.sync.common.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.lenovo.leos.cloud.sync.R
import zui.app.ProgressDialogX

class ZuiProgressDialogXFragment:DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val progressDialogX = ProgressDialogX(requireContext())
        val arg = arguments
        var msg = arg?.getString("message")
        if (msg == null) {
            msg = getString(R.string.guide_login_loading)
        }
        progressDialogX.setMessage(msg)
        // The bar reads 45 out of 100, from 40 plus 5, and nothing in this class changes it
        // afterwards.
        progressDialogX.setMax(100)
        progressDialogX.setProgress(40)
        progressDialogX.incrementProgressBy(5)
        return progressDialogX
    }
}
