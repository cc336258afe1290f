/*
 * Answers from the standard single-SIM TelephonyManager and Build fields, serving slot 0 only and
 * returning Unknown.STRING or null for other slots. It passes null as its fallback, so it ends a
 * delegation chain.
 */
package com.lenovo.lsf.common.device;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.util.Log;

public class DefaultDeviceInfo extends AbstractDeviceInfo {
	private static final String TAG = "DefaultDeviceInfo";
	TelephonyManager tm = null;
	CellLocation cl = null;
	
	public DefaultDeviceInfo(Context context){
		super(null);
		// With a null context tm stays null and every telephony hook reports nothing for any slot.
		if (context != null) {
			tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}
	}

	public String getPhoneModel() {
		return android.os.Build.MODEL;
	}

	public String getSWVersion() {
		return android.os.Build.DISPLAY;
	}

	/**
	 * Asks the manager directly instead of using the recorded cell location, and ignores sim.
	 */
	public boolean isCDMANetwork(int sim) {
		if (tm != null){
			return tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
		}
		return false;
	}

	@Override
	protected CellLocation getCellLocation(int sim) {
		if (sim == 0 && tm != null){
			// The location is cached after a successful read; if the read throws, cl stays null
			// and a later call tries again.
			if (cl == null){
				try{
					cl = tm.getCellLocation();
				}catch(Exception e){
					Log.e(TAG, "getCellLocation error : " + e);
				}
			}
			return cl;
		}
		return null;
	}

	@Override
	protected String getDeviceId(int sim) {
		if (sim == 0 && tm != null){
			return tm.getDeviceId();
		}else{
			return Unknown.STRING;
		}
	}

	@Override
	protected String getSubscriberId(int sim) {
		if (sim == 0 && tm != null){
			return tm.getSubscriberId();
		}else{
			return Unknown.STRING;
		}
	}

	@Override
	protected String getSMSCentor(int sim) {
		return Unknown.STRING;
	}

	@Override
	protected String getNetworkOperator(int sim) {
		if (sim == 0 && tm != null){
			return tm.getNetworkOperator();
		}else{
			return Unknown.STRING;
		}
	}
}
