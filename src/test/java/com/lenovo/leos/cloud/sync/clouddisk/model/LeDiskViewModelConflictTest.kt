package com.lenovo.leos.cloud.sync.clouddisk.model

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.lenovo.leos.cloud.lcp.task.filetasks.SyncData
import com.syteza.filemanager.sync.LcgFile
import com.syteza.filemanager.sync.utils.ConflictStrategy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The name-conflict pass of an upload: one answer per item, or one answer for all the rest. */
@RunWith(RobolectricTestRunner::class)
class LeDiskViewModelConflictTest {

    private fun items(n: Int) = (1..n).map {
        SyncData<Uri, LcgFile>().apply { source = Uri.parse("file:///sdcard/f$it"); isConflict = true }
    }

    @Test
    fun answersApplyPerItemThenToAllRemaining() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val model = LeDiskViewModel(app, LeDiskRepository(app))
        val data = items(4)
        model.startConflictStrategy(data, 1)

        model.findNext()
        model.setStrategy(ConflictStrategy.RENAME)
        model.findNext()
        model.setStrategy(ConflictStrategy.COVER, true)
        assertFalse(model.hasNext())

        assertEquals(1, model.networkEnv)
        val done = model.finishConflictStrategy()!!.toList()
        assertEquals(
            listOf(ConflictStrategy.RENAME, ConflictStrategy.COVER, ConflictStrategy.COVER, ConflictStrategy.COVER),
            done.map { it.op }
        )
        // The pass is over: no state is left for the next upload.
        assertEquals(-1, model.networkEnv)
        assertNull(model.finishConflictStrategy())
    }
}
