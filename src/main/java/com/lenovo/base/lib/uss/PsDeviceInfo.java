/*
 * Gathers device, SIM, network and build identifiers for an Android app, mostly through static
 * lookups that fall back to an empty string, null or "unknown" when a permission is missing or a
 * call fails. Phone, network and Wi-Fi queries are first checked against READ_PHONE_STATE,
 * ACCESS_NETWORK_STATE or ACCESS_WIFI_STATE through PermissionM, and several lookups delegate to
 * DeviceDataImpl. getDeviceIdAndType walks a priority chain of identifiers and uses
 * checkIdValidity to reject placeholder values. Static fields cache the APN-derived network map,
 * the MAC and eMMC values read by shell command, the channel id and the push SID; the cache flags
 * are plain statics with no locking.
 */
package com.lenovo.base.lib.uss;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.permission.PermissionM;
import com.lenovo.base.lib.uss.sdac.DeviceDataImpl;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.util.InetAddressUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 系统信息
 */
public final class PsDeviceInfo {
    private static final String TAG = "PsDeviceInfo";
    /**
     * Filled lazily on the first getActiveNetType call; volatile makes the finished map visible to
     * other threads, though two threads racing past the null check may each build one and the
     * later write wins.
     */
    static volatile Map<String, String> netTypeMap;
    /**
     * Default returned by getChannelId until setChannelId receives a non-null value.
     */
    private static String channelId = "88888";
    /**
     * Returned unchanged by the no-argument getMacAddr(); starts empty.
     */
    private static String macAddr = "";
    /**
     * Returned unchanged by the no-argument getAndroidId(); starts empty.
     */
    private static String androidId = "";

    /**
     * Cache for getPushSID; stays null or empty until setPushSID stores a non-null value.
     */
    private static String mPushSID;

    /**
     * Run through fetchInfobyCmd, which keeps only the first output line.
     */
    private final static String GET_MAC_CMD = "cat /sys/class/net/wlan0/address";
    private final static String GET_EMMC_CODE = "cat /sys/block/mmcblk0/device/cid";

    public static final String CHN_UNICOM = "unicom";
    public static final String CHN_TELCOM = "telcom";
    public static final String CHN_MOBILE = "mobile";

    public static boolean isZuiSystemUI() {
        // A null result from the reflective lookup gives false, as does any product name without
        // the marker substring.
        String value = getSystemProperties("ro.product.name");
        if (value != null && value.contains("moba")) {
            return true;
        } else {
            return false;
        }
    }

