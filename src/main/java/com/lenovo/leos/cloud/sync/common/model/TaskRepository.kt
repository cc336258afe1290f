/*
 * Loads task records for the task-center screens on Dispatchers.Default, so every public method
 * must be called from a coroutine. loadTasksInfo may first restore saved task state, then reads
 * persisted task centers and takes the first entry of each key, adding failure counts where
 * needed. loadRunningTasks combines failed tasks read from persistence with live tasks from
 * TaskCenterManager. It converts each record into PhotoTasks, AppTasks or FileTasks by holder type
 * and keeps failed records in a separate list from running ones. loadingFailedTasks only does the
 * persisted-failure conversion.
 */
package com.lenovo.leos.cloud.sync.common.model

import android.app.Application
import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.TaskGroup
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.TaskUtils
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.dao.TaskPersistentManager
import com.lenovo.leos.cloud.lcp.dao.vo.TaskCenterInfoV6
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoTaskInfo
import com.lenovo.leos.cloud.lcp.task.apptask.AppTaskUtils
import com.lenovo.leos.cloud.lcp.task.filetasks.FileTaskUtils
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.sync.common.AppTasks
import com.lenovo.leos.cloud.sync.common.FileTasks
import com.lenovo.leos.cloud.sync.common.PhotoTasks
import com.lenovo.leos.cloud.sync.common.Tasks
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskInfoManager
import com.lenovo.leos.cloud.sync.common.model.TaskViewModel.ManagerTaskResult
import com.lenovo.leos.cloud.sync.common.model.TaskViewModel.TaskResult
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil
import com.lenovo.leos.cloud.sync.common.util.StringUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

private const val TAG = "TaskRepository"
/**
 * Key under which a live task's params hold its progress as an Int; when params is null the
 * progress falls back to 0.
 */
private const val KEY_TASK_PROGRESS = "key_task_progress"

/**
 * The application context is used only to work out file sizes for live FILE tasks.
 */
class TaskRepository(private val appContext: Application) {

    /**
     * Returns a TaskResult that pairs one persisted task-center entry per key with the task list
     * held by a TaskInfoManager.
     */
    suspend fun loadTasksInfo(): TaskResult = withContext(Dispatchers.Default) {
        LogUtil.d("TaskCenterActivity", "current Thread ${Thread.currentThread()}")
        var now = System.currentTimeMillis()
        val taskManager = TaskInfoManager(ApplicationUtil.getAppContext())
        // restoreLastTaskState is called only while TaskHoldersManager reports that it is not in
        // the restore state, so it runs before taskList is read.
        if (!TaskHoldersManager.isRestoreState()) {
            taskManager.restoreLastTaskState()
        }
        LogUtil.d("TaskCenterActivity", "restoreLastTaskState ${System.currentTimeMillis() - now}")
        now = System.currentTimeMillis()
        val taskList = taskManager.taskList
        LogUtil.d("TaskCenterActivity", "manager.taskList ${System.currentTimeMillis() - now}")

        now = System.currentTimeMillis()
        // The result maps keys to lists of TaskCenterInfoV6, and each non-empty list adds exactly
        // one entry to listOfTasks.
        val taskCenmap = TaskPersistentManager.getInstance().getTaskCenters(1)
        LogUtil.d("TaskCenterActivity", "getTaskCenters ${System.currentTimeMillis() - now}")
        val listOfTasks = ArrayList<TaskCenterInfoV6>()
        for (key in taskCenmap.keys) {
            // Null and empty lists are skipped, because the elvis applies before the comparison:
            // `(size ?: 0) > 0`.
            if (taskCenmap[key] != null && taskCenmap[key]?.size ?: 0 > 0) {
                // Only the first entry of each list is used; the other entries for that key are
                // ignored.
                taskCenmap[key]?.get(0)?.let {
                    it.group = TaskGroup.createFromJson(it.groupInfo)
                    // For statuses 3 and 4 the failure count is queried from persistence and
                    // stored on the entry. It is also applied to the group's counter for this task
                    // type; if the group has no counter under that type name, the safe call skips
                    // the update.
                    if (it.status == 3 || it.status == 4) {
                        val failedCount = TaskPersistentManager.getInstance()
                            .queryFailTaskCount(TaskUtils.getHolderType(it.type), it.uuid)
                        it.failedCount = failedCount
                        it.group.count[TaskUtils.getTaskType(it.type).name]
                            ?.changeFailed(failedCount)
                    }
                    listOfTasks.add(it)
                }
            }
        }

        TaskResult(listOfTasks, taskList)
    }


