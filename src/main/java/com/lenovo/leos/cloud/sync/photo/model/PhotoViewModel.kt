/*
 * Runs photo, album and recycle-bin operations through a PhotoRepository and publishes each
 * outcome to a MutableLiveData field for the UI to observe. Every public action launches a
 * coroutine on viewModelScope, suspends on one or more repository calls, and posts the result with
 * postValue. Some actions reshape the data first: loadData merges two concurrent count queries,
 * loadCloudAlbums joins albums with time-album info, and the album create, update and delete calls
 * map repository answers onto Success or Error. Each launch is independent, so overlapping calls
 * post to their fields in completion order, not call order.
 */
package com.lenovo.leos.cloud.sync.photo.model

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.CloudImageChoose
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageDetail
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageGroup
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.IntelligentAlbums
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimePhotoInfo
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoTaskInfo
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Owns one LiveData field per kind of result; isServerReachable and queryUserSpace are the only
 * methods that return a value directly instead of posting it.
 */
class PhotoViewModel(app: Application, private val repository: PhotoRepository) :
        BaseEntryViewModel(app) {

    val mediaGroup = MutableLiveData<Result<List<ImageGroup>>>()
    // The version is reset on every access of this LiveData
    val deleteResult = MutableLiveData<Result<Int>>()
        get() {
            resetVersion(field)
            return field
        }
    val notifyHeader = MutableLiveData<PhotoRepository.ChargeTypeData>()
    val localAlbums = MutableLiveData<Result<List<Album>>>()
    val backupRunningTasks = MutableLiveData<List<PhotoTaskInfo>>()
    val restoreRunningTasks = MutableLiveData<List<PhotoTaskInfo>>()
    val timeGroupInAlbum = MutableLiveData<List<Album>>()
    val hotAlbums = MutableLiveData<Result<List<Album>>>()
    val recycleAlbums = MutableLiveData<Result<PhotoRepository.RecycleData>>()
    val recycleDeleteResult = MutableLiveData<Result<PhotoRepository.RecycleDeleteResult>>()
    val recycleRecoverResult = MutableLiveData<Result<PhotoRepository.RecycleRecoverResult>>()
    val singleDeleteResult = MutableLiveData<Result<ImageInfo>>()
    val cloudAlbums = MutableLiveData<Result<PhotoRepository.CloudAlbum>>()
    val intelligentAlbums = MutableLiveData<Result<IntelligentAlbums>>()
    /**
     * As with deleteResult, the getter calls resetVersion on each read. Writes inside this class,
     * such as createAlbum.postValue, go through the getter too, because only field bypasses it.
     */
    val createAlbum = MutableLiveData<Result<Album>>()
        get() {
            resetVersion(field)
            return field
        }
    val renameAlbum = MutableLiveData<Result<Album>>()
        get() {
            resetVersion(field)
            return field
        }
    val deleteAlbum = MutableLiveData<Result<String>>()
        get() {
            resetVersion(field)
            return field
        }
    val cloudAlbumList = MutableLiveData<Result<List<Album>>>()
    val photoDetail = MutableLiveData<Result<ImageDetail>>()
    val downloadForeground = MutableLiveData<Result<ArrayList<String>>>()


    /**
     * Hands the constructor's repository to the base class as a BaseRepository.
     */
    override fun getRepository(): BaseRepository {
        return repository
    }

    override fun loadData() {
        viewModelScope.launch {
            // The cloud and local count queries start as two async blocks, so they run
            // concurrently. Each takes the element at index 1 of its returned data and falls back
            // to 0 when the result is not a Success or its data is null.
            val cloudImageCount = async {
                val countData = repository.queryCloudMediaCount()
                if (countData is Result.Success && countData.data != null) {
                    countData.data[1]
                } else {
                    0
                }
            }

            val localImageCount = async {
                val countData = repository.queryLocalMediaCount()
                if (countData is Result.Success && countData.data != null) {
                    countData.data[1]
                } else {
                    0
                }
            }

            // Awaits the local count and then the cloud count, so nothing is posted until both
            // finish. Count gets local first, then cloud, as strings; for example, 12 local and a
            // failed cloud query give Count("12", "0").
            count.postValue(Count(localImageCount.await().toString(), cloudImageCount.await().toString()))

        }
    }

    /**
     * The override does nothing.
     */
    override fun clearCache() {
    }

    /**
     * The empty-string default is passed to the repository unchanged.
     */
    fun queryCloudMediaGroup(albumId: String = "") {
        viewModelScope.launch {
            val pics = repository.queryCloudMediaGroup(albumId)
            mediaGroup.postValue(pics)
        }
    }

    /**
     * The album key comes first in the repository call, and the choice comes second. The result is
     * posted through deleteResult's getter.
     */
    fun batchDeletePhotos(choose: CloudImageChoose, albumKey: String = "") {
        viewModelScope.launch {
            val result = repository.deleteCloudMedias(albumKey, choose)
            deleteResult.postValue(result)
        }
    }

    fun deletePhoto(imageInfo: ImageInfo){
        viewModelScope.launch {
            val result = repository.deleteCloudMedia(imageInfo)
            singleDeleteResult.postValue(result)
        }
    }

    /**
     * A suspend function, so it must be called from a coroutine; its result is returned, not
     * posted.
     */
    suspend fun isServerReachable(): Boolean {
        return repository.isServerReachable()
    }

    suspend fun queryUserSpace(): Array<Long> {
        return repository.queryUserSpace()
    }

    fun loadNotifyHeaderData() {
        viewModelScope.launch {
            val data = repository.chargeType()
            notifyHeader.postValue(data)
        }
    }

    /**
     * Filters out albums whose totalImageCount is not above 0; for example, counts 3, 0 and 5 keep
     * two albums. If the album data is null, filterList stays null and is still posted inside a
     * Success. The time-album query runs only after the album query succeeds, and if it fails,
     * timeAlbumData stays null without turning the result into an Error. If the album query itself
     * fails, Error(null) is posted.
     */
    fun loadCloudAlbums() {
        viewModelScope.launch {
            val albumD = repository.queryCloudAlbums()
            if (albumD is Result.Success) {
                val filterList = albumD.data?.filter {
                    it.totalImageCount > 0
                }
                val timeData = repository.queryTimeAlbumInfo()
                var timeAlbumData: TimePhotoInfo? = null
                if (timeData is Result.Success) {
                    timeAlbumData = timeData.data
                }
                cloudAlbums.postValue(Result.Success(PhotoRepository.CloudAlbum(filterList, timeAlbumData)))
            } else {
                cloudAlbums.postValue(Result.Error(null))
            }
        }
    }

    fun loadIntelligentAlbums() {
        viewModelScope.launch {
            val result = repository.queryIntelligentAlbums()
            intelligentAlbums.postValue(result)
        }
    }

    /**
     * A Success with a null or empty id becomes Error(null). Otherwise the new id is written into
     * the caller's Album object, and that same instance is posted.
     */
    fun createAlbum(album: Album) {
        viewModelScope.launch {
            val albumId = repository.createAlbum(album)
            when (albumId) {
                is Result.Success -> {
                    if (albumId.data.isNullOrEmpty()) {
                        createAlbum.postValue(Result.Error(null))
                    } else {
                        album.albumId = albumId.data
                        createAlbum.postValue(Result.Success(album))
                    }
                }
                is Result.Error -> {
                    createAlbum.postValue(Result.Error(albumId.exception))
                }
                else -> {}
            }
        }
    }

    /**
     * Only a Success holding exactly true posts the album; false or null data posts Error(null),
     * and other Result kinds post nothing.
     */
    fun updateAlbum(album: Album) {
        viewModelScope.launch {
            when (val updateResult = repository.updateAlbum(album)) {
                is Result.Success -> {
                    if (updateResult.data == true) {
                        renameAlbum.postValue(Result.Success(album))
                    } else {
                        renameAlbum.postValue(Result.Error(null))
                    }
                }
                is Result.Error -> renameAlbum.postValue(Result.Error(updateResult.exception))
                else -> {}
            }
        }
    }

    fun deleteAlbum(albumId: String) {
        viewModelScope.launch {
            // This local val shadows the deleteResult property, so this method never touches that
            // LiveData or its getter.
            val deleteResult = repository.deleteAlbum(albumId)
            if (deleteResult is Result.Success && deleteResult.data == true) {
                deleteAlbum.postValue(Result.Success(albumId))
            } else {
                // Any failure, including a Success with false or null data, posts an Error that
                // carries the albumId, so observers can tell which album failed.
                deleteAlbum.postValue(Result.Error(null, albumId))
            }
        }
    }

    fun querySimpleAlbums() {
        viewModelScope.launch {
            val albumData = repository.querySimpleAlbums()
            localAlbums.postValue(albumData)
        }
    }

    fun queryBackupRunningTasks() {
        viewModelScope.launch {
            val taskList = repository.queryBackupRunningTasks()
            backupRunningTasks.postValue(taskList)
        }
    }

    fun queryRestoreRunningTasks() {
        viewModelScope.launch {
            val taskList = repository.queryRestoreRunningTasks()
            restoreRunningTasks.postValue(taskList)
        }
    }

    fun queryHotAlbums() {
        viewModelScope.launch {
            val albums = repository.queryHotAlbums()
            hotAlbums.postValue(albums)
        }
    }

    fun queryTimeGroupByAlbumID(albumId: String) {
        viewModelScope.launch {
            val timeGroup = repository.queryTimeGroupInAlbum(albumId)
            timeGroupInAlbum.postValue(timeGroup)
        }
    }

    fun queryRecycleAlbums() {
        viewModelScope.launch {
            val recycleData = repository.queryRecycleAlbums()
            recycleAlbums.postValue(recycleData)
        }
    }

    /**
     * The single and the all variants both post to recycleDeleteResult, so an observer cannot tell
     * from this field alone which call produced a value.
     */
    fun deleteRecyclePhotoSingle(deleteIds: List<Long>, imageInfos: List<ImageInfo>) {
        viewModelScope.launch {
            val result = repository.deleteRecyclePhotoSingle(deleteIds, imageInfos)
            recycleDeleteResult.postValue(result)
        }
    }

    fun deleteRecyclePhotoAll(ids: List<Long>) {
        viewModelScope.launch {
            val result = repository.deleteRecyclePhotoAll(ids)
            recycleDeleteResult.postValue(result)
        }
    }

    /**
     * The single and the all restore variants share recycleRecoverResult in the same way.
     */
    fun restoreRecyclePhotoSingle(restoreids: List<Long>, imageInfos: List<ImageInfo>) {
        viewModelScope.launch {
            val result = repository.restoreRecycleImageSingle(restoreids, imageInfos)
            recycleRecoverResult.postValue(result)
        }
    }

    fun restoreRecyclePhotoAll(allCount: Int, ids: List<Long>) {
        viewModelScope.launch {
            val result = repository.restoreRecyclePhotoAll(allCount, ids)
            recycleRecoverResult.postValue(result)
        }
    }

    fun queryCloudAlbumList() {
        viewModelScope.launch {
            // Fills cloudAlbumList from queryCloudAlbumsOld, which is a separate source from
            // queryCloudAlbums used by loadCloudAlbums.
            val data = repository.queryCloudAlbumsOld()
            cloudAlbumList.postValue(data)
        }
    }

    fun queryPhotoDetail(id: Long) {
        viewModelScope.launch {
            val detail = repository.queryPhotoDetail(id)
            photoDetail.postValue(detail)
        }
    }

    fun downloadPicInForeground(chooserList: List<ImageChooser>?, cloudImageChoose: CloudImageChoose?, infoList: ArrayList<ImageInfo>?, tab: String? = null) {
        viewModelScope.launch {
            // Passes the downloadForeground LiveData itself to the repository, in addition to
            // posting the final result to it afterwards. Any of the nullable inputs and tab, which
            // defaults to null, are forwarded unchanged.
            val result = repository.downloadPicInForeground(downloadForeground, chooserList, cloudImageChoose, infoList,tab)
            downloadForeground.postValue(result)
        }
    }

}
