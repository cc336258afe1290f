package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.contact.property;

import android.content.ContentValues;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Address entry of a JSON contact: the keys "street" "pobox" "city" "region" "postcode" "country" "type" in the backup, one
 * ContactsContract data row on restore. Absent keys stay unset.
 */
public class Address extends ContactProperty {
    private String street;
    private String pobox;
    private String city;
    private String region;
    private String postcode;
    private String country;
    private String type;

    @Override
    public boolean unpack(String json) {
        try {
            JSONObject object = new JSONObject(json);
            street = object.optString("street", null);
            pobox = object.optString("pobox", null);
            city = object.optString("city", null);
            region = object.optString("region", null);
            postcode = object.optString("postcode", null);
            country = object.optString("country", null);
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
        FileUtils.putNotNullJsonValue(jsonObject, "street", street);
        FileUtils.putNotNullJsonValue(jsonObject, "pobox", pobox);
        FileUtils.putNotNullJsonValue(jsonObject, "city", city);
        FileUtils.putNotNullJsonValue(jsonObject, "region", region);
        FileUtils.putNotNullJsonValue(jsonObject, "postcode", postcode);
        FileUtils.putNotNullJsonValue(jsonObject, "country", country);
        FileUtils.putNotNullJsonValue(jsonObject, "type", type);
        return jsonObject;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues val = new ContentValues();
        val.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        FileUtils.putNotNullContentValues(val, ContactsContract.CommonDataKinds.StructuredPostal.STREET, street);
        FileUtils.putNotNullContentValues(val, ContactsContract.CommonDataKinds.StructuredPostal.POBOX, pobox);
        FileUtils.putNotNullContentValues(val, ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
        FileUtils.putNotNullContentValues(val, ContactsContract.CommonDataKinds.StructuredPostal.REGION, region);
        FileUtils.putNotNullContentValues(val, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postcode);
        FileUtils.putNotNullContentValues(val, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
        FileUtils.putNotNullContentValues(val, ContactsContract.CommonDataKinds.StructuredPostal.TYPE, type);
        return val;
    }
}
