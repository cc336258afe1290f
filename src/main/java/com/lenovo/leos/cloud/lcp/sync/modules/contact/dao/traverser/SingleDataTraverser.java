/*
 * Passes each cursor row, converted to Data, to a DataVisitor along with its running index, and
 * stops once the visitor returns false.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.traverser;

import android.database.Cursor;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;

public class SingleDataTraverser extends TraverserAdapter {

	private RawContactDao.DataVisitor visitor;
	
	public SingleDataTraverser(String currentUser,RawContactDao.DataVisitor visitor) {
		super(currentUser);
		this.visitor = visitor;
	}

	@Override
	public int traverseData(int sendCount, int index, Cursor cursor) {

		while (cursor.moveToNext()) {

			Data data = cursorToContactData(cursor);
			
			boolean hasMore = visitor.onVisit(data, index, sendCount);
			
			// The index is incremented before the stop check, so the returned index is one past
			// the last visited row, even on an early stop.
			index++;

			if (!hasMore) {
				break;
			}

		}
		return index;
	}

	public RawContactDao.DataVisitor getVisitor() {
		return visitor;
	}

	public void setVisitor(RawContactDao.DataVisitor visitor) {
		this.visitor = visitor;
	}
	
}
