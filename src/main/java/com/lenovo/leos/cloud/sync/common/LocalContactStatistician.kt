/*
 * Supplies the local contact count and local modification figures, filling this statistician's own
 * fields so callers read the results from it.
 */
package com.lenovo.leos.cloud.sync.common

import com.lenovo.base.lib.TheApp
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskResult
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.ContactSyncTask
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.contact.service.ContactPrepareService
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil

class LocalContactStatistician : Statistician("local_contact") {

    override fun fetchCount(): Int {
        // -1 is returned when counting throws, and the stored count then keeps its previous value.
        var count = -1

        try {
            count = ContactUtil.localContactNum(TheApp.getApp())
            this.setCount(count.toInt())
        }catch (t: Throwable){

        }
        return count
    }

    override fun fetchModi(): StatisticInfo {
        try {
            // opDelete set to Int.MAX_VALUE marks that modifications could not be read: the user
            // is not logged in, or the query threw.
            if (LsfWrapper.isUserLogin()){
                // While a snapshot is running, only a log line is written and the fields keep
                // their previous values.
                if (ContactSyncTask.isDoingSnapshot()){
                    LogUtil.d("V5ContactsMeta fetchLocalModi isDoingSnapshot")
                }else{
                    val interfaces = ContactPrepareService.getInterfaces(true)
                    var taskResult: TaskResult? = null
                    try{
                        taskResult = interfaces.getLocalModifySize(TheApp.getApp())
                    }catch (e: Exception) {
                        LogUtil.w("V5ContactsMeta fetchLocalModi "+e.javaClass)
                        this.opDelete = Int.MAX_VALUE
                    } catch (e: Error) {
                        LogUtil.w("V5ContactsMeta fetchLocalModi "+e.javaClass)
                        this.opDelete = Int.MAX_VALUE
                    }

                    // Stays null when the query threw, in which case nothing is copied.
                    taskResult?.copyTo(this)

                }
            }else{
                this.opDelete = Int.MAX_VALUE
            }
        }catch (e:Exception){
            this.opDelete = Int.MAX_VALUE
        }catch (t: Throwable){

        }
        return this
    }
}
