package com.lenovo.leos.cloud.lcp.sync.modules.replacement.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lenovo.leos.cloud.lcp.sync.modules.replacement.domain.Replacement;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.protocol.impl.ReplacementBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.protocol.impl.ReplacementRestoreResponse;
import com.lenovo.leos.cloud.sync.replacement.util.ReplacementUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Phone replacement sends each data kind (contacts, messages, call log as checksummed payloads, the
 * app list as names) in one request; the new phone reads the same kinds back from the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplacementExchangeTest {

    private static Replacement item(int mode, String md5, String payload) {
        Replacement r = new Replacement();
        r.setTaskMode(mode);
        r.setMd5(md5);
        r.setFileBase64(payload);
        return r;
    }

    @Test
    public void sentKindsComeBackFromTheAnswer() throws Exception {
        List<Replacement> sent = new ArrayList<Replacement>();
        sent.add(item(ReplacementProtocol.TASK_MOD_INT_CONTACT, "m1", "Y29udGFjdHM="));
        sent.add(item(ReplacementProtocol.TASK_MOD_INT_SMS, "m2", "c21z"));
        sent.add(item(ReplacementProtocol.TASK_MOD_INT_APP, null, "com.example.mail,com.example.maps"));
        ReplacementBackupRequest request = new ReplacementBackupRequest();
        request.put(ReplacementProtocol.KEY_TRANSFERID, "t-1");
        request.putAllData(sent);

        JSONObject body = new JSONObject(new String(request.toBytes(), "UTF-8"));
        assertEquals("t-1", body.getString("transferid"));
        JSONArray apps = body.getJSONObject("data").getJSONArray("applist");
        assertEquals("com.example.maps", apps.getString(1));

        List<Replacement> back = new ReplacementRestoreResponse(body.toString()).parse();
        Map<Integer, Replacement> byMode = new HashMap<Integer, Replacement>();
        for (Replacement r : back) {
            byMode.put(r.getTaskMode(), r);
        }
        assertEquals(3, byMode.size());
        assertEquals("m1", byMode.get(ReplacementProtocol.TASK_MOD_INT_CONTACT).getMd5());
        assertEquals("Y29udGFjdHM=", byMode.get(ReplacementProtocol.TASK_MOD_INT_CONTACT).getFileBase64());
        assertEquals("c21z", byMode.get(ReplacementProtocol.TASK_MOD_INT_SMS).getFileBase64());
        assertEquals(new JSONArray().put("com.example.mail").put("com.example.maps").toString(),
                byMode.get(ReplacementProtocol.TASK_MOD_INT_APP).getFileBase64());
    }

    @Test
    public void eachKindChecksItsOwnSlotOfTheSdCardTasks() {
        // Slots as the SD card tasks hold them: contacts, SMS, call log, MMS, calendar, apps, app data.
        assertArrayEquals(new boolean[] { true, false, false, true, true, false, true },
                ReplacementUtil.initCheckStatus(new int[] { 0, 6, 8, 12 }));
    }
}
