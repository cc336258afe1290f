/*
 * Answers contact backup questions as suspend calls on the Default dispatcher: the local contact
 * count, and a state code built from the shared V5ContactsMeta after it is refreshed.
 */
package com.lenovo.leos.cloud.sync.common.model

import android.app.Application

import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory
import com.lenovo.leos.cloud.sync.common.V5ContactsMeta

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GuideAutoBackUpRespository(private val appContext: Application) : BaseRepository() {

    /**
     * 检查本地联系人数目
     * */
    suspend fun queryLocalCount(): Int = withContext(Dispatchers.Default) {
        BizFactory.newRawContactDao().queryLocalContactNumber()
    }

    /**
     * checkState检查项,依次检测
     * 1、本地&云端无备份 -> 2
     * 2、云端无备份 -> 5
     * 3、本地无备份 -> 4
     * 4、本地删除数超过30 -> 6
     * 5、云端删除数超过30 -> 3
     * 其余情况 -> 0
     */
    suspend fun queryContactState(): Int = withContext(Dispatchers.Default) {
        val contactsMeta = V5ContactsMeta
        contactsMeta.fetchAll()
        // Branches are tested in order and the first match wins, so cloud 0 with local 10 gives 5,
        // and both opDelete counts at 40 give 6, not 3. The threshold is strictly above 30, so
        // exactly 30 deletes gives 0.
        when {
            contactsMeta.cloud.count == 0 && contactsMeta.local.count == 0 -> {
                2
            }
            contactsMeta.cloud.count == 0 -> {
                5
            }
            contactsMeta.local.count == 0 -> {
                4
            }
            contactsMeta.local.opDelete > 30 -> {
                6
            }
            contactsMeta.cloud.opDelete > 30 -> {
                3
            }
            else -> {
                0
            }
        }
    }

    companion object {
        private const val TAG = "GuideAutoBackUpRespository"
    }

}
