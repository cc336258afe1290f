/*
 * Derives normalized strings from contact fields: digits-only phone numbers with a leading country
 * code stripped, an order-insensitive key for names, and a display name joined from name parts.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.StringUtil;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public class FieldFormatUtil {
    
    private static final int MOBILE_TEL_NUM_LENGTH = 13;
    
    public static String formatPhone(Field field) {
        if (field == null) {
            return "";
        }
        return formatPhone(field.toString());
    }
    
    public static String formatPhone(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return "";
        }
        phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
        // All non-digits are removed first, then a 13-digit result starting with "861" loses its
        // first two digits; for example, "+86 138-1234-5678" becomes "8613812345678" and then
        // "13812345678".
        if (phoneNumber.length() == MOBILE_TEL_NUM_LENGTH && phoneNumber.startsWith("861")) {
            phoneNumber = phoneNumber.substring(2, phoneNumber.length());    
        }
        return phoneNumber;
    }

    public static String formatName(Field field) {
        String name = "";
        if (field != null && field.value != null) {
            JSONObject json = (JSONObject)field.value;
            String str = optJsonString(json, "givenName") +
            optJsonString(json, "familyName") +
            optJsonString(json, "middleName") +
            optJsonString(json, "suffix");
            // Separators are dropped, case is folded and the characters sorted, so the key ignores
            // part order and spacing; for example, given "Li" and family "Wei" give "liwei",
            // sorted to "eiilw".
            str = str.replaceAll("[\\t ,.]", "");
            str = str.toLowerCase(Locale.SIMPLIFIED_CHINESE);
            char[] chars = str.toCharArray();
            Arrays.sort(chars);
            name = new String(chars);
        }
        return name;
    }

    public static String compositeName(Field field) {
        String name = "";
        if (field != null && field.value != null) {
        	// The field must be a StructuredName because it is cast here, and a non-blank display
        	// name takes precedence over the joined parts.
        	StructuredName fn = (StructuredName)field;
        	if(StringUtil.isNotBlank(fn.getDisplayName())){
        		return fn.getDisplayName();
        	}
            JSONObject json = (JSONObject)field.value;
            String givenName = optJsonString(json, "givenName");
            String familyName = optJsonString(json, "familyName");
            String prefix = optJsonString(json, "prefix");
            String middleName = optJsonString(json, "middleName");
            String suffix = optJsonString(json, "suffix");
            // Parts are joined with no separator, family name before given name.
            name = prefix + familyName + middleName + givenName + suffix;
        }
        return name;
    }
    
    private static String optJsonString(JSONObject json, String key) {
        return json.optString(key) == null ? "" : json.optString(key);
    }
}
