/*
 * Defines a success code and install flags, each flag on its own bit so the flags can be OR-ed
 * together.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.constants;

public class PackageManagerConstants {
    public static final int INSTALL_SUCCEEDED = 1;

    public static final int INSTALL_REPLACE_EXISTING = 1 << 1;

    public static final int INSTALL_EXTERNAL = 1 << 3;

    public static final int INSTALL_INTERNAL = 1 << 4;
}
