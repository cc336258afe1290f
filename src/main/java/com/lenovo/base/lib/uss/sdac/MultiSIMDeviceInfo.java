/*
 * Looks up per-SIM subscriber IDs, device IDs, IMEIs and the MEID through reflection. A lazily
 * created singleton chooses by API level: below O it calls methods on an object obtained from a
 * MultiSIMUtils factory, and from O on it delegates to the inner MotoMultiSIMDeviceInfo, which
 * reflects on TelephonyManager and SubscriptionManager. Reflection exceptions are swallowed, and
 * failures come back as "" or -1 instead of being thrown.
 */
package com.lenovo.base.lib.uss.sdac;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;

import java.util.ArrayList;

public final class MultiSIMDeviceInfo {

    /**
     * Class and static factory names passed to ReflectUtils.invokeClass with a Context argument;
     * if that yields null, all four pre-O getters return "".
     */
    private static final String KEY_INVOCK_CLASS = "android.provider.MultiSIMUtils";
    private static final String KEY_INVOCK_INIT_METHOD = "getDefault";

    public static final int GEMINI_SIM_1 = 0;
    public static final int GEMINI_SIM_2 = 1;

    /** The MultiSIMUtils Object to get the info in versions below Android O */
    private Object multiSIMUtils = null;
    /**
     * Created once by getInstance, so the system services of the first Context passed are the ones
     * used afterwards.
     */
    private static MultiSIMDeviceInfo instance;
    
    /**
     * Static but assigned through the constructor, so it holds the helper built with the
     * singleton's Context.
     */
    private static MotoMultiSIMDeviceInfo motoInfo;
    
    public static synchronized MultiSIMDeviceInfo getInstance(Context context) {
        if (instance == null)
            instance = new MultiSIMDeviceInfo(context);
        return instance;
    }
    
    private MultiSIMDeviceInfo(Context context) {
        this.motoInfo = new MotoMultiSIMDeviceInfo(context);
        this.multiSIMUtils = ReflectUtils.invokeClass(KEY_INVOCK_CLASS, KEY_INVOCK_INIT_METHOD,
                new Class<?>[] { Context.class }, context);
    }

