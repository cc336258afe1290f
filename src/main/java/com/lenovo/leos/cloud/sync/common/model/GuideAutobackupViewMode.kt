/*
 * Holds state for the auto-backup guide screen: an Int-keyed string table, note and calendar
 * package names and item flags, with all setting toggles starting on, plus the injected repository
 * returned from getRepository.
 */
package com.lenovo.leos.cloud.sync.common.model

import android.app.Application

class GuideAutobackupViewMode(
        val app: Application,
        private val repository: GuideAutoBackUpRespository
) : BaseEntryViewModel(app) {

    /**
     * common module
     */
    val strings = HashMap<Int, Array<String>>()

    /**
     * note module
     */
    var notePackageName = ""
    //=============== setting module ======================
    var calendarPackageName = ""
    var hasNoteItem = false
    var hasCalendarItem = false
    var allSettingToggleStatus = true

    override fun getRepository(): BaseRepository {
        return repository
    }

    companion object {
        private const val TAG = "GuideAutobackupViewMode"
    }
}
