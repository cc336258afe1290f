package com.lenovo.leos.cloud.lcp.sync.modules.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.CalendarSyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.MainEventChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.MainEventSyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.CalendarAccountManager;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskResult;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * A backup starts by reading the phone's calendars and events and turning them into the requests
 * the server compares: one checksum per own event, one add per calendar the server lacks. A
 * restore writes the server's events back into the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventsRequestTest {
    private ContentResolver resolver;

    /** The task the builders run under; only its cancel flag is read. */
    private static class RunningTask implements Task {
        boolean cancelled;

        public void setProgressListener(ProgressListener listener) {
        }

        public void setProblemResolver(ProblemResolver resolver) {
        }

        public Bundle getParams() {
            return new Bundle();
        }

        public void setResult(int result) {
        }

        public int getResult() {
            return 0;
        }

        public void cancel() {
            cancelled = true;
        }

        public void forceContinue() {
        }

        public void start() {
        }

        public TaskID getTaskId() {
            return null;
        }

        public long getTimeCost() {
            return 0;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    private static final StepProgressListener STEPS = new StepProgressListener() {
        @Override
        public boolean onStepProgress(int current, int total, Bundle params) {
            return true;
        }
    };

    @Before
    public void setUp() throws Exception {
        Field app = ContextUtil.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, RuntimeEnvironment.getApplication());
        stubphone.PhoneStandIns.register();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private long calendar(String account, String type) {
        ContentValues v = new ContentValues();
        v.put(Calendars.NAME, account);
        v.put(Calendars.CALENDAR_DISPLAY_NAME, account);
        v.put(Calendars.ACCOUNT_NAME, account);
        v.put(Calendars.ACCOUNT_TYPE, type);
        v.put(Calendars.CALENDAR_COLOR, 0xff0000);
        v.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        v.put(Calendars.OWNER_ACCOUNT, account);
        return Long.parseLong(resolver.insert(Calendars.CONTENT_URI, v).getLastPathSegment());
    }

    private long event(long calendarId, String title, long start, String originalId) {
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, calendarId);
        v.put(Events.TITLE, title);
        v.put(Events.DTSTART, start);
        v.put(Events.DTEND, start + 3600000L);
        v.put(Events.EVENT_TIMEZONE, "UTC");
        v.put(Events.ORIGINAL_ID, originalId);
        return Long.parseLong(resolver.insert(Events.CONTENT_URI, v).getLastPathSegment());
    }

    private void reminder(long eventId, int minutes) {
        ContentValues v = new ContentValues();
        v.put(Reminders.EVENT_ID, eventId);
        v.put(Reminders.MINUTES, minutes);
        v.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        resolver.insert(Reminders.CONTENT_URI, v);
    }

    private int eventCount() {
        Cursor c = resolver.query(Events.CONTENT_URI, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private static Map<Long, String> checksums(EventChecksumRequest request) throws Exception {
        JSONArray events = new JSONObject(new String(request.toBytes(), "UTF-8")).getJSONArray("event");
        Map<Long, String> byCid = new HashMap<Long, String>();
        for (int i = 0; i < events.length(); i++) {
            byCid.put(events.getJSONObject(i).getLong("cid"), events.getJSONObject(i).getString("checksum"));
        }
        return byCid;
    }

    @Test
    public void ownEventsBecomeChecksumsAndLocalDuplicatesAreRemoved() throws Exception {
        long local = calendar("PC Sync", "LOCAL");
        long other = calendar("me@example.com", "com.example.exchange");
        long dentist = event(local, "Dentist", 1000L, null);
        reminder(dentist, 15);
        long copy = event(local, "Dentist", 1000L, null);
        reminder(copy, 15);
        long meeting = event(local, "Meeting", 5000L, null);
        long foreign = event(other, "Synced elsewhere", 7000L, null);
        long instance = event(local, "Moved occurrence", 9000L, String.valueOf(meeting));
        CalendarAccountManager.init();

        EventChecksumRequest request = new MainEventChecksumBuilder(new RunningTask()).buildChecksumRequest(STEPS);

        Map<Long, String> sent = checksums(request);
        assertEquals(2, sent.size());
        assertTrue(sent.containsKey(dentist));
        assertTrue(sent.containsKey(meeting));
        assertNotEquals(sent.get(dentist), sent.get(meeting));
        assertEquals(4, eventCount());
        JSONObject root = new JSONObject(new String(request.toBytes(), "UTF-8"));
        assertEquals(0, root.getInt("version"));
        assertTrue(foreign > 0 && instance > 0 && copy > 0);
    }

    @Test
    public void reminderChangesTheEventChecksum() throws Exception {
        long local = calendar("PC Sync", "LOCAL");
        long event = event(local, "Dentist", 1000L, null);
        CalendarAccountManager.init();
        String before = checksums(new MainEventChecksumBuilder(new RunningTask()).buildChecksumRequest(STEPS)).get(event);

        reminder(event, 30);
        String after = checksums(new MainEventChecksumBuilder(new RunningTask()).buildChecksumRequest(STEPS)).get(event);

        assertNotEquals(before, after);
    }

    @Test
    public void calendarsOnlyOnThePhoneAreSentAsAdds() throws Exception {
        long local = calendar("PC Sync", "LOCAL");
        long account = calendar("me@example.com", "com.lenovo.lsf.account");
        EventChecksumResponse checksum = new EventChecksumResponse(
                "{\"result\":0,\"calendar\":{\"c_add\":[" + local + "," + account + "]}}");

        CalendarBackupRequest request = (CalendarBackupRequest) new CalendarSyncRequestBuilder(new RunningTask())
                .buildBackupRequest(checksum, STEPS);

        JSONArray ops = new JSONObject(new String(request.toBytes(), "UTF-8")).getJSONArray("calendar");
        assertEquals(2, ops.length());
        assertEquals(local, ops.getJSONObject(0).getLong("cid"));
        assertEquals("PC Sync", ops.getJSONObject(0).getString("n"));
        assertEquals("LOCAL", ops.getJSONObject(0).getString("t"));
        assertEquals(account, ops.getJSONObject(1).getLong("cid"));
        assertEquals("add", ops.getJSONObject(1).getString("op"));
    }

    @Test
    public void calendarsTheServerAlreadyHasAreNotAddedAgain() throws Exception {
        long local = calendar("PC Sync", "LOCAL");
        calendar("me@example.com", "com.lenovo.lsf.account");
        EventChecksumResponse checksum = new EventChecksumResponse(
                "{\"result\":0,\"calendar\":{\"c_add\":[" + local + "],\"c_delete\":[99]}}");

        CalendarBackupRequest request = (CalendarBackupRequest) new CalendarSyncRequestBuilder(new RunningTask())
                .buildBackupRequest(checksum, STEPS);

        JSONArray ops = new JSONObject(new String(request.toBytes(), "UTF-8")).getJSONArray("calendar");
        assertEquals(2, ops.length());
        assertEquals(local, ops.getJSONObject(0).getLong("cid"));
        assertEquals("add", ops.getJSONObject(0).getString("op"));
        assertEquals(99L, ops.getJSONObject(1).getLong("sid"));
        assertEquals("delete", ops.getJSONObject(1).getString("op"));
    }

    @Test
    public void sameEventInTwoCalendarsIsKeptInBoth() throws Exception {
        long local = calendar("PC Sync", "LOCAL");
        long account = calendar("me@example.com", "com.lenovo.lsf.account");
        long first = event(local, "Dentist", 1000L, null);
        long second = event(account, "Dentist", 1000L, null);
        CalendarAccountManager.init();

        Map<Long, String> sent = checksums(new MainEventChecksumBuilder(new RunningTask()).buildChecksumRequest(STEPS));

        assertEquals(2, sent.size());
        assertTrue(sent.containsKey(first) && sent.containsKey(second));
        assertEquals(2, eventCount());
    }

    private String column(String table, long id, String column) {
        Cursor c = resolver.query(Uri.parse("content://com.android.calendar/" + table), new String[] {column},
                "_id = ?", new String[] {String.valueOf(id)}, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void restoreAnswerUpdatesKnownEventsAndInsertsNewOnes() throws Exception {
        long local = calendar("PC Sync", "LOCAL");
        long known = event(local, "Old title", 1000L, null);
        CalendarAccountManager.init();
        TaskCache.putEventCid(501L, known);
        MainEventRestoreResponse answer = new MainEventRestoreResponse("{\"result\":0,\"data\":["
                + "{\"sid\":501,\"title\":\"New title\",\"start\":1000,\"end\":4600000,\"tz\":\"UTC\","
                + "\"account_name\":\"PC Sync\",\"account_type\":\"LOCAL\"},"
                + "{\"sid\":502,\"title\":\"Flight\",\"start\":86400000,\"end\":90000000,\"tz\":\"UTC\","
                + "\"location\":\"Gate 4\",\"account_name\":\"PC Sync\",\"account_type\":\"LOCAL\","
                + "\"alert_ahead\":[{\"minutes\":60,\"method\":1}]}]}");

        TaskResult result = new MainEventSyncResponseHandler(null, new RunningTask()).handleRestoreResponse(answer, STEPS);

        assertEquals(0, result.result);
        assertEquals(1, result.opUpdate);
        assertEquals(1, result.opAdd);
        assertEquals(2, eventCount());
        assertEquals("New title", column("events", known, Events.TITLE));
        Cursor c = resolver.query(Events.CONTENT_URI, null, Events.TITLE + " = ?", new String[] {"Flight"}, null);
        c.moveToFirst();
        long flight = c.getLong(c.getColumnIndexOrThrow(Events._ID));
        assertEquals("Gate 4", c.getString(c.getColumnIndexOrThrow(Events.EVENT_LOCATION)));
        assertEquals(local, c.getLong(c.getColumnIndexOrThrow(Events.CALENDAR_ID)));
        c.close();
        Cursor r = resolver.query(Reminders.CONTENT_URI, null, Reminders.EVENT_ID + " = ?",
                new String[] {String.valueOf(flight)}, null);
        assertTrue(r.moveToFirst());
        assertEquals(60, r.getInt(r.getColumnIndexOrThrow(Reminders.MINUTES)));
        r.close();
    }
}
