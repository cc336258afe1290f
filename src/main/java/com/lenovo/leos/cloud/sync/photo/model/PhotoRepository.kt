/*
 * Wraps the photo module's blocking cloud queries, local media queries, recycle-bin DAO calls and
 * task-center lookups as suspend functions. Most methods switch to the IO or Default dispatcher,
 * run one blocking call inside runCatching, and turn the outcome into Result.Success or
 * Result.Error, often with a numeric code chosen from the exception type. Calls that change cloud
 * data ask LPCSManager for a sync only after they succeed, so a failed change triggers no sync.
 * chargeType works differently: it combines backup-task state, auto-backup settings, the network
 * type and a hot-photo entry to pick one notify-header type. The query tasks and task params are
 * built once per repository and shared by every call.
 */
package com.lenovo.leos.cloud.sync.photo.model

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.RecycleImageDaoImpl
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.CloudImageChoose
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageDetail
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageGroup
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.IntelligentAlbums
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimePhotoInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudImageManagerImpl
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoTaskInfo
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory
import com.lenovo.leos.cloud.sync.photo.util.HotPhotosQueryHelper
import com.lenovo.leos.cloud.sync.photo.util.PhotoAutoBackupUtils
import com.lenovo.leos.cloud.sync.photo.view.NotifyHeaderView
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import com.syteza.cloudservice.album.lcps.LPCSManager
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException

/**
 * Holds the Application context, which every task factory, DAO and sync request below receives.
 */
