/*
 * Restores one cloud file (an LcgFile) to a local destination path, reporting progress and
 * performance trace events. A task is built from a SyncData directly, or rebuilt by create from a
 * persisted record whose extra string holds the four fields that getExtra writes, joined by
 * SPLITER. onPreExecute returns true when the data is missing or invalid. onTaskExecute checks
 * free space, sets the conflict strategy and runs syncPull, whose progress callbacks update
 * totalSize, currentSize and the bundle that getParams merges into its result. Failures are thrown
 * as exceptions whose messages parseResultFromException maps to result codes, and codes 6 and
 * 601..699 make the task retry.
 */
package com.lenovo.leos.cloud.lcp.task.filetasks

import android.os.Bundle
import com.lenovo.leos.cloud.lcp.ResultCode
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.dao.PersistentTask
import com.lenovo.leos.cloud.lcp.task.BaseTask
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.syteza.filemanager.sync.LcgFile
import com.syteza.filemanager.sync.impl.LcgFileImpl
import com.syteza.filemanager.sync.utils.ConflictStrategy
import com.syteza.filemanager.sync.utils.FileUtils
import java.io.File

class FileRestoreTask : BaseTask {

    companion object {
        const val TAG = "FileRestoreTask"
        /**
         * Separates the four fields of getExtra; a field that itself contains this text splits
         * into extra parts and fails the size check in the private constructor.
         */
        const val SPLITER = "@*@"
        /**
         * Rebuilds a task from a persisted record; any exception, such as a malformed extra or an
         * unknown taskType name passed to valueOf, is logged and yields null instead of a task.
         */
        fun create(pt: PersistentTask): FileRestoreTask? {
            return try {
                val task = FileRestoreTask(pt.extra)
                task.changeStatus(0, pt.currentStatus)
                task.setPuuid(pt.parentUUID)
                // Keeps the fileId set from valid parsed data, otherwise takes the record's uuid
                // so that getUUID does not throw.
                task.uuid = task.uuid ?: pt.uuid
                task.setEvent(TrackEvent(pt.trackEvent))
                task.setTaskId(pt.taskId)
                task.setGroup(pt.group)
                task.setTaskType(TaskHolder.TaskType.valueOf(pt.taskType))
                task
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.e(TAG, "create $e")
                null
            }
        }
    }

    /**
     * Stays null until valid data is supplied; onTaskExecute dereferences it with !!, relying on
     * onPreExecute having rejected a null value.
     */
    private var data: SyncData<LcgFile, String>? = null
    /**
     * Holds the extras of the latest progress event that carried any; getParams merges it into its
     * result.
     */
    private lateinit var bundle:Bundle
    private var uuid: String? = null
    /**
     * Starts as the source size and is replaced by each progress event's total; getSize and the
     * trace events report it.
     */
    private var totalSize = 0L
    private var currentSize = 0L

    constructor() {
        setTaskType(TaskHolder.TaskType.RESTORE)
        bundle = Bundle()
    }

    /**
     * Unlike the string constructor, this stores data without checking isRightData, and with null
     * data leaves uuid null.
     */
    constructor(
        data: SyncData<LcgFile, String>?
    ) : this() {
        this.data = data
        if (data != null) {
            this.uuid = data.source.fileId
            totalSize = data.source.size
        }
    }

    /**
     * Parses extra as source JSON, dest, parentDir and op, in that order; arr[3] must be the exact
     * name of a ConflictStrategy constant, so the "null" that getExtra writes for a missing op
     * makes valueOf throw.
     */
    private constructor(extra: String) : this() {
        val arr = extra.split(SPLITER)
        if (arr.size != 4) {
            throw Exception("FileBackupTask extra $extra error")
        }
        val data = SyncData<LcgFile, String>()
        data.source = LcgFileImpl.parseFromJson(arr[0])
        data.dest = arr[1]
        data.parentDir = arr[2]
        data.op = ConflictStrategy.valueOf(
            arr[3]
        )
        // If the parsed data is not isRightData, data and uuid stay null, so onPreExecute reports
        // it; create then takes uuid from the record.
        if (data.isRightData) {
            this.uuid = data.source.fileId
            this.data = data
            totalSize = data.source.size
        }
    }

