/*
 * init ignores the context, replaces the static diskInstance with a new LcgDiskImpl and returns
 * true.
 */
package com.syteza.filemanager.sync;

import android.content.Context;

import com.syteza.filemanager.sync.impl.LcgDiskImpl;

public class LcgFS {

    public static LcgDisk diskInstance;

    public static boolean init(final Context context) {
        diskInstance = new LcgDiskImpl();
        return true;
    }

    static String deviceId() {
        return "";
    }

}
