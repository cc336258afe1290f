/*
 * Declares data access for raw contacts and their data rows: counting and querying contacts,
 * visitor-based traversal over contacts, raw contacts or data rows, and builders of
 * ContentProviderOperation objects. The build...Opertions methods return nothing and take the
 * caller's operation list, while the new...Opertion methods each return one operation for the
 * caller to place in a batch. ProgressMocker uses queryLocalContactNumber() as its backup contact
 * count when the sync type is 1.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao;

import android.content.ContentProviderOperation;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;

import java.util.List;
import java.util.Map;

public interface RawContactDao {
	String SIM_LOWER = "sim";

	boolean permissionCheck(String... permissions);

	int getContactDataColumn();

	List<String> queryAllAccount();

	List<RawContact> getRawContactListByPhoneNos(String validPhoneNoString);

	Map<String, String> loadAllPhoneNo2DisplayNameMap();

	/**
	 * One overload filters by a MIME type; the other takes a raw selection, selection arguments
	 * and a sort order.
	 */
	void traverseContactData(DataVisitor visitor, String mimeType);

	void traverseContactData(DataVisitor visitor, String selection,
			String[] selectionArgs, String sortOrder);

	void traverseContactGroupData(DataVisitor visitor);
	
	void traverseContactPhotoData(DataVisitor visitor);

    void traverseAllContactData(DataVisitor visitor, final String mimeType);

	int queryContactCId(String contactKey);

	Data queryContactData(int dataId);

	RawContact queryRawContact(int rawContactId);

	String queryContactSId(int rawContactId);

	RawContact getRawContactByPhoneNo(String phoneNo);

	RawContact getExtendRawContactInfo(int rawContactId);

	void fastTraverseVisibleContact(ContactVisitor visitor);
	
	void fastTraverseVisibleContact(ContactVisitor visitor, String account);
	
	void traverseContact(ContactVisitor visitor, String accountName);

	void traverseContact(ContactVisitor visitor, String selection,
			String[] selectionArgs);

	void traverseAllContact(ContactVisitor visitor);

	void traverseAllInvisibleContact(ContactVisitor contactInvisibleVisitor);
	
	void updateContactGSid(RawContact rawContact);

    void traverseAllVisibleContact(ContactVisitor pContactVisitor, final String accountType);

	int queryLocalContactNumber();

	int queryLocalContactNumber(String selection, String[] selectionArgs);

	void buildDeleteNotGroupPortraitFieldsOpertions(
			List<ContentProviderOperation> opertionsList, int rawContactId);

	void buildDeleteGroupFieldsOpertions(
			List<ContentProviderOperation> opertionsList, String groupSid,
			String groupId);

	void buildDeleteTextFieldsOpertions(
			List<ContentProviderOperation> opertionsList, int rawContactId);

	void buildCreateFieldsOpertions(
			List<ContentProviderOperation> opertionsList, Contact destContact,
			DataVisitor visitor);

	void buildCreateFieldsOpertions(
			List<ContentProviderOperation> opertionsList, Contact destContact);

	void buildDeleteAllFieldsOpertions(
			List<ContentProviderOperation> opertionsList, int rawContactId);

	void buildCreateContactOpertions(
			List<ContentProviderOperation> opertionsList, Contact contact);

	void buildCreateContactOpertions(
			List<ContentProviderOperation> opertionsList, Contact contact,
			DataVisitor visitor);

	ContentProviderOperation newDeleteOpertion(int groupId);

	/**
	 * Deletes the raw contact the way an app does (no sync-adapter flag), so the provider only
	 * marks it deleted.
	 */
	ContentProviderOperation newLogicalDeleteOpertion(int cid);

	ContentProviderOperation newDeleteOpertion(String where,
			String[] selectionArgs);

	ContentProviderOperation newDeleteFieldDataOpertion(int dataId);
	
	ContentProviderOperation newDeleteFieldsDataOpertion(String mimetype);
	
	/**
	 * backReferenceIndex is a position within the same operation batch, the way
	 * ContentProviderOperation back references point at an earlier operation's result.
	 */
	void newCreateDataOperation(List<ContentProviderOperation> opertionsList,
			Data data, int backReferenceIndex);

	ContentProviderOperation newCreateFieldDataOperation(Data data);

	ContentProviderOperation newUpdateFieldDataOperation(Data data);

	ContentProviderOperation newUpdateOpertion(RawContact rawContact,
			String... fields);
    ContentProviderOperation newUpdateOpertion(RawContact rawContact);

	ContentProviderOperation newRawDeleteInOpertion(String clientRawIdsStr);

	ContentProviderOperation newRawDeleteNotInOpertion(String clientRawIdsStr);

	int clearRawContacts();

    /**
     * ContactVisitor receives each raw contact together with its list of data rows. DataVisitor
     * receives single data rows, and RawContactVisitor receives bare raw contacts. All three also
     * receive a position and a total.
     */
    interface ContactVisitor {
        boolean onVisit(RawContact contact,
				List<Data> contactData, int position, int total);
    }
    
    interface DataVisitor {
        boolean onVisit(Data data,
				int position, int total);
    }

	void traverseRawContacts(RawContactVisitor rawContactVisitor,
			String selection, String[] selectionArgs);

	public interface RawContactVisitor {
		public boolean onVisit(RawContact rawContact, int position, int count);
	}
}