    /**
     * Uses the destination's file extension as the group, falling back to the base group when
     * there is no data or dest.
     */
    override fun getGroup(): String {
        val data = data
        return if (data == null || data.dest == null) {
            super.getGroup()
        } else FileUtils.getFileExtension(data.dest)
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

    /**
     * Picks the trace call by getFileType of the destination; any type not matched falls through
     * to the doc event, and parentUUID + taskId is the same id that trackEventEnd sends.
     */
    override fun trackEventStart(trackEvent: TrackEvent?) {
        data?.let {
            when (getFileType(it.dest)) {
                "Video" -> {
                    V5TraceEx.videoPerformanceEvent(
                        null,
                        trackEvent?.paramSourcePN, "Start_recover",
                        parentUUID + taskId,
                        null, null, null, null, null, "$totalSize"
                    )
                }
                "Zip" -> {
                    V5TraceEx.zipPerformanceEvent(
                        null,
                        trackEvent?.paramSourcePN, "Start_recover",
                        parentUUID + taskId,
                        null, null, null, null, null, "$totalSize"
                    )
                }
                "Audio" -> {
                    V5TraceEx.audioPerformanceEvent(
                        null,
                        trackEvent?.paramSourcePN, "Start_recover",
                        parentUUID + taskId,
                        null, null, null, null, null, "$totalSize"
                    )
                }
                "APK" -> {
                    V5TraceEx.apkPerformanceEvent(
                        null,
                        trackEvent?.paramSourcePN, "Start_recover",
                        parentUUID + taskId,
                        null, null, null, null, null, "$totalSize"
                    )
                }
                "Picture" -> {
                    V5TraceEx.picPerformanceEvent(
                        null,
                        trackEvent?.paramSourcePN, "Start_recover",
                        parentUUID + taskId,
                        null, null, null, null, null, "$totalSize"
                    )
                }
                else -> {
                    V5TraceEx.docPerformanceEvent(
                        null,
                        trackEvent?.paramSourcePN, "Start_recover",
                        parentUUID + taskId,
                        null, null, null, null, null, "$totalSize"
                    )
                }
            }
        }
    }

    /**
     * Reports success as "1" with an empty error when result is 0; otherwise sends "0" and the
     * code as text, e.g. result 605 gives "0" and "605", along with cost.
     */
    override fun trackEventEnd(trackEvent: TrackEvent?) {
        data?.let {
            when (getFileType(it.dest)) {
                "Video" -> {
                    V5TraceEx.videoPerformanceEvent(
                        null,
                        trackEvent?.paramSourcePN, "End_recover",
                        parentUUID + taskId, null,
                        null,
                        if (result == 0) "1" else "0",
                        if (result != 0) result.toString() else "",
                        cost.toString(), "$totalSize"
                    )
                }
                "Zip" -> {
                    V5TraceEx.zipPerformanceEvent(
                        null,
                        trackEvent?.paramSourcePN, "End_recover",
                        parentUUID + taskId, null,
                        null,
                        if (result == 0) "1" else "0",
                        if (result != 0) result.toString() else "",
                        cost.toString(), "$totalSize"
                    )
                }
                "Audio" -> {
                    V5TraceEx.audioPerformanceEvent(
                        null,
                        trackEvent?.paramSourcePN, "End_recover",
                        parentUUID + taskId, null,
                        null,
                        if (result == 0) "1" else "0",
                        if (result != 0) result.toString() else "",
                        cost.toString(), "$totalSize"
                    )
                }
                "APK" -> {
                    V5TraceEx.apkPerformanceEvent(
                        null,
                        trackEvent?.paramSourcePN, "End_recover",
                        parentUUID + taskId, null,
                        null,
                        if (result == 0) "1" else "0",
                        if (result != 0) result.toString() else "",
                        cost.toString(), "$totalSize"
                    )
                }
                "Picture" -> {
                    V5TraceEx.picPerformanceEvent(
                        null,
                        trackEvent?.paramSourcePN, "End_recover",
                        parentUUID + taskId, null,
                        null,
                        if (result == 0) "1" else "0",
                        if (result != 0) result.toString() else "",
                        cost.toString(), "$totalSize"
                    )
                }
                else -> {
                    V5TraceEx.docPerformanceEvent(
                        null,
                        trackEvent?.paramSourcePN, "End_recover",
                        parentUUID + taskId, null,
                        null,
                        if (result == 0) "1" else "0",
                        if (result != 0) result.toString() else "",
                        cost.toString(), "$totalSize"
                    )
                }
            }
        }
    }

    override fun resolveTrackType(trackEvent: TrackEvent?) {
        LogUtil.d("FileBackupTask", "resolveTrackType $trackEvent")
    }

    /**
     * Missing parts become empty strings, except op, which prints as "null"; the private
     * constructor parses this string back.
     */
    override fun getExtra(): String {
        return "${data?.source?.exJson ?: ""}$SPLITER${data?.dest ?: ""}$SPLITER${data?.parentDir
            ?: ""}$SPLITER${data?.op}"
    }

