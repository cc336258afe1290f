/*
 * Answers network questions for the sync app and gates work on connectivity. checkNetwork is the
 * only method that shows UI. It uses Networks to check for a connection and for 2G, then shows a
 * no-network dialog, shows a 2G warning with continue and settings choices, or runs the callback
 * straight away. The other static helpers read ConnectivityManager. isWIFIConnected and
 * isMobileConnected combine the state of one network type with isNetworkAvailable. isMobile and
 * getNetworkType inspect the active network, and isNetworkEquals compares two NetworkInfo
 * snapshots. No state is kept between calls.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.sync.R;

import java.util.Locale;

/**
 * 网络状态相关的工具方法，部分判定借助Networks类实现
 */
public class NetworksUtil {

    /**
     * 检查网络：
     * <p>
     * 1. 无网络时弹出网络提示对话框
     * 2. 2G网络时弹出提示，由用户选择继续或去设置网络
     * 3. 其他已连接的情况直接执行回调
     *
     * @param mContext
     * @param callback
     */
    public static void checkNetwork(final Context mContext, final NetworkCallback callback) {
        // When there is no connection, only the dialog is shown and the callback never runs, so
        // callers must not expect it to fire.
        boolean isConnected = Networks.isConnected(mContext);
        if (!isConnected) {
            DialogUtil.showNetDialog(mContext);
        } else if (Networks.is2GNetWork(mContext)) {
            Resources resources = mContext.getResources();
            String title = resources.getString(R.string.dialog_coutesy_reminder);
            String message = resources.getString(R.string.dialog_wifi_message);
            String onclickLeft = resources.getString(R.string.exit_dialog_continue);
            String onclickRight = resources.getString(R.string.photo_dialog_setting_net);
            DialogUtil.showTipDialog(mContext, title, message, onclickLeft, onclickRight, true, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button runs the callback. The negative button opens
                    // settings, and any other button value does nothing, so the caller's work is
                    // skipped unless the user chooses to continue.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            executeCallback(callback);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            opentNetworkSettingActivity(mContext);
                            break;
                    }

                }
            });
        } else if (isConnected) {
            executeCallback(callback);
        }
    }

    /**
     * A null callback is skipped, so checkNetwork can be used just for its dialogs.
     */
    private static void executeCallback(NetworkCallback callback) {
        if (callback != null) {
            callback.onGoing();
        }
    }

    public interface NetworkCallback {
        void onGoing();
    }


    /**
     * 打开网络设置界面
     */
    public static void opentNetworkSettingActivity(Context mContext) {
        // A non-Activity context opens nothing, because startActivityForResult needs an Activity.
        // Request code 99 comes back to that Activity's onActivityResult.
        if (mContext instanceof Activity) {
            Intent wIntent = null;
            int sdkVersion = Build.VERSION.SDK_INT;
            // From API 14, the general settings screen is tried with a launcher category. If
            // starting it throws, the screen is started again without the category. Older versions
            // open the wireless settings screen instead.
            if (sdkVersion >= 14) {
                try {
                    wIntent = new Intent(Settings.ACTION_SETTINGS);
                    wIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    ((Activity) mContext).startActivityForResult(wIntent, 99);
                } catch (Exception e) {
                    wIntent = new Intent(Settings.ACTION_SETTINGS);
                    ((Activity) mContext).startActivityForResult(wIntent, 99);
                }
            } else {
                wIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                ((Activity) mContext).startActivityForResult(wIntent, 99);
            }

        }
    }

    /**
     * 判断是否是wifi联网 当且仅当wifi连上 并且网络可用，才会返回true,其他情况返回false
     *
     * @param context
     * @return
     */

    public static boolean isWIFIConnected(Context context) {
        // Type 1 is ConnectivityManager.TYPE_WIFI. Wi-Fi being CONNECTED is not enough:
        // isNetworkAvailable must also find a connected network. A missing Wi-Fi entry or any
        // other state gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        NetworkInfo info = connectivityManager.getNetworkInfo(1);
        return info == null ? false : (NetworkInfo.State.CONNECTED != info.getState() ? false : isNetworkAvailable(context));
    }

    /**
     * 判断是否是移动网络联网 当且仅当移动网络连上 并且网络可用，才会返回true
     *
     * @param context
     * @return
     */
    public static boolean isMobileConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        // Type 0 is TYPE_MOBILE, checked in the same two steps as isWIFIConnected.
        NetworkInfo info = connectivityManager.getNetworkInfo(0);
        return info == null ? false : NetworkInfo.State.CONNECTED == info.getState() && isNetworkAvailable(context);
    }

    /**
     * 判断是否处于移动网络状态，即2G/3G网络。当移动网络连接上后，该方法将返回true。
     */
    public static boolean isMobile(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        // A missing service gives false instead of throwing; a null active network is handled by
        // isMobile(NetworkInfo).
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return isMobile(info);
    }

    /**
     * 判断此网络信息指定的网络是否为移动网络。
     */
    public static boolean isMobile(NetworkInfo info) {
        if (info == null) {
            return false;
        }

        // A mobile network that is still connecting or has disconnected does not count as mobile.
        if (info.getState() != NetworkInfo.State.CONNECTED) {
            return false;
        }

        return info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * 判断网络是否可用。任一网络连接上后，该方法将返回true
     *
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        if (connectivityManager == null) {
            return false;
        }

        // Scans every network, not only the active one, and stops at the first CONNECTED entry. A
        // null or empty array means no network is available.
        NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
        if (infos != null && infos.length > 0) {
            for (int i = 0; i < infos.length; ++i) {
                if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 判断网络是否未发生变化
     *
     * @param info
     * @param otherInfo
     * @return
     */
    public static boolean isNetworkEquals(NetworkInfo info, NetworkInfo otherInfo) {

        // && binds before ||, so this reads as (both non-null and equal) or both null. Example:
        // one snapshot null and the other present gives false, which counts as a network change.
        return networkInfoNotNull(info, otherInfo) && networkInfoEqual(info, otherInfo) || networkInfoIsNull(info, otherInfo);
    }

    /**
     * 判断两个网络是否相同
     *
     * @param info
     * @param otherInfo
     * @return
     */
    private static boolean networkInfoEqual(NetworkInfo info, NetworkInfo otherInfo) {
        // State, extra info (compared null-safely by TextUtils.equals), subtype and type must all
        // match. A different subtype on the same type is enough to make the networks differ.
        return info.getState() == otherInfo.getState() && TextUtils.equals(info.getExtraInfo(), otherInfo.getExtraInfo()) && otherInfo.getSubtype() == info.getSubtype() && otherInfo.getType() == info.getType();
    }

    /**
     * 获取当前网络类型
     *
     * @param context
     * @return
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        // A missing service gives the same empty string as having no active network.
        if (connectivityManager == null) {
            return "";
        }

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return getNetworkType(info);
    }

    /**
     * 获取该网络的类型
     *
     * @param info
     * @return
     */
    public static String getNetworkType(NetworkInfo info) {
        String type = "";
        if (info == null) {
            return type;
        } else {
            // Only CONNECTING is reported separately; every other non-connected state maps to
            // offline.
            if (info.getState() != NetworkInfo.State.CONNECTED) {
                if (info.getState() == NetworkInfo.State.CONNECTING) {
                    type = "connecting";
                } else {
                    type = "offline";
                }
            } else {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    type = "wifi";
                } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    type = "ethernet";
                } else if (info.getType() == ConnectivityManager.TYPE_WIMAX) {
                    type = "wimax";
                } else if (info.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                    type = "bluetooth";
                } else {
                    // Every other connected type ends up here, mobile included. Example: extra
                    // info "example.WAP" lowercases to "example.wap", which ends with "wap" and
                    // gives wap; null or any other extra info gives mobile.
                    String extraInfo = info.getExtraInfo();
                    if (extraInfo != null && extraInfo.toLowerCase(Locale.ENGLISH).endsWith("wap")) {
                        type = "wap";
                    } else {
                        type = "mobile";
                    }
                }
            }

            return type;
        }
    }

    /**
     * 判断两个网络是否同时为空
     *
     * @param info
     * @param otherInfo
     * @return
     */
    private static boolean networkInfoIsNull(NetworkInfo info, NetworkInfo otherInfo) {
        return info == null && otherInfo == null;
    }

    /**
     * 判断两个网络是否同时不为空
     *
     * @param info
     * @param otherInfo
     * @return
     */
    private static boolean networkInfoNotNull(NetworkInfo info, NetworkInfo otherInfo) {
        return info != null && otherInfo != null;
    }
}
