/*
 * Reads and writes the Android contacts provider's raw_contacts and data tables for contact sync.
 * Reads turn cursor rows into RawContact and Data objects and pass them one by one to visitor
 * callbacks; a visitor that returns false stops most traversals. When ContactRuntimeCacheHolder
 * reports a valid cache, several reads serve its in-memory raw contacts and data instead of
 * querying. Writes are not run here: builder methods return ContentProviderOperation objects or
 * append them to a caller's list, for the caller to apply as one batch in list order. The sid of
 * each row is not taken from the provider's sourceid column but from PrivateContactData, keyed by
 * raw contact id and currentUser.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.traverser.PackageDataTraverser;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.traverser.SingleDataTraverser;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.traverser.Traverser;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactRuntimeCacheHolder;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every public read and write goes through the provider URIs below, using the context captured at
 * construction. Subclasses can change the selection text through the protected construct... and
 * wrapClearWhere methods.
 */
public class RawContactDaoImpl implements RawContactDao {
    /**
     * Written to the sync1 column of every raw contact that buildCreateContactOpertions inserts,
     * which tags rows created by this class.
     */
    private static final String LESYNC_MARK = "ES";
    private static final String TAG = "RawConatactDaoImpl";
    public static final Uri CONTENT_URI_RAWCONTACT = ContactsContract.RawContacts.CONTENT_URI;
    public static final Uri CONTENT_URI_RAWCONTACT_DATA = ContactsContract.Data.CONTENT_URI;
    public static final Uri CONTENT_URI_CATEGORY = ContactsContract.Groups.CONTENT_URI;
    /**
     * Projection for data-table queries. cursorToContactData reads columns by position (0 is _id,
     * 17 is data15 as a blob, 20 is sort_key), so reordering, inserting or removing an entry
     * shifts every later read. starred, account_type and sort_key are per-contact columns that the
     * platform's Data view exposes next to each data row.
     */
    protected final String[] contactDataFields = { "_id", "mimetype", "raw_contact_id", "data1", "data2",
            "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data11", "data12", "data13",
            "data14", "data15", "starred", "account_type", "sort_key" };
    /**
     * Projection for raw_contacts queries, read by position in cursorToContact. Index 3 (sourceid)
     * is fetched but never read, because the sid comes from PrivateContactData instead.
     */
    protected final String[] rawContactFields = { "_id", "starred", "deleted", "sourceid", "sync2", "sync3", "sync4",
            "dirty", "account_type", "account_name", "version", "contact_id" };
    /**
     * Taken once when the object is built; every query and every ContentResolver call in this
     * class uses it, apart from the private overloads that receive a Context argument.
     */
    private Context context = ContextUtil.getContext();
    /**
     * Scopes the sid lookups and updates in PrivateContactData, and is passed to the traversers
     * built in this class, so each instance works for one user.
     */
    private String currentUser;
    
    /**
     * Binds the instance to the user name that LSFUtil reports when it is constructed; a later
     * change of user is not picked up by an existing instance.
     */
    public RawContactDaoImpl() {
    	this(LSFUtil.getUserName());
    }
    /**
     * Lets a caller choose the user whose sid mapping is read and written.
     */
    public RawContactDaoImpl(String currentUser) {
		this.currentUser = currentUser;
	}

