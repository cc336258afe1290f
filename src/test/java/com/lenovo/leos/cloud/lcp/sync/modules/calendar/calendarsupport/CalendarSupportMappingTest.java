package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import stubphone.PhoneStandIns;
import stubphone.SqlProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.SyncMetadataDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.privatedata.CalendarSupportDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.SyncMetadata;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/**
 * The local-id/cloud-id mapping of reminders, birthdays and schedules lives in the calendar app's
 * sync table; a sync reads it at start and writes its changes back at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarSupportMappingTest {
    private SqlProvider provider;

    @Before
    public void setUp() throws Exception {
        Field app = ContextUtil.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, RuntimeEnvironment.getApplication());
        PhoneStandIns.register();
        provider = PhoneStandIns.provider("com.lenovo.app.calendar");
        SyncMetadata.HasExColumn = false;
    }

    private int rows(String where) {
        Cursor c = provider.getDatabase().rawQuery("SELECT * FROM sync WHERE " + where, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void tableStateDetectsExtensionColumns() {
        assertEquals(2, new SyncMetadataDaoImpl().getTableState());
        assertTrue(SyncMetadata.HasExColumn);
    }

    @Test
    public void insertIsAnUpsertOnUserTypeAndSid() {
        SyncMetadataDaoImpl dao = new SyncMetadataDaoImpl();
        SyncMetadata meta = new SyncMetadata();
        meta.setUserName("u1");
        meta.setType(2);
        meta.setSid(900);
        meta.setCid(5);
        long first = dao.insert(meta);
        meta.setId(0);
        meta.setCid(6);
        long second = dao.insert(meta);

        assertEquals(first, second);
        assertEquals(1, rows("sid = 900"));
        assertEquals(1, rows("cid = 6"));
        assertEquals(0, dao.queryByUserName("u2").size());
    }

    @Test
    public void mappingsArePersistedAndReadBackPerUser() throws Exception {
        CalendarSupportDBHelper.init("u1");
        CalendarSupportDBHelper.setBirthdayCID2SID("u1", 11L, 1001L, null);
        CalendarSupportDBHelper.setScheduleCID2SID("u1", 12L, 1002L, null);
        CalendarSupportDBHelper.persist("u1");
        assertEquals(2, rows("username = 'u1'"));

        // another user's session starts empty, then the first user's mappings are read back
        assertNull(CalendarSupportDBHelper.getBirthdaySID("u2", 11L));
        assertEquals(Long.valueOf(1001L), CalendarSupportDBHelper.getBirthdaySID("u1", 11L));
        assertEquals(Long.valueOf(12L), CalendarSupportDBHelper.getScheduleCID("u1", 1002L));

        CalendarSupportDBHelper.delBirthdaySID("u1", 11L);
        CalendarSupportDBHelper.persist("u1");
        List<SyncMetadata> left = new SyncMetadataDaoImpl().queryByUserName("u1");
        assertEquals(1, left.size());
        assertEquals(3, left.get(0).getType());
    }
}
