/*
 * Reads raw contacts and their data rows from the Android contacts provider for one sync user, and
 * builds ContentProviderOperation batches that create, update or delete them. Raw contact
 * traversal queries the raw contacts table, turns each row into a RawContact, loads its data rows
 * if it is not marked deleted, and hands both to a visitor that can stop the walk by returning
 * false. Data traversal first counts the matching data rows, then queries them in pages split by
 * raw contact id modulo and feeds each page cursor to a Traverser, carrying the running index from
 * page to page. Contact sids live in PrivateContactData, keyed by raw contact id and current user,
 * rather than in the provider, and reach storage only through commitPrivateData. The operation
 * builders append to a list the caller owns; the caller applies the batch.
 */
package com.lenovo.leos.cloud.sync.contact.dao.impl;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.contact.dao.traverser.PackageDataTraverser;
import com.lenovo.leos.cloud.sync.contact.dao.traverser.SingleDataTraverser;
import com.lenovo.leos.cloud.sync.contact.dao.traverser.Traverser;
import com.lenovo.leos.cloud.sync.contact.dao.traverser.TraverserAdapter;
import com.lenovo.leos.cloud.sync.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.sms.util.SmsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Inherits the context and currentUser from TraverserAdapter, and every query and
 * PrivateContactData lookup here uses them.
 */
