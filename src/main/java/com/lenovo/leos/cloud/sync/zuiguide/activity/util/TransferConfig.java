/*
 * Describes the addresses used for a transfer and keeps one process-wide cached instance behind
 * static accessors. Callers store a config with setCachdeConfig and then check hasCachedConfig.
 * That check passes only when the download, query and revert-file URLs are all non-empty. The
 * transfer id and the report URL play no part in deciding validity.
 */
package com.lenovo.leos.cloud.sync.zuiguide.activity.util;

import android.text.TextUtils;

/**
 * 传输配置
 */
public class TransferConfig {
    /**
     * 获取当前缓存的配置，可能为无效配置
     */
    public static TransferConfig getCachdeConfig() {
        return cachedConfig;

    }

    /**
     * 设置当前的配置
     */
    public static void setCachdeConfig(TransferConfig conf) {
        cachedConfig = conf;
    }

    /**
     * 当前配置是否有效
     */
    public static boolean hasCachedConfig() {
        return valid(cachedConfig);
    }

    public static String getTransferId() {
        return cachedConfig == null ? null : cachedConfig.transferId;
    }

    public static void setTransferId(String transferId) {
        // Needs a config to be cached first; unlike getTransferId, this does not check
        // cachedConfig for null.
        cachedConfig.transferId = transferId;
    }

    /**
     * 配置中地址是否有效
     */
    public static boolean valid(TransferConfig config) {
        return config != null && !TextUtils.isEmpty(config.syncitDownloadUrl) && !TextUtils.isEmpty(config.queryUrl)
                && !TextUtils.isEmpty(config.revertFileUrl);

    }

    private static TransferConfig cachedConfig;

    /** 普通下载步骤信息地址 */
    public String syncitDownloadUrl;
    /** 普通下载步骤ID */
    public String transferId;

    /** 查询进度地址 */
    public String queryUrl;
    public String revertFileUrl;

    /** 统计上报地址 */
    public String reportUrl;

}
