/*
 * Wraps the cloud-disk file system held in LcgFS.diskInstance, and the device's local storages,
 * behind suspend functions that return Result values. Most cloud methods switch to Dispatchers.IO,
 * check that diskInstance exists, make one blocking disk call and map its success flag to
 * Result.Success or Result.Error. The local-storage listings run on Dispatchers.Default instead.
 * Copy and move read the shared LcgFilesClipboard, and the failing restore and recovery paths
 * record a required byte count in diskInstance.needSize. Share links and folder totals come from
 * direct JSON HTTP calls that expect a boolean result flag and a data object.
 */
package com.lenovo.leos.cloud.sync.clouddisk.model

import android.app.Application
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import com.lenovo.leos.cloud.lcp.LcpConfigHub
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine
import com.lenovo.leos.cloud.lcp.task.filetasks.FilesBackupPreTask
import com.lenovo.leos.cloud.lcp.task.filetasks.FilesRestorePreTask
import com.lenovo.leos.cloud.lcp.task.filetasks.SyncData
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.clouddisk.NStorageDetailFragment
import com.lenovo.leos.cloud.sync.clouddisk.NetworkHelper
import com.lenovo.leos.cloud.sync.clouddisk.ShareEntry
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.StorageFactory
import com.lenovo.leos.cloud.sync.clouddisk.controller.LcgFilesClipboard
import com.lenovo.leos.cloud.sync.clouddisk.entry.CategoryEntries
import com.lenovo.leos.cloud.sync.clouddisk.entry.CategoryEntry
import com.lenovo.leos.cloud.sync.clouddisk.entry.OtherEntries
import com.lenovo.leos.cloud.sync.clouddisk.entry.OtherEntry
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.syteza.filemanager.sync.LcgFS
import com.syteza.filemanager.sync.LcgFile
import com.syteza.filemanager.sync.inter.LcgFarBool
import com.syteza.net.OkHttpFacade
import java.io.File
import java.util.TreeMap
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.apache.http.client.methods.HttpRequestBase
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the Application, which serves as the context for pre-tasks, storage lookups and the
 * user name. All disk state is read from the static LcgFS.diskInstance, so every instance of this
 * repository works on the same disk.
 */
class LeDiskRepository(private val app: Application) : BaseRepository() {

    /**
     * Local folder that cloud files are downloaded into; checkConflict compares cloud files
     * against paths under it.
     */
    fun getRootDirectory(): String {
        return File(Environment.getExternalStorageDirectory(), "LeCloudDownload/LeDrive").absolutePath
    }

    suspend fun restorePreTask(
        lcgFiles: Collection<LcgFile>,
        rootDir: String
    ): Result<Collection<SyncData<LcgFile, String>>> =
        withContext(Dispatchers.IO) {
            // The pre-task runs synchronously on the IO pool. On success its sync pairs, each a
            // cloud file with a local path string, become the Success value.
            val pretask = FilesRestorePreTask(app, lcgFiles, rootDir)
            pretask.execute()
            if (pretask.isSuccess) {
                Result.Success(
                    pretask.syncData
                )
            } else {
                // On failure the sizes of all requested files are summed and stored in
                // diskInstance.needSize, so files of 10, 20 and 30 bytes give 60. The pre-task's
                // result is passed through as the third Error argument.
                var size = 0L
                lcgFiles.forEach { lcgFile ->
                    size += lcgFile.size
                }
                LcgFS.diskInstance.needSize = size
                Result.Error(null, null,pretask.result)
            }
        }

    suspend fun backPreTask(
        dest: LcgFile,
        source: Collection<Uri>,
        checkSpace: Boolean = false
    ): Result<Collection<SyncData<Uri, LcgFile>>> =
        withContext(Dispatchers.IO) {
            // Same pattern as restorePreTask, for uploading content URIs into dest. checkSpace is
            // handed to the pre-task unchanged, and no needSize is recorded on failure.
            val pretask = FilesBackupPreTask(app, source, dest,checkSpace)
            pretask.execute()
            if (pretask.isSuccess) {
                Result.Success(
                    pretask.getSyncData()
                )
            } else {
                Result.Error(null,null, pretask.result)
            }
        }


