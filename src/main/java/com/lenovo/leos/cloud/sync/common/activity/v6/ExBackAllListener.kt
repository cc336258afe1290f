/*
 * Callback contract for a backup-all run, reporting per-category finish, pause with optional
 * reason, resume, sub-item finish, and parent and child progress updates.
 */
package com.lenovo.leos.cloud.sync.common.activity.v6

import com.lenovo.leos.cloud.sync.common.entry.CategoryEntry

interface ExBackAllListener {
    fun onFinish(type: CategoryEntry.EntryType, status: CategoryEntry.State)
    fun onResume(type: CategoryEntry.EntryType?)
    fun onPause(type: CategoryEntry.EntryType?, reason: Int?)
    fun onSubFinish(type: CategoryEntry.EntryType, name: String, status: CategoryEntry.State)
    fun update(type: CategoryEntry.EntryType, parentProgress: Int, name: String?, childProcess: Int)
}
