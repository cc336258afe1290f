/*
 * Shows a consent MessageDialog with a list of information items and a check option, then reports
 * the user's choice. The choice goes to the hosting activity, or else to the parent fragment, if
 * either implements CTACallbacks. The check state survives recreation through the saved bundle.
 * ctaHandled makes a dismissal without a button press count as a denial. Agreeing stores several
 * preference flags, while declining stores only one.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.CompoundButton
import android.widget.CompoundButton.OnCheckedChangeListener
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools
import zui.app.MessageDialog

/**
 * "数据上传与收集"声明。
 */
class CTADialogFragment : ReflectDialogFragment(), OnCheckedChangeListener {

    /**
     * Set by either button before the result is reported. If it is still false when the dialog is
     * dismissed, onDismiss reports a denial.
     */
    private var ctaHandled = false
    /**
     * Mirrors the check option and defaults to true. It is saved under "CTA_CHECK" and persisted
     * only when the user agrees.
     */
    private var ctaCheck = true

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("CTA_CHECK", ctaCheck)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // A missing bundle or key falls back to true. The value is pushed into the already-built
        // dialog, because onCreateDialog ran with the default value.
        ctaCheck = savedInstanceState?.getBoolean("CTA_CHECK", true) ?: true
        if (dialog != null) {
            (dialog as MessageDialog).setCheckMessage(getString(R.string.no_at_prompt), ctaCheck)
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        ctaCheck = isChecked
    }

    /**
     * The activity takes precedence: when it implements the callbacks, the parent fragment is
     * never asked. If neither implements them, the result is only logged. The finally block
     * dismisses even if the lookup or a callback throws. With ctaHandled already set by a button,
     * that dismissal does not report a second time.
     */
    private fun onCTAResult(result: Boolean) {
        try {
            val activity = requireActivity()
            if (activity is CTACallbacks) {
                if (result) {
                    activity.onCTAGranted()
                } else {
                    activity.onCTADenied()
                }
                return
            }
            val fragment = parentFragment
            if (fragment is CTACallbacks) {
                if (result) {
                    fragment.onCTAGranted()
                } else {
                    fragment.onCTADenied()
                }
                return
            }
            LogUtil.w("CTADialogFragment", "cta result ignored")
        } finally {
            dismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (!ctaHandled) {
            onCTAResult(false)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment was created without arguments.
        val args = requireArguments()
        args.getInt("title")
        val msgText = getString(R.string.permisson_notify_title)
        val negtiveBtn = getString(R.string.alert_dialog_cancel)
        val positiveBtn = getString(R.string.agree_and_continu)
        return MessageDialog.Builder(requireContext())
                .setTitle(msgText)
                .setMessageDialogType(0)
                .setCheckMessage(R.string.no_at_prompt, ctaCheck)
                .setOnCheckedChangeListener(this)
                .setPairedItems(R.array.short_info_list_title, R.array.short_info_list_message, 1)
                .setPositiveButton(positiveBtn) { _, _ ->
                    ctaHandled = true
                    //  允许系统参数获取
                    SettingTools.saveBoolean("system_paramter_get", true)
                    // The check state is saved only on this path.
                    BackgroundDataTools.setConfirmHidden(ctaCheck)
                    BackgroundDataTools.setAllowSYNCitBackgroundData(true)
                    SettingTools.saveBoolean("PRIVACY_DIALOG", true)
                    onCTAResult(true)
                }
                .setNegativeButton(negtiveBtn) { _, _ ->
                    ctaHandled = true
                    // Declining still records system_paramter_get as true, the same as agreeing.
                    SettingTools.saveBoolean("system_paramter_get", true)
                    onCTAResult(false)
                }.create()
    }

    override fun customSize(): Boolean {
        return false
    }

    /**
     * Implemented by the host activity or the parent fragment to receive the consent result;
     * exactly one method is called per result.
     */
    interface CTACallbacks {
        fun onCTAGranted()
        fun onCTADenied()
    }
}
