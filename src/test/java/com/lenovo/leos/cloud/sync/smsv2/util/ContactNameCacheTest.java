package com.lenovo.leos.cloud.sync.smsv2.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

import stubphone.PhoneStandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The SMS conversation list: contacts first, then strangers by number, service numbers apart; one row per number. */
@RunWith(RobolectricTestRunner.class)
public class ContactNameCacheTest {

    @Before
    public void setUp() {
        PhoneStandIns.register();
        ApplicationUtil.setAppContext(RuntimeEnvironment.getApplication());
        ContactNameCache.clear();
    }

    private static SmsConversation conv(int thread, String address, int count) {
        SmsConversation c = new SmsConversation();
        c.setThreadId(thread);
        c.setAddress(address);
        c.setCount(count);
        return c;
    }

    private static void contact(String name, String phone) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Uri raw = cr.insert(Uri.parse("content://com.android.contacts/raw_contacts"), new ContentValues());
        long id = ContentUris.parseId(raw);
        Uri data = Uri.parse("content://com.android.contacts/data");
        ContentValues n = new ContentValues();
        n.put("raw_contact_id", id);
        n.put("mimetype", "vnd.android.cursor.item/name");
        n.put("data1", name);
        cr.insert(data, n);
        ContentValues p = new ContentValues();
        p.put("raw_contact_id", id);
        p.put("mimetype", "vnd.android.cursor.item/phone_v2");
        p.put("data1", phone);
        cr.insert(data, p);
    }

    @Test
    public void contactsComeFirstThenStrangersByNumberAndServiceNumbersGoToNotices() {
        contact("Ann", "13700000009");
        ContactNameCache cache = ContactNameCache.getInstance();
        cache.loadAllData();

        Map<String, List<SmsConversation>> lists = cache.sortAndCategorizeConversation(Arrays.asList(
                conv(1, "95555", 1), conv(2, "13900000002", 1), conv(3, "10086", 1),
                conv(4, "13800000001", 1), conv(5, "13700000009", 1)));

        List<SmsConversation> normal = lists.get(ContactNameCache.SMS_NORMAL_LIST);
        assertEquals(3, normal.size());
        assertEquals("Ann", normal.get(0).getName());
        assertEquals(1, normal.get(0).getType());
        assertEquals("13800000001", normal.get(1).getName());
        assertEquals("13900000002", normal.get(2).getName());
        List<SmsConversation> notices = lists.get(ContactNameCache.SMS_NOTIFY_LIST);
        assertEquals(2, notices.size());
        assertEquals("10086", notices.get(0).getAddress());
        assertEquals("95555", notices.get(1).getAddress());
    }

    @Test
    public void threadsOfOneNumberShowAsOneRowWithTheirCountsAdded() {
        ContactNameCache cache = ContactNameCache.getInstance();

        List<SmsConversation> shown = cache.buildSamePhoneNumber(Arrays.asList(
                conv(1, "+86 138-0000-0001", 2), conv(2, "13900000002", 1), conv(3, "13800000001", 5)));

        assertEquals(2, shown.size());
        assertEquals(7, shown.get(0).getCount());
        assertEquals(2, cache.getSameConversation("13800000001").size());
    }
}
