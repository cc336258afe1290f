/*
 * Bridges task-center callbacks to any number of IProgressEvent subscribers for file tasks.
 * Registering a subscriber adds it to the shared SimpleProgressListener and registers that
 * listener with TaskCenterManager. Removing the last subscriber clears the event cache and
 * unregisters all listeners. Incoming onSubProcess bundles and onTaskEvent TaskInfo objects become
 * a ProgressEvent, cached per source uuid, updated in place and pushed to every subscriber.
 * Because events are reused, subscribers see one object change across updates.
 */
package com.lenovo.leos.cloud.lcp.common

import android.os.Bundle

import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil

import java.util.Collections
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList

class ProgressEventHelper {

    companion object {

        const val TAG = "ProgressEventHelper"
        /**
         * Cache of one event per task uuid, where a null uuid is stored under the empty-string
         * key. Entries stay until the last subscriber unregisters.
         */
        private val eventPool = Collections.synchronizedMap(HashMap<String, ProgressEvent>())
        private val agentListener = SimpleProgressListener()

        /**
         * Returns the cached event for the key, creating and storing a fresh one on first use, so
         * repeated calls for one uuid yield the same instance.
         */
        fun obtainEvent(key: String?): ProgressEvent {
            val uuid = key ?: ""
            return eventPool[uuid] ?: ProgressEvent().apply {
                this.uuid = uuid
                eventPool[uuid] = this
            }
        }

        /**
         * Registration with TaskCenterManager is repeated on every call, even when the agent
         * listener is already registered.
         */
        fun registerProgressEvent(iEvent: IProgressEvent) {
            agentListener.listeners.add(iEvent)
            TaskCenterManager.registerListener(TaskParams.Files(ContextUtil.getContext()), agentListener)
        }

        private fun unRegisterProgressEvent() {
            eventPool.clear()
            agentListener.listeners.clear()
            TaskCenterManager.unRegisterAllListener(TaskParams.Files(ContextUtil.getContext()))
        }

        fun unRegisterProgressEvent(iEvent: IProgressEvent) {
            val ret = agentListener.listeners.remove(iEvent)
            LogUtil.d(TAG, "unRegisterProgressEvent " + iEvent.javaClass.name + " ret " + ret)
            // Teardown runs only when this removal leaves no subscribers.
            if (agentListener.listeners.isEmpty()) {
                unRegisterProgressEvent()
            }
        }

        fun notifyTaskEventImmediately() {
            TaskCenterManager.notifyTaskEventImmediately(TaskParams.Files(ContextUtil.getContext()))
        }
    }

    class SimpleProgressListener : ProcessListener {

        /**
         * The copy-on-write list lets subscribers be added or removed while an event is being
         * dispatched.
         */
        val listeners = CopyOnWriteArrayList<IProgressEvent>()

        override fun onStart(bundle: Bundle?) {
            LogUtil.d(TAG, "onStart ")
        }

        override fun onProcess(process: Int, bundle: Bundle?) {
            LogUtil.d(TAG, "onProcess " + process + " ")
        }

        override fun onSubProcess(childProcess: Int, subProcess: Int, bundle: Bundle?) {
            LogUtil.d(TAG, "onSubProcess " + childProcess + " " + subProcess + " ")
            // Status defaults to 0 and the task type code to 3 when the bundle lacks them, and
            // childProcess becomes the progress.
            if (bundle != null) {
                val sourceId = bundle.getString("key_source_file_id")
                val event = obtainEvent(sourceId).apply {
                    status = bundle.getInt("key_task_status", 0)
                    progress = childProcess
                    destUUID = bundle.getString("key_dest_file_id")
                    taskType = TaskHolder.TaskType.valueOf(bundle.getInt("key_task_task_type", 3))
                }
                for (listener in listeners) {
                    listener.onEvent(event)
                }
            }
        }

        override fun onFinish(bundle: Bundle?) {
            LogUtil.d(TAG, "onFinish")
        }

        override fun onTaskEvent(info: TaskInfo?) {
            if (info != null) {
                val event = obtainEvent(info.uuid).apply {
                    status = info.status
                    val params = info.params
                    // Missing params give progress 0 and a null destination id.
                    progress = if (params == null) 0 else params.getInt("key_task_progress")
                    val destParams = info.params
                    destUUID = if (destParams == null) null else destParams.getString("key_dest_file_id")
                    taskType = info.taskType
                }
                LogUtil.d(TAG, "onTaskEvent uuid " + info.uuid + " status " + info.status + " progress " + event.progress
                        + " destUUID " + event.destUUID)
                for (listener in listeners) {
                    listener.onEvent(event)
                }
            }
        }
    }
}
