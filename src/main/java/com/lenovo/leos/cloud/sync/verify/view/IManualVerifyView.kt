/*
 * Callback that reports the result of manual verification.
 */
package com.lenovo.leos.cloud.sync.verify.view

/**
 * 手动验证页回调
 */
interface IManualVerifyView {
    fun manualVerify(result: Boolean)
}
