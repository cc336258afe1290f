package com.lenovo.leos.cloud.lcp.sync.modules.smsv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import stubphone.PhoneStandIns;
import stubphone.SqlProvider;
import stubphone.TelephonyStandIn;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.restore.SelectedSmsRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.restore.SmsRestoreTaskAdapter;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/** Restored messages: new ones are inserted, known ones only get their lock updated, drafts are skipped. */
@RunWith(RobolectricTestRunner.class)
public class SmsRestoreTest {

    /** The restore step that writes a page of the server's answer to the phone. */
    static class PageRestore extends SmsRestoreTaskAdapter {
        PageRestore() {
            super(TaskID.RestoreTaskID.SMS);
        }

        @Override
        protected void startTaskWithSmoothProgress() {
            throw new UnsupportedOperationException("only the save step is exercised");
        }

        void knownOnPhone(Sms sms) {
            cacheSmsKey2Locks.put(SmsUtil.getSmsUid(sms), sms.getLocked());
        }

        void save(List<Sms> page) throws Exception {
            saveSms2Db(page, null, 0, 0);
        }
    }

    private SqlProvider sms;

    @Before
    public void setUp() {
        PhoneStandIns.register();
        sms = PhoneStandIns.provider("sms");
    }

    @Test
    public void answerIsWrittenToTheInboxWithoutDuplicatesOrDrafts() throws Exception {
        ContentValues existing = new ContentValues();
        existing.put("address", "10086");
        existing.put("date", 1700000000000L);
        existing.put("type", 1);
        existing.put("body", "balance");
        existing.put("locked", 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms"), existing);

        String answer = "{\"result\":0,\"data\":["
                + "{\"sid\":1,\"address\":\"10086\",\"date\":1700000000000,\"type\":1,\"body\":\"balance\",\"locked\":1},"
                + "{\"sid\":2,\"address\":\"13800000000\",\"date\":1700000100000,\"type\":2,\"body\":\"on my way\",\"read\":0},"
                + "{\"sid\":3,\"address\":\"13800000000\",\"date\":1700000200000,\"type\":3,\"body\":\"draft\"}]}";
        List<Sms> page = new SmsRestoreResponse(answer).getAllSms();
        assertEquals(3, page.size());

        PageRestore restore = new PageRestore();
        Sms known = new Sms();
        known.setAddress("10086");
        known.setDate(1700000000000L);
        known.setType(1);
        known.setBody("balance");
        known.setLocked(0);
        restore.knownOnPhone(known);
        restore.save(page);

        assertEquals(2, sms.count("sms"));
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://sms"),
                new String[] { "address", "body", "locked", "read", "type" }, null, null, "date ASC");
        assertTrue(c.moveToFirst());
        assertEquals("balance", c.getString(1));
        assertEquals(1, c.getInt(2));
        assertTrue(c.moveToNext());
        assertEquals("13800000000", c.getString(0));
        assertEquals("on my way", c.getString(1));
        assertEquals(1, c.getInt(3));
        assertEquals(2, c.getInt(4));
        c.close();
    }

    /** A phone whose message store turns down every batch of writes. */
    public static class RefusingSms extends TelephonyStandIn {
        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
                throws OperationApplicationException {
            throw new OperationApplicationException("storage full");
        }
    }

    @Test
    public void aPageThePhoneRefusesFailsTheRestore() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = "sms";
        ShadowContentResolver.registerProviderInternal("sms",
                Robolectric.buildContentProvider(RefusingSms.class).create(info).get());
        List<Sms> page = new SmsRestoreResponse("{\"result\":0,\"data\":["
                + "{\"sid\":2,\"address\":\"13800000000\",\"date\":1700000100000,\"type\":2,\"body\":\"on my way\"}]}").getAllSms();

        PageRestore restore = new PageRestore();
        restore.save(page);

        assertEquals(2, restore.getResult());
    }

    @Test
    public void aPageThatCannotBeFetchedFailsTheRestore() {
        // No cloud server runs, so the request for the chosen messages finds no one to answer.
        SelectedSmsRestoreTask restore = new SelectedSmsRestoreTask(
                new SmsChooseResult(true, 0L, Long.MAX_VALUE, new ArrayList<Sms>(), 2));
        restore.start();

        assertTrue(restore.getResult() != 0);
    }
}
