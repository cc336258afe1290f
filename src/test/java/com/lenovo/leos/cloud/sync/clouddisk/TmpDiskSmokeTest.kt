package com.lenovo.leos.cloud.sync.clouddisk

import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class TmpDiskSmokeTest {
    @After fun tearDown() { stopKoin() }

    private fun <T : Activity> go(c: Class<T>) {
        try {
            val i = Intent(ApplicationProvider.getApplicationContext(), c)
            val a = Robolectric.buildActivity(c, i).setup()
            shadowOf(Looper.getMainLooper()).idle()
            println("SMOKE OK " + c.simpleName + " finishing=" + a.get().isFinishing)
        } catch (t: Throwable) {
            println("SMOKE FAIL " + c.simpleName + " " + t)
            t.stackTrace.take(6).forEach { println("SMOKE    at $it") }
            var cause = t.cause
            while (cause != null) { println("SMOKE  cause " + cause); cause.stackTrace.take(4).forEach { println("SMOKE    at $it") }; cause = cause.cause }
        }
    }

    @Test fun screens() {
        go(NStorageDetailActivity::class.java)
        go(ShareInputActivity::class.java)
        go(CloudLoginActivity::class.java)
        go(com.lenovo.leos.cloud.sync.disk.activity.SearchActivity::class.java)
        go(com.lenovo.leos.cloud.sync.disk.activity.DiskSyncDetailActivity::class.java)
        go(com.lenovo.leos.cloud.sync.disk.activity.DiskSelectLocalUploadActivity::class.java)
        go(com.lenovo.leos.cloud.sync.file.activity.DocumentMainActivity::class.java)
        go(com.lenovo.leos.cloud.sync.sdcard.activity.OnekeyBackupActivity::class.java)
    }
}
