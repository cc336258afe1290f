/*
 * Caches anonymous device identifiers in one private SharedPreferences file: a registration id, a
 * JSON blob from which OAID, VAID and AAID are read, a locally saved OAID, a timestamp, and four
 * device-id slots. The device-id setters pass non-empty values through RSA2Util.aesEncrypt and
 * then set a boolean flag, and the matching getters call RSA2Util.aesDecrypt only when the stored
 * value is non-empty and that flag is true. DECODE_IMEI governs KEY_DEVICE_ID and KEY_DEVICE_ID_1,
 * while VIRTUAL_DECODE_IMEI governs the two virtual slots. Every write uses apply(), which updates
 * the in-memory preferences at once and writes to disk in the background.
 */
package com.lenovo.base.lib.uss;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lenovo.base.lib.util.RSA2Util;

import org.json.JSONException;
import org.json.JSONObject;

public class AnonyDeviceInfoHelper {
    public static final String TAG = "AnonyDeviceInfos";
    /**
     * Name of the preferences file that every method in this class opens; all keys below live in
     * that one file.
     */
    public static final String ANONY_INFO = "AnonyDeviceInfos";
    public static final String KEY_ANONY_INFO = "anony_device_info";
    public static final String KEY_ANONY_REGID = "anony_device_register_id";
   
	public static final String KEY_LOCAL_OAID = "local_oaid";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_DEVICE_ID_1 = "device_id_1";

    public static final String KEY_VIRTUAL_DEVICE_ID = "virtual_device_id";
    public static final String KEY_VIRTUAL_DEVICE_ID_1 = "virtual_device_id_1";
    
    
	/**
	 * These three are field names inside the JSON string stored under KEY_ANONY_INFO, not
	 * preference keys.
	 */
	public static final String KEY_OAID = "OAID";
	public static final String KEY_VAID = "VAID";
	public static final String KEY_AAID = "AAID";

	private static final String PREF_KEY_LAST_INIT_IMEI_TIME = "pref_key_last_init_imei_time";

    public static void putDeviceRegId(Context context, String reg_Id) {
        SharedPreferences preferences = context.getSharedPreferences(ANONY_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(KEY_ANONY_REGID, reg_Id);
        edit.apply();
    }

    public static String getDeviceRegId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(ANONY_INFO,
                Context.MODE_PRIVATE);
        // Returns null when nothing was saved, whereas getAnonyDeviceInfos and getOAIDLocal fall
        // back to an empty string.
        String reg_Id = preferences.getString(KEY_ANONY_REGID, null);
        return reg_Id;
    }

