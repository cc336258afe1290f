/*
 * Prepares a file backup by checking that the selected URIs fit in the space LcgFS.diskInstance
 * reports, expanding them into per-file SyncData units, and asking a server endpoint which of
 * those files conflict. onTaskExecute runs the space check first, then fills unFoldPaths, then
 * calls checkDuplicate, which flags conflicting units in that same set. getSyncData exposes the
 * set once onTaskExecute has run. Failures go through setResult, and several of them also show a
 * toast when the context is an Activity that is not finishing. The companion startSync checks the
 * network mode and passes prepared units to TaskCenterManager.
 */
package com.lenovo.leos.cloud.lcp.task.filetasks

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.widget.Toast

import com.lenovo.leos.cloud.lcp.R
import com.lenovo.leos.cloud.lcp.ResultCode
import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter
import com.lenovo.leos.cloud.lcp.task.BaseTask
import com.lenovo.leos.cloud.lcp.task.PreTask
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent
import com.syteza.filemanager.sync.LcgFS
import com.syteza.filemanager.sync.LcgFile
import com.syteza.filemanager.sync.utils.FileUtils
import com.syteza.net.OkHttpFacade

import java.io.File
import java.io.IOException

import org.json.JSONArray
import org.json.JSONObject

class FilesBackupPreTask(private val context: Context, private val paths: Collection<Uri>?, private val destFile: LcgFile, private val checkSpace: Boolean)
    : BaseTask(), PreTask {


    /**
     * Marks the task as a FILE holder and a BACK task as soon as it is constructed.
     */
    init {
        this.type(MessageCenter.HolderType.FILE)
        this.setTaskType(TaskHolder.TaskType.BACK)
    }

    /**
     * Keeps units in insertion order and drops any unit that equals one already added. The
     * validCount counter rises only when add returns true.
     */
    private val unFoldPaths: LinkedHashSet<SyncData<Uri, LcgFile>> = LinkedHashSet()

    /**
     * Stays -1 until setNetworkEnv stores 0 or 1.
     */
    private var networkEnv: Int = -1

    companion object {
        const val TAG = "FilesBackupPreTask"

        /**
         * Rejects any networkEnv other than 0 or 1 with a RuntimeException before a task is built.
         * The value must match the rule in setNetworkEnv.
         */
        fun startSync(context: Context, syncData: Collection<SyncData<Uri, LcgFile>>, networkEnv: Int, trackEvent: TrackEvent) {
            if (networkEnv != 1 && networkEnv != 0) {
                throw RuntimeException("networkType error")
            }
            val task = TaskParams.Files(context, trackEvent)
            task.setTaskType(TaskHolder.TaskType.BACK)
            task.setNetworkEnv(networkEnv)
            TaskCenterManager.startSync(task, syncData)
        }
    }

    override fun setNetworkEnv(networkEnv: Int) {
        if (networkEnv != 0 && networkEnv != 1) {
            throw RuntimeException()
        }
        this.networkEnv = networkEnv
    }

    /**
     * None of these three hooks asks the base task for persistence, permanent waiting or a network
     * check.
     */
    override fun needPersisted(): Boolean {
        return false
    }

    override fun alwaysWaiting(): Boolean {
        return false
    }

    override fun checkNet(): Boolean {
        return false
    }

    override fun onWait() {
        LogUtil.d(TAG, "onWait")
        // The task does not pause here. It logs the event and calls forceContinue.
        forceContinue()
    }

    override fun onNotify() {
        LogUtil.d(TAG, "onNotify")
    }

    override fun onMobileConnected() {
        LogUtil.d(TAG, "onMobileConnected")
    }

    override fun onDisconnected() {
        LogUtil.d(TAG, "onDisconnected")
    }

    override fun trackEventStart(event: TrackEvent?) {
        LogUtil.d(TAG, "trackEventStart $event")
    }

    override fun trackEventEnd(event: TrackEvent?) {
        LogUtil.d(TAG, "trackEventStart $event")
    }

    /**
     * Uses the current time in milliseconds, so two tasks created in the same millisecond get the
     * same id.
     */
    override fun getUUID(): String {
        return System.currentTimeMillis().toString()
    }

    /**
     * Returns true only when paths is null or empty, which means there is nothing to back up.
     */
    override fun onPreExecute(): Boolean {
        return paths.isNullOrEmpty().also {
            LogUtil.d(TAG, "onPreExecute $it")
        }
    }

    override fun onInterceptExecTask() {
        setResult(ResultCode.RESULT_ERROR_NO_PATH)
    }

    override fun codeParse(code: Int): String {
        // Code 12000 gets a fixed message. parseResultFromException produces this code for a
        // NullPointerException.
        if (code == 12000) {
            return "没有上传文件"
        }
        return super.codeParse(code)
    }

    /**
     * Returns the live set rather than a snapshot, so it reflects whatever onTaskExecute and
     * checkDuplicate left in it.
     */
    fun getSyncData(): Collection<SyncData<Uri, LcgFile>> {
        return unFoldPaths
    }

    override fun onTaskExecute() {
        // The space check runs only when the caller asked for it and a disk instance exists. The
        // instance is refreshed so that available() is current.
        if (checkSpace && LcgFS.diskInstance != null) {
            LcgFS.diskInstance.refresh()
            val need = paths!!.sumOf {
                var size = 0L
                if (it.scheme.equals("file")) {
                    // For file URIs, the size is the sum of the lengths of all regular files under
                    // the path.
                    size += File(it.path).walkBottomUp().filter {
                        it.isFile
                    }.map {
                        it.length()
                    }.sum()
                } else if (it.scheme.equals("content") &&
                        "com.syteza.filemanager.documents".equals(it.authority)) {
                    size += try {
                        // For this documents authority, the document id is used directly as a
                        // filesystem path. If that fails, the size comes from FileUtils instead.
                        val dad = DocumentsContract.getDocumentId(it)
                        File(dad).length()
                    } catch (e: Exception) {
                        LogUtil.e(TAG, "onPreExecute $e")
                        FileUtils.getFileSizeFromUri(context, it)
                    }
                } else {
                    size += FileUtils.getFileSizeFromUri(context, it)
                }
                size
            }
            LogUtil.d(TAG, "need=$need, ${LcgFS.diskInstance.detail()}, available=${LcgFS.diskInstance.available()}")
            // When the total is too large, needSize records the shortfall request and the task
            // stops before any unit is built.
            if (need > LcgFS.diskInstance.available()) {
                LcgFS.diskInstance.needSize = need
                setResult(ResultCode.RESULT_ERROR_NO_SPACE)
                return
            }
        }

        // The set is cleared so that a repeated run does not mix in units from an earlier call.
        unFoldPaths.clear()

        var count = 0
        var validCount = 0
        notifyProcess(0)
        for (path in paths!!) {
            if (path.scheme.equals("file")) {
                val parentP = File(path.path).parent
                // Walks each file URI bottom-up. Every non-directory entry becomes a unit whose
                // parentDir is the parent of the selected path, so the folder name is kept in the
                // relative path.
                for (f in File(path.path).walkBottomUp()) {
                    if (!f.isDirectory) {
                        // The limit is 20 × 1024³ = 21,474,836,480 bytes. Larger files are skipped
                        // with a toast, and so are empty files.
                        if (f.length() > 1024L * 1024L * 1024L * 20L) {
                            val activity = context as? Activity
                            if (activity != null && !activity.isFinishing()) {
                                activity.runOnUiThread { Toast.makeText(activity, R.string.file_too_long, Toast.LENGTH_SHORT).show() }
                            }
                            continue
                        }
                        if (f.length() <= 0L) {
                            val activity = context as? Activity
                            if (activity != null && !activity.isFinishing()) {
                                activity.runOnUiThread { Toast.makeText(activity, R.string.file_too_small, Toast.LENGTH_SHORT).show() }
                            }
                            continue
                        }
                        count++
                        val unit = SyncData<Uri, LcgFile>()
                        // Every unit gets its own getTempFile result built from the destination's
                        // name.
                        unit.dest = destFile!!.getTempFile(destFile!!.getName())

                        unit.source = Uri.fromFile(f)
                        unit.parentDir = parentP
                        if (unFoldPaths.add(unit)) {
                            validCount++
                            if (validCount > 20000) {
                                setResult(ResultCode.RESULT_FILE_TO_MANY)
                                val activity = context as? Activity
                                if (activity != null && !activity.isFinishing()) {
                                    activity.runOnUiThread { Toast.makeText(activity, R.string.file_too_many, Toast.LENGTH_SHORT).show() }
                                }
                                return
                            }
                        }
                    }
                }
            } else {
                // Non-file URIs become a single unit with no size or count check and an empty
                // parentDir. The count variable only counts file-scheme entries.
                val unit = SyncData<Uri, LcgFile>()
                unit.dest = destFile!!.getTempFile(destFile!!.getName())
                unit.source = path
                unit.parentDir = ""
                if (unFoldPaths.add(unit)) {
                    validCount++
                }
            }
        }
        LogUtil.d(TAG, "find $count but only backup $validCount")
        // Code 12023 is set when nothing was collected.
        if (validCount <= 0) {
            val activity = context as? Activity
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread { Toast.makeText(activity, R.string.file_no_file_to_backup, Toast.LENGTH_SHORT).show() }
            }
            setResult(12023)
            return
        }
        // Progress jumps from 0 to 80 once expansion is done. The rest comes from the duplicate
        // check.
        notifyProcess(80)
        checkDuplicate(unFoldPaths)
    }

    /**
     * Builds the request {"files": [...], "baseDirectoryId": ...}, posting one entry per unit with
     * its file name, source URI and relative subdirectory. A unit is flagged as a conflict when
     * the server's data array contains its source URI.
     */
    private fun checkDuplicate(paths: MutableCollection<SyncData<Uri, LcgFile>>) {
        if (paths.isEmpty()) {
            setResult(ResultCode.RESULT_ERROR_NO_PATH)
            throw Exception("no files in paths")
        }
        val requestBody = JSONObject()
        val files = JSONArray()
        requestBody.put("files", files)
        paths.forEach {
            val fileId = (it.dest as LcgFile).fileId
            if (fileId != null && fileId != (it.dest as LcgFile).fileId) {
                setResult(ResultCode.RESULT_ERROR_MULTIPLE_DEST)
                throw Exception("no files to multiple dest")
            }
            if (fileId != null) {
                // Every unit with a fileId writes the same key, so the last unit's fileId is the
                // one sent.
                requestBody.put("baseDirectoryId", fileId)
            }
            val json = JSONObject()
            json.put("fileName", FileUtils.getFileNameFromUri(context, it.source as Uri).let {
                FileUtils.getFileNameFromPath(it)
            })
            json.put("clientAbsolutePath", it.source)
            json.put("subDirectoryPath", getRelativePath(it.parentDir!!, it.source as Uri))
            files.put(json)
        }
        val response = OkHttpFacade.post(
                "https://cloudapi.example/clouddiskapi/v1/backupCheck"
        ).upJson(requestBody).executeWithStrResponse()

        LogUtil.d(TAG, "checkDuplicate response $response")
        val dataJSON = JSONObject(response)
        if (dataJSON.optBoolean("result", false)) {
            val responseData = dataJSON.getJSONArray("data")
            if (responseData.length() > 0) {
                var idx = 0
                do {
                    // Each returned string is parsed back into a Uri and matched against the unit
                    // sources. Strings that match no unit are ignored.
                    val conflictUri = responseData.getString(idx)
                    val fs = paths.find {
                        it.source == Uri.parse(conflictUri)
                    }
                    fs?.isConflict = true
                    idx++
                } while (idx < responseData.length())
            }
        } else {
            // A missing or false "result" field sets a business error, and no unit is flagged.
            setResult(ResultCode.RESULT_ERROR_BIZ)
        }
    }

    /**
     * Returns the part of the file path between parentDir and the last slash. For example,
     * parentDir "/sdcard" and path "/sdcard/Docs/a/b.txt" give substring(7, 14) = "/Docs/a", and a
     * file directly inside parentDir gives "".
     */
    private fun getRelativePath(parentDir: String, path: Uri): String {
        if (path.scheme.equals("file") && path.path != null) {
            if (path.path!!.startsWith(parentDir)) {
                val fullPath = path.path!!
                val lisPart = fullPath.lastIndexOf("/")
                return fullPath.substring(parentDir.length, lisPart)
            }
        }

        if (path.scheme.equals("content")) {
            return ""
        }

        // A file URI outside parentDir, or any other scheme, sets a bad-parent result and throws.
        setResult(ResultCode.RESULT_ERROR_BAD_PARENTDIR)
        throw Exception("path $path with bad parentDir $parentDir")
    }

    override fun parseResultFromException(e: Exception): Int {
        // Maps a NullPointerException to 12000 and an IOException to 699. Every other exception is
        // left to the base class.
        if (e is NullPointerException) {
            return 12000
        } else if (e is IOException) {
            return 699
        }
        return super.parseResultFromException(e)
    }


    override fun setAutoTask(isAuto: Boolean) {}

    override fun getExtra(): String {
        return ""
    }

    override fun resolveTrackType(event: TrackEvent?) {
    }
}
