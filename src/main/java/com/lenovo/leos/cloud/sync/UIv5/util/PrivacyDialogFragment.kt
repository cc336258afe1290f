/*
 * Shows a non-cancellable privacy consent dialog whose text holds two tappable links, each opened
 * through IntentUtil: one to a bundled privacy page, one to a hosted service agreement.
 * onCreateDialog builds the styled text and the dialog. onStart then sets the button colours and
 * fixes the message panel height.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.util.IntentUtil
import com.lenovo.leos.cloud.sync.common.view.CustomDialog

class PrivacyDialogFragment : ReflectDialogFragment() {
    /**
     * With isCancelable false, back presses and outside touches do not dismiss the dialog.
     */
    init {
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val content = LayoutInflater.from(requireContext())
            .inflate(R.layout.privacy_dialog_content, null)
        val privacyText: TextView = content.findViewById(R.id.privacy_text)
        val privacy = resources.getString(R.string.privacy_dialog_content_privacy)
        val service = resources.getString(R.string.privacy_dialog_content_service)
        // Both labels go into the format string and are then found again with indexOf, so each
        // must appear verbatim in the result, and only its first occurrence is linked. For
        // example, a privacy label found at index 12 with length 7 gets a span from 12 to 19.
        val totalTxt = resources.getString(R.string.v68_privacy_dialog_content_16, privacy, service)
        val s = SpannableString(totalTxt)
        var start = totalTxt.indexOf(privacy)
        s.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                IntentUtil.onClickGoTarget(widget.context, "file:///android_asset/www/privacy.html")
                LogUtil.d("SyncReaperActivity", "privacySpan")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Each span drops the default link underline and uses the app colour instead.
                ds.isUnderlineText = false
                ds.color = resources.getColor(R.color.new_style_color)
            }
        }, start, start + privacy.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        start = totalTxt.indexOf(service)
        s.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                LogUtil.d("SyncReaperActivity", "serviceSpan")
                IntentUtil.onClickGoTarget(widget.context, "https://cdn.example/cloud/android/html/agreement.html")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = resources.getColor(R.color.new_style_color)
            }
        }, start, start + service.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        privacyText.text = s
        // LinkMovementMethod is what routes taps to the ClickableSpans. Without it the links are
        // drawn but do nothing.
        privacyText.movementMethod = LinkMovementMethod.getInstance()

        val dialog = CustomDialog(requireContext())
        setupContent(dialog)
        dialog.setView(content)
        dialog.setTitleTextColor(Color.parseColor("#333333"))
        return dialog
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog as CustomDialog
        dialog.setBtnTextColor(Color.parseColor("#666666"),
            resources.getColor(R.color.new_style_color))
        val window = dialog.window
        if (window != null) {
            // The message panel's height is set to privacy_dialog_height. The message view below
            // is capped at the same height, with plain line spacing and its own link handling.
            val v = dialog.findViewById<View>(R.id.dialog_msg_panel) as ScrollView
            val params = v.layoutParams as LinearLayout.LayoutParams
            params.height = resources.getDimensionPixelOffset(R.dimen.privacy_dialog_height)
            val textView = dialog.findViewById<TextView>(R.id.dialog_msg)
            if (textView != null) {
                textView.setLineSpacing(0F, 1f)
                textView.maxHeight = textView.resources.getDimensionPixelOffset(R.dimen.privacy_dialog_height)
                textView.movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }
}
