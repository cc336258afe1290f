/*
 * Shows a centered, dialog-style activity that warns about storage space, with its wording chosen
 * by the integer "action" intent extra. Action 0 warns about the cloud space limit and offers
 * Cancel plus a button that opens the storage usage page through a deep link before closing. Any
 * other value reports no local space and shows a single OK button. The message's alignment is
 * decided only after its first layout, from how many lines it takes.
 */
package com.lenovo.base.lib

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.TextView

class SpaceWarningDialog : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra reads as 0, so the cloud space-limit variant is the default.
        val actionType: Int = intent.getIntExtra("action", 0)

        setContentView(R.layout.action_dialog)
        window.setGravity(Gravity.CENTER)

        findViewById<TextView>(R.id.dialog_msg).apply {
            setText(if (actionType == 0) R.string.space_limit_content else R.string.local_no_space_to_do)
            adjustTextAlignment(this)
        }
        findViewById<TextView>(R.id.dialog_title).apply {
            setText(if (actionType == 0) R.string.space_limit_title else R.string.local_no_space)
        }
        findViewById<Button>(R.id.btn_negative).apply {
            setText(if (actionType == 0) android.R.string.cancel else android.R.string.ok)
            setOnClickListener { finish() }
        }
        // The neutral area is hidden in both variants, so at most two buttons show.
        findViewById<View>(R.id.neutral_layout).apply {
            visibility = View.GONE
        }
        findViewById<Button>(R.id.btn_positive).apply {
            // For any nonzero action, only the negative button (OK) stays visible.
            visibility = if (actionType == 0) View.VISIBLE else View.GONE
            setText(R.string.space_limit_action_name)
            // The page launch runs before finish, while this activity can still start another one.
            setOnClickListener { goSpacePage(); finish() }
        }
    }

    /**
     * Returns true when at least one activity resolves an ACTION_VIEW for the URL, so the deep
     * link is only launched when something can handle it.
     */
    private fun isUrlValid(url: String?): Boolean {
        val lpnUrl = url
        val resolveInfoList = packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(lpnUrl)), 0)
        return if (resolveInfoList.isEmpty()) false else true
    }

    private fun goSpacePage() {
        // Build-time switch between the production and the test storage page
        if ("product" == "product") {
            if (isUrlValid("lesync://ptn/web.do?targetUrl=https%3A%2F%2Fcloud.example%2Flesynch5%2Fspace-use%3Ffrom%3D5&get_lpsust=true&sid=service.example")) {
                val intent = Intent()
                // NEW_TASK together with CLEAR_TASK starts the target in a fresh task, clearing
                // any activities already in that task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                intent.data = Uri.parse("lesync://ptn/web.do?targetUrl=https%3A%2F%2Fcloud.example%2Flesynch5%2Fspace-use%3Ffrom%3D5&get_lpsust=true&sid=service.example")
                startActivity(intent)
            } else {
                // If no handler exists, nothing opens, but the click listener still finishes the
                // dialog.
                LogHelper.d(TAG, "CLOUD_SERVICE_STORAGE_DETAILS_URL_PRODUCE is invalid")
            }
        } else {
            if (isUrlValid("lesync://ptn/web.do?targetUrl=http%3A%2F%2Fcloud-test.example%2Fcloudspace%2Fspace-use%3Ffrom%3D5&get_lpsust=true&sid=service.example")) {
                val intent = Intent()
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                intent.data = Uri.parse("lesync://ptn/web.do?targetUrl=http%3A%2F%2Fcloud-test.example%2Fcloudspace%2Fspace-use%3Ffrom%3D5&get_lpsust=true&sid=service.example")
                startActivity(intent)
            } else {
                LogHelper.d(TAG, "CLOUD_SERVICE_STORAGE_DETAILS_URL_DEVELOP is invalid")
            }
        }
    }

    /**
     * Line count is only known after layout, so this waits for a global layout pass and then
     * removes itself so it runs once. For example, a two-line message is start-aligned, while a
     * one-line message is centered.
     */
    private fun adjustTextAlignment(textView: TextView) {
        val viewTreeObserver = textView.viewTreeObserver
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing a listener from an observer that is no longer alive throws, so this
                // check comes first.
                if (viewTreeObserver.isAlive) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
                if (textView.lineCount > 1) {
                    textView.gravity = Gravity.START
                    textView.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                } else {
                    textView.gravity = Gravity.CENTER
                    textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                }
            }
        })
    }

    companion object {
        const val TAG = "SpaceWarningDialog"
    }
}