    /**
     * Returns live tasks and failed tasks together. The result is null when
     * TaskCenterManager.getTasks returns null or the coroutine is no longer active after that
     * call.
     */
    suspend fun loadRunningTasks(
        holdType: Int,
        taskType: Int,
        puid: String?,
        taskParams: TaskParams
    ): ManagerTaskResult? = withContext(Dispatchers.Default) {
        val now = System.currentTimeMillis()
        val failedTasks =
            TaskPersistentManager.getInstance().getFailedTasks(holdType, taskType, puid)
        LogUtil.d(TAG, "getFailedTasks ${System.currentTimeMillis() - now}")
        val failedData = ArrayList<Tasks>()
        // A null result from getFailedTasks leaves failedData empty rather than failing.
        failedTasks?.forEach {
            // Persisted rows store the holder type as an Int, so it is matched against Index().
            // These rows get isAuto false, progress 0 and no size string. Rows with any other
            // holder type become null and are dropped.
            val task = when (it.holderType) {

                MessageCenter.HolderType.PHOTO.Index() -> PhotoTasks(
                    it.puid,
                    it.uuid,
                    it.trackEvent,
                    false,
                    it.group,
                    it.holderType,
                    0,
                    it.taskId,
                    it.status,
                    it.type,
                    it.result,
                    null,
                    PhotoTaskInfo.getPhotoTaskInfo(it.extra)

                )
                MessageCenter.HolderType.APP.Index() -> AppTasks(
                    it.puid,
                    it.uuid,
                    it.trackEvent,
                    false,
                    it.group,
                    it.holderType,
                    0,
                    it.taskId,
                    it.status,
                    it.type,
                    it.result,
                    null,
                    AppTaskUtils.deserializeAppInfo(it.extra)
                )
                MessageCenter.HolderType.FILE.Index() -> FileTasks(
                    it.puid,
                    it.uuid,
                    it.trackEvent,
                    false,
                    it.group,
                    it.holderType,
                    0,
                    it.taskId,
                    it.status,
                    it.type,
                    it.result,
                    null,
                    it.extra
                )
                else -> null
            }
            // Only status 4 with a non-zero result, or status 6, goes into failedData. When an
            // equal Tasks is already in the list, it is replaced at the same index to keep the
            // order: with [A, B] and a new B' equal to B, B is removed and B' is inserted at index
            // 1, which gives [A, B'].
            task?.let { t ->
                if (t.status == 4 && t.result != 0 || t.status == 6) {
                    if (failedData.contains(t)) {
                        val oldIndex = failedData.indexOf(t)
                        failedData.remove(t)
                        failedData.add(oldIndex, t)
                    } else {
                        failedData.add(t)
                    }
                }
            }
        }
        val now1 = System.currentTimeMillis()
        val tasks = TaskCenterManager.getTasks(taskParams)
        LogUtil.d("TaskManagerFragment", "getTasks ${System.currentTimeMillis() - now1}")
        // A cancelled scope returns null before any conversion work, so callers must handle a null
        // result as well as a null task list.
        if (!isActive) {
            return@withContext null
        }
        // isRunning can be true only for App params whose task center has status 1. Every other
        // kind of params leaves task statuses as they are.
        val isRunning =
            taskParams is TaskParams.App && TaskCenterManager.getCenterInstance(taskParams)?.status == 1
        LogUtil.d(TAG, "isRunning $isRunning")
        val now2 = System.currentTimeMillis()
        if (tasks != null) {
            val runData =
                tasks.mapNotNull {
                    // Once the scope is no longer active the remaining tasks are skipped
                    if (!isActive) {
                        return@mapNotNull null
                    }
                    LogUtil.d(TAG, "puid ${it.puid} taskId ${it.taskId} status ${it.status}")
                    // While the app center is running, a live task at status 3 is rewritten in
                    // place to status 2, which the log calls the pause-to-running change. This
                    // mutates the object returned by getTasks.
                    if (isRunning && it.status == 3) {
                        it.status = 2
                        LogUtil.d(TAG, "PAUSE_STATUS auto change to RUNNING_STATUS")
                    }
                    val task = when (it.holderType) {
                        MessageCenter.HolderType.PHOTO -> {
                            val photoTask = PhotoTaskInfo.getPhotoTaskInfo(it.extra)
                            // A missing photo info or image info counts as size 0. The size string
                            // always shows zero transferred over the total, e.g. formatFileSize(0)
                            // + "/" + formatFileSize(2048) for a 2048-byte image.
                            val size = photoTask?.imageInfo?.size ?: 0L
                            val sizeStr =
                                StringUtils.formatFileSize(0) + "/" + StringUtils.formatFileSize(
                                    size.toLong()
                                )
                            // Unlike persisted rows, live tasks take their type from
                            // taskType.ordinal and their holder type from holderType.Index(), and
                            // they keep their own isAuto flag.
                            PhotoTasks(
                                it.puid,
                                it.uuid,
                                it.trackEvent,
                                it.isAuto,
                                it.group,
                                it.holderType.Index(),
                                it.params?.getInt(KEY_TASK_PROGRESS) ?: 0,
                                it.taskId,
                                it.status,
                                it.taskType.ordinal,
                                it.result,
                                sizeStr,
                                photoTask,
                            )
                        }
                        MessageCenter.HolderType.APP -> {
                            val appInfo = AppTaskUtils.deserializeAppInfo(it.extra)
                            // A null app info gives a total size of 0.
                            val size = appInfo?.size ?: 0L
                            val sizeStr =
                                StringUtils.formatFileSize(0) + "/" + StringUtils.formatFileSize(
                                    size
                                )
                            AppTasks(
                                it.puid,
                                it.uuid,
                                it.trackEvent,
                                it.isAuto,
                                it.group,
                                it.holderType.Index(),
                                it.params?.getInt(KEY_TASK_PROGRESS) ?: 0,
                                it.taskId,
                                it.status,
                                it.taskType.ordinal,
                                it.result,
                                sizeStr,
                                appInfo,
                            )
                        }
                        MessageCenter.HolderType.FILE -> {
                            val path = it.extra
                            // The size is looked up from the task's extra path through the
                            // application context and depends on the task type.
                            val fileSize = FileTaskUtils.getSize(appContext, path, it.taskType)
                            val sizeStr =
                                StringUtils.formatFileSize(0) + "/" + StringUtils.formatFileSize(
                                    fileSize
                                )
                            LogUtil.d(TAG, "getRunningTasks file $path size $sizeStr")
                            FileTasks(
                                it.puid,
                                it.uuid,
                                it.trackEvent,
                                it.isAuto,
                                it.group,
                                it.holderType.Index(),
                                it.params?.getInt(KEY_TASK_PROGRESS) ?: 0,
                                it.taskId,
                                it.status,
                                it.taskType.ordinal,
                                it.result,
                                sizeStr,
                                path
                            )
                        }
                        else -> null
                    }
                    // A live task that counts as failed under the same rule as persisted rows goes
                    // into failedData. Returning null drops it from runData, so no task appears in
                    // both lists. A live task equal to a persisted one replaces it at the same
                    // index.
                    task?.let { t ->
                        if (t.status == 4 && t.result != 0 || t.status == 6) {
                            if (failedData.contains(t)) {
                                val oldIndex = failedData.indexOf(t)
                                failedData.remove(t)
                                failedData.add(oldIndex, t)
                            } else {
                                failedData.add(t)
                            }
                            return@mapNotNull null
                        }
                    }
                    task
                }
            val centerInstance = TaskCenterManager.getCenterInstance(taskParams)
            val runDataFilterComplete = runData.filter {
                (centerInstance as? TaskHolder)?.isTaskFinish(it.puid, it.taskId) ?: false
            }
            LogUtil.d(TAG, "convert ${System.currentTimeMillis() - now2}")
            // runData is copied into an ArrayList; failedData holds persisted failures followed by
            // live failures that were not already present.
            ManagerTaskResult(ArrayList(runData), failedData)
        } else null
    }

