package com.lenovo.leos.cloud.sync.smsv2.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.sync.smsv2.view.DataUpdatedCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The older time and content pages load their messages through SmsListProxy, 200 a page. */
public class SmsListProxyPagingTest {

    /** Serves `total` messages; the n-th has id n. Fails every query when `down`. */
    private static class Store implements SmsManage {
        final int total;
        boolean down;
        final List<Integer> offsets = new ArrayList<>();

        Store(int total) {
            this.total = total;
        }

        @Override
        public List<Sms> querySms(Long start, Long end, String keyword, int limit, int offset) throws IOException {
            if (down) throw new IOException("offline");
            offsets.add(offset);
            List<Sms> page = new ArrayList<>();
            for (int i = offset; i < Math.min(total, offset + limit); i++) {
                Sms sms = new Sms();
                sms.setId(i);
                page.add(sms);
            }
            return page;
        }

        @Override
        public int querySmsSize(Long start, Long end, String keyword) throws IOException {
            if (down) throw new IOException("offline");
            return total;
        }

        @Override
        public List<SmsConversation> queryConversation(int index, int count) {
            return new ArrayList<>();
        }

        @Override
        public List<SmsConversation> queryConversation(Long s, Long e, int offset, int limit) {
            return new ArrayList<>();
        }

        @Override
        public int querySmsColumn() {
            return 0;
        }
    }

    private static class Results implements DataUpdatedCallback {
        final List<Integer> results = new ArrayList<>();
        CountDownLatch next = new CountDownLatch(1);

        @Override
        public void onCountChanged(int count) {
        }

        @Override
        public void dataBegin() {
        }

        @Override
        public synchronized void dataUpdated(int result) {
            results.add(result);
            next.countDown();
        }
    }

    @Test
    public void firstPageThenNextPagesUntilAllAreIn() throws Exception {
        Store store = new Store(450);
        Results cb = new Results();
        SmsListProxy proxy = new SmsListProxy(0L, cb, store);

        proxy.refreshData();
        assertTrue(proxy.hasQueryData());
        assertEquals(450, proxy.getCurrentCount());
        assertEquals(199, proxy.getSms(199).getId());
        assertNull("page 1 is not loaded yet", proxy.getSms(200));
        assertEquals(Integer.valueOf(0), cb.results.get(0));

        cb.next = new CountDownLatch(1);
        proxy.updateData();
        assertTrue(cb.next.await(5, TimeUnit.SECONDS));
        assertEquals(399, proxy.getSms(399).getId());

        cb.next = new CountDownLatch(1);
        proxy.updateData();
        assertTrue(cb.next.await(5, TimeUnit.SECONDS));
        assertEquals(449, proxy.getSms(449).getId());
        assertEquals("pages are asked by offset", List.of(0, 200, 400), store.offsets);

        proxy.updateData(); // all 450 are in: nothing more is asked
        Thread.sleep(200);
        assertEquals(3, store.offsets.size());
    }

    @Test
    public void failedQueryIsANetworkErrorAndSearchCountsMatches() {
        Store store = new Store(5);
        store.down = true;
        Results cb = new Results();
        SmsListProxy proxy = new SmsListProxy(-1L, cb, store);

        proxy.refreshData();
        assertEquals(Integer.valueOf(3), cb.results.get(0));
        assertFalse(proxy.hasQueryData());
        assertEquals(0, proxy.doSearch("hello"));

        store.down = false;
        assertEquals(5, proxy.doSearch("hello"));
        assertNotNull(proxy.getSms(4));
    }

    @Test
    public void searchThatFailsAfterALoadFindsNoMatches() {
        Store store = new Store(5);
        Results cb = new Results();
        SmsListProxy proxy = new SmsListProxy(-1L, cb, store);
        assertEquals(5, proxy.doSearch("hello"));

        store.down = true;
        assertEquals("the earlier count is no answer for the new keyword", 0, proxy.doSearch("bye"));
        assertEquals(Integer.valueOf(3), cb.results.get(1));
        assertFalse(proxy.hasQueryData());
    }
}