    /**
     * Maps the current row of a cursor built with contactDataFields into a Data object. cid
     * receives the data row's own _id, not a contact id. Any exception is printed and the partly
     * filled item is still returned, so a caller can receive a Data with only its leading fields
     * set.
     */
    public Data cursorToContactData(Cursor cursor) {
        Data item = new Data();
        try {
            item.cid = cursor.getInt(0);
            item.mimetype = cursor.getString(1);
            item.rawContactId = cursor.getInt(2);
            item.data1 = cursor.getString(3);
            item.data2 = cursor.getString(4);
            item.data3 = cursor.getString(5);
            item.data4 = cursor.getString(6);
            item.data5 = cursor.getString(7);
            item.data6 = cursor.getString(8);
            item.data7 = cursor.getString(9);
            item.data8 = cursor.getString(10);
            item.data9 = cursor.getString(11);
            item.data10 = cursor.getString(12);
            item.data11 = cursor.getString(13);
            item.data12 = cursor.getString(14);
            item.data13 = cursor.getString(15);
            item.data14 = cursor.getString(16);
            // data15 is read as bytes because photo rows keep the image there; every other data
            // column is read as a string.
            item.data15 = cursor.getBlob(17);
            item.stared = cursor.getInt(18);
            if (!cursor.isNull(19)) {
                item.accountType = cursor.getString(19);
            }
            if (!cursor.isNull(20)) {
                item.sortKey = cursor.getString(20);
            }
            // The sid is looked up from PrivateContactData by raw_contact_id and currentUser, so
            // each data row of one raw contact carries that contact's sid.
            item.sid = PrivateContactData.getContactSid(item.rawContactId,currentUser);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Returns true for null, and skips any permission other than contact read and write. Because
     * of the && short-circuit, once one check fails the later probes do not run. For example, with
     * READ and WRITE and a failing read probe, canWrite is never called and no marker row is
     * inserted.
     */
    @Override
    public boolean permissionCheck(String... permissions) {
        if (permissions != null) {
            boolean ret = true;
            for(String permission: permissions) {
                if ("android.permission.READ_CONTACTS".equals(permission)) {
                    ret = ret && canRead();
                } else if ("android.permission.WRITE_CONTACTS".equals(permission)) {
                    ret = ret && canWrite();
                } else {
                    continue;
                }
            }
            return ret;
        }
        return true;
    }

    /**
     * Treats read access as available when a full query of the data table returns a cursor. A
     * thrown exception, such as a SecurityException, leads to false.
     */
    private boolean canRead() {
        boolean bRet = true;
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            
            // Null projection and selection fetch every column of every data row just to test
            // access; the cursor is closed in finally whatever happens.
            cursor = cr.query(CONTENT_URI_RAWCONTACT_DATA, null, null, null, null);
            if(cursor == null || cursor.getCount() < 0) {
                bRet = false;
            } else {
                bRet = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
            bRet = false;
        } finally {
            if(null != cursor) {
                cursor.close();
            }
        }
        
        return bRet;
    }

    // Probes write access by inserting and then removing a marker data row.
    private boolean canWrite() {
        // insertData returns -1 both when the insert throws and when the provider returns no URI,
        // so either case means no write access.
        long rowID = insertData();
        if (rowID < 0) {
            LogUtil.d(TAG, "canWrite false");
            return false;
        } else {
            LogUtil.d(TAG, "canWrite true");
            deleteData();
            return true;
        }
    }
    /**
     * Removes every marker row that insertData creates; the three selection values must stay in
     * step with the values inserted there. Returns false only if the delete throws, while a delete
     * of zero rows still counts as success.
     */
    private boolean deleteData() {
        ContentResolver cr = context.getContentResolver();
        try {
            String selection = "mimetype = ? and raw_contact_id = ? and data1 = ?";
            // raw_contact_id -1 matches no real raw contact, so this selection reaches only marker
            // rows.
            String[] selectionArgs = new String[] { "permission_check", "-1", "default" };
            int rows = cr.delete(CONTENT_URI_RAWCONTACT_DATA, selection, selectionArgs);
            LogUtil.d(TAG, "delete rows " + rows);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    /**
     * Inserts a marker data row and returns the new row id parsed from the returned URI, or -1
     * when the insert throws or returns null.
     */
    private long insertData() {
        ContentResolver cr = context.getContentResolver();
        Uri newUri = null;
        try {
            ContentValues values = new ContentValues();
            values.put("mimetype", "permission_check");
            // The row is written with raw_contact_id -1 so it belongs to no real raw contact;
            // deleteData and isExist find it by the same values.
            values.put("raw_contact_id", Integer.valueOf(-1));
            values.put("data1", "default");
            newUri = cr.insert(CONTENT_URI_RAWCONTACT_DATA, values);
            if (newUri != null) {
                return ContentUris.parseId(newUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * Counts marker rows that are still present; -1 means a null cursor or a failed query, and 0
     * means none remain.
     */
    private int isExist() {
        ContentResolver cr = context.getContentResolver();
        
        Cursor cursor = null;
        int count = -1;
        try {
            String selection = "mimetype = ? and raw_contact_id = ? and data1 = ?";
            String[] selectionArgs = new String[] { "permission_check", "-1", "default" };
            cursor = cr.query(CONTENT_URI_RAWCONTACT_DATA, null, selection, selectionArgs, null);
            if(cursor == null)
                return -1;
            count = cursor.getCount();
        } catch(Exception e) {
            e.printStackTrace();
            count = -1;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        
        return count;
    }

    /**
     * Runs the contact traversal over raw_contacts filtered by the caller's selection and
     * arguments, with no sort order.
     */
    public void traverseContact(ContactVisitor visitor, String where, String[] selectionArgs) {
        traverseContact(context, visitor, where, selectionArgs, null);
    }

    /**
     * batchContactIds is pasted into the IN list as it is, so it must be a comma-separated list of
     * raw contact ids such as "3,8,15".
     */
    @Override
    public void traverseContact(ContactVisitor visitor, String batchContactIds) {
        traverseContact(context, visitor, "_id in ( " + batchContactIds + " )", null, null);
    }

    /**
     * Owns the cursor from start to end: a null cursor ends the call without visiting anything,
     * and the finally block closes the cursor even when the visitor throws.
     */
    private void traverseContact(Context context, ContactVisitor visitor, String where, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = getContactCursor(context, where, selectionArgs, sortOrder);
        if (cursor == null)
            return;
        try {
            doTraverseContact(context, cursor, visitor);
        } finally {
            cursor.close();
        }
    }

    /**
     * A null selection matches every raw contact, including rows with deleted set, which then
     * reach the visitor with an empty data list.
     */
    public void traverseAllContact(ContactVisitor visitor) {
        traverseContact(visitor, null, (String[]) null);
    }

    /**
     * The sort order is passed to the raw_contacts query, so it must name raw_contacts columns.
     */
    public void traverseAllVisibleContact(ContactVisitor visitor, String sorder_order) {
        traverseContact(context, visitor, "deleted=0", (String[]) null,sorder_order);
    }

    /**
     * batchContactIds is spliced into "_id in ( ... )" on the data table, so these ids are matched
     * against the data rows' own _id values rather than raw contact ids.
     */
    public void traverseContactData(DataVisitor visitor, String batchContactIds) {
        traverseContactData(visitor, "_id in ( " + batchContactIds + " )", null,null);
    }
    
    /**
     * Walks raw contacts and loads each one's data rows with a separate query, one query per raw
     * contact. total is the cursor's row count, including rows skipped for a null _id, while index
     * counts only the rows passed on, so the last index can be lower than total - 1.
     */
    private void doTraverseContact(Context context, Cursor cursor, ContactVisitor visitor) {
        int index = 0;
        final int total = cursor.getCount();
        while (cursor.moveToNext()) {
            // A row whose _id is null cannot be mapped or used to look up data rows, so it is
            // skipped without a visit.
            if (cursor.isNull(0)) {
                continue;
            }
            RawContact contact = cursorToContact(cursor);
            List<Data> items = Collections.emptyList();
            // Data rows are queried only for raw contacts not marked deleted; deleted ones are
            // visited with the immutable empty list, so visitors must not add to it.
            if (contact.deleted == 0) {
                items = queryContactFields(context, contact.cid);
            }
            // index is post-incremented, so the first visited contact gets 0; a false return ends
            // the walk, and the caller's finally closes the cursor.
            if (!visitor.onVisit(contact, items, index++, total))
                return;
        }
    }

    /**
     * Like traverseContact but without loading data rows, so each raw contact costs no extra
     * query.
     */
    public void traverseRawContacts(RawContactVisitor visitor, String where, String[] selectionArgs) {
        Cursor cursor = getContactCursor(context, where, selectionArgs, null);
        if (cursor == null)
            return;
        try {
            doTraverseRawContact(cursor, visitor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Unlike doTraverseContact, rows are not checked for a null _id here; every cursor row reaches
     * the visitor until it returns false.
     */
    private void doTraverseRawContact(Cursor cursor, RawContactVisitor visitor) {
        int index = 0;
        final int total = cursor.getCount();
        while (cursor.moveToNext()) {
            RawContact contact = cursorToContact(cursor);
            if (!visitor.onVisit(contact, index++, total))
                return;
        }
    }

    /**
     * The contactId parameter is used as a raw_contact_id filter. Rows with a null _id are
     * dropped, a null cursor gives the immutable empty list, and otherwise the returned list is a
     * new ArrayList.
     */
    private List<Data> queryContactFields(Context context, int contactId) {
        Cursor cursor = getContactDataCursor(context, contactId);
        if (cursor == null)
            return Collections.emptyList();
        List<Data> ret = new ArrayList<Data>();
        try {
            while (cursor.moveToNext()) {
                if (cursor.isNull(0)) {
                    continue;
                }
                ret.add(cursorToContactData(cursor));
            }
        } finally {
            cursor.close();
        }
        return ret;
    }

    /**
     * Reads the row by the column positions of rawContactFields. cid is the raw contact's _id and
     * contactId is the aggregate contact_id.
     */
    private RawContact cursorToContact(Cursor cursor) {
        RawContact item = new RawContact();
        item.cid = cursor.getInt(0);
        item.starred = cursor.getInt(1);
        item.deleted = cursor.getInt(2);
        // Column 3 holds the provider's sourceid, but the value used is the sid stored in
        // PrivateContactData for this raw id and user.
        item.sourceid = PrivateContactData.getContactSid(item.cid,currentUser);
        item.sync2 = cursor.getString(4);
        item.sync3 = cursor.getString(5);
        item.sync4 = cursor.getString(6);
        item.dirty = cursor.getInt(7);
        item.accountType = cursor.getString(8);
        item.accountName = cursor.getString(9);
        item.version = cursor.getInt(10);
        item.contactId = cursor.getInt(11);
        return item;
    }

    /**
     * Protected so a subclass can change how raw contacts are queried; the projection is always
     * rawContactFields, which cursorToContact depends on.
     */
    protected Cursor getContactCursor(Context context, String where, String[] selectionArgs, String sortOrder) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(CONTENT_URI_RAWCONTACT, rawContactFields, where, selectionArgs, sortOrder);
        return cursor;
    }

    /**
     * Selects every data row that belongs to one raw contact, binding the id as an argument.
     */
    private Cursor getContactDataCursor(Context context, int contactId) {
        ContentResolver cr = context.getContentResolver();
        String sql = ContactsContract.Data.RAW_CONTACT_ID + "=?";
        String[] args = new String[] { String.valueOf(contactId) };
        Cursor cursor = cr.query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, sql, args, null);
        return cursor;
    }

    /**
     * Selects a single data row by its own _id, so at most one row comes back.
     */
    private Cursor getContactDataCursorById(Context context, int cid) {
        ContentResolver cr = context.getContentResolver();
        String sql = ContactsContract.Data._ID + "=?";
        String[] args = new String[] { String.valueOf(cid) };
        Cursor cursor = cr.query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, sql, args, null);
        return cursor;
    }

    /**
     * Any query made here must keep the contactDataFields projection, because every reader of the
     * cursor uses cursorToContactData.
     */
    protected Cursor getAllContactDataCursor(String where, String[] selectionArgs, String sortOrder) {
        ContentResolver cr = context.getContentResolver();
        return cr.query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, where, selectionArgs, sortOrder);
    }

    /**
     * On the cached path the sort order is ignored, raw contacts with no dataFields are skipped,
     * and every visit reports index 1 of total 1, so visitors cannot count progress from those
     * numbers. Without a valid cache, all data rows are read in pages from the provider.
     */
    public void traverseAllContactData(DataVisitor visitor, String sorder_order) {
        if (ContactRuntimeCacheHolder.getInstance().isCacheValid()) {
            Map<Integer, RawContact> maps = ContactRuntimeCacheHolder.getInstance().getVisilableRawcontacts();
            // The map values are copied into a list first, so the loop runs over a snapshot of the
            // cache.
            List<RawContact> raw_contacts = new ArrayList<RawContact>(maps.values());
            for (RawContact raw_contact : raw_contacts) {
                if (raw_contact.dataFields != null) {
                    boolean ret = true;
                    // a refusing visitor ends the whole traversal
                    for (Data data : raw_contact.dataFields) {
                        ret = visitor.onVisit(data,1,1);   
                        if (!ret) {
                            return;
                        }
                    }
                }   
            }
        } else {
            traverseContactData(visitor, null,null,sorder_order);
        }
    }

    /**
     * SingleDataTraverser receives currentUser and the visitor and is run over each page of data
     * rows in turn.
     */
    public void traverseContactData(DataVisitor visitor, String where, String[] selectionArgs,
            String sort_order) {
        // A new traverser is built for each call, so no state carries over between traversals.
        Traverser traverser = new SingleDataTraverser(currentUser,visitor);
        pageTraverseContactData(traverser, where, selectionArgs, sort_order);
    }
    
    // Splits the data rows into pages of about 1000 by raw_contact_id modulo.
    private void pageTraverseContactData(Traverser traverser,String where, String[] selectionArgs,
            String sort_order){
        Cursor cursor = null;
        try {
            // The first query only counts rows, so it runs without a sort order; any exception or
            // a null cursor ends the traversal before any visit.
            cursor = getAllContactDataCursor(where, selectionArgs, null);
            if(cursor == null)
                return;
        } catch(Exception e){
            return;
        }
        
        // The cursor is closed right after counting; each page opens its own cursor below, so only
        // one is open at a time.
        final int total = cursor.getCount();
        cursor.close();
        
        final int reserved = 1000;
        // pages grows with the row count: total 2500 gives 2500 / 1000 + 1 = 3 pages, and total 0
        // still gives one page. Pages are cut by raw_contact_id, so their sizes vary and all rows
        // of one raw contact fall on the same page.
        final int pages = total / reserved + 1;
        int index = 0;
        for (int page = 0; page < pages; page++) {
            // The caller's clause is wrapped in parentheses so that an OR inside it cannot bind
            // with the page test. For example, with where "a or b" and 3 pages, page 1 becomes "(a
            // or b) and raw_contact_id % 3 = 1".
            String sql = TextUtils.isEmpty(where) ? ContactsContract.Data.RAW_CONTACT_ID + " % " + pages + " = "
                    + page : "(" + where + ") and " + ContactsContract.Data.RAW_CONTACT_ID + " % " + pages + " = "
                    + page;
            // A null cursor for any page ends the whole traversal, and the pages after it are not
            // visited.
            cursor = getAllContactDataCursor(sql, selectionArgs, sort_order);
            if (cursor == null)
                return;
            try {
                // The traverser gets the overall total and the running index and returns the index
                // to carry into the next page, so numbering continues across pages.
                index = traverser.traverseData(total, index, cursor);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * A non-empty batchContactIds limits the data rows to those raw contacts and must be a
     * comma-separated id list; null or empty reads every data row. Rows come sorted by
     * raw_contact_id within each page, so the rows of one raw contact are next to each other.
     */
    @Override
    public void fastTraverseVisibleContact(ContactVisitor visitor, String batchContactIds) {
        String sql = null;
        if (!TextUtils.isEmpty(batchContactIds)) {
            // Filtering by raw_contact_id means every data row of the listed raw contacts is read,
            // whatever their mimetype.
            sql = ContactsContract.Data.RAW_CONTACT_ID + " in ( " + batchContactIds + " )";
        }
        Traverser traverser =  new PackageDataTraverser(currentUser,visitor);
        // PackageDataTraverser receives currentUser and the visitor and is run over the pages in
        // raw_contact_id order.
        pageTraverseContactData(traverser, sql, null, ContactsContract.Data.RAW_CONTACT_ID);
    }

    /**
     * With a valid cache, each cached raw contact is passed with its cached dataFields, which may
     * be null, and always reports index 1 of total 1. Otherwise the call falls back to the paged
     * provider scan over all data rows.
     */
    @Override
    public void fastTraverseVisibleContact(ContactVisitor visitor) {
        if (ContactRuntimeCacheHolder.getInstance().isCacheValid()) {
            Map<Integer, RawContact> maps = ContactRuntimeCacheHolder.getInstance().getVisilableRawcontacts();
            List<RawContact> raw_contacts = new ArrayList<RawContact>(maps.values());
            for (RawContact raw_contact : raw_contacts) {
                // The visitor gets raw_contact.dataFields exactly as cached, so it must accept a
                // null list.
                boolean ret = visitor.onVisit(raw_contact, raw_contact.dataFields,1,1);  
                if (!ret) {
                    break;
                }
            }
        } else {
            fastTraverseVisibleContact(visitor, null);
        }
    }

    /**
     * The sync adapter flag makes the provider delete matching raw contacts outright, instead of
     * just setting deleted for a later sync.
     */
    @Override
    public ContentProviderOperation newDeleteOpertion(String where, String[] selectionArgs) {
        // This URI form is shared by every hard-delete builder in this class;
        // newLogicalDeleteOpertion is the one that omits it.
        Uri deleteUri = CONTENT_URI_RAWCONTACT.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(deleteUri);
        builder.withSelection(where, selectionArgs);
        return builder.build();
    }

    /**
     * inIds is pasted into "_id in ( ... )" unchanged, so it must be a comma-separated list of raw
     * contact ids.
     */
    @Override
    public ContentProviderOperation newRawDeleteInOpertion(String inIds) {
        Uri deleteUri = CONTENT_URI_RAWCONTACT.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(deleteUri);
        String where = "_id in ( " + inIds + " )";
        builder.withSelection(where, null);
        return builder.build();
    }

    /**
     * Deletes every raw contact whose id is not listed. A null or empty list turns into "1 = 1",
     * which matches every raw contact, and the result then passes through the wrapClearWhere hook
     * like clearRawContacts does.
     */
    @Override
    public ContentProviderOperation newRawDeleteNotInOpertion(String notinIds) {
        Uri deleteUri = CONTENT_URI_RAWCONTACT.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(deleteUri);
        // For example, notinIds "4,9" gives "_id not in ( 4,9 )", while "" gives "1 = 1".
        String where = (notinIds == null || notinIds.length() <= 0) ? "1 = 1" : ("_id not in ( " + notinIds + " )");
        where = wrapClearWhere(where);
        builder.withSelection(where, null);
        return builder.build();
    }

    /**
     * A hard delete of the single raw contact with this id, through the sync adapter URI.
     */
    @Override
    public ContentProviderOperation newDeleteOpertion(int cid) {
        Uri deleteUri = CONTENT_URI_RAWCONTACT.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(deleteUri);
        builder.withSelection(ContactsContract.RawContacts._ID + " = ? ", new String[] { "" + cid });
        return builder.build();
    }

    /**
     * Without the sync adapter flag the provider marks the raw contact deleted rather than
     * removing it at once, so the row stays visible to the deleted<>0 traversals.
     */
    @Override
    public ContentProviderOperation newLogicalDeleteOpertion(int cid) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT);
        builder.withSelection(ContactsContract.RawContacts._ID + " = ? ", new String[] { "" + cid });
        return builder.build();
    }

    /**
     * Writes back only sourceid, dirty and deleted from the given object, matching the row on
     * raw_contact.cid.
     */
    @Override
    public ContentProviderOperation newUpdateOpertion(RawContact raw_contact) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CONTENT_URI_RAWCONTACT);
        builder.withSelection(ContactsContract.RawContacts._ID + " = ? ", new String[] { "" + raw_contact.cid }).withValue("sourceid", raw_contact.sourceid).withValue("dirty", raw_contact.dirty)
                .withValue("deleted", raw_contact.deleted);
        return builder.build();
    }

    /**
     * With no field names this falls back to the three-column update. Otherwise only the named
     * columns from the object are written, and aggregation_mode is always set to disabled on the
     * row.
     */
    @Override
    public ContentProviderOperation newUpdateOpertion(RawContact raw_contact, String... fields) {
        if (fields == null || fields.length == 0) {
            return newUpdateOpertion(raw_contact);
        }
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CONTENT_URI_RAWCONTACT);
        // Aggregation is disabled on every field-limited update, even when the only field named is
        // sync4.
        builder.withSelection(ContactsContract.RawContacts._ID + " = ? ", new String[] { "" + raw_contact.cid }).withValue("aggregation_mode",
                ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
        // A name that appears twice just sets the same value again.
        for (String field : fields) {
            if ("sourceid".equals(field)) {
                builder.withValue("sourceid", raw_contact.sourceid);
            } else if ("dirty".equals(field)) {
                builder.withValue("dirty", raw_contact.dirty);
            } else if ("deleted".equals(field)) {
                builder.withValue("deleted", raw_contact.deleted);
            } else if ("starred".equals(field)) {
                builder.withValue("starred", raw_contact.starred);
            } else if ("sync4".equals(field)) {
                builder.withValue("sync4", raw_contact.sync4);
            } else {
                // An unsupported name throws before build, so no operation is returned for that
                // call and no later names are applied.
                throw new IllegalArgumentException("attribute " + field + " not allowed to update");
            }
        }
        return builder.build();
    }

    /**
     * Stores the raw contact's sid in PrivateContactData only; the provider's sourceid column is
     * not touched here.
     */
    public void updateContactGSid(RawContact raw_contact) {
        PrivateContactData.setContactSid(raw_contact.cid, raw_contact.sourceid,currentUser);
    }

    /**
     * Returns the first matching raw contact, or null when none matches or the query returns no
     * cursor. The id is concatenated into the selection text rather than bound as an argument.
     */
    public RawContact queryRawContact(int cid) {
        Cursor cursor = null;
        try {
            // cid is a Java int, so the concatenated selection is always a plain number, for
            // example "_id=42".
            cursor = getContactCursor(context, ContactsContract.RawContacts._ID + "=" + cid, null, null);
            RawContact raw_contact = null;
            if (cursor != null && cursor.moveToNext()) {
                raw_contact = cursorToContact(cursor);
            }
            return raw_contact;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Looks up the raw contact id stored for this sid and the current user.
     */
    public int queryContactCId(String sid) {
        return PrivateContactData.getContactCid(sid,currentUser);
    }

    /**
     * Looks up the sid stored for a raw contact id and the current user, the same lookup
     * cursorToContact uses.
     */
    public String queryContactSId(int cid) {
        return PrivateContactData.getContactSid(cid,currentUser);
    }

    /**
     * cid is the data row's own _id; returns null when no row matches.
     */
    public Data queryContactData(int cid) {
        Cursor cursor = null;
        try {
            cursor = getContactDataCursorById(context, cid);
            Data data = null;
            if (cursor != null && cursor.moveToNext()) {
                data = cursorToContactData(cursor);
            }
            return data;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Reports how many columns the data table exposes, by querying it with every column. 0 means
     * the query returned no cursor or threw.
     */
    @Override
    public int getContactDataColumn() {
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            
            // The full query is only used for getColumnCount; the cursor is closed in finally.
            cursor = cr.query(CONTENT_URI_RAWCONTACT_DATA, null, null, null, null);
            if(cursor != null){
                return cursor.getColumnCount();
            }
        } catch(Exception e) {
            LogUtil.w(e);
        } finally {
            if(null != cursor) {
                cursor.close();
            }
        }
        
        return 0;
    }

    /**
     * Visits raw contacts whose deleted flag is set; doTraverseContact hands each one an empty
     * data list.
     */
    @Override
    public void traverseAllInvisibleContact(ContactVisitor visitor) {
        traverseContact(context, visitor, "deleted<>0", (String[]) null, null);
    }

    /**
     * Same as the three-argument form with no visitor.
     */
    @Override
    public void buildCreateContactOpertions(List<ContentProviderOperation> batchList, Contact contact) {
        buildCreateContactOpertions(batchList, contact, null);
    }

    /**
     * Appends one raw-contact insert followed by one data insert per field. The data inserts find
     * the new raw contact through a back reference, so the list must be applied as a batch with
     * its order kept.
     */
    @Override
    public void buildCreateContactOpertions(List<ContentProviderOperation> batchList, Contact contact,
            DataVisitor visitor) {
        // The raw-contact insert is appended at this index, so the data inserts can point to its
        // result. For example, a list already holding 4 operations puts the raw insert at index 4,
        // and each data insert takes raw_contact_id from result 4.
        final int backReference = batchList.size();
        // The account choice depends on this app's own package name: one package gets a fixed
        // local account, every other package uses the configured or system default below.
        boolean desireScloudLocal = "com.syteza.cloudservice".equals(context.getPackageName());
        {
            ContentProviderOperation.Builder builder = null;
            if (desireScloudLocal) {
                // this package always writes to the local "Phone" account
                builder = ContentProviderOperation.newInsert(CONTENT_URI_RAWCONTACT).withValue("aggregation_mode",
                                ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
                        .withValue("starred", contact.starred)
                        .withValue("sync1", LESYNC_MARK)
                        .withValue("account_name", "Phone")
                        .withValue("account_type", "Local Phone Account")
                        .withValue("dirty", 0);
            } else {
                // Name and type come from SyncSwitcherManager settings, with its default constants
                // when unset.
                String default_account_name = SyncSwitcherManager.readString(
                        "LOCAL_ACCOUNT_NAME_KEY", SyncSwitcherManager.LOCAL_ACCOUNT_NAME_DEFAULT);
                String default_account_type = SyncSwitcherManager.readString(
                        "LOCAL_ACCOUNT_TYPE_KEY", SyncSwitcherManager.LOCAL_ACCOUNT_TYPE_DEFAULT);
                // from Android R on, prefer the system's local account when it is defined
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    String localAccountName = ContactsContract.RawContacts.getLocalAccountName(context);
                    String localAccountType = ContactsContract.RawContacts.getLocalAccountType(context);
                    // A null local account from the system keeps the configured value.
                    default_account_name = (localAccountName == null) ? default_account_name : localAccountName;
                    default_account_type = (localAccountType == null) ? default_account_type : localAccountType;
                }
                // Empty account strings are written as null rather than as empty text, and dirty
                // is 0 so the new row is not flagged as changed.
                builder = ContentProviderOperation.newInsert(CONTENT_URI_RAWCONTACT).withValue("aggregation_mode",
                                ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
                        .withValue("starred", contact.starred)
                        .withValue("sync1", LESYNC_MARK)
                        .withValue("account_name",
                                TextUtils.isEmpty(default_account_name) ? null : default_account_name)
                        .withValue("account_type",
                                TextUtils.isEmpty(default_account_type) ? null : default_account_type)
                        .withValue("dirty", 0);
            }

            if (builder != null) {
                ContentProviderOperation rawContactOper = builder.build();
                if (rawContactOper != null) {
                    batchList.add(rawContactOper);
                }
            }
        }

        // The field index i and the list size are what the visitor receives, including positions
        // that are skipped.
        List<Field> fields = contact.fields;
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            try {
                // Null fields are skipped here, so the catch below only ever sees non-null fields.
                if (field == null) {
                    continue;
                }
                Data data = field.toData();
                // The visitor sees each Data before its operation is built; a visitor that throws
                // makes that field fail and be skipped.
                if (visitor != null) {
                    visitor.onVisit(data,i,fields.size());
                }
                // Each field fails on its own: an exception in toData or in building the operation
                // skips just that field, logs it when it has a value, and moves on.
                newCreateDataOperation(batchList, backReference, data);
            } catch (Exception exp) {
                // Only fields that have a value are logged; a failed field without one is skipped
                // silently.
                if(field.value != null) {
                    LogUtil.w(TAG,"Field Create Failed[mimetype:"+field.mimetype+";flag:"+field.flag+";value:"+field.value.toString()+"]");
                }
            }
        }
    }

    /**
     * Builds the data insert for a raw contact created earlier in the same batch: raw_contact_id
     * comes from the result at backReference instead of a literal id.
     */
    private void newCreateDataOperation(List<ContentProviderOperation> batchList, final int backReference, Data item) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CONTENT_URI_RAWCONTACT_DATA);
        if (item.mimetype != null) {
            builder.withValue("mimetype", item.mimetype);
        }
        // The result at backReference must be the raw-contact insert, or the data row would point
        // at whatever row that other operation produced.
        builder.withValueBackReference("raw_contact_id", backReference);
        buildFieldDataParamsValue(item, builder);
        ContentProviderOperation oper = builder.build();
        if (oper != null) {
            batchList.add(oper);
        }
    }

    /**
     * Deletes every data row of the raw contact except photo rows, so the photo survives a rewrite
     * of the other fields.
     */
    @Override
    public void buildDeleteTextFieldsOpertions(List<ContentProviderOperation> batchList, int cid) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT_DATA);
        // The id is bound as text through string concatenation.
        builder.withSelection("raw_contact_id = ? and mimetype <> ?", new String[] { "" + cid, "vnd.android.cursor.item/photo" });
        ContentProviderOperation rawContactOper = builder.build();
        if (rawContactOper != null) {
            batchList.add(rawContactOper);
        }
    }

    /**
     * Deletes every data row except photo and group membership rows, so both the photo and the
     * group links survive.
     */
    @Override
    public void buildDeleteNotGroupPortraitFieldsOpertions(List<ContentProviderOperation> batchList, int cid) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT_DATA);
        builder.withSelection("raw_contact_id = ? and mimetype <> ? and mimetype <> ? ",
                new String[] { "" + cid, "vnd.android.cursor.item/photo", "vnd.android.cursor.item/group_membership" });
        ContentProviderOperation rawContactOper = builder.build();
        if (rawContactOper != null) {
            batchList.add(rawContactOper);
        }
    }

    /**
     * Removes one group membership row; data1 of a membership row holds the group id, and
     * contactId here is the raw contact id.
     */
    @Override
    public void buildDeleteGroupFieldsOpertions(List<ContentProviderOperation> batchList, String contactId, String groupId){
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT_DATA);
        builder.withSelection("raw_contact_id = ? and mimetype = ? and data1 = ?", new String[] { contactId, "vnd.android.cursor.item/group_membership", groupId });
        ContentProviderOperation rawContactOper = builder.build();
        if (rawContactOper != null) {
            batchList.add(rawContactOper);
        }
    }

    /**
     * Deletes every data row of the raw contact, including photo and group membership.
     */
    @Override
    public void buildDeleteAllFieldsOpertions(List<ContentProviderOperation> batchList, int cid) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT_DATA);
        builder.withSelection("raw_contact_id = ? ", new String[] { "" + cid });
        ContentProviderOperation rawContactOper = builder.build();
        if (rawContactOper != null) {
            batchList.add(rawContactOper);
        }
    }

    /**
     * Same as the three-argument form with no visitor.
     */
    @Override
    public void buildCreateFieldsOpertions(List<ContentProviderOperation> batchList, Contact contact) {
        buildCreateFieldsOpertions(batchList, contact, null);
    }

    /**
     * Adds data inserts to a raw contact that already exists, using its known id directly, so no
     * back reference is needed.
     */
    @Override
    public void buildCreateFieldsOpertions(List<ContentProviderOperation> batchList, Contact contact,
            DataVisitor visitor) {
        List<Field> fields = contact.fields;
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            try {
                // A null field throws here inside the try and is skipped by the catch, unlike the
                // create path, which checks for null first.
                Data data = field.toData();
                if (visitor != null) {
                    visitor.onVisit(data,i,fields.size());
                }
                // contact.cid is used as the raw contact id for every field.
                newCreateDataOperation(batchList, data, contact.cid);
            } catch(Exception exp) {
                // The null check is needed here because a null field reaches this catch.
                if(field != null && field.value != null) {
                    LogUtil.w(TAG,"Field Create Failed[mimetype:"+field.mimetype+";flag:"+field.flag+";value:"+field.value.toString()+"]");
                }
            }
        }
    }

