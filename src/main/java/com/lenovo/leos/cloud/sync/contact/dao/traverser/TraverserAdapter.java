/*
 * Base class for the traversers: it keeps the context and the user and turns the current cursor
 * row into a Data object. It attaches the per-user sid from PrivateContactData, leaving subclasses
 * to implement only traverseData.
 */
package com.lenovo.leos.cloud.sync.contact.dao.traverser;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.sync.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.sync.contact.dao.po.Data;

public abstract class TraverserAdapter implements Traverser {

    protected String currentUser;
    protected Context context;

    public TraverserAdapter(Context context, String currentUser) {
        this.context = context;
        this.currentUser = currentUser;
    }

    /**
     * Expects a projection in this order: _id, mimetype, raw_contact_id, data1 to data14, the
     * data15 blob, then the starred flag at index 18. Any exception is printed and the partly
     * filled Data is still returned, so fields after the failing column keep their defaults.
     */
    public Data cursorToContactData(Cursor cursor) {
        Data data = new Data();
        try {
            data._id = cursor.getInt(0);
            data.mimetype = cursor.getString(1);
            data.raw_contact_id = cursor.getInt(2);
            data.data1 = filterSpecialChar(cursor.getString(3));
            data.data2 = filterSpecialChar(cursor.getString(4));
            data.data3 = filterSpecialChar(cursor.getString(5));
            data.data4 = filterSpecialChar(cursor.getString(6));
            data.data5 = filterSpecialChar(cursor.getString(7));
            data.data6 = filterSpecialChar(cursor.getString(8));
            data.data7 = filterSpecialChar(cursor.getString(9));
            data.data8 = filterSpecialChar(cursor.getString(10));
            data.data9 = filterSpecialChar(cursor.getString(11));
            data.data10 = filterSpecialChar(cursor.getString(12));
            data.data11 = filterSpecialChar(cursor.getString(13));
            data.data12 = filterSpecialChar(cursor.getString(14));
            data.data13 = filterSpecialChar(cursor.getString(15));
            data.data14 = filterSpecialChar(cursor.getString(16));
            data.data15 = cursor.getBlob(17);
            data.stared = cursor.getInt(18);
            // One lookup per row; PackageDataTraverser looks up the sid again for each group's
            // RawContact.
            data.sid = PrivateContactData.getContactSid(context, data.raw_contact_id, currentUser);
           
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    // Currently passes the value through unchanged.
    private String filterSpecialChar(String dataString) {
        return dataString;
    }

}
