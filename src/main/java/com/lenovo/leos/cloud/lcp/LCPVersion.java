/*
 * Holds the library's version name and numeric version code as string constants.
 */
package com.lenovo.leos.cloud.lcp;

public class LCPVersion {
    public static final String VERSION = "2.2.1";
    public static final String VERSION_CODE = "3941600";
}
