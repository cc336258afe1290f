/*
 * Reads and writes device contacts through Android's ContactsContract provider to serve the
 * contact DAO interface. Read paths query raw contacts or data rows with fixed projections, turn
 * each row into a RawContact or Data object and pass them to visitor callbacks, which stop a
 * traversal by returning false. Bulk data traversal is split into pages and handed to
 * SingleDataTraverser or PackageDataTraverser. Write paths never call the provider here; they
 * return or append ContentProviderOperation objects for the caller to apply as a batch.
 * Server-side ids live in PrivateContactData, keyed by raw contact id and the inherited
 * currentUser, and replace the SOURCE_ID column whenever raw contact rows are read.
 */
package com.lenovo.leos.cloud.lcp.sdcard.task.contact.dao.impl;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.traverser.PackageDataTraverser;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.traverser.SingleDataTraverser;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.traverser.Traverser;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.traverser.TraverserAdapter;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The context and currentUser fields used throughout are not declared here; they come from
 * TraverserAdapter, and both constructors just forward to it.
 */
public class SdcardRawConatactDaoImpl extends TraverserAdapter implements
		RawContactDao {
    /**
     * Written into SYNC1 of every raw contact inserted by buildCreateContactOpertions.
     */
    private static final String LESYNC_MARK = "ES";
    
	public static final Uri CONTENT_URI_RAWCONTACT = ContactsContract.RawContacts.CONTENT_URI;
	
	public static final Uri CONTENT_URI_RAWCONTACT_DATA = ContactsContract.Data.CONTENT_URI;

	public static final Uri CONTENT_URI_CATEGORY = ContactsContract.Groups.CONTENT_URI;

	/**
	 * Column 0 is the data row _ID, which the data loops test with isNull(0) to skip rows.
	 */
	public static final String[] CONTACT_DATA_FIELDS = new String[] {
			ContactsContract.Data._ID, ContactsContract.Data.MIMETYPE,
			ContactsContract.RawContacts.Data.RAW_CONTACT_ID,
			ContactsContract.RawContacts.Data.DATA1,
			ContactsContract.RawContacts.Data.DATA2,
			ContactsContract.RawContacts.Data.DATA3,
			ContactsContract.RawContacts.Data.DATA4,
			ContactsContract.RawContacts.Data.DATA5,
			ContactsContract.RawContacts.Data.DATA6,
			ContactsContract.RawContacts.Data.DATA7,
			ContactsContract.RawContacts.Data.DATA8,
			ContactsContract.RawContacts.Data.DATA9,
			ContactsContract.RawContacts.Data.DATA10,
			ContactsContract.RawContacts.Data.DATA11,
			ContactsContract.RawContacts.Data.DATA12,
			ContactsContract.RawContacts.Data.DATA13,
			ContactsContract.RawContacts.Data.DATA14,
			ContactsContract.RawContacts.Data.DATA15, 
			ContactsContract.Data.STARRED };
	
	/**
	 * The order here is the order cursorToContact reads by position, so adding, removing or moving
	 * a column means changing both places together.
	 */
	public static final String[] CONTACT_FIELDS = new String[] {
		ContactsContract.RawContacts._ID,
		ContactsContract.RawContacts.STARRED,
		ContactsContract.RawContacts.DELETED,
		ContactsContract.RawContacts.SOURCE_ID,
		ContactsContract.RawContacts.SYNC2,
		ContactsContract.RawContacts.SYNC3,
		ContactsContract.RawContacts.SYNC4,
		ContactsContract.RawContacts.DIRTY,
		ContactsContract.RawContacts.ACCOUNT_TYPE,
		ContactsContract.RawContacts.ACCOUNT_NAME,
		ContactsContract.RawContacts.VERSION,
        ContactsContract.RawContacts.CONTACT_ID};
	
	public SdcardRawConatactDaoImpl() {
		super();
	}

	public SdcardRawConatactDaoImpl(String currentUser) {
		super(currentUser);
	}

	/**
	 * 按指定条件遍历联系人
	 */
	public void traverseContact(ContactVisitor callback, String where, String[] args) {
		traverseContact(callback, where, args, null);    
	}
	
	/**
	 *  by id truples
	 */
	public void traverseContact(ContactVisitor callback,String ids){
		// ids is spliced into the SQL as is, so it must be a ready comma-separated list of
		// numbers; Data._ID and RawContacts._ID are both the column "_id", so on the raw contact
		// URI this filters by raw contact id.
		String selection = ContactsContract.Data._ID+" in ( " + ids + " )";
		traverseContact(callback, selection, null,null);
	}

	/**
	 * 按指定条件遍历联系人,并排序
	 */
	protected void traverseContact(ContactVisitor callback, String where,
			String[] args, String sort) {
		Cursor cursor = null;
		// May be null, in which case nothing is visited; otherwise the finally block closes the
		// cursor even if a callback throws.
		cursor = getContactCursor(where, args, sort);
		if (cursor == null) {
			return;
		}
		try {
			doTraverseContact(cursor,callback);
		} finally {
			cursor.close();
		}
	}

	public void traverseAllContact(ContactVisitor callback) {
		traverseContact(callback, null, (String[]) null);
	}

	/**
	 * 遍历所有可见联系人，即那些需要删除的那些联系人不遍历。
	 */
	public void traverseAllVisibleContact(ContactVisitor callback,String sortOrder) {
		// Rows the provider has only marked as deleted have DELETED set to 1, so this keeps just
		// the live raw contacts.
		traverseContact(callback, ContactsContract.RawContacts.DELETED + "=0",
				(String[]) null, sortOrder);
	}

	/**
	 * 按id遍历联系人数据
	 */
	public void traverseContactData(DataVisitor callback,String ids){
		// Unlike the overload above, this query runs on the Data URI, so ids here are data row
		// ids, not raw contact ids.
		String selection = ContactsContract.Data._ID+" in ( " + ids + " )";
		traverseContactData(callback, selection, null,null);
	}
	
	private void doTraverseContact(Cursor cursor,
			ContactVisitor callback) {
		// total is the full cursor count, including rows later skipped for a null id, so the last
		// offset a callback sees can be below total minus one.
		int total = cursor.getCount(), offset = 0;
		while (cursor.moveToNext()) {
			if (cursor.isNull(0)) {
				continue;
			}
			RawContact contact = cursorToContact(cursor);
			List<Data> fields = Collections.emptyList();
			// Deleted raw contacts are reported with an empty field list and cost no extra query;
			// live ones trigger one data query each.
			if (contact.deleted == 0) {
				fields = queryContactFields(contact.cid);
			}
			// offset is post-incremented, so the first visited contact gets 0, the second 1, and
			// so on.
			if (!callback.onVisit(contact, fields, offset++, total)) {
				break;
			}
		}
	}
	
	/**
	 * 按指定条件遍历联系人
	 */
	public void traverseRawContacts(RawContactVisitor callback, String where, String[] args) {
		Cursor cursor = null;
		cursor = this.getContactCursor(where, args, null);
		if(cursor == null) {
			return;
		}
		try {
			doTraverseRawContact(cursor, callback);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Same loop as doTraverseContact but without loading data rows, so each raw contact costs no
	 * second query.
	 */
	private void doTraverseRawContact(Cursor cursor, RawContactVisitor callback) {
		int total = cursor.getCount(), offset = 0;
		while (cursor.moveToNext()) {
			if (cursor.isNull(0)) {
				continue;
			}
			RawContact rawContact = cursorToContact(cursor);
			if(!callback.onVisit(rawContact, offset++, total)){
				break;
			}
		}
	}
	
	/**
	 * Returns the immutable empty list when the provider gives no cursor, otherwise a new mutable
	 * list of every data row of that raw contact with a non-null _ID.
	 */
	private List<Data> queryContactFields(int cid) {
		Cursor cursor = getContactDataCursor(cid);
		if (cursor == null) {
			return Collections.emptyList();
		}
		List<Data> fields = new ArrayList<Data>();
		try {
			while (cursor.moveToNext()) {
				if (cursor.isNull(0)) {
					continue;
				}
				Data contactData = cursorToContactData(cursor);
				fields.add(contactData);
			}
		} finally {
			cursor.close();
		}
		return fields;
	}

	/**
	 * Reads columns strictly by position in CONTACT_FIELDS order, using index as a running
	 * counter.
	 */
	private RawContact cursorToContact(Cursor cursor) {
		RawContact contact = new RawContact();
		int index = 0;
		contact.cid = cursor.getInt(index++);
		contact.starred = cursor.getInt(index++);
		contact.deleted = cursor.getInt(index++);
		contact.sourceid = PrivateContactData.getContactSid(contact.cid, currentUser);
		index++; // the sourceid column is replaced by the privately stored sid
		contact.sync2 = cursor.getString(index++);
		contact.sync3 = cursor.getString(index++);
        contact.sync4 = cursor.getString(index++);
        contact.dirty = cursor.getInt(index++);
        contact.accountType = cursor.getString(index++);
        contact.accountName = cursor.getString(index++);
        contact.version = cursor.getInt(index++);
        contact.contactId = cursor.getInt(index++);
		return contact;
	}
	
	protected Cursor getContactCursor(String where,String[] args,String sort){
		ContentResolver resolver = context
				.getContentResolver();
		// The provider may return null here, and every caller in this class checks for that before
		// using the cursor.
		Cursor cursor = resolver.query(CONTENT_URI_RAWCONTACT,
				CONTACT_FIELDS, where, args, sort);
		return cursor;
	}
	
	protected Cursor getContactDataCursor(int cid) {
		Cursor cursor = context.getContentResolver().query(
				CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS,
				RawContacts.Data.RAW_CONTACT_ID + "=?",
				new String[] { String.valueOf(cid) }, null);
		return cursor;
	}
	
	protected Cursor getContactDataCursorById(int id) {
		Cursor cursor = context.getContentResolver().query(
				CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS,
				ContactsContract.Data._ID + "=?",
				new String[] { String.valueOf(id) }, null);
		return cursor;
	}

	public Cursor getAllContactDataCursor(String where, String[] args, String sort) {
		Cursor cursor = null;
		ContentResolver resolver = context
				.getContentResolver();
		cursor = resolver.query(CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS, where,
				args, sort);
		return cursor;
	}

	/**
	 * 遍历所有联系人数据并排序
	 */
	public void traverseAllContactData(DataVisitor callback,String sort) { 
		traverseContactData(callback, null, null,sort);
	}
	
	/**
	 * 遍历指定条件联系人数据
	 */
	public void traverseContactData(DataVisitor callback, String where, String[] args,String sortColumn) { 
		pageTraverseContactData(new SingleDataTraverser(currentUser, callback), where, args,sortColumn);
	}
	
	/**
	 * Splits the data rows into pages of about 1000 rows by raw_contact_id modulo the page count.
	 */
	private void pageTraverseContactData(Traverser tracer, String where, String[] args,String sort) {
		// Counting query only: no sort is needed, and the cursor is closed right after reading its
		// size.
		Cursor cursor = getAllContactDataCursor(where, args, null);
		if(cursor == null) {
			return ;
		}
		int total = cursor.getCount();
		cursor.close();
		// Integer division plus one: 0 rows gives 1 page, 999 rows 1 page, 2500 rows 3 pages.
		// Pages are chosen by raw_contact_id modulo pageCount, so every data row of one raw
		// contact lands in the same page, though page sizes depend on how ids spread.
		int pageCount = (total / 1000) + 1;
		int offset = 0;
		for(int page = 0; page < pageCount; page++) {
			String sql = where;
			if(TextUtils.isEmpty(where)) {
				sql = RawContacts.Data.RAW_CONTACT_ID + " % " + pageCount + " = " + page;
			} else {
				// The caller's where is wrapped in parentheses so an OR inside it cannot bind with
				// the added modulo term.
				sql = "(" + where + ") and " + RawContacts.Data.RAW_CONTACT_ID + " % " + pageCount + " = " + page;
			}
			// sort is applied per query, so ordering holds within one page only; with 3 pages and
			// RAW_CONTACT_ID order, page 0 yields raw contacts 3, 6, 9 before page 1 yields 1, 4,
			// 7.
			cursor = getAllContactDataCursor(sql, args, sort);
			if(cursor == null) {
				// A null cursor here ends the traversal and the remaining pages are not queried.
				return ;
			}
			try {
				// The offset returned by the traverser for one page is passed into the next, so
				// offsets keep counting across pages against the single total.
				offset = tracer.traverseData(total, offset, cursor);
			} finally {
				cursor.close();
			}
		}
	}
	
	public void fastTraverseVisibleContact(ContactVisitor callback,String ids) {
		String where = ContactsContract.Data.RAW_CONTACT_ID +" in ( " + ids + " )";
		// Null or empty ids drops the filter, so every data row is traversed; the string built
		// from a null ids above is never used.
		if(TextUtils.isEmpty(ids)) {
			where = null;
		}
		pageTraverseContactData(new PackageDataTraverser(currentUser, callback), where, null, ContactsContract.Data.RAW_CONTACT_ID);
	}
	
	public void fastTraverseVisibleContact(ContactVisitor callback) {
		fastTraverseVisibleContact(callback,null);
	}
	
	public ContentProviderOperation newDeleteOpertion(int cid) {
		// With CALLER_IS_SYNCADAPTER set to true the contacts provider removes the raw contact
		// outright instead of only setting DELETED, in contrast to newLogicalDeleteOpertion.
		Uri newUri = CONTENT_URI_RAWCONTACT.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.build();
		return ContentProviderOperation
				.newDelete(newUri)
				.withSelection(ContactsContract.RawContacts._ID + " = ? ", new String[]{ "" + cid })
				.build();
	}

	public ContentProviderOperation newLogicalDeleteOpertion(int cid) {
		// Without the sync-adapter flag the provider only marks the row deleted.
		return ContentProviderOperation
				.newDelete(CONTENT_URI_RAWCONTACT)
				.withSelection(ContactsContract.RawContacts._ID + " = ? ", new String[]{ "" + cid })
				.build();
	}
	
	public ContentProviderOperation newUpdateOpertion(RawContact contact) {
		Builder builder = ContentProviderOperation.newUpdate(CONTENT_URI_RAWCONTACT);
		// Always writes these three columns together; starred and sync4 are left as they are in
		// the provider.
		builder.withSelection(ContactsContract.RawContacts._ID + " = ? ", new String[]{ "" + contact.cid })
				.withValue(ContactsContract.RawContacts.SOURCE_ID, contact.sourceid)
				.withValue(ContactsContract.RawContacts.DIRTY, contact.dirty)
				.withValue(ContactsContract.RawContacts.DELETED, contact.deleted);
		return builder.build();
	}
	
	public ContentProviderOperation newUpdateOpertion(RawContact contact, String ... attrs) {
		// No attributes means the three-column update above.
		if(attrs == null || attrs.length == 0) {
			return newUpdateOpertion(contact);
		}
		Builder builder = ContentProviderOperation.newUpdate(CONTENT_URI_RAWCONTACT);
		builder.withSelection(ContactsContract.RawContacts._ID + " = ? ", new String[]{ "" + contact.cid });
		// Only SOURCE_ID, DIRTY, DELETED, STARRED and SYNC4 may be named; for example (contact,
		// DIRTY, SYNC4) sets two columns, while naming VERSION throws before any operation is
		// built.
		for(String attr : attrs) {
			if(ContactsContract.RawContacts.SOURCE_ID.equals(attr)) {
				builder.withValue(ContactsContract.RawContacts.SOURCE_ID, contact.sourceid);
			} else if(ContactsContract.RawContacts.DIRTY.equals(attr)) {
				builder.withValue(ContactsContract.RawContacts.DIRTY, contact.dirty);
			} else if(ContactsContract.RawContacts.DELETED.equals(attr)) {
				builder.withValue(ContactsContract.RawContacts.DELETED, contact.deleted);
			} else if(ContactsContract.RawContacts.STARRED.equals(attr)) {
				builder.withValue(ContactsContract.RawContacts.STARRED, contact.starred);
			} else if(ContactsContract.RawContacts.SYNC4.equals(attr)) {
				builder.withValue(ContactsContract.RawContacts.SYNC4, contact.sync4);
			} else {
				throw new RuntimeException("attribute " + attr + " not allowed to update");
			}
		}
		return builder.build();
	}
	
	public void updateContactGSid(RawContact contact) {
		// Stores the server id in the private store for this user, not in the provider's SOURCE_ID
		// column.
		PrivateContactData.setContactSid(contact.cid, contact.sourceid, currentUser);
	}
	
	public void deleteContactGSid(int cid) {
		PrivateContactData.delContactSid(cid, currentUser);
	}
	
	@Override
	public RawContact queryRawContact(int id) {
		Cursor cursor = null;
		try {
			// The numeric id is concatenated into the selection; only the first matching row is
			// read, and null comes back when there is none.
			cursor = getContactCursor(RawContacts._ID + "=" + id, null, null);
			if(cursor == null || !cursor.moveToNext()) {
				return null;
			}
			return cursorToContact(cursor);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}
	
	public int queryContactCId(String sid) {
		// Reverse lookup of the same private store queryContactSId and cursorToContact read.
		return PrivateContactData.getContactCid(sid, currentUser);
	}
	
	@Override
	public String queryContactSId(int cid) {
		return PrivateContactData.getContactSid(cid, currentUser);
	}
	
	@Override
	public Data queryContactData(int contactDataGlobalId) {
		Cursor cursor = null;
		try {
			cursor = getContactDataCursorById(contactDataGlobalId);
			if(cursor == null || !cursor.moveToNext()) {
				return null;
			}
			return cursorToContactData(cursor);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 遍历所有已经删除的联系人
	 */
	public void traverseAllInvisibleContact(ContactVisitor callback) {
		// Selects only the raw contacts the provider has marked as deleted, which
		// doTraverseContact then reports with empty field lists.
		traverseContact(callback, ContactsContract.RawContacts.DELETED + "<>0",
				(String[]) null, null);
	}

	public void traverseContactGroupData(DataVisitor callback) {

	}

	public void traverseContactPhotoData(DataVisitor callback) {
	}
	
	@Override
	public void buildCreateContactOpertions(List<ContentProviderOperation> opertions,
			Contact contact, DataVisitor callback) {
	}

	@Override
	public void buildCreateContactOpertions(
			List<ContentProviderOperation> opertions, Contact contact) {
		// The raw contact insert is about to go at this position, so each data insert can
		// back-reference it and receive its new id when the batch is applied; this holds even when
		// the list already holds operations for other contacts.
		int rawContactRefIndex = opertions.size();
		opertions.add(ContentProviderOperation
				.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.AGGREGATION_MODE,RawContacts.AGGREGATION_MODE_DISABLED)
				.withValue(RawContacts.STARRED, contact.starred)
		        .withValue(RawContacts.SYNC1, LESYNC_MARK)
         		.build());
		for (Field field : contact.fields) {
			// Each field is converted on its own: a failure is logged and only that field is left
			// out, so the raw contact and its other fields are still inserted.
			try {
				Data data = field.toData();
				newCreateDataOperation(opertions, rawContactRefIndex, data);
			} catch (Exception e) {
				LogUtil.w(e);
				// The second log adds the field's mimetype, flag and value, and is only written
				// when the value is non-null.
				if (field.value != null) {
					e = new Exception("mimetype:" + field.mimetype + ";flag:" + field.flag + ";value:" + field.value.toString());
					LogUtil.w(e);					
				}
			}
		}
	}
	
	/**
	 * Private overload told apart by argument order; it links the row by back-reference instead of
	 * a known raw contact id.
	 */
	private void newCreateDataOperation(List<ContentProviderOperation> opertions, int rawContactRefIndex, Data data) {
		opertions.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.MIMETYPE, data.mimetype)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactRefIndex)
				.withValue(ContactsContract.Data.DATA1, data.data1).withValue(ContactsContract.Data.DATA2, data.data2)
				.withValue(ContactsContract.Data.DATA3, data.data3).withValue(ContactsContract.Data.DATA4, data.data4)
				.withValue(ContactsContract.Data.DATA5, data.data5).withValue(ContactsContract.Data.DATA6, data.data6)
				.withValue(ContactsContract.Data.DATA7, data.data7).withValue(ContactsContract.Data.DATA8, data.data8)
				.withValue(ContactsContract.Data.DATA9, data.data9).withValue(ContactsContract.Data.DATA10, data.data10)
				.withValue(ContactsContract.Data.DATA11, data.data11).withValue(ContactsContract.Data.DATA12, data.data12)
				.withValue(ContactsContract.Data.DATA13, data.data13).withValue(ContactsContract.Data.DATA14, data.data14)
				.withValue(ContactsContract.Data.DATA15, data.data15)
				.build());
	}

	@Override
	public void newCreateDataOperation(List<ContentProviderOperation> opertions,
			Data data,int rawContactRefIndex) {
	}

	@Override
	public void buildCreateFieldsOpertions(
			List<ContentProviderOperation> opertions, Contact contact,
			DataVisitor callback) {
		
	}

	@Override
	public void buildCreateFieldsOpertions(
			List<ContentProviderOperation> opertions, Contact contact) {
		// Same per-field conversion and logging as buildCreateContactOpertions, but with no raw
		// contact insert; contact.cid is passed as the raw contact id to attach to.
		for (Field field : contact.fields) {
			try {
				Data data = field.toData();
				newCreateDataOperation(opertions, data, contact.cid);
			} catch (Exception e) {
				LogUtil.w(e);
				if (field.value != null) {
					e = new Exception("mimetype:" + field.mimetype + ";flag:" + field.flag + ";value:" + field.value.toString());
					LogUtil.w(e);
				}
			}
		}
	}

	public void newCreateDataOperation(
			ArrayList<ContentProviderOperation> opertions, Data data,
			int rawContactId) {
	    // Overwrites rawContactId on the caller's Data object before building the insert, so that
	    // object keeps the new value afterwards.
	    data.rawContactId = rawContactId;
		opertions.add(newCreateFieldDataOperation(data));
	}

	@Override
	public void buildDeleteTextFieldsOpertions(
			List<ContentProviderOperation> opertions, int rawContactId) {
		// Deletes every data row of the raw contact except photo rows, so the photo survives a
		// rewrite of the text fields.
		opertions.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? and " + ContactsContract.Data.MIMETYPE + " <> ?", new String[]{ "" + rawContactId, Photo.CONTENT_ITEM_TYPE })
				.build());
	}

	@Override
	public void buildDeleteAllFieldsOpertions(List<ContentProviderOperation> opertions, int rawContactId) {
		// Unlike the text-only delete, this removes photo rows too.
		opertions.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? ", new String[]{ "" + rawContactId })
				.build());
	}

	@Override
	public void buildDeleteGroupFieldsOpertions(
			List<ContentProviderOperation> opertions, String rawContactId,
			String groupId) {
		
	}

	@Override
	public void buildDeleteNotGroupPortraitFieldsOpertions(
			List<ContentProviderOperation> opertions, int rawContactId) {
		
	}

	@Override
	public ContentProviderOperation newDeleteFieldsDataOpertion(String referString) {
		return null;
	}

	@Override
	public ContentProviderOperation newDeleteOpertion(String where, String[] args) {
		return null;
	}

	@Override
	public ContentProviderOperation newRawDeleteInOpertion(String ids) {
		return null;
	}

	@Override
	public ContentProviderOperation newRawDeleteNotInOpertion(String ids) {
		return null;
	}

	@Override
	public ContentProviderOperation newUpdateFieldDataOperation(Data data) {
		return null;
	}
	
	@Override
	public ContentProviderOperation newDeleteFieldDataOpertion(int cid) {
		// The argument is matched against the data row _ID, so this deletes a single field row,
		// not a raw contact.
		return ContentProviderOperation
		.newDelete(CONTENT_URI_RAWCONTACT_DATA)
		.withSelection(ContactsContract.Data._ID + " = ? ", new String[]{ "" + cid })
		.build();
	}
	
	@Override
	 public ContentProviderOperation newCreateFieldDataOperation(Data data) {
		// Uses the raw contact id stored in data instead of a back-reference, so that raw contact
		// must already exist when the batch runs.
		return ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.MIMETYPE, data.mimetype)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, data.rawContactId)
				.withValue(ContactsContract.Data.DATA1, data.data1).withValue(ContactsContract.Data.DATA2, data.data2)
				.withValue(ContactsContract.Data.DATA3, data.data3).withValue(ContactsContract.Data.DATA4, data.data4)
				.withValue(ContactsContract.Data.DATA5, data.data5).withValue(ContactsContract.Data.DATA6, data.data6)
				.withValue(ContactsContract.Data.DATA7, data.data7).withValue(ContactsContract.Data.DATA8, data.data8)
				.withValue(ContactsContract.Data.DATA9, data.data9).withValue(ContactsContract.Data.DATA10, data.data10)
				.withValue(ContactsContract.Data.DATA11, data.data11).withValue(ContactsContract.Data.DATA12, data.data12)
				.withValue(ContactsContract.Data.DATA13, data.data13).withValue(ContactsContract.Data.DATA14, data.data14)
				.withValue(ContactsContract.Data.DATA15, data.data15)
				.build();
	}

	@Override
	public RawContact getRawContactByPhoneNo(String phoneNo) {
		// Only the first matching phone row is used, so when several raw contacts share the number
		// just one is returned; null comes back when nothing matches or that contact has no name
		// row.
		Cursor cursor = getRawContactCursorByPhoneNo(phoneNo); //客户端默认手机号 "vnd.android.cursor.item/phone_v2"
		RawContact rawContact = null;
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				Data contactData = cursorToContactData(cursor);
				rawContact = getExtendRawContactInfo(contactData.rawContactId, phoneNo);
			}
			cursor.close();
		}
		return rawContact;
	}
	
	/**
	 * 根据phoneNo查找raw_contact_id
	 */
	protected Cursor getRawContactCursorByPhoneNo(String phoneNo) {
		// The argument order must match the placeholders: mimetype first, then the number; DATA1
		// is compared for exact string equality, so a number stored with other spacing or
		// punctuation will not match.
		Cursor cursor = context.getContentResolver().query(
				CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS,
				constructGetRawContactCursorByPhoneNoWhere(),
				new String[] { Phone.CONTENT_ITEM_TYPE, phoneNo }, null);
		return cursor;
	}
	
	protected String constructGetRawContactCursorByPhoneNoWhere() {
		// A subclass can override this, but the result must still take exactly the two bound
		// arguments above.
		return ContactsContract.Data.MIMETYPE + " = ? and " + ContactsContract.Data.DATA1 + " = ? ";
	}
	
	protected RawContact getExtendRawContactInfo(int rawContactId,String phoneNo){
		// Reads the structured name row of the raw contact; its DATA1 is the display name. A raw
		// contact without a name row yields null.
		Cursor cursor = context.getContentResolver().query(
				CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS, ContactsContract.Data.RAW_CONTACT_ID
						+ " = ? and " + ContactsContract.Data.MIMETYPE + " = ? ",
				new String[] { String.valueOf(rawContactId),
						StructuredName.CONTENT_ITEM_TYPE }, null);
		RawContact rawContact = null;
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				Data contactData = cursorToContactData(cursor);
				rawContact = new RawContact();
				rawContact.cid = rawContactId;
				rawContact.phoneNo = phoneNo;
				rawContact.displayName = contactData.data1;
			}
			cursor.close();
		}
		return rawContact;
	}
	
	@Override
	public RawContact getExtendRawContactInfo(int rawContactId) {
		// Same lookup as the protected overload above, but leaves phoneNo unset.
		Cursor cursor = context.getContentResolver().query(
				CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS, ContactsContract.Data.RAW_CONTACT_ID
						+ " = ? and " + ContactsContract.Data.MIMETYPE + " = ? ",
				new String[] { String.valueOf(rawContactId),
						StructuredName.CONTENT_ITEM_TYPE }, null);
		RawContact rawContact = null;
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				Data contactData = cursorToContactData(cursor);
				rawContact = new RawContact();
				rawContact.cid = rawContactId;
				rawContact.displayName = contactData.data1;
			}
			cursor.close();
		}
		return rawContact;
	}

	@Override
	public List<RawContact> getRawContactListByPhoneNos(String phoneNos) {
		// Only the mimetype is bound; the numbers are inside the selection text.
		Cursor cursor = context.getContentResolver().query(
				CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS,
				constructGetRawContactListByPhoneNosWhere(phoneNos),
				new String[] { Phone.CONTENT_ITEM_TYPE }, null);
		List<RawContact> list = new ArrayList<RawContact>();
		if(cursor != null) {
			while(cursor.moveToNext()) {
				Data contactData = cursorToContactData(cursor);
				// Runs one more query per matching phone row, so a raw contact with two matching
				// numbers appears twice, and contacts without a name row are left out.
				RawContact extendRawContact = getExtendRawContactInfo(contactData.rawContactId,contactData.data1);
				if(extendRawContact != null){
					list.add(extendRawContact);
				}
			}
			cursor.close();
		}
		return list;
	}
	
	protected String constructGetRawContactListByPhoneNosWhere(String phoneNos) {
		// phoneNos is inserted as is, so it must already be a comma-separated list of quoted
		// string literals.
		return ContactsContract.Data.MIMETYPE + " = ? and " + ContactsContract.Data.DATA1 + " in ( " + phoneNos + ") ";
	}

	@Override
	public Map<String, String> loadAllPhoneNo2DisplayNameMap() {
		Cursor cursor = context.getContentResolver().query(
				CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS,
				constructLoadAllPhoneNo2DisplayNameMapWhere(),
				new String[] { Phone.CONTENT_ITEM_TYPE }, null);
		Map<String, String> phoneNoMap = new HashMap<String,String>();
		if(cursor != null) {
			while(cursor.moveToNext()) {
				Data contactData = cursorToContactData(cursor);
				// Keys are numbers passed through SmsUtil.formatPhone and values are raw contact
				// ids as strings, not names; when two rows give the same key, the later row wins.
				phoneNoMap.put(SmsUtil.formatPhone(contactData.data1),"" + contactData.rawContactId);
			}
			cursor.close();
		}
		return phoneNoMap;
	}
	
	protected String constructLoadAllPhoneNo2DisplayNameMapWhere() {
		return ContactsContract.Data.MIMETYPE + " = ? ";
	}

	@Override
	public int queryLocalContactNumber() {
		return 0;
	}

	@Override
	public int queryLocalContactNumber(String where, String[] args) {
		return 0;
	}

	public int queryRawContactNumber() {
        Cursor cursor = null;
        int count = 0;
        try {
            ContentResolver resolver = context.getContentResolver();
            String[] projection = new String[] { RawContacts._ID };
            String selection = constructQueryRawContactNumberWhere();
            // Only _ID is projected because just the row count is needed.
            cursor = resolver.query(RawContacts.CONTENT_URI, projection, selection, null, null);
            if (cursor == null) {
                return 0;
            }
            
            count = cursor.getCount();
        } catch (Exception e) {
            // Any failure during the query is printed and the method returns the count reached so
            // far, which is 0 when the query itself fails.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return count;
	}
	
	protected String constructQueryRawContactNumberWhere() {
	    // Counts only raw contacts not marked as deleted; a subclass can override this to narrow
	    // the count.
	    return RawContacts.DELETED + " = 0 ";
	}

	@Override
	public List<String> queryAllAccount() {
		return null;
	}

	@Override
	public boolean permissionCheck(String... authority) {
		return true;
	}

    @Override
    public int clearRawContacts() {
        return 0;
    }

    @Override
    public int getContactDataColumn() {
        return 0;
    }

    @Override
    public int traverseData(int total, int offset, Cursor cursor) {
        return 0;
    }

}
