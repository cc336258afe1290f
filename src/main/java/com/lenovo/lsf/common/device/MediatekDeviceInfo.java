/*
 * Supplies per-slot device data on dual-SIM builds through Gemini-suffixed TelephonyManager
 * methods called by reflection. The SMS center comes from a reflective getScAddress(int). The
 * operator hook returns Unknown.STRING, so a GSM slot's system ID stays at that object and
 * getSystemID delegates to the wrapped DeviceInfo.
 */
package com.lenovo.lsf.common.device;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import com.lenovo.lsf.common.ReflectUtils;

import java.lang.reflect.Method;

public class MediatekDeviceInfo extends AbstractDeviceInfo {
	private TelephonyManager tm = null;
	
	public MediatekDeviceInfo(Context context, DeviceInfo deviceInfo) {
		super(deviceInfo);
		tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Override
	protected CellLocation getCellLocation(int sim) {
		// Unlike the other hooks this call has no try/catch, so anything ReflectUtils.invoke
		// throws propagates through initialize to the first cell getter's caller.
		Class<?>[] paramType = new Class<?>[] {Integer.TYPE};
		return (CellLocation) ReflectUtils.invoke(tm, "getCellLocationGemini", paramType, sim);
	}

	@Override
	protected String getDeviceId(int sim) {
		// Unknown.STRING remains the result if the call throws; a null returned by the call is
		// passed on and makes getIMEI fall back.
		String deviceId = Unknown.STRING;
		try {
			Class<?>[] paramType = new Class<?>[] {Integer.TYPE};
			deviceId = (String) ReflectUtils.invoke(tm, "getDeviceIdGemini", paramType, sim);
		} catch (Exception e) {
			//唉~ 什么都不处理
		}
		return deviceId;
	}

	@Override
	protected String getSubscriberId(int sim) {
		String deviceId = Unknown.STRING;
		try {
			Class<?>[] paramType = new Class<?>[] {Integer.TYPE};
			deviceId = (String) ReflectUtils.invoke(tm, "getSubscriberIdGemini", paramType, sim);
		} catch (Exception e) {
			//唉~ 什么都不处理
		}
		return deviceId;
	}

	@Override
	protected String getSMSCentor(int sim) {
		String smc = Unknown.STRING;
		try {
			// First source: getScAddress(int) on the singleton returned by the static getDefault
			// of the vendor class TelephonyManagerEx.
			Class<?> smsManagerClass = Class.forName("com.mediatek.telephony.TelephonyManagerEx");
			Method method = smsManagerClass.getMethod("getDefault",new Class[0]);  
			Object inst = method.invoke(smsManagerClass,new Object[0]);
			method = inst.getClass().getMethod("getScAddress",new Class[]{Integer.TYPE});
			smc = (String) method.invoke(inst, new Object[]{sim});
		} catch (Exception e) {
			//唉~ 什么都不处理
		}
		// A null or empty address from the first source retries the same getDefault/getScAddress
		// sequence on android.telephony.TelephonyManager; if that throws, the earlier value is
		// kept.
		if ((smc == null) || (smc.length() == 0)){
			try {
				Class<?> smsManagerClass = Class.forName("android.telephony.TelephonyManager");
				Method method = smsManagerClass.getMethod("getDefault",new Class[0]);  
				Object inst = method.invoke(smsManagerClass, new Object[0]);
				method = inst.getClass().getMethod("getScAddress",new Class[]{Integer.TYPE});
				smc = (String) method.invoke(inst, new Object[]{sim});
			} catch (Exception e) {
				//唉~ 什么都不处理
			}
		}
		return smc;
	}

	@Override
	protected String getNetworkOperator(int sim) {
		return Unknown.STRING;
	}
	
}
