/*
 * Reads account name and type pairs from the Android contacts Settings table through the
 * ContentResolver of the Context given at construction. queryContactSetting returns every settings
 * row whose account name equals the given user. queryDefaultSetting returns the first row whose
 * account name is the default name, either as written or lower-cased. Both map rows through
 * cursorToSetting, which relies on the column order of DFTPROJECTION.
 */
package com.lenovo.leos.cloud.sync.contact.dao.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Settings;
import android.util.Log;

import com.lenovo.leos.cloud.sync.contact.dao.SettingDao;
import com.lenovo.leos.cloud.sync.contact.dao.po.SyncSettings;

import java.util.ArrayList;
import java.util.List;

public class SettingDaoImpl implements SettingDao{
    public static final Uri SETTING_URI = Settings.CONTENT_URI;
    /**
     * Order matters: cursorToSetting reads index 0 as the account name and index 1 as the account
     * type.
     */
    private static final String[] DFTPROJECTION = new String[] {
        Settings.ACCOUNT_NAME,
        Settings.ACCOUNT_TYPE,
      };
    private Context context;

    public SettingDaoImpl(Context context) {
        this.context = context;
    }


    @Override
    public List<SyncSettings> queryContactSetting(String currentUser) {
        List<SyncSettings> settings = new ArrayList<SyncSettings>();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(SETTING_URI, DFTPROJECTION, Settings.ACCOUNT_NAME + " = ?", new String[]{currentUser}, null);
        // A null cursor yields an empty list rather than an exception.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                SyncSettings setting = cursorToSetting(cursor);
                settings.add(setting);
            }
            cursor.close();
        }
        return settings;
    }

    /**
     * Maps the row the cursor is on now, so the caller must already have moved the cursor onto a
     * row.
     */
    private SyncSettings cursorToSetting(Cursor cursor) {
        SyncSettings setting = new SyncSettings();
        setting.accountName = cursor.getString(0);
        setting.accountType = cursor.getString(1);
        Log.d("##############", "account type:"+setting.accountType+",account name:"+setting.accountName);
        return setting;
    }

    @Override
    public SyncSettings queryDefaultSetting() {
        SyncSettings settings = null;
        ContentResolver resolver = context.getContentResolver();
        // Matches the default name both as written and lower-cased, e.g. "Phone" or "phone"; when
        // several rows match, only the first row the provider returns is used.
        Cursor cursor = resolver.query(SETTING_URI, DFTPROJECTION,
                Settings.ACCOUNT_NAME + " = ? or "+Settings.ACCOUNT_NAME + " = ? ", 
                new String[]{SyncSettings.DFT_ACCOUNT_NAME, SyncSettings.DFT_ACCOUNT_NAME.toLowerCase()}, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                settings = cursorToSetting(cursor);
            }
            cursor.close();
        }
        // Null when the cursor is null or no row matches.
        return settings;
    }

}
