/*
 * Restricts raw-contact queries inherited from RawConatactDaoImpl to contacts stored on the phone,
 * leaving out SIM contacts. On first use, checkAndBuildMTKWhere builds a filter once and caches it
 * in wherePhone. The filter rejects account types whose lower-cased name contains "sim". When the
 * indicate_phone_or_sim_contact column can be queried, it also rejects rows where that column is 1
 * or more. The overridden cursor and where-building methods append this filter, in parentheses, to
 * their own conditions.
 */
package com.lenovo.leos.cloud.sync.contact.dao.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.dao.RawContactDao;

public class PhoneRawContactDaoImpl extends RawConatactDaoImpl {

    /**
     * Null until the first query that needs it; after that it is reused for the life of this
     * instance.
     */
    String wherePhone = null;
    private PhoneRawContactDaoImpl(Context context, String currentUser) {
        super(context, currentUser);
    }

    private PhoneRawContactDaoImpl(Context context) {
        this(context, Utility.getUserName(context));
    }
    
    // MTK ROMs mark SIM contacts with indicate_phone_or_sim_contact; use it when the column is queryable
    private void checkAndBuildMTKWhere() {
        if(wherePhone == null) {
            Cursor cursor = null;
            try {
                ContentResolver cr = context.getContentResolver();
                // A query that throws is treated like a null cursor: the extra column is assumed
                // absent, and the exception is dropped.
                cursor = cr.query(CONTENT_URI_RAWCONTACT, CONTACT_FIELDS, " indicate_phone_or_sim_contact >= 1 ", null, null);
            } catch (Exception e) {
            }
            
            String accountType = RawContacts.ACCOUNT_TYPE;
            StringBuilder sb = new StringBuilder();
            // The cursor only proves the column can be queried. It is closed at once, and its rows
            // are not read.
            if(cursor != null) {
                cursor.close();
                sb.append("(").append(accountType).append(" is null ").append(" or ").append(" lower(").append(accountType).append(")")
                .append(" not like ").append(" '%").append(RawContactDao.SIM_LOWER)
                .append("%'").append(")");
                sb.append(" and (indicate_phone_or_sim_contact is null or indicate_phone_or_sim_contact < 1)");
            } else {
                // This form has a top-level "or" and no outer parentheses. Every user of
                // wherePhone wraps it in parentheses before joining it with "and", so the "or"
                // cannot bind to the caller's conditions.
                sb.append(accountType).append(" is null ").append(" or ").append(" lower(").append(accountType).append(")")
                .append(" not like ").append(" '%").append(RawContactDao.SIM_LOWER)
                .append("%'");
              
            }
            wherePhone = sb.toString();
        }
    }
    
    protected Cursor getContactCursor(Context context, String where, String[] selectionArgs,
            String orderBy) {
         
        String wherePhone2 = wrapPhoneWhere(where);
        
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.query(CONTENT_URI_RAWCONTACT, CONTACT_FIELDS, wherePhone2,
                selectionArgs, orderBy);
    }

    /**
     * A null or empty where yields the filter alone. Otherwise, for example, "deleted = 0" becomes
     * "deleted = 0 and (<filter>)".
     */
    private String wrapPhoneWhere(String where) {
        
        checkAndBuildMTKWhere();
        
        String wherePhone2 = where;
        if(TextUtils.isEmpty(where)) {
            wherePhone2 = wherePhone;
        } else {
            wherePhone2 += " and (" + wherePhone + ")";
        }
        return wherePhone2;
    }
    
    protected Cursor getAllContactDataCursor(Context context, String where, String[] selectionArgs,
            String orderBy) {
        
        String wherePhone2 = wrapPhoneWhere(where);
        
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.query(CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS, wherePhone2,
                selectionArgs, orderBy);
    }

    /**
     * Leaves two placeholders, so the caller's selection arguments must supply the MIME type first
     * and the phone number second.
     */
    @Override
    protected String constructGetRawContactCursorByPhoneNoWhere() {
        //需要增加条件来过过滤掉sim联系人
        String selection = ContactsContract.Data.MIMETYPE + " = ? and " + Phone.NUMBER
                + " = ? ";
        
        checkAndBuildMTKWhere();
        
        selection = selection + " and (" + wherePhone + ")";
        
        return selection;
    }
    
    @Override
    protected String constructGetRawContactListByPhoneNosWhere(String phoneNos) {
        String selection = ContactsContract.Data.MIMETYPE + " = ? and " + Phone.NUMBER
                + " in ( " + phoneNos + ") ";
        
        checkAndBuildMTKWhere();
        
        selection = selection + " and (" + wherePhone + ")";
        
        return selection;
    }
    
    protected String constructLoadAllPhoneNo2DisplayNameMapWhere() {
        String selection = ContactsContract.Data.MIMETYPE + " = ? ";
        
        checkAndBuildMTKWhere();
       
        selection = selection + " and (" + wherePhone + ")";
        
        return selection;
    }
    
    /**
     * Counts only raw contacts not flagged deleted, and narrows them to phone contacts.
     */
    protected String constructQueryRawContactNumberWhere() {
        String selection =  " deleted = 0 ";
       
        checkAndBuildMTKWhere();
       
        selection = selection + " and (" + wherePhone + ")";
        
        return selection;
    }
}
