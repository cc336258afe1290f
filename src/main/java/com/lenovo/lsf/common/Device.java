package com.lenovo.lsf.common;

import android.content.Context;

import com.lenovo.leos.uss.push.PsDeviceInfo;

/**
 * The device facts the address lookup sends; they come from PsDeviceInfo.
 */
public class Device {

	public static String getDeviceidType(Context context) {
		return PsDeviceInfo.getDeviceidType(context);
	}

	public static String getDeviceId(Context context) {
		return PsDeviceInfo.getDeviceId(context);
	}

	public static String getModel(Context context) {
		return PsDeviceInfo.getDeviceModel(context);
	}

	public static String getManufacture(Context context) {
		return PsDeviceInfo.getDeviceVendor(context);
	}
}
