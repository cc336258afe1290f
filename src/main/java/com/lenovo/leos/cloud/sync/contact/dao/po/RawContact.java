/*
 * Plain holder for a raw contact row: ids, dirty, deleted and starred flags, four sync columns,
 * version, the owning account, and a phone number and display name. It is filled either by the
 * constructors from an id and a source id, which may arrive as a Long, or by build from a Field.
 * toString gives a one-line dump.
 */
package com.lenovo.leos.cloud.sync.contact.dao.po;

import com.lenovo.leos.cloud.sync.contact.manager.vo.field.Field;

public class RawContact {

    public int _id;
    public String sourceid;
    public int dirty;
    public int deleted;
    public int starred;
    public int contact_id;
    public String sync1;
    public String sync2;
    public String sync3;
    public String sync4;
    public int version;
    public String accountType; // The account type to which the raw_contact should belong
    public String accountName; // The account name to which the raw_contact should belong

    public String phoneNo;
    public String displayName;
    public RawContact() {
    }

    public RawContact(String currentUser, int id, String sid) {
        this._id = id;
        this.sourceid = sid;
    }

    /**
     * A null Long gives a null sourceid; otherwise sourceid is the number's decimal text, e.g. 42L
     * becomes "42".
     */
    public RawContact(String currentUser, int id, Long sid) {
        this._id = id;
        this.sourceid = sid==null?null:String.valueOf(sid);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("_id=").append(_id).append(',');
        sb.append("sourceid=").append(sourceid).append(',');
        sb.append("dirty=").append(dirty).append(',');
        sb.append("deleted=").append(deleted).append(',');
        sb.append("starred=").append(starred).append(',');

        sb.append("sync1=").append(sync1).append(',');
        sb.append("sync2=").append(sync2).append(',');
        sb.append("sync3=").append(sync3).append(',');
        sb.append("sync4=").append(sync4).append(',');
        sb.append("accountType=").append(accountType).append(',');
        sb.append("accountName=").append(accountName).append(',');
        sb.append("phoneNo=").append(phoneNo).append(',');
        sb.append("displayName=").append(displayName);
        return sb.toString();
    }

    /**
     * Copies only id, starred and source id from the field; every other member keeps its default
     * of 0 or null.
     */
    public static RawContact build(Field field) {
        RawContact rawContact = new RawContact();
        rawContact._id = field.cid;
        rawContact.starred = field.stared;
        rawContact.sourceid = field.sid;
        return rawContact;
    }
}
