/*
 * Restore-side interpreter for call-log entries. When a new entity type begins, it deletes every
 * row in the device call log, so the restore replaces the log instead of adding to it. It then
 * turns each BackupEntity's JSON into a CallLogEntity for the caller to handle. The count given to
 * the constructor is reported unchanged.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.callLog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.Iterpreter;

import org.json.JSONObject;

public class CallLogIterpreter extends Iterpreter
{
    /**
     * Set only by the constructor; it is not updated as entities are read.
     */
    private int mCount = 0;
    public CallLogIterpreter(Context context,int count)
    {
        super(context);
        mCount = count;
    }

    @Override
    public int getCount()
    {
        return mCount;
    }

    @Override
    public void onNewEntityTypeBeginIternal(BackupEntity.EntityType entityType)
    {
        // The entityType argument is ignored, so any begin notification clears the whole call log.
        deleteAllCallLog();
    }

    @Override
    public void onNewEntityTypeEndIternal(BackupEntity.EntityType entityType)
    {
    }

    @Override
    protected IEntity implentIterpeter(BackupEntity entity)
    {
        // A null entity, or one without a JSON object, yields null. The unpack result is not
        // checked, so a CallLogEntity is returned whether or not parsing succeeded.
        if( entity != null && entity.getEntityJsonObj() != null )
        {
            JSONObject json = entity.getEntityJsonObj();
            CallLogEntity callLog = new CallLogEntity();
            callLog.unpack(json.toString());
            return callLog;
        }
        return null;
    }

    public static void test(Context context,CallLogEntity callLog)
    {
        ContentValues value = callLog.getContentValues();
        if( value != null )
        {
            ContentResolver reslovr = context.getContentResolver();
            reslovr.insert(CallLog.Calls.CONTENT_URI, value);
        }
    }

    @Override
    public BackupEntity.EntityType getEntityType()
    {
        return BackupEntity.EntityType.CALL_LOG;
    }

    private void deleteAllCallLog()
    {
        // With no context there is no resolver, so nothing is deleted.
        if( mContext == null )
        {
            return ;
        }
        
        try
        {
		    ContentResolver resolver = mContext.getContentResolver();
		    // A null selection matches every row. Exceptions are logged and swallowed, so a
		    // provider error does not stop the restore.
		    resolver.delete(CallLog.Calls.CONTENT_URI, null, null);
        }
        catch (IllegalArgumentException ex)
        {
            LogUtil.w(ex);
        }
        catch (Exception eEx)
        {
            LogUtil.w(eEx);
        }
        
    }

    @Override
    public int getModuleType()
    {
    	// Evaluates to 512, which is 8 shifted left by 6.
    	return 8 << 6;
    }
}
