/*
 * Computes pixel heights for ad and banner images by multiplying a width by a fixed
 * height-to-width scale and truncating the result to int. Some methods take the width from
 * ScreenEx.getMinScreenSize. The others use getScreenWidth, which reads the default display once
 * and keeps the value in a static field shared by every caller.
 */
package com.lenovo.base.lib.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.ex.ScreenEx;

public final class AdBitmapUtil {
    private static final String TAG = "AdBitmapUtil";
    private static final float OTHER_AD_HEIGHT_WIDTH_SCALE = 0.46038544f;
    private static final float FEATURE_AD_HEIGHT_WIDTH_SCALE = 0.2875f;
    private static final float NEW_FEATURE_AD_HEIGHT_WIDTH_SCALE = 0.36617646f;
    private static final float NEW_FEATURE_TOP_AD_HEIGHT_WIDTH_SCALE = 0.6805556f;
    private static final float NEW_FEATURE_TOP_AD_HEIGHT_WIDTH_SCALE_MIN = 0.33333334f;
    private static final float XIAOBIAN_HEIGHT_WIDTH_SCALE = 0.26872247f;
    private static final float BANNER_HEIGHT_WIDTH_SCALE = 0.2173913f;
    private static final float BANNER_TOP_VIEW_HEIGHT_WIDTH_SCALE = 0.5685484f;

    /**
     * Zero means not read yet. Once set it is never reset, so later calls reuse the first value
     * and ignore the context they pass.
     */
    private static int screenWidth;

    public static int getOtherAdBitmapHeight(Context context){
        // Two 9-dip margins, converted by ScreenEx.dip2px, are subtracted from the base size
        // before scaling.
        return (int)((ScreenEx.getMinScreenSize(context) - ScreenEx.dip2px(9)*2.0f)*OTHER_AD_HEIGHT_WIDTH_SCALE);
    }

    public static int getBannerTopViewHeight(Context context){
        return (int)(ScreenEx.getMinScreenSize(context) * BANNER_TOP_VIEW_HEIGHT_WIDTH_SCALE);
    }

    public static int getFeatureAdBitmapHeight(Context context){
        return (int)(getScreenWidth(context)*FEATURE_AD_HEIGHT_WIDTH_SCALE);
    }

    public static int getNewFeatureAdBitmapHeight(Context context){
        return (int)(getScreenWidth(context)*NEW_FEATURE_AD_HEIGHT_WIDTH_SCALE);
    }

    public static int getImmersiveTopBannerBitmapHeight(Context context){
        return (int)(ScreenEx.getMinScreenSize(context)*NEW_FEATURE_TOP_AD_HEIGHT_WIDTH_SCALE);
    }
    /**
     * If w or h is zero or negative, this returns the default-scale height. Otherwise it applies
     * the image's own h/w ratio, but never below the minimum scale. Example: w=100 and h=50 give
     * hwScale 0.5, which is above the minimum, so a base size of 1080 yields 540.
     */
    public static int getImmersiveTopBannerBitmapHeight(Context context,int w,int h){
        int height = getImmersiveTopBannerBitmapHeight(context);
        if(w>0&&h>0){
            float hwScale =  (float)h/(float)w;
            height = (int)(hwScale < NEW_FEATURE_TOP_AD_HEIGHT_WIDTH_SCALE_MIN? ScreenEx.getMinScreenSize(context)*NEW_FEATURE_TOP_AD_HEIGHT_WIDTH_SCALE_MIN: ScreenEx.getMinScreenSize(context)*hwScale);
        }
        return height;
    }

    public static int getXiaobianBitmapHeight(Context context){
        // The 24 here and the 12 in getBannerBitmapHeight are subtracted as raw pixels, with no
        // dip conversion.
        return (int)((getScreenWidth(context)-24)*XIAOBIAN_HEIGHT_WIDTH_SCALE);
    }

    public static int getBannerBitmapHeight(Context context){
        return (int)((getScreenWidth(context)-12)*BANNER_HEIGHT_WIDTH_SCALE);
    }

    private static int getScreenWidth(Context context){
        if(screenWidth==0) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Display.getSize needs API 13; older releases fall back to getWidth.
            if(Build.VERSION.SDK_INT>=13){
                Point point = new Point();
                display.getSize(point);
                screenWidth=point.x;
            }else{
                screenWidth = display.getWidth();
            }
        }

        LogHelper.d(TAG,"screen width:" + screenWidth);
        return screenWidth;
    }
}
