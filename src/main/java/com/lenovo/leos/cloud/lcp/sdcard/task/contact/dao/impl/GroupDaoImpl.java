/*
 * Implements GroupDao against the Android contacts provider's Groups table. Queries turn cursor
 * rows into Group objects, traversals feed them to a visitor, and the operation builders return
 * ContentProviderOperations for a caller to apply. Row reads go through the overridable
 * getGroupCursor, so a subclass can swap the data source. loadGroup, createGroup and deleteGroups
 * use the content resolver directly. Group source ids are not read from the provider; they are
 * kept in PrivateContactData per current user.
 */
package com.lenovo.leos.cloud.lcp.sdcard.task.contact.dao.impl;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class GroupDaoImpl implements GroupDao {

	/**
	 * Taken from ContextUtil when the object is built; its content resolver serves every direct
	 * provider call.
	 */
	private Context context = ContextUtil.getContext();
	public static final Uri CONTENT_URI_GROUP = Groups.CONTENT_URI;
	/**
	 * Order matters: cursorToGroup reads indexes 0 to 3 as _ID, TITLE, DIRTY and DELETED, while
	 * SOURCE_ID at index 4 is selected but not read.
	 */
	public final static String[] GROUP_FIELDS = { 
		Groups._ID,
		Groups.TITLE,
		Groups.DIRTY, 
		Groups.DELETED,
		Groups.SOURCE_ID
	};

	/**
	 * User key passed to every PrivateContactData source-id call.
	 */
	private String currentUser;
	@Override
	public void clearGroups() {
	}
	
	/**
	 * Subclasses override this to query another source; it must return columns in GROUP_FIELDS
	 * order.
	 */
	protected Cursor getGroupCursor(String selection, String[] args) {
		return context.getContentResolver().query(CONTENT_URI_GROUP,
				GROUP_FIELDS, selection, args, null);
	}

	public GroupDaoImpl(String cuser) {
        this.currentUser = cuser;
	}

	@Override
	public ContentProviderOperation newCreateOpertion(Group group) {
		return 	ContentProviderOperation.newInsert(CONTENT_URI_GROUP)
				.withValue(Groups.TITLE, group.title)
				.withValue(Groups.SOURCE_ID, group.sourceid)
				.withValue(Groups.GROUP_VISIBLE, 1)
			    .build();
	}

	@Override
	public ContentProviderOperation newDeleteOpertion(int cid) {
		return ContentProviderOperation
				.newDelete(
						CONTENT_URI_GROUP
								.buildUpon()
								.appendQueryParameter(
										ContactsContract.CALLER_IS_SYNCADAPTER,
										"true").build())
				.withSelection(Groups._ID + "=" + cid, null)
				.build();
	}
	
	@Override
	public ContentProviderOperation newDeletesOpertion(String cid) {
		return null;
	}
	
	@Override
	public ContentProviderOperation newDeleteOpertion(String sid) {
		return ContentProviderOperation
				.newDelete(
						CONTENT_URI_GROUP
								.buildUpon()
								.appendQueryParameter(
										ContactsContract.CALLER_IS_SYNCADAPTER,
										"true").build())
				.withSelection(Groups.SOURCE_ID + "= ? ", new String[]{sid})
				.build();
	}

	@Override
	public ContentProviderOperation newUpdateOpertion(Group group) {
		return ContentProviderOperation
				.newUpdate(CONTENT_URI_GROUP)
				.withSelection(Groups._ID + "=" + group.cid, null)
				.withValue(Groups.TITLE, group.title)
				.withValue(Groups.SOURCE_ID, group.sourceid)
				.withValue(Groups.DIRTY, group.dirty)
				.build();
	}

	@Override
	public ContentProviderOperation newUpdateOpertion(Group group,String... fields) {
		// A null or empty field list falls back to the full update of title, source id and dirty.
		if(fields == null || fields.length == 0)return newUpdateOpertion(group);
		ContentProviderOperation.Builder builder = 
			ContentProviderOperation.newUpdate(ContactsContract.Groups.CONTENT_URI);
		builder.withSelection(Groups._ID + "=" + group.cid, null);
		for(String field : fields) {
			if(Groups.TITLE.equals(field)) {
				builder.withValue(Groups.TITLE, group.title);	
			} else if(Groups.SOURCE_ID.equals(field)) {
				builder.withValue(Groups.SOURCE_ID, group.sourceid);	
			} else if(Groups.DIRTY.equals(field)) {
				builder.withValue(Groups.DIRTY, group.dirty);	
			} else if(Groups.DELETED.equals(field)) {
				builder.withValue(Groups.DELETED, group.deleted);	
			} else {
				// Any name outside TITLE, SOURCE_ID, DIRTY and DELETED aborts the build. For
				// example, the fields {TITLE, NOTES} throw on NOTES, so no operation is returned.
				throw new RuntimeException("attribute " + field + " not allowed to update");
			}
		}
		return builder.build();
	}
	
	@Override
	public Group queryGroupByTitle(String title) {
		return null;
	}

	@Override
	public Group queryGroup(int cid) {
		// Returns null when no row matches; the cursor is closed on every path, including the
		// early return.
		Cursor cursor = null;
		try {
			cursor = getGroupCursor(Groups._ID + "=" +cid, null);
			if(cursor == null || !cursor.moveToNext()) {
				return null;
			}
			return cursorToGroup(cursor);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public List<Group> queryGroupsByClientIds(String cids) {
		List<Group> result = new ArrayList<Group>();
		// cids is spliced into the SQL as written, so it must already be a comma-separated id list
		// such as "3, 7, 12".
		Cursor cursor = getGroupCursor(Groups._ID + " in ( " + cids + " )", null);
		try {
			while(cursor != null && cursor.moveToNext()) {
				// Rows with a null _id are skipped.
				if(cursor.isNull(0))continue;
				result.add(cursorToGroup(cursor));
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	@Override
	public List<Group> queryDeletedGroups() {
		List<Group> result = new ArrayList<Group>();
		Cursor cursor = getGroupCursor(Groups.DELETED + "<>0", null);
		try {
			while(cursor != null && cursor.moveToNext()) {
				if(cursor.isNull(0))continue;
				result.add(cursorToGroup(cursor));
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	@Override
	public Group loadGroup(String cid) throws InvalidParameterException {
		// Bypasses getGroupCursor and binds the id as an argument, so it reads the provider even
		// in a subclass.
		Cursor cursor = context.getContentResolver().query(CONTENT_URI_GROUP,
				GROUP_FIELDS, Groups._ID + " = ? ", new String[]{cid}, null);
		Group group = null;
		if(cursor != null) {
			if(cursor.moveToNext()) {
				group = cursorToGroup(cursor);
			}
			cursor.close();
		}
		return group;
	}

	@Override
	public void traverseVisiableGroup(GroupDao.GroupVisitor visitor) {
		// Only groups with deleted = 0 reach the visitor.
		Cursor cursor = getGroupCursor(Groups.DELETED + " =0 ", null);
		traverseGroups(visitor, cursor);
	}
	
	@Override
	public void traverseAllGroup(GroupDao.GroupVisitor visitor) {
		Cursor cursor = getGroupCursor(null, null);
		traverseGroups(visitor, cursor);
	}
	
	private void traverseGroups(GroupDao.GroupVisitor visitor, Cursor cursor) {
		if(cursor == null)return;
		try {
			doTraverseGroup(cursor, visitor);
		} finally {
			cursor.close();
		}
	}

	/**
	 * The visitor gets a zero-based offset and the total count; offset advances only for rows
	 * actually visited, and a false return ends the walk.
	 */
	private void doTraverseGroup(Cursor cursor, GroupDao.GroupVisitor visitor) {
		int max = cursor.getCount();
		int offset = 0;
		while(cursor.moveToNext()) {
			if(cursor.isNull(0))continue;
			Group group = cursorToGroup(cursor);
			if(!visitor.onVisit(group, offset++, max))return;
		}
	}

	private Group cursorToGroup(Cursor cursor) {
		Group group = new Group();
		group.cid = cursor.getInt(0);
		group.title = cursor.getString(1);
		group.dirty = cursor.getInt(2);
		group.deleted = cursor.getInt(3);
		// The source id is looked up by id and user rather than read from the cursor.
		group.sourceid = PrivateContactData.getGroupSid(group.cid, currentUser);
		return group;
	}

	@Override
	public void deleteGroups(int... cids) {
		Uri uri = CONTENT_URI_GROUP.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.build();
		for(int cid : cids) {
			// Makes one provider delete per id through the sync-adapter URI; an empty cids array
			// deletes nothing.
			context.getContentResolver().delete(uri, Groups._ID + " = " + cid, null);
		}
	}

	@Override
	public ContentProviderOperation newClearDeletedGroups() {
		// Removes groups with deleted = 1 through the sync-adapter URI, so the rows are dropped
		// rather than only marked.
		return ContentProviderOperation
				.newDelete(
						CONTENT_URI_GROUP
								.buildUpon()
								.appendQueryParameter(
										ContactsContract.CALLER_IS_SYNCADAPTER,
										"true").build())
				.withSelection(Groups.DELETED + "= 1", null)
				.build();
	}

	@Override
	public Uri createGroup(Group group) {
		// Only the title is stored; the returned Uri identifies the inserted row.
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, group.title);
		return context.getContentResolver().insert(CONTENT_URI_GROUP, values);
	}

	/**
	 * This method and the two after it read, remove and store a group's source id in
	 * PrivateContactData under the current user, without touching the provider.
	 */
	@Override
	public String queryGroupSid(int cid) {
		return PrivateContactData.getGroupSid(cid, currentUser);
	}

	
	@Override
	public void deleteGroupsSid(int cid) {
		PrivateContactData.delGroupSid(cid, currentUser);
	}

	@Override
	public void updateGroupsSid(int cid, String sid){
		PrivateContactData.setGroupSid(cid, sid, currentUser);
	}

	 
}
