package com.lenovo.leos.cloud.lcp.sync.modules.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.activeandroid.ActiveAndroid;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogLocalChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogIncrementalBackupManage;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.impl.CalllogDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol.CalllogBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol.CalllogRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.common.CancelAble;

import stubphone.PhoneStandIns;
import stubphone.SqlProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalllogBackupRestoreTest {

    private SqlProvider calls;

    @Before
    public void setUp() {
        PhoneStandIns.register();
        calls = PhoneStandIns.provider(CallLog.AUTHORITY);
        ActiveAndroid.dispose();
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication(), false);
        CalllogIncrementalBackupManage.clear();
    }

    private void addCall(String number, int type, long date, long duration) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("type", type);
        v.put("date", date);
        v.put("duration", duration);
        v.put("new", 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://call_log/calls"), v);
    }

    @Test
    public void backupSendsOnlyIncomingOutgoingAndMissedCalls() throws Exception {
        addCall("10086", CallLog.Calls.INCOMING_TYPE, 1000L, 30);
        addCall("10010", CallLog.Calls.OUTGOING_TYPE, 2000L, 60);
        addCall("95588", CallLog.Calls.MISSED_TYPE, 3000L, 0);
        addCall("12345", CallLog.Calls.VOICEMAIL_TYPE, 4000L, 5);

        final CalllogBackupRequest request = new CalllogBackupRequest("device-1");
        new CalllogDaoImpl().traverseAllCalllog(new CalllogDao.Visitor() {
            @Override
            public boolean onVisit(Calllog calllog, int position, int total) {
                request.addCalllog(calllog);
                return true;
            }
        }, "date ASC");

        JSONObject body = new JSONObject(new String(request.toBytes(), "UTF-8"));
        assertEquals("device-1", body.getString("device_id"));
        JSONArray data = body.getJSONArray("data");
        assertEquals(3, data.length());
        assertEquals("10086", data.getJSONObject(0).getString("number"));
        assertEquals(1000L, data.getJSONObject(0).getLong("date"));
        assertEquals(CallLog.Calls.OUTGOING_TYPE, data.getJSONObject(1).getInt("type"));
        assertEquals(60L, data.getJSONObject(1).getLong("duration"));
        assertEquals("95588", data.getJSONObject(2).getString("number"));
    }

    @Test
    public void restoredCallsAreWrittenToTheCallLog() throws Exception {
        String answer = "{\"result\":0,\"add_num\":2,\"data\":["
                + "{\"number\":\"13800000000\",\"date\":1500,\"type\":2,\"duration\":42,\"new\":0,\"presentation\":1},"
                + "{\"number\":\"13900000000\",\"date\":2500,\"type\":3,\"duration\":0,\"new\":1,\"presentation\":1}]}";
        CalllogRestoreResponse response = new CalllogRestoreResponse(answer);
        assertEquals(0, response.getResult());
        CalllogDaoImpl dao = new CalllogDaoImpl();
        List<Calllog> restored = response.getAllCalllog();
        for (Calllog calllog : restored) {
            assertFalse(dao.createCalllog(calllog) == null);
        }

        assertEquals(2, calls.count("calls"));
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://call_log/calls"),
                new String[] { "number", "type", "duration", "new" }, null, null, "date ASC");
        assertTrue(c.moveToFirst());
        assertEquals("13800000000", c.getString(0));
        assertEquals(2, c.getInt(1));
        assertEquals(42, c.getInt(2));
        assertTrue(c.moveToNext());
        assertEquals("13900000000", c.getString(0));
        assertEquals(1, c.getInt(3));
        c.close();
        assertEquals(Integer.valueOf(2), dao.queryLocalCalllogNumber(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void incrementalChecksumListsOnlyCallsNotBackedUpByMonth() throws Exception {
        long jan = new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-10").getTime();
        long feb = new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-10").getTime();
        addCall("10086", CallLog.Calls.INCOMING_TYPE, jan, 30);
        addCall("10010", CallLog.Calls.OUTGOING_TYPE, jan + 1000, 60);
        addCall("95588", CallLog.Calls.MISSED_TYPE, feb, 0);

        final List<Calllog> all = new ArrayList<Calllog>();
        new CalllogDaoImpl().traverseAllCalllog(new CalllogDao.Visitor() {
            @Override
            public boolean onVisit(Calllog calllog, int position, int total) {
                all.add(calllog);
                return true;
            }
        }, "date ASC");
        // the January incoming call was backed up before
        CalllogIncrementalBackupManage.getInstance().batchSaveCalllogState(all.subList(0, 1));
        SettingTools.saveLong("CALLLOG_AUTO_BACKUP_LAST_TIME", System.currentTimeMillis());

        CalllogChecksumResponse local = new CalllogLocalChecksumBuilder().builderLoaclChecksumResponse(
                RuntimeEnvironment.getApplication(), new StepProgressListener() {
                    @Override
                    public boolean onStepProgress(int current, int total, Bundle params) {
                        return true;
                    }
                }, new CancelAble() {
                    @Override
                    public boolean isCancelled() {
                        return false;
                    }
                });
        assertEquals(0, local.getResult());
        final List<String> months = new ArrayList<String>();
        final List<String> phones = new ArrayList<String>();
        local.traverseContactCAdd(new CalllogChecksumResponse.Visitor() {
            @Override
            public void onVisit(float progress, String month, String... phoneNumbers) {
                months.add(month);
                for (String phone : phoneNumbers) {
                    phones.add(phone);
                }
            }
        });
        assertEquals(2, months.size());
        assertTrue(months.contains("202401") && months.contains("202402"));
        assertFalse(phones.contains("10086"));
        assertTrue(phones.contains("10010") && phones.contains("95588"));
    }

    @Test
    public void callWithoutNumberIsListedAndTheChecksumGoesOn() throws Exception {
        long jan = new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-10").getTime();
        addCall(null, CallLog.Calls.INCOMING_TYPE, jan, 0);
        addCall("10010", CallLog.Calls.OUTGOING_TYPE, jan + 1000, 60);

        CalllogChecksumResponse local = new CalllogLocalChecksumBuilder().builderLoaclChecksumResponse(
                RuntimeEnvironment.getApplication(), new StepProgressListener() {
                    @Override
                    public boolean onStepProgress(int current, int total, Bundle params) {
                        assertTrue("each call is visited once", current < total);
                        return true;
                    }
                }, new CancelAble() {
                    @Override
                    public boolean isCancelled() {
                        return false;
                    }
                });
        final List<String> phones = new ArrayList<String>();
        local.traverseContactCAdd(new CalllogChecksumResponse.Visitor() {
            @Override
            public void onVisit(float progress, String month, String... phoneNumbers) {
                phones.addAll(java.util.Arrays.asList(phoneNumbers));
            }
        });
        assertTrue(phones.contains("") && phones.contains("10010"));
    }
}
