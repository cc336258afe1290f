/*
 * Normalizes, masks, shortens and validates phone number strings, and tests numbers against a
 * yellow-page list. That list is loaded lazily from app resources into a static array that later
 * calls reuse. The validators compile their regular expressions on each call through isMathRegExp.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneUtil {

    /**
     * Filled on the first isYellowPage call with a non-empty number, then reused.
     */
    private static String[] YELLOW_PAGES = null;

    public static String unFormatPhoneNumber(String number) {
        if(number == null) {
            return null;
        }
        // Whitespace is removed first; then only digits and + * # , are kept, e.g. "+86 138-1234
        // 5678" becomes "+8613812345678". An empty or all-whitespace input returns an empty
        // string.
        String trimedStr = number.replaceAll("\\s", "");
        int len = trimedStr.length();
        if(len > 0) {
            StringBuilder formatedSb = new StringBuilder(20);
            for(int i = 0; i < len; i++) {
                char ch = trimedStr.charAt(i);
                if((ch >= '0' && ch <= '9') || ch == '+' || ch == '*' || ch == '#' || ch == ',') {
                    formatedSb.append(ch);
                }
            }
            trimedStr = formatedSb.toString();
        }
        return trimedStr;
    }
    
    public static String maskPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return "";
        }
        // A leading +86 is dropped before masking; if nothing is left, the result is empty.
        if (phone.startsWith("+86")) {
            phone = phone.substring(3);
        }
        if (TextUtils.isEmpty(phone)) {
            return "";
        }
        int length = phone.length();
        if (length < 6) {
            return phone;
        } else if (length == 11) {
            // Eleven-digit numbers keep the first three and last four digits, e.g. 13812345678
            // becomes 138****5678.
            return phone.substring(0, 3) + "****" + phone.substring(7);
        }
        // Other lengths of six or more replace the four characters starting at (length - 4) / 2;
        // for 12345678 that index is 2, giving 12****78.
        int centerPoint = ( phone.length() - 4 ) / 2;
        String p1 = phone.substring(0, centerPoint);
        String p2 = phone.substring( centerPoint + 4 );
        
        return p1 + "****" + p2;
    }
    
    public static String getUnTitlePhone(String number){
        if(number == null) return null;
        int len = number.length();
        if(len > 11) {
            // Keeps the last eleven characters, e.g. +8613812345678 becomes 13812345678; null and
            // shorter strings come back unchanged.
            return number.substring(len - 11, len);
        } else {
            return number;
        }
    }
    
    public static boolean isYellowPage(String incomingNumber) {
        boolean result = false;
        if(incomingNumber !=null && incomingNumber.length() > 0) {
            if (YELLOW_PAGES == null) {
                YELLOW_PAGES = ApplicationUtil.getAppContext().getResources().getStringArray(R.array.yellow_page_numbers);
            }
            if (YELLOW_PAGES != null) {
                for (int i = 0; i < YELLOW_PAGES.length; i++) {
                    // Comparison is exact, so the number must be written as in the resource array,
                    // without spaces or prefixes.
                    if (incomingNumber.equals(YELLOW_PAGES[i])) {
                        return true;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * 正则匹配
     */
    public static boolean isMathRegExp(String regExp,String input){
        Pattern pattern = Pattern.compile(regExp);
        Matcher matcher = pattern.matcher(input);
        // find() looks for a match anywhere in the input, so a pattern covers the whole input only
        // if it is anchored at both ends.
        return matcher.find();
    }
    
    /**
     * 判断手机号码是否合法
     */
    public static boolean isValidMobileNo(String mobileNo){
          // Anchored only at the start: a 1, one or more digits 3 to 8, then nine digits, so
          // 13812345678 passes.
          String mobileNoRegExp="^[1][3-8]+\\d{9}";
          return isMathRegExp(mobileNoRegExp,mobileNo);
    }
    
    
    /**
     * 判断固定电话
     */
    public static boolean isValidTelephoneNo(String telephoneNo){
         // Accepts a 0, two or three area-code digits, a first local digit 2 to 9 and six or seven
         // more digits, e.g. 01088886666.
         String telephoneNoExp="^(0[0-9]{2,3}[2-9][0-9]{6,7})";
         return isMathRegExp(telephoneNoExp,telephoneNo);
    }
    
    /**
     * 格式化部分手机号
     */
    public static String formatEnterPhone(List<String> listPhone) {
        if (listPhone == null || listPhone.size() <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < listPhone.size(); index++) {
            CharSequence sName = listPhone.get(index);
            // Each entry is passed through TextUtil.getSubSequence with a limit of 14; entries are
            // joined with newlines, with none after the last.
            String trimedName = TextUtil.getSubSequence(sName, 14, true);
            sb.append(trimedName);
            if (index != listPhone.size() - 1) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }
}
