/*
 * Reads and writes reminder rows through the Android ContentResolver at the reminder content URI,
 * converting between cursor rows and LeReminder objects. Every read goes through buildOneReminder,
 * which copies the required columns, the optional ones when present and the data1 to data5
 * extension columns, then adds a sync id looked up for the user captured when the DAO was built.
 * Writes go the other way through reminderToContentValues, which insert and update share. Each
 * query closes its cursor in a finally block through closeCursor; some methods log and swallow
 * provider exceptions while others let them reach the caller.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.privatedata.CalendarSupportDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.LeReminder;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.ArrayList;
import java.util.List;

public class LeReminderDaoImp implements LeReminderDao {

    private Context mContext = ContextUtil.getContext();
    /**
     * Field initializers run in textual order, so mContext must stay above resolver, which is
     * taken from it.
     */
    private ContentResolver resolver = mContext.getContentResolver();

    /**
     * Read once when the DAO is built; every sid lookup in buildOneReminder uses this value for
     * the lifetime of the instance.
     */
    private String currentUser = LSFUtil.getUserName();

    private Uri LeReminderUri = CalendarSupportUriManager.LeReminderUri;

    /**
     * Rows come back in ascending _id order and a null cursor gives an empty list. An exception
     * from the query, or from a missing required column, still reaches the caller after the cursor
     * is closed.
     */
    @Override
    public List<LeReminder> queryAllLeReminders() {
        Cursor cursor = null;
        try {
            String sortOrder = "_id";
            cursor = resolver.query(LeReminderUri, null, null, null, sortOrder);

            List<LeReminder> list = parseRemindersFromCursor(cursor);

            return list;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Walks from the cursor's current position to the end, one LeReminder per row; because the
     * null check sits in the loop condition, a null cursor gives an empty list instead of a
     * NullPointerException.
     */
    private List<LeReminder> parseRemindersFromCursor(Cursor cursor) {
        List<LeReminder> list = new ArrayList<LeReminder>();

        while (cursor != null && cursor.moveToNext()) {
            LeReminder leReminder = buildOneReminder(cursor);

            list.add(leReminder);
        }

        return list;
    }

    /**
     * Maps the row the cursor is positioned on, so the caller must have moved it onto a row first.
     * Columns read with getColumnIndexOrThrow are required and throw IllegalArgumentException if
     * the provider lacks them. alert_type, tag and the data columns use getColumnIndex, which
     * returns -1 when a column is absent, and in that case the field is left untouched.
     */
    private LeReminder buildOneReminder(Cursor cursor) {
        LeReminder leReminder = new LeReminder();
        { // common
            leReminder.setId(cursor.getInt(cursor
                    .getColumnIndexOrThrow("_id")));
            leReminder.setTitle(cursor.getString(cursor
                    .getColumnIndexOrThrow("Title")));
            leReminder.setStartDate(cursor.getLong(cursor
                    .getColumnIndexOrThrow("StartDate")));
            leReminder.setDayOfMonth(cursor.getInt(cursor
                    .getColumnIndexOrThrow("DayOfMonth")));
            leReminder.setHasAlarm(cursor.getInt(cursor
                    .getColumnIndexOrThrow("HasAlarm")));
            leReminder
                    .setDescription(cursor.getString(cursor
                            .getColumnIndexOrThrow("Description")));
            leReminder
                    .setOtherDescription(cursor.getString(cursor
                            .getColumnIndexOrThrow("OtherDescription")));
            leReminder
                    .setCardReminders(cursor.getInt(cursor
                            .getColumnIndexOrThrow("card_reminders")));
            leReminder.setAlarmTime(cursor.getInt(cursor
                    .getColumnIndexOrThrow("alarm_time")));
            leReminder.setAlarmtype(cursor.getInt(cursor
                    .getColumnIndexOrThrow("alarm_type")));
            leReminder.setType(cursor.getInt(cursor
                    .getColumnIndexOrThrow("type")));
            leReminder.setSkipCount(cursor.getInt(cursor
                    .getColumnIndexOrThrow("SkipCount")));
            leReminder.setSmsId(cursor.getInt(cursor
                    .getColumnIndexOrThrow("sms_id")));
            leReminder
                    .setFlightId(cursor.getString(cursor
                            .getColumnIndexOrThrow("flight_id")));
            leReminder
                    .setFromLocation(cursor.getString(cursor
                            .getColumnIndexOrThrow("from_location")));
            leReminder
                    .setToLocation(cursor.getString(cursor
                            .getColumnIndexOrThrow("to_location")));
            leReminder.setState(cursor.getInt(cursor
                    .getColumnIndexOrThrow("state")));
            leReminder.setNextAlarmTime(cursor.getLong(cursor
                    .getColumnIndexOrThrow("next_alarm_time")));
            leReminder.setOrg(cursor.getString(cursor
                    .getColumnIndexOrThrow("org")));
            leReminder.setLastModifyTime(cursor.getLong(cursor
                    .getColumnIndexOrThrow("net_last_modified_time")));

            // 可选
            int alertType = cursor.getColumnIndex("alert_type");
            if (alertType != -1) {
                leReminder.setAlertType(cursor.getInt(alertType));
            }

            int tag = cursor.getColumnIndex("tag");
            if (tag != -1) {
                leReminder.setTag(cursor.getString(tag));
            }
        }

        // Extension columns are read after the common ones and before the sid lookup.
        fillExtendDatas(leReminder, cursor);
        { // get sid
            // The sid comes from a separate helper database keyed by user and local row id; null
            // and 0 are both treated as absent, so the field is left unset rather than set to 0.
            Long sid = CalendarSupportDBHelper.getLeReminderSID(currentUser,
                    leReminder.getId());
            if (sid != null && sid != 0) {
                leReminder.setSid(sid);
            }
        }

        return leReminder;
    }

    /**
     * Copies data1 through data5 as strings, skipping any column the cursor does not have.
     */
    private void fillExtendDatas(LeReminder leReminder, Cursor cursor) {
        int data1 = cursor.getColumnIndex("data1");
        if (data1 != -1) {
            leReminder.setData1(cursor.getString(data1));
        }
        int data2 = cursor.getColumnIndex("data2");
        if (data2 != -1) {
            leReminder.setData2(cursor.getString(data2));
        }
        int data3 = cursor.getColumnIndex("data3");
        if (data3 != -1) {
            leReminder.setData3(cursor.getString(data3));
        }
        int data4 = cursor.getColumnIndex("data4");
        if (data4 != -1) {
            leReminder.setData4(cursor.getString(data4));
        }
        int data5 = cursor.getColumnIndex("data5");
        if (data5 != -1) {
            leReminder.setData5(cursor.getString(data5));
        }
    }

    /**
     * Queries the single-row URI formed by appending id and reads only its first row; returns null
     * when the cursor is null or empty.
     */
    @Override
    public LeReminder queryLeReminderById(long id) {
        LeReminder leReminder = null;
        Cursor cursor = null;

        try {
            cursor = resolver.query(ContentUris.withAppendedId(LeReminderUri, id), null, null, null,
                    null);

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    leReminder = buildOneReminder(cursor);
                }
            }
        } finally {
            closeCursor(cursor);
        }

        return leReminder;
    }

    @Override
    public void deleteLeReminderById(long id) {
        // The id is carried in the URI, so no selection is needed; the deleted-row count is
        // discarded and exceptions are not caught.
        Uri deleteUri = ContentUris.withAppendedId(LeReminderUri, id);
        if (resolver != null && deleteUri != null) {
            resolver.delete(deleteUri, null, null);
        }

    }

    /**
     * Returns the row id parsed from the last path segment of the URI the provider returns.
     * Because _id is put into the values only when positive, an id of 0 lets the provider assign
     * one, while a positive id asks it to insert with that id.
     */
    @Override
    public long insertLeReminder(LeReminder leReminder) {
        long nId;
        ContentValues values = reminderToContentValues(leReminder);
        nId = ContentUris.parseId(resolver.insert(LeReminderUri, values));
        return nId;

    }

    /**
     * Builds the payload that insert and update share. Every column is written on each call, null
     * strings included, so an update overwrites all fields with the reminder's current values.
     */
    private ContentValues reminderToContentValues(LeReminder leReminder) {
        ContentValues values = new ContentValues();

        { // common

            // An id of 0 or below counts as unsaved and is left out; for update the row is still
            // addressed by the id in the URI.
            if (leReminder.getId() > 0)
                values.put("_id", leReminder.getId());
            values.put("Title", leReminder.getTitle());
            values.put("StartDate", leReminder.getStartDate());
            values.put("DayOfMonth", leReminder.getDayOfMonth());
            values.put("HasAlarm", leReminder.getHasAlarm());
            values.put("Description", leReminder.getDescription());
            values.put("OtherDescription", leReminder.getOtherDescription());
            values.put("card_reminders", leReminder.getCardReminders());
            values.put("alarm_time", leReminder.getAlarmTime());
            values.put("alarm_type", leReminder.getAlarmtype());
            values.put("type", leReminder.getType());
            values.put("SkipCount", leReminder.getSkipCount());
            values.put("sms_id", Long.valueOf(leReminder.getSmsId()));
            values.put("flight_id", leReminder.getFlightId());
            values.put("from_location", leReminder.getFromLocation());
            values.put("to_location", leReminder.getToLocation());
            values.put("state", leReminder.getState());
            values.put("next_alarm_time", leReminder.getNextAlarmTime());
            values.put("org", leReminder.getOrg());
            values.put("net_last_modified_time", leReminder.getLastModifyTime());
            values.put("alert_type", leReminder.getAlertType());
            values.put("tag", leReminder.getTag());

        }
        { // extends...

            values.put("data1", leReminder.getData1());
            values.put("data2", leReminder.getData2());
            values.put("data3", leReminder.getData3());
            values.put("data4", leReminder.getData4());
            values.put("data5", leReminder.getData5());
        }

        return values;
    }

    /**
     * Addresses the row through the id-suffixed URI. Any provider exception is logged and
     * swallowed, so a failure returns 0, the same as when no row matches.
     */
    @Override
    public int updateLeReminder(LeReminder leReminder) {
        int nAffectedRows = 0;
        Uri uri = ContentUris.withAppendedId(LeReminderUri, leReminder.getId());
        try {
            nAffectedRows = resolver.update(uri, reminderToContentValues(leReminder), null, null);

        } catch (Exception ex) {
            LogUtil.e(ex);
        }

        return nAffectedRows;

    }

    /**
     * Accepts a null cursor. A failure while closing is logged rather than thrown, so it cannot
     * replace the result or exception of the caller's try block.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Sorts all rows by local_last_modified_time descending and reads the first, which gives the
     * maximum: rows at 100 and 250 return 250. Returns -1 when the table is empty, the cursor is
     * null or the query fails, including when that column is missing.
     */
    public long queryMaxLocalLastModifiedTime() {
        long result = -1;
        Cursor cursor = null;
        try {
            String sortOrder = "local_last_modified_time desc";
            cursor = resolver.query(LeReminderUri, null, null, null, sortOrder);
            if (cursor != null && cursor.moveToNext()) {
                result = cursor.getLong(cursor
                        .getColumnIndexOrThrow("local_last_modified_time"));
            }

        } catch (Exception ex) {
            LogUtil.e(ex);
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * Issues one delete whose IN clause lists the reminders' ids joined by commas, so ids 3, 7 and
     * 9 give _id in (3, 7, 9). Any failure is logged instead of thrown.
     */
    @Override
    public void batchDeleteLeReminders(List<LeReminder> leReminders) {
        try {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < leReminders.size(); i++) {
                if (i > 0) {
                    builder.append(", ");
                }

                builder.append(leReminders.get(i).getId());
            }
            resolver.delete(LeReminderUri, "_id in ("
                    + builder + ")", null);
        } catch (Exception ex) {
            LogUtil.e(ex);
        }
    }

    /**
     * Counts rows while projecting only _id, which keeps the cursor narrow; returns 0 when the
     * cursor is null or the query fails.
     */
    @Override
    public int getTotalCount() {
        String[] projection = {
                "_id",
        };

        Cursor cursor = null;
        int result = 0;
        try {
            cursor = resolver.query(LeReminderUri, projection,
                    null,
                    null, null);
            if (cursor != null) {
                result = cursor.getCount();
            }

        } catch (Exception ex) {
            LogUtil.e(ex);
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * Deletes every row, since there is no selection, and returns the provider's count. Exceptions
     * are not caught here.
     */
    @Override
    public int deleteAll() {
        return resolver.delete(LeReminderUri, null,
                null);
    }
}
