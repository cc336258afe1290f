/*
 * Keeps one shared map from formatted phone numbers to contact display names for multimedia
 * messages, filled from the Android contacts provider. getRawContactListByPhoneNos queries phone
 * data rows matching quoted number lists. For each row, getExtendRawContactInfo reads that raw
 * contact's name row and stores it under the number formatted by SmsUtil.formatPhone.
 * getContactNameByAddress formats an address the same way before reading the map, so keys on both
 * sides must pass through formatPhone. setContactByPhoneNumSet clears the map first, dropping
 * earlier names.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 用于获取彩信的联系人名字
 */
public final class ContactNameFactory {
    /**
     * Taken from ContextUtil when the single instance is built; every provider query below uses
     * its content resolver.
     */
    private Context context = ContextUtil.getContext();

    private ContactNameFactory() {
    }

    /**
     * Empties the name map, then builds two comma-separated SQL lists: each number in single
     * quotes, and each with +86 in front. For {"123","45"} in that iteration order this gives
     * '123','45' and '+86123','+8645'.
     */
    public void setContactByPhoneNumSet(Set<String> phoneset) {
        allContactname.clear();
        StringBuilder phoneNos = new StringBuilder();
        StringBuilder prefixedPhoneNos = new StringBuilder();
        for (String phone : phoneset) {
            phoneNos.append("'");
            phoneNos.append(phone);
            phoneNos.append("'");
            phoneNos.append(",");

            prefixedPhoneNos.append("'");
            prefixedPhoneNos.append("+86");
            prefixedPhoneNos.append(phone);
            prefixedPhoneNos.append("'");
            prefixedPhoneNos.append(",");
        }
        // Removes the trailing comma left by the loop; skipped for an empty set, where both
        // builders stay empty. Example: "'123'," has length 6, so delete(5, 6) leaves "'123'".
        if (phoneNos.length() != 0) {
            int start = phoneNos.length();
            int end = start - 1;
            phoneNos.delete(end, start);

            int start2 = prefixedPhoneNos.length();
            int end2 = start2 - 1;
            prefixedPhoneNos.delete(end2, start2);
        }
    }

    private Map<String, String> allContactname = new HashMap<String, String>();

    /**
     * Returns null when nothing was stored under the formatted address, including after the map
     * was cleared.
     */
    public String getContactNameByAddress(String address) {

        String adres = SmsUtil.formatPhone(address);

        String name = allContactname.get(adres);
        
        return name;
    }

    private static ContactNameFactory factory;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ContactNameFactory getInstance() {
        if (factory == null) {
            factory = new ContactNameFactory();
        }
        return factory;
    }

    public static final Uri CONTENT_URI_RAWCONTACT = ContactsContract.RawContacts.CONTENT_URI;
    public static final Uri CONTENT_URI_RAWCONTACT_DATA = ContactsContract.Data.CONTENT_URI;
    /**
     * Column order matters: index 2 is raw_contact_id and index 3 is data1, both read by position
     * below.
     */
    private static final String[] CONTACT_DATA_FIELDS = { "_id", "mimetype", "raw_contact_id",
            "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9",
            "data10", "data11", "data12", "data13", "data14", "data15", "starred" };

    public List<RawContact> getRawContactListByPhoneNos(StringBuffer phoneNos,
            StringBuffer prefixedPhoneNos) {

        // Only the mimetype is bound as a parameter; the number lists go straight into the SQL
        // text, so callers must pass them already quoted and comma-separated. reverse() reverses
        // phoneNos in place, so the caller's StringBuffer is changed by this call.
        String SELECT_CONDITION = "mimetype = ? and (data1 in ( " + phoneNos.toString() + ")  or data4 in ( "
        + prefixedPhoneNos.toString() + ")  or data4 in ( " + phoneNos.reverse().toString() + ") )";
        String[] SELECT_CONDITION_PARAMS = { "vnd.android.cursor.item/phone_v2" };
        Cursor cursor = context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA,
                CONTACT_DATA_FIELDS, SELECT_CONDITION, SELECT_CONDITION_PARAMS, null);
        ArrayList<RawContact> retList = new ArrayList<RawContact>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Each matching phone row triggers one more query for that raw contact's name, so
                // cost grows with the number of matching rows.
                getExtendRawContactInfo(cursor.getInt(2), cursor.getString(3));
            }
            cursor.close();
        }
        return retList;
    }

    /**
     * Maps the formatted phone to data1 of the raw contact's structured-name row; only the first
     * row is read because the loop breaks after one pass, and nothing is stored when no name row
     * exists.
     */
    private RawContact getExtendRawContactInfo(int rawContactId, String phone) {
        Cursor cursor = context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA,
                CONTACT_DATA_FIELDS, "raw_contact_id = ? and mimetype = ? ",
                new String[] { String.valueOf(rawContactId), "vnd.android.cursor.item/name" },
                null);
        if (cursor != null) {
            while (cursor.moveToFirst()) {
                String name = cursor.getString(3);
                allContactname.put(SmsUtil.formatPhone(phone), name);
                break;
            }
            cursor.close();
        }
        return null;
    }
}
