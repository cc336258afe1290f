/*
 * Reads Android connectivity state to classify the current connection and to decide whether work
 * may go ahead on it. isConnectionFast and isConnectionFastByNetworkStrategy map a
 * ConnectivityManager type and a TelephonyManager subtype either to a fast/slow flag or to a
 * WIFI/NW3G/NW2G level. is2GNetWork and getNetworkStrategy feed those two methods the active
 * network's values. checkNetwork uses is2GNetWork to run a NetworkCallback either at once or only
 * after the user confirms a WifiDialog, and isConnectionByNetworkStrategy compares the current
 * level with a required one. The class keeps no state, and each method queries the system service
 * afresh.
 */
package com.lenovo.leos.cloud.sync.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.auto.configure.entity.NetworkStrategyEnum;
import com.lenovo.leos.cloud.sync.common.view.Dialogs;
import com.lenovo.leos.cloud.sync.common.view.WifiDialog;

public class Networks {


    // 跳转到网络设置页面的requestCode
    public static final int NETWORK_SETTING_CODE = 99;

    /**
     * Returns true whatever the context holds, so checkNetwork always goes on to the speed check.
     */
    @Deprecated
    public static boolean isConnected(Context context) {
        return true;
    }

    /**
     * 判断当前网络连接状态 指定type 是否可用(wifi,2/3g)
     *
     * @param context
     * @param type
     * @return
     */
    public static boolean isConnectionType(final Context context, final int type) {
        // The type is compared with the ConnectivityManager TYPE_* constants. With no active
        // network the result is false for every type.
        ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo actNetInfo = connectManager.getActiveNetworkInfo();
        return (actNetInfo != null && actNetInfo.getType() == type);
    }

