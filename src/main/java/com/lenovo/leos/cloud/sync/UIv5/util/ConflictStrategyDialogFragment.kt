/*
 * Builds a non-cancelable dialog showing a message and, optionally, an "apply to all" checkbox.
 * Both come from the "message" and "ShowCheckBox" arguments. On a button click, the checkbox state
 * is written back into the same "ShowCheckBox" argument before the base click handling runs, so
 * that argument doubles as the result. Once the message is laid out, it is centered when it fits
 * on one line and start-aligned otherwise.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.view.CustomDialog

/**
 * 冲突策略对话框。
 */
class ConflictStrategyDialogFragment : ReflectDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches cannot dismiss it; only the buttons close it.
        isCancelable = false
    }

    private fun adjustTextAlignment(view: TextView) {
        // TODO: 需考虑 RTL 的场景
        val viewTreeObserver = view.viewTreeObserver
        // The listener removes itself on its first call, so the alignment is decided once, from
        // the first layout's line count. For example, two lines give start alignment.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing a listener from an observer that is no longer alive throws
                // IllegalStateException, hence the check.
                if (viewTreeObserver.isAlive) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
                if (view.lineCount > 1) {
                    // 多行内容，居左显示
                    view.gravity = Gravity.START
                    view.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                } else {
                    // 单行内容，居中显示
                    view.gravity = Gravity.CENTER
                    view.textAlignment = View.TEXT_ALIGNMENT_CENTER
                }
            }
        })
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = CustomDialog(requireContext())
        val args = arguments
        val hasCheckBox = args?.getBoolean("ShowCheckBox") ?: false
        val view = dialog.layoutInflater.inflate(R.layout.custom_content_with_options_dialog, null)
        val message = view.findViewById<TextView>(R.id.message)
        val messageText = arguments?.getCharSequence("message") ?: ""
        message.text = messageText
        // textAlignment exists only from API 17, so older devices keep the layout's default
        // alignment.
        if (Build.VERSION.SDK_INT >= 17) {
            adjustTextAlignment(message)
        }
        val checkApplyAll = view.findViewById<CheckBox>(R.id.conflict_strategy_all)
        // This spacer shows exactly when the checkbox is hidden, taking its place.
        val empty = view.findViewById<View>(android.R.id.empty)
        checkApplyAll.isChecked = false
        checkApplyAll.visibility = if (hasCheckBox) View.VISIBLE else View.GONE
        empty.visibility = if (hasCheckBox) View.GONE else View.VISIBLE
        dialog.setView(view)

        setupContent(dialog)
        dialog.setButtonsVerticalAligned(true)
        return dialog
    }

    override fun onDialogClick(dialogFragment: DialogFragment, which: Int) {
        val arg = arguments
        if (arg != null) {
            val dialog = dialog
            val checkApplyAll = dialog?.findViewById<CheckBox>(R.id.conflict_strategy_all)
            // The stored value is true only when the dialog exists, the checkbox is found and it
            // is checked. When the box was hidden, it stays unchecked and the stored value is
            // false.
            arg.putBoolean("ShowCheckBox", dialog != null && checkApplyAll != null && checkApplyAll.isChecked)
        }
        super.onDialogClick(dialogFragment, which)
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog as? CustomDialog
        // Applied on every start, after the dialog has been created.
        dialog?.setBtnTextColor(resources.getColor(R.color.selector_dialog_btn_text_color))
    }
}
