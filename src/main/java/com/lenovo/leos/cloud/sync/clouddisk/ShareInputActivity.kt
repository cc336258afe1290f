/*
 * Shows one text field for writing a share message, filled in from the "Input" extra, with a
 * counter of the form n/100. A text watcher updates the counter and rebuilds the menu, so the done
 * item is enabled only while the field has text. Choosing done sends the text back under "Input"
 * with RESULT_OK.
 */
package com.lenovo.leos.cloud.sync.clouddisk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.TextAppearanceSpan
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.ViewCompat

import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.clouddisk.base.BaseActivity

class ShareInputActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.share_message_input)
        setActionBar()
        setTitle(R.string.cloud_share_msg_hint)
        toolbar.setNavigationIcon(R.drawable.selector_action_clear)
        ViewCompat.setTransitionName(findViewById<EditText>(R.id.share_message_input), "input")
        // The watcher is added before setText below, so setting the initial text also runs
        // afterTextChanged and refreshes the counter and the menu.
        findViewById<EditText>(R.id.share_message_input).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // For example, after 7 characters are typed the label reads 7/100.
                findViewById<TextView>(R.id.share_message_input_hint).text = "${s?.length ?: 0}/100"
                invalidateOptionsMenu()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        val text = intent?.getCharSequenceExtra("Input")
        findViewById<EditText>(R.id.share_message_input).setText(text)
        findViewById<TextView>(R.id.share_message_input_hint).text = "${text?.length ?: 0}/100"

        // onCreate runs on the main thread, so runOnUiThread runs this focus request right away.
        runOnUiThread {
            findViewById<EditText>(R.id.share_message_input).run {
                requestFocus()
            }
        }

        // Focus is requested again on every layout pass of the view tree, so the field takes focus
        // back after any relayout.
        findViewById<EditText>(R.id.share_message_input).viewTreeObserver.addOnGlobalLayoutListener {
            findViewById<EditText>(R.id.share_message_input).requestFocus()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The navigation button, shown with the clear icon, leaves without calling setResult.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        if (item.itemId == R.id.menu_item_overflow) {
            done()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun done() {
        val text = findViewById<EditText>(R.id.share_message_input).text.toString()
        val intent = Intent().apply {
            putExtra("Input", text)
        }
        // The result is set before leaving, under the same "Input" key that fills the field, so
        // the caller can pass it straight back in next time.
        setResult(Activity.RESULT_OK, intent)
        onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val done = getString(R.string.done)
        val spanned = SpannableStringBuilder(done)
        val color = AppCompatResources.getColorStateList(this, R.color.selector_actionbar_text_color)
        // Colors the whole done label, using the selector's color state list for both the text
        // color and the link color.
        spanned.setSpan(TextAppearanceSpan(null, 0, -1, color, color), 0, done.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

        return super.onCreateOptionsMenu(menu?.apply {
            add(0, R.id.menu_item_overflow, 0, spanned)?.apply {
                // afterTextChanged calls invalidateOptionsMenu, which rebuilds this item and
                // rechecks this flag after each edit.
                isEnabled = !findViewById<EditText>(R.id.share_message_input).text.isNullOrEmpty()
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        })
    }
}
