/*
 * Turns a numeric result code from a disk transfer into a localised message taken from string
 * resources.
 */
package com.lenovo.leos.cloud.sync.disk.util;

import android.content.Context;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.StorageUtil;

public class ResultCodeUtil {

    /**
     * Two cases also depend on other state. Code 8 checks whether the SD card is mounted to choose
     * between file-not-found and sdcard-unmounted. Codes 500 to 505 use isUpload to pick the
     * upload or download server-error message. Unlisted codes reach the default branch.
     */
    public static String getResultRes(Context context, int resultCode, boolean isUpload) {
        String errorI18nId;
        switch (resultCode) {
        // 6, 601 and 699 all share the network-failure message.
        case 6:
        case 601:
        case 699:
            errorI18nId = context.getString(R.string.disk_error_code_net_failed);
            break;
        case 409:
            errorI18nId = context.getString(R.string.disk_sync_error_duplicate_file_name);
            break;
        case 7:
            errorI18nId = context.getString(R.string.disk_sync_error_no_local_space);
            break;
        case 8:
            errorI18nId = StorageUtil.isSDCardMounted() ? context.getString(R.string.disk_error_code_file_not_found) : context.getString(R.string.disk_error_code_sdcard_unmounted);
            break;
        case 401:
            errorI18nId = context.getString(R.string.disk_error_code_need_login);
            break;
        case 1000:
            errorI18nId = context.getString(R.string.disk_sync_error_irregular_file);
            break;
        case 19:
            errorI18nId = context.getString(R.string.disk_error_code_file_name_error);
            break;
        case 400:
            errorI18nId = context.getString(R.string.disk_sync_error_file_name_too_long);
            break;
        case 1001:
            errorI18nId = context.getString(R.string.disk_sync_error_netdisk_upload_failed_irregular_chars);
            break;
        case 405:
            errorI18nId = context.getString(R.string.disk_sync_error_no_cloud_space);
            break;
        case 404:
            errorI18nId = context.getString(R.string.disk_error_code_cloud_dir_none);
            break;
        case 500:
        case 501:
        case 502:
        case 503:
        case 504:
        case 505:
            errorI18nId = context.getString(isUpload ? R.string.disk_upload_error_server_error : R.string.disk_download_error_server_error);
            break;
        default:
            // getString with a format argument puts resultCode into the resource's placeholder;
            // for example, an unlisted 418 appears in the text as 418.
            errorI18nId = context.getString(R.string.disk_error_code_other, resultCode);
        }
        return errorI18nId;
    }
    
}
