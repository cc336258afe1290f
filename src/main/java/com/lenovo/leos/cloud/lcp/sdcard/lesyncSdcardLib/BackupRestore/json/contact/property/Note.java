/*
 * Wraps the text of one contact note, kept in JSON under the "note" key and restored as a Note
 * data row.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.contact.property;

import android.content.ContentValues;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Note extends ContactProperty {
    private String note;
    /**
     * The row is tagged with the Note MIME type so that NOTE is read as note text.
     */
    @Override
    public ContentValues getContentValues() {
       ContentValues contentValues = new ContentValues();
        contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
        FileUtils.putNotNullContentValues(contentValues, ContactsContract.CommonDataKinds.Note.NOTE, getNote());
        return contentValues;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * getString throws when "note" is missing, so the method returns false and leaves the previous
     * note unchanged.
     */
    @Override
    public boolean unpack(String noteJson) {
        try {
            JSONObject jsonObject = new JSONObject(noteJson);
            setNote(jsonObject.getString("note"));
            return true;
        } catch (JSONException e) {
            LogUtil.w(e);
        }
        return false;
    }

    /**
     * Uses the same key that unpack reads; with a null note the key is removed and the object is
     * empty.
     */
    @Override
    public JSONObject pack() {
        JSONObject object = new JSONObject();
        try {
            object.put("note",getNote());
        } catch (JSONException e) {
            LogUtil.w(e);
        }
        return object;
    }
}
