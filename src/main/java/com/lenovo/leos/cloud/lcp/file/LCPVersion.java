package com.lenovo.leos.cloud.lcp.file;

/**
 * LCP File module version
 */
public class LCPVersion {
    /**
     * A fixed text label rather than a number, so compare it only for equality.
     */
    public static final String VERSION = "lcp.file.2014.03.19";
}
