package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.contact.property;

import android.content.ContentValues;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSite entry of a JSON contact: the keys "url" "type" in the backup, one
 * ContactsContract data row on restore. Absent keys stay unset.
 */
public class WebSite extends ContactProperty {
    private String url;
    private String type;

    @Override
    public boolean unpack(String json) {
        try {
            JSONObject object = new JSONObject(json);
            url = object.optString("url", null);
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
        FileUtils.putNotNullJsonValue(jsonObject, "url", url);
        FileUtils.putNotNullJsonValue(jsonObject, "type", type);
        return jsonObject;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues val = new ContentValues();
        val.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
        FileUtils.putNotNullContentValues(val, ContactsContract.CommonDataKinds.Website.URL, url);
        FileUtils.putNotNullContentValues(val, ContactsContract.CommonDataKinds.Website.TYPE, type);
        return val;
    }
}