public class RawConatactDaoImpl extends TraverserAdapter implements
		RawContactDao {

	/**
	 * Raw contacts table, used by the traversals, the raw contact lookups and the raw contact
	 * insert, update and delete operations.
	 */
	public static final Uri CONTENT_URI_RAWCONTACT = RawContacts.CONTENT_URI;

	public static final Uri CONTENT_URI_RAWCONTACT_DATA = ContactsContract.Data.CONTENT_URI;

	public static final Uri CONTENT_URI_CATEGORY = ContactsContract.Groups.CONTENT_URI;

	/**
	 * Written into SYNC1 of every raw contact that buildCreateContactOpertions inserts.
	 */
	private static final String LESYNC_MARK = "ES";

	/**
	 * Projection for every data-row query in this class, in the order given by the index comments;
	 * the isNull(0) checks test column 0, which is the data row _ID.
	 */
	public static final String[] CONTACT_DATA_FIELDS = {
		android.provider.BaseColumns._ID ,//0
		android.provider.ContactsContract.Data.MIMETYPE,//1
		android.provider.ContactsContract.Data.RAW_CONTACT_ID,//2
		android.provider.ContactsContract.Data.DATA1,//3
		android.provider.ContactsContract.Data.DATA2,//4
		android.provider.ContactsContract.Data.DATA3,//5
		android.provider.ContactsContract.Data.DATA4,//6
		android.provider.ContactsContract.Data.DATA5,//7
		android.provider.ContactsContract.Data.DATA6,//8
		android.provider.ContactsContract.Data.DATA7,//9
		android.provider.ContactsContract.Data.DATA8,//10
		android.provider.ContactsContract.Data.DATA9,//11
		android.provider.ContactsContract.Data.DATA10,//12
		android.provider.ContactsContract.Data.DATA11,//13
		android.provider.ContactsContract.Data.DATA12,//14
		android.provider.ContactsContract.Data.DATA13,//15
		android.provider.ContactsContract.Data.DATA14,//16
		android.provider.ContactsContract.Data.DATA15,//17
		android.provider.ContactsContract.Data.STARRED//18
	};

	/**
	 * cursorToContact reads these columns by position, so adding or reordering entries shifts its
	 * indexes; SOURCE_ID at index 3 is queried but not read there.
	 */
	public static final String[] CONTACT_FIELDS = {
			android.provider.BaseColumns._ID,//0
			RawContacts.STARRED,//1
			RawContacts.DELETED,//2
			RawContacts.SOURCE_ID,//3
			RawContacts.SYNC2,//4
			RawContacts.SYNC3,//5
			RawContacts.SYNC4,//6
			RawContacts.DIRTY,//7
			RawContacts.ACCOUNT_TYPE,//8
			RawContacts.ACCOUNT_NAME,//9
			RawContacts.VERSION,//10
			RawContacts.CONTACT_ID//11
	};

	public RawConatactDaoImpl(Context context) {
		// Uses the user name that Utility reports for this context as the current user that the
		// sid lookups are keyed by.
		this(context, Utility.getUserName(context));
	}

	public RawConatactDaoImpl(Context context, String currentUser) {
		super(context, currentUser);
	}

	@Override
	public void traverseContact(ContactVisitor visitor, String where,
			String[] whereParams) {
		traverseContact(context, visitor, where, whereParams, null);
	}

	@Override
	public void traverseContact(ContactVisitor visitor, String contactCids) {
		// contactCids is pasted verbatim into the IN clause, so it must already be a
		// comma-separated list of raw contact ids.
		traverseContact(context, visitor, BaseColumns._ID + " in ( "
				+ contactCids + " )", null, null);
	}

	private void traverseContact(Context context, ContactVisitor visitor,
			String where, String[] whereParams, String orderBy) {
		Cursor contactCursor = this.getContactCursor(context, where,
				whereParams, orderBy);
		// The provider can return null; then the visitor is never called.
		if (contactCursor == null) {
			return;
		}
		// The finally block closes the cursor even if the visitor throws or stops early.
		try {
			doTraverseContact(context, contactCursor, visitor);
		} finally {
			contactCursor.close();
		}
	}

	@Override
	public void traverseAllContact(ContactVisitor visitor) {
		// A null selection visits every raw contact, including ones marked deleted; those get an
		// empty field list.
		traverseContact(visitor, null, (String[]) null);
	}

	@Override
	public void traverseAllVisibleContact(ContactVisitor visitor, String orderBy) {
		// Only raw contacts that are not marked deleted, in the caller's order.
		traverseContact(context, visitor, RawContacts.DELETED + "=0",
				(String[]) null, orderBy);
	}

	@Override
	public void traverseContactData(DataVisitor visitor, String dataCids) {
		traverseContactData(visitor, BaseColumns._ID + " in ( " + dataCids
				+ " )", null, null);
	}

	private void doTraverseContact(Context context, Cursor contactCursor,
			ContactVisitor visitor) {
		// total is the full cursor count, including rows later skipped for a null _id, so the last
		// index passed to the visitor can be below total - 1.
		int total = contactCursor.getCount();
		int cur = 0;
		while (contactCursor.moveToNext()) {
			if (contactCursor.isNull(0)) {
				continue;
			}
			RawContact contact = this.cursorToContact(contactCursor);

			List<Data> contactFields;
			// Deleted raw contacts skip the data query, so the visitor sees an empty list for
			// them.
			if (contact.deleted == 0) {
				contactFields = this.queryContactFields(context, contact._id);
			} else {
				contactFields = Collections.emptyList();
			}

			// Passes the 0-based index, then increments it; for example, with 3 rows and a visitor
			// returning false at index 1, the third row is never read.
			boolean goon = visitor.onVisit(contact, contactFields, cur++, total);
			if (!goon) {
				break;
			}
		}
	}

	@Override
	public void traverseRawContacts(RawContactVisitor visitor, String where,
			String[] whereParams) {
		Cursor contactCursor = this.getContactCursor(context, where,
				whereParams, null);
		if (contactCursor == null) {
			return;
		}
		try {
			doTraverseRawContact(context, contactCursor, visitor);
		} finally {
			contactCursor.close();
		}
	}

	/**
	 * Same walk as doTraverseContact but without loading data rows, so it costs one query instead
	 * of one per contact.
	 */
	private void doTraverseRawContact(Context context, Cursor contactCursor,
			RawContactVisitor visitor) {
		int total = contactCursor.getCount();
		int cur = 0;
		while (contactCursor.moveToNext()) {
			if (contactCursor.isNull(0)) {
				continue;
			}
			RawContact contact = this.cursorToContact(contactCursor);

			boolean goon = visitor.onVisit(contact, cur++, total);
			if (!goon) {
				break;
			}
		}
	}

	/**
	 * Runs one data query per raw contact; it returns an empty list when the cursor is null and
	 * skips rows whose _ID is null.
	 */
	private List<Data> queryContactFields(Context context, int rawContactId) {
		Cursor dataCursor = this.getContactDataCursor(context, rawContactId);
		if (dataCursor == null) {
			return Collections.emptyList();
		}
		List<Data> fields = new ArrayList<Data>();
		try {
			while (dataCursor.moveToNext()) {
				if (dataCursor.isNull(0)) {
					continue;
				}
				Data data = this.cursorToContactData(dataCursor);
				fields.add(data);
			}
		} finally {
			dataCursor.close();
		}
		return fields;
	}

	private RawContact cursorToContact(Cursor contactCursor) {
		RawContact contact = new RawContact();
		contact._id = contactCursor.getInt(0);
		contact.starred = contactCursor.getInt(1);
		contact.deleted = contactCursor.getInt(2);
		// The sid comes from PrivateContactData for this id and user, not from the SOURCE_ID
		// column in the cursor.
		contact.sourceid = PrivateContactData.getContactSid(
				contact._id, this.currentUser);
		contact.sync2 = contactCursor.getString(4);
		contact.sync3 = contactCursor.getString(5);
		contact.sync4 = contactCursor.getString(6);
		contact.dirty = contactCursor.getInt(7);
		contact.accountType = contactCursor.getString(8);
		contact.accountName = contactCursor.getString(9);
		contact.version = contactCursor.getInt(10);
		contact.contact_id = contactCursor.getInt(11);
		return contact;
	}

	protected Cursor getContactCursor(Context context, String where,
			String[] params, String orderBy) {
		ContentResolver contentResolver = context.getContentResolver();
		Cursor contactCursor = contentResolver.query(CONTENT_URI_RAWCONTACT,
				CONTACT_FIELDS, where, params, orderBy);
		return contactCursor;
	}

	/**
	 * All data rows of one raw contact, in provider order.
	 */
	private Cursor getContactDataCursor(Context context, int rawContactId) {
		ContentResolver contentResolver = context.getContentResolver();
		Cursor contactCursor = contentResolver.query(
				CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS,
				ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[] { String
						.valueOf(rawContactId) }, null);
		return contactCursor;
	}

	/**
	 * At most the one data row with this data _ID.
	 */
	private Cursor getContactDataCursorById(Context context, int _id) {
		ContentResolver contentResolver = context.getContentResolver();
		Cursor contactCursor = contentResolver.query(
				CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS,
				BaseColumns._ID + "=?", new String[] { String.valueOf(_id) },
				null);
		return contactCursor;
	}

	protected Cursor getAllContactDataCursor(Context context, String where,
			String[] whereParams, String order) {
		ContentResolver contentResolver = context.getContentResolver();
		Cursor contactCursor = contentResolver.query(
				CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS, where,
				whereParams, order);
		return contactCursor;
	}

	@Override
	public void traverseAllContactData(DataVisitor visitor, String orderBy) {
		traverseContactData(visitor, null, null, orderBy);
	}

	@Override
	public void traverseContactData(DataVisitor visitor, String where,
			String[] whereParams, String orderBy) {
		Traverser traverser = new SingleDataTraverser(this.context, currentUser,
				visitor);
		pageTraverseContactData(traverser, where, whereParams, orderBy);
	}

	/**
	 * Splits the data rows into pages of about 1000 rows by raw contact id
	 * modulo and passes each page to the traverser.
	 */
	private void pageTraverseContactData(Traverser traverser, String where,
			String[] whereParams, String orderBy) {
		int totalRows;
		int cur = 0;
		// The count query ignores orderBy because only the row count is needed; a null cursor ends
		// the traversal before any page is read.
		Cursor c = getAllContactDataCursor(context, where, whereParams, null);
		if (c != null) {
			totalRows = c.getCount();
			c.close();
		} else {
			return;
		}
		int pageSize = 1000;
		// For example, 2500 rows give loop = 3 and pages RAW_CONTACT_ID % 3 = 0, 1, 2; with 0 rows
		// loop is 1, so one query still runs.
		int loop = totalRows / pageSize + 1;
		for (int i = 0; i < loop; i++) {
			String execWhere;
			// Each page holds all data rows of the raw contacts with that remainder, so one raw
			// contact's rows never span two pages; page sizes are even only if ids are spread
			// evenly.
			if (TextUtils.isEmpty(where)) {
				execWhere = ContactsContract.Data.RAW_CONTACT_ID + " % " + loop + " = " + i;
			} else {
				// The caller's selection is joined with "and" and its whereParams are reused
				// unchanged for every page.
				execWhere = where + " and " + ContactsContract.Data.RAW_CONTACT_ID + " % "
						+ loop + " = " + i;
			}
			Cursor dataCursor = this.getAllContactDataCursor(context,
					execWhere, whereParams, orderBy);
			// A null page cursor ends the traversal and skips the remaining pages.
			if (dataCursor == null) {
				return;
			}
			try {
				// The traverser returns the updated running index, which is passed into the next
				// page so indexes keep counting across pages.
				cur = traverser.traverseData(totalRows, cur, dataCursor);
			} finally {
				dataCursor.close();
			}
		}
	}

	@Override
	public void fastTraverseVisibleContact(ContactVisitor visitor,
			String contactCids) {
		String where = null;
		// A null or empty id list leaves the selection null, so the query filters only by page.
		if (!TextUtils.isEmpty(contactCids)) {
			where = ContactsContract.Data.RAW_CONTACT_ID + " in ( " + contactCids + " )";
		}
		Traverser traverser = new PackageDataTraverser(this.context,
				currentUser, visitor);
		// Ordering each page by RAW_CONTACT_ID keeps all rows of one raw contact next to each
		// other for the PackageDataTraverser.
		pageTraverseContactData(traverser, where, null, ContactsContract.Data.RAW_CONTACT_ID);
	}

	@Override
	public void fastTraverseVisibleContact(ContactVisitor visitor) {
		fastTraverseVisibleContact(visitor, null);
	}

	@Override
	public ContentProviderOperation newDeleteOpertion(int _id) {
		// With CALLER_IS_SYNCADAPTER set to true, the provider removes the raw contact row
		// outright instead of only marking it deleted.
		Uri deleteUri = CONTENT_URI_RAWCONTACT.buildUpon()
				.appendQueryParameter(
						ContactsContract.CALLER_IS_SYNCADAPTER,
						"true").build();
		return ContentProviderOperation
				.newDelete(deleteUri)
				.withSelection(RawContacts._ID + " = ? ",
						new String[] { "" + _id }).build();
	}

	@Override
	public ContentProviderOperation newLogicalDeleteOpertion(int _id) {
		// Without the sync adapter flag, the provider marks the raw contact as deleted and keeps
		// the row until a sync adapter removes it.
		return ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT)
				.withSelection(RawContacts._ID + " = ? ",
						new String[] { "" + _id }).build();
	}

	@Override
	public ContentProviderOperation newUpdateOpertion(RawContact rawContact) {
		// Writes the object's sourceid into the SOURCE_ID column along with dirty and deleted, all
		// for the row with this _id.
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newUpdate(CONTENT_URI_RAWCONTACT);
		builder
				.withSelection(RawContacts._ID + " = ? ",
						new String[] { "" + rawContact._id })
				.withValue(RawContacts.SOURCE_ID, rawContact.sourceid)
				.withValue(RawContacts.DIRTY, rawContact.dirty)
				.withValue(RawContacts.DELETED, rawContact.deleted);
		return builder.build();
	}

	@Override
	public ContentProviderOperation newUpdateOpertion(RawContact rawContact,
			String... attrs) {
		// A null or empty attribute list falls back to the three-column update above.
		if (attrs == null || attrs.length == 0) {
			return newUpdateOpertion(rawContact);
		}
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newUpdate(CONTENT_URI_RAWCONTACT);
		builder.withSelection(RawContacts._ID + " = ? ",
				new String[] { "" + rawContact._id });
		// Only SOURCE_ID, DIRTY, DELETED, STARRED and SYNC4 are accepted; any other name throws
		// before the operation is built, and a repeated name just puts the same value again.
		for (String attr : attrs) {
			if (RawContacts.SOURCE_ID.equals(attr)) {
				builder.withValue(RawContacts.SOURCE_ID, rawContact.sourceid);
			} else if (RawContacts.DIRTY.equals(attr)) {
				builder.withValue(RawContacts.DIRTY, rawContact.dirty);
			} else if (RawContacts.DELETED.equals(attr)) {
				builder.withValue(RawContacts.DELETED, rawContact.deleted);
			} else if (RawContacts.STARRED.equals(attr)) {
				builder.withValue(RawContacts.STARRED, rawContact.starred);
			} else if (RawContacts.SYNC4.equals(attr)) {
				builder.withValue(RawContacts.SYNC4, rawContact.sync4);
			} else {
				throw new IllegalStateException("attribute " + attr
						+ " not allowed to update");
			}
		}
		return builder.build();
	}

	@Override
	public void updateContactGSid(RawContact rawContact) {
		// Stores the sid only in PrivateContactData for this user; the provider's SOURCE_ID column
		// is not touched.
		PrivateContactData.setContactSid(rawContact._id,
				rawContact.sourceid, this.currentUser);
	}

	@Override
	public void deleteContactGSid(int _id) {
		PrivateContactData.delContactSid(_id, this.currentUser);
	}

	@Override
	public RawContact queryRawContact(int _id) {
		Cursor contactCursor = null;
		RawContact contact = null;
		try {
			// The id is an int and is concatenated into the selection directly; only the first
			// matching row is used.
			contactCursor = this.getContactCursor(context, RawContacts._ID
					+ "=" + _id, null, null);
			// Returns null when the cursor is null or has no row.
			if (contactCursor == null || !contactCursor.moveToNext()) {
				return contact;
			}
			contact = this.cursorToContact(contactCursor);
		} finally {
			if (contactCursor != null) {
				contactCursor.close();
			}
		}
		return contact;
	}

	@Override
	public int queryContactCId(String sid) {
		return PrivateContactData.getContactCid(sid,
				this.currentUser);
	}

	@Override
	public String queryContactSId(int cid) {
		return PrivateContactData.getContactSid(cid,
				this.currentUser);
	}

	@Override
	public Data queryContactData(int _id) {
		Cursor dataCursor = null;
		try {
			dataCursor = this.getContactDataCursorById(context, _id);
			// Returns null when the cursor is null or no data row has this _ID.
			if (dataCursor == null || !dataCursor.moveToNext()) {
				return null;
			}
			Data data = this.cursorToContactData(dataCursor);
			return data;
		} finally {
			if (dataCursor != null) {
				dataCursor.close();
			}
		}
	}

	@Override
	public void traverseAllInvisibleContact(ContactVisitor visitor) {
		// Visits only raw contacts marked deleted; each gets an empty field list.
		traverseContact(context, visitor, RawContacts.DELETED + "<>0",
				(String[]) null, null);
	}

	@Override
	public void buildCreateContactOpertions(
			ArrayList<ContentProviderOperation> ops, Contact c) {
		// The raw contact insert will sit at index opsLength, and each data insert back-references
		// that index. For example, if ops already holds 4 operations, the raw contact insert is op
		// 4 and every data row takes op 4's new id as RAW_CONTACT_ID.
		int opsLength = ops.size();
		ContentProviderOperation op = ContentProviderOperation
				.newInsert(CONTENT_URI_RAWCONTACT)
				.withValue(RawContacts.AGGREGATION_MODE,
						RawContacts.AGGREGATION_MODE_DISABLED)
				.withValue(RawContacts.STARRED, c.starred)//联系人星标
				.withValue(RawContacts.SYNC1, LESYNC_MARK).build();
		ops.add(op);
		List<Field> fields = c.fields;
		for (Field f : fields) {
			// A field that fails to convert is reported and skipped; the raw contact insert and
			// the other fields stay in ops.
			try {
				Data data = f.toData();
				newCreateDataOperation(ops, opsLength, data);
			} catch (Exception ex) {
				Utility.errorFeedBack(context, ex, "RawContactDao");
				// The second report, with mimetype, flag and value, is sent only when the value is
				// non-null, because value.toString() is called.
				if (f.value != null) {
					IllegalStateException e = new IllegalStateException(
							"mimetype:" + f.mimetype + ";flag:" + f.flag + ";value:" + f.value.toString()
							);
					Utility.errorFeedBack(context, e, "RawContactDao");
				}
			}
		}
	}

	/**
	 * This overload is for a raw contact being inserted in the same batch; the public overload
	 * below is for a raw contact that already has an id.
	 */
	private void newCreateDataOperation(
			ArrayList<ContentProviderOperation> ops, int opsLength, Data data) {
		ContentProviderOperation op;
		op = ContentProviderOperation.newInsert(CONTENT_URI_RAWCONTACT_DATA)
				.withValue(ContactsContract.Data.MIMETYPE, data.mimetype)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
						opsLength) // RawContacts
				.withValue(ContactsContract.Data.DATA1, data.data1)
				.withValue(ContactsContract.Data.DATA2, data.data2)
				.withValue(ContactsContract.Data.DATA3, data.data3)
				.withValue(ContactsContract.Data.DATA4, data.data4)
				.withValue(ContactsContract.Data.DATA5, data.data5)
				.withValue(ContactsContract.Data.DATA6, data.data6)
				.withValue(ContactsContract.Data.DATA7, data.data7)
				.withValue(ContactsContract.Data.DATA8, data.data8)
				.withValue(ContactsContract.Data.DATA9, data.data9)
				.withValue(ContactsContract.Data.DATA10, data.data10)
				.withValue(ContactsContract.Data.DATA11, data.data11)
				.withValue(ContactsContract.Data.DATA12, data.data12)
				.withValue(ContactsContract.Data.DATA13, data.data13)
				.withValue(ContactsContract.Data.DATA14, data.data14)
				.withValue(ContactsContract.Data.DATA15, data.data15)
				.build();
		ops.add(op);
	}

	@Override
	public void buildDeleteTextFieldsOpertions(
			ArrayList<ContentProviderOperation> ops, Contact c) {
		// Deletes every data row of the raw contact except photo rows, so a later
		// buildCreateFieldsOpertions can rewrite the text fields while the photo is kept.
		ContentProviderOperation op = ContentProviderOperation
				.newDelete(CONTENT_URI_RAWCONTACT_DATA)
				.withSelection(
						ContactsContract.Data.RAW_CONTACT_ID + " = ? and "
								+ ContactsContract.Data.MIMETYPE + " <> ?",
						new String[] { "" + c._id,
								ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE })
				.build();
		ops.add(op);
	}

	@Override
	public void buildDeleteAllFieldsOpertions(
			ArrayList<ContentProviderOperation> ops, Contact c) {
		// Unlike the text-only delete above, this also removes photo rows.
		ContentProviderOperation op = ContentProviderOperation
				.newDelete(CONTENT_URI_RAWCONTACT_DATA)
				.withSelection(
						ContactsContract.Data.RAW_CONTACT_ID + " = ? ",
						new String[] { "" + c._id }).build();
		ops.add(op);
	}

	@Override
	public void buildCreateFieldsOpertions(
			ArrayList<ContentProviderOperation> ops, Contact c) {
		// Adds inserts for an existing raw contact, using c._id directly instead of a
		// back-reference; failed fields are reported and skipped as in
		// buildCreateContactOpertions.
		List<Field> fields = c.fields;
		for (Field f : fields) {
			try {
				Data data = f.toData();
				newCreateDataOperation(ops, data, c._id);
			} catch (Exception ex) {
				Utility.errorFeedBack(this.context, ex, "RawContactDao");
				if (f.value != null) {
					IllegalStateException e = new IllegalStateException(
							"mimetype:" + f.mimetype + ";flag:" + f.flag + ";value:" + f.value.toString()
							);
					Utility.errorFeedBack(context, e, "RawContactDao");
				}
			}
		}
	}

	@Override
	public void newCreateDataOperation(ArrayList<ContentProviderOperation> ops,
			Data data, int rawContactId) {
		// Sets raw_contact_id on the caller's Data object before building the insert.
		data.raw_contact_id = rawContactId;
		ContentProviderOperation op = newCreateFieldDataOperation(data);
		ops.add(op);
	}

	@Override
	public ContentProviderOperation newDeleteFieldDataOpertion(int _id) {
		// Targets a single data row by its own _ID, not by raw contact id.
		return ContentProviderOperation
				.newDelete(CONTENT_URI_RAWCONTACT_DATA)
				.withSelection(ContactsContract.Data._ID + " = ? ", new String[] { "" + _id })
				.build();
	}

	@Override
	public void commitPrivateData() {
		PrivateContactData.persist(this.context);
	}

	/**
	 * data.raw_contact_id must already hold the target raw contact id, because it is written as a
	 * plain value, not a back-reference.
	 */
	@Override
	public ContentProviderOperation newCreateFieldDataOperation(Data data) {
		ContentProviderOperation op = ContentProviderOperation
				.newInsert(CONTENT_URI_RAWCONTACT_DATA)
				.withValue(ContactsContract.Data.MIMETYPE, data.mimetype)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, data.raw_contact_id)
				.withValue(ContactsContract.Data.DATA1, data.data1)
				.withValue(ContactsContract.Data.DATA2, data.data2)
				.withValue(ContactsContract.Data.DATA3, data.data3)
				.withValue(ContactsContract.Data.DATA4, data.data4)
				.withValue(ContactsContract.Data.DATA5, data.data5)
				.withValue(ContactsContract.Data.DATA6, data.data6)
				.withValue(ContactsContract.Data.DATA7, data.data7)
				.withValue(ContactsContract.Data.DATA8, data.data8)
				.withValue(ContactsContract.Data.DATA9, data.data9)
				.withValue(ContactsContract.Data.DATA10, data.data10)
				.withValue(ContactsContract.Data.DATA11, data.data11)
				.withValue(ContactsContract.Data.DATA12, data.data12)
				.withValue(ContactsContract.Data.DATA13, data.data13)
				.withValue(ContactsContract.Data.DATA14, data.data14)
				.withValue(ContactsContract.Data.DATA15, data.data15)
				.build();
		return op;
	}

	@Override
	public int updateContactDirty(int dirty) {
		ContentResolver cr = context.getContentResolver();
		ContentValues contentValues = new ContentValues();
		contentValues.put(RawContacts.DIRTY, dirty);
		long d=System.currentTimeMillis();
		// A null selection sets DIRTY on every raw contact row; the result is the number of rows
		// the provider reports as changed, and the log includes the elapsed milliseconds.
		int update = cr.update(CONTENT_URI_RAWCONTACT, contentValues, null, null);
		Log.d("RawContactDaoImpl", "update all contact dirty = " + dirty + ", effict: " + update+","+(System.currentTimeMillis()-d));
		return update;
	}

	@Override
	public RawContact getRawContactByPhoneNo(String phoneNo) {
		// The number must equal the stored phone DATA1 exactly; only the first matching row is
		// used, and the result is null if there is no match or the raw contact has no structured
		// name row.
		Cursor c = getRawContactCursorByPhoneNo(phoneNo);
		RawContact rawContact = null;
		if (c != null) {
			if (c.moveToFirst()) {
				Data phone = this.cursorToContactData(c);
				rawContact = this.getExtendRawContactInfo(phone.raw_contact_id,
						phoneNo);
			}
			c.close();
		}
		return rawContact;
	}

	private Cursor getRawContactCursorByPhoneNo(String phoneNo) {
		Cursor c = context.getContentResolver().query(
				CONTENT_URI_RAWCONTACT_DATA,
				CONTACT_DATA_FIELDS,
				constructGetRawContactCursorByPhoneNoWhere(),
				new String[] { CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phoneNo },
				null);
		return c;
	}

	/**
	 * Protected so that a subclass can change how a number is matched; the two placeholders bind
	 * the phone mimetype and the number.
	 */
	protected String constructGetRawContactCursorByPhoneNoWhere() {
		return ContactsContract.Data.MIMETYPE + " = ? and "
				+ CommonDataKinds.Phone.DATA1 + " = ? ";
	}

	/**
	 * Reads the structured name row and uses its DATA1, the display name, as displayName; only the
	 * first such row counts.
	 */
	private RawContact getExtendRawContactInfo(int raw_contact_id, String phoneNo) {
		Cursor c = context.getContentResolver().query(
				CONTENT_URI_RAWCONTACT_DATA,
				CONTACT_DATA_FIELDS,
				ContactsContract.Data.RAW_CONTACT_ID + " = ? and "
						+ ContactsContract.Data.MIMETYPE + " = ? ",
				new String[] { String.valueOf(raw_contact_id),
						CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
				null);
		RawContact rawContact = null;
		if (c != null) {
			if (c.moveToFirst()) {
				Data phone = this.cursorToContactData(c);
				rawContact = new RawContact();
				rawContact._id = raw_contact_id;
				rawContact.phoneNo = phoneNo;
				rawContact.displayName = phone.data1;
			}
			c.close();
		}
		return rawContact;
	}

	/**
	 * Same lookup as the private overload above, but the result has no phoneNo set.
	 */
	public RawContact getExtendRawContactInfo(int raw_contact_id) {
		Cursor c = context.getContentResolver().query(
				CONTENT_URI_RAWCONTACT_DATA,
				CONTACT_DATA_FIELDS,
				ContactsContract.Data.RAW_CONTACT_ID + " = ? and "
						+ ContactsContract.Data.MIMETYPE + " = ? ",
				new String[] { String.valueOf(raw_contact_id),
						CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
				null);
		RawContact rawContact = null;
		if (c != null) {
			if (c.moveToFirst()) {
				Data phone = this.cursorToContactData(c);
				rawContact = new RawContact();
				rawContact._id = raw_contact_id;
				rawContact.displayName = phone.data1;
			}
			c.close();
		}
		return rawContact;
	}

	@Override
	public List<RawContact> getRawContactListByPhoneNos(String phoneNos) {
		// phoneNos is pasted verbatim into the IN clause, so the numbers must already be quoted
		// and comma-separated.
		Cursor c = context.getContentResolver().query(
				CONTENT_URI_RAWCONTACT_DATA,
				CONTACT_DATA_FIELDS,
				constructGetRawContactListByPhoneNosWhere(phoneNos),
				new String[] { CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
				null);
		List<RawContact> rawContacts = new ArrayList<RawContact>();
		if (c != null) {
			// Runs one name query per matching phone row; a raw contact that matches several
			// numbers is added once per number, and one with no name row is left out.
			while (c.moveToNext()) {
				Data phone = this.cursorToContactData(c);
				RawContact rawContact = this.getExtendRawContactInfo(
						phone.raw_contact_id, phone.data1);

                if (rawContact != null) {
                    rawContacts.add(rawContact);
                }
            }
			c.close();
		}
		return rawContacts;
	}

	/**
	 * Only the mimetype is bound as a parameter; the number list is inserted as text.
	 */
	protected String constructGetRawContactListByPhoneNosWhere(String phoneNos) {
		return ContactsContract.Data.MIMETYPE + " = ? and "
				+ CommonDataKinds.Phone.DATA1 + " in ( " + phoneNos + ") ";
	}

	/**
	 * Keys are phone numbers normalized with SmsUtil.formatPhone, and values are raw contact ids
	 * as text, not names; a later row with the same normalized number replaces the earlier one.
	 */
	public Map<String, String> loadAllPhoneNo2DisplayNameMap() {
		Cursor c = context.getContentResolver().query(
				CONTENT_URI_RAWCONTACT_DATA,
				CONTACT_DATA_FIELDS,
				constructLoadAllPhoneNo2DisplayNameMapWhere(),
				new String[] { CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
				null);
		Map<String, String> phone2NameMap = new HashMap<String, String>();
		if (c != null) {
			while (c.moveToNext()) {
				Data phone = this.cursorToContactData(c);
				phone2NameMap.put(SmsUtil.formatPhone(phone.data1), ""
						+ phone.raw_contact_id);
			}
			c.close();
		}
		return phone2NameMap;
	}

	protected String constructLoadAllPhoneNo2DisplayNameMapWhere() {
		return ContactsContract.Data.MIMETYPE + " = ? ";
	}

	@Override
	public int traverseData(int totalRows, int cur, Cursor dataCursor) {
		return 0;
	}

	@Override
	public int queryRawContactNumber() {
		Cursor contact_cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			String[] projection = {RawContacts._ID};
			String selection = constructQueryRawContactNumberWhere();
			contact_cursor = resolver.query(
					RawContacts.CONTENT_URI,
					projection,
					selection,
					null, null
			);
			if (contact_cursor == null) {
				return 0;
			} else {
				return contact_cursor.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (contact_cursor != null) {
				contact_cursor.close();
				contact_cursor = null;
			}
		}

		return 0;
	}

	/**
	 * Protected so that a subclass can change which raw contacts are counted; by default, those
	 * not marked deleted.
	 */
	protected String constructQueryRawContactNumberWhere() {
		return RawContacts.DELETED + " = 0 ";
	}
}
