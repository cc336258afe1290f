/*
 * Backs up one local or content-provider file to a cloud destination as a persistable task that
 * runs through BaseTask's lifecycle. A task is built either from a SyncData or, after a restart,
 * from the persisted extra string that getExtra produces and the private constructor parses back.
 * onPreExecute resolves the source's name, size and modification time, may rewrite a provider Uri
 * into a file Uri, and decides whether to cancel. onTaskExecute then checks size bounds and pushes
 * the file through the destination LcgFile, feeding progress into totalSize, currentSize and
 * bundle. getParams exposes that shared state, and the track methods report start and end events
 * keyed by file type.
 */
package com.lenovo.leos.cloud.lcp.task.filetasks

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import com.lenovo.leos.cloud.lcp.ResultCode
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.dao.PersistentTask
import com.lenovo.leos.cloud.lcp.task.BaseTask
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.syteza.filemanager.sync.LcgFile
import com.syteza.filemanager.sync.impl.LcgFileImpl
import com.syteza.filemanager.sync.inter.LcgFarBool
import com.syteza.filemanager.sync.utils.ConflictStrategy
import com.syteza.filemanager.sync.utils.FileUtils
import com.syteza.net.utils.IOUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.HashMap

/**
 * needPersisted always returns true, so every instance is meant to be restorable through create.
 */
