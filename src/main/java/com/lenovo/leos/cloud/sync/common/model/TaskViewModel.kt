/*
 * Loads task data through TaskRepository and publishes each result on its own LiveData: taskList,
 * managerTaskList and failedTaskList. Each call launches a separate coroutine in viewModelScope,
 * which is cancelled when the view model is cleared, and nothing here orders results from
 * overlapping calls.
 */
package com.lenovo.leos.cloud.sync.common.model

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.dao.vo.TaskCenterInfoV6
import com.lenovo.leos.cloud.sync.common.Tasks
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfo

import kotlinx.coroutines.launch

class TaskViewModel(
    app: Application,
    private val repository: TaskRepository) : AndroidViewModel(app) {

    val taskList: MutableLiveData<TaskResult> = MutableLiveData()
    val managerTaskList: MutableLiveData<ManagerTaskResult> = MutableLiveData()
    val failedTaskList: MutableLiveData<ArrayList<Tasks>> = MutableLiveData()

    fun queryTasksInfo() {
        viewModelScope.launch {
            val result = repository.loadTasksInfo()
            // postValue may be called off the main thread; if several posts arrive before the main
            // thread handles them, observers get only the latest.
            taskList.postValue(result)
        }
    }

    fun loadRunningTasks(holdType: Int, taskType: Int, puid: String?, taskParams: TaskParams) {
        viewModelScope.launch {
            val result = repository.loadRunningTasks(holdType, taskType, puid, taskParams)
            managerTaskList.postValue(result)
        }
    }

    fun loadFailedTasks(holdType: Int, taskType: Int, puid: String?) {
        viewModelScope.launch {
            val result = repository.loadingFailedTasks(holdType, taskType, puid)
            failedTaskList.postValue(result)
        }
    }

    /**
     * Both fields are nullable, so observers must handle a missing list.
     */
    data class TaskResult(val newTasks: ArrayList<TaskCenterInfoV6>?,
                          val listTask: List<TaskInfo>?)

    data class ManagerTaskResult(val taskInfos: ArrayList<Tasks>?,
                                 val failedSet: ArrayList<Tasks>?)
}
