package com.lenovo.leos.cloud.lcp.sync.modules.calllog;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;

import com.activeandroid.ActiveAndroid;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogIncrementalBackupManage;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogStateDaoImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** The call log backup task: the server's checksum answer picks the months whose calls are sent. */
@RunWith(RobolectricTestRunner.class)
public class CalllogBackupTaskTest {

    /** Answers the task's two posts the way the call log server does: checksum, then backup. */
    static class ServerAnsweringBackup extends CalllogBackupTask {
        final List<JSONObject> posted = new ArrayList<JSONObject>();
        final List<String> answers = new ArrayList<String>();

        @Override
        protected String postForText(URIRoller roller, byte[] body, boolean gzip) {
            try {
                posted.add(new JSONObject(new String(body, "UTF-8")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return answers.remove(0);
        }
    }

    @Before
    public void setUp() {
        stubphone.PhoneStandIns.register();
        ActiveAndroid.dispose();
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication(), false);
        CalllogIncrementalBackupManage.clear();
    }

    private static void addCall(String number, long date) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("type", CallLog.Calls.INCOMING_TYPE);
        v.put("date", date);
        v.put("duration", 10);
        v.put("new", 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://call_log/calls"), v);
    }

    @Test
    public void onlyTheCallsTheServerAsksForAreBackedUpAndMarked() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        addCall("10086", day.parse("2024-01-10").getTime());
        addCall("10010", day.parse("2024-02-10").getTime());
        addCall("95588", day.parse("2024-02-11").getTime());

        ServerAnsweringBackup task = new ServerAnsweringBackup();
        task.answers.add("{\"result\":0,\"c_add\":[{\"month\":\"202402\",\"phone\":[\"10010\"]}]}");
        task.answers.add("{\"result\":0,\"add_num\":1}");
        task.start();

        assertEquals(0, task.getResult());
        assertEquals(2, task.posted.size());
        JSONArray months = task.posted.get(0).getJSONArray("data");
        assertEquals(2, months.length());
        JSONArray sent = task.posted.get(1).getJSONArray("data");
        assertEquals(1, sent.length());
        assertEquals("10010", sent.getJSONObject(0).getString("number"));
        assertEquals(1, task.getParams().getInt("countOfAdd"));
        assertEquals(1, new CalllogStateDaoImpl().queryBy("").size());
    }
}
