/*
 * Collects device, OS, locale and install details from android.os.Build, system services and the
 * app's manifest, mostly as URL-escaped strings for request parameters. Two values are cached in
 * static fields: initChannelId reads the "channel" meta-data entry and initVirtualDeviceId stores
 * the Wi-Fi MAC. Their getters return the defaults until those init methods have run. The other
 * getters query the platform on every call.
 */
package com.lenovo.base.lib.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lenovo.base.lib.TheApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public final class DeviceInfo {
	private static final String TAG = "DeviceInfo";

	/**
	 * Stays the default until initChannelId finds a "channel" meta-data value.
	 */
	private static String channelId = "88888";

	private static String virtualDeviceId = "";

	/**
	 * Keeps the text before the first space in the ABI, so "armeabi-v7a x" gives "armeabi-v7a".
	 * With no space it returns the whole value, and a null ABI gives "arm".
	 */
	public static String getShortCpuType() {
		String shortCpu = "";
		if (Build.CPU_ABI != null) {
			int index = Build.CPU_ABI.trim().indexOf(' ');
			if (index > 0) {
				shortCpu = Build.CPU_ABI.substring(0, index);
			} else {
				shortCpu = Build.CPU_ABI;
			}
		} else {
			shortCpu = "arm";
		}
		return shortCpu;
	}

	/** long Cpu replace space */
	public static String getCpuType() {
		// Escapes a fixed set of characters by hand, so "x86,arm" becomes "x86%2Carm". Unlike
		// urlEncode, it leaves '+' and '?' as they are.
		String cpuType = "arm";
		if (Build.CPU_ABI != null) {
			cpuType = Build.CPU_ABI.replace(" ", "%20").replace(",", "%2C").replace("&", "%26")
					.replace("/", "%2F").replace(":", "%3A").replace("=", "%3D");
		}
		return cpuType;
	}

	public static String getMacAddr() {
		WifiManager wifi = (WifiManager) TheApp.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// Gives the MAC without colons, "unknown" when Wi-Fi reports no address, and an empty
		// string when there is no connection info.
		if (info != null) {
			if (info.getMacAddress() == null) {
				return "unknown";
			} else {
				return info.getMacAddress().replace(":", "");
			}
		}
		return "";
	}

	public static String getNetOperator() {
		TelephonyManager tm = (TelephonyManager) TheApp.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns an empty string when the telephony service is unavailable.
		return tm == null ? "" : tm.getNetworkOperatorName();
	}

	public static String urlEncode(String s) {
		// Percent-escapes only the eight characters listed and passes all others, including '%',
		// unchanged. For example, "a b=c" becomes "a%20b%3Dc".
		return s.replace("+", "%2B") //
				.replace(" ", "%20") //
				.replace(",", "%2C") //
				.replace("&", "%26") //
				.replace("/", "%2F") //
				.replace(":", "%3A") //
				.replace("=", "%3D") //
				.replace("?", "%3F");
	}

	public static String getDeviceBrand() {
		String brand = null;
		try {
			// URLEncoder turns spaces into '+'. The hand-written urlEncode runs only if UTF-8 is
			// reported as unsupported.
			brand = java.net.URLEncoder.encode(Build.BRAND, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			brand = Build.BRAND == null ? "unknown" : urlEncode(Build.BRAND);
		}
		return brand;
	}

	public static String getOsName() {
		return "Android";
	}

	public static String getDeviceVendor() {
		String vendor = null;
		try {
			vendor = URLEncoder.encode(Build.MANUFACTURER, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			vendor = Build.MANUFACTURER == null ? "unknown" : urlEncode(Build.MANUFACTURER);
		}
		return vendor;
	}

	public static String getDeviceModel() {
		String model = null;
		try {
			model = URLEncoder.encode(Build.MODEL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			model = Build.MODEL == null ? "unknown" : urlEncode(Build.MODEL);
		}
		return model;
	}

	public static String getProductName() {
		String productName = null;
		try {
			productName = URLEncoder.encode(Build.PRODUCT, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			productName = Build.MODEL == null ? "unknown" : urlEncode(Build.MODEL);
		}
		return productName;
	}

	public static String getAndroidId() {
		return Settings.Secure.getString(TheApp.getApp().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public static String getOsSdkVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	public static String getOsApiLevel() {
		return Build.VERSION.RELEASE;
	}

	public static String getFirmwareVersion() {
		// Joins model, fingerprint and radio with underscores, without escaping.
		return Build.MODEL + "_" + Build.FINGERPRINT + "_" + Build.RADIO;
	}

	public static String getLanguage() {
		String lang = "zh-CN";
		try {
			Locale locale = TheApp.getResources().getConfiguration().locale;
			// Locale.toString uses underscores, so "en_US" becomes "en-US". If reading the
			// configuration throws, "zh-CN" is kept.
			lang = locale.toString().replace('_', '-');
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lang;
	}

	public static void initChannelId() {
		try {
			Context context = TheApp.getApp();
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data, so this throws and the
			// catch sets "0". A bundle without "channel" keeps the earlier value, which is "88888"
			// at first.
			Object value = appInfo.metaData.get("channel");
			if (value != null) {
				channelId = String.valueOf(value);
			}
		} catch (Exception e) {
			channelId = "0";
		}
	}

	public static String getChannelId() {
		return channelId;
	}

	public static void initVirtualDeviceId() {
		try {
			// Any exception from getMacAddr, for example a null Wi-Fi service, leaves the id
			// empty.
			virtualDeviceId = getMacAddr();
		} catch (Exception e) {
			virtualDeviceId = "";
		}
	}

	public static String getVirtualDeviceId() {
		return virtualDeviceId;
	}
}
