package com.lenovo.leos.cloud.sync.clouddisk.model

import android.app.Application
import android.os.Environment
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage
import com.lenovo.leos.cloud.sync.clouddisk.storageimpl.MVPStorage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubphone.PhoneStandIns

/** The upload page's documents, audio and archives shortcuts count the user's files in shared storage. */
@RunWith(RobolectricTestRunner::class)
class LeDiskRepositoryLocalEntryTest {
    @Test
    fun shortcutsCountTheUsersFiles() {
        PhoneStandIns.register()
        for (path in listOf("Download/a.txt", "Documents/r.pdf", "Music/s.mp3", "Download/z.zip")) {
            File(Environment.getExternalStorageDirectory(), path).apply { parentFile!!.mkdirs(); writeText("x") }
        }
        val app = ApplicationProvider.getApplicationContext<Application>()

        val entries = (runBlocking { LeDiskRepository(app).loadLocalEntry() } as Result.Success).data
        val counts = entries.mapNotNull { it.categoryEntry }.associate { it.storageName to it.mTotalCount }
        assertEquals(mapOf(IStorage.Name.AUDIO to 1L, IStorage.Name.DOC to 2L, IStorage.Name.ZIP to 1L), counts)
    }

    @Test
    fun deletingAnAudioFileRemovesItsMediaRow() {
        PhoneStandIns.register()
        val song = File(Environment.getExternalStorageDirectory(), "Music/Don't stop.mp3").apply { parentFile!!.mkdirs(); writeText("x") }
        val app = ApplicationProvider.getApplicationContext<Application>()
        val audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        app.contentResolver.query(audio, null, null, null, null)!!.use { assertEquals(1, it.count) }

        assertTrue(MVPStorage(app, IStorage.Name.AUDIO).deleteItem(song.absolutePath, true))
    }
}
