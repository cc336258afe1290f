/*
 * Holds one phone entry as a number string and a type string. It converts them to and from a JSON
 * object with "number" and "type" keys, and into a Phone data row for the contacts provider.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.contact.property;

import android.content.ContentValues;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Phone extends ContactProperty {
    private String number;
    private String type;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Phone(String number, String type) {
        this.number = number;
        this.type = type;
    }

    public Phone() {

    }

    /**
     * Both keys must be present and hold JSON strings, since get throws for a missing key and the
     * casts expect String. The number is set before the type is read, so a missing type returns
     * false with the new number already stored.
     */
    @Override
    public boolean unpack(String phoneJson) {
        try {
            JSONObject object = new JSONObject(phoneJson);
            setNumber((String) object.get("number"));
            setType((String) object.get("type"));
            return true;
        } catch (JSONException e) {
            LogUtil.w(e);
        }
        return false;
    }

    /**
     * Writes the keys that unpack reads; a null number or type drops that key.
     */
    @Override
    public JSONObject pack() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("number", this.getNumber());
            jsonObject.put("type", this.getType());
        } catch (JSONException e) {
            LogUtil.w(e);
        }
        return jsonObject;
    }

    /**
     * The row is tagged with the Phone MIME type, with number and type as its data columns.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues val = new ContentValues();
        val.put(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        FileUtils.putNotNullContentValues(val, ContactsContract.CommonDataKinds.Phone.NUMBER, getNumber());
        FileUtils.putNotNullContentValues(val, ContactsContract.CommonDataKinds.Phone.TYPE, getType());
        return val;
    }
}
