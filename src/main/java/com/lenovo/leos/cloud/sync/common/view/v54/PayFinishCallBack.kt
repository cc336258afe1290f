/*
 * Receives a purchase result code, its info text and an extra value.
 */
package com.lenovo.leos.cloud.sync.common.view.v54

interface PayFinishCallBack {

    fun onPayFinish(code: Int, info: String?, extra: Any?)
}
