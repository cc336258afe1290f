package com.lenovo.leos.cloud.lcp.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.config.SettingsBridgeInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingToolsTest {

    @After
    public void tearDown() {
        SettingTools.setBridgeInterface(null);
    }

    @Test
    public void storesReadsRemovesAndTellsTheBridge() {
        ContextUtil.init(RuntimeEnvironment.getApplication());
        final List<String> changed = new ArrayList<String>();
        SettingTools.setBridgeInterface(new SettingsBridgeInterface() {
            @Override
            public void asyncBackAllSettings(Context ctx, String key) {
                changed.add(key);
            }
        });

        assertFalse(SettingTools.existsConfigItem("CONTACT_IS_AUTO_SYNC"));
        assertTrue(SettingTools.readBoolean("CONTACT_IS_AUTO_SYNC", true));
        SettingTools.saveBoolean("CONTACT_IS_AUTO_SYNC", false);
        SettingTools.saveLong("photo_last_backup_time", 1700000000123L);
        SettingTools.saveInt("retry", 3);
        SettingTools.saveString("LAST_ACCOUNT", "user@example");

        assertTrue(SettingTools.existsConfigItem("CONTACT_IS_AUTO_SYNC"));
        assertFalse(SettingTools.readBoolean("CONTACT_IS_AUTO_SYNC", true));
        assertEquals(1700000000123L, SettingTools.readLong("photo_last_backup_time", 0));
        assertEquals(3, SettingTools.readInt("retry", 0));
        assertEquals("user@example", SettingTools.readString("LAST_ACCOUNT", null));
        // a value read under another type than it was stored gives the default
        assertEquals(7L, SettingTools.readLong("LAST_ACCOUNT", 7L));

        SettingTools.remove("LAST_ACCOUNT");
        assertFalse(SettingTools.existsConfigItem("LAST_ACCOUNT"));
        assertEquals("none", SettingTools.readString("LAST_ACCOUNT", "none"));

        assertEquals(5, changed.size());
        assertEquals("CONTACT_IS_AUTO_SYNC", changed.get(0));
        assertEquals("LAST_ACCOUNT", changed.get(4));
    }
}
