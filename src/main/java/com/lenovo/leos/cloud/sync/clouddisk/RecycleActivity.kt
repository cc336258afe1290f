/*
 * Shows the recycle layout with the shared action bar and lets the recycle fragment handle back
 * presses first.
 */
package com.lenovo.leos.cloud.sync.clouddisk

import android.os.Bundle
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.clouddisk.base.BaseFragment
import com.lenovo.leos.cloud.sync.clouddisk.base.BaseObserverActivity

class RecycleActivity : BaseObserverActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle)
        setActionBar()
    }

    /**
     * If the container holds a BaseFragment, its onBackPressedConsumed answer decides. A false
     * answer is returned as is. Only a missing fragment, or one of another type, falls through to
     * the base activity's check.
     */
    override fun isFragmentConsumed(): Boolean {
        return (supportFragmentManager.findFragmentById(R.id.cloud_disk_recycle) as? BaseFragment)
            ?.onBackPressedConsumed() ?: super.isFragmentConsumed()
    }

    override fun needDecorateMenu(): Boolean = true
}
