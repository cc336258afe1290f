package com.lenovo.leos.cloud.lcp.sync.modules.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Calendar lists go to the server as a backup request; the server's answers become calendars to
 * write back and local-id/cloud-id mappings that outlive the process.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarServerAnswerTest {

    @Before
    public void setUp() throws Exception {
        Field app = ContextUtil.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, RuntimeEnvironment.getApplication());
        PrivateDBHelper.clearData();
    }

    @Test
    public void localCalendarsBecomeBackupOperations() throws Exception {
        Calendar work = new Calendar();
        work.set_id(3L);
        work.setAccountName("me@work");
        work.setAccountType("com.example.work");
        CalendarBackupRequest request = new CalendarBackupRequest();
        request.addCalendar(work);
        request.modifyCalendar(41L, work);
        request.deleteCalendar(42L);
        request.deleteCalendar(null);

        assertEquals(3, request.getBackupReqSize());
        JSONArray ops = new JSONObject(new String(request.toBytes(), "UTF-8")).getJSONArray("calendar");
        assertEquals("add", ops.getJSONObject(0).getString("op"));
        assertEquals(3, ops.getJSONObject(0).getLong("cid"));
        assertEquals("me@work", ops.getJSONObject(0).getString("n"));
        assertEquals("com.example.work", ops.getJSONObject(0).getString("t"));
        assertEquals(41, ops.getJSONObject(1).getLong("sid"));
        assertEquals("update", ops.getJSONObject(1).getString("op"));
        assertEquals("delete", ops.getJSONObject(2).getString("op"));
        assertEquals(2, ops.getJSONObject(2).length());
    }

    @Test
    public void restoreAnswerBecomesCalendarsUntilVisitorStops() throws Exception {
        CalendarRestoreResponse response = new CalendarRestoreResponse("{\"result\":0,\"data\":["
                + "{\"sid\":7,\"name\":\"Work\",\"type\":\"com.example\"},"
                + "{\"sid\":8,\"name\":\"Home\",\"type\":\"\"},"
                + "{\"sid\":9,\"name\":\"Never\"}]}");
        final List<Calendar> seen = new ArrayList<Calendar>();
        response.tranverseResponse(new CalendarRestoreResponse.CalendarVisitor() {
            @Override
            public boolean onVisit(Calendar calendar) {
                seen.add(calendar);
                return seen.size() < 2;
            }
        });

        assertEquals(0, response.getResult());
        assertEquals(2, seen.size());
        assertEquals(Long.valueOf(7), seen.get(0).getSid());
        assertEquals("Work", seen.get(0).getAccountName());
        assertEquals("Work", seen.get(0).getDisplayName());
        assertEquals("com.example", seen.get(0).getAccountType());
        assertNull(seen.get(1).getAccountType());
        assertEquals(2, new CalendarRestoreResponse("{}").getResult());
    }

    @Test
    public void backupAnswerIdsAreKeptAcrossRestart() throws Exception {
        CalendarBackupResponse response = new CalendarBackupResponse("{\"result\":0,\"data\":["
                + "{\"cid\":3,\"sid\":41,\"op\":\"add\"},{\"cid\":4,\"sid\":42,\"op\":\"add\"}]}");
        response.tranverseResponse(new CalendarBackupResponse.CalendarBackupVisitor() {
            @Override
            public boolean onVisit(Long cid, Long sid, String op) {
                PrivateDBHelper.setCalendarSID("user", cid, sid);
                return true;
            }
        });
        PrivateDBHelper.persist();

        // a new process has no database in memory and loads the saved file
        Field db = PrivateDBHelper.class.getDeclaredField("db");
        db.setAccessible(true);
        db.set(null, null);

        assertEquals(Long.valueOf(42), PrivateDBHelper.getCalendarSID("user", 4L));
        assertEquals(Long.valueOf(3), PrivateDBHelper.getCalendarCID("user", 41L));
        assertNull(PrivateDBHelper.getCalendarSID("other", 4L));
    }
}
