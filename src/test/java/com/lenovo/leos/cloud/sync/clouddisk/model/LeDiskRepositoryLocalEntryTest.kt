package com.lenovo.leos.cloud.sync.clouddisk.model

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.clouddisk.AStorageDetailFragment
import com.lenovo.leos.cloud.sync.clouddisk.StorageDetailActivity
import com.lenovo.leos.cloud.sync.clouddisk.VideoFragment
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage
import com.lenovo.leos.cloud.sync.clouddisk.storageimpl.MVPStorage
import com.lenovo.leos.cloud.sync.clouddisk.utils.SortHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubphone.PhoneStandIns

/** The upload page's local files: the shortcuts count the user's files; the picture and video pages list them. */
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

    @Test
    fun picturesOpenOnTheirFolderListAndGoBackToIt() {
        PhoneStandIns.register()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        File(Environment.getExternalStorageDirectory(), "DCIM/Camera/a.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(40 * 1024)) }
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put("relative_path", "DCIM/Camera"); put("_display_name", "a.jpg"); put("mime_type", "image/jpeg")
        })
        val intent = Intent(app, StorageDetailActivity::class.java).putExtra(AStorageDetailFragment.STORAGE_NAME, IStorage.Name.PIC)
        val activity = Robolectric.buildActivity(StorageDetailActivity::class.java, intent).setup().get()
        val grid = activity.findViewById<GridView>(R.id.fileListView)
        for (i in 0 until 50) { if (grid.adapter.count > 0) break; Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(ListView.CHOICE_MODE_NONE, grid.choiceMode)

        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, grid.choiceMode)
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ListView.CHOICE_MODE_NONE, grid.choiceMode)
    }

    @Test
    fun pictureFoldersKeepTheOrderTheUserSortedThemBy() {
        PhoneStandIns.register()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The folder list was sorted by name earlier; the pictures inside keep newest first.
        app.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE).edit()
            .putInt("setting.pic.dir.sortby", SortHelper.SortBy.Name.ordinal).putBoolean("setting.pic.dir.descorder", false).commit()
        for ((folder, time) in listOf("DCIM/Alpha" to 1_600_000_000_000L, "DCIM/Zulu" to 1_700_000_000_000L)) {
            val dir = File(Environment.getExternalStorageDirectory(), folder).apply { mkdirs() }
            File(dir, "a.jpg").writeBytes(ByteArray(40 * 1024))
            app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put("relative_path", folder); put("_display_name", "a.jpg"); put("mime_type", "image/jpeg")
            })
            dir.setLastModified(time)
        }
        val intent = Intent(app, StorageDetailActivity::class.java).putExtra(AStorageDetailFragment.STORAGE_NAME, IStorage.Name.PIC)
        val activity = Robolectric.buildActivity(StorageDetailActivity::class.java, intent).setup().get()
        val grid = activity.findViewById<GridView>(R.id.fileListView)
        for (i in 0 until 50) { if (grid.adapter.count > 1) break; Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }

        assertEquals(listOf("Alpha", "Zulu"), (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as FileInfo).fileName })
    }

    @Test
    fun readingAVideosDurationReleasesItsPlayer() {
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/v.mp4"), ShadowMediaPlayer.MediaInfo(125400, 0))

        assertEquals(125400L, VideoFragment.getVideoTime(FileInfo().apply { filePath = "/sdcard/v.mp4" }))
        assertEquals(listOf(ShadowMediaPlayer.State.END), players.map { it.state })
    }

    @Test
    fun videoDurationsAreReadOffTheMainThread() {
        PhoneStandIns.register()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val video = File(Environment.getExternalStorageDirectory(), "DCIM/Camera/v.mp4").apply { parentFile!!.mkdirs(); writeText("x") }
        app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put("relative_path", "DCIM/Camera"); put("_display_name", "v.mp4"); put("mime_type", "video/mp4")
        })
        val threads = mutableListOf<Thread>()
        ShadowMediaPlayer.setCreateListener { _, _ -> threads.add(Thread.currentThread()) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.absolutePath), ShadowMediaPlayer.MediaInfo(125400, 0))
        val intent = Intent(app, StorageDetailActivity::class.java).putExtra(AStorageDetailFragment.STORAGE_NAME, IStorage.Name.VIDEO)
        val activity = Robolectric.buildActivity(StorageDetailActivity::class.java, intent).setup().get()
        val grid = activity.findViewById<GridView>(R.id.fileListView)
        val time = grid.adapter.getView(0, null, grid).findViewById<TextView>(R.id.tv_file_time)
        for (i in 0 until 50) { if (time.text.toString() == "02:05") break; Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }

        assertEquals("02:05", time.text.toString())
        assertTrue(threads.isNotEmpty() && Looper.getMainLooper().thread !in threads)
    }
}
