package com.lenovo.leos.cloud.sync.common

import com.lenovo.base.lib.TheApp
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskResult
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.ContactSyncTask
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.contact.service.ContactPrepareService

/**
 * Reports cloud contact statistics under the key "cloud_contact". fetchCount returns the cloud
 * contact number, or -1 when the user is logged out or the query throws. fetchModi fills this
 * object from the cloud modification result. It returns the object unchanged when logged out or
 * while a contact snapshot is running.
 */
class CloudContactStatistician : Statistician("cloud_contact") {
    override fun fetchCount(): Int {
        var cnt = -1
        try {
            if (LsfWrapper.isUserLogin()) {
                cnt = ContactUtil.doQueryCloudContactNumber()
                // The count is stored only after a successful query, so a failure keeps the
                // earlier stored value and returns -1.
                setCount(cnt)
            }
        } catch (ignored: Throwable) {
        }
        return cnt
    }

    override fun fetchModi(): StatisticInfo {
        try {
            if (!LsfWrapper.isUserLogin()) {
                return this
            }
            if (ContactSyncTask.isDoingSnapshot()) {
                LogUtil.d("V5ContactsMeta fetchCloudModi isDoingSnapshot")
                return this
            }
            val callback = ContactPrepareService.getInterfaces(true)
            var result: TaskResult? = null
            // An Exception or Error from getCloudModifySize sets opDelete to Int.MAX_VALUE and
            // leaves result null, so nothing is copied over.
            try {
                result = callback.getCloudModifySize(TheApp.getApp())
            } catch (e: Exception) {
                opDelete = Int.MAX_VALUE
                LogUtil.w("V5ContactsMeta fetchCloudModi " + e.javaClass)
            } catch (e: Error) {
                opDelete = Int.MAX_VALUE
                LogUtil.w("V5ContactsMeta fetchCloudModi " + e.javaClass)
            }
            result?.copyTo(this)
        } catch (e: Exception) {
            opDelete = Int.MAX_VALUE
        } catch (ignored: Throwable) {
        }
        return this
    }
}