    /**
     * Below O, a null reflective result becomes "" so callers never receive null from this branch.
     */
    public String getSubscriberId(int simId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Object result = invokeMethod("getSubscriberId", simId);
            return result != null ? (String) result : "";
        } else {
        	return this.motoInfo.getSubscriberId(simId);
        }
        
    }
    
    public String getDeviceId(int simId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Object result = invokeMethod("getDeviceId", simId);
            return result != null ? (String) result : "";
        } else {
        	return this.motoInfo.getDeviceId(simId);
        }
    }
    
    public String getIMEI(int simId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Object result = invokeMethod("getIMEI", simId);
            return result != null ? (String) result : "";
        } else {
        	return this.motoInfo.getIMEI(simId);
        }
    }
    
    public String getMEID() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Object result = invokeMethod("getMEID");
            return result != null ? (String) result : "";
        } else {
        	return this.motoInfo.getMEID();
        }
    }

    /**
     * Returns null when multiSIMUtils is absent or the reflective call throws, and callers map
     * that null to "".
     */
    private Object invokeMethod(String methodName, int para) {
	    if (this.multiSIMUtils != null) {
	        try {
	            return ReflectUtils.invoke(this.multiSIMUtils, methodName,
	                    new Class<?>[] { int.class }, para);
	        } catch (Exception e) {
	        }
	    }
	
	    return null;
    }
    
    private Object invokeMethod(String methodName) {
        if (this.multiSIMUtils != null) {
            try {
                return ReflectUtils.invoke(this.multiSIMUtils, methodName);
            } catch (Exception e) {
            }
        }

        return null;
    }
    
    public class MotoMultiSIMDeviceInfo {
    	
    	private Object telMgr = null;
    	private Object subMgr = null;
    	
		/**
		 * Below N both managers stay null, so every reflective call on them returns null; the
		 * outer class only delegates here from O on.
		 */
		private MotoMultiSIMDeviceInfo(Context context) {
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				
				this.telMgr = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				this.subMgr = (SubscriptionManager) context
						.getSystemService("telephony_subscription_service");
			}
		}
		
		private Object invokeMethod(Object ojb, String methodName, int para) {
    	    if (ojb != null) {
    	        try {
    	            return ReflectUtils.invoke(ojb, methodName,
    	                    new Class<?>[] { int.class }, para);
    	        } catch (Exception e) {
    	        }
    	    }
    	
    	    return null;
	    }
		
		private Object invokeMethod(Object ojb, String methodName) {
	        if (ojb != null) {
	            try {
	                return ReflectUtils.invoke(ojb, methodName, new Class<?>[0]);
	            } catch (Exception e) {
	            }
	        }
	
	        return null;
	    }
		
		/**
		 * Calls SubscriptionManager.getSubId(int) by reflection, which returns an int array, and
		 * keeps only its first entry; -1 stands for no result or an empty array.
		 */
		public int getSubId(int subscriptionId) {
			LogHelper.d("MotoMultiSIMDeviceInfo", "subscriptionManager:" + this.subMgr);
	        Object result = invokeMethod(subMgr, "getSubId", subscriptionId);
	        if (result == null) {
	        	return -1;
	        }
	        int[] id = (int[]) result;
	        if(id == null || id.length == 0) {
	        	return -1;
	        }
	        return id[0];
	    }
		
		/**
		 * The slot is first converted to a subscription id; a -1 from getSubId is still passed on
		 * to getSubscriberId.
		 */
		public String getSubscriberId(int subscriptionId) {
			int subscriberId = getSubId(subscriptionId);
	        Object result = invokeMethod(this.telMgr, "getSubscriberId", subscriberId);
	        return result != null ? (String) result : "";
	    }
	
		/**
		 * The argument is used directly as the slot index for TelephonyManager.getImei.
		 */
		public String getIMEI(int subscriptionId) {
			int slotIndex = subscriptionId;
	        Object result = invokeMethod(this.telMgr, "getImei", slotIndex);
	        return result != null ? (String) result : "";
	    }
	
		/**
		 * Only slots 0 and 1 are served. A single-entry list returns its one IMEI for either slot,
		 * a two-entry list is indexed by slot, and any other size returns "".
		 */
		public String getDeviceId(int subscriptionId) {
			LogHelper.d("MotoMultiSIMDeviceInfo", "slotIndex:" + subscriptionId);
			if(subscriptionId >= 0 && subscriptionId <= 1){
				ArrayList imeis = getImeiList();
				if(imeis.size() == 1)
					return (String)imeis.get(0);
				else if(imeis.size() == 2)
					return (String)imeis.get(subscriptionId);
			}
			return "";
	    }
		
		
	    
		/**
		 * The CDMA value is tried first, and the IMEI-derived value is used only when that comes
		 * back null or empty.
		 */
		public String getMEID() {
			String meid = getMeidForCDMA();
	        if ((meid == null) || (meid.length() == 0)) {
	            meid = getMeidForGSM();
	        }
	        return meid;
	    }
		
		/**
		 * For each slot it parses the first 14 characters of getDeviceId as a long and keeps the
		 * smallest; ids shorter than 14 characters or not numeric are skipped by the catch.
		 * Example: "123456789012345" yields 12345678901234. Leading zeros are lost when the long
		 * is turned back into a String.
		 */
		private String getMeidForCDMA() {
			Long min_meid = Long.valueOf(0L);
	        String meid_one = null;
	        
	        int numSlots = 0;
	        Object result = invokeMethod(this.telMgr, "getSimCount");
	        numSlots = result != null ? (Integer) result : 0;
	        for (int i = 0; i < numSlots; i++) {
	        	result = invokeMethod(this.telMgr, "getDeviceId", i);
	        	meid_one = result != null ? (String) result : null;
	            if (meid_one != null) {
	                try {
	                    if ((min_meid.longValue() == 0L) || (min_meid.longValue() > Long.parseLong(meid_one.substring(0, 14)))) {
	                        min_meid = Long.valueOf(Long.parseLong(meid_one
	                                .substring(0, 14)));
	                    }
	                } catch (Exception ignored) {
	                }
	            }
	        }
	        // Zero means no slot produced a parseable id, so "" is returned.
	        if (min_meid.longValue() != 0L) {
	            return String.valueOf(min_meid);
	        }
	        return "";
	    }
		
		/**
		 * Drops the last character of the first listed IMEI, so a 15-character IMEI gives 14
		 * characters; the IMEI needs at least two characters or "" is returned.
		 */
		private String getMeidForGSM() {
			String meid = "";
	        
	        ArrayList imeis = getImeiList();
	        if ((imeis != null) && (imeis.size() > 0)) {
	            String imei = (String) imeis.get(0);
	            if ((imei != null) && ((imei.length() - 1) > 0)) {
	                meid = imei.substring(0, imei.length() - 1);
	            }
	        }
	        return meid;
	    }
		
		/**
		 * For each slot reported by getSimCount, getImei is tried first, then getDeviceId when
		 * that is empty. Empty results are skipped, so list positions match slots only when every
		 * slot produced a value.
		 */
		private ArrayList getImeiList() {
			ArrayList imeis = new ArrayList();
			LogHelper.d("MotoMultiSIMDeviceInfo", "telephonyManager:" + this.telMgr);
			int numSlots = 0;
	        Object result = invokeMethod(this.telMgr, "getSimCount");
	        // A failed getSimCount counts as zero slots, which leaves the list empty.
	        numSlots = result != null ? (Integer) result : 0;
			for (int i = 0; i < numSlots; i++) {
				String imei = null;
				result = invokeMethod(this.telMgr, "getImei", i);
	            imei = result != null ? (String) result : null;
	            if (TextUtils.isEmpty(imei)) {
	            	result = invokeMethod(this.telMgr, "getDeviceId", i);
	                imei = result != null ? (String) result : null;
	            }
	            if (!TextUtils.isEmpty(imei)) {
	                imeis.add(imei);
	            }
	        }
	        return imeis;
	    }
    }
}
