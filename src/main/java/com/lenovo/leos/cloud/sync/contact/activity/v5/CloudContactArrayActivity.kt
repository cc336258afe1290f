/*
 * An activity whose only behavior is to set its content view to the v4_contact_recycle_bin_list
 * layout, adding nothing else to BaseActivity.
 */
package com.lenovo.leos.cloud.sync.contact.activity.v5

import android.os.Bundle

import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity

class CloudContactArrayActivity : BaseActivity() {
    override fun onCreateBody(savedInstanceState: Bundle?) {
        setContentView(R.layout.v4_contact_recycle_bin_list)
    }
}
