/*
 * Reads per-slot device data through a MultiSIMUtils object obtained by reflection at
 * construction. Each hook forwards to the same-named method taking the slot index, except the SMS
 * center, which uses getScAddress. When the object is missing or a call fails, hooks return null,
 * which sends identity and cell lookups to the wrapped DeviceInfo.
 */
package com.lenovo.lsf.common.device;

import android.content.Context;
import android.telephony.CellLocation;

import com.lenovo.lsf.common.ReflectUtils;

public class MultiSIMDeviceInfo extends AbstractDeviceInfo {
	private static final String CLASS_NAME_MultiSIMUtils = "android.provider.MultiSIMUtils";
	private static final String METHOD_INSTANCE = "getDefault";
	
	private Object multiSIMUtils = null;

	public MultiSIMDeviceInfo(Context context, DeviceInfo deviceInfo){
		super(deviceInfo);
		// Calls the static getDefault(Context); if this leaves multiSIMUtils null, every hook
		// returns null.
		multiSIMUtils = ReflectUtils.invokeClass(CLASS_NAME_MultiSIMUtils, METHOD_INSTANCE, new Class[]{Context.class}, context);
	}

	@Override
	protected CellLocation getCellLocation(int sim) {
		try {
			return (CellLocation) invokeMethod("getCellLocation", sim);
		} catch (Exception e) {}
		return null;
	}

	@Override
	public String getSubscriberId(int sim) {
		return (String) invokeMethod("getSubscriberId", sim);
	}

	@Override
	public String getDeviceId(int sim) {
		return (String) invokeMethod("getDeviceId", sim);
	}

	@Override
	protected String getSMSCentor(int sim) {
		return (String) invokeMethod("getScAddress", sim);
	}

	@Override
	protected String getNetworkOperator(int sim) {
		return (String) invokeMethod("getNetworkOperator", sim);
	}

	/**
	 * Calls method(int) with sim and turns any exception into null, so callers' casts only ever
	 * see the returned object or null.
	 */
	private Object invokeMethod(String method, int sim){
		if (multiSIMUtils != null) {
			try {
				return ReflectUtils.invoke(multiSIMUtils, method, new Class[] { Integer.TYPE }, sim);
			} catch (Exception e) {}
		}
		return null;
	}
}
