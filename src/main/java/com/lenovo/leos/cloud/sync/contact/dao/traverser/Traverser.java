/*
 * Contract for walking a data cursor from position from out of total, returning the position
 * reached.
 */
package com.lenovo.leos.cloud.sync.contact.dao.traverser;

import android.database.Cursor;

public interface Traverser {
    int traverseData(int total, int from, Cursor dataCursor);
}
