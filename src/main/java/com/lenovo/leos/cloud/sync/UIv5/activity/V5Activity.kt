/*
 * Base activity that reports UI presence to LeSyncAppInitWork, calling UIRunning in onCreate and
 * NoUIRunning in onDestroy. It also sets the navigation bar colour on each resume and forwards
 * permission results to an optional delegate set through setDelegate.
 */
package com.lenovo.leos.cloud.sync.UIv5.activity

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.lenovo.base.lib.permission.PermissionM
import com.lenovo.base.lib.ui.ImmersionStatusBar
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil

open class V5Activity : FragmentActivity(), PermissionM.IPermissionActivity {
    /**
     * When null, permission results reach only the superclass.
     */
    var permisssionDelegate: PermissionM.PermissionActivityDelegate? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LeSyncAppInitWork.I().UIRunning()
    }

    override fun onResume() {
        super.onResume()
        XUIUtil.setNavbarColor(this)
    }

    /**
     * Lazy, so it is built on first access by a subclass.
     */
    protected val immersionStatusBar: ImmersionStatusBar by lazy {
        ImmersionStatusBar(this)
    }

    override fun onDestroy() {
        LeSyncAppInitWork.I().NoUIRunning()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The delegate sees the result before the superclass handling runs.
        permisssionDelegate?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun getPermissionDelegate(): PermissionM.PermissionActivityDelegate? {
        return permisssionDelegate
    }

    override fun setDelegate(aNew: PermissionM.PermissionActivityDelegate?) {
        permisssionDelegate = aNew
    }
}