    /**
     * Sets rawContactId on the caller's item before building the insert, so the caller's Data
     * object is changed.
     */
    @Override
    public void newCreateDataOperation(List<ContentProviderOperation> batchList, Data item, int cid) {
        // The id is fixed before build, so the insert does not depend on other operations in the
        // batch.
        item.rawContactId = cid;
        batchList.add(newCreateFieldDataOperation(item));
    }

    /**
     * Deletes one data row by its own _id.
     */
    @Override
    public ContentProviderOperation newDeleteFieldDataOpertion(int dataid) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT_DATA);
        builder.withSelection("_id = ? ", new String[] { "" + dataid });
        return builder.build();
    }

    /**
     * batchDataIds is pasted into the IN list unchanged and must be a comma-separated list of data
     * row ids.
     */
    @Override
    public ContentProviderOperation newDeleteFieldsDataOpertion(String batchDataIds) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT_DATA);
        builder.withSelection("_id in ( " + batchDataIds + " )", null);
        return builder.build();
    }

    /**
     * Matches by item.cid, which holds the data row's _id when the item came from
     * cursorToContactData.
     */
    @Override
    public ContentProviderOperation newUpdateFieldDataOperation(Data item) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CONTENT_URI_RAWCONTACT_DATA);
        // Only one data row can match, because the selection is on its own _id.
        builder.withSelection("_id = ? ", new String[] { "" + item.cid });
        // Only non-null columns are written, so a null field in item leaves the stored value
        // unchanged; this update cannot clear a column to null.
        buildFieldDataParamsValue(item, builder);
        return builder.build();
    }

    /**
     * Builds a standalone data insert with a literal raw_contact_id taken from item.rawContactId.
     */
    @Override
    public ContentProviderOperation newCreateFieldDataOperation(Data item) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CONTENT_URI_RAWCONTACT_DATA);
        if (item.mimetype != null) {
            builder.withValue("mimetype", item.mimetype);
        }
        // Unlike mimetype, raw_contact_id is set whatever its value, so the item must already
        // carry the right raw contact id.
        builder.withValue("raw_contact_id", item.rawContactId);
        buildFieldDataParamsValue(item, builder);
        return builder.build();
    }

    /**
     * Copies data1 to data15 into the builder, skipping nulls, so both inserts and updates leave
     * unset columns alone.
     */
    private void buildFieldDataParamsValue(Data item, ContentProviderOperation.Builder builder) {
        if (item.data1 != null) {
            builder.withValue("data1", item.data1);
        }
        if (item.data2 != null) {
            builder.withValue("data2", item.data2);
        }
        if (item.data3 != null) {
            builder.withValue("data3", item.data3);
        }
        if (item.data4 != null) {
            builder.withValue("data4", item.data4);
        }
        if (item.data5 != null) {
            builder.withValue("data5", item.data5);
        }
        if (item.data6 != null) {
            builder.withValue("data6", item.data6);
        }
        if (item.data7 != null) {
            builder.withValue("data7", item.data7);
        }
        if (item.data8 != null) {
            builder.withValue("data8", item.data8);
        }
        if (item.data9 != null) {
            builder.withValue("data9", item.data9);
        }
        if (item.data10 != null) {
            builder.withValue("data10", item.data10);
        }
        if (item.data11 != null) {
            builder.withValue("data11", item.data11);
        }
        if (item.data12 != null) {
            builder.withValue("data12", item.data12);
        }
        if (item.data13 != null) {
            builder.withValue("data13", item.data13);
        }
        if (item.data14 != null) {
            builder.withValue("data14", item.data14);
        }
        // data15 is passed as bytes, matching how cursorToContactData reads it.
        if (item.data15 != null) {
            builder.withValue("data15", item.data15);
        }
    }

    /**
     * Finds the first phone row whose data1 equals phoneNo exactly, then builds a RawContact from
     * that raw contact's name row. Returns null when no phone row matches or that raw contact has
     * no name row.
     */
    @Override
    public RawContact getRawContactByPhoneNo(String phoneNo) {
        RawContact rawContact = null;
        Cursor cursor = getRawContactCursorByPhoneNo(phoneNo);
        if (cursor != null) {
            // Only the first matching phone row is used; other raw contacts with the same number
            // are ignored.
            if (cursor.moveToFirst()) {
                Data data = cursorToContactData(cursor);
                // Only rawContactId is taken from the phone row; the name comes from a second
                // query.
                rawContact = getExtendRawContactInfo(data.rawContactId, phoneNo);
            }
            cursor.close();
        }
        return rawContact;
    }

    /**
     * The selection comes from a protected hook, and its two placeholders must take the phone
     * mimetype and then the number, in that order.
     */
    private Cursor getRawContactCursorByPhoneNo(String phoneNo) {
        ContentResolver cr = context.getContentResolver();
        String sql = constructGetRawContactCursorByPhoneNoWhere();
        String[] args = new String[] { "vnd.android.cursor.item/phone_v2", phoneNo };
        Cursor cursor = cr.query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, sql, args, null);
        return cursor;
    }

    /**
     * Reads the first structured-name row of the raw contact and fills cid, phoneNo and
     * displayName from its data1. Returns null when there is no name row.
     */
    private RawContact getExtendRawContactInfo(int rawContactId, String phoneNo) {
        RawContact contact = null;
        Cursor nameCursor = null;
        ContentResolver cr = context.getContentResolver();
        nameCursor = cr.query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, "raw_contact_id = ? and mimetype = ? ",
                new String[] { String.valueOf(rawContactId), "vnd.android.cursor.item/name" }, null);
        if (nameCursor != null) {
            if (nameCursor.moveToFirst()) {
                Data nameData = cursorToContactData(nameCursor);
                contact = new RawContact();
                contact.cid = rawContactId;
                contact.phoneNo = phoneNo;
                contact.displayName = nameData.data1;
            }
            nameCursor.close();
        }
        return contact;
    }

    /**
     * Same lookup as the private overload, but leaves phoneNo unset.
     */
    @Override
    public RawContact getExtendRawContactInfo(int rawContactId) {
        RawContact contact = null;
        Cursor nameCursor = null;
        ContentResolver cr = context.getContentResolver();
        nameCursor = cr.query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, "raw_contact_id = ? and mimetype = ? ",
                new String[] { String.valueOf(rawContactId), "vnd.android.cursor.item/name" }, null);
        if (nameCursor != null) {
            if (nameCursor.moveToFirst()) {
                Data nameData = cursorToContactData(nameCursor);
                contact = new RawContact();
                contact.cid = rawContactId;
                contact.displayName = nameData.data1;
            }
            nameCursor.close();
        }
        return contact;
    }

    /**
     * Groups raw contacts by account and counts them, returning one "name&type*count" string per
     * account; for example, three rows with name Phone and type Local give "Phone&Local*3". Order
     * follows the HashMap, so it is unspecified.
     */
    public List<String> queryAllAccount() {
        ContentResolver cr = context.getContentResolver();
        String[] allStructColumns = { "account_name", "account_type" };
        Cursor cursor = cr.query(CONTENT_URI_RAWCONTACT, allStructColumns, null, null, null);
        List<String> accountNames = new ArrayList<String>();
        if (cursor != null) {
            Map<String, Integer> resultMap = new HashMap<String, Integer>();
            while (cursor.moveToNext()) {
                // A null account name or type is concatenated as the text "null", so accounts
                // without a name are grouped under that key.
                String key = cursor.getString(0) +"&"+cursor.getString(1);
                Integer value = resultMap.get(key);
                if(value == null){
                    resultMap.put(key, 1);
                }else{
                    resultMap.put(key, value+1);
                }
            }
            cursor.close();
            // Counts are read back by key after the cursor is closed; the map owns all the data by
            // then.
            Iterator<String> iterator = resultMap.keySet().iterator();
            while(iterator.hasNext()){
                String key = iterator.next();
                accountNames.add(key+"*"+resultMap.get(key));
            }
        }
        return accountNames;
    }

    /**
     * Returns one RawContact per matching phone row, so a raw contact with two matching numbers
     * appears twice. Raw contacts without a name row are dropped, and a null cursor gives an empty
     * list.
     */
    public List<RawContact> getRawContactListByPhoneNos(String phoneNos) {
        List<RawContact> contacts = new ArrayList<RawContact>();
        ContentResolver cr = context.getContentResolver();
        // The only bound argument is the phone mimetype; the numbers themselves are spliced into
        // the selection by the hook below.
        Cursor cursor = cr.query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields,
                constructGetRawContactListByPhoneNosWhere(phoneNos), new String[] { "vnd.android.cursor.item/phone_v2" }, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Data phoneData = cursorToContactData(cursor);
                // Runs one extra name query for each phone row, and passes the number as stored in
                // data1.
                RawContact contact = getExtendRawContactInfo(phoneData.rawContactId, phoneData.data1);
                if (contact != null) {
                    contacts.add(contact);
                }
            }
            cursor.close();
        }
        return contacts;
    }

    /**
     * phoneNos is inserted into the IN list unchanged, so the caller supplies that list's SQL
     * text.
     */
    protected String constructGetRawContactListByPhoneNosWhere(String phoneNos) {
        return "mimetype = ? and data1 in ( " + phoneNos + ") ";
    }

    /**
     * Maps each phone number, reduced to digits by formatPhone, to the raw contact id as a string.
     * When two rows give the same digits, the later row overwrites the earlier one.
     */
    public Map<String, String> loadAllPhoneNo2DisplayNameMap() {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields,
                constructLoadAllPhoneNo2DisplayNameMapWhere(), new String[] { "vnd.android.cursor.item/phone_v2" }, null);
        Map<String, String> result = new HashMap<String, String>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Data item = cursorToContactData(cursor);
                // The value stored is the raw contact id, not a display name.
                result.put(formatPhone(item.data1), "" + item.rawContactId);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * For example, "+86 10-1234" loses the "+86" to become " 10-1234", then every non-digit is
     * removed, giving "101234". Null or empty input comes back unchanged.
     */
    private String formatPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return phone;
        }
        // Only this one prefix is stripped, and only when it comes first.
        if (phone.startsWith("+86")) {
            phone = phone.substring(3);
        }
        // 只存在数字
        return phone.replaceAll("[^\\d]", "");
    }

    /**
     * Returns the cached count when the cache is valid; otherwise it counts raw contacts matching
     * the hook's selection, by default those not marked deleted. -1 means a null cursor or a
     * failed query.
     */
    public int queryLocalContactNumber() {
        // The cached count is returned as it is, without querying the provider.
        if (ContactRuntimeCacheHolder.getInstance().isCacheValid()) {
            return ContactRuntimeCacheHolder.getInstance().getContactNumber();
        }
        
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            String[] projection = new String[] { "_id" };
            String where = constructQueryRawContactNumberWhere();
            cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, projection, where, null, null);
            // A null cursor is reported as -1, the same value as a thrown error.
            if(cursor == null)
                return -1;
            return cursor.getCount();
        } catch(Exception e) {
            LogUtil.e(e);
        } finally {
            if(null != cursor) {
                cursor.close();
            }
        }
        
        return -1;
    }

    /**
     * Counts raw contacts with the caller's own selection and no cache, returning -1 when the
     * query fails or gives no cursor.
     */
    public int queryLocalContactNumber(String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            String[] projection = new String[] { "_id" };
            cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);
            if(cursor == null)
                return -1;
            return cursor.getCount();
        } catch(Exception e) {
            LogUtil.e(e);
        } finally {
            DBUtil.close(cursor);
        }
        
        return -1;
    }

    // Deletes raw contacts in pages of about 100, pausing between pages.
    public int clearRawContacts() {
        int totalNum = 0;
        Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        // This count covers only non-deleted rows, or comes from the cache. A failure gives -1,
        // and -1 / 100 + 1 is one page, whose test "_id % 1 = 0" matches every row.
        totalNum = queryLocalContactNumber();
        final int reserved = 100;
        // With 250 rows, pages is 3 and each page deletes the rows whose _id % 3 equals that page,
        // so the page sizes depend on how the ids are spread.
        final int pages = totalNum / reserved + 1;
        for (int page = 0; page < pages; page++) {
            try {
                // Every raw contact, marked deleted or not, falls into exactly one page, because
                // each _id has one remainder.
                String where = "_id % " + pages + " = " + page;
                where = wrapClearWhere(where);
                // The sync adapter URI makes these deletes permanent rather than just marking the
                // rows deleted.
                context.getContentResolver().delete(uri, where, null);
                try {
                    // An interrupt during the pause is printed and the loop goes on to the next
                    // page.
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            } catch(Exception e) {
                // A failed delete stops the loop, so the pages after it are not deleted.
                LogUtil.e(e);
                break;
            }
        }
        // Returns the count taken before deleting, not the number of rows removed, and it can be
        // -1.
        return totalNum;
    }

    /**
     * With a valid cache, visits a snapshot of the cached group membership rows, each reported as
     * index 1 of total 1. Otherwise it reads membership rows from the provider in pages.
     */
    public void traverseContactGroupData(DataVisitor visitor) {
        if (ContactRuntimeCacheHolder.getInstance().isCacheValid()) {
            List<Data> maps = new ArrayList<Data>(ContactRuntimeCacheHolder.getInstance().getContactGroupDatas());
            for (Data data: maps) {
                boolean ret = visitor.onVisit(data,1,1);   
                if (!ret) {
                    break;
                }
            }
        } else {
            // Membership rows with a null data1 have no group id and are left out.
            traverseContactData(visitor, "mimetype = ? and data1 is not null ",
                    new String[]{"vnd.android.cursor.item/group_membership"},null);
        }
    }

    /**
     * With a valid cache, visits a snapshot of the cached photo rows. Otherwise it reads from the
     * provider only the photo rows that have image bytes in data15.
     */
    public void traverseContactPhotoData(DataVisitor visitor) {
        if (ContactRuntimeCacheHolder.getInstance().isCacheValid()) {
            List<Data> maps = new ArrayList<Data>(ContactRuntimeCacheHolder.getInstance().getContactPhotoDatas());
            for (Data data: maps) {
                boolean ret = visitor.onVisit(data,1,1);   
                if (!ret) {
                    break;
                }
            }
        } else {
            // Photo rows whose data15 is null have no image and are left out.
            traverseContactData(visitor, "mimetype = ? and data15 is not null ",
                    new String[]{"vnd.android.cursor.item/photo"},null);
        }
    }

    /**
     * A hook for the exact-number lookup; an override must keep the two placeholders, mimetype
     * first and then the number.
     */
    protected String constructGetRawContactCursorByPhoneNoWhere() {
        return "mimetype = ? and data1 = ? ";
    }

    /**
     * A hook whose single placeholder takes the phone mimetype; an override may narrow which phone
     * rows are mapped.
     */
    protected String constructLoadAllPhoneNo2DisplayNameMapWhere() {
        return "mimetype = ? ";
    }

    /**
     * A hook for the selection used in the uncached count and, through that count, in the page
     * split of clearRawContacts.
     */
    protected String constructQueryRawContactNumberWhere() {
        return " deleted = 0 ";
    }

    /**
     * A hook applied to every bulk delete selection; by default it returns the text unchanged, so
     * those deletes reach every matching raw contact.
     */
    protected String wrapClearWhere(String where) {
        return where;
    }
}
