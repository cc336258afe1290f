/*
 * Runs device backup queries on the IO dispatcher behind suspend functions. loadDevicesInfo has
 * LeBackupManager.checkConfig fill a package whitelist, fetches the cloud device list, and prunes
 * that list in place with filterList. loadDeviceName and deleteDevice each wrap a single blocking
 * call.
 */
package com.lenovo.leos.cloud.sync.lebackup.vm

import android.app.Application
import com.lenovo.leos.cloud.lcp.common.util.DeviceUtil
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.lenovo.leos.cloud.sync.lebackup.manager.LeBackupCloudManager
import com.lenovo.leos.cloud.sync.lebackup.manager.LeBackupManager
import com.lenovo.leos.cloud.sync.lebackup.model.BackupDeviceContentInfo
import com.lenovo.leos.cloud.sync.lebackup.model.BackupDeviceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackUpReponsitory(private val app: Application) : BaseRepository() {
    /**
     * 加载备份数据列表
     * 只显示包在白名单的数据
     * @param backupCloudManager
     * @return 备份数据列表
     */
    suspend fun loadDevicesInfo(backupCloudManager: LeBackupCloudManager): ArrayList<BackupDeviceInfo>? {
        return withContext(Dispatchers.IO) {
            val whiteList = HashSet<String>()
            var list: ArrayList<BackupDeviceInfo>? = null
            // checkConfig fills whiteList. When it returns false, the cloud is never queried and
            // null is returned.
            if (LeBackupManager.checkConfig(whiteList, false)) {
                val backupDevicesInfo = backupCloudManager.getBackupDevicesInfo()
                // A result that is not an ArrayList, including null, leaves list null, so
                // filterList does nothing and null is returned.
                if (backupDevicesInfo is ArrayList<BackupDeviceInfo>) {
                    list = backupDevicesInfo
                }
                filterList(list, whiteList)
            }
            list
        }
    }

    private fun filterList(list: ArrayList<BackupDeviceInfo>?, whiteList: Set<String>) {
        if (!list.isNullOrEmpty()) {
            // Removals go through the iterators, so the lists can be changed while they are being
            // walked.
            val deviterator = list.iterator()
            var cbdi: BackupDeviceInfo
            while (deviterator.hasNext()) {
                cbdi = deviterator.next()
                val contentIterator = cbdi.contentInfoList.iterator()
                var content: BackupDeviceContentInfo
                while (contentIterator.hasNext()) {
                    content = contentIterator.next()
                    if (!whiteList.contains(content.pn) || "@pm@" == content.pn) {
                        contentIterator.remove()
                    }
                }
                if (cbdi.contentInfoList.size <= 0) {
                    deviterator.remove()
                }
            }
        }
    }

    /**
     * 获取本机全局昵称
     * @return 全局昵称
     */
    suspend fun loadDeviceName() = withContext(Dispatchers.IO) {
        DeviceUtil.getDeviceDisplayNme()
    }

    /**
     * 删除备份数据
     *
     * @param backupCloudManager
     * @param id
     * @return 删除结果
     */
    suspend fun deleteDevice(id: Int, backupCloudManager: LeBackupCloudManager) =
        withContext(Dispatchers.IO) {
            // Returns whatever deleteDeviceData returns for this id.
            backupCloudManager.deleteDeviceData(id)
        }
}