    suspend fun queryVideoAddress(lcgFile: LcgFile): Result<LcgFile> =
        withContext(Dispatchers.IO) {
            if (LcgFS.diskInstance != null) {
                // getVideoPlayPath fills playUrl on the passed file in place and its return value
                // is ignored. An empty playUrl afterwards is the only failure signal, and the same
                // object is returned on success.
                LcgFS.diskInstance.getVideoPlayPath(lcgFile)
                if (!TextUtils.isEmpty(lcgFile.playUrl)) {
                    Result.Success(lcgFile)
                } else {
                    Result.Error(Throwable("network is unavailable ,or can not find specified files"))
                }
            } else {
                Result.Error(Throwable("disPlayVideo before LcgFS init"))
            }
        }

    /**
     * Removes every non-directory entry from the list in place through its iterator, so only
     * folders remain; a null list is left as it is.
     */
    private fun filterFile(files: MutableList<LcgFile>?) {
        if (files == null) return
        val iterator = files.iterator()
        while (iterator.hasNext()) {
            val video = iterator.next()
            if (!video.isDirectory)
                iterator.remove()
        }
    }

    /**
     * parent defaults to null and is passed straight to fetchSubFiles. filterDir decides whether
     * plain files are stripped from the listing.
     */
    suspend fun loadSubFolder(parent: LcgFile? = null, freshLpsut: Boolean = true , filterDir : Boolean = false) : Result<List<LcgFile>> =
        withContext(Dispatchers.IO) {
            val diskInstance = LcgFS.diskInstance
            if (diskInstance != null) {
                if (freshLpsut) {
                    // With freshLpsut the contact token is read first, and when it is empty a new
                    // one is requested. The token is then set as common headers on the shared
                    // OkHttp client before the listing call.
                    var ut: String? = LsfWrapper.getST_Contact()
                    if (TextUtils.isEmpty(ut)) {
                        ut = LsfWrapper.getST("contact.cloud.example", true)
                    }
                    OkHttpFacade.getInstance().addCommonHeaders(NetworkHelper.getHeader(ut))
                }
                // A null list becomes a network error. When filterDir is set, the same list is
                // first run through filterFile, so the Success value then holds only folders.
                val rst = diskInstance.fetchSubFiles(parent)
                //排除文件
                if(filterDir){
                    filterFile(rst)
                }
                if (rst != null) {
                    Result.Success(rst)
                } else {
                    Result.Error(Throwable("loadSubFolder net error"))
                }
            } else {
                Result.Error(Throwable("loadSubFolder diskInstance must init"))
            }
        }

    suspend fun checkPaste(dest: LcgFile, conflictFiles: Collection<LcgFile>) : Result<LcgFarBool> =
        withContext(Dispatchers.IO) {
            val diskInstance = LcgFS.diskInstance
            if (diskInstance != null) {
                val clipboard = LcgFilesClipboard.getClipboard()
                // A check only runs when a clipboard exists and its targetFile equals dest.
                // Otherwise, as when diskInstance is missing, an empty LcgFarBool is attached, so
                // callers always receive one.
                if (clipboard != null && clipboard.targetFile == dest) {
                    // The clipboard paths are spread as varargs after conflictFiles.
                    val rst = diskInstance.pasteCheck(dest,conflictFiles, *clipboard.paths.toTypedArray())
                    if (rst.isSuccess) {
                        Result.Success(rst)
                    } else {
                        Result.Error(null,rst)
                    }
                } else {
                    Result.Error(Throwable("checkPaste clipboard is null or ${clipboard?.targetFile}!=${dest}"),LcgFarBool())
                }
            } else {
                Result.Error(Throwable("checkPaste diskInstance must init"),LcgFarBool())
            }
        }

