package com.lenovo.leos.cloud.lcp.sync.modules.smsv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import com.activeandroid.ActiveAndroid;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.CancelAble;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.SmsLocalChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup.SmsIncrementalBackupManage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An auto backup sends only messages not yet backed up, or whose lock changed since. */
@RunWith(RobolectricTestRunner.class)
public class SmsIncrementalChecksumTest {

    private static Sms sms(String address, long date, String body, int locked) {
        ContentValues v = new ContentValues();
        v.put("thread_id", 1);
        v.put("address", address);
        v.put("date", date);
        v.put("type", 1);
        v.put("body", body);
        v.put("locked", locked);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms"), v);
        Sms s = new Sms();
        s.setId(Integer.parseInt(uri.getLastPathSegment()));
        s.setThreadId(1);
        s.setAddress(address);
        s.setDate(date);
        s.setType(1);
        s.setBody(body);
        s.setLocked(locked);
        return s;
    }

    @Test
    public void unchangedBackedUpMessagesStayOutOfTheLocalChecksum() throws Exception {
        stubphone.PhoneStandIns.register();
        ActiveAndroid.dispose();
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication(), false);
        SmsIncrementalBackupManage.clear();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        long jan = day.parse("2024-01-10").getTime();
        long feb = day.parse("2024-02-10").getTime();

        Sms unchanged = sms("10086", jan, "balance", 0);
        Sms relocked = sms("10010", jan + 1000, "bill", 1);
        sms("95588", feb, "code 1234", 0);
        // backed up while it was still unlocked
        Sms relockedAsBackedUp = new Sms();
        relockedAsBackedUp.setAddress("10010");
        relockedAsBackedUp.setDate(relocked.getDate());
        relockedAsBackedUp.setType(1);
        relockedAsBackedUp.setBody("bill");
        relockedAsBackedUp.setLocked(0);
        SmsIncrementalBackupManage.getInstance().batchSaveSmsState(Arrays.asList(unchanged, relockedAsBackedUp));
        SettingTools.saveLong("SMS_AUTO_BACKUP_LAST_TIME", System.currentTimeMillis());

        SmsLocalChecksumBuilder builder = new SmsLocalChecksumBuilder(new SmsDaoV2Impl());
        ChecksumResponse local = builder.buildLocalCheckSumResponse(new StepProgressListener() {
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
        final List<String> entries = new ArrayList<String>();
        local.traverseContactCAdd(new ChecksumResponse.Visitor() {
            @Override
            public void onVisit(float progress, String month, String... phones) {
                for (String phone : phones) {
                    entries.add(month + ":" + phone);
                }
            }
        });
        assertTrue(entries.contains("202401:10010"));
        assertTrue(entries.contains("202402:95588"));
        assertFalse(entries.contains("202401:10086"));
        assertEquals(2, entries.size());
        assertEquals(Arrays.asList(unchanged.getId()), local.getExcludeIds());
    }
}
