package com.syteza.cloudservice;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.syteza.cloudservice";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "productNopreload";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String H5_HOST = "https://pim.example";
    public static final String FLAVOR_environment = "product";
    public static final String FLAVOR_submit = "nopreload";
    public static final String URISCHEME = "lesync";
}
