package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport;

import static org.junit.Assert.assertEquals;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol.ContentSyncRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol.ContentSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.Schedule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A schedule (to-do) backed up in the sync request comes back from the server's restore answer
 * with its fields, under the same sid, ready to be written to the calendar app.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleExchangeTest {

    @Test
    public void scheduleSentIsTheScheduleRestored() throws Exception {
        Schedule todo = new Schedule();
        todo.setId(12);
        todo.setSummary("Renew passport");
        todo.setDescription("bring photos");
        todo.setDue(1700000000000L);
        todo.setHasAlarm(1);
        todo.setTrigger(1699990000000L);
        todo.setStatus(2);
        todo.setPriority(1);
        todo.setLastMod(1690000000000L);
        todo.setLocation("City hall");
        ContentSyncRequest request = new ContentSyncRequest("user");
        request.addBackupData("schedule", "add", null, 12L, todo);
        request.addBackupData("schedule", "delete", null, null, null);

        JSONArray sent = new JSONObject(new String(request.toBytes(), "UTF-8")).getJSONArray("data");
        assertEquals(1, sent.length());
        JSONObject entry = sent.getJSONObject(0);
        assertEquals(12, entry.getLong("cid"));
        assertEquals(1690000000000L, entry.getLong("data_update_time"));

        // the server keeps the row and answers with it under its sid
        JSONObject restored = new JSONObject().put("type", "schedule").put("op", "add").put("sid", 900)
                .put("time", "1690000000000").put("row", entry.getJSONObject("row"));
        ContentSyncResponse response = new ContentSyncResponse(
                new JSONObject().put("result", 0).put("data", new JSONArray().put(restored)).toString());
        final List<Object> rows = new ArrayList<Object>();
        final List<Long> sids = new ArrayList<Long>();
        response.tranverseData(new ContentSyncResponse.ContentRestoreVisitor() {
            @Override
            public boolean onVisit(String type, String op, Object toRestore, Long sid, String dbModTime) {
                rows.add(toRestore);
                sids.add(sid);
                return true;
            }
        });

        assertEquals(0, response.getResult());
        Schedule back = (Schedule) rows.get(0);
        assertEquals(Long.valueOf(900), sids.get(0));
        assertEquals("Renew passport", back.getSummary());
        assertEquals("bring photos", back.getDescription());
        assertEquals(1700000000000L, back.getDue());
        assertEquals(1699990000000L, back.getTrigger());
        assertEquals(1, back.getHasAlarm());
        assertEquals(2, back.getStatus());
        assertEquals("City hall", back.getLocation());
    }
}
