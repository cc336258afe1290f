/*
 * Static helpers that turn contact data into strings that can be compared while merging. One
 * normalises and compares phone numbers. Others join the name, address or organization columns of
 * a Data row, trimming each part, using an empty string for a null column, and adding no
 * separators.
 */
package com.lenovo.leos.cloud.sync.combine.util;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;

import java.util.regex.Pattern;

public class MergeContactUtil {

    /**
     * Matches one character in the CJK range U+4E00 to U+9FA5; a single hit anywhere is enough for
     * find().
     */
    private static final Pattern ZH_PATTERN = Pattern.compile("[\u4e00-\u9fa5]");

    public static boolean equalsPhoneNumber(String phoneNumber1, String phoneNumber2) {
        /*
         * 121212
         * +86121212
         * 12-12-12
         */
        phoneNumber1 = buildPhoneNumber( phoneNumber1 );
        // A number that is null or empty after normalising is never equal to anything, not even to
        // another empty number.
        if (TextUtils.isEmpty(phoneNumber1)) {
            return false;
        }
        phoneNumber2 = buildPhoneNumber( phoneNumber2 );
        if (TextUtils.isEmpty(phoneNumber2)) {
            return false;
        }
        // Example: "+86 12-12-12" and "121212" both normalise to "121212" and match.
        return phoneNumber1.equals(phoneNumber2);
    }

    /**
     * Removes a leading "+86", then all spaces and hyphens; other characters are kept, and null or
     * empty input comes back unchanged. The prefix is checked before spaces are removed, so "
     * +8612" keeps its "+86".
     */
    public static String buildPhoneNumber( String phoneNumber ) {
        if( !TextUtils.isEmpty(phoneNumber) ) {
            if( phoneNumber.startsWith("+86") ) {
                phoneNumber = phoneNumber.substring(3);
            }
            phoneNumber = phoneNumber.replaceAll(" ", "");
            phoneNumber = phoneNumber.replaceAll("-", "");
        }
        return phoneNumber;
    }

    public static String getContactName( Data contactName ) {
        // A non-empty data1 is used as is and the other columns are ignored.
        if( !TextUtils.isEmpty(contactName.data1) )
            return contactName.data1;

        String name1 = "";
        if( contactName.data2 != null ) {
            name1 = contactName.data2.trim();
        }
        String name2 = "";
        if( contactName.data3 != null ) {
            name2 = contactName.data3.trim();
        }
        String name3 = "";
        if( contactName.data4 != null ) {
            name3 = contactName.data4.trim();
        }
        String name4 = "";
        if( contactName.data5 != null ) {
            name4 = contactName.data5.trim();
        }
        String name5 = "";
        if( contactName.data6 != null ) {
            name5 = contactName.data6.trim();
        }

        final String combineName = name1 + name2 + name3 + name4 + name5;
        // data4 and data6 count toward this Chinese check but never appear in the result.
        if( ZH_PATTERN.matcher(combineName).find() ) {
            // With a Chinese character the order is data3, data5, data2; otherwise it is data2,
            // data5, data3. Example: data2 "San", data3 "Zhang" and no CJK give "SanZhang".
            return name2 + name4 + name1;
        }
        return name1 + name4 + name2;
    }

    public static String getAddress( Data address ) {
        String street = "";
        if( address.data4 != null ) {
            street = address.data4.trim();
        }
        String pobox = "";
        if( address.data5 != null ) {
            pobox = address.data5.trim();
        }
        String region = "";
        if( address.data6 != null ) {
            region = address.data6.trim();
        }
        String city = "";
        if( address.data7 != null ) {
            city = address.data7.trim();
        }
        String postcode = "";
        if( address.data8 != null ) {
            postcode = address.data8.trim();
        }
        String area = "";
        if( address.data9 != null ) {
            area = address.data9.trim();
        }
        String country = "";
        if( address.data10 != null ) {
            country = address.data10.trim();
        }
        // Joins data4 to data10 in column order, so two addresses with the same parts match even
        // if their spacing inside the columns differs.
        return street + pobox + region + city + postcode + area + country;
    }

    public static String getOrganization( Data organization ) {
        String company = "";
        if( organization.data1 != null ) {
            company = organization.data1.trim();
        }
        String title = "";
        if( organization.data4 != null ) {
            title = organization.data4.trim();
        }
        // Only data1 and data4 are used; e.g. " Acme " and "CEO" give "AcmeCEO".
        return company + title;
    }

}
