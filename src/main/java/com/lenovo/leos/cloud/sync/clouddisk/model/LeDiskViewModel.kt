/*
 * Backs a cloud-disk screen. Each user request (restore and backup pre-checks, folder listing,
 * paste, new folder, rename, delete, recycle bin, share links) is forwarded to LeDiskRepository
 * inside viewModelScope, and the outcome is published with postValue on a dedicated
 * MutableLiveData. Most results are wrapped in small entry classes that echo the request arguments
 * back, so observers can tell which request a result answers. The view model also holds state for
 * multi-step flows: a pending download/open batch, and a backup conflict walk that must run
 * startConflictStrategy, then hasNext/findNext/setStrategy, then finishConflictStrategy to collect
 * the batch and reset. Media scans are debounced on a background HandlerThread that onCleared
 * quits.
 */
package com.lenovo.leos.cloud.sync.clouddisk.model

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Parcel
import android.os.Parcelable
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.task.filetasks.SyncData
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.clouddisk.NStorageDetailFragment
import com.lenovo.leos.cloud.sync.clouddisk.ShareEntry
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage
import com.lenovo.leos.cloud.sync.clouddisk.storageimpl.MediaScannerHelper
import com.lenovo.leos.cloud.sync.clouddisk.utils.SortHelper
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.syteza.filemanager.sync.LcgFile
import com.syteza.filemanager.sync.impl.LcgFileImpl
import com.syteza.filemanager.sync.inter.LcgFarBool
import com.syteza.filemanager.sync.inter.LcgFileType
import com.syteza.filemanager.sync.utils.ConflictStrategy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.TreeMap

