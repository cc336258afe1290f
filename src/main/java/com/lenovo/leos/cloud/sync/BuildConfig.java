package com.lenovo.leos.cloud.sync;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.lenovo.leos.cloud.sync";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "productNopreload";
    public static final String FLAVOR_environment = "product";
    public static final String FLAVOR_submit = "nopreload";
    public static final String FP_AUTHORITIES = "com.lenovo.leos.cloud.sync.lenovoid.fileprovider";
    public static final String H5_HOST = "https://h5.example";
    public static final String MERCHANT_ID = "9999999";
    public static final String MERCHANT_KEY = "YOUR_MERCHANT_KEY";
    public static final boolean NEED_CTA_CONFIRM = false;
    public static final boolean NEED_SHOW_TIME_ALBUM = true;
    public static final String PACK_TIME = "20220608154100L";
    public static final String PT_CFG_ADDR = "https://cfgapi.example";
    public static final String PT_CFG_API = "/onekeymigt/v1/getconfig";
    public static final String SHARE_SERVICE = "https://share.example";
    public static final String SVN_NUMBER = "277604";
    public static final String TRANSPORT_NAME = "com.lenovo.leos.cloud.sync/.lebackup.LeBackupTransport";
    public static final String URISCHEME = "lesync";
    public static final int VERSION_CODE = 99060820;
    public static final String VERSION_NAME = "6.8.20.99";
    public static final String WX_APPID = "YOUR_WX_APPID";
}