    suspend fun paste(
        targetFile: LcgFile?
    ) : Result<LcgFarBool> =
        withContext(Dispatchers.IO) {
            val diskInstance = LcgFS.diskInstance
            if (diskInstance != null) {
                var target = targetFile
                val clipboard = LcgFilesClipboard.getClipboard()
                // A null targetFile falls back to the clipboard's own target.
                if (target == null)
                    target = clipboard?.targetFile
                // If the clipboard exists, the test passes when the targets match. target can only
                // still be null here when the clipboard's target is null as well.
                if (clipboard != null && (clipboard.targetFile == target || target == null)) {
                    // A CUT clipboard moves its paths, and any other type copies them; both return
                    // an LcgFarBool whose isSuccess picks the Result.
                    val rst = if(clipboard.type == LcgFilesClipboard.Type.CUT){
                        diskInstance.batchMove(target, *clipboard.paths.toTypedArray())
                    }else{
                        diskInstance.batchCopy(target, *clipboard.paths.toTypedArray())
                    }
                    if (rst.isSuccess) {
                        Result.Success(rst)
                    } else {
                        Result.Error(null, rst)
                    }
                } else {
                    Result.Error(Throwable("checkPaste clipboard is null or ${clipboard?.targetFile}!=${target}"),LcgFarBool())
                }
            } else {
                Result.Error(Throwable("paste diskInstance must init"),LcgFarBool())
            }
        }

    suspend fun makeFolder(name: String, rootDir: LcgFile) : Result<LcgFarBool> =
        withContext(Dispatchers.IO) {
            val diskInstance = LcgFS.diskInstance
            if (diskInstance != null) {
                val rst = diskInstance.makeFolder(name,rootDir)
                if (rst.isSuccess) {
                    // On success the returned LcgFarBool is cast to LcgFile, so the Success value
                    // is that same object typed as the new folder.
                    Result.Success(rst as LcgFile)
                } else {
                    Result.Error(null, rst)
                }
            } else {
                Result.Error(Throwable("makeFolder diskInstance must init"),LcgFarBool())
            }
        }

    suspend fun rename(newName: String, changedFile: LcgFile) : Result<LcgFarBool> =
        withContext(Dispatchers.IO) {
            val diskInstance = LcgFS.diskInstance
            if (diskInstance != null) {
                // Failure passes the disk's LcgFarBool on unchanged, so its error details reach
                // the caller.
                val rst = diskInstance.rename(newName,changedFile)
                if (rst.isSuccess) {
                    Result.Success(rst)
                } else {
                    Result.Error(null, rst)
                }
            } else {
                Result.Error(Throwable("rename diskInstance must init"),LcgFarBool())
            }
        }

    suspend fun delete(lcgFiles: Collection<LcgFile>) : Result<LcgFarBool> =
        withContext(Dispatchers.IO) {
            if (LcgFS.diskInstance != null) {
                // All files go in one batch call, and success or failure applies to the batch as a
                // whole.
                val rst = LcgFS.diskInstance.batchDelete(*lcgFiles.toTypedArray())
                if (rst.isSuccess) {
                    Result.Success(rst)
                } else {
                    Result.Error(null,rst)
                }
            } else {
                Result.Error(Throwable("batchDelete before lcgFS init"),LcgFarBool())
            }
        }

