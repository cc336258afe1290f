/*
 * Represents one email entry as an address string and a type string. It converts them to and from
 * a JSON object with "address" and "type" keys, and into an Email data row for the contacts
 * provider.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.contact.property;

import android.content.ContentValues;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Email extends ContactProperty {
    private String address;
    private String type;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Email(String address, String type) {
        this.address = address;
        this.type = type;
    }

    public Email() {

    }

    /**
     * Both keys are required: getString throws when one is missing, and the method then returns
     * false. The address is set before the type is read, so a missing type still leaves the new
     * address stored.
     */
    @Override
    public boolean unpack(String emailJson) {
        try {
            JSONObject object = new JSONObject(emailJson);
            setAddress(object.getString("address"));
            setType(object.getString("type"));
            return true;
        } catch (JSONException e) {
            LogUtil.w(e);
        }
        return false;
    }

    @Override
    public JSONObject pack() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("address", getAddress());
            jsonObject.put("type", getType());
        } catch (JSONException e) {
            LogUtil.w(e);
        }
        return jsonObject;
    }

    /**
     * The row is tagged with the Email MIME type so that the provider reads TYPE and ADDRESS as
     * email columns; type is passed as the stored string.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues val = new ContentValues();
        val.put(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        FileUtils.putNotNullContentValues(val,
                ContactsContract.CommonDataKinds.Email.TYPE, getType());
        FileUtils.putNotNullContentValues(val,
                ContactsContract.CommonDataKinds.Email.ADDRESS, getAddress());
        return val;
    }
}
