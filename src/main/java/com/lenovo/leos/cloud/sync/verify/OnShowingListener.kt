/*
 * Reports that a given verification page was shown or hidden.
 */
package com.lenovo.leos.cloud.sync.verify

interface OnShowingListener {
    fun onShowOrHide(show: Boolean, type: VerifyPage)
}
