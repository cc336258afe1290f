/*
 * Singleton transfer session state; isValid needs a non-null transferId and at least one backup
 * task id.
 */
package com.lenovo.leos.cloud.biz.trans.net

import com.lenovo.base.lib.util.HandlerDeputy

object PTSession {
    var backupTaskIds: Array<Int>? = null
    var transferId: String? = null

    fun isValid(): Boolean {
        return transferId != null && backupTaskIds?.size ?:0 > 0
    }

    val deputy by lazy {
        HandlerDeputy("pt_session")
    }
}
