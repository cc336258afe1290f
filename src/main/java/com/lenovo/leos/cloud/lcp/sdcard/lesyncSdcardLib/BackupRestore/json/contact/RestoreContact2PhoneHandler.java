/*
 * Writes restored contacts to the phone: each parsed Contact is passed to
 * FileUtils.restoreContact2phone with the stored context. Other entity types are ignored, and the
 * begin and end callbacks do nothing.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.contact;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntityParseredHandler;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.contact.property.Contact;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;

public class RestoreContact2PhoneHandler implements IEntityParseredHandler
{
    Context mContext = null;

    public RestoreContact2PhoneHandler(Context context)
    {
        mContext = context;
    }

    /**
     * Inserts an empty raw-contact row and returns the id that ContentUris.parseId reads from the
     * returned URI, so that id belongs to the raw contact. The insert must return a row URI for
     * the parse to work. This method uses its context argument, not mContext.
     */
    public long generateNewContactId(Context context)
    {
        long contactId = 0;
        ContentValues values = new ContentValues();
        Uri rawContactUri = context.getContentResolver().insert(
                ContactsContract.RawContacts.CONTENT_URI, values);
        contactId = ContentUris.parseId(rawContactUri);
        return contactId;
    }

    @Override
    public void onEntityParsed(IEntity entity)
    {
        // Contacts that ContactIterpreter rejected as duplicates arrive as null and fail this
        // test.
        if (entity instanceof Contact)
        {
            FileUtils.restoreContact2phone((Contact) entity, mContext);
        }
    }

    @Override
    public void onEntityBegin(BackupEntity.EntityType entityType) {
    }

    @Override
    public void onEntityEnd(BackupEntity.EntityType entityType) {
        
    }

}
