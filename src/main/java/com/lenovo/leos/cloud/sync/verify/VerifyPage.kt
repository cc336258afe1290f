package com.lenovo.leos.cloud.sync.verify

enum class VerifyPage {
    CSVerify,//客服验证
    MainVerify,//主验证
    ManualVerify,//人工验证
    VerifyFail,//验证失败
}
