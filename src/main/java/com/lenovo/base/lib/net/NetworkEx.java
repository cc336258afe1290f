/*
 * Classifies the device's current connection using the platform ConnectivityManager,
 * TelephonyManager and WifiManager, and adds helpers for host lookup, DNS and MIME strings. Most
 * checks come in pairs. A no-argument form fetches the active NetworkInfo through the app-wide
 * service lookup and passes it to an overload that takes a NetworkInfo, so a caller that already
 * holds one skips the lookup. Two static flags are shared. The 2G flag changes only when
 * check2GNetWork runs, so is2G returns the value from that last run. The fast-mode flag is only
 * stored and read back for callers.
 */
package com.lenovo.base.lib.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkEx {

    private static final String TAG = "NetworkEx";

    /**
     * Cached result of the last check2GNetWork call. It is false until that method runs, and false
     * after any run that finds no connected network.
     */
    private static boolean sIs2G = false;
    /**
     * Stored for callers through set2GFastMode and is2GFastMode; no method in this class reads it
     * to make a decision.
     */
    private static boolean sIs2GFastMode = true;

    /**
     * Returns "" when the connectivity service is unavailable; otherwise it gives the same labels
     * as the NetworkInfo overload.
     */
    public static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) TheApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "";
        }
        return getNetworkType(cm.getActiveNetworkInfo());

    }

    /**
     * Maps the info to one label: "" for null, "offline" for any state other than CONNECTED, and
     * "wifi" for Wi-Fi. Every other connected type, not only mobile, reaches the last branch and
     * gives "wap" or "mobile" depending on the extra info.
     */
    public static String getNetworkType(NetworkInfo info) {
        if (info == null) {
            return "";

        } else if (info.getState() != NetworkInfo.State.CONNECTED) {
            return "offline";

        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";

        } else {
            String extra = info.getExtraInfo();
            // Tests the suffix of the lowercased extra info, so an extra of "abcWAP" gives "wap"
            // and "abcnet" gives "mobile"; a null extra gives "mobile".
            return (extra != null && extra.toLowerCase().endsWith("wap")) ? "wap" : "mobile";
        }
    }

    public static boolean isWap() {
        ConnectivityManager cm = (ConnectivityManager) TheApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        return isWap(cm.getActiveNetworkInfo());
    }

    /**
     * Unlike getNetworkType, this requires TYPE_MOBILE, so a connected non-mobile network whose
     * extra ends in "wap" still returns false.
     */
    public static boolean isWap(NetworkInfo info) {
        if (info == null) {
            return false;

        } else if (info.getState() != NetworkInfo.State.CONNECTED) {
            return false;

        } else if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;

        } else {
            String extra = info.getExtraInfo();
            return extra != null && extra.toLowerCase().endsWith("wap");
        }
    }

    public static boolean isWifi() {
        ConnectivityManager cm = (ConnectivityManager) TheApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        return isWifi(cm.getActiveNetworkInfo());
    }

    /**
     * True only for a CONNECTED Wi-Fi info; Wi-Fi that is still connecting or is disconnected
     * returns false.
     */
    public static boolean isWifi(NetworkInfo info) {
        if (info == null) {
            return false;

        } else if (info.getState() != NetworkInfo.State.CONNECTED) {
            return false;

        } else {
            return info.getType() == ConnectivityManager.TYPE_WIFI;
        }
    }

    /**
     * Unlike the other no-argument checks, this takes its Context from the caller instead of the
     * app-wide lookup.
     */
    public static boolean isMobile(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        return isMobile(cm.getActiveNetworkInfo());
    }

    public static boolean isMobile(NetworkInfo info) {
        if (info == null) {
            return false;
        } else if (info.getState() != NetworkInfo.State.CONNECTED) {
            return false;
        } else {
            return info.getType() == ConnectivityManager.TYPE_MOBILE;
        }
    }

    public static boolean is3GWap() {
        ConnectivityManager cm = (ConnectivityManager) TheApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        return is3GWap(cm.getActiveNetworkInfo());
    }

    /**
     * The "3gwap" suffix is stricter than the isWap test: an extra of "abc3gwap" passes both,
     * while "abcwap" passes only isWap.
     */
    public static boolean is3GWap(NetworkInfo info) {
        if (info == null) {
            return false;
        } else if (info.getState() != NetworkInfo.State.CONNECTED) {
            return false;
        } else if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        } else {
            String extra = info.getExtraInfo();
            return extra != null && extra.toLowerCase().endsWith("3gwap");
        }
    }

    /**
     * 是否有联网
     */
    public static boolean isConnection() {
        ConnectivityManager conn = (ConnectivityManager) TheApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = conn.getActiveNetworkInfo();
        // isConnected excludes the connecting state, so this is stricter than isNetworkAvailable.
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public static boolean is2G() {
        return sIs2G;
    }

    /**
     * Refreshes the cached 2G flag from the active network. It must run before is2G can reflect
     * the current link.
     */
    public static void check2GNetWork() {
        final ConnectivityManager cm = (ConnectivityManager) TheApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            sIs2G = false;
            return;
        }
        final NetworkInfo activeInfo = cm.getActiveNetworkInfo();
        if (activeInfo == null) {
            sIs2G = false;
        } else if (activeInfo.getState() != NetworkInfo.State.CONNECTED) {
            sIs2G = false;
        } else {
            final boolean isFastNetWork = isConnectionFast(activeInfo.getType(), activeInfo.getSubtype());
            // The flag is the negation of isConnectionFast, so it is true only for a connected
            // mobile link on one of the four slow subtypes.
            sIs2G = !isFastNetWork;
        }
    }

    /**
     * Wi-Fi, any other type, and any mobile subtype not listed count as fast. For example,
     * (TYPE_MOBILE, NETWORK_TYPE_EDGE) returns false and (TYPE_MOBILE, NETWORK_TYPE_LTE) returns
     * true.
     */
    public static boolean isConnectionFast(int type, int subType) {
        if (type == ConnectivityManager.TYPE_WIFI) {

            return true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            // Only these mobile subtypes count as slow
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false;
                default:
                    return true;
            }
        }
        return true;
    }

    /**
     * Returns "-" when no network is connected, "WIFI" for Wi-Fi, "" for types that are neither
     * Wi-Fi nor mobile, and "2G", "3G", "4G" or "na" for mobile by subtype. The 2G list here
     * includes IDEN, which isConnectionFast treats as fast, so the two methods give different
     * answers for that subtype.
     */
    public static String getNetworkClass() {
        ConnectivityManager conn = (ConnectivityManager) TheApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = conn.getActiveNetworkInfo();
        if (activeNetInfo == null || !activeNetInfo.isConnected()) {
            return "-";
        }
        if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (activeNetInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "";
        }
        String networkClass = "na";
        switch (activeNetInfo.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkClass = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkClass = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkClass = "4G";
                break;
            // Any subtype not listed above, including those newer than LTE, yields "na".
            default:
                networkClass = "na";
                break;

        }
        return networkClass;
    }

    /**
     * Counts the connecting state as available, so it can return true before traffic can flow;
     * isNetworkConnected is the stricter form.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) TheApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            LogHelper.w(TAG, "couldn't get connectivity manager");
        } else {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) TheApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            LogHelper.w(TAG, "couldn't get connectivity manager");
        } else {
            NetworkInfo ni = connectivity.getActiveNetworkInfo();
            return ni != null && ni.isConnected() ;
        }
        return false;
    }

    /**
     * Roaming is reported only while the active network is a connected mobile one; a roaming phone
     * on Wi-Fi returns false.
     */
    public static boolean isNetworkRoaming() {
        ConnectivityManager connectivity = (ConnectivityManager) TheApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            LogHelper.w(TAG, "couldn't get connectivity manager");
        } else {

            if (isMobile(connectivity.getActiveNetworkInfo())) {
                TelephonyManager tm = (TelephonyManager) TheApp.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm.isNetworkRoaming()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getAddress() {
        String address = "www.baidu.com";
        if(isWifi()){
            WifiManager wifiManager = (WifiManager) TheApp.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo info = wifiManager.getDhcpInfo();
            if (info != null) {
                address = Formatter.formatIpAddress(info.gateway);
            }
        }
        return address;
    }

    /**
     * Returns a boxed Boolean that is null when the host cannot be resolved or the probe throws,
     * so callers must handle three outcomes. The call blocks for the name lookup plus up to 1 s on
     * Wi-Fi or 10 s otherwise, so it belongs off the main thread.
     */
    public static Boolean isNetworkReachable() {
        Boolean isReachable = null;
        try {
            isReachable = InetAddress.getByName(getAddress()).isReachable(isWifi() ? 1000 : 10000) ;
        } catch (UnknownHostException e) {
            LogHelper.e(TAG, "isNetworkReachable()", e);
        } catch (IOException e) {
            LogHelper.e(TAG, "isNetworkReachable()", e);
        }
        return isReachable;
    }

    public static boolean is2GFastMode() {
        return sIs2GFastMode;
    }

    public static void set2GFastMode(boolean is2GFastMode) {
        sIs2GFastMode = is2GFastMode;
    }

    /**
     * True when both infos are null, or when both are non-null and match in state, extra info,
     * subtype and type. One null and one non-null gives false.
     */
    public static boolean isNetworkEquals(NetworkInfo oldNetworkInfo, NetworkInfo newNetworkInfo) {
        return (networkInfoNotNull(oldNetworkInfo, newNetworkInfo) && networkInfoEqual(oldNetworkInfo, newNetworkInfo) ) || networkInfoIsNull(oldNetworkInfo, newNetworkInfo) ;
    }

    /**
     * Both arguments must be non-null; isNetworkEquals calls this only after networkInfoNotNull
     * has passed.
     */
    private static boolean networkInfoEqual(NetworkInfo oldNetworkInfo, NetworkInfo newNetworkInfo) {
        return oldNetworkInfo.getState() == newNetworkInfo.getState()
                && TextUtils.equals(oldNetworkInfo.getExtraInfo(), newNetworkInfo.getExtraInfo())
                && newNetworkInfo.getSubtype() == oldNetworkInfo.getSubtype()
                && newNetworkInfo.getType() == oldNetworkInfo.getType();
    }

    private static boolean networkInfoNotNull(NetworkInfo oldNetworkInfo, NetworkInfo newNetworkInfo) {
        return oldNetworkInfo != null && newNetworkInfo != null;
    }

    private static boolean networkInfoIsNull(NetworkInfo oldNetworkInfo, NetworkInfo newNetworkInfo) {
        return oldNetworkInfo == null && newNetworkInfo == null;
    }

    public static String getIP4ByHostName(String hostName) {
        String ip = "0.0.0.0";
        try {
            InetAddress inetAddress = null;
            for (InetAddress candidate : InetAddress.getAllByName(hostName)) {
                if (candidate instanceof Inet4Address) {
                    inetAddress = candidate;
                    break;
                }
            }
            if (inetAddress == null) {
                return ip;
            }
            byte[] addr_bytes = inetAddress.getAddress();
            // Masking with 0xff turns each signed byte back into the range 0..255; without it, the
            // byte for 192 would print as "-64".
            int first_seg = addr_bytes[0] & (0xff);
            int second_seg = addr_bytes[1] & (0xff);
            int third_seg = addr_bytes[2] & (0xff);
            int fourth_seg = addr_bytes[3] & (0xff);
            ip = first_seg + "." + second_seg + "." + third_seg + "." + fourth_seg;
        } catch (Exception | Error e) {
        }
        return ip;
    }

    /**
     * Runs the getprop command for the first DNS server property and returns the first dotted-quad
     * found in its output, or "" on failure.
     */
    public static String getDNSIP() {
        String dns = "";
        Process process = null;
        DataInputStream dataInputStream = null;
        try {
            int gotDNS = 0;
            Pattern p = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+");
            process = Runtime.getRuntime().exec("getprop net.dns1");
            InputStream inputStream = process.getInputStream();
            dataInputStream = new DataInputStream(inputStream);

            // Reads at most three lines. Empty or non-matching lines count toward that limit, and
            // end of output stops the loop early.
            while (gotDNS < 3) {
                String one = dataInputStream.readLine();
                if (one == null) {
                    break;
                }
                if (!TextUtils.isEmpty(one)) {
                    Matcher m = p.matcher(one);
                    if (m.find()) {
                        dns = m.group();
                        break;
                    }
                }
                gotDNS++;
            }
            // This close covers the normal path. The finally block closes the stream again on the
            // exception path and always destroys the child process.
            dataInputStream.close();
        } catch (Exception e) {
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                }
            }
            if (process != null) {
                process.destroy();
            }
        }

        return dns;
    }

    /**
     * Trims and lowercases the type, then drops any parameters after the first semicolon. For
     * example, " Text/HTML; charset=UTF-8" becomes "text/html". Null or empty input gives "".
     */
    public static String sanitizeMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return "";
        } else {
            String lowerCaseMimeType = mimeType.trim().toLowerCase(Locale.ENGLISH);
            int semicolonIndex = lowerCaseMimeType.indexOf(';');
            if (semicolonIndex != -1) {
                return lowerCaseMimeType.substring(0, semicolonIndex);
            } else {
                return lowerCaseMimeType;
            }
        }
    }
}
