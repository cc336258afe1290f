package com.lenovo.leos.cloud.sync.app.http.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lenovo.leos.cloud.sync.app.content.BackupStatus;
import com.lenovo.leos.cloud.sync.app.content.Status;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** The app backup check reply decides which apps the backup screen offers. */
public class BackupCheckResultTest {

    @Test
    public void eachListGivesItsStatusAndBackedUpAppsTheirDataTime() throws Exception {
        BackupCheckResult r = new BackupCheckResult();
        r.parse(new JSONObject("{\"result\":0,\"not_exist\":[\"a\"],\"exist\":[\"b\"],"
                + "\"backuped\":[{\"pn\":\"c\",\"dbt\":\"2000\"}],\"new_version\":[\"d\"]}"));

        assertTrue(HttpResult.isSuccessful(r));
        List<BackupStatus> s = r.getAppstatus();
        assertEquals(4, s.size());
        assertEquals("a", s.get(0).getPackageName());
        assertEquals(Status.NOT_EXISTS, s.get(0).getStatus());
        assertNull(s.get(0).getDataTime());
        assertEquals(Status.EXISTS, s.get(1).getStatus());
        assertEquals("c", s.get(2).getPackageName());
        assertEquals(Status.BACKUPED, s.get(2).getStatus());
        assertEquals("2000", s.get(2).getDataTime());
        assertEquals(Status.NEW_VERSION, s.get(3).getStatus());
    }

    @Test
    public void aFailedReplyIsNotSuccessfulAndKeepsTheServersError() throws Exception {
        HttpResult r = new HttpResult().parse(new JSONObject("{\"result\":3,\"error\":\"no ticket\"}"));
        assertFalse(HttpResult.isSuccessful(r));
        assertEquals("no ticket", r.getError());
        assertFalse(HttpResult.isSuccessful(null));
    }
}
