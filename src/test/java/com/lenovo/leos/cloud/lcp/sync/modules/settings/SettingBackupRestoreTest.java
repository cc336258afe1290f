package com.lenovo.leos.cloud.lcp.sync.modules.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import com.lenovo.leos.cloud.lcp.sync.modules.settings.pack.SettingPackageFileWriter;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.service.SettingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingBackupRestoreTest {

    @Test
    public void backedUpSettingsAreWrittenBackOnRestore() throws Exception {
        stubphone.PhoneStandIns.useTestContext();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        Settings.System.putString(resolver, Settings.System.TIME_12_24, "24");
        Settings.System.putFloat(resolver, Settings.System.FONT_SCALE, 1.15f);

        SettingPackageFileWriter writer = new SettingPackageFileWriter();
        JSONObject backup;
        try {
            backup = new SettingService().buildAllSettingKey(writer);
        } finally {
            writer.close();
        }
        assertTrue(new File(writer.getPackageFilePath()).exists());
        assertEquals(60000, backup.getInt(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals("24", backup.getString(Settings.System.TIME_12_24));
        assertFalse(backup.has(Settings.System.RINGTONE));

        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        Settings.System.putString(resolver, Settings.System.TIME_12_24, "12");
        Settings.System.putFloat(resolver, Settings.System.FONT_SCALE, 1.0f);

        new SettingService().putSettingValue(new JSONObject(backup.toString()), null);
        assertEquals(60000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals("24", Settings.System.getString(resolver, Settings.System.TIME_12_24));
        assertEquals(1.15f, Settings.System.getFloat(resolver, Settings.System.FONT_SCALE), 0.001f);
    }
}
