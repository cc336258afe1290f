/*
 * Downloads cloud photos and videos into local storage and returns the media-store content URIs of
 * the downloaded files, wrapped in a kotlin.Result so that any throw becomes a failure. A pre-task
 * turns the selection into a list of sync items. Each item then runs through a sync task that
 * posts per-item progress to the LiveData. Each downloaded file is scanned, and its path is sorted
 * into videos or images by the type of its ImageInfo. The media store is then queried by path for
 * each group, with retries, and the whole call lasts at least 500 ms while the coroutine stays
 * active.
 */
package com.lenovo.leos.cloud.sync.photo.model

import android.content.ContentUris
import android.database.DatabaseUtils
import android.provider.MediaStore
import android.text.TextUtils

import androidx.lifecycle.MutableLiveData

import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.CloudImageChoose
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.MediaScanner
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoRestorePreTask
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoRestoreSyncTask
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoTaskInfo
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.State
import com.lenovo.leos.cloud.sync.photo.model.downloadPicInForeground as downloadPicInForegroundBody
import com.lenovo.leos.cloud.v5track.V5TraceEx

import java.io.File
import java.util.UUID

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

suspend fun PhotoRepository.downloadPicInForeground(
        infos: ArrayList<ImageInfo>?, choosers: List<ImageChooser>?, choose: CloudImageChoose?, tab: String?,
        progressLiveData: MutableLiveData<Result<ArrayList<String>>>?): kotlin.Result<ArrayList<String>> = kotlin.runCatching {
    // A fresh id is generated per call and handed to the pre-task.
    val cmdId = UUID.randomUUID().toString()
    val start = System.currentTimeMillis()
    // The branches are tried in a fixed order: infos wins over choose, and choose wins over
    // choosers. For example, with infos null, choose null and choosers set, an album batch restore
    // is built; with all three null, the call fails.
    val task = if (infos != null) PhotoRestorePreTask(appContext, "", "", choosers, choose, infos, cmdId,
            PhotoRestorePreTask.RESTORE_SINGLE)
    else if (choose != null) PhotoRestorePreTask(appContext, "", null, choosers, choose, infos, cmdId,
            PhotoRestorePreTask.RESTORE_ALL_PHOTOS_BATCH)
    else if (choosers != null) PhotoRestorePreTask(appContext, "", null, choosers, choose, infos, cmdId,
            PhotoRestorePreTask.RESTORE_ALBUM_BATCH)
    else throw Throwable("all param is null")
    task.type(MessageCenter.HolderType.PHOTO)
    // A null or empty sync result ends the call as a failure carrying the matching message.
    val paths = task.syncResult ?: throw Throwable("no pic to download null")
    if (paths.isEmpty()) throw Throwable("no pic to download empty")
    val videos = ArrayList<String>()
    val images = ArrayList<String>()
    paths.forEachIndexed { index, info ->
        if (!coroutineContext.isActive) throw Throwable("cancel")
        // Each item posts progress*100/paths.size with a step label. For example, the second of
        // four items is labelled "2/4".
        val progress = { progress: Int ->
            @Suppress("UNCHECKED_CAST")
            progressLiveData?.postValue(Result.Progress(null, progress * 100 / paths.size,
                    State.RUNNING, "${index + 1}/${paths.size}") as Result<ArrayList<String>>)
            Unit
        }
        val sync = PhotoRestoreSyncTask(appContext, info, progress)
        sync.type(MessageCenter.HolderType.PHOTO)
        // Failed executions are skipped silently. A file is kept only when the task info exists
        // and its tmpUploadFilePath is non-empty.
        if (sync.execute()) {
            PhotoTaskInfo.getPhotoTaskInfo(sync.extra)?.run {
                val file = imageInfo.tmpUploadFilePath
                // Scanning registers the file in the media store, so the path queries below can
                // find it.
                if (!TextUtils.isEmpty(file)) MediaScanner(appContext).scan(File(file))
                val isVideo = imageInfo is VideoImageInfo
                if (!TextUtils.isEmpty(file)) {
                    if (isVideo) videos.add(file)
                    else images.add(file)
                }
            }
        }
    }
    // The counts are logged as images/videos; for example, three images and one video gives "3/1".
    V5TraceEx.clickEventPage("PhotoAlbum", "Share", null, "${images.size}/${videos.size}", tab)
    val uris = ArrayList<String>()
    // 在媒体库中查询视频的 uri，数量不符时重试
    var retryVideo = 3
    var checkVideo = false
    while (coroutineContext.isActive && !checkVideo && retryVideo > 0 && videos.size > 0) {
        // The selection is built from SQL-escaped paths, such as "_data in ('/a.mp4','/b.mp4')".
        val select = videos.joinToString(separator = ",", prefix = "_data in (", postfix = ")",
                transform = { DatabaseUtils.sqlEscapeString(it) })
        val cursor = appContext.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Video.Media._ID), select, null, null)
        cursor.use {
            // A null cursor counts as 0 rows. Any count mismatch uses up one of three tries and
            // waits 200 ms for the scan to finish. After three misses, no video URIs are added and
            // no error is raised.
            if ((it?.count ?: 0) != videos.size) {
                retryVideo--
                try {
                    Thread.sleep(200)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // URIs are added only once the row count equals the number of files.
                while (coroutineContext.isActive && it != null && it.moveToNext()) {
                    uris.add(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            it.getLong(0)).toString())
                }
                checkVideo = true
            }
        }
    }
    // 在媒体库中查询图片的 uri，数量不符时重试
    var retryImage = 3
    var checkImage = false
    // Images follow the same retry rule, and their URIs are appended after the video URIs.
    while (coroutineContext.isActive && !checkImage && retryImage > 0 && images.size > 0) {
        val select = images.joinToString(separator = ",", prefix = "_data in (", postfix = ")",
                transform = { DatabaseUtils.sqlEscapeString(it) })
        val cursor = appContext.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID), select, null, null)
        cursor.use {
            if ((it?.count ?: 0) != images.size) {
                retryImage--
                try {
                    Thread.sleep(200)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                while (coroutineContext.isActive && it != null && it.moveToNext()) {
                    uris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            it.getLong(0)).toString())
                }
                checkImage = true
            }
        }
    }
    val end = System.currentTimeMillis()
    val during = end - start
    // Fast runs are padded to 500 ms; for example, a run of 120 ms sleeps a further 380 ms.
    if (coroutineContext.isActive && during < 500) {
        try {
            Thread.sleep(500 - during)
        } catch (e: Exception) {
        }
    }
    uris
}

/** The block that PhotoRepository.downloadPicInForeground runs on its IO dispatcher. */
fun DownloadPicInForegroundBlock(
        infos: ArrayList<ImageInfo>?, repository: PhotoRepository, choosers: List<ImageChooser>?,
        choose: CloudImageChoose?, tab: String?, progressLiveData: MutableLiveData<Result<ArrayList<String>>>?
): suspend CoroutineScope.() -> kotlin.Result<ArrayList<String>> =
    { repository.downloadPicInForegroundBody(infos, choosers, choose, tab, progressLiveData) }
