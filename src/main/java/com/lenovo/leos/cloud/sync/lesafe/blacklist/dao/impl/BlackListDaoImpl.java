/*
 * Reads and writes black-list and white-list phone entries through the ContentResolver of the
 * Context given at construction, with one content URI per list. Each add builds ContentValues,
 * inserts them and turns the returned Uri into a status code. Each query walks a cursor into
 * BlackListRecord objects and closes the cursor in a finally block. No state is kept besides the
 * Context, so the calls need no particular order.
 */
package com.lenovo.leos.cloud.sync.lesafe.blacklist.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.sync.lesafe.blacklist.dao.BlackListDao;
import com.lenovo.leos.cloud.sync.lesafe.blacklist.dao.vo.BlackListRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 黑白名单操作实现类
 * 
 */
public class BlackListDaoImpl implements BlackListDao {
	  
	/**
	 * Used on every call to reach the ContentResolver, so it must be non-null before any method
	 * runs.
	 */
	private Context context;
	
    public static final Uri BLACK_URI = Uri.parse("content://com.lenovo.safecenter.LocalBlackProvider/localblack");
    public static final Uri WHITE_URI = Uri.parse("content://com.lenovo.safecenter.WhitePersonProvider/whiteperson");
    /**
	 * 0表示成功
	 */
	public static final int SUCCESS = 0;

	/**
	 * 1表示失败
	 */
	public static final int FAILED = 1;
	/**
	 * 2表示已存在
	 */
	public static final int EXISTED = 2;

	/**
	 * 3表示禁止
	 */
	public static final int FORBIDDED = 3;

	/**
	 * 开启状态
	 */
	public static final boolean ENABLED = true;
	
    public BlackListDaoImpl(Context context) {
		super();
		this.context = context;
	}
	/**
	 * 添加黑名单时的相关信息
	 */
	public static final class ListTable {
		/**
		 * 用于数据库中，type标示是黑名单
		 */
		public static final int TYPE_BLACK = 2;
		/**
		 * 用于数据库中，type标示来电
		 */
		public static final int TYPE_CALL = 1;
		/**
		 * 用于数据库中，type标示短信
		 */
		public static final int TYPE_SMS = 0;
		/**
		 * 用于数据库中，type标示是白名单
		 */
		public static final int TYPE_WHITE = 1;
		/**
		 * 用于数据库中，type标示全都拦截
		 */
		public static final int TYPE_ALL = 2;
		/**
		 * 用于数据库中，type标示不拦截
		 */
		public static final int TYPE_NONE = 4;

	}
	

	/**
	 * 加入白名单写操作
	 */
	public int addToWhiteList(BlackListRecord vo) {
		ContentValues values = new ContentValues();
		// Only the phone number is written for a white-list entry.
		values.put("phonenumber", vo.phone);
		Uri result = context.getContentResolver().insert(WHITE_URI, values);
		// A null Uri from insert is reported as EXISTED, and any other Uri as SUCCESS; FAILED and
		// FORBIDDED are never returned by these add methods.
		if (result == null)
			return EXISTED;
		return SUCCESS;
	}

	/**
	 * 加入黑名单写操作
	 */
	public int addToBlackList(BlackListRecord vo) {
		ContentValues values = new ContentValues();
		// Black-list entries also carry the record's type field, unlike white-list entries.
		values.put("type", vo.type);
		values.put("phonenumber", vo.phone);
		Uri result = context.getContentResolver().insert(BLACK_URI, values);
		if (result == null)
			return EXISTED;
		return SUCCESS;
	}

	/**
	 * 查询结果,返回BlackListRecord的list
	 */
	public List<BlackListRecord> queryBlackList(String where, String[] whereargs, String orderby) {
		Cursor c = null;
		List<BlackListRecord> rl = new ArrayList<BlackListRecord>();
		try {
			c = context.getContentResolver().query(BLACK_URI, null, where,
					whereargs, orderby);
			// A null cursor skips the loop and returns an empty list.
			while (c != null && c.moveToNext()) {
				BlackListRecord vo = new BlackListRecord();
				// Column indexes are looked up by name on every row; five fields are filled per
				// black-list record.
				vo.addtime = c.getLong(c.getColumnIndex("addtime"));
				vo.name = c.getString(c.getColumnIndex("name"));
				vo.phone = c.getString(c.getColumnIndex("phonenumber"));
				vo.type = c.getInt(c.getColumnIndex("type"));
				vo.isupload = c.getInt(c.getColumnIndex("isupload"));				
				rl.add(vo);
			}
		} finally {
			// The cursor is closed even when reading a row throws.
			if(c!=null) {
				c.close();
			}
		};
		return rl;
	}
	/**
	 * 查询结果,返回BlackListRecord的list
	 */
	public List<BlackListRecord> queryWhiteList(String where, String[] whereargs, String orderby) {
		Cursor c = null;
		List<BlackListRecord> rl = new ArrayList<BlackListRecord>();
		try {
			c = context.getContentResolver().query(WHITE_URI, null, where,
					whereargs, orderby);
			while (c != null && c.moveToNext()) {
				BlackListRecord vo = new BlackListRecord();
				// Only addtime, name and phone are read, so this method leaves type and isupload
				// unset.
				vo.addtime = c.getLong(c.getColumnIndex("addtime"));
				vo.name = c.getString(c.getColumnIndex("name"));
				vo.phone = c.getString(c.getColumnIndex("phonenumber"));
				rl.add(vo);
			}
		} finally {
			if(c!=null) {c.close();}
		};
		return rl;
	}

}
