/*
 * Moves calendar events between the Android calendar provider and in-memory records for vCalendar
 * backup and restore. In insert mode, restore calls addNextContentValue once per event: the event
 * row is inserted first, and its returned id is written onto the reminder and attendee rows before
 * they are bulk-inserted. In query and multi-account mode, the constructor runs initQuery, which
 * copies the matching events into a MatrixCursor sorted by calendar id. Callers then loop
 * hasNextVEvent and getNextVEventInfo, and each call takes one event row plus its reminders and
 * attendees and then advances the cursor. mCalendarIdList holds the calendar ids of the loaded
 * events and is cleared once the last event has been read.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcalendar;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.protocal.CalendarSupport;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;

import java.util.ArrayList;
import java.util.LinkedList;

public class DbOperationHelper {
    /**
     * Mode passed to the package-private constructors. Only INSERT_MODE allows
     * addNextContentValue, and QUERY_MODE makes the account constructor load that calendar's
     * events.
     */
    static final int INSERT_MODE = 0;
    static final int QUERY_MODE = 1;

    /**
     * Set only by the public constructor, which loads events from whatever calendars the selection
     * matches.
     */
    static final int MULTI_ACCOUNT_QUERY_MODE = 2;

    private final Context mContext;
    private final int mMode;
    private final String mCalendarAccountName;
    private final ContentResolver mResolver;

    /**
     * Selection string last handed to initQuery by a constructor.
     */
    private String mQuerySelection;
    /**
     * In-memory copy of the queried events. Its position marks the event that getNextVEventInfo
     * returns next, and it stays null until a query succeeds.
     */
    private Cursor mEventsCursor;
    // 多账户查询得到的Cursor的多个CalendarId
    private final ArrayList<Long> mCalendarIdList = new ArrayList<Long>();

    /**
     * Stays -1 until a query runs. After that it holds the number of loaded events, or 1 after
     * isGivenIdEventExisted.
     */
    private int mVEventsCount = -1;

    /**
     * Used when no account name is given or the requested account has no calendar. It is also the
     * name of the calendar created as a last resort.
     */
    private static final String DEFAULT_ACCOUNT_NAME = "PC Sync";

    private static final String TAG = "DbOperationHelper";

    /**
     * Does no calendar lookup and no query. In QUERY_MODE no cursor is loaded, so hasNextVEvent
     * stays false until isGivenIdEventExisted loads one.
     */
    DbOperationHelper(int mode, final Context context) {
        mCalendarAccountName = null;
        mContext = context;
        mMode = mode;
        mResolver = mContext.getContentResolver();
    }

    /**
     * 多账号查询
     *
     * @param seletion
     * @param context
     */
    public DbOperationHelper(Context context, String seletion) {
        mCalendarAccountName = null;
        mQuerySelection = seletion;
        mContext = context;
        mMode = MULTI_ACCOUNT_QUERY_MODE;
        mResolver = mContext.getContentResolver();
        // Throws both when the provider query fails and when it matches no events, because
        // initQuery returns false in both cases.
        if (!initQuery(mQuerySelection)) {
            LogUtil.e(TAG, "Constructor : "
                    + "the query action failed when query events wity the given seletion");
            throw new IllegalArgumentException(seletion);
        }
        // Must run after initQuery, since it scans the loaded cursor for distinct calendar ids.
        initCalendarIdList();

    }

    DbOperationHelper(String accountName, int mode, final Context context) {
        mCalendarAccountName = accountName;
        mContext = context;
        mMode = mode;
        mResolver = mContext.getContentResolver();
        // The calendar is looked up or created in every mode, including insert mode. The id can be
        // -1 if creating the default calendar fails.
        long calendarId = queryCalendarId();

        mCalendarIdList.add(calendarId);

        // 如果是读模式，就要做查询
        if (mMode == QUERY_MODE) {
            // Example: calendar id 3 gives "calendar_id=3 AND <DELETED column>!=1", which skips
            // events marked deleted.
            mQuerySelection = "calendar_id=" +
                    String.valueOf(calendarId) + " AND " + CalendarSupport.DELETED + "!=1";

            if (!initQuery(mQuerySelection)) {
                LogUtil.e(TAG, "Constructor : "
                        + "the query action failed when query events wity the given seletion");
                throw new IllegalArgumentException(accountName);
            }
        }
    }

    /**
     * 把传入的event及其alarm压入数据库
     *
     * @param cntValues 事务
     * @param isEnd     所有Vcs事务压入完成，进行数据库提交
     */
    public void addNextContentValue(final SingleVEventContentValues cntValues,
            final boolean isEnd) {
        // Calls in the query modes are logged and ignored.
        if (mMode != INSERT_MODE) {
            LogUtil.e(TAG, "Write to DB method only can be called in INSERT_MODE");
            return;
        }

        // A null value with isEnd false returns at once. A null value with isEnd true falls
        // through, but does nothing because every later step needs cntValues.
        if (cntValues == null && !isEnd) {
            // 一次事务开始，cntVlues为null
            return;
        }

        if (cntValues != null) {
            Uri aEventUri = null;
            String aEventId = null;
            int aAlertsCount = 0;
            int aAttendeesCount = 0;

            /** 事务完成 */
            aAlertsCount = cntValues.getAlarmsList().size();
            aAttendeesCount = cntValues.getAttendeesList().size();
            LogUtil.d(TAG, "addNextContentValue,isEnd: " + isEnd);
            LogUtil.d(TAG, "addNextContentValue,Alarms count: " + aAlertsCount);
            LogUtil.d(TAG, "addNextContentValue,Attendees count:" + aAttendeesCount);

            try {
                // The event has to be inserted first, because its generated id, the last path
                // segment of the returned Uri, is what links the reminder and attendee rows to it.
                aEventUri = mResolver.insert(CalendarSupport.CALANDEREVENTURI,
                        cntValues.mEventValues);
                if (aEventUri == null) {
                    LogUtil.e(TAG, "addNextContentValue: Add event failed.");
                    return;
                }
            } catch (Exception e) {
                // After an exception the Uri stays null, so the empty-id check below returns
                // without adding reminders or attendees.
                Log.e(TAG, "addNextContentValue: Add event failed.", e);
            }

            if (aEventUri != null) {
                aEventId = aEventUri.getLastPathSegment();
            }

            // A null, empty or whitespace-only id stops the method here.
            if (com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.StringUtil
                    .isEmpty(aEventId)) {
                return;
            }

            Log.i(TAG, "Event inserted:" + aEventUri + "; eventId=" + aEventId);
            if (aAlertsCount > 0) {
                // Each alarm's ContentValues is changed in place to carry the event id before the
                // batch insert. If the reminder insert fails it is only logged, and attendees are
                // still inserted.
                addEventIdForContentValuesList(cntValues.mAlarmsValuesList, aEventId,
                        CalendarSupport.Reminders.EVENT_ID);
                try {
                    mResolver.bulkInsert(CalendarSupport.Reminders.CONTENT_URI,
                            cntValues.mAlarmsValuesList
                                    .toArray(new ContentValues[aAlertsCount]));
                } catch (Exception e) {
                    Log.e(TAG, "addNextContentValue: Add reminders failed, eventId=" + aEventId, e);
                }
            }
            if (aAttendeesCount > 0) {
                addEventIdForContentValuesList(cntValues.mAttendeesValuesList, aEventId,
                        CalendarSupport.Attendees.EVENT_ID);
                try {
                    mResolver.bulkInsert(CalendarSupport.Attendees.CONTENT_URI,
                            cntValues.mAttendeesValuesList
                                    .toArray(new ContentValues[aAttendeesCount]));
                } catch (Exception e) {
                    Log.e(TAG, "addNextContentValue: Add attendees failed, eventId=" + aEventId, e);
                }
            }
        }

    }

    /**
     * 判断是否有后续的Event数据
     *
     * @return
     */
    public boolean hasNextVEvent() {

        // True while the cursor points at a row. False when no events have been loaded or all of
        // them have been read.
        return (mEventsCursor == null || mEventsCursor.isAfterLast()) ? false : true;
    }

    /**
     * 得到下一个Event的Cursor数据， 成功了就把mEventsCursor指针前移
     * 否则游标停在原来位置
     *
     * @return 成功返回Event信息 否则返回null
     */
    public SingleVEventCursorInfo getNextVEventInfo() {
        if (mEventsCursor == null) {
            return null;
        }
        SingleVEventCursorInfo mSingleEventInfo = new SingleVEventCursorInfo();
        // Copies only the current row, so the returned info stays readable after mEventsCursor
        // moves on.
        mSingleEventInfo.mVEventCursor = matrixCursorFromCursorRow(mEventsCursor,
                mEventsCursor.getPosition());

        mSingleEventInfo.mCalId = mEventsCursor.getLong(mEventsCursor
                .getColumnIndex(CalendarSupport.CALENDAR_ID));

        // Null for helpers built without an account name, such as multi-account queries.
        mSingleEventInfo.mCalendarName = mCalendarAccountName;

        long aEventId = -1;
        try {
            aEventId = mEventsCursor.getLong(mEventsCursor
                    .getColumnIndex(CalendarSupport._ID));
            if (aEventId == -1) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "IllegalArgumentException:\t" + e.getMessage());
            return null;
        }

        Cursor aRemindersCurosr = null;

        try {
            // Reminders and attendees are looked up by the event's _id. If either query fails, the
            // method returns null without moving mEventsCursor, so the next call reads the same
            // event again.
            aRemindersCurosr = mResolver.query(CalendarSupport.Reminders.CONTENT_URI, null,
                    CalendarSupport.Reminders.EVENT_ID + "=" + aEventId, null, null);
        } catch (Exception e) {
        }
        if (aRemindersCurosr == null) {
            LogUtil.e(TAG, "getNextVEventInfo, Get the reminder failed.");
            return null;
        }
        // Copies the rows into memory before the provider cursor is closed.
        mSingleEventInfo.mRemindersCursor = matrixCursorFromCursor(aRemindersCurosr);
        aRemindersCurosr.close();

        /** 以下查询参考者 */
        Cursor aAttendeesCursor = null;

        try {
            aAttendeesCursor = mResolver.query(CalendarSupport.Attendees.CONTENT_URI, null,
                    CalendarSupport.Attendees.EVENT_ID + "=" + aEventId, null, null);
        } catch (Exception e) {
        }
        if (aAttendeesCursor == null) {
            LogUtil.e(TAG, "getNextVEventInfo, Get the reminder failed.");
            return null;
        }
        mSingleEventInfo.mAttendeesCursor = matrixCursorFromCursor(aAttendeesCursor);
        aAttendeesCursor.close();

        // The cursor advances only after every lookup has succeeded.
        mEventsCursor.moveToNext();
        if (mEventsCursor.isAfterLast()) {
            // Once the last event has been read the list is emptied, so getCalendarIdList returns
            // an empty list after iteration ends.
            mCalendarIdList.clear();
        }

        return mSingleEventInfo;
    }

    /**
     * 检查查询条件中的eventId是否存在
     *
     * @param eventId
     * @return
     */
    public boolean isGivenIdEventExisted(long eventId) {
        boolean isExist = false;
        // Example: eventId 42 gives "_id=42 AND <DELETED column>!=1".
        String seletion = "_id=" +
                String.valueOf(eventId) + " AND " + CalendarSupport.DELETED + "!=1";

        // Replaces mEventsCursor and mVEventsCount with the result of this lookup. Returns false
        // when the query fails or finds no live row.
        if (!initQuery(seletion)) {
            LogUtil.w(TAG, "isGivenIdEventExist(), query event cursor result is null");
            return false;
        }
        // 保证ID唯一
        mVEventsCount = 1;

        mEventsCursor.moveToFirst();
        long calId = mEventsCursor.getLong(mEventsCursor
                .getColumnIndex(CalendarSupport.CALENDAR_ID));

        // Appends to the existing list, so ids added by earlier calls remain.
        mCalendarIdList.add(calId);

        if (calId == -1) {
            LogUtil.e(TAG, "the Given Id Event must has the calendarId column");
            return false;
        } else {
            isExist = true;
        }

        return isExist;
    }

    public ArrayList<Long> getCalendarIdList() {
        // Returns the helper's own list, so later changes the helper makes, such as clearing it,
        // are visible to the caller.
        return mCalendarIdList;
    }

    public int getVEventCount() {
        return mVEventsCount;
    }

    /**
     * 将Cursor中的所有数据都取出返回到新建的MatrixCurosr中
     *
     * @param aCursor
     * @return MatrixCurosr
     */
    public static MatrixCursor matrixCursorFromCursor(Cursor aCursor) {
        // Copies every row, starting from before the first row whatever aCursor's current position
        // is, and leaves aCursor after its last row. All values are stored as strings, and addRow
        // copies the reused data array for each row.
        MatrixCursor newCursor = new MatrixCursor(aCursor.getColumnNames());
        int numColumns = aCursor.getColumnCount();
        String data[] = new String[numColumns];
        aCursor.moveToPosition(-1);
        while (aCursor.moveToNext()) {
            for (int i = 0; i < numColumns; i++) {
                data[i] = aCursor.getString(i);
            }
            newCursor.addRow(data);
        }
        return newCursor;
    }

    /**
     * 将Cursor中获取指定行，把该行的所有数据封装到新Cursor中并返回
     *
     * @param aCursor
     * @param rowNumber
     * @return MatrixCurosr
     */
    public static MatrixCursor matrixCursorFromCursorRow(Cursor aCursor, int rowNumber) {
        // Builds a one-row cursor. aCursor is moved only when rowNumber passes the range check;
        // otherwise the row is read from wherever aCursor already points.
        MatrixCursor newCursor = new MatrixCursor(aCursor.getColumnNames(), 1);
        int numColumns = aCursor.getColumnCount();
        String data[] = new String[numColumns];
        if (-1 <= rowNumber && rowNumber < aCursor.getColumnCount()) {
            aCursor.moveToPosition(rowNumber);
        }
        for (int i = 0; i < numColumns; i++) {
            data[i] = aCursor.getString(i);
        }
        newCursor.addRow(data);
        return newCursor;
    }

    /**
     * Queries events ordered by calendar id, copies them into mEventsCursor, records the count and
     * closes the provider cursor. Returns whether at least one row exists and leaves the copy on
     * its first row. If the query fails, it returns false and the previous cursor is kept.
     */
    private boolean initQuery(final String seletion) {
        LogUtil.i(TAG, "initQuery: selection = \"" + seletion + "\"");
        Cursor aCursor = null;
        try {
            aCursor = mResolver.query(CalendarSupport.CALANDEREVENTURI, null, seletion, null,
                    CalendarSupport.CALENDAR_ID);
        } catch (Exception e) {
        }
        if (aCursor == null) {
            return false;
        }
        mEventsCursor = matrixCursorFromCursor(aCursor);
        mVEventsCount = mEventsCursor.getCount();
        aCursor.close();
        return mEventsCursor.moveToFirst();

    }

    /**
     * 初始化CalendarIdList
     */
    private void initCalendarIdList() {
        if (mEventsCursor == null) {
            return;
        }

        // Saves the position and restores it after the scan, so the iteration state is not
        // disturbed.
        int curPosition = mEventsCursor.getPosition();

        mEventsCursor.moveToFirst();

        // 遍历所有事务，找到其不同的calendarId数
        while (!mEventsCursor.isAfterLast()) {
            long idtemp = mEventsCursor
                    .getLong(mEventsCursor.getColumnIndex(CalendarSupport.CALENDAR_ID));
            // The contains check keeps duplicates out of the list.
            if (!mCalendarIdList.contains(idtemp)) {
                mCalendarIdList.add(idtemp);
            }
            mEventsCursor.moveToNext();
        }

        // 事务opearte结束，要把指着归为
        mEventsCursor.moveToPosition(curPosition);
    }

    // Calendar table operator ===============================================

    /**
     * 查找calendar表中对应的calendarId
     *
     * @return
     */
    private long queryCalendarId() {
        // Fallback order: the requested account, then the default account, then a newly created
        // default calendar. Example: for an account "X" with no calendar, "PC Sync" is tried next,
        // and if that also has none a local calendar is inserted.
        String aAccountName = mCalendarAccountName != null ? mCalendarAccountName : DEFAULT_ACCOUNT_NAME;
        long aCalendarId = queryCalendarByAccountName(aAccountName);
        if (aCalendarId <= 0) {
            // 有可能备份手机切的账号被删除，尝试使用默认账号，如果有失败，则插入1个新账号
            if (!DEFAULT_ACCOUNT_NAME.equals(mCalendarAccountName)) {
                aCalendarId = queryCalendarByAccountName(DEFAULT_ACCOUNT_NAME);
            }
            if (aCalendarId <= 0) {
                aCalendarId = insertDefaultCalendar();
            }
        }
        return aCalendarId;
    }

    /**
     * 按日历账户名查找calendarid
     *
     * @param accountName
     * @return calendarid
     */
    private long queryCalendarByAccountName(String accountName) {
        Cursor calendarCursor = null;
        // Binds the account name as an argument instead of putting it into the SQL. Only the id of
        // the first matching calendar is used.
        String CALENDAR_QUERY_SELECTION = CalendarContract.Calendars.ACCOUNT_NAME
                + " = ? ";

        String[] CALENDAR_QUERY_SELECTION_ARGS = new String[]{
                accountName
        };
        // Stays -1 when no calendar matches or the query throws.
        long aCalendarId = -1;
        try {
            calendarCursor = mResolver.query(CalendarContract.Calendars.CONTENT_URI, null,
                    CALENDAR_QUERY_SELECTION, CALENDAR_QUERY_SELECTION_ARGS, null);
            if (null != calendarCursor && calendarCursor.moveToFirst()) {
                aCalendarId = calendarCursor.getLong(calendarCursor
                        .getColumnIndexOrThrow(CalendarContract.Calendars._ID));
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "按账户名查找calendarid失败");
        } finally {
            if (null != calendarCursor) {
                calendarCursor.close();
            }
        }

        return aCalendarId;
    }

    /**
     * 向日历提供者插入一个默认账户
     *
     * @return
     */
    private long insertDefaultCalendar() {
        // Creates a local calendar named after the default account. Returns -1 if the insert
        // throws.
        CalendarDao calendarDao = new CalendarDaoImpl();

        Calendar calendar = new Calendar();
        calendar.setAccountName(DEFAULT_ACCOUNT_NAME);
        calendar.setAccountType("LOCAL");
        calendar.setName(DEFAULT_ACCOUNT_NAME);
        calendar.setDisplayName(DEFAULT_ACCOUNT_NAME);
        long theId = -1;
        try {
            theId = calendarDao.insertCalendar(calendar);
        } catch (Exception e) {
            Log.e(TAG, "插入默认日历账户失败", e);
        }

        return theId;
    }

    /**
     * 给列表中所有的ContentValues加上eventId
     *
     * @param contentList
     * @param aEventId
     * @param fieldName
     */
    private void addEventIdForContentValuesList(LinkedList<ContentValues> contentList,
                                                String aEventId, String fieldName) {

        // Puts the id, as a string, into every ContentValues in place.
        for (ContentValues aCV : contentList) {
            aCV.put(fieldName, aEventId);
        }
    }

    /**
     * 用于封装 vCalendars -> calendars 本次事务的Event及其Alarms的ContentValues
     * 注意，只读不可写
     *
     */
    public static class SingleVEventContentValues {
        /**
         * addNextContentValue reads these fields directly. Callers fill them through the getters,
         * which return the mutable objects themselves.
         */
        private final ContentValues mEventValues = new ContentValues();
        private final LinkedList<ContentValues> mAlarmsValuesList =
                new LinkedList<ContentValues>();
        private final LinkedList<ContentValues> mAttendeesValuesList =
                new LinkedList<ContentValues>();

        public ContentValues getEventValues() {
            return mEventValues;
        }

        public LinkedList<ContentValues> getAlarmsList() {
            return mAlarmsValuesList;
        }

        public LinkedList<ContentValues> getAttendeesList() {
            return mAttendeesValuesList;
        }
    }

    /**
     * calendars -> vCalendars
     * 用来封装已知Event的Cursor信息 注意，只读不可写
     *
     */
    public static class SingleVEventCursorInfo {
        /**
         * Each cursor here is an in-memory copy made by getNextVEventInfo.
         */
        private Cursor mVEventCursor;
        private long mCalId;
        private String mCalendarName;
        private Cursor mRemindersCursor;
        private Cursor mAttendeesCursor;

        /**
         * 总要返回第一个元素，所以还是把Cursor前移到结果集第一位
         *
         * @return
         */
        public Cursor getVEventCursor() {
            // Rewinds first, so every call starts from the first row even after earlier reads.
            mVEventCursor.moveToFirst();
            return mVEventCursor;
        }

        public long getCalendarId() {
            return mCalId;
        }

        public String getCalenarName() {
            return mCalendarName;
        }

        /**
         * 总要返回第一个元素，所以这里也需要调整位置
         *
         * @return
         */
        public Cursor getAlertsCursor() {
            // Returns the event's reminder rows, rewound to the first row.
            mRemindersCursor.moveToFirst();
            return mRemindersCursor;
        }

        public Cursor getAttendeesCursor() {
            mAttendeesCursor.moveToFirst();
            return mAttendeesCursor;
        }

    }

}