class FileBackupTask(private val context: Context) :
    BaseTask() {
    /**
     * Expected byte count: set in onPreExecute, replaced on each progress callback and checked
     * against the bounds in onTaskExecute; -1 marks an unknown provider size.
     */
    private var totalSize: Long = 0
    /**
     * Bytes pushed so far, updated only from the push progress callback.
     */
    private var currentSize: Long = 0
    /**
     * Display name resolved in onPreExecute; null or empty makes onPreExecute request cancel, and
     * the content-branch push needs it non-null.
     */
    private var fileName: String? = null
    /**
     * Task identity taken from the source Uri string; create falls back to the persisted record's
     * UUID when the extra yields data that is not right.
     */
    private var uuid: String? = null
    private var destUUID: String? = null
    /**
     * Latest extra values reported by the push callback; cleared and refilled on each callback and
     * merged last into getParams.
     */
    private var bundle = Bundle()
    /**
     * Source modification time, -1 or 0 when unknown, in which case onTaskExecute sends the
     * current time as lastUpdateTime.
     */
    private var dataModifyTime: Long = -1
    /**
     * Source, destination, parent directory and conflict strategy; when null, the tracking methods
     * do nothing, getGroup uses the base group and onTaskExecute throws through !!.
     */
    private var data: SyncData<Uri, LcgFile>? = null

    init {
        // create overwrites this with the persisted task type after construction.
        setTaskType(TaskHolder.TaskType.BACK)
    }

    constructor(context: Context, data: SyncData<Uri, LcgFile>?) : this(context) {
        this.data = data
        // A null data leaves uuid null, so getUUID throws until something assigns it.
        if (data != null) {
            this.uuid = data.source.toString()
            this.destUUID = data.dest?.fileId
        }
    }

    @Throws(Exception::class)
    private constructor(context: Context, extra: String) : this(context) {
        val ary = extra.split(SPLITER)
        if (ary.size != 4) {
            throw Exception("FileBackupTask extra $extra error")
        }
        val data = SyncData<Uri, LcgFile>()
        data.source = Uri.parse(ary[0])
        data.dest = LcgFileImpl.parseFromJson(ary[1])
        data.parentDir = ary[2]
        // valueOf throws for an unknown strategy name, which create catches and turns into a null
        // task.
        data.op = ConflictStrategy.valueOf(ary[3])
        // Data failing isRightData is dropped, leaving data and uuid null.
        if (data.isRightData) {
            this.uuid = data.source.toString()
            this.destUUID = data.dest?.fileId
            this.data = data
        }

    }

    override fun onWait() {
        LogUtil.d(TAG, "onWait")

    }

    override fun onMobileConnected() {
        LogUtil.d(TAG, "onMobileConnected")

    }

    override fun onNotify() {
        LogUtil.d(TAG, "onNotify")

    }

    override fun onDisconnected() {
        LogUtil.d(TAG, "onDisconnected")
    }

    override fun resolveTrackType(event: TrackEvent?) {
        LogUtil.d(TAG, "resolveTrackType $event")
    }

    override fun trackEventStart(event: TrackEvent?) {
            // Picks the tracker call from the getFileType label of the resolved name; any label
            // other than the five matched falls to the document event. The id sent is parentUUID
            // concatenated with taskId.
            data?.run {
                val fileName =
                    if (source.scheme == "file") {
                        source.path
                    } else {
                        FileUtils.getFileNameFromUri(context, source)
                    }
                when (getFileType(fileName)) {
                    "APK" -> {
                        V5TraceEx.apkPerformanceEvent(
                            null,
                            event?.paramSourcePN,
                            "Start_Back",
                            parentUUID + taskId,
                            null,
                            null,
                            null,
                            null,
                            null,
                            totalSize.toString()
                        )
                    }
                    "Zip" -> {
                        V5TraceEx.zipPerformanceEvent(
                            null,
                            event?.paramSourcePN,
                            "Start_Back",
                            parentUUID + taskId,
                            null,
                            null,
                            null,
                            null,
                            null,
                            totalSize.toString()
                        )
                    }
                    "Audio" -> {
                        V5TraceEx.audioPerformanceEvent(
                            null,
                            event?.paramSourcePN,
                            "Start_Back",
                            parentUUID + taskId,
                            null,
                            null,
                            null,
                            null,
                            null,
                            totalSize.toString()
                        )
                    }
                    "Video" -> {
                        V5TraceEx.videoPerformanceEvent(
                            null,
                            event?.paramSourcePN,
                            "Start_Back",
                            parentUUID + taskId,
                            null,
                            null,
                            null,
                            null,
                            null,
                            totalSize.toString()
                        )
                    }
                    "Picture" -> {
                        V5TraceEx.picPerformanceEvent(
                            null,
                            event?.paramSourcePN,
                            "Start_Back",
                            parentUUID + taskId,
                            null,
                            null,
                            null,
                            null,
                            null,
                            totalSize.toString()
                        )
                    }
                    else -> {
                        V5TraceEx.docPerformanceEvent(
                            null,
                            event?.paramSourcePN,
                            "Start_Back",
                            parentUUID + taskId,
                            null,
                            null,
                            null,
                            null,
                            null,
                            totalSize.toString()
                        )
                    }
                }
            }
    }

    /**
     * Same type dispatch as trackEventStart, with outcome, reason and cost added.
     */
    override fun trackEventEnd(event: TrackEvent?) {
            data?.run {
                val fileName =
                    if (source.scheme == "file") {
                        source.path
                    } else {
                        FileUtils.getFileNameFromUri(context, source)
                    }
                // Result 0 counts as success: result 0 gives type 1 and an empty reason, while
                // result 605 gives type 0 and reason 605.
                val reason = if (result != 0) result.toString() else ""
                val type = if (result == 0) "1" else "0"
                when (getFileType(fileName)) {
                    "APK" -> {
                        V5TraceEx.apkPerformanceEvent(
                            null,
                            event?.paramSourcePN,
                            "End_Back",
                            parentUUID + taskId,
                            null,
                            null,
                            type,
                            reason,
                            cost.toString(),
                            totalSize.toString()
                        )
                    }
                    "Zip" -> {
                        V5TraceEx.zipPerformanceEvent(
                            null,
                            event?.paramSourcePN,
                            "End_Back",
                            parentUUID + taskId,
                            null,
                            null,
                            type,
                            reason,
                            cost.toString(),
                            totalSize.toString()
                        )
                    }
                    "Audio" -> {
                        V5TraceEx.audioPerformanceEvent(
                            null,
                            event?.paramSourcePN,
                            "End_Back",
                            parentUUID + taskId,
                            null,
                            null,
                            type,
                            reason,
                            cost.toString(),
                            totalSize.toString()
                        )
                    }
                    "Video" -> {
                        V5TraceEx.videoPerformanceEvent(
                            null,
                            event?.paramSourcePN,
                            "End_Back",
                            parentUUID + taskId,
                            null,
                            null,
                            type,
                            reason,
                            cost.toString(),
                            totalSize.toString()
                        )
                    }
                    "Picture" -> {
                        V5TraceEx.picPerformanceEvent(
                            null,
                            event?.paramSourcePN,
                            "End_Back",
                            parentUUID + taskId,
                            null,
                            null,
                            type,
                            reason,
                            cost.toString(),
                            totalSize.toString()
                        )
                    }
                    else -> {
                        V5TraceEx.docPerformanceEvent(
                            null,
                            event?.paramSourcePN,
                            "End_Back",
                            parentUUID + taskId,
                            null,
                            null,
                            type,
                            reason,
                            cost.toString(),
                            totalSize.toString()
                        )
                    }
                }
            }
    }

    /**
     * Serializes data in the order the private constructor reads it back; missing source,
     * destination or parentDir become empty parts.
     */
    override fun getExtra(): String {
        return StringBuilder().apply {
            append(data?.source ?: "").append(SPLITER)
            append(data?.dest?.exJson ?: "").append(SPLITER)
            append(data?.parentDir ?: "").append(SPLITER)
            append(data?.op)
        }.toString()
    }

    override fun getUUID(): String {
        // Throws when uuid is still null, so the task must come from valid data or from create.
        return uuid!!
    }

    /**
     * Active means neither canceled nor paused; checkNet uses the same test.
     */
    override fun isNeedPolicy(): Boolean {
        return !isCanceled && !isPause
    }

    override fun checkNet(): Boolean {
        return !isCanceled && !isPause
    }

    override fun alwaysWaiting(): Boolean {
        // Keeps the task waiting only while it is active and its last result is retryable.
        return (!isCanceled && !isPause) && isNeedRetry()
    }

    override fun isNeedRetry(): Boolean {
        // Retryable results are exactly 6 and every value from 601 to 699 inclusive.
        return (result in 601..699) || (result == 6)
    }

    override fun getGroup(): String {
        // Groups tasks by the file type label of the source name, falling back to the base group
        // when there is no data.
        return data?.run {
            val fileName: String =
                if (source.scheme == "file") {
                    getFileType(source.path)
                } else {
                    getFileType(
                        FileUtils.getFileNameFromUri(
                            context,
                            source
                        )
                    )
                }
            fileName

        } ?: super.getGroup()
    }

    override fun onInterceptExecTask() {
        LogUtil.d(TAG, "onInterceptExecTask $this")
    }

    override fun onPreExecute(): Boolean {
        // Starts true when data is null or not right; the later checks can only add reasons to
        // cancel.
        var needCancel = !(data?.run { isRightData } ?: false)
        LogUtil.d(TAG, "onPreExecute ret ${!needCancel}")
        data?.run {
            // File Uris read length and name straight from the file system and leave
            // dataModifyTime at -1; File.length() gives 0 for a missing file, which onTaskExecute
            // later rejects as too small.
            if (source.scheme == "file") {
                totalSize = getFileSize(source)
                fileName = getFileName(source)
            } else {
                var retry = false
                // For this one documents authority, the document id is used directly as a file
                // path.
                if (source.scheme == "content" && source.authority == "com.syteza.filemanager.documents") {
                    try {
                        val path = DocumentsContract.getDocumentId(source)
                        LogUtil.w(TAG, "backup share file $path")
                        val file = File(path)
                        totalSize = file.length()
                        fileName = file.name
                        dataModifyTime = file.lastModified()
                        // Rewrites the source to a file Uri so onTaskExecute takes the path-based
                        // push branch and getExtra persists the file Uri.
                        this.source = Uri.fromFile(file)
                        retry = true
                    } catch (e: Exception) {
                        LogUtil.e(TAG, "onPreExecute $e")
                        val map = HashMap<String, String>()
                        FileUtils.getFromUri(
                            context, source,
                            arrayOf(OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME, "last_modified"),
                            map
                        )
                        fileName = FileUtils.getFileNameFromPath(map[OpenableColumns.DISPLAY_NAME])
                        totalSize = map[OpenableColumns.SIZE]?.toLongOrNull() ?: -1
                        dataModifyTime = map["last_modified"]?.toLongOrNull() ?: -1
                        // Set here too so the generic provider query below does not run a second
                        // time.
                        retry = true
                    }
                }
                // Generic provider path: a missing or non-numeric size becomes -1, and an unknown
                // modification time also becomes -1.
                if (!retry) {
                    val map = HashMap<String, String>()
                    FileUtils.getFromUri(
                        context, source,
                        arrayOf(OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME, "date_modified"),
                        map
                    )
                    fileName = FileUtils.getFileNameFromPath(map[OpenableColumns.DISPLAY_NAME])
                    totalSize = map[OpenableColumns.SIZE]?.toLongOrNull() ?: -1
                    dataModifyTime = map["date_modified"]?.toLongOrNull() ?: -1
                }
            }
        }
        LogUtil.d(TAG, "fileName $fileName totalSize $totalSize")
        // True when data is missing or not right, the size is negative, or the name is null or
        // empty; a zero size passes here and is caught in onTaskExecute.
        needCancel = needCancel || totalSize < 0 || fileName.isNullOrEmpty()
        return needCancel
    }

    /**
     * Only reached for file Uris from onPreExecute, so the provider branch serves other schemes.
     */
    private fun getFileSize(uri: Uri): Long {
        return if (uri.scheme == "file") {
            val file = File(uri.path)
            file.length()
        } else {
            FileUtils.getFileSizeFromUri(
                context, uri
            )
        }
    }

    private fun getFileName(uri: Uri): String? {
        return if (uri.scheme == "file") {
            val file = File(uri.path)
            file.name
        } else {
            FileUtils.getFileNameFromUri(
                context, uri
            )
        }
    }

    @Throws(FileNotFoundException::class)
    private fun openInputStream(
        context: Context,
        uri: Uri
    ): InputStream? {
        // Each call opens a new stream; onTaskExecute calls it twice, so hashing and upload read
        // separate streams.
        return context.contentResolver.openInputStream(uri)
    }

    @Throws(Exception::class)
    private fun getRelativePath(parentDir: String, path: String): String {
        // Returns the directory part of path below parentDir. Example: parentDir /sdcard/Docs (12
        // chars) and path /sdcard/Docs/a/b.txt give substring(12, 14), which is /a; a file
        // directly inside parentDir gives an empty string. A path outside parentDir sets the
        // bad-parent result and throws.
        return when {
            parentDir.isEmpty() -> ""
            path.startsWith(parentDir) -> {
                val start = parentDir.length
                val end = path.lastIndexOf("/")
                path.substring(start, end)
            }
            else -> {
                setResult(ResultCode.RESULT_ERROR_BAD_PARENTDIR)
                throw Exception("path $path with bad parentDir $parentDir")
            }
        }
    }

    @Throws(Exception::class)
    override fun onTaskExecute() {
        // Checks the running state before data is touched.
        checkRunningState()

        val result: LcgFarBool
        data!!.apply {
            //补充 destFile info
            val destFile = dest
            // Passes the conflict strategy to the destination before pushing; SKIP is only logged
            // below, and the push still runs.
            destFile.strategy = op

            if (op == ConflictStrategy.SKIP) {
                LogUtil.w(TAG, "skip $source")
            }
            // The upper bound is 21474836480 bytes, which is 20 × 1024³; the task ends with a
            // result code instead of an exception.
            if (totalSize > 21474836480L) {
                setResult(ResultCode.RESULT_FILE_SIZE_OUT_OF_BOUNDS)
                LogUtil.w(TAG, "RESULT_FILE_SIZE_OUT_OF_BOUNDS")
                return
            }

            // Catches zero as well as the -1 unknown size that onPreExecute may leave.
            if (totalSize <= 0) {
                setResult(ResultCode.RESULT_FILE_TO_SMALL)
                LogUtil.w(TAG, "RESULT_FILE_TO_SMALL")
                return
            }
            // Reports zero progress before the push begins.
            notifyProcess(0)

            LogUtil.d(TAG, "backup on Thread ${Thread.currentThread()}")
            if (source.scheme == "file") {
                // File branch pushes by path and sends only the sub-directory.
                result = destFile.syncPush(source.path!!, HashMap<String, String>().apply {
                    //子路径
                    put("subDirectoryPath", getRelativePath(parentDir, source.path!!))
                }) {
                    // Rechecks running state on every progress callback, then replaces sizes and
                    // the extra bundle with the values the push reports.
                    checkRunningState()
                    totalSize = it.totalSize
                    currentSize = it.currentSize
                    it.extra?.apply {
                        bundle.clear()
                        bundle.putAll(this)
                    }
                    notifyProcess(it.progress)
                }
            } else {
                // Computed before any stream is opened, so a bad parent directory throws without
                // opening the source.
                val subDirectoryPath = getRelativePath(parentDir, source.path!!)
                result = destFile.syncPush(
                    fileName!!,
                    openInputStream(context, source),
                    HashMap<String, String>().apply {
                        //子路径
                        put("subDirectoryPath", subDirectoryPath)
                        put(
                            "fileChecksum",
                            IOUtils.calcFileSha256(openInputStream(context, source))
                        )
                        put(
                            "lastUpdateTime",
                            (if (dataModifyTime <= 0) System.currentTimeMillis() else dataModifyTime).toString()
                        )
                    }) {
                    checkRunningState()
                    totalSize = it.totalSize
                    currentSize = it.currentSize
                    it.extra?.apply {
                        bundle.clear()
                        bundle.putAll(this)
                    }
                    notifyProcess(it.progress)
                }
            }
            if (!result.isSuccess) {
                // The error code becomes the exception message so parseResultFromException can map
                // it back to a result.
                throw Exception(result.errCode)
            }
        }
    }

    override fun parseResultFromException(e: Exception?): Int {
        // Unmapped or null messages fall back to the base parsing.
        return ResultCode.errorMap[e?.message] ?: super.parseResultFromException(e)

    }

    override fun getParams(): Bundle {
        val bundle = super.getParams()

        bundle.putLong("key_total_size", totalSize)
        bundle.putLong("key_current_size", currentSize)
        bundle.putString("key_file_name", fileName)
        bundle.putString("key_dest_file_id", destUUID)
        // Merged last, so callback extras override the four keys above when names collide.
        bundle.putAll(this.bundle)
        return bundle
    }

    override fun getSize(): Long {
        return totalSize
    }

    override fun needPersisted(): Boolean {
        return true
    }

    companion object {
        const val SPLITER = "@*@"
        const val TAG = "FileBackupTask"

        /**
         * Rebuilds a task from its persisted record; any exception, such as a malformed extra, an
         * unknown strategy or an unknown task type, yields null.
         */
        fun create(context: Context, task: PersistentTask): FileBackupTask? {
            return try {
                val extra = task.extra
                FileBackupTask(context, extra).apply {
                    //重新赋值当前的状态
                    changeStatus(0, task.currentStatus)
                    setPuuid(task.parentUUID)
                    // Data that is not right leaves uuid null; the record's UUID stands in for it.
                    uuid = uuid ?: task.uuid
                    setEvent(TrackEvent(task.trackEvent))
                    taskId = task.taskId
                    group = task.group
                    // Replaces the BACK type set in init with the persisted type.
                    setTaskType(TaskHolder.TaskType.valueOf(task.taskType))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.e(TAG, "create $e")
                null
            }

        }
    }

}
