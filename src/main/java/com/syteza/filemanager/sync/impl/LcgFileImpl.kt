package com.syteza.filemanager.sync.impl

import android.os.Parcel
import android.os.Parcelable
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.syteza.filemanager.sync.LcgFS
import com.syteza.filemanager.sync.LcgFile
import com.syteza.filemanager.sync.inter.LcgFarBool
import com.syteza.filemanager.sync.inter.LcgFileType
import com.syteza.filemanager.sync.inter.LcpIProgressEvent
import com.syteza.filemanager.sync.utils.ConflictStrategy
import org.json.JSONArray
import org.json.JSONObject
import java.io.FileInputStream
import java.io.InputStream

/**
 * A file or folder of the cloud disk. The no-argument form is the disk's root folder ("-1");
 * every remote operation goes through the mounted disk, LcgFS.diskInstance.
 */
class LcgFileImpl() : LcgFile() {

    init {
        fileId = "-1"
        fileType = LcgFileType.DIRECTORY
        name = ""
        absoluteDirectoryPath = "/"
        relativeDirectoryPath = "/"
    }

    private fun disk() = LcgFS.diskInstance ?: throw IllegalStateException("LcgFS.init was not called")

    override fun moveTo(destinationFileId: String?): LcgFarBool = disk().batchMove(destinationFileId, this)

    override fun copyTo(destinationFileId: String?): LcgFarBool = disk().batchCopy(destinationFileId, this)

    /** A copy of this entry that carries another name (for a file about to be made or renamed). */
    override fun getTempFile(path: String?): LcgFile {
        val copy = LcgFileImpl()
        copy.copyFrom(this)
        copy.name = path
        return copy
    }

    override fun listChildren(): List<LcgFile> = disk().fetchSubFiles(this) ?: emptyList()

    override fun rename(name: String?): LcgFarBool = disk().rename(name, this)

    override fun copyToPath(path: String?): LcgFarBool {
        val folder = disk().fetchPath(path) ?: return failure(LcgFarBool.FILE_NOT_EXIST)
        return disk().batchCopy(folder.fileId, this)
    }

    override fun moveToPath(path: String?): LcgFarBool {
        val folder = disk().fetchPath(path) ?: return failure(LcgFarBool.FILE_NOT_EXIST)
        return disk().batchMove(folder.fileId, this)
    }

    override fun syncPush(name: String?, inputStream: InputStream?, extra: Map<*, *>?, progressEvent: LcpIProgressEvent?): LcgFarBool =
        guard(LcgFarBool.FILE_UPLOADING_IO) { disk().syncUploadFile(name, inputStream, this, extra, progressEvent) }

    override fun syncPull(folder: String?, extra: Map<*, *>?, progressEvent: LcpIProgressEvent?): LcgFarBool =
        guard(LcgFarBool.FILE_DOWNLOAD_IO) { disk().syncDownFile(this, folder, extra, progressEvent) }

    override fun syncPush(localPath: String?, extra: Map<*, *>?, progressEvent: LcpIProgressEvent?): LcgFarBool =
        guard(LcgFarBool.FILE_UPLOADING_IO) { disk().syncUploadFile(localPath, this, extra, progressEvent) }

    /** Uploads the local file under another name. */
    override fun syncPush(localPath: String?, uploadName: String?, extra: Map<*, *>?, progressEvent: LcpIProgressEvent?): LcgFarBool =
        guard(LcgFarBool.FILE_UPLOADING_IO) {
            FileInputStream(localPath).use { disk().syncUploadFile(uploadName, it, this, extra, progressEvent) }
        }

    override fun push(localPath: String?, name: String?, extra: Map<*, *>?, progressEvent: LcpIProgressEvent?) {
        Thread { syncPush(localPath, name, extra, progressEvent) }.start()
    }

    override fun push(localPath: String?, extra: Map<*, *>?, progressEvent: LcpIProgressEvent?) {
        Thread { syncPush(localPath, extra, progressEvent) }.start()
    }

    override fun pull(localPath: String?, extra: Map<*, *>?, progressEvent: LcpIProgressEvent?) {
        Thread { syncPull(localPath, extra, progressEvent) }.start()
    }

    override fun remove(): LcgFarBool = disk().batchDelete(this)

    override fun makeSubFolder(name: String?): LcgFarBool = disk().makeFolder(name, this)

    /** Reloads this entry's fields from the disk; the root has nothing to reload. */
    override fun refresh() {
        if (isRootFile) {
            return
        }
        disk().fetchFile(fileId)?.let { copyFrom(it) }
    }

    override fun search(fileName: String?, progressEvent: LcpIProgressEvent?) {
        disk().search(fileName, this, progressEvent)
    }

    private inline fun guard(errCode: String, block: () -> LcgFarBool?): LcgFarBool {
        return try {
            block() ?: failure(errCode)
        } catch (t: Throwable) {
            LogUtil.e(TAG, "$errCode ${t.message}")
            failure(errCode)
        }
    }

