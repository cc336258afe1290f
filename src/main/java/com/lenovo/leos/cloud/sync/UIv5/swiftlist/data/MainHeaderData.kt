/*
 * Holds the header card's task-running flag and reports the main_header card type, so the list can
 * pick the matching item.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.data

import android.app.Activity
import com.lenovo.leos.cloud.sync.UIv5.inter.InterOptConfig

/**
 *@desc: 快照weight 卡片entry
 *
 */
class MainHeaderData(activity: Activity) : MainListData(activity, null) {

    var isTaskRunning: Boolean = false

    /**
     * Returns true only when the flag actually changes, and false when it is already equal.
     */
    fun updateData(isTaskRunning: Boolean): Boolean {
        if (this.isTaskRunning != isTaskRunning) {
            this.isTaskRunning = isTaskRunning
            return true
        }
        return false
    }

    override fun itemType(): InterOptConfig.CardType {
        return InterOptConfig.CardType.main_header
    }
}
