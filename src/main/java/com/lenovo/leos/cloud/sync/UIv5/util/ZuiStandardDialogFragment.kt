/*
 * Builds a ZUI MessageDialog from the fragment's argument bundle: title, body, an optional
 * checkbox or paired item list, up to three buttons, centering and dialog type. Each button passes
 * a fixed DialogInterface button constant and this fragment to the inherited onDialogClick. The
 * checkbox state is written back into the same bundle, so a rebuilt dialog starts from the user's
 * last choice.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import zui.app.MessageDialog

class ZuiStandardDialogFragment : ReflectDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // The "title" key may hold a string resource id or a plain string; Bundle.getInt returns 0
        // when the value is a String, so a stored string falls through to the else branch.
        val dialogTitle = args.getInt("title")
        isCancelable = args.getBoolean("Cancelable", false)

        var title: String? = null
        if (dialogTitle > 0) {
            title = getString(dialogTitle)
        } else {
            title = args.getString("title")
        }
        val msg = args.getCharSequence("message")
        val checkMsg = args.getString("Check_Msg")
        val checkState = args.getBoolean(CHECK_STATE)
        // getString gives null for a non-String CharSequence such as styled text, so the
        // CharSequence lookup covers that case; the next two buttons work the same way.
        val negativeText = args.getString("negativeBtn") ?: args.getCharSequence("negativeBtn")
        val positiveText = args.getString("positiveBtn") ?: args.getCharSequence("positiveBtn")
        val neutralText = args.getString("neutralBtn") ?: args.getCharSequence("neutralBtn")
        // Defaults to -1, so only an explicit Gravity.CENTER turns on centering.
        val gravity = args.getInt("gravity", -1)
        val builder = MessageDialog.Builder(requireContext())
                .setMessageDialogType(args.getInt("DialogType", 0))
                .setTitle(title)

        if(gravity == Gravity.CENTER) {
            builder.setDialogCenter(true)
        }

        // A message takes precedence: the checkbox and paired items are used only when no message
        // was supplied.
        if (msg == null) {
            if (!TextUtils.isEmpty(checkMsg)) {
                builder.setCheckMessage(checkMsg, checkState)
                // Storing the toggle under CHECK_STATE lets the next onCreateDialog read it back
                // as checkState.
                builder.setOnCheckedChangeListener { _, isChecked ->
                    requireArguments().putBoolean(CHECK_STATE, isChecked)
                }
            }
            val titles = args.getStringArray("itemsTitle")
            val msgs = args.getStringArray("itemsMsg")
            // Both arrays must be present, or no items are shown.
            if (titles != null && msgs != null) {
                builder.setPairedItems(titles, msgs, 1)
            }
        } else {
            builder.setMessage(msg)
        }
        val dialog = builder.setPositiveButton(
            positiveText,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    onDialogClick(this@ZuiStandardDialogFragment, DialogInterface.BUTTON_POSITIVE)
                }
            })
                .setNegativeButton(
                    negativeText,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            onDialogClick(this@ZuiStandardDialogFragment, DialogInterface.BUTTON_NEGATIVE)
                        }
                    })
                .setNeutralButton(
                    neutralText,
                    object:DialogInterface.OnClickListener{
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            onDialogClick(this@ZuiStandardDialogFragment, DialogInterface.BUTTON_NEUTRAL)
                        }
                    }
                )
                .create()
        return dialog
    }

    companion object {
        const val CHECK_STATE = "check_state"
    }

}
