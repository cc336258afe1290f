/*
 * Builds a NeverShowAgainDialog from the fragment arguments and sends both button clicks, with the
 * button id, to onDialogClick on this fragment.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

class NeverShowAgainDialogFragment : ReflectDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The preference name comes from the PrefName argument. It falls back to the class name
        // when that argument, or the whole arguments bundle, is absent.
        val pref = arguments?.getString("PrefName") ?: "NeverShowAgainDialogFragment"
        val dialog = NeverShowAgainDialog(requireContext(), pref)
        dialog.setCustomDismissAction(true)
        val arg = requireArguments()
        // A positive int under title is used as a string resource. Otherwise the same key is read
        // as a string, since Bundle.getInt returns 0 for a missing or non-int value.
        val resId = arg.getInt("title")
        if (resId > 0) {
            dialog.setTitle(resId)
        } else {
            dialog.setTitle(arg.getString("title"))
        }
        dialog.setMessage(arg.getCharSequence("message"))
        dialog.setNegativeButton(arg.getString("negativeBtn"))
        { _: DialogInterface, which: Int ->
            onDialogClick(this@NeverShowAgainDialogFragment, which)
        }
        dialog.setPositiveButton(arg.getString("positiveBtn"))
        { _: DialogInterface, which: Int ->
            onDialogClick(this@NeverShowAgainDialogFragment, which)
        }
        return dialog
    }
}
