/*
 * Summarizes the given directories through the view model's repository and posts one DirsInfo to
 * the model, splitting larger lists into parallel async queries in the receiver scope.
 */
package com.lenovo.leos.cloud.sync.clouddisk.model

import com.syteza.filemanager.sync.LcgFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.queryDirsInfo(dirs: List<LcgFile>, model: LeDiskViewModel) {
    val repo = model.repository
    if (dirs.size > 5) {
        // Larger lists are split into three parts that are queried in parallel
        val offset = dirs.size / 3
        val dir1 = dirs.subList(0, offset)
        val dir2 = dirs.subList(offset, offset * 2)
        val dir3 = dirs.subList(offset * 2, dirs.size)
        val info1 = async { repo.queryDirs(dir1) }
        val info2 = async { repo.queryDirs(dir2) }
        val info3 = async { repo.queryDirs(dir3) }
        val dirsInfo1 = info1.await()
        val dirsInfo2 = info2.await()
        val dirsInfo3 = info3.await()
        // Summed counts and sizes of the three parts form one DirsInfo.
        val itemCnt = dirsInfo1.count + dirsInfo2.count + dirsInfo3.count
        val totalSize  = dirsInfo1.size + dirsInfo2.size + dirsInfo3.size
        model.dirsInfo.postValue(LeDiskViewModel.DirsInfo(totalSize, itemCnt))
    } else {
        val dirsInfo = repo.queryDirs(dirs)
        model.dirsInfo.postValue(dirsInfo)
    }
}
