/*
 * Builds an Android Resources object for an APK file that is not installed, so its resources can
 * be read. It creates an AssetManager through reflection and points it at the APK path with
 * addAssetPath. It then builds Resources from that manager plus the calling context's display
 * metrics and configuration. Every reflection failure is logged under its own exception name and
 * rethrown as ApkParseException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import android.content.Context;
import android.content.res.Resources;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.app.util.ApkParseException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class APKUtil {

    private static final String TAG = "APKUtil";

    private APKUtil() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Resources getResources(Context context, String apkPath) throws ApkParseException  {
        try {
            Class assetMagCls = Class.forName("android.content.res.AssetManager");
            // Passing null to getConstructor and newInstance selects and calls the no-argument
            // constructor.
            Constructor assetMagCt = assetMagCls.getConstructor((Class[]) null);
            Object assetMag = assetMagCt.newInstance((Object[]) null);
            Class[] typeArgs;
            typeArgs = new Class[1];
            typeArgs[0] = String.class;
            // getDeclaredMethod looks only at methods declared on AssetManager itself, and the
            // method is invoked without setAccessible. If the call is not permitted, invoke throws
            // IllegalAccessException, which is wrapped below.
            Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath", typeArgs);
            Object[] valueArgs = new Object[1];
            valueArgs[0] = apkPath;
            assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
            Class resCls = Resources.class;
            Constructor resCt;
            Resources apkRes;
            Resources appRes = context.getResources();
            // The Resources constructor is matched on the runtime classes of the manager, metrics
            // and configuration objects. Reusing the host app's metrics and configuration makes
            // the APK's resources resolve for the current screen and locale.
            resCt = resCls.getConstructor(assetMag.getClass(), appRes.getDisplayMetrics().getClass(), appRes.getConfiguration().getClass());
            apkRes = (Resources) resCt.newInstance(assetMag, appRes.getDisplayMetrics(), appRes.getConfiguration());
            return apkRes;
        } catch (ClassNotFoundException e) {
            LogUtil.w(TAG, "ClassNotFoundException", e);
            throw new ApkParseException(e);
        } catch (SecurityException e) {
            LogUtil.w(TAG, "SecurityException", e);
            throw new ApkParseException(e);
        } catch (NoSuchMethodException e) {
            LogUtil.w(TAG, "NoSuchMethodException", e);
            throw new ApkParseException(e);
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "IllegalArgumentException", e);
            throw new ApkParseException(e);
        } catch (IllegalAccessException e) {
            LogUtil.w(TAG, "IllegalAccessException", e);
            throw new ApkParseException(e);
        } catch (InvocationTargetException e) {
            LogUtil.w(TAG, "InvocationTargetException", e);
            throw new ApkParseException(e);
        } catch (InstantiationException e) {
            LogUtil.w(TAG, "InstantiationException", e);
            throw new ApkParseException(e);
        }
    }
}
