/*
 * Holds the current account name and type, both null until set, and offers default constants for
 * them.
 */
package com.lenovo.leos.cloud.lcp.sdcard.task.contact.dao.po;

//当前同步配置信息
public class SyncSettings {

    public static final String DFT_ACCOUNT_NAME = "Phone";
    public static final String DFT_ACCOUNT_TYPE = "Local Phone Account";

    public String accountName = null; // 当前用户名
    public String accountType = null; // 同步目标类型
}
