package com.lenovo.leos.cloud.lcp.sync.modules.app.installer;

/**
 * Implementations return one of the INSTALL_RESULT_* codes, and INSTALL_RESULT_NONE (-999) means
 * no result arrived. Waits poll every INSTALL_WAIT_STEP_TIME ms for up to INSTALL_WAIT_COUNT
 * steps, so 100 ms × 600 = 60 s at most. The negative codes use the same numbers as the platform
 * package manager's install failures.
 */
public interface AppInstaller {
    // 尚未探测是否支持静默安装
    public static final int SURPPORT_SLIENT_NONE = -1;
    // 支持静默安装
    public static final int SURPPORT_SLIENT_TRUE = 1;
    // 不支持静默安装
    public static final int SURPPORT_SLIENT_FALSE = 0;
    //安装等待步长
    public static final int INSTALL_WAIT_STEP_TIME = 100;
    //安装等待总步数
    public static final int INSTALL_WAIT_COUNT = 600;
    // 安装失败，找不到文件
    public static final int INSTALL_RESULT_FAILED_FILE_NOT_EXIT = 3;
    // 安装失败，文件非法
    public static final int INSTALL_RESULT_FAILED_FILE_INVALIDE = 4;
    // 安装失败，超时
    public static final int INSTALL_RESULT_FAILED_TIME_OUT = 2;
    // 无结果
    public static final int INSTALL_RESULT_NONE = -999;
    // 安装成功
    public static final int INSTALL_RESULT_SUCCESS = 1;
    // 安装失败 系统繁忙
    public static final int INSTALL_RESULT_FAILED_SYSTEM_BUSY = 5;
    // 安装失败 安全原因
    public static final int INSTALL_RESULT_FAILED_SECURITY = 6;
    /**
     * 安装的结果code Install a new package or update an existing package. <br>
     * 第一个参数文件路径 String <br>
     * packageName 包名 String <br>
     * versionCode 版本号 String
     */
    public int installApp(String filePath, String packageName, String versionCode);

    // 安装失败，ContentProvider冲突
    public static final int INSTALL_RESULT_FAILED_CONFLICTING_PROVIDER =  -13;
    // 资源不足不能安装
    public static final int INSTALL_RESULT_FAILED_INSUFFICIENT_STORAGE =  -4;
    // 安装包无效，包解析失败
    public static final int INSTALL_RESULT_FAILED_INVALID_APK =  -2;
}
