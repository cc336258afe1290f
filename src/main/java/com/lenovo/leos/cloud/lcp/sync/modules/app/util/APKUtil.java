/*
 * Builds a Resources object that reads from an APK file that need not be installed, by reaching
 * the hidden AssetManager API through reflection. A new AssetManager is created and pointed at the
 * APK path. It is then combined with the context's display metrics and configuration into a new
 * Resources instance. Every reflective failure ends in an ApkParseException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class APKUtil {
    private final static String TAG = "APKUtil";
    private APKUtil(){}

    public static Resources getResources(Context context, String apkPath) throws ApkParseException{
        try {
            Class assetMagCls = Class.forName("android.content.res.AssetManager");
            Constructor assetMagCt = assetMagCls.getConstructor((Class[]) null);
            Object assetMag = assetMagCt.newInstance((Object[]) null);
            // addAssetPath is found with getDeclaredMethod and invoked on the fresh manager; after
            // this call the manager serves the files of the APK at apkPath.
            Method assetMagAddAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath",
                    new Class[] { String.class });
            Object[] valueArgs = { apkPath };
            assetMagAddAssetPathMtd.invoke(assetMag, valueArgs);
            Resources res = context.getResources();
            // The constructor is matched by the runtime classes of the arguments passed below, and
            // the caller's metrics and configuration are reused so density and locale qualifiers
            // resolve as for the current device.
            Constructor resCt = Resources.class.getConstructor(new Class[] { assetMag.getClass(),
                    res.getDisplayMetrics().getClass(), res.getConfiguration().getClass() });

            valueArgs = new Object[] { assetMag, res.getDisplayMetrics(), res.getConfiguration() };
            res = (Resources) resCt.newInstance(valueArgs);

            return res;
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "ClassNotFoundException", e);
            throw new ApkParseException(e);
        } catch (SecurityException e) {
            Log.w(TAG, "SecurityException", e);
            throw new ApkParseException(e);
        }catch (NoSuchMethodException e) {
            Log.w(TAG, "NoSuchMethodException", e);
            throw new ApkParseException(e);
        }catch (IllegalArgumentException e) {
            Log.w(TAG, "IllegalArgumentException", e);
            throw new ApkParseException(e);
        }catch (IllegalAccessException e) {
            Log.w(TAG, "IllegalAccessException", e);
           throw new ApkParseException(e);
        }catch (InvocationTargetException e) {
            Log.w(TAG, "InvocationTargetException", e);
           throw new ApkParseException(e);
        }catch (InstantiationException e) {
            Log.w(TAG, "InstantiationException", e);
            throw new ApkParseException(e);
        }
    }
}
