/*
 * Implements GroupDao on the Android contacts provider's Groups table through the Context's
 * ContentResolver. Queries run through getGroupCursor, and cursorToGroup turns each row into a
 * Group. A Group's sourceid is never read from the provider's column: it is fetched from
 * PrivateContactData, keyed by the group id and currentUser. Builder methods only create
 * ContentProviderOperation objects and leave applying them to the caller. deleteGroups and
 * createGroup instead write to the provider at once. Delete operations carry
 * CALLER_IS_SYNCADAPTER=true, so the provider removes the rows instead of only marking them
 * deleted.
 */
package com.lenovo.leos.cloud.sync.contact.dao.impl;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;

import com.lenovo.leos.cloud.sync.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.sync.contact.dao.GroupDao;
import com.lenovo.leos.cloud.sync.contact.dao.po.Group;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class GroupDaoImpl implements GroupDao {

    public static final Uri CONTENT_URI_GROUP = Groups.CONTENT_URI;
    private Context context;
    /**
     * cursorToGroup reads these columns by index, so columns 0 to 3 must stay in this order.
     * SOURCE_ID is queried but not read back.
     */
    private static final String[] GROUP_FIELDS = new String[] {
        Groups._ID, Groups.TITLE, Groups.DIRTY, Groups.DELETED, Groups.SOURCE_ID };
    /**
     * The key under which PrivateContactData stores and looks up the group sids, so each user
     * keeps a separate mapping.
     */
    private String currentUser;

    public GroupDaoImpl(Context context, String currentUser) {
        super();
        this.context = context;
        this.currentUser = currentUser;
    }
    
    @Override
    public void traverseVisiableGroup(GroupVisitor visitor) {
        // Groups the provider has flagged deleted are left out; traverseAllGroup passes no filter
        // and includes them.
        Cursor dataCursor = getGroupCursor(context, "deleted =0 ", null);
        traverseGroups(visitor, dataCursor);
    }

    /**
     * When the query returns a null cursor, the visitor is never called. The finally block closes
     * the cursor even if the visitor throws.
     */
    private void traverseGroups(GroupVisitor visitor, Cursor dataCursor) {
        if (dataCursor != null) {
            try {
                doTraverseGroup(context, dataCursor, visitor);
            } finally {
                dataCursor.close();
            }
        }
    }

    @Override
    public void traverseAllGroup(GroupVisitor visitor) {
        Cursor dataCursor = getGroupCursor(context, null, null);
        traverseGroups(visitor, dataCursor);
    }


    /**
     * Rows with a null _id are skipped without advancing cur, yet total still counts them. For
     * example, with 5 rows and one null _id, the visitor sees current 0, 1, 2 and 3, each time
     * with total 5.
     */
    private void doTraverseGroup(Context context, Cursor groupCursor, GroupVisitor visitor) {
        int total = groupCursor.getCount();
        int cur = 0;
        while (groupCursor.moveToNext()) {
            if (!groupCursor.isNull(0)) {
                Group group = cursorToGroup(groupCursor);
                if (!visitor.onVisit(group, cur++, total)) {
                    break;
                }
            }
        }
    }

    /**
     * Each mapped row costs one extra PrivateContactData lookup to fill sourceid. The value in the
     * provider's SOURCE_ID column is ignored.
     */
    private Group cursorToGroup(Cursor groupCursor) {
        Group group = new Group();
        group._id = groupCursor.getInt(0);
        group.title = groupCursor.getString(1);
        group.dirty = groupCursor.getInt(2);
        group.deleted = groupCursor.getInt(3);
        group.sourceid = PrivateContactData.getGroupSid(context, group._id, currentUser);
        return group;
    }
    
    private Cursor getGroupCursor(Context context, String where, String[] selectionArgs) {
        ContentResolver contentResolver = context.getContentResolver();
        
        return contentResolver.query(CONTENT_URI_GROUP, GROUP_FIELDS, where,
                selectionArgs, null);
    }
    
    /**
     * The new group is marked visible. Its sourceid also goes into the provider's SOURCE_ID
     * column, separately from the PrivateContactData store.
     */
    @Override
    public ContentProviderOperation newCreateOpertion(Group group) {
        ContentProviderOperation contentProviderOperation = 
                ContentProviderOperation
                        .newInsert(CONTENT_URI_GROUP)
                        .withValue(Groups.TITLE, group.title)
                        .withValue(Groups.SOURCE_ID, group.sourceid)
                        .withValue(Groups.GROUP_VISIBLE, 1)
                        .build();
        return contentProviderOperation;
    }

    /**
     * The id is concatenated into the selection. Because the URI carries the sync-adapter flag,
     * the provider deletes the row rather than setting its deleted flag.
     */
    @Override
    public ContentProviderOperation newDeleteOpertion(int _id) {
        Uri deleteUri = CONTENT_URI_GROUP.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                        "true").build();
        ContentProviderOperation contentOperation = ContentProviderOperation
                .newDelete(deleteUri).withSelection(Groups._ID + "=" + _id, null).build();

        return contentOperation;
    }
    
    /**
     * Writes title, sourceid and dirty for the row matching group._id; the deleted flag is not
     * touched here.
     */
    @Override
    public ContentProviderOperation newUpdateOpertion(Group group) {
        ContentProviderOperation contentProviderOperation = 
                ContentProviderOperation
                        .newUpdate(CONTENT_URI_GROUP)
                        .withSelection(Groups._ID + "=" + group._id, null)
                        .withValue(Groups.TITLE, group.title)
                        .withValue(Groups.SOURCE_ID, group.sourceid)
                        .withValue(Groups.DIRTY, group.dirty)
                        .build();
        return contentProviderOperation;
    }

    /**
     * A null or empty field list falls back to the full update above. Otherwise only the named
     * columns are written; for example, passing Groups.TITLE alone updates just the title where
     * _id equals group._id. DELETED can be set only through this path. Any other name throws a
     * RuntimeException before an operation is built.
     */
    @Override
    public ContentProviderOperation newUpdateOpertion(Group group, String... fields) {
        ContentProviderOperation contentProviderOperation;
        if (fields == null || fields.length == 0) {
            contentProviderOperation = newUpdateOpertion(group);
        } else {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newUpdate(CONTENT_URI_GROUP);
            builder.withSelection(Groups._ID + "=" + group._id, null);
            for (String f : fields) {
                if (Groups.TITLE.equals(f)) {
                    builder.withValue(Groups.TITLE, group.title);
                } else if (Groups.SOURCE_ID.equals(f)) {
                    builder.withValue(Groups.SOURCE_ID, group.sourceid);
                } else if (Groups.DIRTY.equals(f)) {
                    builder.withValue(Groups.DIRTY, group.dirty);
                } else if (Groups.DELETED.equals(f)) {
                    builder.withValue(Groups.DELETED, group.deleted);
                } else {
                    throw new RuntimeException("attribute " + f + " not allowed to update");
                }
            }
            contentProviderOperation = builder.build();
        }
        return contentProviderOperation;
    }

    /**
     * @param groupsIds  clientId,列表以逗号分隔
     */
    @Override
    public List<Group> queryGroupsByClientIds(String groupsIds) {
        List<Group> returnList = new ArrayList<Group>();
        Cursor cursor = getGroupCursor(context, Groups._ID + " in ( " + groupsIds + " )", null);
        try {
            while(cursor != null && cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    Group group = cursorToGroup(cursor);
                    returnList.add(group);
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return returnList;
    }
    
    @Override
    public List<Group> queryDeletedGroups() {
        List<Group> returnList = new ArrayList<Group>();
        // Any nonzero deleted flag matches here, while newClearDeletedGroups selects only rows
        // whose flag equals 1.
        Cursor cursor = getGroupCursor(context, Groups.DELETED + "<>0", null);
        try {
            while(cursor != null && cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    Group group = cursorToGroup(cursor);
                    returnList.add(group);
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return returnList;
    }

    @Override
    public Group loadGroup(String id) throws InvalidParameterException {
        Group group = null;
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(CONTENT_URI_GROUP, GROUP_FIELDS, Groups._ID+" = ? ", new String[]{id}, null);
        if(c != null) {
            if(c.moveToNext()) {
                group = cursorToGroup(c);
            }
            c.close();
        }
        return group;
    }

    @Override
    public void deleteGroups(int... ids) {
        Uri deleteUri = CONTENT_URI_GROUP.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                        "true").build();
        for (int id : ids) {
            context.getContentResolver().delete(
                    deleteUri,
                    Groups._ID + " = " + id, null);
        }
    }

    @Override
    public Group queryGroup(int clientid) {
        Cursor cursor = null;
        Group ret = null;
        try {
            cursor = getGroupCursor(context, Groups._ID + "=" + clientid, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    ret = cursorToGroup(cursor);
                }
            }
            return ret;
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public ContentProviderOperation newDeleteOpertion(String sourceid) {
        Uri deleteUri = CONTENT_URI_GROUP.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                        "true").build();
        ContentProviderOperation contentOperation = ContentProviderOperation
                .newDelete(deleteUri).withSelection(Groups.SOURCE_ID + "= ? ", new String[]{sourceid}).build();
        
        return contentOperation;
    }

    @Override
    public ContentProviderOperation newClearDeletedGroups() {
        Uri deleteUri = CONTENT_URI_GROUP.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                        "true").build();
        ContentProviderOperation contentOperation = ContentProviderOperation
                .newDelete(deleteUri).withSelection(Groups.DELETED + "= 1", null).build();
        
        return contentOperation;
    }

    /**
     * create a group
     */
    @Override
    public Uri createGroup(Group group) {
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, group.title);
        Uri uri = context.getContentResolver().insert(CONTENT_URI_GROUP, values);
        return uri;
    }

    /**
     * The three sid methods below delegate to PrivateContactData, always scoped to currentUser.
     */
    @Override
    public String queryGroupSid(int gid) {
        return PrivateContactData.getGroupSid(context, gid, currentUser);
    }

    @Override
    public void deleteGroupsSid(int gid) {
        PrivateContactData.delGroupSid(context, gid, currentUser);
    }

    @Override
    public void updateGroupsSid(int gid, String sid) {
        PrivateContactData.setGroupSid(context, gid, sid, currentUser);
    }

}
