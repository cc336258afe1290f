/*
 * Wraps exactly one of three possible sources (a local file, a category entry or another storage
 * entry) as one list item, and derives its name, subtitle and directory flag from whichever is
 * set. The sources are checked in a fixed order: local, then category, then other. So if more than
 * one is non-null, the earlier one wins.
 */
package com.lenovo.leos.cloud.sync.clouddisk.model

import android.content.Context
import android.text.format.Formatter
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage
import com.lenovo.leos.cloud.sync.clouddisk.entry.CategoryEntry
import com.lenovo.leos.cloud.sync.clouddisk.entry.OtherEntry
import com.lenovo.leos.cloud.sync.clouddisk.utils.ConversionUtils

data class ShortUploadItem(val localFile: FileInfo?, val categoryEntry: CategoryEntry?, val otherEntry: OtherEntry?) {
    val isLocal: Boolean
        get() = localFile != null

    val isCategory: Boolean
        get() = categoryEntry != null

    val isOther: Boolean
        get() = otherEntry != null

    /**
     * Each step falls through on null, so a local file with a null name still yields the category
     * name. EMMC, TFCARD and OTG map to string resources, and any other storage or no entry gives
     * an empty string.
     */
    fun getName(context: Context): String {
        return localFile?.fileName
        ?: categoryEntry?.storageName?.toString()
                ?: when(otherEntry?.storageName) {
            IStorage.Name.EMMC -> context.getString(R.string.all_file)
            IStorage.Name.TFCARD -> context.getString(R.string.tfcard_storage)
            IStorage.Name.OTG -> context.getString(R.string.otg_storage)
            else -> ""
        }
    }

    /**
     * Local files show their modified time, categories a file count, and other storages free and
     * total capacity formatted by Formatter.formatFileSize. With no source set, the result is an
     * empty string.
     */
    fun getDesc(context: Context): String {
        return when {
            isLocal -> ConversionUtils.millisToUTCDate(localFile!!.modifiedTimeMillis)
            isCategory -> context.getString(R.string.contains_files, categoryEntry!!.mTotalCount)
            // A plain null check rather than isOther lets otherEntry be smart-cast, so it needs no
            // !! below.
            otherEntry != null -> {
                val leftSize = Formatter.formatFileSize(context, otherEntry.mFreeCapacity)
                val totalSize = Formatter.formatFileSize(context, otherEntry.mTotalCapacity)
                String.format(context.getString(R.string.available_space), leftSize, totalSize)
            }
            else -> ""
        }
    }

    fun isDirectory(): Boolean {
        // Only a local file depends on its own isDir flag; any category or other entry counts as a
        // directory.
        return ((isLocal && localFile!!.isDir) || isCategory || isOther)
    }
}
