/*
 * Wraps a search hit backed by a local file or a cloud category entry and derives id, name,
 * description and directory flag from it, preferring the local file whenever one is set.
 */
package com.lenovo.leos.cloud.sync.clouddisk.model

import android.content.Context
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo
import com.lenovo.leos.cloud.sync.clouddisk.utils.ConversionUtils
import com.syteza.filemanager.sync.LcgFile

data class SearchItem(
    val localFile: FileInfo?,
    val categoryEntry: LcgFile?
){

    val isLocal: Boolean get() = localFile != null

    /**
     * Local items are identified by path, others by file id; null when neither source supplies
     * one.
     */
    val uuid: String? get() = if(isLocal) {
        localFile?.filePath
    } else {
        categoryEntry?.fileId
    }

    fun getName(): String {
        // Falls back to the category name, then to an empty string.
        return localFile?.fileName ?: categoryEntry?.name?.toString() ?: ""
    }

    /**
     * Local directories show file count and date, local files size and date; category directories
     * show only the date and other entries only the size, 0 when no entry exists.
     */
    fun getDesc(context: Context) : String {
        var result: String
        if(isLocal) {
            if (localFile!!.isDir) {
                val count = context.getString(R.string.contains_files, localFile.fileCount)
                val date =
                    ConversionUtils.millisToUTCDate(localFile.modifiedTimeMillis)
                result = "$count $date"
            } else {
                result =
                    ConversionUtils.formatFileSize(context, localFile.fileSize, 1)
                val date =
                    ConversionUtils.millisToUTCDate(localFile.modifiedTimeMillis)
                result += " $date"
            }
        } else {
            result = if(categoryEntry?.isDirectory == true) {
                ConversionUtils.millisToUTCDate(categoryEntry.timeModified)
            } else {
                ConversionUtils.formatFileSize(
                    context,
                    categoryEntry?.size ?: 0L,
                    1
                )
            }
        }
        return result
    }

    /**
     * Category entries report their own directory flag, or false when the entry is null.
     */
    fun isDirectory() = if(isLocal) {
        localFile!!.isDir
    } else {
        categoryEntry?.isDirectory == true
    }

    /**
     * Matches the same instance, or any item sharing a non-null localFile or a non-null
     * categoryEntry, even if its other field differs.
     */
    override fun equals(other: Any?): Boolean {
        if(super.equals(other)) {
            return true
        }
        if(other is SearchItem) {
            if(localFile != null && other.localFile == localFile){
                return true
            }
            if(categoryEntry != null && other.categoryEntry == categoryEntry) {
                return true
            }
        }
        return false
    }

}
