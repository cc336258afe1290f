/*
 * Fills a list of category entries for the backup screen in two passes, changing the entries in
 * place. The first pass runs on the IO dispatcher and loads sub-entries and space figures. The
 * second runs on the Default dispatcher and works out the required time.
 */
package com.lenovo.leos.cloud.sync.common.model

import android.app.Application

import com.lenovo.leos.cloud.sync.common.entry.CategoryEntry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class BackupAllRepository (app: Application) : BaseRepository() {

    /**
     * On the first call (isFirst true), each entry gets its default checked state and skips the
     * required-space query. Later calls query the required space instead.
     */
    suspend fun queryBackupEntry(entries: List<CategoryEntry>, isFirst: Boolean) {
        withContext(Dispatchers.IO) {
            entries.forEach { entry ->
                entry.resetRequiredTime()
                entry.querySubEntries()
                entry.queryTotalSpace()
                //1.默认勾选
                if (isFirst) {
                    entry.setDefaultCheckedState()
                } else {
                    entry.queryRequiredSpace()
                }
            }
        }
    }

    suspend fun queryBackupEntryRequiredTime(entries: List<CategoryEntry>) {
        withContext(Dispatchers.Default) {
            // Cancellation is checked only after each entry finishes, so the entry being worked on
            // completes before the loop stops early.
            entries.forEach { entry ->
                entry.resetRequiredTime()
                entry.calcRequiredTime()
                //协程取消后停止计算
                if (!isActive) {
                    return@withContext
                }
            }
        }
    }
}
