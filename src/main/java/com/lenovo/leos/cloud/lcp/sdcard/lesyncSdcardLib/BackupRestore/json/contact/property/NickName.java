/*
 * Wraps a single nickname string, kept in JSON under "nickname" and restored as a Nickname data
 * row.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.contact.property;

import android.content.ContentValues;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NickName extends ContactProperty{
    private String nickName;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * The row is tagged with the Nickname MIME type, and the name is its only data column.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
        FileUtils.putNotNullContentValues(contentValues, ContactsContract.CommonDataKinds.Nickname.NAME, getNickName());
        return contentValues;
    }

    /**
     * Returns false when the string is not JSON or lacks a "nickname" key; in that case Contact
     * keeps its previous nickname.
     */
    @Override
    public boolean unpack(String nickNameJson) {
        try {
            JSONObject jsonObject = new JSONObject(nickNameJson);
            setNickName(jsonObject.getString("nickname"));
            return true;
        } catch (JSONException e) {
            LogUtil.w(e);
        }
        return false;
    }

    /**
     * Writes the same key that unpack reads, so Contact's nested nickname object round-trips; a
     * null nickname yields an empty object.
     */
    @Override
    public JSONObject pack() {
        JSONObject object = new JSONObject();
        try {
            object.put("nickname",getNickName());
        } catch (JSONException e) {
            LogUtil.w(e);
        }
        return object;
    }
}
