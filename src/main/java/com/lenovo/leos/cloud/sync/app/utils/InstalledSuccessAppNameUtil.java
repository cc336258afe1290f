package com.lenovo.leos.cloud.sync.app.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of the apps installed by the running restore, counted for the finish notification and
 * cleared once it is shown.
 */
public final class InstalledSuccessAppNameUtil {
    private static final List<String> NAMES = new ArrayList<String>();

    private InstalledSuccessAppNameUtil() {
    }

    public static synchronized void addName(String name) {
        NAMES.add(name);
    }

    public static synchronized int getCount() {
        return NAMES.size();
    }

    public static synchronized void clear() {
        NAMES.clear();
    }
}
