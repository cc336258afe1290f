/*
 * Static wrappers that forward saving, listing, counting and clearing of user operation log
 * entries to the UserLogDao instance for the given context.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.userlog.UserLogDao;

import java.util.List;
import java.util.Map;

public final class OperateLogTools {
	private OperateLogTools(){
	}
	/**
	 * Each call fetches the DAO through UserLogDao.getInstance; no DAO is held here.
	 */
	public static void save(Context context, UserLog log){
		UserLogDao.getInstance(context).addUserLog(log);
	}
	public static List<Map<String, ?>> getAll(Context context){
		return UserLogDao.getInstance(context).getAll(null);
	}
	/**
	 * 日志表记录条数
	 */
	public static int getLogCount(Context context){
		UserLogDao dao = UserLogDao.getInstance(context);
		return dao.getLogCount();
	}
	
	/**
	 * 清空用户操作日志
	 */
	public static int deleteAll(Context context){
		UserLogDao dao = UserLogDao.getInstance(context);
		return dao.deleteAll();
	}
}
