package com.lenovo.leos.cloud.sync.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingToolsTest {

    @Test
    public void switchSetOnAScreenIsTheOneTheEngineReads() {
        Context context = ApplicationProvider.getApplicationContext();
        ContextUtil.init(context);
        SettingTools.saveBoolean(context, "SMS_IS_AUTO_SYNC", true);
        SettingTools.saveLong(context, "LAST_SMS_AUTO_BACKUP_TIME", 1234L);
        assertTrue(com.lenovo.leos.cloud.lcp.common.util.SettingTools.readBoolean("SMS_IS_AUTO_SYNC", false));
        assertEquals(1234L, com.lenovo.leos.cloud.lcp.common.util.SettingTools.readLong("LAST_SMS_AUTO_BACKUP_TIME", 0L));

        com.lenovo.leos.cloud.lcp.common.util.SettingTools.saveInt("PHOTO_QUALITY", 2);
        assertEquals(2, SettingTools.readInt(context, "PHOTO_QUALITY", 0));

        SettingTools.remove(context, "SMS_IS_AUTO_SYNC");
        assertFalse(SettingTools.readBoolean(context, "SMS_IS_AUTO_SYNC", false));
        assertEquals("none", SettingTools.readString(context, "last_activity", "none"));
    }
}
