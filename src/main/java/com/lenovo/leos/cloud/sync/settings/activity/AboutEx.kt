/*
 * Builds diagnostic text from fixed build values plus channel, vendor, model and device
 * identifiers, then makes the TextView visible and shows it.
 */
package com.lenovo.leos.cloud.sync.settings.activity

import android.view.View
import android.widget.TextView
import com.lenovo.base.lib.device.DeviceInfo
import com.lenovo.leos.cloud.lcp.common.util.DeviceUtil
import com.lenovo.leos.cloud.sync.UIv5.util.V5AppMeta

fun showMoreAbout(view: TextView) {
    var msg = "vc: 99060820  channel: ${V5AppMeta.channel()}  build: 277604  vendor: ${DeviceInfo.getDeviceVendor()}  model: ${DeviceInfo.getDeviceModel()}\nbuildTime: 20220608154100L\n"
    // trimMargin drops the indent up to each | marker and the blank first and last lines.
    msg += """
        |purpose: productNopreload
        |andid: ${DeviceInfo.getAndroidId()}
        |deviceId: ${DeviceUtil.getDeviceId()}
        """.trimMargin()
    view.visibility = View.VISIBLE
    view.text = msg
}