class PhotoRepository(
    val appContext: Application
) : BaseRepository() {

    /**
     * Query tasks are created once here and reused by all calls of this instance.
     */
    private val mediaQueryTask = TaskFactory.getCloudMediaQueryTask(appContext)
    private val imageQueryTask = TaskFactory.getCloudImageQueryTask(appContext)
    private val localMediaQueryTask = TaskFactory.getLocalMediaQueryTask(appContext)
    /**
     * Backup-type params; isTaskRunning, isTaskPaused and queryBackupRunningTasks all look up
     * tasks through this object.
     */
    private val taskParams =
        TaskParams.Photo(appContext).apply { taskType = TaskHolder.TaskType.BACK }
    /**
     * Restore-type params, used only by queryRestoreRunningTasks.
     */
    private val taskRestoreParams =
        TaskParams.Photo(appContext).apply { taskType = TaskHolder.TaskType.RESTORE }

    /**
     * Both conditions must hold, so a running backup task that TaskCenterManager does not report
     * as auto gives false.
     */
    private fun isTaskRunning(): Boolean {
        return TaskCenterManager.isTaskRunning(taskParams) && TaskCenterManager.isAutoByType(taskParams)
    }

    private fun isTaskPaused(): Boolean {
        return TaskCenterManager.isPausedByType(taskParams)
    }

    /**
     * Failures carry no result code here, unlike queryCloudMediaGroup.
     */
    suspend fun queryCloudMediaCount(): Result<IntArray> = withContext(Dispatchers.IO) {
        runCatching {
            mediaQueryTask.syncGetAlbumStatistics()
        }.fold(
            onSuccess = { Result.Success(it) },
            onFailure = { Result.Error(it) }
        )
    }

    suspend fun queryLocalMediaCount(): Result<IntArray> = withContext(Dispatchers.IO) {
        runCatching {
            localMediaQueryTask.syncGetAlbumStatistics()
        }.fold(
            onSuccess = { Result.Success(it) },
            onFailure = { Result.Error(it) }
        )
    }

    /**
     * On failure the code is 6 for an authorization error or HTTP 401, 4 for any IOException (for
     * example a socket timeout), and 1 for anything else.
     */
    suspend fun queryCloudMediaGroup(albumKey: String): Result<List<ImageGroup>> = withContext(Dispatchers.IO) {
        runCatching {
            imageQueryTask.syncGetCloudImagePedding(albumKey)
        }.fold(
            onSuccess = { Result.Success(it) },
            onFailure = {
                val code = when (it) {
                    is STAuthorizationException,
                    is HttpStatus401Exception -> 6
                    is IOException -> 4
                    else -> 1
                }
                Result.Error(it, resultCode = code)
            }
        )
    }

    /**
     * The Int from syncBatchDeletePhotoV6 is passed through unchanged, and a media sync is
     * requested only on success.
     */
    suspend fun deleteCloudMedias(
        albumKey: String,
        choose: CloudImageChoose
    ): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            imageQueryTask.syncBatchDeletePhotoV6(albumKey, choose)
        }.fold(
            onSuccess = {
                LPCSManager.requestSyncMedia(appContext)
                Result.Success(it)
            },
            onFailure = { Result.Error(it) }
        )
    }

    suspend fun deleteCloudMedia(
        imageInfo: ImageInfo
    ): Result<ImageInfo> = withContext(Dispatchers.IO) {
        // A false return is turned into a Throwable so that it goes through the same failure path
        // as an exception and gets code 1.
        runCatching {
            if (imageQueryTask.syncDeleteImage(imageInfo))
                return@runCatching imageInfo
            else
                throw Throwable("delele failed")
        }.fold(
            onSuccess = {
                LPCSManager.requestSyncMedia(appContext)
                Result.Success(it)
            },
            onFailure = {
                val code = when (it) {
                    is STAuthorizationException -> 6
                    is IOException,
                    is JSONException -> 4
                    else -> 1
                }
                Result.Error(it, imageInfo, code)
            }
        )
    }

    /**
     * Plain pass-through: the album list on success, or an Error with no code.
     */
    suspend fun queryCloudAlbums(): Result<List<Album>> = withContext(Dispatchers.IO) {
        runCatching {
            imageQueryTask.syncGetAlbums()
        }.fold(
            onSuccess = { Result.Success(it) },
            onFailure = { Result.Error(it) }
        )
    }

    suspend fun queryTimeAlbumInfo(): Result<TimePhotoInfo> = withContext(Dispatchers.IO) {
        runCatching {
            imageQueryTask.syncGetTimeAlbumInfo()
        }.fold(
            onSuccess = { Result.Success(it) },
            onFailure = { Result.Error(it) }
        )
    }

    suspend fun queryIntelligentAlbums(): Result<IntelligentAlbums> = withContext(Dispatchers.IO) {
        runCatching {
            imageQueryTask.syncGetIntelligentAlbums()
        }.fold(
            onSuccess = { Result.Success(it) },
            onFailure = { Result.Error(it) }
        )
    }

    /**
     * Returns the String produced by createAlbum; album sync is requested only after success, as
     * in updateAlbum and deleteAlbum.
     */
    suspend fun createAlbum(album: Album): Result<String> = withContext(Dispatchers.IO) {

        runCatching {
            imageQueryTask.createAlbum(album)
        }.fold(
            onSuccess = {
                LPCSManager.requestSyncAlbum(appContext)
                Result.Success(it)
            },
            onFailure = { Result.Error(it) }
        )

    }

    suspend fun updateAlbum(album: Album): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            imageQueryTask.updateAlbum(album)
        }.fold(
            onSuccess = {
                LPCSManager.requestSyncAlbum(appContext)
                Result.Success(it)
            },
            onFailure = { Result.Error(it) }
        )
    }

    suspend fun deleteAlbum(albumKey: String): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            imageQueryTask.deleteAlbum(albumKey)
        }.fold(
            onSuccess = {
                LPCSManager.requestSyncAlbum(appContext)
                Result.Success(it)
            },
            onFailure = { Result.Error(it) }
        )
    }

    /**
     * Matches the English word in any case, or the Chinese literal exactly. The three helpers
     * below use the same two kinds of match.
     */
    private fun isCamera(title: String): Boolean {
        return title.equals("camera", ignoreCase = true) || title == "相册"
    }

    private fun isQQ(title: String): Boolean {
        return title.equals("QQ", ignoreCase = true)
    }

    private fun isWeixin(title: String): Boolean {
        return title == "微信" || title.equals("weixin",ignoreCase = true)
    }

    private fun isScreenShots(title: String): Boolean {
        return title == "截图" || title == "截屏" || title.equals("screenshots",ignoreCase = true)
    }

    /**
     * Pairs a cloud album list with time-album info; either part may be null.
     */
    data class CloudAlbum(
        val albums: List<Album>?,
        val timeAlbum: TimePhotoInfo?
    )

    /**
     * entry is set only for NEED_BACKUP; every other type leaves it null.
     */
    data class ChargeTypeData(
        val type: NotifyHeaderView.NotifyType,
        val entry: HotPhotosQueryHelper.Entry? = null
    )

    /**
     * Checks run in a fixed order: an active unpaused auto task wins, then wifi-only blocking,
     * then the hot-photo tip, then the sync setting, and finally DEFAULT. Any Throwable on the way
     * also yields DEFAULT.
     */
    suspend fun chargeType(): ChargeTypeData = withContext(Dispatchers.Default) {
        return@withContext try {
            // A paused task does not return here; it falls through to the backup and network
            // checks below.
            if (isTaskRunning()) {
                if (!isTaskPaused())
                    return@withContext ChargeTypeData(NotifyHeaderView.NotifyType.TASK_RUNNING)
                LogUtil.d(
                    "NotifyHeaderView", "chargeType task is paused"
                )
            }

            // Number of albums picked for auto backup; with zero, the wifi-only pause can never be
            // reported.
            val localAlbumCount = PhotoAutoBackupUtils.getAutoBackupChoosers(appContext).size
            // TASK_PAUSE needs all three conditions: albums to back up, a mobile connection, and
            // the wifi-only flag set.
            if (localAlbumCount > 0
                && NetworksUtil.isMobileConnected(appContext)
                && PhotoAutoBackupUtils.getBackupWifiOnlyFlag()
            ) {
                LogUtil.d(
                    "NotifyHeaderView",
                    "chargeType BackupWifiOnlyFlag ${PhotoAutoBackupUtils.getBackupWifiOnlyFlag()}"
                )
                return@withContext ChargeTypeData(NotifyHeaderView.NotifyType.TASK_PAUSE)
            } else {
                LogUtil.d("NotifyHeaderView", "no album to back")
                // Once the NEED_BACKUP header has been canceled, the hot-photo query is skipped
                // and only the sync-setting check remains.
                if (!NotifyHeaderView.isBackTypeCanceled) {
                    HotPhotosQueryHelper.getInstance().syncGetHotPhotosTipEntry(appContext)
                        ?.let { entry ->
                            if ((entry.images?.size ?: 0) <= 0) {
                                LogUtil.d("NotifyHeaderView", "HotPhoto count = 0")
                            } else {
                                // Keeps only camera, WeChat-style, QQ and screenshot albums; all
                                // other albums are dropped from the entry below.
                                val list = entry.albums?.filter { isCamera(it.albumName) || isWeixin(it.albumName) || isQQ(it.albumName) || isScreenShots(it.albumName) }
                                if (!list.isNullOrEmpty()) {
                                    // Ranks camera 0, weixin 1, QQ 2, screenshots 3. sortedWith is
                                    // stable, so albums of equal rank keep their order. For
                                    // example, [QQ, Screenshots, Camera] becomes [Camera, QQ,
                                    // Screenshots].
                                    val sorted = list.sortedWith(compareBy { album: Album ->
                                        when {
                                            isCamera(album.albumName) -> 0
                                            isWeixin(album.albumName) -> 1
                                            isQQ(album.albumName) -> 2
                                            else -> 3
                                        }
                                    })
                                    // The entry returned by the helper is changed in place.
                                    // Clearing it is harmless because sorted is a separate list
                                    // built from the filtered copy.
                                    entry.albums?.clear()
                                    entry.albums?.addAll(sorted)
                                    return@withContext ChargeTypeData(
                                        NotifyHeaderView.NotifyType.NEED_BACKUP,
                                        entry
                                    )
                                }
                                LogUtil.d(
                                    "NotifyHeaderView",
                                    "HotPhoto do not contains 相册,微信,QQ,截图 "
                                )
                            }
                        }
                } else {
                    LogUtil.d(
                        "NotifyHeaderView",
                        "${NotifyHeaderView.NotifyType.NEED_BACKUP} is canceled"
                    )
                }
                // Reached when no NEED_BACKUP was returned; SYNC_SETTING is shown only while photo
                // auto sync is off, and the default is false when the key is unset.
                if (!SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC", false)) {
                    return@withContext ChargeTypeData(NotifyHeaderView.NotifyType.SYNC_SETTING)
                }
            }
            LogUtil.d("NotifyHeaderView", "do not need to show notify")
            ChargeTypeData(NotifyHeaderView.NotifyType.DEFAULT)
        } catch (e: Throwable) {
            ChargeTypeData(NotifyHeaderView.NotifyType.DEFAULT)
        }
    }

    /**
     * The "data" value is cast without a check, so a missing or mistyped value throws inside
     * runCatching and becomes an Error. Albums that already have auto backup enabled are removed.
     */
    suspend fun queryHotAlbums(): Result<List<Album>> = withContext(Dispatchers.Default) {
        runCatching {
            (localMediaQueryTask.syncGetHotAlbumsList()["data"] as List<Album>).filter { album ->
                !PhotoAutoBackupUtils.isAlbumAutobackupEnabled(
                    album
                )
            }
        }.fold(
            onSuccess = { Result.Success(it) },
            onFailure = { Result.Error(it) }
        )
    }

    /**
     * Returns null when getTasks gives null, and drops tasks whose extra does not produce a
     * PhotoTaskInfo. Nothing is caught here, so exceptions reach the caller.
     */
    suspend fun queryBackupRunningTasks(): List<PhotoTaskInfo>? = withContext(Dispatchers.Default) {
        return@withContext TaskCenterManager.getTasks(taskParams)?.map {
            PhotoTaskInfo.getPhotoTaskInfo(it.extra)
        }?.filterNotNull()
    }

    /**
     * Same as queryBackupRunningTasks, but for restore-type tasks.
     */
    suspend fun queryRestoreRunningTasks(): List<PhotoTaskInfo>? = withContext(Dispatchers.Default) {
        return@withContext TaskCenterManager.getTasks(taskRestoreParams)?.map {
            PhotoTaskInfo.getPhotoTaskInfo(it.extra)
        }?.filterNotNull()
    }

    /**
     * The same unchecked "data" cast as queryHotAlbums, without the auto-backup filter.
     */
    suspend fun querySimpleAlbums(): Result<List<Album>> = withContext(Dispatchers.Default) {
        runCatching {
            localMediaQueryTask.syncGetSimpleAlbumsList()["data"] as List<Album>
        }.fold(
            onSuccess = { Result.Success(it) },
            onFailure = { Result.Error(it) }
        )
    }

    /**
     * No runCatching here: the DAO result is returned as is, and any exception reaches the caller.
     */
    suspend fun queryTimeGroupInAlbum(albumId: String): MutableList<Album> = withContext(Dispatchers.Default) {
        LocalMediaManagerImpl.getInstance().getTimelineAlbumListByAlbumKey(albumId)
    }

    /**
     * result is 0 on success. On failure only result is filled, so count and size are 0 and albums
     * is null.
     */
    data class RecycleData(
        val result: Int,
        val count: Int = 0,
        val size: Long = 0,
        val albums: List<Album>? = null
    )

    suspend fun queryRecycleAlbums(): Result<RecycleData> = withContext(Dispatchers.IO) {
        runCatching {
            // Reads first-page info for page 0.
            val firstPageInfos = RecycleImageDaoImpl.getInstance(appContext).getFirstPageInfos(0)
            // Parsing through toString accepts both numeric and string values. A missing key gives
            // 0, while a non-numeric value throws NumberFormatException and becomes an Error.
            val count = firstPageInfos["count"]?.toString()?.toInt() ?: 0
            val size = firstPageInfos["size"]?.toString()?.toLong() ?: 0L
            // The safe cast leaves albums null when the value is absent or not a List.
            val albums = firstPageInfos["albums"] as? List<Album>
            RecycleData(0, count, size, albums)
        }.fold(
            onSuccess = { Result.Success(it) },
            onFailure = {
                val code = when {
                    // Matching by class name catches only that exact class, not its subclasses,
                    // and maps it to 4 rather than the 6 used elsewhere. A BusinessException takes
                    // its code from ResultCodeUtil; anything else gets 699.
                    it.javaClass.name == "com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException" -> 4
                    it is BusinessException -> ResultCodeUtil.parseResultCode(it)
                    else -> 699
                }
                Result.Error(it, RecycleData(code))
            }
        )
    }



    /**
     * Counts of deleted and not-deleted ids, plus a code that is 0 on success.
     */
    data class RecycleDeleteResult(
        val resultCode: Int,
        val successCount: Int,
        val failedCount: Int
    )

    // True only when every id in ids is also found in deleteIds
    private fun idsEqual(ids: List<Long>?, deleteIds: List<Long>?): Boolean {
        /**
         * Null lists or lists of different sizes return false before any comparison.
         */
        if (ids == null || deleteIds == null || ids.size != deleteIds.size) {
            return false
        }
        /**
         * result is reset after every id except the last, so a miss on an earlier id returns false
         * at once. Two empty lists skip the loop and give false. Duplicates can pass: ids [1,1]
         * with deleteIds [1,2] returns true.
         */
        var result = false
        (0 until ids.size).forEach { index ->
            (0 until deleteIds.size).forEach { deleteIndex ->
                if (ids[index] == deleteIds[deleteIndex]) {
                    result = true
                }
            }
            if (!result) {
                return false
            }
            if (index != ids.size - 1) {
                result = false
            }
        }
        return result
    }

    suspend fun deleteRecyclePhotoSingle(deleteIds: List<Long>, imageInfos: List<ImageInfo>): Result<RecycleDeleteResult> = withContext(
        Dispatchers.IO) {
        runCatching {
            // The DAO's "ids" entry lists the ids it confirmed as deleted; a missing or non-list
            // value gives null.
            val confirmed = RecycleImageDaoImpl.getInstance(appContext).deleteRecycleSingle(deleteIds, imageInfos).run {
                this["ids"] as? List<Long>
            }
            // No confirmed ids is treated as a failure, which reports every requested id as
            // failed.
            if (confirmed.isNullOrEmpty()) {
                throw Exception("comfiredDeleted is empty")
            }
            // For example, deleteIds [1,2,3] with confirmed [1,3] differ in size, so idsEqual is
            // false and one id (2) counts as failed, giving RecycleDeleteResult(0, 2, 1).
            val failIds = if (!idsEqual(confirmed, deleteIds)) (deleteIds.filterNot { f -> f in confirmed }).size else 0
            RecycleDeleteResult(0, confirmed.size, failIds)
        }.fold(
            onSuccess = {
                LPCSManager.requestSyncRecycle(appContext)
                Result.Success(it)
            },
            onFailure = {
                LogUtil.e("PhotoRepository","deleteRecyclePhotoSingle $it")
                val code = when (it) {
                    is STAuthorizationException -> 6
                    is IOException, is JSONException -> 4
                    else -> 1
                }
                Result.Error(
                    it,
                    RecycleDeleteResult(code, 0, deleteIds.size)
                )
            }
        )
    }

    /**
     * A false return from deleteRecycleAll throws, giving code 1. Success reports zero counts, and
     * failure reports -1 for both counts.
     */
    suspend fun deleteRecyclePhotoAll(ids: List<Long>): Result<RecycleDeleteResult> = withContext(
        Dispatchers.IO) {
        return@withContext runCatching {
            if (!RecycleImageDaoImpl.getInstance(appContext).deleteRecycleAll(ids)) {
                throw Exception("comfiredDeleted is empty")
            }
            RecycleDeleteResult(0, 0, 0)
        }.fold(
            onSuccess = {
                LPCSManager.requestSyncRecycle(appContext)
                Result.Success(it)
            },
            onFailure = {
                LogUtil.e("PhotoRepository","deleteRecyclePhotoAll $it")
                val code = when (it) {
                    is STAuthorizationException -> 6
                    is IOException, is JSONException -> 4
                    else -> 1
                }
                Result.Error(
                    it,
                    RecycleDeleteResult(code, -1, -1)
                )
            }
        )
    }

    data class RecycleRecoverResult(
        val resultCode: Int,
        val successCount: Int,
        val failedCount: Int,
        val errmsg : String? = null
    )

    /**
     * The DAO's errmsg becomes the exception message, which the failure branch copies into
     * RecycleRecoverResult.errmsg. A non-String errmsg fails the cast and gives code 1.
     */
    suspend fun restoreRecycleImageSingle(restoreids: List<Long>, imageInfos: List<ImageInfo>): Result<RecycleRecoverResult> = withContext(Dispatchers.IO) {
        return@withContext runCatching {
            val map = RecycleImageDaoImpl.getInstance(appContext).restoreSingleRecycle(restoreids, imageInfos)
            val restore = map["ids"] as? List<Long>
            val errmsg = map["errmsg"] as String?
            if (restore.isNullOrEmpty()) {
                throw Exception(errmsg)
            }
            // failedCount is requested minus restored; for example, 5 requested and 3 restored
            // gives 2. Success then requests a general sync rather than a recycle-only sync.
            RecycleRecoverResult(0, restore.size, restoreids.size - restore.size)
        }.fold(
            onSuccess = {
                LPCSManager.requestSync(appContext)
                Result.Success(it)
            },
            onFailure = {
                LogUtil.e("PhotoRepository","restoreRecycleImageSingle $it")
                val code = when (it) {
                    is STAuthorizationException -> 6
                    is IOException, is JSONException -> 4
                    else -> 1
                }
                Result.Error(
                    it,
                    RecycleRecoverResult(code, -1, -1, it.message)
                )
            }
        )
    }

    /**
     * The "result" value must be a Boolean; a missing key fails the cast and becomes an Error with
     * code 1.
     */
    suspend fun restoreRecyclePhotoAll(allCount: Int, ids: List<Long>): Result<RecycleRecoverResult> = withContext(Dispatchers.IO) {
        return@withContext runCatching {
            val map = RecycleImageDaoImpl.getInstance(appContext).restoreAllRecycle(ids)
            val result = map["result"] as Boolean
            if (!result) {
                val errmsg = map["errmsg"] as String?
                throw Exception(errmsg)
            }
            val restore = map["data"]?.toString()?.toInt() ?: 0
            // For example, allCount 10, 7 restored and ids.size 2 gives failedCount 10 - 7 - 2 =
            // 1.
            RecycleRecoverResult(0, restore, allCount - restore - ids.size)
        }.fold(
            onSuccess = {
                LPCSManager.requestSync(appContext)
                Result.Success(it)
            },
            onFailure = {
                LogUtil.e("PhotoRepository","restoreRecyclePhotoAll $it")
                val code = when (it) {
                    is STAuthorizationException -> 6
                    is IOException, is JSONException -> 4
                    else -> 1
                }
                Result.Error(
                    it,
                    RecycleRecoverResult(code, -1, -1, it.message)
                )
            }
        )
    }

    /**
     * PhotoDetailBlock(id) is passed as the block of withContext, so its Result is returned
     * directly on the IO dispatcher.
     */
    suspend fun queryPhotoDetail(id: Long): Result<ImageDetail> = withContext(
        Dispatchers.IO,
        PhotoDetailBlock(id)
    )

    /**
     * Reads albumList from the CloudImageManagerImpl singleton instead of imageQueryTask.
     */
    suspend fun queryCloudAlbumsOld(): Result<List<Album>> = withContext(Dispatchers.IO) {
        runCatching {
            CloudImageManagerImpl.getInstance(appContext).albumList
        }.fold(
            onSuccess = { Result.Success(it) },
            onFailure = { Result.Error(it) }
        )
    }
    /**
     * The block runs on IO, receives the liveData to post to, and returns a kotlin Result that is
     * folded here. The extra success value is "1" when infoList has exactly one item, and "0"
     * otherwise, including when infoList is null.
     */
    suspend fun downloadPicInForeground(
        liveData: MutableLiveData<Result<ArrayList<String>>>,
        chooserList : List<ImageChooser>?,
        cloudImageChoose : CloudImageChoose?,
        infoList: ArrayList<ImageInfo>?,
        tab: String? = null
    ):  Result<ArrayList<String>> {
       return withContext(
            Dispatchers.IO,
            DownloadPicInForegroundBlock(infoList, this@PhotoRepository, chooserList, cloudImageChoose, tab, liveData)
        ).fold(
           onSuccess = { Result.Success(it, if (infoList?.size == 1) "1" else "0") },
           onFailure = { Result.Error(it) }
       )
    }
}