    private fun fill(o: JSONObject) {
        val f = this
        f.fileId = o.optString(KEY_FILE_ID, null)
        f.parentFileId = o.optString(KEY_PARENT_FILE_ID, null)
        f.name = o.optString(KEY_FILE_NAME, "")
        f.fileType = typeOf(o.opt(KEY_FILE_TYPE))
        f.md5 = o.optString(KEY_FILE_MD5, null)
        f.timeModified = o.optLong(KEY_FILE_LAST_UPDATE)
        f.timeCreated = o.optLong(KEY_FILE_CREATE)
        f.timeAccess = o.optLong(KEY_FILE_ACCESS)
        f.size = o.optLong(KEY_FILE_SIZE)
        f.thumbUrl = o.optString(KEY_FILE_THUMB, null)
        f.absoluteDirectoryPath = o.optString(KEY_FILE_ABSOLUTE_PATH, null)
        f.relativeDirectoryPath = o.optString(KEY_FILE_PATH, null)
        f.downloadUrl = o.optString(KEY_FILE_DOWNLOAD_URL, null)
        f.playUrl = o.optString(KEY_FILE_PLAY_URL, null)
        f.contains = o.optInt(KEY_FILE_CHILDS)
        f.delete = o.optInt(KEY_FILE_DELETE)
        f.remainDays = o.optInt(KEY_FILE_REMAIN)
        f.deletedTime = o.optLong(KEY_FILE_DELETE_TIME)
        f.previewType = o.optString(KEY_FILE_REVIEW_TYPE, null)
        o.optString(KEY_FILE_STRATEGY, null)?.let { s ->
            ConflictStrategy.values().firstOrNull { it.name == s }?.let { f.strategy = it }
        }
    }

    private fun readDeleted(source: Parcel) {
        delete = source.readInt()
        deletedTime = source.readLong()
    }

    private fun adoptParent(id: String?) {
        if (parentFileId == null && id != null) {
            parentFileId = id
        }
    }

    /** Makes this the folder holding the child (id and path taken from the child). */
    private fun becomeParentOf(child: LcgFile) {
        fileId = child.parentFileId ?: "-1"
        fileType = LcgFileType.DIRECTORY
        val dir = child.absolutePath?.substringBeforeLast('/', "") ?: ""
        name = dir.substringAfterLast('/')
        absoluteDirectoryPath = if (dir.contains('/')) dir.substringBeforeLast('/').ifEmpty { "/" } else "/"
        relativeDirectoryPath = child.path
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(exJson)
        dest.writeInt(delete)
        dest.writeLong(deletedTime)
    }

    companion object {
        private const val TAG = "LcgFileImpl"

        @JvmField
        val CREATOR: Parcelable.Creator<LcgFileImpl> = object : Parcelable.Creator<LcgFileImpl> {
            override fun createFromParcel(source: Parcel): LcgFileImpl {
                val file = parseFromJson(source.readString()) ?: LcgFileImpl()
                file.readDeleted(source)
                return file
            }

            override fun newArray(size: Int): Array<LcgFileImpl?> = arrayOfNulls(size)
        }

        private fun failure(errCode: String): LcgFarBool = LcgFarBool().apply {
            isSuccess = false
            this.errCode = errCode
        }

        /**
         * One entry from its JSON (the server's file object or getExJson's form); null for no or
         * bad JSON. The type may come as an ordinal or a type name.
         */
        fun parseFromJson(json: String?): LcgFileImpl? {
            if (json.isNullOrEmpty()) {
                return null
            }
            return try {
                fromObject(JSONObject(json))
            } catch (e: Exception) {
                LogUtil.w(TAG, "parseFromJson $e")
                null
            }
        }

        private fun fromObject(o: JSONObject): LcgFileImpl = LcgFileImpl().apply { fill(o); isSuccess = true }

        private fun typeOf(value: Any?): LcgFileType = when (value) {
            is Number -> LcgFileType.valueOf(value.toInt())
            is String -> value.toIntOrNull()?.let { LcgFileType.valueOf(it) }
                ?: LcgFileType.values().firstOrNull { it.name.equals(value, ignoreCase = true) }
                ?: LcgFileType.NONE
            else -> LcgFileType.NONE
        }

        /**
         * The entries of a server answer {"result":true,"data":[...]}; empty when it failed or has
         * none. With a parent id, entries without one are given it.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : LcgFile> parseHttpJson(json: String?, parentFileId: String?): List<T> {
            val list = ArrayList<T>()
            if (json.isNullOrEmpty()) {
                return list
            }
            try {
                val root = JSONObject(json)
                if (!root.optBoolean("result", false)) {
                    return list
                }
                val data: JSONArray = root.optJSONArray("data")
                    ?: root.optJSONObject("data")?.optJSONArray("list")
                    ?: return list
                for (i in 0 until data.length()) {
                    val item = data.optJSONObject(i) ?: continue
                    val f = fromObject(item)
                    f.adoptParent(parentFileId)
                    list.add(f as T)
                }
            } catch (e: Exception) {
                LogUtil.w(TAG, "parseHttpJson $e")
            }
            return list
        }

        fun <T : LcgFile> parseHttpJson(json: String?): List<T> = parseHttpJson(json, null)

        /** The folder that holds the file (id and path taken from the file). */
        fun wrapParent(child: LcgFile): LcgFile = LcgFileImpl().apply { becomeParentOf(child) }
    }
}