    suspend fun loadLocalEntry():Result<ArrayList<ShortUploadItem>> =
        withContext(Dispatchers.Default){
            // Builds the local upload list in three groups, in order: recent app folders, then the
            // DOC, AUDIO and ZIP categories, then other storages with capacity. Any exception,
            // including the one thrown below, is caught by runCatching and returned as
            // Result.Error.
            runCatching {
                val shortViews: ArrayList<ShortUploadItem> = ArrayList()
                val rst =
                    StorageFactory.getStorage(app.applicationContext, IStorage.Name.LATEST).commonAppFile
                rst.forEach { info: FileInfo ->
                    if(!info.isDir)
                        // One plain file among the recent entries aborts the whole load, not just
                        // that item.
                        throw Throwable("getShortView contains files is that right?")
                    // Each ShortUploadItem fills exactly one of its three slots: folder info,
                    // category entry or other entry.
                    shortViews.add(
                        ShortUploadItem(info, null, null)
                    )
                }
                val categories = CategoryEntries.build(app)
                categories.filter {  categoryEntry: CategoryEntry ->
                    categoryEntry.storageName == IStorage.Name.DOC
                            || categoryEntry.storageName == IStorage.Name.AUDIO
                            || categoryEntry.storageName == IStorage.Name.ZIP}.forEach { categoryEntry: CategoryEntry ->
                    shortViews.add(
                        ShortUploadItem(
                            null,
                            categoryEntry,
                            null
                        )
                    )}
                val others = OtherEntries.build(app)
                val iterator: Iterator<MutableMap.MutableEntry<IStorage.Name, OtherEntry?>> =
                    others.iterator()
                while (iterator.hasNext()) {
                    val value: MutableMap.MutableEntry<IStorage.Name, OtherEntry?> =
                        iterator.next()
                    // Each other entry takes its capacity figures and root path from its storage
                    // when available. A missing or unavailable storage gets zero capacity and
                    // keeps its previous rootPath.
                    val mStorage = StorageFactory.getStorage( app, value.key)
                    if(mStorage != null && mStorage.isAvailable ) {
                        // value!! requires every OtherEntries value to be non-null; a null one
                        // throws and is turned into Result.Error.
                        value.value!!.mTotalCapacity=mStorage.totalCapacityByByte
                        value.value!!.mFreeCapacity=mStorage.freeCapacityByByte
                        value.value!!.rootPath=mStorage.rootPath
                    }
                    else {
                        value.value!!.mTotalCapacity=0L
                        value.value!!.mFreeCapacity=0L
                    }
                    // Only entries with positive total capacity are listed, so any storage found
                    // unavailable above is always dropped.
                    if (value.value!!.mTotalCapacity > 0L)
                        shortViews.add(
                            ShortUploadItem(
                                null,
                                null,
                                value.value
                            )
                        )
                }
                shortViews
            }.fold({
                Result.Success(it)
            },{
                 Result.Error(it) })
        }


    //fetchPath
    suspend fun fetchFileByPath(path: String) : Result<LcgFile> =
            withContext(Dispatchers.IO) {
                val diskInstance = LcgFS.diskInstance
                if (diskInstance != null) {
                    // A null from fetchPath does not tell a network failure from a missing path,
                    // so both get the same message.
                    val file = diskInstance.fetchPath(path)
                    if (file != null) {
                        Result.Success(file)
                    } else {
                        Result.Error(Throwable("network is unavailable ,or can not find specified files"))
                    }
                } else {
                    Result.Error(Throwable("fetchPath before LcgFS init"))
                }
            }

    suspend fun fetchFiles(currentPath: String?, storageName: IStorage.Name):Result<List<FileInfo>> =
        withContext(Dispatchers.Default) {
            runCatching {
                // The storage lookup also receives currentPath. A null storage or a null item list
                // throws inside runCatching.
                val mStorage = StorageFactory.getStorage(app,storageName,currentPath)
                mStorage?.getItemList(currentPath)
                    ?: throw Throwable("mStorage=null ${storageName} ${currentPath}")
            }.fold({
                // Both outcomes are wrapped in a successful kotlin.Result, so getOrThrow never
                // throws here. The method therefore yields either Result.Success or Result.Error.
                kotlin.Result.success<Result<List<FileInfo>>>(Result.Success(it))
            },{
                kotlin.Result.success<Result<List<FileInfo>>>(Result.Error(it))
            }).getOrThrow()
        }

