/*
 * Fetches a thumbnail for one cloud album media row and returns it as a local File. execute first
 * tries the URL cached in the file path table for this image and jsonKey. If there is none, or the
 * download fails, refreshThumbnailAddr asks the server for fresh addresses, caches them, and the
 * download is tried again. downloadThumbnail saves the image through ThumbFile, records it in the
 * thumbnail table and sends start and end performance events. For some image format errors it
 * falls back once to the original-image URL. Whether the regular or the recycle tables are used
 * depends on how CloudAlbumProvider.URI_MATCHER classifies uri.
 */
package com.syteza.cloudservice.sync.album

import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.net.Uri
import android.net.http.AndroidHttpClient
import android.text.TextUtils

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.syteza.cloudservice.album.CloudAlbumProvider

import java.io.File
import java.io.FileNotFoundException

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each instance serves a single media uri and one json_key; db must accept writes, because both
 * refreshing and downloading replace rows in it.
 */
class MediaThumbRequest(private val db: SQLiteDatabase, private val uri: Uri, private val jsonKey: String) {
    companion object {
        private const val TAG = "MediaThumbRequest"
    }

    /**
     * The numeric last path segment of uri; every query and every row written here is keyed by it.
     */
    private val imageId = ContentUris.parseId(uri)

    /**
     * Returns the saved thumbnail file, or null when no URL is known or both attempts fail; a
     * Throwable that downloadThumbnail rethrows is passed on to the caller.
     */
    fun execute(): File? {
        // Only the first matching row is read, and use closes the cursor; a null cursor leaves
        // filePath null.
        var filePath = db.query(getFilePathTable(), arrayOf("_data"), "image_id=? and json_key=?", arrayOf(imageId.toString(), jsonKey), null, null, null)?.use { cursor ->
            if (cursor.moveToNext()) {
                cursor.getString(0)
            } else null
        }

        // A missing or empty cached URL is fetched from the server, which also caches every
        // address it returns.
        if (TextUtils.isEmpty(filePath)) {
            filePath = refreshThumbnailAddr()
        }

        // Null here means there is no cloud_id for this image, or the server gave no usable
        // address.
        val firstTry = filePath ?: return null
        val firstTryResult = downloadThumbnail(firstTry)

        // A non-empty result is the path of the saved file.
        if (!TextUtils.isEmpty(firstTryResult)) return File(firstTryResult!!)

        // The first URL may be stale, so the addresses are requested again and one more download
        // is tried. If the first URL itself came from a refresh, this makes a second metaInfo
        // request.
        val secondTry = refreshThumbnailAddr() ?: return null
        val secondTryResult = downloadThumbnail(secondTry)
        return if (TextUtils.isEmpty(secondTryResult)) null else File(secondTryResult!!)
    }

