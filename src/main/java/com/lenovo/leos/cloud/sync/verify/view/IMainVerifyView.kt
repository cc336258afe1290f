/*
 * Callbacks from the main verification page for clicks and the auto-verify result.
 */
package com.lenovo.leos.cloud.sync.verify.view

/**
 * 主验证页回调
 */
interface IMainVerifyView {
    fun mainVerify(result: Boolean)

    fun onAutoClick()

    fun onManualClick()
}
