/*
 * Collects device and OS details from telephony, Wi-Fi, Build constants, secure settings, package
 * info and a system config file. getDeviceId picks an identifier by falling back from IMEI to
 * serial to Wi-Fi MAC, and getDeviceidType tries the same order to name the source. Failed lookups
 * fall back to fixed defaults such as "unknown" or "zh-CN" instead of throwing.
 */
package com.lenovo.leos.uss.push;

import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class PsDeviceInfo {

	private static String getImeiAddr(Context context) {
		String imeiAddr = null;

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		imeiAddr = telephonyManager.getDeviceId();

		if (imeiAddr != null) {
			// Upper-cased and trimmed so the same IMEI always gives the same text.
			imeiAddr = imeiAddr.toUpperCase().trim();
		}

		return imeiAddr;
	}

	private static String getSnAddr(Context context) {
		return null;
	}

	private static String getMacAddr(Context context) {
		String macAddr = "unknown";

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		// Colons are removed, so "00:11:22:aa:bb:cc" becomes "001122aabbcc"; without a MAC the
		// result stays "unknown".
		if (wifiInfo.getMacAddress() != null)
			macAddr = wifiInfo.getMacAddress().replace(":", "");

		return macAddr;
	}

	public static String getDeviceidType(Context context) {
		String addr = getImeiAddr(context);
		if (addr != null)
			return "imei";

		addr = getSnAddr(context);
		if (addr != null)
			return "sn";

		return "mac";
	}

	public static String getDeviceId(Context context) {
		String addr = getImeiAddr(context);
		if (addr != null)
			return addr;

		addr = getSnAddr(context);
		if (addr != null && !addr.equalsIgnoreCase("unknown"))
			return addr;

		return getMacAddr(context);
	}

	public static String getSubscriberId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// String concatenation turns a null subscriber id into the text "null", so the result is
		// never null.
		return "" + telephonyManager.getSubscriberId();
	}
	
	public static String getSimOperator(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return "" + telephonyManager.getSimOperator();
	}
	
	public static String getDeviceVendor(Context context) {
		return android.os.Build.MANUFACTURER;
	}

	public static String getDeviceBrand(Context context) {
		return android.os.Build.BRAND;
	}
	
	public static String getDeviceModel(Context context) {
		return android.os.Build.MODEL;
	}

	public static String getOsName(Context context) {
		return "Android";
	}

	public static String getAndroidId(Context context) {
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return android_id;
	}

	public static String getOsVersion(Context context) {
		return Build.VERSION.RELEASE;
	}

	public static String getOsSdkVersion(Context context) {
		return Build.VERSION.SDK;
	}

	public static String getOsApiLevel(Context context) {
		return Build.VERSION.RELEASE;
	}

	public static String getFirmwareVersion(Context context) {
		String s = "";
		// Joins model, fingerprint and radio with underscores, for example "M_F_R".
		s += Build.MODEL + "_";
		s += Build.FINGERPRINT + "_";
		s += Build.RADIO;
		return s;
	}

	public static String getLeosApiLevel(Context context) {
		return Build.DISPLAY;
	}

	public static String getSource(Context context) {
		String name = context.getPackageName();
		String version = "unknown";
		try {
			version = context.getPackageManager().getPackageInfo(name, 0).versionName;
		} catch (Exception e) {
			// keep default version
		}
		return "android:" + name + "-" + version;
	}

	public static String getLanguage(Context context) {
		// Returned only if reading the configuration throws; otherwise "zh_CN" becomes "zh-CN".
		String lang_type = "zh-CN";
		try {
			Configuration configuration = context.getResources().getConfiguration();
			lang_type = configuration.locale.toString().replace('_', '-');
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return lang_type;
	}

	public static String getDeviceCategory(Context context) {
		return "unknown";
	}

	public static String getDeviceFamily(Context context) {
		return "unknown";
	}

	public static String getAppstoreVersion(Context context) {
		String version = "unknown";
		try {
			// Stays "unknown" when that package is not installed.
			version = context.getPackageManager().getPackageInfo("com.lenovo.leos.appstore", 0).versionName;
		} catch (Exception e) {
			// keep default version
		}
		return version;
	}

	public static String getLeosVersion(Context context) {
		String leos = null;
		BufferedReader etcRd = null;
		try
		{
		  etcRd = new BufferedReader(new FileReader("/etc/version.conf"), 1024);
		  String readLine = null;
		  String line = "";
		  while ((readLine = etcRd.readLine()) != null)
		  {
		    line = readLine;
		    // A later matching line overwrites an earlier one, so the last line containing
		    // "operating" wins, and only the text after its first comma is kept.
		    if (line.indexOf("operating") != -1) {
		      leos = line.substring(line.indexOf(',') + 1, line.length());
		    }
		  }
		}
		catch (IOException e)
		{
		}
		finally
		{  
		  if (etcRd != null)
		    try {
		      etcRd.close();
		    }
		    catch (IOException e)
		    {
		    }
		}

		if (leos == null) {
			return "unknown";
		}
		// The kept text must split on ':' into exactly two parts; "key:1.5.2" gives "1.5", the
		// first three characters of the second part, and anything else gives "unknown".
		String[] ss = leos.split(":");
		if (ss.length == 2) {
			return ss[1].substring(0, 3);
		}
		return "unknown";

	}
}