class LeDiskViewModel(
    app: Application,
    internal val repository: LeDiskRepository
) : BaseEntryViewModel(app) {

    /**
     * Pairs a pre-check result with the arguments that produced it, so the observer can start the
     * real task without keeping its own copy; backup pre-checks always post action -1.
     */
    class PreTaskEntry<S,D>(
        val action: Int,
        val source: Collection<S>,
        val dest: D,
        val networkEnv: Int,
        result: Result<Collection<SyncData<S, D>>>
    ) {
        val result: Result<Collection<SyncData<S, D>>>

        init {
            this.result = result
        }
    }

    /**
     * Total size and item count for a set of directories, held by dirsInfo.
     */
    data class DirsInfo(val size: Long, val count: Int)

    /**
     * subFolders is null when the load failed; parent and the two flags are echoed from the
     * loadSubFolder call in both outcomes.
     */
    class SubFolderEntry(
        val subFolders: List<LcgFile>?,
        val parent: LcgFile? = null,
        val taskRunning: Boolean = false,
        val notify: Boolean = false
    )

    /**
     * op is a fixed code set by the posting method: 21 tryPaste, 14 paste, 22 tryNewFolder, 23
     * rename, 11 deleteAnyway; extra holds the files involved and is null for paste and for a
     * failed tryPaste.
     */
    data class OpEntry(
        val result: LcgFarBool,
        val extra: Collection<LcgFile>?,
        val op: Int
    )


    /**
     * Echoes the listing request and its sort settings; files is null on error and already sorted
     * on success.
     */
    data class FileEntry(
        val currentPath: String?,
        val storageName: IStorage.Name,
        val invalidateListView: Boolean,
        val mSortBy: SortHelper.SortBy,
        val mDescOrder: Boolean,
        val files: List<FileInfo>?
    )

    /**
     * Parcelled as link then pwd, and read back in the same order; a null link read from a parcel
     * becomes an empty string.
     */
    data class ShareLink(val link: String, val pwd: String?) : Parcelable {
        constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(link)
            parcel.writeString(pwd)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<ShareLink> {
            override fun createFromParcel(parcel: Parcel): ShareLink {
                return ShareLink(parcel)
            }

            override fun newArray(size: Int): Array<ShareLink?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Left empty; data here is loaded on demand by the query methods below rather than by the base
     * class hook.
     */
    override fun loadData() {
    }

    fun getRootDirectory(): String {
        return repository.getRootDirectory()
    }

    /**
     * Always scans the whole root directory, not the uri passed to mediaScanFiles, so one scan
     * covers every change made before it runs.
     */
    private val notifySystemMedia = Runnable {
        LogUtil.d(
            LeDiskViewModel::class.java.simpleName,
            "mediaScanFiles thread ${Thread.currentThread().name}"
        )
        MediaScannerHelper.scanFile(
            getApplication<Application>(),
            getRootDirectory()
        )
    }

    /**
     * Created unstarted; it is started only when workingHandler is first read.
     */
    private var workingThread = HandlerThread("ScanThread");

    /**
     * Lazy, so the thread starts on the first mediaScanFiles call and later calls reuse the same
     * looper.
     */
    private val workingHandler by lazy {
        workingThread.start()
        Handler(workingThread.looper)
    }

    /**
     * Debounces scans: any queued scan is dropped and a new one posted 5000 ms later. For calls at
     * 0 s, 2 s and 3 s, only one scan runs, at 8 s. The uri is only logged.
     */
    fun mediaScanFiles(uri: String) {
        LogUtil.d(
            LeDiskViewModel::class.java.simpleName,
            uri + " " + workingHandler
        )
        workingHandler.removeCallbacks(notifySystemMedia)
        workingHandler.postDelayed(notifySystemMedia, 5 * 1000L)
    }

    /**
     * Download/open batch kept across the traffic dialog; set by startDownload and cleared by
     * finishDownload or onCleared.
     */
    var pendingDownloadOrOpen: Collection<SyncData<LcgFile, String>>? = null
    private var pendingBackup: Collection<SyncData<Uri, LcgFile>>? = null
    /**
     * Cursor over pendingBackup shared by hasNext, findNext and setStrategy; null when no conflict
     * walk is in progress.
     */
    var pendingBackupIterator: Iterator<SyncData<Uri, LcgFile>>? = null;

    /**
     * Item most recently handed out by findNext, the one setStrategy updates first.
     */
    var currentSyncData: SyncData<Uri, LcgFile>? = null

    /**
     * Written only through saveShareEntry.
     */
    var shareEntry:ShareEntry?=null
        private set

    /**
     * -1 means no pending task; each start method stores the caller's value and each finish method
     * resets it to -1.
     */
    var networkEnv = -1
    var trafficDialogExtra: Array<out Any?>? = null

    var spaceTipsData:NStorageDetailFragment.TaskInstance ?=null

    fun startDownload(syncData: Collection<SyncData<LcgFile, String>>, networkEnv: Int) {
        pendingDownloadOrOpen = syncData
        this.networkEnv = networkEnv;
    }

    fun finishDownload() {
        pendingDownloadOrOpen = null
        networkEnv = -1;
    }

    /**
     * Replaces any earlier backup batch. The returned iterator is the same object findNext uses,
     * so advancing one advances the other.
     */
    fun startConflictStrategy(syncData: Collection<SyncData<Uri, LcgFile>>, networkEnv: Int):Iterator<SyncData<Uri, LcgFile>> {
        pendingBackup = syncData
        this.networkEnv = networkEnv;
        pendingBackupIterator = syncData.iterator()
        return  pendingBackupIterator!!;
    }

    /**
     * Call only after hasNext returned true; the iterator's next() has no element to give
     * otherwise. Returns null when no walk was started.
     */
    fun findNext(): SyncData<Uri, LcgFile>? {
        currentSyncData = pendingBackupIterator?.next()
        return currentSyncData;
    }

    /**
     * False both when the batch is exhausted and when no walk was started.
     */
    fun hasNext(): Boolean {
        return pendingBackupIterator?.hasNext() == true
    }

    /**
     * Sets the strategy on the current item; with isAll it also applies it to every remaining
     * item, leaving the iterator exhausted. For five items with the second current, isAll marks
     * items two to five.
     */
    fun setStrategy(strategy: ConflictStrategy, isAll: Boolean = false) {
        currentSyncData?.op = strategy
        if (isAll) {
            while (pendingBackupIterator?.hasNext() == true) {
                currentSyncData = pendingBackupIterator?.next()
                currentSyncData?.op = strategy
            }
        }
    }

    /**
     * Returns the whole batch with the op values set during the walk (the iterator yielded the
     * collection's own elements), then clears all walk state so a new walk can begin.
     */
    fun finishConflictStrategy(): Collection<SyncData<Uri, LcgFile>>? {
        val collection = pendingBackup;
        pendingBackup = null
        pendingBackupIterator = null
        currentSyncData = null
        networkEnv = -1;
        return collection;
    }

    /**
     * Drops pending state so a cleared view model holds no batches, then stops the scan thread's
     * looper.
     */
    override fun onCleared() {
        super.onCleared()
        trafficDialogExtra = null;
        pendingDownloadOrOpen = null;
        finishConflictStrategy()
        workingThread.quit()
    }

    override fun getRepository(): BaseRepository {
        return repository;
    }


    /**
     * Restore direction: cloud files to a local path.
     */
    val preTaskResult = MutableLiveData<PreTaskEntry<LcgFile, String>>()
    // 备份
    val backPreTaskResult = MutableLiveData<PreTaskEntry<Uri, LcgFile>>()

    /**
     * Holds the result until at least one second has passed since the start, so a fast check does
     * not flash its progress UI. A 300 ms check waits a further 700 ms; a check taking 1000 ms or
     * more, or a negative elapsed time, posts at once.
     */
    fun startRestorePreTask(
        action: Int,
        lcgFiles: Collection<LcgFile>,
        rootDir: String,
        networkEnv: Int = -1
    ) {
        viewModelScope.launch {
            val preTime = System.currentTimeMillis()
            val result = repository.restorePreTask(lcgFiles, rootDir)
                val nextTime = System.currentTimeMillis()
            val delayTime = nextTime - preTime
            if(delayTime in 0..999){
                var d = 1000L - delayTime
                delay(d)
            }
            preTaskResult.postValue(
                PreTaskEntry(
                    action,
                    lcgFiles,
                    rootDir,
                    networkEnv,
                    result
                )
            )
        }
    }

    //备份预检测
    fun startBackupPreTask(
        dest: LcgFile,
        source: Collection<Uri>,
        networkEnv: Int = -1,
        checkSpace: Boolean = false
    ) {
        // Unlike the restore pre-check, this posts as soon as the repository returns, with no
        // minimum wait.
        viewModelScope.launch {
            val preTaskResult =
                repository.backPreTask(dest, source, checkSpace)
            backPreTaskResult.postValue(
                PreTaskEntry(
                    -1,
                    source,
                    dest,
                    networkEnv,
                    preTaskResult
                )
            )
        }
    }

    val videoSource = MutableLiveData<Result<LcgFile>>()
    /**
     * Posts the repository result unchanged, success or error.
     */
    fun queryVideoSource(lcgFile: LcgFile) {
        viewModelScope.launch {
            val result = repository.queryVideoAddress(lcgFile)
            videoSource.postValue(result)
        }
    }

    val subFolders = MutableLiveData<Result<SubFolderEntry>>()

    /**
     * Both outcomes carry the parent and flags so the observer can match a reply to its request; a
     * result that is neither Success nor Error posts nothing.
     */
    fun loadSubFolder(
        parent: LcgFile? = null,
        taskRunning: Boolean = false,
        notify: Boolean = false,
        freshLpsut: Boolean = true,
        filterDir: Boolean = false
    ) {
        viewModelScope.launch {
            val result =
                repository.loadSubFolder(parent, freshLpsut, filterDir)
            if (result is Result.Success) {
                subFolders.postValue(
                    Result.Success(
                        SubFolderEntry(
                            result.data,
                            parent,
                            taskRunning,
                            notify
                        )
                    )
                )
            } else if (result is Result.Error) {
                subFolders.postValue(
                    Result.Error(
                        result.exception,
                        SubFolderEntry(
                            null,
                            parent,
                            taskRunning,
                            notify
                        )
                    )
                )
            }
        }
    }

    val opLiveData = MutableLiveData<OpEntry>()
    /**
     * checkPaste fills allConflictFiles as a side effect, and the list is posted with a successful
     * result. On error, the repository's extra is cast to LcgFarBool and the conflict list is
     * dropped.
     */
    fun tryPaste(targetDir: LcgFile) {
        viewModelScope.launch {
            val allConflictFiles = mutableListOf<LcgFile>()
            val result = repository.checkPaste(targetDir, allConflictFiles)
            if (result is Result.Success) {
                opLiveData.postValue(
                    OpEntry(
                        result.data!!, allConflictFiles,
                        21
                    )
                )
            } else if (result is Result.Error) {
                opLiveData.postValue(
                    OpEntry(
                        result.extra as LcgFarBool,
                        null,
                        21
                    )
                )
            }
        }
    }

    /**
     * Gives Java callers a no-argument overload that pastes with a null target.
     */
    @JvmOverloads
    fun paste(targetFile: LcgFile? = null) {
        viewModelScope.launch {
            val result = repository.paste(targetFile)
            if (result is Result.Success) {
                opLiveData.postValue(
                    OpEntry(
                        result.data!!, null,
                        14
                    )
                )
            } else if (result is Result.Error) {
                opLiveData.postValue(
                    OpEntry(
                        result.extra as LcgFarBool,
                        null,
                        14
                    )
                )
            }
        }
    }

    /**
     * The folder name is read from the given file itself. On success result.data serves both as
     * the LcgFarBool result and, cast, as the created LcgFile.
     */
    fun tryNewFolder(lcgFile: LcgFile) {
        viewModelScope.launch {
            val result = repository.makeFolder(lcgFile.name, lcgFile)
            if (result is Result.Success) {
                opLiveData.postValue(
                    OpEntry(
                        result.data!!, arrayListOf(result.data as LcgFile),
                        22
                    )
                )
            } else if (result is Result.Error) {
                opLiveData.postValue(
                    OpEntry(
                        result.extra as LcgFarBool,
                        arrayListOf(lcgFile),
                        22
                    )
                )
            }
        }
    }

    /**
     * The new name is read from lcgFile.name, so the caller sets it on the file before calling.
     */
    fun rename(lcgFile: LcgFile) {
        viewModelScope.launch {
            val result = repository.rename(lcgFile.name, lcgFile)
            if (result is Result.Success) {
                opLiveData.postValue(
                    OpEntry(
                        result.data!!, arrayListOf(lcgFile),
                        23
                    )
                )
            } else if (result is Result.Error) {
                opLiveData.postValue(
                    OpEntry(
                        result.extra as LcgFarBool,
                        arrayListOf(lcgFile),
                        23
                    )
                )
            }
        }
    }

    /**
     * Deletes without any confirmation step; the original collection is echoed in both outcomes.
     */
    fun deleteAnyway(lcgFiles: Collection<LcgFile>) {
        viewModelScope.launch {
            val result = repository.delete(lcgFiles)
            if (result is Result.Success) {
                opLiveData.postValue(
                    OpEntry(
                        result.data!!, lcgFiles,
                        11
                    )
                )
            } else if (result is Result.Error) {
                opLiveData.postValue(
                    OpEntry(
                        result.extra as LcgFarBool,
                        lcgFiles,
                        11
                    )
                )
            }
        }
    }

    val localEntry = MutableLiveData<Result<List<ShortUploadItem>>>()
    fun loadLocalEntry() {
        viewModelScope.launch {
            val result = repository.loadLocalEntry()
            localEntry.postValue(result)
        }
    }

    val lcgFileByPath = MutableLiveData<Result<LcgFile>>()
    fun loadLcgFileByPath(path: String) {
        viewModelScope.launch {
            val result = repository.fetchFileByPath(path)
            lcgFileByPath.postValue(result)
        }
    }

    val fileEntry = MutableLiveData<Result<FileEntry>>()

    /**
     * Sorting runs on Dispatchers.Default so large listings do not block the main thread; the
     * sorted result.data is then wrapped with the request arguments.
     */
    fun loadLocalFileByPath(
        currentPath: String?,
        storageName: IStorage.Name,
        invalidateListView: Boolean,
        mSortBy: SortHelper.SortBy,
        mDescOrder: Boolean
    ) {
        viewModelScope.launch {
            val result = repository.fetchFiles(currentPath, storageName)
            if (result is Result.Success) {
                withContext(Dispatchers.Default) {
                    sortFiles(
                        result,
                        mSortBy,
                        mDescOrder
                    )
                }
                fileEntry.postValue(
                    Result.Success(
                        FileEntry(
                            currentPath,
                            storageName,
                            invalidateListView,
                            mSortBy,
                            mDescOrder,
                            result.data
                        )
                    )
                )
            } else if (result is Result.Error) {
                fileEntry.postValue(
                    Result.Error(
                        result.exception, FileEntry(
                            currentPath,
                            storageName,
                            invalidateListView,
                            mSortBy,
                            mDescOrder,
                            null
                        )
                    )
                )
            }
        }
    }

    /**
     * Recycle-bin contents grouped under Long keys; TreeMap keeps the keys in ascending order.
     */
    val recycleFiles = MutableLiveData<Result<TreeMap<Long, MutableList<LcgFile>>>>()
    fun fetchRecycleFiles(freshLpsut: Boolean = true) {
        viewModelScope.launch {
            val result = repository.fetchRecycleFiles(freshLpsut)
            recycleFiles.postValue(result)
        }
    }

    val recoverLiveData = MutableLiveData<Result<LcgFarBool>>()
    fun recover(array: ArrayList<LcgFile>, source: String?) {
        viewModelScope.launch {
            val result = repository.recoverRecycle(array, source)
            recoverLiveData.postValue(result)
        }
    }

    val lcgFileLiveData = MutableLiveData<LcgFile>()
    /**
     * Posts the same object passed in once repository.refresh has returned, so observers see it as
     * updated by that call.
     */
    fun refreshFile(lcgFile: LcgFile) {
        viewModelScope.launch {
            repository.refresh(lcgFile)
            lcgFileLiveData.postValue(lcgFile)
        }
    }

    val subFiles = MutableLiveData<Result<List<LcgFile>>>()
    /**
     * Lists the siblings of childFile by loading its wrapped parent, keeping only IMAGE files; a
     * null list becomes empty.
     */
    fun queryChildFiles(childFile: LcgFile) {
        viewModelScope.launch {
            val parent = LcgFileImpl.wrapParent(childFile)
            val result = repository.loadSubFolder(parent)
            if (result is Result.Success) {
                subFiles.postValue(Result.Success(result.data?.filter { it.fileType == LcgFileType.IMAGE } ?: emptyList()))
            } else if (result is Result.Error) {
                subFiles.postValue(Result.Error(result.exception))
            }
        }
    }

    /**
     * Unless refresh is true, a Success value already in subFiles is reposted as is, without
     * loading, so observers get another delivery of the cached list.
     */
    fun queryPreviewChildFiles(childFile: LcgFile,refresh : Boolean = false) {
        if(!refresh){
            if(subFiles.value is Result.Success){
                subFiles.postValue(subFiles.value)
                return
            }
        }
        viewModelScope.launch {
            val parent = LcgFileImpl.wrapParent(childFile)
            val result = repository.loadSubFolder(parent)
            if (result is Result.Success) {
                subFiles.postValue(Result.Success(result.data?.filter { it.canPreView() } ?: emptyList()))
            } else if (result is Result.Error) {
                subFiles.postValue(Result.Error(result.exception))
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread.
     */
    fun checkConflict(file: LcgFile): Boolean {
        return repository.checkConflict(file);
    }

    /**
     * Resolves the local destination path for file under the root directory.
     */
    fun getDestFile(file: LcgFile): String {
        return repository.findDestAbsolutePath(getRootDirectory(),file)
    }

    val shareLink = MutableLiveData<Result<ShareLink>>()
    /**
     * Posts the repository result unchanged; the entry itself is kept separately through
     * saveShareEntry.
     */
    fun createShareLink(entry: ShareEntry) {
        viewModelScope.launch {
            val result = repository.createShareLink(entry)
            shareLink.postValue(result)
        }
    }

    val dirsInfo = MutableLiveData<DirsInfo>()

    /**
     * Passes the view model itself, so queryDirsInfo runs with access to this view model's state.
     */
    fun queryDirs(dirs: List<LcgFile>){
        viewModelScope.launch {
            queryDirsInfo(dirs, this@LeDiskViewModel)
        }
    }

    /**
     * The only way to set shareEntry, whose setter is private.
     */
    fun saveShareEntry(shareEntry: ShareEntry) {
        this.shareEntry = shareEntry
    }


}
