/*
 * Reads an anti-theft switch state from Settings.System and turns it into a boolean or a status
 * string. It also checks whether the anti-theft service is installed and whether a SIM is present,
 * and registers observers for system setting changes. checkExistsReceiver caches its answer in the
 * static existsReceiver, which isExistsReceiver then reads. getAntiTheftStatus feeds both get()
 * and getSearchPhoneTip().
 */
package com.lenovo.leos.cloud.sync.zuiguide.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;

import java.util.List;

public class SearchPhoneUtil {

    public static final String TAG = "SearchPhoneUtil";

    /**
     * Settings.System key holding the switch state; the constants below are the values it can
     * hold.
     */
    private static final String SWITCH_NAME = "theft_lockscreen_status";
    // 未开通
    private static final int CONST_UNOPENED = -1;
    // 开启
    private static final int CONST_ON = 1;
    // 关闭
    private static final int CONST_OFF = 0;

    /**
     * Null means not checked yet, and isExistsReceiver reports false until a check succeeds.
     */
    private static Boolean existsReceiver;

    /**
     * Compared against by getBoolean; only a stored value equal to ON counts as true.
     */
    private static int ON = 1;
    private static int OFF = 0;

    /**
     * Runs synchronously on the calling thread. The package query happens once per process once it
     * succeeds. If it throws, existsReceiver stays null and the next call tries again. The
     * runnable runs in finally, so it fires in every case, including cache hits and failures.
     */
    public static void checkExistsReceiver(Runnable runnable) {
        try {
            long before = System.currentTimeMillis();

            if (existsReceiver == null) {
                Context context = ContextUtil.getContext();
                PackageManager pm = context.getPackageManager();
                List<ResolveInfo> list = pm.queryIntentServices(getServiceIntent(), PackageManager.GET_SIGNATURES);
                // True when at least one service matches the explicit component intent.
                existsReceiver = list != null && list.size() > 0;
                LogUtil.d("jdoe", TAG + " checkExistsReceiver " + existsReceiver + " " + list + " " + (System.currentTimeMillis() - before));
            }
        } catch (Exception e) {
            LogUtil.d("jdoe", TAG + " checkExistsReceiver exception", e);
        } finally {
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    public static boolean isExistsReceiver() {
        return existsReceiver != null ? existsReceiver.booleanValue() : false;
    }

    /**
     * Any SIM state other than absent, such as unknown or PIN-locked, counts as enabled; an
     * exception gives false.
     */
    public static boolean isEnable() {
        try {
            Context context = ContextUtil.getContext();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
        } catch (Exception e) {
            LogUtil.d("jdoe", TAG + " isEnable exception", e);
            return false;
        }
    }

    /**
     * A missing key falls back to 0 and gives false. Only exactly 1 gives true, so a stored 2 also
     * gives false.
     */
    public static boolean getBoolean(String key) {
        Context context = ContextUtil.getContext();
        ContentResolver resolver = context.getContentResolver();

        int defaultValue = 0;

        int value = Settings.System.getInt(resolver, key, defaultValue);
        LogUtil.d("jdoe", "get " + key + " " + value);

        return value == ON;
    }

    /**
     * Both unopened (-1) and off (0) give false.
     */
    public static boolean get() {
        int value = getAntiTheftStatus(ContextUtil.getContext());
        LogUtil.d(TAG, "get flag:" + value);
        return (1 == value);
    }

    /**
     * The getInt overload without a default throws when the key is absent; that case is mapped to
     * CONST_UNOPENED.
     */
    private static int getAntiTheftStatus(Context context) {
        int status;
        try {
            status = Settings.System.getInt(context.getContentResolver(), SWITCH_NAME);
            LogUtil.d(TAG, "getAntiTheftStatus result:" + status);
        } catch (Settings.SettingNotFoundException e) {
            LogUtil.d(TAG, "getAntiTheftStatus SettingNotFoundException");
            status = CONST_UNOPENED;
            e.printStackTrace();
        }
        return status;
    }

    public static String getSearchPhoneTip() {

        int status = getAntiTheftStatus(ContextUtil.getContext());

        // This starting value is always replaced by one of the switch branches below.
        int statusMsgId = CONST_UNOPENED;

        Context context = ContextUtil.getContext();

        LogUtil.d(TAG, "get search phone status:" + status);
        switch (status) {

            case CONST_UNOPENED:
                statusMsgId = R.string.switch_unopened;
                break;

            case CONST_ON:
                statusMsgId = R.string.switch_enable;
                break;

            case CONST_OFF:
                statusMsgId = R.string.switch_unable;
                break;
            // Unexpected values, such as 5, show the same text as unopened.
            default:
                statusMsgId = R.string.switch_unopened;
                break;
        }

        return context.getResources().getString(statusMsgId);
    }

    private static Intent getIntent() {
        Intent intent = new Intent();
        intent.setAction("com.syteza.antitheft.intent.action.SWITCH_STATUS");
        return intent;
    }

    /**
     * Explicit package and class, so queryIntentServices matches only that one service.
     */
    private static Intent getServiceIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.syteza.antitheft", "com.syteza.antitheft.services.AntiTheftService");
        return intent;
    }

    /**
     * notifyForDescendants is true, so the observer fires for any system setting change, not only
     * the anti-theft switch. Callers must filter and later unregister.
     */
    public static void registerContentObservers(ContentObserver observer) {
        Context context = ContextUtil.getContext();
        Uri uri = Settings.System.CONTENT_URI;
        LogUtil.d("jdoe", "registerContentObservers " + uri + " " + observer);
        context.getContentResolver().registerContentObserver(uri, true, observer);
    }

    public static void unregisterContentObservers(ContentObserver observer) {
        Context context = ContextUtil.getContext();
        Uri uri = Settings.System.CONTENT_URI;
        LogUtil.d("jdoe", "unregisterContentObservers " + uri + " " + observer);
        // Unregistering needs only the observer; the URI is used just for logging.
        context.getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * 验证设备登录密码的回调
     */
    public static class CheckUserPasswordCallback {
        /**
         * Does nothing by default; subclasses override it to react to the check result.
         */
        public void callback(boolean hasUserPassword, boolean isVerifiLogin) {

        }
    }

}
