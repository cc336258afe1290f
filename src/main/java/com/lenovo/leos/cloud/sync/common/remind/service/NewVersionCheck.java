/*
 * Supplies a single shared new-version check: callers get the instance through getInstance and
 * call check, which ignores the given Context and reports no update.
 */
package com.lenovo.leos.cloud.sync.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.remind.ICheck;

/**
 * 新版本检查<br>
 * <p>
 * 监测是否有新版本
 * 目前始终返回没有新版本
 * </p>
 */
public final class NewVersionCheck implements ICheck<Boolean> {

    /**
     * Holds the one shared instance, which stays null until getInstance first runs.
     */
    private static NewVersionCheck check;
    
    private NewVersionCheck() {}
    
    /**
     * 获取检查对象
     * @return 新版本检查对象
     */
    public static NewVersionCheck getInstance() {
        // The instance is created on the first call, and every later call returns that same
        // object.
        if (check == null) {
            check = new NewVersionCheck();
        }
        return check;
    }
    
    @Override
    public Boolean check(Context context) {
    	// The Context argument is never read.
    	return false;
    }

}
