/*
 * Answers each query by creating a fresh DAO or AppManagerImpl on every call and delegating to it;
 * no result is cached. The two app counts catch an IOException, log it and report 0.
 * queryLocalAppInfoList logs the exception and rethrows it.
 */
package com.lenovo.leos.cloud.lcp.sdcard.manager;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.AppManager;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.AppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.impl.CalllogDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.RawContactDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.IOException;
import java.util.List;

public class SdCardManagerImpl implements SdCardManager {

	/**
	 * Read once when the object is built; only the MMS and call log queries use it.
	 */
	private Context context = ContextUtil.getContext();

	@Override
	public int getLocalContactCount() {
		RawContactDaoImpl rawContactDaoImpl = new RawContactDaoImpl();
		return rawContactDaoImpl.queryLocalContactNumber();
	}

	@Override
	public int getLocalSmsCount() {
		SmsDaoV2Impl smsDao = new SmsDaoV2Impl();
		return smsDao.getSmsSize(null, null);
	}

	@Override
	public int getLocalMmsCount() {
		MmsDaoImpl mmsDao = new MmsDaoImpl();
		return mmsDao.doQueryLocalMmsNumber(context);
	}

	@Override
	public int getLocalCalllogCount() {
		CalllogDaoImpl calllogDao = new CalllogDaoImpl();
		return calllogDao.queryLocalCalllogNumber(context);
	}

	@Override
	public int getLocalCalendar() {
		CalendarDaoImpl calendarDao = new CalendarDaoImpl();
		return calendarDao.getEventCount();
	}

	@Override
	public int getLocalAppCount() {
		AppManager appManager = new AppManagerImpl();
		try {
			// The two app counts differ only in the flag passed to queryLocalAppList; each returns
			// the size of the list it gets back.
			return appManager.queryLocalAppList(false).size();
		} catch (IOException e) {
			LogUtil.w(e);
			// A failed query and an empty app list both produce 0, so callers cannot tell them
			// apart.
			return 0;
		}
	}

	@Override
	public int getLocalAppAndDataCount() {
		AppManager appManager = new AppManagerImpl();
		try {
			return appManager.queryLocalAppList(true).size();
		} catch (IOException e) {
			LogUtil.w(e);
			return 0;
		}
	}

	@Override
	public List<AppInfo> queryLocalAppInfoList(boolean needDataSize)
			throws IOException {
		AppManager appManager = new AppManagerImpl();
		List<AppInfo> appInfoList = null;
		try {
			appInfoList = appManager.queryLocalAppList(needDataSize);
		} catch (IOException e) {
			LogUtil.w(e);
			// The exception is rethrown after logging, so the initial null is never returned to
			// the caller.
			throw e;
		}
		return appInfoList;
	}

}
