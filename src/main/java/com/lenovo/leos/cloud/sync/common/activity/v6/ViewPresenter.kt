/*
 * Lets a view ask for a retry condition check, or a retry of one category entry.
 */
package com.lenovo.leos.cloud.sync.common.activity.v6

import com.lenovo.leos.cloud.sync.common.entry.CategoryEntry

interface ViewPresenter {
    fun checkRetryTaskCondition(it: CategoryEntry)

    fun retrySingleTask(it: CategoryEntry)
}
