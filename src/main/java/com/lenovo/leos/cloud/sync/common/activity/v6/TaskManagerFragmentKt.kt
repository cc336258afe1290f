/*
 * Declares the private argument key for the task type of a task manager fragment.
 */
package com.lenovo.leos.cloud.sync.common.activity.v6

private const val TASK_TYPE = "TASK_TYPE"
