package com.lenovo.leos.cloud.lcp.sync.modules.settings.pack;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;

/**
 * Where the settings package (the zip of files a settings backup carries) is built before upload
 * and stored after download.
 */
public final class SettingFileUtil {

    private static final String PACKAGE_FILE_NAME = "setting_package.zip";

    private SettingFileUtil() {
    }

    public static String getPackageFilePath() {
        return new File(ContextUtil.getContext().getCacheDir(), PACKAGE_FILE_NAME).getAbsolutePath();
    }
}
