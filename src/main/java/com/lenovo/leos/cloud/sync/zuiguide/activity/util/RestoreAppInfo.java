/*
 * Plain holder of a string pn and a long size, with no behaviour of its own.
 */
package com.lenovo.leos.cloud.sync.zuiguide.activity.util;

public class RestoreAppInfo {

    public String pn;
    public long size;

}