    suspend fun fetchRecycleFiles(freshLpsut: Boolean) : Result<TreeMap<Long, MutableList<LcgFile>>> =
        withContext(Dispatchers.IO) {
            if (LcgFS.diskInstance != null) {
                // Refreshes the auth headers the same way as loadSubFolder before the recycle-bin
                // call.
                if (freshLpsut) {
                    var ut: String? =
                            LsfWrapper.getST_Contact()
                    if (TextUtils.isEmpty(ut)) {
                        ut = LsfWrapper.getST(
                                "contact.cloud.example",
                                true
                        )
                    }
                    OkHttpFacade.getInstance().addCommonHeaders(NetworkHelper.getHeader(ut))
                }
                val files = LcgFS.diskInstance.fetchRecycleFiles()
                if (files != null) {
                    //解析数据
                    //将数据集加入Map
                    val recycleMap: TreeMap<Long, MutableList<LcgFile>> =
                        TreeMap(Comparator { k0, k1 -> (k1 - k0).toInt() })
                    files.forEach { lcgFile ->
                        val key: Long = lcgFile.deletedTime / 1000 / 60 / 60 / 24
                        // getOrPut creates the day's list on first use, so files keep their
                        // fetched order within each day.
                        val list = recycleMap.getOrPut(key) {
                            ArrayList()
                        }
                        list.add(lcgFile)
                    }
                    Result.Success(recycleMap)
                } else {
                    Result.Error(Throwable("fetchRecycleFiles net error"))
                }

            } else {
                Result.Error(Throwable("fetchRecycleFiles before LcgFS init"))
            }
    }

    suspend fun recoverRecycle(array: ArrayList<LcgFile>,source :String?) : Result<LcgFarBool> =
        withContext(Dispatchers.IO) {
            // Sums the sizes of all files to recover. A request for 5 GB with 2 GB available fails
            // before any server call, with errCode USERSPACE_NOT_ENOUGH and needSize set to the 5
            // GB.
            var toBeRecover = 0L
            array.forEach { lcgFile ->
                toBeRecover += lcgFile.size
            }
            //预检查
            if (LcgFS.diskInstance != null) {
                // The disk info is refreshed first, so available() reflects current space rather
                // than a cached value.
                LcgFS.diskInstance.refresh()
            }
            if (LcgFS.diskInstance != null && toBeRecover > LcgFS.diskInstance.available()) {
                LcgFS.diskInstance.needSize = toBeRecover
                val farBool = LcgFarBool()
                farBool.errCode = "USERSPACE_NOT_ENOUGH"
                return@withContext Result.Error(null,farBool)
            }
            if (LcgFS.diskInstance != null) {
                // Start and end trace events share the same eventId fallback and one random
                // requestId, which links the two events. The end event adds success as 1 or 0, the
                // errCode, the elapsed milliseconds and the file count.
                val eventId = source ?: "LeD_Recyclebin"
                val requestId = UUID.randomUUID().toString()
                val start = System.currentTimeMillis()
                V5TraceEx.performanceEvent(
                    eventId, "Start_rs", null, "LeDrive",
                    null, null, NStorageDetailFragment.generateInfo(array),
                    null, null, array.size.toString(),requestId
                )
                val rst = LcgFS.diskInstance.batchRecovery(*array.toTypedArray())
                V5TraceEx.performanceEvent(
                    source?:"LeD_Recyclebin", "End_rs", null, "LeDrive",
                    null, if (rst.isSuccess) "1" else "0",
                    NStorageDetailFragment.generateInfo(array),
                    rst.errCode,
                    (System.currentTimeMillis() - start).toString(), array.size.toString(),
                    requestId
                )
                if (rst.isSuccess) {
                    Result.Success(rst)
                } else {
                    Result.Error(null,rst)
                }
            } else {
                Result.Error(Throwable("recoverRecycle before LcgFS init"))
            }
        }

    fun findDestAbsolutePath(destFile: String, file: LcgFile): String {
        // Plain concatenation: root "/data/root" and cloud path "docs/a.txt" give
        // "/data/root/docs/a.txt".
        return destFile + "/" + file.absolutePath
    }

    fun checkConflict(lcgFile: LcgFile): Boolean {
        val file = File(findDestAbsolutePath(getRootDirectory(), lcgFile))
        // A cloud file counts as already present only when the local copy exists, is of the same
        // kind (file or folder), is not older than the cloud modification time and has exactly the
        // same length. A local file of equal size but an earlier modification time returns false.
        return file.exists() && file.isDirectory == lcgFile.isDirectory && lcgFile.timeModified <= file.lastModified() && file.length() == lcgFile.size
    }