    /**
     * Picks the first non-empty address in the order thumbnail, thumb200, url, downurl, except
     * that needOrigin lets downurl override. For example, with thumbnail empty, thumb200 "a" and
     * downurl "d", it returns "a", or "d" when needOrigin is true.
     */
    private fun refreshThumbnailAddr(needOrigin: Boolean = false): String? {
        var primaryThumbPath: String? = null
        val machine = HttpRequestMachine()
        val uriRoller = PhotoUtils.getURIRoller("v5/photo/metaInfo")
        val mediaCloudId = queryMediaCloudId()
        // A result of -1 means the media table has no row for imageId.
        if (mediaCloudId < 0) {
            LogUtil.e(TAG, "refreshThumbnailAddr cannot find cloud_id with $imageId")
            return null
        }
        // The request body is a JSON array holding the single cloud id, e.g. [123].
        val cloudIds = JSONArray()
        cloudIds.put(mediaCloudId)
        try {
            val resultStr = machine.postJsonForJson(uriRoller, cloudIds.toString())
            LogUtil.d(TAG, "response $resultStr")
            val resp = JSONObject(resultStr)
            // The exception is caught by the outer handler below, so the caller only sees null.
            if (!resp.optBoolean("result")) {
                LogUtil.e(TAG, "response error ${resp.optString("errCode")}")
                throw FileNotFoundException("the image $uri has deleted from cloudservice")
            }

            val metaArray = resp.optJSONArray("data")
            // All four replaces commit together; if anything throws before
            // setTransactionSuccessful, endTransaction rolls them back.
            db.beginTransaction()
            try {
                metaArray.let {
                    val size = it.length()
                    for (i in 0 until size) {
                        // Entries for other cloud ids are skipped, and the loop stops after the
                        // first match.
                        val info = AlbumUtils.parseJson(it.optString(i))
                        if (info != null && info._id == mediaCloudId) {
                            if (!TextUtils.isEmpty(info.thumbnail)) {
                                if (TextUtils.isEmpty(primaryThumbPath)) primaryThumbPath = info.thumbnail
                                val values = ContentValues()
                                values.put("json_key", "thumbnail")
                                values.put("image_id", imageId)
                                values.put("_data", info.thumbnail)
                                // Timestamps are stored in seconds, not milliseconds.
                                values.put("date_added", System.currentTimeMillis() / 1000)
                                values.put("date_modified", System.currentTimeMillis() / 1000)
                                // replace inserts the row and deletes any existing row it
                                // conflicts with under the table's constraints, so a newer address
                                // overwrites the old one.
                                db.replace(getFilePathTable(), null, values)
                            }

                            if (!TextUtils.isEmpty(info.thumail_200_url)) {
                                if (TextUtils.isEmpty(primaryThumbPath)) primaryThumbPath = info.thumail_200_url
                                val values = ContentValues()
                                values.put("json_key", "thumb200")
                                values.put("image_id", imageId)
                                values.put("_data", info.thumail_200_url)
                                values.put("date_added", System.currentTimeMillis() / 1000)
                                values.put("date_modified", System.currentTimeMillis() / 1000)
                                db.replace(getFilePathTable(), null, values)
                            }
                            if (!TextUtils.isEmpty(info.dataPath)) {
                                if (TextUtils.isEmpty(primaryThumbPath)) primaryThumbPath = info.dataPath
                                val values = ContentValues()
                                values.put("json_key", "url")
                                values.put("image_id", imageId)
                                values.put("_data", info.dataPath)
                                values.put("date_added", System.currentTimeMillis() / 1000)
                                values.put("date_modified", System.currentTimeMillis() / 1000)
                                db.replace(getFilePathTable(), null, values)
                            }

                            if (!TextUtils.isEmpty(info.downUrl)) {
                                // Only downurl may replace an address that was already picked, and
                                // only when needOrigin is set.
                                if (TextUtils.isEmpty(primaryThumbPath) || needOrigin) primaryThumbPath = info.downUrl
                                val values = ContentValues()
                                values.put("json_key", "downurl")
                                values.put("image_id", imageId)
                                values.put("_data", info.downUrl)
                                values.put("date_added", System.currentTimeMillis() / 1000)
                                values.put("date_modified", System.currentTimeMillis() / 1000)
                                db.replace(getFilePathTable(), null, values)
                            }
                            break
                        }
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: Exception) {
            // Any failure ends up here. An address already chosen is still returned even though
            // its rows were rolled back.
            LogUtil.e(TAG, "parse response error $e")
        }

        return primaryThumbPath
    }

    private fun startApiTag(): String {
        // The trace tags differ for the larger thumbnail's key and for all other keys.
        return if (ThumbnailType.LARGER_THUMBNAIL.json_key == jsonKey) "Start_sireq" else "Start_reqad"
    }

    private fun endApiTag(): String {
        return if (ThumbnailType.LARGER_THUMBNAIL.json_key == jsonKey) "End_sireq" else "End_reqad"
    }

    /**
     * Returns the saved file path, or null. The retry flag allows one fallback to the original
     * image. A non-Exception Throwable, or one thrown during that fallback, is rethrown only after
     * the end event has been sent.
     */
    private fun downloadThumbnail(url: String, retry: Boolean = true): String? {
        val machine = HttpRequestMachine()
        val startTime = System.currentTimeMillis()
        // The cloud id is queried again just to tag the trace events, and is "-1" when the row is
        // missing.
        val strMediaId = queryMediaCloudId().toString()
        V5TraceEx.performanceEventC("__PHOTOPRO__", null, startApiTag(), null, null, null, null, strMediaId,
                null, null, null, null, null, null, null, null)

        var savePath: String? = null
        var error: Throwable? = null
        var errorMessage: String? = null
        var success = false
        try {
            val response = machine.get(URIRoller.DefaultURIRoller(url))
            val statusLine = response.statusLine
            val endTime = System.currentTimeMillis()
            LogUtil.d(TAG, "getImageFromNetWork response time :${endTime - startTime}, url:$url")
            // A status other than 200 throws nothing; success stays false and the method returns
            // null.
            if (statusLine.statusCode == 200) {
                val imageData = AndroidHttpClient.getUngzippedContent(response.entity)
                LogUtil.d(TAG, "getImageFromNetWork read time :${System.currentTimeMillis() - endTime}")
                // saveData yields the stored file's path, or null when nothing was saved.
                val file = ThumbFile.getInstance(uri).saveData(imageData)
                if (file != null) {
                    // The saved path is recorded in the thumbnail table before it is returned.
                    insertThumbnail(file)
                    savePath = file
                    success = true
                }
            }
        } catch (exception: Exception) {
            errorMessage = exception.message
            LogUtil.e(exception)
            // A fallback happens only for these message fragments and only on the outer call.
            if (retry && errorMessage != null && (errorMessage.contains("not supported format") || errorMessage.contains("ImageTooLarge") || errorMessage.contains("ImageDamage"))) {
                try {
                    // A path from the origin fallback is returned, but success stays false.
                    savePath = retryWithOrigin()
                } catch (e: Throwable) {
                    error = e
                }
            }
        } catch (e: Throwable) {
            error = e
        }
        val totalTime = System.currentTimeMillis() - startTime
        LogUtil.d(TAG, "getImageFromNetWork total time :$totalTime")
        // only a direct download counts as success; the origin retry reports "0"
        V5TraceEx.performanceEventC("__PHOTOPRO__", null, endApiTag(), null, null, null, if (success) 1.toString() else 0.toString(), strMediaId, errorMessage, totalTime.toString(),
                null, null, null, null, null, null)
        error?.let {
            throw it
        }
        // This covers both a direct download and a successful origin fallback.
        return if (success || !TextUtils.isEmpty(savePath)) savePath else null
    }

    private fun retryWithOrigin(): String? {
        LogUtil.d(TAG, "retryWithOrigin")
        // The cached origin-image URL is used first; only when it is missing is the server asked
        // with needOrigin set.
        var filePath = db.query(getFilePathTable(), arrayOf("_data"), "image_id=? and json_key=?", arrayOf(imageId.toString(), ThumbnailType.ORIGIN.json_key), null, null, null)?.use { cursor ->
            if (cursor.moveToNext()) {
                cursor.getString(0)
            } else null
        }
        if (TextUtils.isEmpty(filePath)) filePath = refreshThumbnailAddr(true)
        if (filePath == null) return null

        // Passing false stops a second origin fallback, so the recursion goes at most one level
        // deep.
        return downloadThumbnail(filePath, false)
    }

    /**
     * The cloud_id of the media row, or -1L when there is no row or no cursor.
     */
    private fun queryMediaCloudId() = db.query(getMediaTable(), arrayOf("cloud_id"),
            "_id=?",
            arrayOf(imageId.toString()), null, null, null)?.use { cursor ->
        if (cursor.moveToNext()) {
            cursor.getLong(0)
        } else null
    } ?: -1L

    /**
     * Only the image bounds are decoded, so no pixels are loaded. A decode exception leaves width
     * and height at 0, and an unreadable file lets BitmapFactory report -1.
     */
    private fun insertThumbnail(path: String) {
        var width = 0
        var height = 0
        try {
            val opt = BitmapFactory.Options()
            opt.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, opt)
            height = opt.outHeight
            width = opt.outWidth
        } catch (e: Exception) {
            LogUtil.e(TAG, "insertThumbnail decodeFile size $e")
        }

        val values = ContentValues()
        values.put("date_added", System.currentTimeMillis() / 1000)
        values.put("date_modified", System.currentTimeMillis() / 1000)
        values.put("_data", path)
        values.put("image_id", imageId)
        values.put("json_key", jsonKey)
        values.put("width", width)
        values.put("height", height)

        // date_modified is the null-column hack for replace. The returned row id, or -1 on
        // failure, is only logged.
        val id = db.replace(getThumbnailTable(), "date_modified", values)
        LogUtil.d(TAG, "insertThumbnail id $id $path")
    }

    // URI_MATCHER codes 2, 4 and 16 are regular media entries, 18 is the recycle bin
    private fun getThumbnailTable(): String {
        // An unmatched uri throws IllegalArgumentException. execute reaches getFilePathTable
        // first, so such a uri fails before any network call.
        return when (CloudAlbumProvider.URI_MATCHER.match(uri)) {
            2, 4, 16 -> "thumbnails"
            18 -> "recycle_thumbnails"
            else -> throw IllegalArgumentException("getThumbnailTable error uri $uri")
        }
    }

    private fun getFilePathTable(): String {
        // Uses the same codes as the thumbnail table, so cached addresses stay in the same regular
        // or recycle set.
        return when (CloudAlbumProvider.URI_MATCHER.match(uri)) {
            2, 4, 16 -> "file_path"
            18 -> "recycle_file_path"
            else -> throw IllegalArgumentException("getFilePathTable error uri $uri")
        }
    }

    private fun getMediaTable(): String {
        // The media table is the source of cloud_id for both the metaInfo request and the trace
        // events.
        return when (CloudAlbumProvider.URI_MATCHER.match(uri)) {
            2, 4, 16 -> "files"
            18 -> "recycle"
            else -> throw IllegalArgumentException("getMediaTable error uri $uri")
        }
    }
}