    public static String getSystemProperties(String key) {
        // Reads a hidden system property through reflection on the SystemProperties class. Each of
        // the four checked reflection failures prints a stack trace and falls through to return
        // null.
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        Class SystemProperties = null;
        try {
            SystemProperties = cl.loadClass("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class);
            get.setAccessible(true);
            return (String) get.invoke(SystemProperties, new String(key));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getShortCpuType() {
        if (Build.CPU_ABI != null) {
            // Example: a CPU_ABI of "armeabi-v7a extra" returns "armeabi-v7a"; with no space, or a
            // space at index 0, the whole ABI string is returned.
            int indexOf = Build.CPU_ABI.trim().indexOf(' ');
            if (indexOf > 0) {
                return Build.CPU_ABI.substring(0, indexOf);
            }
            return Build.CPU_ABI;
        }
        return "arm";
    }
    
    public static String getDeviceCategory(Context ctx) {
        return "unknown";
    }
    
    public static String getDeviceFamily(Context ctx) {
        return "unknown";
    }
    

    public static String getCpuType() {
        // Percent-escapes only these six characters, e.g. "x86/64" becomes "x86%2F64"; other
        // characters pass through. A null ABI yields "arm".
        String cpuType = Build.CPU_ABI;
        if (cpuType != null) {
            cpuType = cpuType.replace(" ", "%20");
            cpuType = cpuType.replace(",", "%2C");
            cpuType = cpuType.replace("&", "%26");
            cpuType = cpuType.replace("/", "%2F");
            cpuType = cpuType.replace(":", "%3A");
            cpuType = cpuType.replace("=", "%3D");
            return cpuType;
        }
        return "arm";
    }

    public static boolean is64bitABI() {
        String cpuType = Build.CPU_ABI;
        // Substring test on the primary ABI, so "arm64-v8a" and "x86_64" both give true and
        // "armeabi-v7a" gives false.
        return (cpuType != null && cpuType.contains("64"));
    }

    /**
     * 获取IMEI号
     * 
     * @param ctx
     * @return
     */
    public static String getImeiAddr(Context ctx) {
        // Prefers the DeviceDataImpl value whenever it is non-empty; the TelephonyManager path
        // below runs only when that value is null or empty.
        String imeiAddr = DeviceDataImpl.getDeviceId2(ctx);

        if (!TextUtils.isEmpty(imeiAddr)) {
            return imeiAddr;
        }

        // The direct TelephonyManager read is attempted only below API 29 and with
        // READ_PHONE_STATE; otherwise the method returns null, while an exception during the read
        // returns "" instead, so callers can tell the two cases apart.
        if (Build.VERSION.SDK_INT < 29 && hasPermissionPhoneState(ctx)) {
            TelephonyManager manager = (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                try {
                    // getImei exists from API 26; older releases use getDeviceId.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        return manager.getImei();
                    } else {
                        return manager.getDeviceId();
                    }
                } catch (Exception e) {
                    return "";
                }
            }
        }
        return null;
    }


    public static String getDeviceId(Context ctx) {
        return DeviceDataImpl.getDeviceId(ctx);
    }

    public static String getDeviceId(Context ctx, int index) {
        return DeviceDataImpl.getDeviceId(ctx, index);
    }

    /**
     * sim双卡检测
     * 
     * @param ctx
     * @return
     */
    public static boolean checkDualSimCard(Context ctx) {
        // Three independent signals are ORed, so any one of them reports two SIMs. Signal one:
        // slot 1 has a subscriber ID and either slot 0 has none or slot 1's ID differs from the
        // default subscriber ID.
        int subId1 = 0;
        String subscriptId_0 = getSubscriberId(ctx, 0);
        String subscriptId_default = getSubscriberId(ctx);
        String subscriptId_1 = getSubscriberId(ctx, 1);
        if (!TextUtils.isEmpty(subscriptId_1)
                && (TextUtils.isEmpty(subscriptId_0) || !TextUtils.equals(subscriptId_1, subscriptId_default))) {
            subId1 = 1;
        } else {
            subId1 = 0;
        }

        int deviceId1 = 0;
        // Signal two: both slots report device IDs and they differ, e.g. two distinct IMEIs.
        String deviceId_0 = getDeviceId(ctx, 0);
        String deviceId_1 = getDeviceId(ctx, 1);
        if (!TextUtils.isEmpty(deviceId_0) && !TextUtils.isEmpty(deviceId_1)
                && !TextUtils.equals(deviceId_0, deviceId_1)) {
            deviceId1 = 1;
        } else {
            deviceId1 = 0;
        }

        int mobileInfo_Count = 0;
        // Signal three: the extra-info list kept by updateMobileInfo holds more than one entry,
        // i.e. mobile data has been seen with at least two different extra-info values.
        String[] mobileInfos = getMobileInfo(ctx);
        if (mobileInfos != null && mobileInfos.length > 1) {
            mobileInfo_Count = 1;
        } else {
            mobileInfo_Count = 0;
        }

        return subId1 != 0 || deviceId1 != 0 || mobileInfo_Count != 0;
    }

    /**
     * 判断当前网络类型是否为移动网络
     * 
     * @param ctx
     * @return
     */
    public static boolean isChinaMobileActive(Context ctx) {
        // True only when getActiveNetType resolves to the CHN_MOBILE constant; the empty and null
        // results it can return both give false.
        return TextUtils.equals(CHN_MOBILE, getActiveNetType(ctx));
    }

    public static String getActiveNetType(Context ctx) {
        // The APN map is built before the permission check, so the first call reads the APN file
        // even when it later returns "".
        if (netTypeMap == null)
            netTypeMap = loadNetTypeDefine();

        // Returns "" without ACCESS_NETWORK_STATE or when the active network has no extra info,
        // and null when there is no active network at all.
        if (!hasPermissionNetworkState(ctx))
            return "";
        ConnectivityManager connManager = (ConnectivityManager) ctx.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info != null) {
            String net = info.getExtraInfo();
            if (TextUtils.isEmpty(net)) {
                return "";
            } else {
                // A hit in the APN map yields an MCC+MNC string that mapNetOperator turns into an
                // operator constant; a miss falls back to prefix matching on the raw extra-info
                // text in mapNetType.
                String mappingNet = netTypeMap.get(net);
                if (TextUtils.isEmpty(mappingNet))
                    return mapNetType(net);
                else
                    return mapNetOperator(mappingNet);
            }
        }
        return null;
    }

    private static String mapNetType(String nettype) {
        if (TextUtils.isEmpty(nettype))
            return nettype;
        // Case-sensitive prefix test: "cmnet" maps to CHN_MOBILE and "3gnet" to CHN_UNICOM, while
        // "CMNET" or any unmatched value is returned unchanged.
        if (nettype.startsWith("cm")) {
            return CHN_MOBILE;
        }
        if (nettype.startsWith("ct")) {
            return CHN_TELCOM;
        }
        if (nettype.startsWith("3g")) {
            return CHN_UNICOM;
        }

        return nettype;
    }

    private static String mapNetOperator(String oper) {
        if (TextUtils.isEmpty(oper))
            return oper;
        // 中国移动
        if (TextUtils.equals(oper, "46000") || TextUtils.equals(oper, "46002") || TextUtils.equals(oper, "46007")) {
            return CHN_MOBILE;
        }

        // 中国联通
        if (TextUtils.equals(oper, "46001") || TextUtils.equals(oper, "46099")) {
            return CHN_UNICOM;
        }

        // 中国电信
        if (TextUtils.equals(oper, "46003") || TextUtils.equals(oper, "46012") || TextUtils.equals(oper, "46013")) {
            return CHN_TELCOM;
        }

        return oper;
    }

    /**
     * 加载网络类型
     * 
     * @return
     */
    public static Map<String, String> loadNetTypeDefine() {
        // Reads the system APN XML with a pull parser and maps each lowercased carrier name to its
        // MCC+MNC. Example: an apn tag with carrier="CMNET", mcc="460", mnc="00",
        // type="default,supl" adds "cmnet" -> "46000". A missing file or any parse error is
        // swallowed and the map built so far, possibly empty, is returned.
        Map<String, String> apnMap = new HashMap<String, String>();
        FileReader fr = null;
        try {
            fr = new FileReader("/etc/apns-conf.xml");
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp;
            xpp = factory.newPullParser();

            xpp.setInput(fr);
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is non-null on START_TAG events, so only the tag-name test decides which
                // elements are read.
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("apn")) {
                    Map<String, String> apnAttrs = new HashMap<String, String>();
                    // apn标签含有n个属性，迭代parser，构建该Map
                    for (int i = 0; i < xpp.getAttributeCount(); i++) {
                        apnAttrs.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                    }

                    if (apnAttrs.containsKey("mcc") && apnAttrs.containsKey("mnc")) {
                        String mcc = apnAttrs.get("mcc");
                        // Only entries with MCC 460 and a carrier attribute are kept.
                        if (TextUtils.equals("460", mcc)) {
                            if (apnAttrs.containsKey("carrier")) {
                                String carrier = apnAttrs.get("carrier").toLowerCase();
                                // never reput carrier apn
                                if (!apnMap.containsKey(carrier)) {
                                    String type = apnAttrs.get("type");
                                    // Requires a type attribute containing "default", so APNs
                                    // listed for other purposes only are skipped.
                                    if (!TextUtils.isEmpty(type) && type.contains("default")) {
                                        StringBuilder sb = new StringBuilder();
                                        sb.append(mcc).append(apnAttrs.get("mnc"));
                                        apnMap.put(carrier, sb.toString());
                                    }
                                }
                            }
                        }
                    }
                }
                // Advances to the next parse event; the loop ends at END_DOCUMENT or when an
                // exception jumps to the catch.
                eventType = xpp.next();
            }

        } catch (Exception e) {
        } finally {
            // The reader is closed whether parsing finished or threw.
            if (fr != null)
                try {
                    fr.close();
                } catch (Exception e) {
                }
        }

