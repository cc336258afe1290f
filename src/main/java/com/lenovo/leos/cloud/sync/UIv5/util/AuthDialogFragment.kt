/*
 * Builds an AuthDialog from the fragment arguments and forwards each button press to
 * onDialogClick.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.app.Dialog
import android.os.Bundle

class AuthDialogFragment: ReflectDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AuthDialog(requireContext()){_, which ->onDialogClick(this,which) }
        val args= requireArguments()
        // A positive int is a string resource id; otherwise, including a missing or string-valued
        // key for which getInt yields 0, the title is read as a string.
        val title = args.getInt("title")
        if (title > 0) {
            dialog.setTitle(title)
        }else{
            dialog.setTitle(args.getString("title"))
        }
        val message = args.getCharSequence("message")
        isCancelable = args.getBoolean("Cancelable", false)
        dialog.setContent(message?.toString())
        return dialog
    }

}
