/*
 * Implements BookmarkDao with no local store behind it: getLocalCount always returns 0, create
 * always returns null, and traverseAll, update and delete return without doing anything, so the
 * visitor is never called.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.dao;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.task.po.Bookmark;

public class GreenTeaBookmarkImpl implements BookmarkDao {

	@Override
	public int getLocalCount(Context context) {
		return 0;
	}

	@Override
	public void traverseAll(Context context, Visitor visitor)
			throws UserCancelException {
		
	}

	@Override
	public void delete(Context context, String bookmarkId) {
		
	}

	@Override
	public String create(Context context, Bookmark bookmark) {
		return null;
	}

	@Override
	public void update(Context context, Bookmark bookmark) {
		
	}

}
