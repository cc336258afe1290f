/*
 * Applies batches of content-provider operations to the contacts authority, and saves and reads
 * the last server version seen by sync in settings.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;

public final class ContactDButil {

    private ContactDButil() {

    }

    /**
     * A batch size offered to callers. commitOperations applies whatever list it is given in one
     * call.
     */
    public static final int DB_COMMIT_SIZE = 50;

    public static ContentProviderResult[] commitOperations(List<ContentProviderOperation> operations)
            throws ClientDbException {
        // Uses the application context held by ContextUtil.
        return commitOperations(ContextUtil.getContext(), operations);
    }

    public static ContentProviderResult[] commitOperations(Context context,
            List<ContentProviderOperation> operations) throws ClientDbException {
        ContentProviderResult[] results = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // applyBatch takes an ArrayList, so the operations are copied into one. The copy is
            // what gets applied.
            List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(operations);
            results = contentResolver.applyBatch(ContactsContract.AUTHORITY, (ArrayList<ContentProviderOperation>)ops);

        } catch (Exception e) {
            LogUtil.e(e);
            V5TraceEx.INSTANCE.traceDebug("commitOperations",e.toString());
            // Any failure is logged, traced and rethrown wrapped in ClientDbException, so callers
            // see a single exception type.
            throw new ClientDbException(e);
        } finally {
            // The caller's list is emptied whether or not the batch succeeded, so it can be
            // refilled for the next batch. Failed operations are not kept.
            operations.clear();

        }
        return results;
    }

    public static void writeLastServerVersion(Context context,long version){
        SettingTools.saveLong("CONTACT_LAST_SYNC_SERVER_VERSION2", version);
    }

    public static long readLastServerVersion(){
        // Returns 0 when no version has been saved yet.
        return SettingTools.readLong("CONTACT_LAST_SYNC_SERVER_VERSION2",0L);
    }
}
