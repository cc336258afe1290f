package com.lenovo.leos.cloud.sync.verify.view

/**
 * What the verify result pages ask the verify screen to do. extra tells which page asked
 * (0 customer service, 1 failed verification).
 */
interface IVerifyView {
    fun changeAccount(extra: Int = 0)

    fun logout(extra: Int = 0)

    fun onQQGroupClick(qqGroup: String, extra: Int = 0)

    fun onQQClick(qq: String, extra: Int = 0)
}