        return apnMap;
    }


    /**
     * 获取序列号
     * 
     * @param context
     * @return 序列号，获取失败为null
     */
    public static String getSnAddr(Context context) {
        // Returns null when READ_PHONE_STATE is missing or when the SIM query throws; otherwise
        // the SIM serial, or Build.SERIAL when the SIM serial is empty.
        String snaddr = null;
        try {
            if (hasPermissionPhoneState(context)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                snaddr = tm.getSimSerialNumber();
                LogHelper.d("", "y7777-sn=" + snaddr + ",===" + Build.SERIAL);
                if (TextUtils.isEmpty(snaddr)) {
                    snaddr = Build.SERIAL;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return snaddr;
    }

    /**
     * One-shot cache: the flag is set before the command runs, so a failed read caches null and is
     * never retried for the life of the process.
     */
    private static boolean macAddressByCmdInited = false;
    private static String macAddressByCmd;

    public static String getMacAddr(Context ctx) {
        // On API 23 and above the MAC is read from sysfs by shell command; a null there falls back
        // to WifiManager, which needs ACCESS_WIFI_STATE.
        String strMacAddr = null;

        // wifi mac地址
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!macAddressByCmdInited) {
                macAddressByCmdInited = true;
                macAddressByCmd = fetchInfobyCmd(GET_MAC_CMD);
            }
            strMacAddr = macAddressByCmd;
        }

        if (strMacAddr == null) {
            if (hasPermissionWifiState(ctx)) {
                WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi.getConnectionInfo();
                if (null != info) {
                    // A connection info object with no MAC gives "unknown" rather than null, which
                    // checkIdValidity later rejects.
                    if (null == info.getMacAddress())
                        strMacAddr = "unknown";
                    else {
                        strMacAddr = info.getMacAddress();
                    }
                }
            }
        }

        if (strMacAddr == null)
            strMacAddr = "unknown";
        // Colons are stripped, e.g. "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"; this is why
        // getExtraIdAndType compares against "020000000000" without separators.
        return strMacAddr.replace(":", "");
    }

    /**
     * Same one-shot cache as the MAC value: set once, null kept if the read fails.
     */
    private static boolean emmcIdStaticInited = false;
    private static String emmcIdStatic;

    public static String getEmmcId(Context ctx) {
        if (!emmcIdStaticInited) {
            emmcIdStaticInited = true;
            emmcIdStatic = fetchInfobyCmd(GET_EMMC_CODE);
        }

        return emmcIdStatic;
    }

    /**
     * Runs a command string through Runtime.exec, which splits it on whitespace rather than using
     * a shell. Only the first output line is returned; null means an IOException or no output,
     * since readLine gives null at end of stream.
     */
    private static String fetchInfobyCmd(String cmds) {
        String info = null;
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            process = Runtime.getRuntime().exec(cmds);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 2048);
            info = bufferedReader.readLine();
        } catch (IOException ex) {
        } finally {
            // Reader is closed and the process destroyed in every path, so no child process
            // outlives the call.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return info;
    }

    // 获得设备信息，优先级从高到低
    public static String[] getDeviceIdAndType(Context ctx) {
        // Result is a two-element array of {value, type label}; getExtraIdAndType always returns
        // an array, so this method never returns null.
        String[] devInfo = getImeiAndType(ctx);
        if (devInfo != null)
            return devInfo;
        return getExtraIdAndType(ctx);
    }

    public static String[] getImeiAndType(Context ctx) {
        // Returns null rather than an array when the device ID fails checkIdValidity, which is the
        // signal for getDeviceIdAndType to try the weaker identifiers.
        String[] devInfo;
        String deviceId = getDeviceId(ctx);
        if (checkIdValidity(deviceId)) {
            devInfo = new String[] { deviceId, "imei" };
            return devInfo;
        } else {
            return null;
        }
    }

    public static String[] getExtraIdAndType(Context ctx) {
        // Tries candidates in fixed order and returns the first that passes checkIdValidity:
        // vimei2, vimei, oaid, androidId, sn, mac, emmc; each is labelled with its source.
        String[] devInfo;

        String anonymousDeviceId = AnonyDeviceInfoHelper.getVirtualImei2Local(ctx);
        if (checkIdValidity(anonymousDeviceId)) {
            devInfo = new String[] { anonymousDeviceId, "vimei2" };
            return devInfo;
        }

        anonymousDeviceId = AnonyDeviceInfoHelper.getVirtualImeiLocal(ctx);
        if (checkIdValidity(anonymousDeviceId)) {
            devInfo = new String[] { anonymousDeviceId, "vimei" };
            return devInfo;
        }

        anonymousDeviceId = AnonyDeviceInfoHelper.getOAID(ctx);
        if (checkIdValidity(anonymousDeviceId)) {
            devInfo = new String[] { anonymousDeviceId, "oaid" };
            return devInfo;
        }

        String androidId = getAndroidId(ctx);
        if (checkIdValidity(androidId)) {
            devInfo = new String[] { androidId, "androidId" };
            return devInfo;

        }

        // This value may be either the SIM serial or Build.SERIAL, both labelled "sn".
        String sn = getSnAddr(ctx);
        if (checkIdValidity(sn)) {
            devInfo = new String[] { sn, "sn" };
            return devInfo;
        }

        String mac = getMacAddr(ctx);
        if (checkIdValidity(mac)) { // Android 6.0+ may report a dummy
            // 02:00:00:00:00:00 as MAC address
            if ("020000000000".equals(mac) && Build.VERSION.SDK_INT >= 23) {
                // dummy
            } else {
                // Reached for any valid MAC except the all-zero-prefixed placeholder on API 23 and
                // above, which falls through to the eMMC lookup.
                devInfo = new String[] { mac, "mac" };
                return devInfo;
            }
        }

        String emmc = getEmmcId(ctx);
        if (checkIdValidity(emmc)) {
            devInfo = new String[] { emmc, "emmc" };
            return devInfo;
        }

        // Final fallback when every candidate fails; the label stays "imei" even though the value
        // is the placeholder "unknown".
        return new String[] { "unknown", "imei" };
    }

    public static boolean checkIdValidity(String id) {
        // Valid means non-null, non-empty after trimming, and not "null", "00000000" or "unknown"
        // in any letter case. Example: " UNKNOWN " is rejected, while a run of fifteen zeros
        // passes because only exactly eight zeros are rejected.
        if (id != null) {
            id = id.trim();
            if (id.length() > 0) {
                if (!"null".equalsIgnoreCase(id)
                        && !"00000000".equalsIgnoreCase(id)
                        && !"unknown".equalsIgnoreCase(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取序AndroidID
     * 
     * @param context
     * @return
     */
    public static String getAndroidId(Context context) {
        // Any exception is logged and "" returned; otherwise whatever the secure setting holds is
        // returned as is.
        String sAndroidId = "";
        try {
            sAndroidId = Settings.Secure
                    .getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            LogHelper.e(TAG, "", e);
        }
        return sAndroidId;
    }

    public static String getSubscriberId(Context ctx) {
        // Returns "" without READ_PHONE_STATE, without a manager, or when the query throws;
        // otherwise the manager's value, which may itself be null.
        String sSubsId = "";
        if (hasPermissionPhoneState(ctx)) {
            TelephonyManager manager = (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                try {
                    sSubsId = manager.getSubscriberId();
                } catch (Exception e) {
                    LogHelper.e(TAG, "getLine1Number " + e);
                }
            }
        }
        return sSubsId;
    }

    /**
     * getSimOperator
     * @param ctx
     * @Note SIM卡MCC+MNC, eg. 46000
     * @return
     */
    public static String getSimOperator(Context ctx) {
        // Returns "" without permission or manager; unlike the neighbouring getters, exceptions
        // from the manager are not caught here.
        String sSimOperator = "";
        if (hasPermissionPhoneState(ctx)) {
            TelephonyManager manager = (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                sSimOperator = manager.getSimOperator();
            }
        }
        return sSimOperator;
    }

    /**
     * Note: SIM卡的状态必须要为SIM_STATE_READY（5）才可以使用 *
     * 
     * @return
     * @see TelephonyManager#SIM_STATE_UNKNOWN // 未知状态 0 <br/>
     *      TelephonyManager#SIM_STATE_ABSENT // 没插卡 1 <br/>
     *      TelephonyManager#SIM_STATE_PIN_REQUIRED // 锁定状态，需要用户的PIN码解锁 2 <br/>
     *      TelephonyManager#SIM_STATE_PUK_REQUIRED // 锁定状态，需要用户的PUK码解锁 3 <br/>
     *      TelephonyManager#SIM_STATE_NETWORK_LOCKED // 锁定状态，需要网络的PIN码解锁 4 <br/>
     *      TelephonyManager#SIM_STATE_READY // 就绪状态 5 <br/>
     */
    public static int getSimState(Context ctx) {
        // Starts at 0, the SIM_STATE_UNKNOWN code, which is also the result when permission or the
        // manager is missing.
        int simState = 0;
        if (hasPermissionPhoneState(ctx)) {
            TelephonyManager manager = (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                simState = manager.getSimState();
            }
        }
        return simState;
    }

    public static boolean getSimStateReady(Context ctx) {
        int simStateCode = getSimState(ctx);
        // True only for SIM_STATE_READY, so a missing permission reads as not ready.
        return simStateCode == TelephonyManager.SIM_STATE_READY;
    }

    public static String getLine1Number(Context ctx) {
        // Returns "" without permission, without a manager, or on an exception; otherwise the
        // manager's value.
        if (hasPermissionPhoneState(ctx)) {
            TelephonyManager manager = (TelephonyManager) ctx.getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                try {
                    return manager.getLine1Number();
                } catch (Exception e) {
                    LogHelper.e(TAG, "getLine1Number " + e);
                }
            }
        }
        return "";
    }

    /**
     * @param ctx
     * @return SIM卡序列号，需要READ_PHONE_STATE权限
     */
    public static String getSimSerialNumber(Context ctx) {
        // Same pattern as getSubscriberId: "" on missing permission, missing manager or exception.
        String sSimSerialNumber = "";
        if (hasPermissionPhoneState(ctx)) {
            TelephonyManager manager = (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                try {
                    sSimSerialNumber = manager.getSimSerialNumber();
                } catch (Exception e) {
                    LogHelper.e(TAG, "getSimSerialNumber " + e);
                }
            }
        }
        return sSimSerialNumber;
    }

    /**
     * @Note 返回MCC+MNC代码  (SIM卡运营商国家代码+运营商网络代码)，eg. 46000
     * @param ctx
     * @return
     */
    public static String getNetworkOperator(Context ctx) {
        // Returns "" without permission or manager; the operator string is not validated or split
        // here.
        String sNetworkOperator = "";
        if (hasPermissionPhoneState(ctx)) {
            TelephonyManager manager = (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                sNetworkOperator = manager.getNetworkOperator();
            }
        }
        return sNetworkOperator;
    }

    public static String getSubscriberId(Context ctx, int simId) {
        return DeviceDataImpl.getSubscriberId(ctx, simId);
    }

    public static void updateMobileInfo(Context ctx, NetworkInfo newNetInfo) {
        // The key is per package, so each app keeps its own list in Settings.System.
        String extraInfoKey = ctx.getPackageName() + ".mobile_extra_info";
        // 目前只考虑蜂窝网数据连接的卡信息
        int type = newNetInfo.getType();
        // Only cellular connections with a non-null extra info are recorded; Wi-Fi and other
        // network types return at once.
        if (type != ConnectivityManager.TYPE_MOBILE) // 网络连接方式
            return;
        String curExtraInfo = newNetInfo.getExtraInfo();
        if (curExtraInfo == null)
            return;
        try {
            ContentResolver resolver = ctx.getContentResolver();
            String allExtraInfos = Settings.System.getString(resolver, extraInfoKey);

            // The list is written only when PermissionM reports the secure-settings permission;
            // reads happen regardless, and all exceptions are discarded.
            if (PermissionM.hasSecureSettingsPermission(ctx)) {
                if (TextUtils.isEmpty(allExtraInfos)) {
                    Settings.System.putString(resolver, extraInfoKey, curExtraInfo);
                } else {
                    // New values are appended comma-separated, e.g. "cmnet" then "3gnet" gives
                    // "cmnet,3gnet"; a value the stored string already contains is not appended
                    // again.
                    if (!allExtraInfos.contains(curExtraInfo)) {
                        allExtraInfos += "," + curExtraInfo;
                        Settings.System.putString(resolver, extraInfoKey, allExtraInfos);
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    public static String[] getMobileInfo(Context ctx) {
        // Reads the list that updateMobileInfo writes; an absent or empty setting gives an empty
        // array, otherwise the entries split on commas.
        String extraInfoKey = ctx.getPackageName() + ".mobile_extra_info";
        ContentResolver resolver = ctx.getContentResolver();
        String allExtraInfos = Settings.System.getString(resolver, extraInfoKey);
        if (TextUtils.isEmpty(allExtraInfos)) {
            return new String[0];
        }
        return allExtraInfos.split(",");
    }

    public static Map<String, String> loadApnConfiguration() {
        // Same APN walk as loadNetTypeDefine but without the "default" type filter, so the first
        // MCC 460 entry for each lowercased carrier wins whatever its type; errors are logged and
        // the partial map returned.
        Map<String, String> apnMap = new HashMap<String, String>();

        FileReader fr = null;
        try {
            fr = new FileReader("/etc/apns-conf.xml");

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp;
            xpp = factory.newPullParser();

            xpp.setInput(fr);
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("apn")) {
                    Map<String, String> apnAttrs = new HashMap<String, String>();
                    // apn标签含有n个属性，迭代parser，构建该Map
                    for (int i = 0; i < xpp.getAttributeCount(); i++) {
                        apnAttrs.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                    }

                    if (apnAttrs.containsKey("mcc") && apnAttrs.containsKey("mnc")
                            && apnAttrs.containsKey("carrier")) {
                        String mcc = apnAttrs.get("mcc");
                        if (TextUtils.equals("460", mcc)) {
                            // 简单的保留首个
                            String carrier = apnAttrs.get("carrier").toLowerCase();
                            if (!apnMap.containsKey(carrier)) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(mcc).append(apnAttrs.get("mnc"));
                                apnMap.put(carrier, sb.toString());
                            }
                        }
                    }
                }
                eventType = xpp.next();
            }

        } catch (Exception e) {
            LogHelper.e("", "", e);
        } finally {
            if (fr != null)
                try {
                    fr.close();
                } catch (Exception e) {
                }
        }

        return apnMap;
    }

    public static String urlEncode(String input) {
        // Replaces "+" and seven other characters with percent escapes, e.g. "a b/c" becomes
        // "a%20b%2Fc"; "%" itself is left untouched and the input must be non-null.
        String cpuType = null;
        cpuType = input.replace("+", "%2B");
        cpuType = cpuType.replace(" ", "%20");
        cpuType = cpuType.replace(",", "%2C");
        cpuType = cpuType.replace("&", "%26");
        cpuType = cpuType.replace("/", "%2F");
        cpuType = cpuType.replace(":", "%3A");
        cpuType = cpuType.replace("=", "%3D");
        cpuType = cpuType.replace("?", "%3F");
        return cpuType;
    }

    /**
     * 获取设备品牌：即品牌名称
     * 
     * @return
     */
    public static String getDeviceBrand() {
        try {
            // URLEncoder encodes a space as "+", so "Brand X" becomes "Brand+X"; the urlEncode
            // fallback would give "%20" and is used only if UTF-8 were reported unsupported.
            return java.net.URLEncoder.encode(android.os.Build.BRAND, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return (android.os.Build.BRAND == null ? "unknown" : urlEncode(android.os.Build.BRAND));
        }
    }

    public static String getDeviceVendor() {
        try {
            // Same encoding and fallback as getDeviceBrand, applied to the manufacturer.
            return java.net.URLEncoder.encode(android.os.Build.MANUFACTURER, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return (android.os.Build.MANUFACTURER == null ? "unknown" : urlEncode(android.os.Build.MANUFACTURER));
        }
    }

    /**
     * 获取设备型号：即手机型号
     * 
     * @return
     */
    public static String getDeviceModel() {
        try {
            // Same encoding and fallback as getDeviceBrand, applied to the model.
            return java.net.URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return (android.os.Build.MODEL == null ? "unknown" : urlEncode(android.os.Build.MODEL));
        }
    }

    /**
     * 获取系统类型：即操作系统名称
     * 
     * @return
     */
    public static String getOsName() {
        return "Android";
    }

    /**
     * 获取系统版本号：即操作系统版本号
     * 
     * @return
     */
    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 获取SDK版本号
     * 
     * @return
     */
    public static String getOsSdkVersion() {
        // The string form of the SDK level; getOsSdkLevel gives the same level as an int.
        return android.os.Build.VERSION.SDK;
    }

    /**
     * 获取SDK版本号
     * 
     * @return
     */
    public static int getOsSdkLevel() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * 获取系统API版本号：即操作系统API版本号
     * 
     * @return
     */
    public static String getOsApiLevel() {
        // Returns the release string, the same value as getOsVersion.
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 获取固件版本号：即型号、系统指纹、无线版本号共同组成
     * 
     * @return
     */
    public static String getFirmwareVersion() {
        // Joins model, fingerprint and radio version with underscores, unencoded; a null radio is
        // appended as the text "null" by string concatenation.
        String firmwareVersion = "";
        // 固件型号
        firmwareVersion += android.os.Build.MODEL + "_";
        // 系统版本号
        firmwareVersion += android.os.Build.FINGERPRINT + "_";
        // 无线版本号
        firmwareVersion += android.os.Build.RADIO;
        return firmwareVersion;
    }

    /**
     * 获取应用服务版本号：即LeOS版本号
     * 
     * @return
     */
    public static String getLeosApiLevel() {
        return android.os.Build.DISPLAY;
    }

    public static String getLanguage(Context context) {
        try {
            // Converts the locale's string form to hyphenated tags, e.g. "zh_CN" becomes "zh-CN"
            // and "zh_CN_#Hans" becomes "zh-CN-Hans"; any exception yields "zh-CN".
            String language = context.getResources().getConfiguration().locale.toString();

            language = language.replace('_', '-');
            language = language.replace("#", "");
            return language;
        } catch (Exception e) {
            return "zh-CN";
        }
    }

    public static void setChannelId(Object chanelid) {
        // Any non-null object is stored through String.valueOf; null leaves the previous channel
        // id in place.
        if (chanelid != null) {
            channelId = String.valueOf(chanelid);
        }
    }

    /**
     * 获取渠道id：即统一渠道商处分配的id
     * 
     * @return
     */
    public static String getChannelId() {
        return channelId;
    }


    public static void setPushSID(Object ssid) {
        // Stores the string form of any non-null value; null leaves the cache unchanged.
        if (ssid != null) {
            mPushSID = String.valueOf(ssid);
        }
    }

    public static String getPushSID(Context ctx) {
        // A cached non-empty value short-circuits the package-manager lookup.
        if (!TextUtils.isEmpty(mPushSID)) {
            return mPushSID;
        }


        try {
            ApplicationInfo appInfo = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(),
                            PackageManager.GET_META_DATA);
            // Reads the push SID entry from the app's manifest meta-data. When the key is absent
            // the value is null, nothing is cached, and the lookup repeats on the next call; a
            // missing meta-data bundle throws, which is caught and sets "0".
            setPushSID(appInfo.metaData.get("lenovo:pushsid"));
        } catch (Exception ex) {
            LogHelper.e("PsDeviceInfo", "getPushSID", ex);
            mPushSID = "0";
        }

        return mPushSID;
    }

    public static String getMacAddr() {
        return macAddr;
    }

    public static String getAndroidId() {
        return androidId;
    }

    public static boolean hasPermissionNetworkState(Context ctx) {
        // All three permission helpers delegate to PermissionM.isGranted with one manifest
        // permission each.
        return PermissionM.isGranted(ctx, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    public static boolean hasPermissionWifiState(Context ctx) {
        return PermissionM.isGranted(ctx, Manifest.permission.ACCESS_WIFI_STATE);
    }

    public static boolean hasPermissionPhoneState(Context ctx) {
        return PermissionM.isGranted(ctx, Manifest.permission.READ_PHONE_STATE);
    }


    /**
     * 获取本机IPv4地址
     * 
     * @return
     */
    public static String getLocalHostIp() {
        // Returns the first non-loopback IPv4 address in interface enumeration order, or "" when
        // none is found or enumeration throws SocketException.
        String ipaddress = "";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            // 遍历所用的网络接口
            while (en.hasMoreElements()) {
                // 得到每一个网络接口绑定的所有ip
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                // 遍历每一个接口绑定的所有ip
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    // 如果不为回路地址和ipv6地址
                    if (!ip.isLoopbackAddress() && InetAddressUtils.isIPv4Address(ip.getHostAddress())) {
                        ipaddress = ip.getHostAddress();
                        LogHelper.d(TAG, "ybbtets-ipaddress：" + ipaddress);
                        return ipaddress;
                    }
                }
            }
        } catch (SocketException e) {
            LogHelper.d(TAG, "获取本地ip地址失败");
            e.printStackTrace();
        }
        LogHelper.d(TAG, "ybbtets-ipaddress：" + ipaddress);
        return ipaddress;
    }

    public static String getImei2(Context context) {
        // Returns the second slot's device ID, or "" in every other case, including any exception.
        String imei = "";
        try {

            List<String> imeis = new ArrayList<String>();
            TelephonyManager telephony = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            boolean hasPhoneCount = false;
            if (telephony != null) {
                Class<? extends TelephonyManager> tmCls = telephony.getClass();
                // getDeclaredMethods lists only methods declared by the runtime TelephonyManager
                // class itself; without getPhoneCount there the method returns "".
                Method[] methods = tmCls.getDeclaredMethods();
                for (Method m : methods) {
                    if (m.getName().equals("getPhoneCount")) {
                        hasPhoneCount = true;
                        break;
                    }
                }
            }
            if (!hasPhoneCount) {
                return "";
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && hasPermissionPhoneState(context) && telephony.getPhoneCount() == 2) {
                for (int i = 0; i < telephony.getPhoneCount(); i++) {
                    String deviceId = "";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        deviceId = telephony.getImei(i);
                    } else {
                        deviceId = telephony.getDeviceId(i);
                    }
                    if (!TextUtils.isEmpty(deviceId)) {
                        imeis.add(deviceId);
                    }
                }
                String imei2 = imeis.get(1).toString();
                if (imei2 != null) {
                    imei = imei2;
                }
            }
        } catch (Exception e) {
        }
        return imei;
    }

    public static int getVersionCode(Context context, String packageName) {
        int versionCode = 0;
        try {
            // Returns 0 when the package is not installed or the lookup fails.
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }

    public static int getMCC(Context context) {
        TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Parses the first three characters of the network operator, e.g. "46000" gives 460; an
        // empty operator or a parse failure gives 0.
        String networkOperator = telManager.getNetworkOperator();
        int mcc = 0;
        if (!TextUtils.isEmpty(networkOperator)) {
            try {
                mcc = Integer.parseInt(networkOperator.substring(0, 3));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return mcc;
    }
    public static int getMNC(Context context) {
        TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Parses everything after the first three characters, e.g. "310260" gives 260 and "46000"
        // gives 0, the same value returned on failure.
        String networkOperator = telManager.getNetworkOperator();
        if (!TextUtils.isEmpty(networkOperator)) {
            try {
                int mnc = Integer.parseInt(networkOperator.substring(3));
                return mnc;
            } catch (Exception e) {
                e.printStackTrace();

            }

        }
        return 0;
    }

}
