/*
 * Writes restored call-log entries to the phone: each parsed entity that is a CallLogEntity is
 * converted to ContentValues and inserted into the system call log. Other entity types are
 * ignored, and the begin and end callbacks do nothing.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.callLog;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntityParseredHandler;

public class RestoreCallLog2PhoneHandler implements IEntityParseredHandler
{

    private Context mContext;

    public RestoreCallLog2PhoneHandler(Context context)
    {
        mContext = context;
    }

    @Override
    public void onEntityParsed(IEntity entity)
    {
        // The instanceof test also rejects null. mContext must be non-null here, because it is
        // used without a check.
        if (entity instanceof CallLogEntity)
        {
            ContentValues values = ((CallLogEntity) entity).getContentValues();
            mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        }
    }

    @Override
    public void onEntityBegin(BackupEntity.EntityType entityType)
    {
    }

    @Override
    public void onEntityEnd(BackupEntity.EntityType entityType)
    {
    }

}
