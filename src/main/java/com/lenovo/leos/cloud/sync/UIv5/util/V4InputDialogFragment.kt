/*
 * Dialog with a text field. It builds the standard content and adds an inflated input layout
 * prefilled from Input_Default with the hint Input_Hint. On any button click it stores the trimmed
 * text in the arguments under USER_INPUT before the reflective dispatch, so host callbacks can
 * read it from the fragment's arguments.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.view.CustomDialog

class V4InputDialogFragment : ReflectDialogFragment(){

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = CustomDialog(requireContext())
        setupContent(dialog)
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.v4_dialog_input, null)
        val editView = view.findViewById<EditText>(R.id.lenovo_dialog_edit_text)
        requireArguments().apply {
            val hintText = getString("Input_Hint")
            val defaultText = getString("Input_Default")
            editView.setText(defaultText)
            if (!defaultText.isNullOrEmpty()) {
                // The cursor is placed after the default text so that typing appends to it.
                editView.setSelection(defaultText.length)
            }
            editView.hint = hintText
        }
        dialog.setView(view)
        return dialog
    }

    override fun onDialogClick(dialogFragment: DialogFragment, which: Int) {
        // The text is read back through the dialog's view by id. If the field or the dialog is
        // missing, null is stored.
        val input = dialogFragment.dialog?.findViewById<EditText>(R.id.lenovo_dialog_edit_text)?.text?.toString()?.trim()
        dialogFragment.requireArguments().putString(USER_INPUT, input)
        // The input is written before calling super so that annotated host methods and callbacks
        // already see it.
        super.onDialogClick(dialogFragment, which)
    }

    companion object {
        const val USER_INPUT = "User_Input"
    }
}
