/*
 * Supplies device data on Leos builds. The software version comes from /etc/version.conf, the IMSI
 * per slot from a reflective getSubscriberId(int) on TelephonyManager, and the SMS center from
 * reflective SmsManager calls. getCellLocation returns null, so all cell values come from the
 * wrapped DeviceInfo.
 */
package com.lenovo.lsf.common.device;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.lenovo.lsf.common.ReflectUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

/** Lenovo Leos设备信息 */
public class LeosDeviceInfo extends AbstractDeviceInfo {
	private TelephonyManager tm = null;

	public LeosDeviceInfo(Context context, DeviceInfo deviceInfo) {
		super(deviceInfo);
		tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** 返回软件版本号 */
	public String getSWVersion() {
		// 如果有/etc/version.conf文件，则从/etc/version.conf里面读取BuildNumber
		String swVersion = getVersion("build_number");
		// Tries key build_number, then buildnumber, then the wrapped instance's version; an empty
		// string at each step means not found.
		if ("".equals(swVersion)) {
			swVersion = getVersion("buildnumber");
		}
		if ("".equals(swVersion)) {
			swVersion = super.getSWVersion();
		}
		return swVersion;
	}

	/** 从/etc/version.conf文件中，返回相应字段的软件版本号 */
	private String getVersion(String name) {
		// Returns the text after the first comma of the first line that contains name anywhere,
		// e.g. "build_number,ABC" gives "ABC". A matching line without a comma is returned whole,
		// because indexOf gives -1 and substring then starts at 0. A missing file or a read error
		// returns the empty string.
		String version = "";
		File file = new File("/etc/version.conf");
		if (file.exists()) {
			BufferedReader bufferedReader = null;
			String line = null;
			try {
				bufferedReader = new BufferedReader(new FileReader("/etc/version.conf"), 1024);
				try {
					while ((line = bufferedReader.readLine()) != null) {
						if (line.indexOf(name) != -1) {
							version = line.substring(line.indexOf(',') + 1,line.length()); // 取该行逗号之后的值
							break;
						}
					}
				} finally {
					// Closing in finally releases the reader even when readLine throws; an
					// IOException from close is swallowed by the outer catch.
					bufferedReader.close();
				}
			} catch (IOException e) {
				//唉~ 什么都不处理
			}
		}
		return version;
	}
	
	protected String getDeviceId(int sim) {
		return Unknown.STRING;
	}

	protected String getSubscriberId(int sim) {
		try {
			// Any exception from the reflective call, such as the overload being absent, yields
			// Unknown.STRING.
			return (String) ReflectUtils.invoke(this.tm, "getSubscriberId",  new Class[] { Integer.TYPE }, sim);
		} catch (Exception e) {
			return Unknown.STRING;
		}
	}
	
	protected String getSMSCentor(int sim) {
		String smc = Unknown.STRING;
		// The no-argument getSmscOnIcc is tried first, and only for slot 0.
		if ((sim == 0) && (ReflectUtils.hasMethod(SmsManager.class, "getSmscOnIcc"))) {
			try {
				SmsManager manager = SmsManager.getDefault();
				Method method = manager.getClass().getMethod("getSmscOnIcc",new Class[0]);
				smc = (String) method.invoke(manager, new Object[0]);
			} catch (Exception e) {}
		}
		// smc is still the Unknown.STRING object when the first attempt was skipped or threw; then
		// getSmscOnIcc(int) is tried with the given slot.
		if ((smc == null) || (smc == Unknown.STRING) || (smc.length() == 0)) {
			try {
				Class<?> smsManagerClass = Class.forName("android.telephony.SmsManager");
				Method smsManagerGetDefault = smsManagerClass.getMethod("getDefault",new Class[0]);  
				Object smsManagerInstance = smsManagerGetDefault.invoke(smsManagerClass,new Object[0]);
				Method smsManagerGetSmscOnIcc = smsManagerInstance.getClass().getMethod("getSmscOnIcc",new Class[]{Integer.TYPE});
				smc = (String) smsManagerGetSmscOnIcc.invoke(smsManagerInstance, new Object[]{sim});
			} catch (Exception e) {}
		}
		return smc;
	}

	@Override
	protected String getNetworkOperator(int sim) {
		return Unknown.STRING;
	}

	@Override
	protected CellLocation getCellLocation(int sim) {
		return null;
	}
}
