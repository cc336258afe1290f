/*
 * Keeps the application Context given to init and works out, when first needed, whether the
 * running package is one of the listed sync package names, caching the answer in isLeSync.
 */
package com.lenovo.leos.cloud.lcp.wrap;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

public final class ContextUtil {
	/**
	 * Compared with equals against the package name, so only exact matches count.
	 */
	static final String LENOVO_SYNC_PACKAGE_NAME[] = {
			"com.lenovo.leos.cloud.sync",
			"com.lenovo.lps.cloud.sync",
			"com.lenovo.leos.cloud.sync.row",
			"com.lenovo.lps.cloud.sync.row"
	};
	private static Context app;
	static Boolean isLeSync;
	/**
	 * Created only for this side effect; isLeSync stays null when no context is set or the package
	 * name is empty, and the next call tries again.
	 */
	private ContextUtil(){
	    if (isLeSync == null) {
            synchronized (ContextUtil.class) {
                if (app != null) {
                    String pkgName = app.getPackageName();
                    if (!TextUtils.isEmpty(pkgName)) {
                        isLeSync = false;
                        for (int i = 0; i < LENOVO_SYNC_PACKAGE_NAME.length; i++) {
                            if (LENOVO_SYNC_PACKAGE_NAME[i].equals(pkgName)) {
                                isLeSync = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
	}
    /**
     * Only the first call that finds no context stored takes effect; later calls are ignored.
     */
    public synchronized static void init(Context app){
    	if(ContextUtil.app == null)
    		ContextUtil.app = app;
    }
    public synchronized static Context getContext(){
    	if(ContextUtil.app == null){
    		LogUtil.d("Integration", "MUST invoke init(application) before this ContextUtil.getContext!!!");
    	}
    	return ContextUtil.app;
    }
    /**
     * Unboxes isLeSync, computing it first if needed, so init must have been called before this.
     */
    public static boolean currAppIsLeSync() {
        if (isLeSync == null) {
            new ContextUtil();
        }
        return isLeSync;
    }
}