    suspend fun createShareLink(entry :ShareEntry) :Result<LeDiskViewModel.ShareLink> =
        withContext(Dispatchers.IO) {
            runCatching{
                val bizmachine = HttpRequestMachine()
                val shareUrl: String
                val pwd:String
                // The JSON body holds validity days, the password flag, the memo (empty when
                // null), the user name and the array of file ids.
                val jsonObject = JSONObject()
                jsonObject.put("validDays", entry.expire)
                jsonObject.put("needPassword", entry.pwdEnable)
                jsonObject.put("memo", entry.message?:"")
                jsonObject.put("userName",LsfWrapper.getUserName(app))
                val array = JSONArray()
                entry.files.forEach {
                    array.put(it.fileId)
                }
                jsonObject.put("fileIds",array)
                // This anonymous BizURIRoller keeps the default authorization and adds a JSON
                // Content-Type header to each request it wraps.
                val uri = object: BizURIRoller(arrayOf("https://api.cloud.example"),"/clouddiskapi/v1/fileShare",LcpConfigHub.init().lenovoId, "contact.cloud.example"){
                    override fun wrapReqAuthorization(req: HttpRequestBase?) {
                        super.wrapReqAuthorization(req)
                        req?.setHeader("Content-Type", "application/json");
                    }
                }
                val rst = bizmachine.postForText(uri, jsonObject.toString())
                val json1 = JSONObject(rst)
                if (json1.optBoolean("result")) {
                    // A missing data object makes !! throw, which runCatching turns into
                    // Result.Error like any other failure.
                    val json2: JSONObject = json1.optJSONObject("data")!!
                    val id: String = json2.optString("shareId")
                    // optString yields an empty password when the server sends none, for example
                    // when no password was requested.
                    pwd = json2.optString("password")
                    shareUrl = "https://share.cloud.example/share/" + id
                    LeDiskViewModel.ShareLink(shareUrl,pwd)
                } else {
                    // The raw response text is thrown, so it becomes the message of the returned
                    // error.
                    throw Throwable(rst)
                }
            }.fold({
                Result.Success(it)
            },{
                Result.Error(it)
            })
        }

    suspend fun refresh(lcgFile: LcgFile){
        withContext(Dispatchers.IO){
            // Reloads the file's state in place on the IO pool. Nothing is returned, so callers
            // read the updated fields from the same object.
            lcgFile.refresh()
        }
    }

    suspend fun queryDirs(files: Collection<LcgFile>):LeDiskViewModel.DirsInfo =
        withContext(Dispatchers.IO) {
            // Plain files count as one item with their own size, while folders use the server
            // totals from queryDir. A 10-byte file plus a folder reported as 200 bytes in 3 files
            // gives DirsInfo(210, 4).
            var size = 0L
            var number = 0
            files.forEach { file ->
                // files are skipped once the scope is no longer active
                if(isActive){
                    if(file.isDirectory) {
                        val (dirSize, dirNumber) = queryDir(file)
                        number += dirNumber
                        size += dirSize
                    }else{
                        number++
                        size += file.size
                    }
                }
            }
            LeDiskViewModel.DirsInfo(size,number)
        }

    private fun queryDir(file: LcgFile): LeDiskViewModel.DirsInfo =
        kotlin.runCatching {
            val bizmachine = HttpRequestMachine()
            val url = BizURIRoller(arrayOf("https://api.cloud.example"),
                "/clouddiskapi/v1/fileDetail?id=" + file.fileId, LcpConfigHub.init().lenovoId, "contact.cloud.example")
            val rst = bizmachine.getForText(url)
            val json1 = JSONObject(rst)
            if (json1.optBoolean("result")) {
                val json2: JSONObject = json1.optJSONObject("data")!!
                LeDiskViewModel.DirsInfo(json2.optLong("fileSize"), json2.optInt("fileNumber"))
            } else {
                throw Throwable(rst)
            }
        }.fold({
            kotlin.Result.success(it)
        },{
            // Any failure, including a false result flag or a missing data object, falls back to
            // DirsInfo(file.size, 1). The folder then counts as one item of its own listed size.
            kotlin.Result.failure(it)
        }).getOrDefault(LeDiskViewModel.DirsInfo(file.size, 1))
}
