/*
 * Holds the local and cloud contact statisticians; fetchAll refreshes both in turn on the calling
 * thread.
 */
package com.lenovo.leos.cloud.sync.common

object V5ContactsMeta {
    val local = LocalContactStatistician()
    val cloud = CloudContactStatistician()

    fun fetchAll() {
        local.fetchCount()
        local.fetchModi()
        cloud.fetchCount()
        cloud.fetchModi()
    }
}
