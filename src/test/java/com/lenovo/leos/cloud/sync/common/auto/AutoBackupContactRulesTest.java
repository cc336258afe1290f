package com.lenovo.leos.cloud.sync.common.auto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the older auto backup decides before and after a contact backup: the user's cycle (off,
 * not yet due, due once), the hourly gate, which results count as success or failure, and the
 * five quick retries before the failure is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupContactRulesTest {

    @Test
    public void cycleAndHourlyGate() {
        Context context = RuntimeEnvironment.getApplication();
        AutoBackupContact manager = AutoBackupContact.getInstance(context);
        long now = System.currentTimeMillis();
        assertNull(NormalUserAuth.signIn(context, "cycle", "secret"));

        SettingTools.saveInt(context, "CONTACT_AUTO_BACKUP_CYCLE_NEW", -1);
        assertFalse(manager.checkCycle());

        SettingTools.saveInt(context, "CONTACT_AUTO_BACKUP_CYCLE_NEW", 24);
        SettingTools.saveLong(context, "AUTO_BACKUP_CONTACT_LAST_TIMER", now - 23 * 3600 * 1000L);
        assertFalse(manager.checkCycle());
        SettingTools.saveLong(context, "AUTO_BACKUP_CONTACT_LAST_TIMER", now - 25 * 3600 * 1000L);
        assertTrue(manager.checkCycle());
        assertFalse("the run just allowed starts the next cycle", manager.checkCycle());

        manager.saveLastIntervalRate(0);
        assertTrue(manager.checkIntervalRate());
        assertFalse(manager.checkIntervalRate());
    }

    @Test
    public void resultsAndRetries() {
        AutoBackupContact manager = AutoBackupContact.getInstance(RuntimeEnvironment.getApplication());
        Bundle nothingChanged = new Bundle();
        nothingChanged.putInt("result", 0);
        assertFalse(manager.hasBackupSuccess(nothingChanged));
        assertFalse(manager.hasBackupFail(nothingChanged));
        Bundle merged = new Bundle();
        merged.putInt("result", 0);
        merged.putInt("countOfCloudMerge", 2);
        assertTrue(manager.hasBackupSuccess(merged));
        Bundle network = new Bundle();
        network.putInt("result", 3);
        assertTrue(manager.hasBackupFail(network));

        manager.resetRetryCount();
        for (int i = 0; i < 5; i++) {
            assertTrue(manager.failRetry());
            assertTrue("a retry is let through the hourly gate", manager.checkIntervalRate());
        }
        assertFalse("the sixth failure is shown", manager.failRetry());
    }
}