    /**
     * The branch is chosen by the holdType argument rather than by each row's holderType, so every
     * row is built as the requested class. An unmatched holdType gives an empty list. Unlike
     * loadRunningTasks, rows are not filtered by status or result and duplicates are not merged.
     */
    suspend fun loadingFailedTasks(holdType: Int, taskType: Int, puid: String?) =
        withContext(Dispatchers.Default) {
            val failedTasks =
                TaskPersistentManager.getInstance().getFailedTasks(holdType, taskType, puid)
            val failedData = ArrayList<Tasks>()
            failedTasks?.forEach {
                when (holdType) {
                    MessageCenter.HolderType.FILE.Index() -> {
                        failedData.add(
                            FileTasks(
                                it.puid,
                                it.uuid,
                                it.trackEvent,
                                false,
                                it.group,
                                it.holderType,
                                0,
                                it.taskId,
                                it.status,
                                it.type,
                                it.result,
                                null,
                                it.extra
                            )
                        )
                    }
                    MessageCenter.HolderType.APP.Index() -> {
                        failedData.add(
                            AppTasks(
                                it.puid,
                                it.uuid,
                                it.trackEvent,
                                false,
                                it.group,
                                it.holderType,
                                0,
                                it.taskId,
                                it.status,
                                it.type,
                                it.result,
                                null,
                                AppTaskUtils.deserializeAppInfo(it.extra)
                            )
                        )
                    }
                    MessageCenter.HolderType.PHOTO.Index() -> {
                        failedData.add(
                            PhotoTasks(
                                it.puid,
                                it.uuid,
                                it.trackEvent,
                                false,
                                it.group,
                                it.holderType,
                                0,
                                it.taskId,
                                it.status,
                                it.type,
                                it.result,
                                null,
                                PhotoTaskInfo.getPhotoTaskInfo(it.extra)
                            )
                        )
                    }
                }
            }
            // Returned as ArrayList<Tasks>, which is the inferred return type of the method.
            failedData
        }
}