    /**
     * Scans every network the system reports, not just the active one. It returns true if any
     * entry whose type name is exactly "WIFI" is connected; a null array or no such entry gives
     * false.
     */
    public static boolean isWIFI(Context paramContext) {
        boolean bool = false;
        ConnectivityManager manager = (ConnectivityManager) paramContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] arrayOfNetworkInfo = manager.getAllNetworkInfo();
        if (arrayOfNetworkInfo != null) {
            for (int i = 0; ; i++) {
                if (i >= arrayOfNetworkInfo.length)
                    break;
                if ("WIFI".equals(arrayOfNetworkInfo[i].getTypeName())) {
                    if (arrayOfNetworkInfo[i].isConnected())
                        bool = true;
                }
            }
        }
        return bool;
    }

    /**
     * Returns true for any connected active network that isConnectionFast rejects: mobile subtypes
     * such as EDGE or GPRS, unlisted mobile subtypes, and any type other than Wi-Fi or mobile.
     * With no active network, or one that is not connected, it returns false. Example: mobile LTE
     * makes isConnectionFast true, so the result here is false; mobile EDGE makes it false, so the
     * result is true.
     */
    public static boolean is2GNetWork(Context context) {
        boolean isSlowConnect = false;

        ConnectivityManager cmManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cmManager != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            // Only the CONNECTED state counts; a network that is still connecting or is suspended
            // falls through to false.
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                int type = networkInfo.getType();
                int subType = networkInfo.getSubtype();
                if (!isConnectionFast(type, subType)) {
                    isSlowConnect = true;
                }
            }
        }
        return isSlowConnect;
    }

    /**
     * Check if there is fast connectivity
     *
     * @param type
     * @param subType
     * @return
     */
    public static boolean isConnectionFast(int type, int subType) {

        boolean result = false;

        if (type == ConnectivityManager.TYPE_WIFI) {
            result = true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    result = false; // ~ 50-100 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    result = false; // ~ 14-64 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    result = false; // ~ 50-100 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    result = true; // ~ 400-1000 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    result = true; // ~ 600-1400 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    result = false; // ~ 100 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    result = true; // ~ 2-14 Mbps
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    result = true; // ~ 700-1700 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    result = true; // ~ 1-23 Mbps
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    result = true; // ~ 400-7000 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                case TelephonyManager.NETWORK_TYPE_NR:
                    result = true;
                    break;

                // New or unknown subtypes land here and count as slow, so a newer radio type must
                // be added above to be treated as fast.
                default:
                    result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 获取网络名称 查找NetworkInfo中的键：typeName的值
     *
     * @param context
     * @return
     */
    public static String getNetworkName(final Context context) {

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = manager.getActiveNetworkInfo();

        return info != null ? info.getTypeName() : "NOTHING";
    }

    /**
     * On a slow connection, shows a courtesy WifiDialog and runs the callback only if the user
     * chooses to go on. On any other connection the callback runs at once. The callback may be
     * null.
     */
    public static void checkNetwork(final Context context, final NetworkCallback callback) {
        boolean isConn = isConnected(context);
        if (!isConn) {
            Dialogs.createNetworkTipsDialog(context).show();
        } else {
            if (is2GNetWork(context)) {
                WifiDialog wifiDialog = new WifiDialog(context);
                wifiDialog.setTitle(R.string.dialog_coutesy_reminder);
                wifiDialog.setMessage(R.string.dialog_wifi_message);
                wifiDialog.setOnGoingListener(new WifiDialog.OnGoingListener() {
                    @Override
                    public void onGoing() {
                        executeCallback(callback);
                    }
                });
                wifiDialog.show();
            } else {
                if (isConn) {
                    executeCallback(callback);
                }
            }
        }
    }

    /**
     * Null check so that checkNetwork callers may pass no callback.
     */
    private static void executeCallback(final NetworkCallback callback) {
        if (callback != null) {
            callback.onGoing();
        }
    }

    /**
     * Work to run once checkNetwork lets it proceed, either immediately or from the dialog's go-on
     * action.
     */
    public interface NetworkCallback {

        public void onGoing();
    }

    /**
     * Does nothing unless the context is an Activity, because startActivityForResult needs one;
     * the Activity later receives NETWORK_SETTING_CODE in onActivityResult. API 14 and above opens
     * the main Settings screen, and older releases open the wireless settings screen.
     */
    public static void opentNetworkSettingActivity(Context context) {
        Intent mIntent;
        if (context instanceof Activity) {
            if (Build.VERSION.SDK_INT >= 14) {
                mIntent = new Intent(Settings.ACTION_SETTINGS);
                mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                ((Activity) context).startActivityForResult(mIntent, NETWORK_SETTING_CODE);
            } else {
                mIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                ((Activity) context).startActivityForResult(mIntent, NETWORK_SETTING_CODE);
            }
        }
    }

    /**
     * Returns true when the current level meets the required one. A required NW2G accepts NW2G,
     * NW3G or WIFI; a required NW3G accepts NW3G or WIFI; a null or any other required value
     * accepts only WIFI. Example: required NW3G with a current NW2G (EDGE) gives false, while a
     * current WIFI gives true.
     */
    public static boolean isConnectionByNetworkStrategy(Context context, NetworkStrategyEnum networkStrategy) {
        boolean isSlowConnect = false;
        NetworkStrategyEnum currentStrategy = getNetworkStrategy(context);
        if (networkStrategy != null && networkStrategy == NetworkStrategyEnum.NW2G) {
            if (currentStrategy == NetworkStrategyEnum.NW2G || currentStrategy == NetworkStrategyEnum.NW3G
                    || currentStrategy == NetworkStrategyEnum.WIFI) {
                isSlowConnect = true;
            }
        } else if (networkStrategy != null && networkStrategy == NetworkStrategyEnum.NW3G) {
            if (currentStrategy == NetworkStrategyEnum.NW3G
                    || currentStrategy == NetworkStrategyEnum.WIFI) {
                isSlowConnect = true;
            }
        } else {
            if (currentStrategy == NetworkStrategyEnum.WIFI) {
                isSlowConnect = true;
            }
        }

        return isSlowConnect;
    }

    /**
     * Passes the active network's type and subtype to isConnectionFastByNetworkStrategy. When
     * there is no ConnectivityManager, no active network, or the network is not CONNECTED, the
     * result stays WIFI.
     */
    public static NetworkStrategyEnum getNetworkStrategy(Context context) {
        NetworkStrategyEnum nse = NetworkStrategyEnum.WIFI;
        ConnectivityManager cmManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cmManager != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                int type = networkInfo.getType();
                int subType = networkInfo.getSubtype();
                nse = isConnectionFastByNetworkStrategy(type, subType);
            } else {
                nse = NetworkStrategyEnum.WIFI;
            }
        } else {
            nse = NetworkStrategyEnum.WIFI;
        }
        return nse;
    }

    /**
     * Uses the same table as isConnectionFast but returns a level. Wi-Fi maps to WIFI, and each
     * subtype that isConnectionFast calls fast maps to NW3G. Every slow or unlisted mobile
     * subtype, and every type that is neither Wi-Fi nor mobile, maps to NW2G. Keep the two tables
     * in step when adding subtypes.
     */
    public static NetworkStrategyEnum isConnectionFastByNetworkStrategy(int type, int subType) {

        NetworkStrategyEnum nse;

        if (type == ConnectivityManager.TYPE_WIFI) {
            nse = NetworkStrategyEnum.WIFI;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    nse = NetworkStrategyEnum.NW2G; // ~ 50-100 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    nse = NetworkStrategyEnum.NW2G; // ~ 14-64 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    nse = NetworkStrategyEnum.NW2G; // ~ 50-100 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    nse = NetworkStrategyEnum.NW3G;  // ~ 400-1000 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    nse = NetworkStrategyEnum.NW3G; // ~ 600-1400 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    nse = NetworkStrategyEnum.NW2G; // ~ 100 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    nse = NetworkStrategyEnum.NW3G; // ~ 2-14 Mbps
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    nse = NetworkStrategyEnum.NW3G; // ~ 700-1700 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    nse = NetworkStrategyEnum.NW3G; // ~ 1-23 Mbps
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    nse = NetworkStrategyEnum.NW3G; // ~ 400-7000 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                case TelephonyManager.NETWORK_TYPE_NR:
                    nse = NetworkStrategyEnum.NW3G;
                    break;

                default:
                    nse = NetworkStrategyEnum.NW2G;

            }
        } else {
            nse = NetworkStrategyEnum.NW2G;
        }
        return nse;
    }
}
