package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.dao;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.task.po.Bookmark;

/**
 * <p>
 * 书签数据操作接口
 * </p>
 */
public interface BookmarkDao {

	/**
	 * <p>
	 * 遍历所有书签
	 * </p>
	 * 
	 * @param context the context
	 * @param visitor the visitor
	 * @throws UserCancelException if user cancel.
	 */
	void traverseAll(Context context, Visitor visitor) throws UserCancelException;

	/**
	 * <p>
	 * 获取本地书签数量
	 * </p>
	 * 
	 * @param context the context
	 * @return the local bookmark count.
	 */
	int getLocalCount(Context context);
	
	/**
	 * <p>
	 * 创建指定书签数据到本地
	 * </p>
	 * 
	 * @param context the context
	 * @param bookmark the bookmark
	 * @return the new bookmark id.
	 */
	String create(Context context, Bookmark bookmark);
	
	/**
	 * <p>
	 * 更新书签数据
	 * </p>
	 * 
	 * @param context the context
	 * @param bookmark the bookmark
	 */
	void update(Context context, Bookmark bookmark);
	
	/**
	 * <p>
	 * 删除指定书签数据
	 * </p>
	 * 
	 * @param context the context
	 * @param bookmarkId the bookmark id.
	 */
	void delete(Context context, String bookmarkId);
	

	/**
	 * Callback for traverseAll, given each bookmark with its position and the total count; each
	 * implementation decides how the returned boolean is used.
	 */
	public static interface Visitor {
		boolean onVisit(Bookmark bookmark, int position, int total);
	}
	
}
