/*
 * Holds a company name and a job title, read from and written to a JSON object with "org" and
 * "title" keys, and turned into an Organization data row. Unlike the other properties here, unpack
 * accepts an object that carries only one of the two keys.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.contact.property;

import android.content.ContentValues;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Organization extends ContactProperty {
    /**
     * Both fields start as empty strings rather than null, so a key missing from the JSON leaves
     * "" in place.
     */
    private String organization = "";
    private String title = "";

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Organization(String organization, String title) {
        this.organization = organization;
        this.title = title;
    }

    public Organization() {

    }

    /**
     * Returns false for malformed JSON. Otherwise it tries each key on its own and returns true if
     * at least one was read: for {"org":"X"} the company becomes "X", the title stays "" and the
     * result is true.
     */
    @Override
    public boolean unpack(String organizationJson) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(organizationJson);
        } catch (JSONException e) {
            LogUtil.w(e);
        }
        if (jsonObject == null) {
            return false;
        }
        boolean getSuccess = false;
        getSuccess = getProperty(jsonObject, "org") ? true : getSuccess;
        getSuccess = getProperty(jsonObject, "title") ? true : getSuccess;
        return getSuccess;
    }

    /**
     * Any name other than "title" sets the company. The value must be a JSON string because of the
     * cast, and a missing key is logged and reported as false.
     */
    private boolean getProperty(JSONObject jsonObject, String propertyName) {
        try {
            if ("title".equals(propertyName)) {
                setTitle((String) jsonObject.get(propertyName));
            } else {
                setOrganization((String) jsonObject.get(propertyName));
            }
            return true;
        } catch (JSONException e) {
            LogUtil.w(e);
        }
        return false;
    }

    @Override
    public JSONObject pack() {
        JSONObject jsonObject = new JSONObject();

        FileUtils.putNotNullJsonValue(jsonObject, "org", this.getOrganization());
        FileUtils.putNotNullJsonValue(jsonObject, "title", this.getTitle());
        return jsonObject;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        FileUtils.putNotNullContentValues(contentValues, ContactsContract.CommonDataKinds.Organization.COMPANY, getOrganization());
        FileUtils.putNotNullContentValues(contentValues, ContactsContract.CommonDataKinds.Organization.TITLE, getTitle());
        return contentValues;
    }
}
