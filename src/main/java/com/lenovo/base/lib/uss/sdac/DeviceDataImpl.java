/*
 * Resolves a device identifier string by walking fixed fallback chains of IMEI-style sources until
 * a value passes PsDeviceInfo.checkIdValidity. The per-slot getDeviceId(Context, int) tries
 * MultiSIMDeviceInfo first, then a reflective dual-SIM TelephonyManager method, then the plain
 * TelephonyManager call, and finally, on Android Q and above, the AnonyDeviceInfoHelper local
 * IMEIs. getDeviceIdAndType runs the same chain as getDeviceId(Context) and also reports which
 * source supplied the value.
 */
package com.lenovo.base.lib.uss.sdac;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.uss.AnonyDeviceInfoHelper;
import com.lenovo.base.lib.uss.PsDeviceInfo;

public final class DeviceDataImpl {
	/**
	 * Order is PsDeviceInfo slot 1, slot 0, getImei2, then on Q and above the local second and
	 * first IMEI, and finally getPadSN; the value from the last step tried is returned without a
	 * final validity check.
	 */
	public static String getDeviceId(Context context) {
		String s = PsDeviceInfo.getDeviceId(context, 1);
		if (!PsDeviceInfo.checkIdValidity(s)){
			s = PsDeviceInfo.getDeviceId(context, 0);
		}
		if (!PsDeviceInfo.checkIdValidity(s)){
			s = PsDeviceInfo.getImei2(context);
		}
		if(!PsDeviceInfo.checkIdValidity(s) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			s = AnonyDeviceInfoHelper.getImei2Local(context);
			if (!PsDeviceInfo.checkIdValidity(s)){
				s = AnonyDeviceInfoHelper.getImeiLocal(context);
			}
		}
		if (!PsDeviceInfo.checkIdValidity(s)){
			s = getPadSN();
		}
		LogHelper.i("DeviceDataImpl" ,"Miit-call-getDeviceId1-getImeiLocal=" + s);
		return s;
	}
	/**
	 * retArr[1] is overwritten at each step, so it names the step whose value was kept; for
	 * example, slot 1 invalid and slot 0 valid gives {id, "rimei1"}.
	 */
	public static String[] getDeviceIdAndType(Context context) {
		String s = PsDeviceInfo.getDeviceId(context, 1);
		String[] retArr = new String[2];
		// Preset so a valid first lookup keeps this tag, since no later branch runs.
		retArr[1] = "rimei2";
		if (!PsDeviceInfo.checkIdValidity(s)){
			s = PsDeviceInfo.getDeviceId(context, 0);
			retArr[1] = "rimei1";
		}
		if (!PsDeviceInfo.checkIdValidity(s)){
			s = PsDeviceInfo.getImei2(context);
			retArr[1] = "rimei2";
		}
		if(!PsDeviceInfo.checkIdValidity(s) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			s = AnonyDeviceInfoHelper.getImei2Local(context);
			retArr[1] = "rimei2";
			if (!PsDeviceInfo.checkIdValidity(s)){
				s = AnonyDeviceInfoHelper.getImeiLocal(context);
				retArr[1] = "rimei1";
			}
		}
		if (!PsDeviceInfo.checkIdValidity(s)){
			s = getPadSN();
			retArr[1] = "gsn";
		}
		LogHelper.i("DeviceDataImpl" ,"Miit-call-getDeviceId1-getImeiLocal=" + s);
		// Unlike getDeviceId(Context), an invalid final value yields null instead of being
		// returned.
		if(!PsDeviceInfo.checkIdValidity(s)){
			return null;
		}
		retArr[0] = s;
		return retArr;
	}
	public static String getPadSN() {
		return PsDeviceInfo.getSystemProperties("ro.odm.lenovo.gsn");
	}
	/**
	 * Mirror of getDeviceId(Context) that prefers slot 0 over slot 1 and the local first IMEI over
	 * the second, with no getPadSN fallback.
	 */
	public static String getDeviceId2(Context context) {
		String s = PsDeviceInfo.getDeviceId(context, 0);
		if (!PsDeviceInfo.checkIdValidity(s)){
			s = PsDeviceInfo.getDeviceId(context, 1);
		}
		if (!PsDeviceInfo.checkIdValidity(s)){
			s = PsDeviceInfo.getImei2(context);
		}
		if(!PsDeviceInfo.checkIdValidity(s) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			s = AnonyDeviceInfoHelper.getImeiLocal(context);
			if (!PsDeviceInfo.checkIdValidity(s)){
				s = AnonyDeviceInfoHelper.getImei2Local(context);
			}
		}
		LogHelper.i("DeviceDataImpl" ,"Miit-call-getDeviceId2-getImeiLocal=" + s);
		return s;
	}
    /**
     * simId selects the slot; on Q and above, simId 1 maps to the second local IMEI and any other
     * value maps to the first.
     */
    public static String getDeviceId(Context context, int simId) {
    	String imei = MultiSIMDeviceInfo.getInstance(context).getDeviceId(simId);
        if (!PsDeviceInfo.checkIdValidity(imei)) {
            TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            imei = getDeviceIdGemini(tm, simId);// imei for dual SIM
            if(!PsDeviceInfo.checkIdValidity(imei)){
            	try {
					imei = tm.getDeviceId();
				} catch (Exception e) {
					// Any exception from getDeviceId becomes "" so the Q fallback below can still
					// run.
					imei = "";
				}
            }
        }
        if(!PsDeviceInfo.checkIdValidity(imei)
        		&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
        	if(simId == 1){
        		imei = AnonyDeviceInfoHelper.getImei2Local(context);
        	}else{
        		imei = AnonyDeviceInfoHelper.getImeiLocal(context);
        	}
        }
        LogHelper.i("DeviceDataImpl" ,"Miit-call-getDeviceId-getImeiLocal = "+imei+", simId = "+simId);
        return imei;
    }

    /**
     * Calls a TelephonyManager method by name through ReflectUtils; the cast assumes the
     * reflective result is a String or null.
     */
    private static String getDeviceIdGemini(TelephonyManager tm, int simId) {
        Object androidId = null;
        androidId = ReflectUtils.invoke(tm, "getDeviceIdGemini", new Class<?>[] { int.class },
                new Object[] {simId});
        return (String) androidId;
    }

    public static String getSubscriberId(Context context, int simId) {
    	String subscriberId = MultiSIMDeviceInfo.getInstance(context).getSubscriberId(simId);
        return subscriberId;
    }

}