    public static void putAnonyDeviceInfos(Context context, String deviceJson) {
        SharedPreferences preferences = context.getSharedPreferences(ANONY_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(KEY_ANONY_INFO, deviceJson);
        edit.apply();
    }

    public static String getAnonyDeviceInfos(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(ANONY_INFO,
                Context.MODE_PRIVATE);
        // The empty-string default lets the JSON readers below skip parsing with a single
        // TextUtils.isEmpty check.
        return preferences.getString(KEY_ANONY_INFO, "");
    }

    /**
     * Parses the stored blob on every call and returns null if the blob is empty, is not valid
     * JSON (the JSONException is caught and printed), or has no OAID field.
     */
    public static String getOAID(Context context) {
        String anonyInfo = getAnonyDeviceInfos(context);
        String oaid = null;
        if (!TextUtils.isEmpty(anonyInfo)) {
            try {
                JSONObject infoObject = new JSONObject(anonyInfo);
                if (infoObject.has(KEY_OAID)) {
                    oaid = infoObject.getString(KEY_OAID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return oaid;
    }
    
    /**
     * Same steps as getOAID with the VAID field; each reader parses the blob on its own, so
     * reading all three identifiers parses it three times.
     */
    public static String getVAID(Context context) {
    	String anonyInfo = getAnonyDeviceInfos(context);
    	String vaid = null;
    	if (!TextUtils.isEmpty(anonyInfo)) {
    		try {
    			JSONObject infoObject = new JSONObject(anonyInfo);
    			if (infoObject.has(KEY_VAID)) {
    				vaid = infoObject.getString(KEY_VAID);
    			}
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    	return vaid;
    }
    
    public static String getAAID(Context context) {
    	String anonyInfo = getAnonyDeviceInfos(context);
    	String aaid = null;
    	if (!TextUtils.isEmpty(anonyInfo)) {
    		try {
    			JSONObject infoObject = new JSONObject(anonyInfo);
    			if (infoObject.has(KEY_AAID)) {
    				aaid = infoObject.getString(KEY_AAID);
    			}
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    	return aaid;
    }
    public static void putInitImeiTime(Context context, long time) {
        SharedPreferences preferences= context.getSharedPreferences(ANONY_INFO,
        		Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(PREF_KEY_LAST_INIT_IMEI_TIME, time);
        edit.apply();
   }
   
   /**
    * Returns 0 when no time has been stored; the primitive from getLong is autoboxed, so the
    * result is never null.
    */
   public static Long getLastInitImeiTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(ANONY_INFO,
        		Context.MODE_PRIVATE);
        return preferences.getLong(PREF_KEY_LAST_INIT_IMEI_TIME, 0);
   }
   
    /**
     * 保存OAID到本地
     */
    public static void saveOAIDToLocal(Context context, String oaid) {
        SharedPreferences preferences = context.getSharedPreferences(ANONY_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(KEY_LOCAL_OAID, oaid);
        edit.apply();
    }

    /**
     * 从本地获取OAID
     */
    public static String getOAIDLocal(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(ANONY_INFO,
                Context.MODE_PRIVATE);
        return preferences.getString(KEY_LOCAL_OAID, "");
    }


    public static void saveImeiToLocal(Context context, String imei) {
        // Only non-empty ids are encrypted and flagged; null or empty values are written as they
        // are and leave the flag unchanged.
        if(!TextUtils.isEmpty(imei)){
            imei = RSA2Util.aesEncrypt(imei);
            // The flag is applied in its own edit before the id is stored, and no method here ever
            // resets it to false.
            markEncode(context);
        }
        SharedPreferences preferences = context.getSharedPreferences(ANONY_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(KEY_DEVICE_ID, imei);
        edit.apply();
    }

    public static String getImeiLocal(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(ANONY_INFO,
                Context.MODE_PRIVATE);

        String content = preferences.getString(KEY_DEVICE_ID, "");
        // Decryption depends on the shared DECODE_IMEI flag, so once either device-id slot has
        // saved a non-empty value, both slots are read as encrypted.
        if(!TextUtils.isEmpty(content) && hadEncode(context)) {
            content = RSA2Util.aesDecrypt(content);
        }
        return content;
    }

    /**
     * Same as saveImeiToLocal but for KEY_DEVICE_ID_1; it sets the same DECODE_IMEI flag.
     */
    public static void saveImei2ToLocal(Context context, String imei) {
        if(!TextUtils.isEmpty(imei)){
            imei = RSA2Util.aesEncrypt(imei);
            markEncode(context);
        }
        SharedPreferences preferences = context.getSharedPreferences(ANONY_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(KEY_DEVICE_ID_1, imei);
        edit.apply();
    }

    public static String getImei2Local(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(ANONY_INFO,
                Context.MODE_PRIVATE);

        String content = preferences.getString(KEY_DEVICE_ID_1, "");
        if(!TextUtils.isEmpty(content) && hadEncode(context)) {
            content = RSA2Util.aesDecrypt(content);
        }
        return content;
    }

    /**
     * The virtual slots set VIRTUAL_DECODE_IMEI instead, so saving a virtual id does not change
     * how the two non-virtual slots are read.
     */
    public static void saveVirtualImei2ToLocal(Context context, String imei) {
        if(!TextUtils.isEmpty(imei)){
            imei = RSA2Util.aesEncrypt(imei);
            markVirtualEncode(context);
        }
        SharedPreferences preferences = context.getSharedPreferences(ANONY_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(KEY_VIRTUAL_DEVICE_ID_1, imei);
        edit.apply();
    }

    public static String getVirtualImei2Local(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(ANONY_INFO,
                Context.MODE_PRIVATE);

        String content = preferences.getString(KEY_VIRTUAL_DEVICE_ID_1, "");
        // Checks the virtual flag, never DECODE_IMEI; an empty value is returned as the empty
        // string without calling aesDecrypt.
        if(!TextUtils.isEmpty(content) && hadVirtualEncode(context)) {
            content = RSA2Util.aesDecrypt(content);
        }
        return content;
    }

    public static void saveVirtualImeiToLocal(Context context, String imei) {
        if(!TextUtils.isEmpty(imei)){
            imei = RSA2Util.aesEncrypt(imei);
            markVirtualEncode(context);
        }
        SharedPreferences preferences = context.getSharedPreferences(ANONY_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(KEY_VIRTUAL_DEVICE_ID, imei);
        edit.apply();
    }

    public static String getVirtualImeiLocal(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(ANONY_INFO,
                Context.MODE_PRIVATE);
        String content = preferences.getString(KEY_VIRTUAL_DEVICE_ID, "");
        if(!TextUtils.isEmpty(content) && hadVirtualEncode(context)) {
            content = RSA2Util.aesDecrypt(content);
        }
        return content;

    }

    /**
     * Stored as a boolean in the same preferences file as the ids; it is false until markEncode
     * runs.
     */
    private static final String DECODE_IMEI = "DECODE_IMEI";
    public static boolean hadEncode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(ANONY_INFO,
                Context.MODE_PRIVATE);
        return sp.getBoolean(DECODE_IMEI, false);
    }

    private static final String VIRTUAL_DECODE_IMEI = "VIRTUAL_DECODE_IMEI";
    public static boolean hadVirtualEncode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(ANONY_INFO,
                Context.MODE_PRIVATE);
        return sp.getBoolean(VIRTUAL_DECODE_IMEI, false);
    }


    /**
     * Sets the flag with its own apply(), separate from the edit that stores the encrypted id.
     */
    public static void markEncode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(ANONY_INFO,
                Context.MODE_PRIVATE);
        sp.edit().putBoolean(DECODE_IMEI, true).apply();
    }

    public static void markVirtualEncode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(ANONY_INFO,
                Context.MODE_PRIVATE);
        sp.edit().putBoolean(VIRTUAL_DECODE_IMEI, true).apply();
    }
}
