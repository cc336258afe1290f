package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.contact.property;

import android.content.ContentValues;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM entry of a JSON contact: the keys "address" "protocol" "type" in the backup, one
 * ContactsContract data row on restore. Absent keys stay unset.
 */
public class IM extends ContactProperty {
    private String address;
    private String protocol;
    private String type;

    @Override
    public boolean unpack(String json) {
        try {
            JSONObject object = new JSONObject(json);
            address = object.optString("address", null);
            protocol = object.optString("protocol", null);
            type = object.optString("type", null);
            return true;
        } catch (JSONException e) {
            LogUtil.w(e);
        }
        return false;
    }

    @Override
    public JSONObject pack() {
        JSONObject jsonObject = new JSONObject();
        FileUtils.putNotNullJsonValue(jsonObject, "address", address);
        FileUtils.putNotNullJsonValue(jsonObject, "protocol", protocol);
        FileUtils.putNotNullJsonValue(jsonObject, "type", type);
        return jsonObject;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues val = new ContentValues();
        val.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
        FileUtils.putNotNullContentValues(val, ContactsContract.CommonDataKinds.Im.DATA, address);
        FileUtils.putNotNullContentValues(val, ContactsContract.CommonDataKinds.Im.PROTOCOL, protocol);
        FileUtils.putNotNullContentValues(val, ContactsContract.CommonDataKinds.Im.TYPE, type);
        return val;
    }
}
