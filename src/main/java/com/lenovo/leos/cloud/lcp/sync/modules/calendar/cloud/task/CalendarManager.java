/*
 * Caches the device's calendars in static maps, so sync code can classify and resolve calendars by
 * id or by account. init reads every calendar through CalendarDao and keeps only those whose
 * account type is LOCAL or the Lenovo account type. It splits them into a local map and a Lenovo
 * map and indexes them by a name/type key. It also makes sure a LOCAL calendar named "PC Sync"
 * exists, inserting one if needed, and uses its id as the fallback when a lookup finds nothing.
 * The maps start null, so init must run before any lookup, and each call rebuilds all the state
 * from scratch.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarManager {

    private static final String TAG = "CalendarManager";
    private static Map<Long, Calendar> LocalCalendars = null;
    private static Map<Long, Calendar> LenovoCalendars = null;
    private static Map<String, Long> NameType2Cid = null;

    private static Long DefaultCalendarCid = null;

    public static void init() throws BusinessException {
        LocalCalendars = new HashMap<Long, Calendar>();
        LenovoCalendars = new HashMap<Long, Calendar>();
        NameType2Cid = new HashMap<String, Long>();
        DefaultCalendarCid = null;
        CalendarDao dao = new CalendarDaoImpl();
        List<Calendar> calendars = dao.queryCalendars();
        // Only a null list, meaning the read failed, aborts. An empty list continues, and the
        // default calendar is then created.
        if ( calendars==null ) {
            LogUtil.i("读写calendar表失败, 同步结束");
            throw new BusinessException("读写calendar表失败, 同步结束");
        }
        for (Calendar calendar : calendars) {
            long cid = calendar.get_id();
            String name = calendar.getAccountName();
            String type = calendar.getAccountType();
            // Skipped calendars end up in no map, so isThirdPartyCalendar reports them as
            // third-party.
            if ( TextUtils.isEmpty(name) || TextUtils.isEmpty(type) )
                continue;

            boolean isLocalAccount = false;
            // The type is compared ignoring case, so "local" also counts as a local account.
            if ( type.equalsIgnoreCase("LOCAL") )
                isLocalAccount = true;
            else if ( !type.equalsIgnoreCase("com.lenovo.lsf.account") ) {
                Log.d(TAG, "an=" + name + ", at=" + type + " 非本地或联想帐号");
                continue;
            }

            // If several calendars match, the last one listed becomes the default.
            if ( name.equals("PC Sync") && type.equalsIgnoreCase("LOCAL") )
                DefaultCalendarCid = cid;

            if ( isLocalAccount )
                LocalCalendars.put(cid, calendar);
            else
                LenovoCalendars.put(cid, calendar);

            // The key keeps the type as stored, so keys are case-sensitive. For example,
            // "Home"/"local" is keyed "Home_local", and getCid("Home", "LOCAL") misses it and
            // falls back to the default.
            NameType2Cid.put(makeCalendarKey(name, type), cid);
        }

        if ( DefaultCalendarCid == null ) {
            Calendar calendar = new Calendar();
            calendar.setAccountName("PC Sync");
            calendar.setAccountType("LOCAL");
            calendar.setName("PC Sync");
            calendar.setDisplayName("PC Sync");
            // If the insert fails, a BusinessException is thrown and DefaultCalendarCid stays
            // null, while the maps already hold the calendars read above.
            try {
                DefaultCalendarCid = dao.insertCalendar(calendar);
                LocalCalendars.put(DefaultCalendarCid, calendar);
                NameType2Cid.put(makeCalendarKey(calendar.getAccountName(), calendar.getAccountType()),
                        DefaultCalendarCid);
            } catch (Exception e) {
                LogUtil.i("插入默认日历账户失败, 同步结束");
                throw new BusinessException("插入默认日历账户失败, 同步结束");
            }
        }

    }

    public static boolean isThirdPartyCalendar(Long cid) {
        // True for any id that is not cached, including null and calendars that init skipped.
        return !LocalCalendars.containsKey(cid) && !LenovoCalendars.containsKey(cid);
    }

    public static Calendar getCalendar(Long cid) {
        Calendar ret = LocalCalendars.get(cid);
        if ( ret == null )
            ret = LenovoCalendars.get(cid);
        // Unknown ids resolve to the "PC Sync" default calendar instead of null.
        if ( ret == null )
            ret = LocalCalendars.get(DefaultCalendarCid);
        return ret;
    }

    public static Long getCid(String accountName, String accountType) {
        Long theCid = null;
        if ( !TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType) ) {
            theCid = NameType2Cid.get(makeCalendarKey(accountName, accountType));
            // A missing or non-positive id also falls back to the default, as does an empty name
            // or type.
            if ( theCid == null || theCid <= 0 )
                theCid = DefaultCalendarCid;
        } else
            theCid = DefaultCalendarCid;
        return theCid;
    }

    public static boolean isLenovoAccount(Long cid) {
        return LenovoCalendars.containsKey(cid);
    }

    public static String makeCalendarKey(String accountName, String accountType) {
        // For example, ("PC Sync", "LOCAL") gives "PC Sync_LOCAL".
        return accountName + "_" + accountType;
    }
}
