/*
 * Declares the data-access contract for raw contacts and their Data rows. Traversal is
 * visitor-based and comes in several forms: all contacts, visible or invisible contacts, a
 * caller's where clause, or a custom MIME type. Other members build ContentProviderOperation
 * objects for inserts, updates and deletes, some of them added into a caller's list rather than
 * returned. There are also lookups by id or phone number, count and dirty-flag calls, and calls
 * that read or write the stored sid of a contact.
 */
package com.lenovo.leos.cloud.sync.contact.dao;

import android.content.ContentProviderOperation;

import com.lenovo.leos.cloud.sync.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.Contact;

import java.util.ArrayList;
import java.util.List;

public interface RawContactDao {  
     
    
    void traverseAllContact(ContactVisitor visitor);
    
    void traverseAllVisibleContact(ContactVisitor visitor, String customMiMeType);
    
    void traverseAllInvisibleContact(ContactVisitor visitor);
    
    /**
     * Receives each raw contact together with its Data rows, plus a position and a total; the
     * boolean result is the visitor's answer on whether to go on.
     */
    interface ContactVisitor {  
        boolean onVisit(RawContact rawcontact, List<Data> contactData, int current, int total);  
    }  
    
    void traverseContactData(DataVisitor visitor, String where);
    
    interface DataVisitor {  
        boolean onVisit(Data contactData, int current, int total);  
    }
    
    void fastTraverseVisibleContact(ContactVisitor visitor);
    
    void fastTraverseVisibleContact(ContactVisitor visitor, String customMiMeType);
    
    void traverseAllContactData(DataVisitor visitor, String customMiMeType);
    
    /**
     * Returns nothing and takes the caller's operation list, so the built operations go into that
     * list instead of coming back as a value.
     */
    void newCreateDataOperation(ArrayList<ContentProviderOperation> list, Data data, int backrefIndex);
    
    ContentProviderOperation newCreateFieldDataOperation(Data data);
    
    ContentProviderOperation newDeleteOpertion(int clientId);
    
    ContentProviderOperation newUpdateOpertion(RawContact contact);

    void traverseContact(ContactVisitor visitor, String where);
    
    /**
     * Unlike ContactVisitor, it gets only the RawContact row, with no Data list.
     */
    public interface RawContactVisitor {  
        boolean onVisit(RawContact rawcontact, int current, int total);  
    } 
    
    
    ContentProviderOperation newLogicalDeleteOpertion(int id);
    
    List<RawContact> getRawContactListByPhoneNos(String phoneNos);
    
    Data queryContactData(int dataId);
    
    ContentProviderOperation newUpdateOpertion(RawContact contact, String... fields);
    
    ContentProviderOperation newDeleteFieldDataOpertion(int contactDataId);
    
    void buildDeleteTextFieldsOpertions(ArrayList<ContentProviderOperation> list, Contact contact);
    

    void buildCreateContactOpertions(ArrayList<ContentProviderOperation> list, Contact contact);
    
    void buildCreateFieldsOpertions(ArrayList<ContentProviderOperation> list, Contact contact);
    
    void traverseRawContacts(RawContactVisitor rawContactVisitor, String where, String[] selectionArgs);
    
    void deleteContactGSid(int sourceId);
    
    void traverseContact(ContactVisitor visitor, String where, String[] selectionArgs);
    
    int queryRawContactNumber();
    
    void buildDeleteAllFieldsOpertions(ArrayList<ContentProviderOperation> list, Contact contact);

    void traverseContactData(DataVisitor visitor, String where, String[] selectionArgs, String orderBy);

    RawContact getRawContactByPhoneNo(String phoneNo);

    RawContact queryRawContact(int id);
    
    int updateContactDirty(int id);
    
    int queryContactCId(String lid);

    void updateContactGSid(RawContact cid);

    String queryContactSId(int id);

    void commitPrivateData();

    /**
     * An interface field, so it is implicitly public static final. PhoneRawContactDaoImpl matches
     * it inside lower-cased account types to leave out SIM contacts.
     */
    String SIM_LOWER = "sim";
}
