/*
 * Helpers that turn app counts into strings. The local count is read synchronously. The cloud
 * counts are queried only when LsfWrapper.getST_App returns a non-null value, and one of them can
 * also run on a worker through WeakRunUtil, which delivers the result to an OnCallback. Failures
 * are caught and logged; the local query then returns an empty string and the cloud queries return
 * null.
 */
package com.lenovo.leos.cloud.sync.appv2.util;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.common.util.WeakRunUtil;

public class AppUtil {

    /**
     * Gives the local count as a decimal string, or "" when LocalAppUtils throws.
     */
    public static String doQueryLocalAppNumber() {
        String text = "";
        try {
            int size = LocalAppUtils.getLocalAppCount(false);
            text = String.valueOf(size);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * The synchronized lock covers only submitting the Runnable, not the query itself. The
     * callback gets a String or null.
     */
    public synchronized static void queryCloudAppNumber(final Context context,
                                                        final OnCallback callback) {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                String s = doQueryCloudAppNumber(context);
                callback.onGetData(s);
            }
        });
    }

    /**
     * Returns null in three cases: getST_App gives null, the count is negative, or any exception
     * is thrown.
     */
    public static String doQueryCloudAppDataNumber(Context context) {
        String text = null;
        try {
            if (LsfWrapper.getST_App(context) != null) {
                int cloudCount = new CloudAppManagerImpl().getCloudAppDataCount();
                if (cloudCount >= 0) {
                    text = String.valueOf(cloudCount);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Same flow as doQueryCloudAppDataNumber but uses getCloudAppCount.
     */
    public static String doQueryCloudAppNumber(Context context) {
        String text = null;
        try {
            if (LsfWrapper.getST_App(context) != null) {
                int cloudCount = new CloudAppManagerImpl().getCloudAppCount();
                if (cloudCount >= 0) {
                    text = String.valueOf(cloudCount);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    public interface OnCallback {
        public void onGetData(Object object);
    }
}