    /**
     * Throws when uuid was never set, for example after the public constructor received null data.
     */
    override fun getUUID(): String {
        return uuid!!
    }

    override fun isNeedPolicy(): Boolean {
        return !isCanceled && !isPause
    }

    override fun checkNet(): Boolean {
        return !isCanceled && !isPause
    }

    /**
     * Keeps waiting only while the task is neither canceled nor paused and the last result is
     * retryable.
     */
    override fun alwaysWaiting(): Boolean {
        return !isCanceled && !isPause && isNeedRetry()
    }

    /**
     * For example, 650 and 6 retry, while 600 and 700 do not.
     */
    override fun isNeedRetry(): Boolean {
        return result in 601..699 || result == 6
    }

    override fun onInterceptExecTask() {
        LogUtil.d(TAG, "onInterceptExecTask $this")
    }

    /**
     * Returns true when the data is missing or fails isRightData, and false when the task is ready
     * to run.
     */
    override fun onPreExecute(): Boolean {
        val ret = data != null && data!!.isRightData
        LogUtil.d(TAG, "onPreExecute ret $ret")
        return !ret
    }

    /**
     * Any failure from FileUtils.checkSpace is rethrown with the message USERSPACE_NOT_ENOUGH, so
     * parseResultFromException can look it up in ResultCode.errorMap.
     */
    private fun checkSpace(filePath: String, needSize: Long) {
        val file = File(filePath)
        LogUtil.d(TAG, "checkSpace ${file.name} needSize $needSize")
        try {
            FileUtils.checkSpace(file, needSize)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.e(TAG, "checkSpace $e")
            throw Exception("USERSPACE_NOT_ENOUGH")
        }
    }

    override fun onTaskExecute() {
        // Called before any work and again in every progress callback, so the state is rechecked
        // throughout the pull.
        checkRunningState()
        checkSpace(data!!.dest, data!!.source.size)
        // The strategy must be set on the source before syncPull, so that a file already at dest
        // is handled according to op.
        data!!.source.setStrategy(data!!.op)
        val ret =
            data!!.source.syncPull(data!!.dest, null) { progressEvent ->
                checkRunningState()
                totalSize = progressEvent.totalSize
                currentSize = progressEvent.currentSize
                var ext = progressEvent.extra
                // Events without extras leave the previous bundle contents in place.
                if(ext != null){
                    bundle.clear()
                    bundle.putAll(ext)
                }
                LogUtil.d(TAG, "syncPull ${progressEvent.progress}")
                notifyProcess(progressEvent.progress)
            }
        // The error code becomes the exception message, which parseResultFromException maps to a
        // result.
        if (!ret.isSuccess) {
            throw Exception(ret.errCode)
        }
    }

    /**
     * Looks up the exception message in errorMap; a null message or one with no entry falls back
     * to the base class result.
     */
    override fun parseResultFromException(e: Exception?): Int {
        val code = ResultCode.errorMap[e?.message]
        return code?.toInt() ?: return super.parseResultFromException(e)
    }

    /**
     * Adds the sizes and source file id to the base params, then the latest progress extras;
     * because putAll runs last, an extra with the same key replaces these values.
     */
    override fun getParams(): Bundle {
        val bundle = super.getParams()!!
        bundle.putLong("key_total_size", totalSize)
        bundle.putLong("key_current_size", currentSize)
        bundle.putString("key_source_file_id", uuid)
        this.bundle.let {
            bundle.putAll(it)
        }
        return bundle
    }

    override fun getSize(): Long {
        return totalSize
    }

    /**
     * Always persisted, so that create can rebuild the task from its record and extra string.
     */
    override fun needPersisted(): Boolean {
        return true
    }
}
