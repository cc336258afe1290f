/*
 * Reads raw contacts and their data rows from an SQLite database file opened read-only, adapting
 * to whichever tables or views and columns the file has. openDatabase picks the source names and
 * caches their column lists. traverseContact then builds a SELECT from only the known columns that
 * are present, turns each row into a RawContact, loads its Data rows unless it is marked deleted,
 * and hands both to the visitor. Each constructor calls openDatabase, so the names and column
 * lists are set before any query.
 */
package com.lenovo.leos.cloud.lcp.sdcard.task.contact.dao.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.traverser.TraverserAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DatabaseRawConatactDaoImpl extends TraverserAdapter {

	/**
	 * Static, so the names chosen by the latest openDatabase call on any instance apply to every
	 * instance.
	 */
	private static String mContactTableName = "contacts";
	private static String mContactDataTableName = "data";
	/**
	 * Data columns a query may select; each one is included only if the data source actually has
	 * it.
	 */
	public final static String[] CONTACT_DATA_FIELDS = {
		"_id", "mimetype", "raw_contact_id",
		"data1",
		"data2", 
		"data3", 
		"data4",
		"data5",
		"data6",
		"data7",
		"data8",
		"data9",
		"data10",
		"data11",
		"data12",
		"data13",
		"data14",
		"data15",
		"starred"
	};
	
	/**
	 * Contact columns a query may select, pruned the same way; _id comes first, so it lands at
	 * cursor index 0 whenever it is present.
	 */
	public final static String[] CONTACT_FIELDS = {
		"_id",
		"starred",
		"deleted",
		"sourceid",
		"sync2",
		"sync3",
		"sync4",
		"dirty",
		"account_type",
		"account_name",
		"version",
		"contact_id"
	};

	/**
	 * Column names of the chosen contact source, read once in openDatabase; they decide which
	 * CONTACT_FIELDS are selected and whether the deleted filter applies.
	 */
	private List<String> mContactColumns;
	private List<String> mContactDataColumns;
	private SQLiteDatabase database;
	private String dbPath;
	
	/**
	 * Uses an empty current user, which is passed on when source ids are looked up.
	 */
	public DatabaseRawConatactDaoImpl(String dbPath) {
		this("", dbPath);
	}

	public DatabaseRawConatactDaoImpl(String currentUser, String dbPath) {
		super(currentUser);
		this.dbPath = dbPath;
		openDatabase();
	}
	
	/**
	 * Closes any earlier handle first, then prefers view_raw_contacts over view_contacts, and
	 * view_raw_data over view_data; otherwise the plain table names are used.
	 */
	public void openDatabase() {
		closeDatabase();
		database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
		List<String> tableNames = lookupTables();
		// Reset before checking, so a file without the views does not keep names chosen for a file
		// opened earlier.
		mContactTableName = "contacts";
		mContactDataTableName = "data";
		if(tableNames.contains("view_raw_contacts")) {
			mContactTableName = "view_raw_contacts";
		} else if(tableNames.contains("view_contacts")) {
			mContactTableName = "view_contacts";
		}
		if(tableNames.contains("view_raw_data")) {
			mContactDataTableName = "view_raw_data";
		} else if(tableNames.contains("view_data")) {
			mContactDataTableName = "view_data";
		}
		// The one-row query is only there to learn the column names, which the cursor reports even
		// when the table has no rows.
		Cursor cursor = database.rawQuery("select * from " + mContactTableName + " limit 1", null);
		mContactColumns = Arrays.asList(cursor.getColumnNames());
		DBUtil.close(cursor);
		cursor = database.rawQuery("select * from " + mContactDataTableName+ " limit 1", null);
		mContactDataColumns = Arrays.asList(cursor.getColumnNames());
		DBUtil.close(cursor);
	}

	private List<String> lookupTables() {
		List<String> tableNames = new ArrayList<String>();
		// sqlite_master lists every table and view; for both, tbl_name is the object's own name.
		Cursor cs = database.rawQuery("select tbl_name from sqlite_master where type in ('table', 'view')", null);
		try {
			while(cs.moveToNext()) {
				tableNames.add(cs.getString(0));
			}
		} finally {
			DBUtil.close(cs);
		}
		return tableNames;
	}
	
	public void closeDatabase() {
		if(database != null && database.isOpen()) {
			database.close();
		}
	}
	
	/**
	 * A null cursor means nothing is visited; otherwise the cursor is closed even if the visitor
	 * throws.
	 */
	public void traverseContact(RawContactDao.ContactVisitor visitor, String selection, String[] selectionArgs) {
		Cursor cursor = getContactCursor(selection, selectionArgs, null);
		if(cursor == null)return;
		try {
			doTraverseContact(cursor, visitor);
		} finally {
			DBUtil.close(cursor);
		}
	}
	
	private void doTraverseContact(Cursor cursor, RawContactDao.ContactVisitor visitor) {
		// The visitor gets a zero-based offset and the total row count. For example, with 10 rows
		// the third row visited gets offset 2 and max 10. Skipped rows still count in max but do
		// not advance offset.
		int max = cursor.getCount();
		int offset = 0;
		List<String> fields = Arrays.asList(cursor.getColumnNames());
		while(cursor.moveToNext()) {
			// Column 0 is _id when the source has it; rows with a null id are skipped.
			if(cursor.isNull(0))continue;
			RawContact contact = new RawContact();
			// Treated as not deleted unless a deleted column says otherwise.
			contact.deleted = 0;
			for(String column : fields){
				int index = cursor.getColumnIndex(column);
				if("_id".equals(column)) {
					contact.cid = cursor.getInt(index);
				}else if("deleted".equals(column)){
					contact.deleted = cursor.getInt(index);
				}else if("sourceid".equals(column)) {
					// The source id comes from PrivateContactData keyed by id and user, not from
					// the cursor. This needs cid already set, which holds because _id precedes
					// sourceid in the selected column order.
					contact.sourceid = PrivateContactData.getContactSid(contact.cid, currentUser);
				}else if("sync2".equals(column)) {
					contact.sync2 = cursor.getString(index);
				}else if("sync3".equals(column)) {
					contact.sync3 = cursor.getString(index);
				}else if("sync4".equals(column)) {
					contact.sync4 = cursor.getString(index);
				}else if("dirty".equals(column)) {
					contact.dirty = cursor.getInt(index);
				}else if("account_type".equals(column)) {
					contact.accountType = cursor.getString(index);				
				}else if("account_name".equals(column)) {
					contact.accountName = cursor.getString(index);	
				}else if("version".equals(column)) {
					contact.version = cursor.getInt(index);	
				} else if("contact_id".equals(column)) {
					contact.contactId = cursor.getInt(index);	
				} else if("starred".equals(column)) {
					contact.starred = cursor.getInt(index);	
				}
			}
			
			// Deleted contacts get an empty data list, so no data query runs for them.
			List<Data> fields2 = Collections.emptyList();
			if(contact.deleted == 0){
				fields2 = queryContactFields(contact.cid);
			}
			// A false return from the visitor stops the traversal early.
			if(!visitor.onVisit(contact, fields2, offset++, max))break;
		}
	}
	
	/**
	 * Loops over the source's full column list rather than the cursor's. Only names listed in
	 * CONTACT_DATA_FIELDS match a branch, and all of those were selected, so each matched index is
	 * valid. data15 is read as a blob, while data1 to data14 are read as strings.
	 */
	private List<Data> queryContactFields(int cid) {
		Cursor cursor = getContactDataCursor(cid);
		if(cursor == null)return Collections.emptyList();
		List<Data> fields = new ArrayList<Data>();
		try {
			while(cursor.moveToNext()) {
				if(cursor.isNull(0))continue;
				Data field = new Data();
				for(String column : mContactDataColumns){
					int index = cursor.getColumnIndex(column);
					if("_id".equals(column)){
						field.cid = cursor.getInt(index);
					}else if("mimetype".equals(column)){
						field.mimetype = cursor.getString(index);
					} else if("raw_contact_id".equals(column)){
						field.rawContactId = cursor.getInt(index);
					} else if("data1".equals(column)){
						field.data1 = cursor.getString(index);
					} else if("data2".equals(column)){
						field.data2 = cursor.getString(index);
					} else if("data3".equals(column)){
						field.data3 = cursor.getString(index);
					} else if("data4".equals(column)){
						field.data4 = cursor.getString(index);
					} else if("data5".equals(column)){
						field.data5 = cursor.getString(index);
					} else if("data6".equals(column)){
						field.data6 = cursor.getString(index);
					} else if("data7".equals(column)){
						field.data7 = cursor.getString(index);
					} else if("data8".equals(column)){
						field.data8 = cursor.getString(index);
					} else if("data9".equals(column)){
						field.data9 = cursor.getString(index);
					} else if("data10".equals(column)){
						field.data10 = cursor.getString(index);
					} else if("data11".equals(column)){
						field.data11 = cursor.getString(index);
					} else if("data12".equals(column)){
						field.data12 = cursor.getString(index);
					} else if("data13".equals(column)){
						field.data13 = cursor.getString(index);
					} else if("data14".equals(column)){
						field.data14 = cursor.getString(index);
					} else if("data15".equals(column)){
						field.data15 = cursor.getBlob(index);
					} else if("starred".equals(column)){
						field.stared = cursor.getInt(index);
					} 
					field.sid = PrivateContactData.getContactSid(field.rawContactId, currentUser);
				}
				fields.add(field);
			}
		} finally {
			DBUtil.close(cursor);
		}
		return fields;
	}

	@Override
	public int traverseData(int l, int i, Cursor cursor) {
		return 0;
	}

	/**
	 * Keeps only rows with deleted = 0 when the source has that column; otherwise it uses the
	 * always-true 1 = 1, so a caller's selection can still be joined with AND. The selection is
	 * appended as raw SQL, and args are bound to its ? markers. For example, with _id and deleted
	 * present and selection "_id > ?", the query reads SELECT _id, deleted, 0 as _x from contacts
	 * WHERE deleted = 0 AND _id > ?.
	 */
	protected Cursor getContactCursor(String selection, String[] args, String order) {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT ");
		// only columns present in this database are selected; the constant column closes the list
		for(String column : CONTACT_FIELDS) {
			if(mContactColumns.contains(column)) {
				builder.append(column);
				builder.append(", ");
			}
		}
		builder.append(" 0 as _x from ");
		builder.append(mContactTableName);
		builder.append(" WHERE ");
		if(mContactColumns.contains("deleted")) {
			builder.append("deleted");
			builder.append(" = 0 ");
		} else {
			builder.append(" 1 = 1 ");
		}
		if(selection != null) {
			builder.append(" AND ");
			builder.append(selection);
		}
		if(order != null) {
			builder.append(" ORDER BY ");
			builder.append(order);
		}
		return database.rawQuery(builder.toString(), args);
	}
	
	
	/**
	 * Selects the data rows of one raw contact, binding cid as the only argument. No deleted
	 * filter is applied here.
	 */
	protected Cursor getContactDataCursor(int cid) {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT ");
		for(String column : CONTACT_DATA_FIELDS) {
			if(mContactDataColumns.contains(column)) {
				builder.append(column);
				builder.append(", ");
			}
		}
		builder.append(" 0 as _x from ");
		builder.append(mContactDataTableName);
		builder.append(" WHERE ");
		builder.append("raw_contact_id");
		builder.append(" = ?");
		return database.rawQuery(builder.toString(), new String[]{String.valueOf(cid)});
	}
}
