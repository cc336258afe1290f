/*
 * Adds a cancel notice, sent when the reported result is empty.
 */
package com.lenovo.leos.cloud.sync.common.view.v54

interface PayFinishCallBackImpl : PayFinishCallBack {

    fun onPayCancel()
}
