/*
 * Builds a static in-memory index of the device's calendars from the DAO. Only LOCAL and
 * com.lenovo.lsf.account types are kept, and lookups fall back to the local "PC Sync" calendar,
 * which is created if absent. init must run before any other method, since the maps are null until
 * then. Each init call replaces all the maps and the default.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarAccountManager {
	private static final String TAG = "CalendarManager";
	/**
	 * The cid of the local "PC Sync" calendar, used as the fallback by getCalendar and getCid.
	 */
	private static Long DefaultCalendarCid = null;
	/**
	 * Keys come from makeCalendarKey; for example, "PC Sync" of type LOCAL becomes "PC
	 * Sync_LOCAL".
	 */
	private static Map<String, Long> NameType2Cid;
	private static Map<Long, Calendar> LocalCalendars;// 本地帐户
	private static Map<Long, Calendar> LenovoCalendars;// 联想帐户

	public static void init() throws ClientDbException {
		LocalCalendars = new HashMap<Long, Calendar>();
		LenovoCalendars = new HashMap<Long, Calendar>();
		NameType2Cid = new HashMap<String, Long>();
		DefaultCalendarCid = null;

		CalendarDao dao = new CalendarDaoImpl();
		List<Calendar> calendars = dao.queryCalendars();
		if (calendars == null) {
			LogUtil.i("读写calendar表失败, 同步结束");
			throw new ClientDbException("读写calendar表失败, 同步结束");
		}

		for (Calendar calendar : calendars) {
			boolean local = false;
			long cid = calendar.get_id();
			String accountName = calendar.getAccountName();
			String accountType = calendar.getAccountType();

			if (TextUtils.isEmpty(accountName)
					|| TextUtils.isEmpty(accountType)) {
				// Calendars without a name or type are left out of every map, so
				// isThirdPartyCalendar returns true for them.
				continue;
			}

			// The type is compared ignoring case, but the "PC Sync" name match below is
			// case-sensitive.
			if (accountType.equalsIgnoreCase("LOCAL")) {
				local = true;
			} else if (accountType
					.equalsIgnoreCase("com.lenovo.lsf.account")) {
				local = false;
			} else {
				LogUtil.d(TAG, "an=" + accountName + ", at=" + accountType
						+ " 非本地或联想帐号");
				continue;
			}

			// 查找默认账号
			if (accountName.equals("PC Sync")
					&& accountType.equalsIgnoreCase("LOCAL")) {
				// If several calendars match, the last one in query order becomes the default.
				DefaultCalendarCid = cid;
			}

			// 分类
			if (local) {
				LocalCalendars.put(cid, calendar);
			} else {
				LenovoCalendars.put(cid, calendar);
			}
			// 映射
			NameType2Cid.put(makeCalendarKey(accountName, accountType), cid);
		}

		// 创建本地帐号
		if (DefaultCalendarCid == null) {
			Calendar c = new Calendar();
			c.setAccountName("PC Sync");
			c.setAccountType("LOCAL");
			c.setName("PC Sync");
			c.setDisplayName("PC Sync");
			try {
				// Any failure here, including one thrown by the DAO, is rethrown as
				// ClientDbException and ends init.
				DefaultCalendarCid = dao.insertCalendar(c);
				LocalCalendars.put(DefaultCalendarCid, c);
				NameType2Cid.put(
						makeCalendarKey(c.getAccountName(), c.getAccountType()),
						DefaultCalendarCid);
			} catch (Exception ex) {
				LogUtil.i("插入默认日历账户失败, 同步结束");
				throw new ClientDbException("插入默认日历账户失败, 同步结束");
			}
		}
	}

	/**
	 * 是否第三方日历（既非本地帐号也非联想帐号）
	 */
	public static boolean isThirdPartyCalendar(Long accountCid) {
		return !LocalCalendars.containsKey(accountCid) && !LenovoCalendars.containsKey(accountCid);
	}

	public static Calendar getCalendar(Long cid) {
		Calendar c = LocalCalendars.get(cid); // 本地帐号
		if (c == null) {
			c = LenovoCalendars.get(cid); // 联想帐号
		}
		if (c == null) {
			// An unknown cid falls back to the default calendar, which init always places in
			// LocalCalendars.
			c = LocalCalendars.get(DefaultCalendarCid);
		}
		return c;
	}
	

	public static Long getCid(String accountName, String accountType) {
		if(TextUtils.isEmpty(accountName) || TextUtils.isEmpty(accountType)) {
			return DefaultCalendarCid;
		}
		
		Long cid = NameType2Cid.get(makeCalendarKey(accountName, accountType));
		// An unknown pair, or a stored cid of zero or less, falls back to the default cid.
		if (cid == null || cid <= 0) {
			cid = DefaultCalendarCid;
		}

		return cid;
	}

	public static boolean isLenovoAccount(Long aid) {
		return LenovoCalendars.containsKey(aid);
	}

	public static String makeCalendarKey(String accountName, String accountType) {
		return accountName + "_" + accountType;
	}
}
