/*
 * Single entry point that ShareHelper calls on whichever share backend the user picked.
 */
package com.lenovo.leos.cloud.sync.common.openapi;

/**
 * 应用内分享API接口
 */
public interface IShareAPI {

    void shareContent(ShareData shareData);

}
