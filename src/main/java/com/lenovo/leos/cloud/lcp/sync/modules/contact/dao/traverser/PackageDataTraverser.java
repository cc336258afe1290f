/*
 * Walks a cursor of contact data rows, groups consecutive rows that share a raw contact id, and
 * hands each group to the ContactVisitor with a RawContact built from the group's first row. Rows
 * of one contact must be adjacent in the cursor, because a group closes as soon as the id changes.
 * The returned index lets the caller continue the row numbering.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.traverser;

import android.database.Cursor;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;

import java.util.ArrayList;
import java.util.List;

public class PackageDataTraverser extends TraverserAdapter {
	
	private RawContactDao.ContactVisitor visitor;
	
	public PackageDataTraverser(String currentUser,RawContactDao.ContactVisitor visitor) {
		super(currentUser);
		this.visitor = visitor;
	}

	@Override
	public int traverseData(int sendCount, int index, Cursor cursor) {
		
		int colCount = cursor.getCount();
		int row = 0;
		int cid = -1, curCid = -1;
		List<Data> fieldList = new ArrayList<Data>();
		
		while (cursor.moveToNext()) {
			
			Data field = this.cursorToContactData(cursor);
			
			curCid = field.rawContactId;
			
			// When the id changes, the finished group is flushed with index - 1, the index of its
			// last row; for ids 5,5,7 the third row flushes [5,5].
			if ((cid != -1 && cid != curCid)
					&& fieldList.size() > 0) {
				
				RawContact rawContact = buildRawContactFromFields(fieldList);
				boolean hasNext = visitor.onVisit(rawContact,
						fieldList, index - 1, sendCount);
				if (!hasNext) {
					return index;
				}
				
				fieldList.clear();
				
			}

			row++;

			// The last row is added and its group visited here, because no later row would trigger
			// the flush above.
			if (row == colCount) {
				fieldList.add(field);
				RawContact rawContact = buildRawContactFromFields(fieldList);
				visitor.onVisit(rawContact, fieldList, index,
						sendCount);
			}
			else {
				fieldList.add(field);
				cid = curCid;
			}

			index++;

		}
		
		return index;
		
	}
	
	private RawContact buildRawContactFromFields(List<Data> fieldList){
	    RawContact rawContact = new RawContact();
	    rawContact.cid = fieldList.get(0).rawContactId;
	    rawContact.starred = fieldList.get(0).stared;
	    rawContact.sourceid = PrivateContactData.getContactSid(rawContact.cid, currentUser);
	    
	    return rawContact;
	}
	
}
