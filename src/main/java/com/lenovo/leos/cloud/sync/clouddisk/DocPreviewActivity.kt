package com.lenovo.leos.cloud.sync.clouddisk

import android.os.Bundle
import android.view.MenuItem
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.clouddisk.base.BaseFragment
import com.lenovo.leos.cloud.sync.clouddisk.base.BaseObserverActivity

/**
 * Previews a cloud document ("DOC", an LcgFile) and its sibling files in a [DocPreviewFragment].
 * "SOURCE" names the calling page for tracking.
 */
class DocPreviewActivity : BaseObserverActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storage_detail)
        setActionBar()
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        // After recreation the FragmentManager restores the fragment itself.
        if (supportFragmentManager.findFragmentById(R.id.detail_container) == null) {
            val fragment = DocPreviewFragment()
            fragment.arguments = Bundle().apply {
                putParcelable("DOC", intent.getParcelableExtra("DOC"))
                putString(BaseFragment.EXTRA, intent.getStringExtra("SOURCE"))
            }
            supportFragmentManager.beginTransaction().replace(R.id.detail_container, fragment).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun isFragmentConsumed(): Boolean {
        return (supportFragmentManager.findFragmentById(R.id.detail_container) as? BaseFragment)
            ?.onBackPressedConsumed() ?: super.isFragmentConsumed()
    }

    override fun needDecorateMenu(): Boolean = true
}
