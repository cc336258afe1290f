/*
 * Shortcuts that resolve string and drawable resource ids through ApplicationUtil.getAppContext,
 * so callers need no Context of their own.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.graphics.drawable.Drawable;

public class RUtil {
    public static String getString(int resId){
       return ApplicationUtil.getAppContext().getString(resId);
    }
    public static String getString(int resId,Object... formatArgs){
        return ApplicationUtil.getAppContext().getString(resId,formatArgs);
    }
    public static Drawable getDrawable(int resId){
        return ApplicationUtil.getAppContext().getResources().getDrawable(resId);
    }
}
