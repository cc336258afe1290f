package com.lenovo.leos.cloud.sync.common.sdcard.vo;

/**
 * The meta record written at the head of an SD-card backup package, under the name the app's
 * writers use; the engine's record is the one the record finder reads back.
 */
public class SdcardBackupMetaInfo extends com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo {
}
