/*
 * Hosts the "more" entry screen: it sets a white status bar, the layout and the title, then runs
 * the CTA check. Only when that check is granted does it add a MoreEntryFragment into
 * fragment_content. If it is denied, the activity closes.
 */
package com.lenovo.leos.cloud.sync.common.activity.more

import android.os.Bundle

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseActivity

class MoreEntryActivity : V52BaseActivity(), ISupportPageReport {

    override fun pageNameReport(): String {
        return "moreData"
    }

    override fun needShowPrivacy(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarWhite()
        setContentView(R.layout.more_entries)
        setCenterTitle(R.string.v65_entry_more)
        checkCTA(true)
    }

    override fun onRightCheckChange(isChecked: Boolean): Boolean {
        return false
    }

    override fun onCTAGranted() {
        super.onCTAGranted()

        val oldFragment = supportFragmentManager.findFragmentById(R.id.fragment_content)
        // A fragment already in fragment_content, for example one restored by the FragmentManager
        // after recreation or one added by an earlier grant, is kept so the content is not added
        // twice.
        if (oldFragment != null) {
            return
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_content, MoreEntryFragment())
            .commit()
    }

    override fun onCTADenied() {
        finish()
    }
}
