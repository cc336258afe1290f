/*
 * Hands the file list inside a successful Result to SortHelper; any other Result kind, or null
 * data, throws.
 */
package com.lenovo.leos.cloud.sync.clouddisk.model

import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo
import com.lenovo.leos.cloud.sync.clouddisk.utils.SortHelper

fun sortFiles(result: Result<List<FileInfo>>, sortBy: SortHelper.SortBy, descOrder: Boolean){
    val list = (result as Result.Success).data!!
    SortHelper.sortFiles(list, sortBy, descOrder)
}
