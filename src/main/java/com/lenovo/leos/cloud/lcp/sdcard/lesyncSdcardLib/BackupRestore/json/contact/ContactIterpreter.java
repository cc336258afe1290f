/*
 * Restore-side interpreter for contacts that skips contacts whose name already exists on the
 * phone. When the Contact type begins, it queries every display name on the phone into mCursor.
 * Each backup entity is then unpacked into a Contact, and null is returned when its name matches a
 * phone contact. When any type ends, it calls FileUtils.restoreLessContact2Phone and closes the
 * cursor, so begin must come before the entities and end must come last.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.Iterpreter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.contact.property.Contact;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.StringUtil;

import org.json.JSONObject;

public class ContactIterpreter extends Iterpreter
{
    /**
     * Opened by the begin callback and closed and cleared by the end callback. If the query fails
     * it stays null, and no contact is treated as a duplicate.
     */
    private Cursor mCursor;
    private int mCount = 0;
    
    public ContactIterpreter(Context context,int count)
    {
        super(context);
        mCount = count;
    }

    @Override
    public int getCount()
    {
        return mCount;
    }

    @Override
    public void onNewEntityTypeBeginIternal(BackupEntity.EntityType entityType)
    { // 单独处理每一个EntityType两端的函数
        if (getEntityType() == entityType)
        {
            try
            {
                String[] projection=new String[]{ContactsContract.Contacts.DISPLAY_NAME};
                mCursor = mContext.getContentResolver().query(
                        ContactsContract.Contacts.CONTENT_URI, projection, null,
                        null, null);
            }
            catch (Exception e)
            {
                mCursor = null;
            }

        }
    }

    @Override
    public void onNewEntityTypeEndIternal(BackupEntity.EntityType entityType)
    {
        // Runs for any entity type, before the cursor is closed.
        FileUtils.restoreLessContact2Phone(mContext);
        
        if (mCursor != null && !mCursor.isClosed())
        {
            mCursor.close();
            mCursor = null;
        }
    }

    @Override
    protected IEntity implentIterpeter(BackupEntity entity)
    {
        JSONObject json = entity.getEntityJsonObj();

        Contact contact = new Contact();
        contact.unpack(json.toString());

        // Returning null means the contact is skipped rather than restored.
        if (isAlreadyInPhone(contact))
            return null;

        return contact;
    }

    @Override
    public BackupEntity.EntityType getEntityType()
    {
        return BackupEntity.EntityType.Contact;
    }

    /**
     * 判断联系人是否已经在手机中存在,如果存在,则不需要恢复 通过名字来判断吧
     * 
     * @param contact
     *            contact
     * @return boolean
     */
    private boolean isAlreadyInPhone(Contact contact)
    {
        // A missing cursor or a missing or empty name never counts as a duplicate, so such
        // contacts are always restored.
        if (null == mCursor || null == contact)
        {
            return false;
        }

        if (contact.getDisplayName() == null)
        {
            return false;
        }
        String displayName = contact.getDisplayName().getDisplayName();
        if (StringUtil.isEmpty(displayName))
        {
            return false;
        }
        displayName = displayName.trim();
        // Scans all phone names for every contact. For example, a backup name "  Alice " trims to
        // "Alice", which equalsIgnoreCase "alice", so the contact is reported as already present.
        for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor.moveToNext())
        {
            String name = FileUtils.getStringFromCursor(mCursor,
                    ContactsContract.Contacts.DISPLAY_NAME);
            if ( name != null && name.trim().equalsIgnoreCase(displayName))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getModuleType()
    {
    	return 1;
    }

}
