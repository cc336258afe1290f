/*
 * Supplies an entry view model that has no repository, so any request for its repository throws.
 */
package com.lenovo.leos.cloud.sync.common.model

import android.app.Application

class AccountViewModel(app: Application) : BaseEntryViewModel(app) {

    override fun getRepository(): BaseRepository {
        throw IllegalArgumentException("Do not support actions")
    }
}
