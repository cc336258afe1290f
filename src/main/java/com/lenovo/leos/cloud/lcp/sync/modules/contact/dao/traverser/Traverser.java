package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.traverser;

import android.database.Cursor;

/**
 * Walks the rows of a contacts data cursor. from is the index given to the first visited row and
 * total is passed through to visitors; the return value is the next index after the rows consumed.
 */
public interface Traverser {
    int traverseData(int total, int from, Cursor dataCursor);
}
