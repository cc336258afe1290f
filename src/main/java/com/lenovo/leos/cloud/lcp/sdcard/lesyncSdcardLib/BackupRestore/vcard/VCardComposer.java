package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the phone's raw contacts into vCard text, one entry per raw contact: init() selects the
 * raw contacts, createOneEntry() builds the vCard of the current one from its data rows and moves
 * on, terminate() releases the cursor.
 */
public class VCardComposer {
    private static final String LOG_TAG = "VCardComposer";

    private final ContentResolver mContentResolver;
    private final int mVCardType;
    private Cursor mCursor;
    private int mIdColumn = -1;
    private boolean mInitDone;

    public VCardComposer(Context context, int vcardType, boolean careHandlerErrors) {
        mContentResolver = context.getContentResolver();
        mVCardType = vcardType;
    }

    /**
     * Selects the raw contacts (not deleted ones unless the selection says otherwise).
     */
    public boolean init(String selection, String[] selectionArgs) {
        String where = selection;
        if (where == null || where.trim().length() == 0) {
            where = RawContacts.DELETED + "=0";
        } else if (!where.contains(RawContacts.DELETED)) {
            where = "(" + where + ") AND " + RawContacts.DELETED + "=0";
        }
        return init(RawContacts.CONTENT_URI, where, selectionArgs, null);
    }

    /**
     * Fails when already initialised, when the query fails, when it finds nothing, or when the
     * rows carry no _id. On success the cursor stands on the first row.
     */
    public boolean init(Uri contentUri, String selection, String[] selectionArgs, String sortOrder) {
        if (mInitDone) {
            LogUtil.e(LOG_TAG, "init() is already called");
            return false;
        }
        Uri uri = contentUri != null ? contentUri : RawContacts.CONTENT_URI;
        try {
            mCursor = mContentResolver.query(uri, new String[] {BaseColumns._ID}, selection,
                    selectionArgs, sortOrder);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "query " + uri + " failed: " + e.getMessage());
            mCursor = null;
        }
        if (mCursor == null) {
            return false;
        }
        if (mCursor.getCount() == 0 || !mCursor.moveToFirst()) {
            closeCursor();
            return false;
        }
        mIdColumn = mCursor.getColumnIndex(BaseColumns._ID);
        if (mIdColumn < 0) {
            closeCursor();
            return false;
        }
        mInitDone = true;
        return true;
    }

    /**
     * The vCard of the current raw contact, then the cursor moves to the next one. Returns null
     * when there is no current row or its data cannot be read (the cursor still moves on).
     */
    public String createOneEntry() {
        if (mCursor == null || mCursor.isClosed() || mCursor.isAfterLast()) {
            return null;
        }
        long rawContactId = mCursor.getLong(mIdColumn);
        mCursor.moveToNext();
        Map<String, List<ContentValues>> rows = loadDataRows(rawContactId);
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        return buildVCard(rows);
    }

    public String buildVCard(Map<String, List<ContentValues>> contentValuesListMap) {
        if (contentValuesListMap == null) {
            return "";
        }
        VCardBuilder builder = new VCardBuilder(mVCardType, null, null);
        builder.appendNameProperties(contentValuesListMap.get(StructuredName.CONTENT_ITEM_TYPE))
                .appendNickNames(contentValuesListMap.get(Nickname.CONTENT_ITEM_TYPE))
                .appendPhones(contentValuesListMap.get(Phone.CONTENT_ITEM_TYPE), null)
                .appendEmails(contentValuesListMap.get(Email.CONTENT_ITEM_TYPE))
                .appendPostals(contentValuesListMap.get(StructuredPostal.CONTENT_ITEM_TYPE))
                .appendOrganizations(contentValuesListMap.get(Organization.CONTENT_ITEM_TYPE))
                .appendWebsites(contentValuesListMap.get(Website.CONTENT_ITEM_TYPE));
        if ((mVCardType & 0x800000) == 0) {
            builder.appendPhotos(contentValuesListMap.get(Photo.CONTENT_ITEM_TYPE));
        }
        builder.appendNotes(contentValuesListMap.get(Note.CONTENT_ITEM_TYPE))
                .appendEvents(contentValuesListMap.get(Event.CONTENT_ITEM_TYPE))
                .appendIms(contentValuesListMap.get(Im.CONTENT_ITEM_TYPE))
                .appendSipAddresses(contentValuesListMap.get(SipAddress.CONTENT_ITEM_TYPE))
                .appendRelation(contentValuesListMap.get(Relation.CONTENT_ITEM_TYPE));
        return builder.toString();
    }

    private Map<String, List<ContentValues>> loadDataRows(long rawContactId) {
        Map<String, List<ContentValues>> map = new HashMap<String, List<ContentValues>>();
        Cursor data = null;
        try {
            data = mContentResolver.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?",
                    new String[] {String.valueOf(rawContactId)}, null);
            if (data == null) {
                return null;
            }
            while (data.moveToNext()) {
                ContentValues values = new ContentValues();
                for (int i = 0; i < data.getColumnCount(); i++) {
                    String column = data.getColumnName(i);
                    switch (data.getType(i)) {
                        case Cursor.FIELD_TYPE_BLOB:
                            values.put(column, data.getBlob(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            break;
                        default:
                            values.put(column, data.getString(i));
                            break;
                    }
                }
                String mimeType = values.getAsString(Data.MIMETYPE);
                if (mimeType == null) {
                    continue;
                }
                List<ContentValues> list = map.get(mimeType);
                if (list == null) {
                    list = new ArrayList<ContentValues>();
                    map.put(mimeType, list);
                }
                list.add(values);
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "read data of raw contact " + rawContactId + " failed: " + e.getMessage());
            return null;
        } finally {
            if (data != null) {
                data.close();
            }
        }
        return map;
    }

    public void terminate() {
        closeCursor();
    }

    private void closeCursor() {
        if (mCursor != null) {
            try {
                mCursor.close();
            } catch (SQLiteException e) {
                LogUtil.e(LOG_TAG, "SQLiteException on Cursor#close(): " + e.getMessage());
            }
            mCursor = null;
        }
    }

    /**
     * Zero when init failed or terminate() closed the cursor.
     */
    public int getCount() {
        if (mCursor == null || mCursor.isClosed()) {
            return 0;
        }
        return mCursor.getCount();
    }

    public boolean isAfterLast() {
        if (mCursor == null || mCursor.isClosed()) {
            return true;
        }
        return mCursor.isAfterLast();
    }
}
