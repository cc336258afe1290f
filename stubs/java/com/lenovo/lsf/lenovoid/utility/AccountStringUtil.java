/* Stand-in for the account SDK's sign-in service (not served by any registry): record keys and stored values of its meta table. */
package com.lenovo.lsf.lenovoid.utility;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class AccountStringUtil {
    /** A record is kept per requesting app id and per calling package. */
    public static String toRecordKey(String appid, Context context) {
        return appid + "@" + context.getPackageName();
    }

    public static String encodeValue(String value, Context context) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeValue(String value, Context context) {
        return new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
