/*
 * Visits each data row of a cursor on its own, passing the row and a running position to a
 * DataVisitor. The walk ends when the cursor is exhausted or the visitor returns false.
 */
package com.lenovo.leos.cloud.sync.contact.dao.traverser;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.sync.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.contact.dao.po.Data;

public class SingleDataTraverser extends TraverserAdapter {

    private RawContactDao.DataVisitor visitor;

    public SingleDataTraverser(Context context, String currentUser, RawContactDao.DataVisitor visitor) {
        super(context, currentUser);
        this.visitor = visitor;
    }

    public int traverseData(int total, int from, Cursor dataCursor) {
        int cur = from;
        while (dataCursor.moveToNext()) {
            Data data = cursorToContactData(dataCursor);
            // The position is increased before the check, so the returned value is one past the
            // row that got false; e.g. starting from 10 and stopping on the first row returns 11.
            if (!visitor.onVisit(data, cur++, total)) {
                break;
            }
        }
        return cur;
    }

    /**
     * @param visitor the visitor to set
     */
    public void setVisitor(RawContactDao.DataVisitor visitor) {
        this.visitor = visitor;
    }

    /**
     * @return the visitor
     */
    public RawContactDao.DataVisitor getVisitor() {
        return visitor;
    }

}
