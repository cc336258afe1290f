/*
 * An ImageInfo whose isBackuped reports false whatever isBackup holds, logging an error with the
 * _id on each call, and whose getInfo returns null instead of the record.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

import com.lenovo.base.lib.LogHelper;

//待定状态的图片信息
public class PendingImageInfo extends ImageInfo {
    private static final long serialVersionUID = -5716355717426576699L;

    public boolean isBackuped() {
        LogHelper.e(PendingImageInfo.class.getSimpleName(), "PeddingImageInfo is get backupped id is " + _id);
        return false;
    }

    public ImageInfo getInfo() {
        return null;
    }
}
