/*
 * Null-tolerant string checks and string-to-number parsing that return a default instead of
 * throwing, plus double rounding, hex padding and date formatting.
 */
package com.lenovo.base.lib.util;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class JavaTypeUtils {

    private JavaTypeUtils() {

    }

    public static boolean bytesEmpty(byte[] bs) {
        return (bs == null || bs.length == 0);
    }

    public static boolean isEmptyOrNull(String s) {
        // True for null, for "" and for "null" in any letter case.
        return TextUtils.isEmpty(s) || s.equalsIgnoreCase("null");
    }

    public static boolean convertBoolean(String s, boolean defValue) {
        boolean bret = defValue;
        try {
            // parseBoolean gives false for any text except "true" in any case, so the default is
            // returned only when s is null and trim throws. Example: "yes" yields false.
            bret = Boolean.parseBoolean(s.trim());
        } catch (Exception e) {

        }
        return bret;
    }

    public static float convertFloat(String s) {
        float ret = 0.0f;
        try {
            ret = Float.parseFloat(s.trim());
        } catch (Exception e) {

        }
        return ret;
    }

    public static int convertInteger(String s) {
        return convertInteger(s, 0);
    }

    public static int convertInteger(String s, int defValue) {
        int ret = defValue;
        try {
            // Null, non-numeric or out-of-range input keeps the default. " 42 " parses to 42 after
            // trimming, while "4.2" and "3000000000" both give defValue.
            ret = Integer.valueOf(s.trim());
        } catch (Exception e) {

        }
        return ret;
    }

    public static long convertLong(String str) {
        return convertLong(str, 0L);
    }

    public static long convertLong(String str, long defValue) {
        long ret = defValue;
        try {
            ret = Long.valueOf(str.trim());
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Use BigDecimal to round the double.
     *
     * @param v     The double number to round.
     * @param scale The number of digits, the digits after which will be discarded.
     * @param mod   <p>choose one from </p></br>
     *              <ol><li>BigDecimal.ROUND_CEILING</li></br>
     *              <li>BigDecimal.ROUND_FLOOR</li></br>
     *              <li>BigDecimal.ROUND_UP</li></br>
     *              <li>BigDecimal.ROUND_DOWN</li></br>
     *              <li>BigDecimal.ROUND_HALF_UP</li></br>
     *              <li>BigDecimal.ROUND_HALF_DOWN</li></br>
     *              <li>BigDecimal.ROUND_HALF_EVEN</li></br>
     *              <li>BigDecimal.ROUND_UNNECESSARY</li></ol>
     * @return The double number after rounding.
     */
    public static double round(double v, int scale, int mod) {
        // The BigDecimal holds the exact binary value of v. So round(2.675, 2, ROUND_HALF_UP)
        // gives 2.67, because the stored value of 2.675 is slightly smaller than 2.675. An invalid
        // mode throws IllegalArgumentException.
        BigDecimal b = new BigDecimal(v);
        b = b.setScale(scale, mod);
        return b.doubleValue();
    }

    public static String intToHexString(int n, int pad) {
        String hexString = Integer.toHexString(n);
        // Leading zeros are added only when the hex string is shorter than pad; longer strings are
        // not cut. Example: n=255 and pad=4 give "00ff". A negative n always gives eight lowercase
        // digits.
        int padding = pad - hexString.length();
        for (int i = 0; i < padding; i++) {
            hexString = "0" + hexString;
        }
        return hexString;
    }


    public static String getDateStringFromLong2(long l) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());
        String date = " ";
        try {
            // Uses the default time zone and locale. Any failure leaves the single-space result.
            date = formatter.format(new Date(l));
        } catch (Exception e) {
        }
        return date;
    }
}
