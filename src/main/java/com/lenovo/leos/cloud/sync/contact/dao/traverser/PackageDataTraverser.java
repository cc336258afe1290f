/*
 * Walks a cursor of contact data rows and groups consecutive rows that share a raw contact id.
 * Each group, with a RawContact built from its first row, is handed to a ContactVisitor. Rows must
 * arrive sorted by raw contact id; otherwise one contact is split into several groups.
 */
package com.lenovo.leos.cloud.sync.contact.dao.traverser;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.sync.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.sync.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.contact.dao.po.RawContact;

import java.util.ArrayList;
import java.util.List;

public class PackageDataTraverser extends TraverserAdapter{

    private RawContactDao.ContactVisitor visitor;

    public PackageDataTraverser(Context context, String currentUser, RawContactDao.ContactVisitor visitor) {
        super(context, currentUser);
        this.visitor = visitor;
    }

    /**
     * cur starts at from and rises by one per row read, so the position passed to the visitor
     * counts data rows, not contacts; the return value is the position reached.
     */
    public int traverseData(int total, int from, Cursor dataCursor) {
        int cur = from;
        int started = -1;
        int idx = 0;
        int count = dataCursor.getCount();
        RawContact parent = null;
        List<Data> datas = new ArrayList<Data>();
        while (dataCursor.moveToNext()) {
            Data data = cursorToContactData(dataCursor);
            int cid = data.raw_contact_id;
            // A change of raw contact id closes the previous group: with ids 5, 5, 7 the group [5,
            // 5] is visited when the 7 row arrives. A false answer from the visitor ends the walk
            // before the current row is added.
            if (started != -1 && started != cid && datas.size() > 0) {
                parent = buildRawContactFromFields(context, datas);
                if (!visitor.onVisit(parent, datas, cur - 1, total)) {
                    return cur;
                }
                datas.clear();
            }
            idx++;
            // The last row has no following row to close its group, so it is appended and the
            // final group is visited here.
            if (idx == count) {
                datas.add(data);
                parent = buildRawContactFromFields(context, datas);
                visitor.onVisit(parent, datas, cur, total);
            } else {
                datas.add(data);
                started = cid;
            }
            cur++;
        }
        return cur;
    }

    /**
     * Builds the raw contact of a group from its first data row.
     */
    private RawContact buildRawContactFromFields(Context context, List<Data> datas) {
        // The source id is looked up for the current user through PrivateContactData instead of
        // being taken from the row.
        RawContact contact = new RawContact();
        contact._id = datas.get(0).raw_contact_id;
        contact.starred = datas.get(0).stared;
        contact.sourceid = PrivateContactData.getContactSid(context, contact._id, currentUser);
        return contact;
    }


}
