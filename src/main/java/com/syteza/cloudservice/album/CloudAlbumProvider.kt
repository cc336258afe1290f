/*
 * Exposes a SQLite-backed store of cloud albums, images, videos, recycle-bin entries, thumbnail
 * records and accounts through content URIs. It maps each URI to an integer code with URI_MATCHER,
 * and insert, query, update, delete and openFile dispatch on that code. Writes into the media,
 * album and recycle tables first resolve an owning row in the accounts table and then use
 * db.replace; several update paths fall back to an insert when no row matched, which gives upsert
 * behaviour. openFile serves thumbnail files from cached paths or fetches them through
 * MediaThumbRequest, after checking the caller against storage permissions and file mode bits. A
 * background task scheduler, fed at creation, on account changes and on a login broadcast,
 * reconciles stored accounts with current ones and prunes thumbnails whose media rows are gone or
 * marked deleted.
 */
package com.syteza.cloudservice.album

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.OnAccountsUpdateListener
import android.app.AppOpsManager
import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.UriMatcher
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.storage.StorageManager
import android.system.Os
import android.system.OsConstants
import android.text.TextUtils
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper

import com.syteza.cloudservice.album.lcps.LPCSManager
import com.syteza.cloudservice.sync.album.CoverData
import com.syteza.cloudservice.sync.album.MediaThumbRequest
import com.syteza.cloudservice.sync.album.ThumbFile
import com.syteza.cloudservice.sync.album.ThumbnailType
import com.syteza.cloudservice.sync.common.AccountWithDataSet
import com.syteza.cloudservice.sync.common.AsyncTaskScheduler
import com.syteza.cloudservice.sync.dao.AlbumSQLiteOpenHelper
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * This instance is the account listener registered in registerLoginState, so its onAccountsUpdated
 * callback queues the account reconciliation task.
 */
class CloudAlbumProvider : ContentProvider(), OnAccountsUpdateListener {
    companion object {
        const val TAG = "CloudAlbumProvider"

        /**
         * Host part of every URI registered in URI_MATCHER and of MEDIA_URI; a URI with any other
         * authority matches nothing and falls to the else branches of the dispatchers.
         */
        const val AUTHORITY = "com.lenovo.leos.cloud.sync.CloudAlbum"

        /**
         * TABLE_IMAGES, TABLE_VIDEOS and TABLE_ALBUMS name the objects read by query(), while
         * inserts and updates write to files and albums, so the read-side names are kept apart
         * from the write targets.
         */
        private const val TABLE_IMAGES = "images"

        private const val TABLE_VIDEOS = "videos"

        private const val TABLE_ALBUMS = "view_albums"

        const val IMAGES_EXTERNAL = "images/media"

        /**
         * Public match codes such as this one let other code compare URI_MATCHER results; the
         * numbers only need to be distinct across all codes registered in the init block.
         */
        const val IMAGES_MEDIA_ID = 2

        const val VIDEOS_EXTERNAL = "video/media"

        const val VIDEO_MEDIA_ID = 4

        const val ALBUM_EXTERNAL = "album"

        const val ACCOUNT_EXTERNAL = "account"

        const val IMAGES_PATH_EXTERNAL = "images/path"

        const val VIDEOS_PATH_EXTERNAL = "video/path"

        const val RECYCLE_PATH_EXTERNAL = "recycle/path"

        const val IMAGES_THUMBNAILS_EXTERNAL = "images/thumbnails"

        const val VIDEOS_THUMBNAILS_EXTERNAL = "video/thumbnails"

        const val THUMBNAILS_COUNT_EXTERNAL = "thumbnails/count"

        const val RECYCLE_EXTERNAL = "recycle/media"

        const val INNER_MEDIA_EXTERNAL = "inner/media"

        const val INNER_RECYCLE_EXTERNAL = "inner/recycle/media"

        /**
         * Match codes are compared only for equality, so their order has no meaning; for example,
         * RECYCLE_MEDIA_PATH uses 19 out of sequence.
         */
        private const val IMAGES_MEDIA = 1

        private const val VIDEO_MEDIA = 3

        private const val IMAGES_THUMBNAILS = 5

        private const val IMAGES_THUMBNAILS_ID = 6

        private const val VIDEO_THUMBNAILS = 7

        private const val VIDEO_THUMBNAILS_ID = 8

        private const val ALBUM = 9

        private const val ALBUM_ID = 10

        private const val IMAGES_MEDIA_PATH = 11

        private const val VIDEO_MEDIA_PATH = 12

        private const val RECYCLE_MEDIA_PATH = 19

        private const val ACCOUNT = 13

        private const val ACCOUNT_ID = 14

        private const val MEDIA = 15

        /**
         * openFile folds IMAGES_MEDIA_ID and VIDEO_MEDIA_ID into this code, and getThumbnailTable
         * maps all three to the thumbnails table.
         */
        const val MEDIA_ID = 16

        private const val MEDIA_RECYCLE = 17

        /**
         * Selects recycle_thumbnails in getThumbnailTable and the recycle branch in openFile.
         */
        const val MEDIA_RECYCLE_ID = 18

        private const val INNER_MEDIA = 20

        private const val INNER_MEDIA_RECYCLE = 21

        private const val THUMBNAILS_COUNT = 22

        private const val ENVIRONMENT = 23

        /**
         * These are the types returned by getType: the dir forms are for collection URIs and the
         * item forms for URIs ending in a numeric id.
         */
        private const val ALBUM_TYPE = "vnd.android.cursor.dir/album"

        private const val ALBUM_ITEM_TYPE = "vnd.android.cursor.item/album"

        private const val ACCOUNT_TYPE = "vnd.android.cursor.dir/account"

        private const val ACCOUNT_ITEM_TYPE = "vnd.android.cursor.item/account"

        private const val IMAGES_TYPE = "vnd.android.cursor.dir/images"

        private const val IMAGES_ITEM_TYPE = "vnd.android.cursor.item/images"

        private const val VIDEOS_TYPE = "vnd.android.cursor.dir/videos"

        private const val VIDEOS_ITEM_TYPE = "vnd.android.cursor.item/videos"

        private const val IMAGES_PATH_ITEM_TYPE = "vnd.android.cursor.item/image_path"

        private const val VIDEOS_PATH_ITEM_TYPE = "vnd.android.cursor.item/video_path"

        private const val THUMBNAILS_TYPE = "vnd.android.cursor.dir/thumbnails"

        private const val THUMBNAILS_ITEM_TYPE = "vnd.android.cursor.item/thumbnails"

        /**
         * MEDIA_EXTERNAL is the URI path and VIEW_MEDIA is the database object queried for it;
         * they hold the same text but play different roles.
         */
        const val MEDIA_EXTERNAL = "media"

        private const val VIEW_MEDIA = "media"

        private const val VIEW_RECYCLE = "view_recycle"

        private const val RUN_ENVI = "environment"

        private const val ENVIRONMENT_TYPE = "vnd.android.cursor.item/environment"

        /**
         * Task ids handed to mTaskScheduler and switched on in performBackgroundTask; an id with
         * no branch there does nothing.
         */
        private const val BACKGROUND_TASK_UPDATE_ACCOUNTS = 1

        private const val BACKGROUND_TASK_CLEANUP_THUMBNAILS = 2

        /**
         * Database object read for THUMBNAILS_COUNT URIs.
         */
        private const val VIEW_THUMBNAILS_COUNT = "count_file_without_thumbnail"

        val MEDIA_URI: Uri = Uri.parse("content://$AUTHORITY")!!

        /**
         * Shared by every instance and filled once in the companion init block; unregistered paths
         * give NO_MATCH (-1), which each dispatcher sends to its else branch.
         */
        val URI_MATCHER: UriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        /**
         * Column 0 (_id) is the one queryAccount reads as the account row id.
         */
        private val ACCOUNT_COLUMNS: Array<String> = arrayOf("_id", "account_name", "account_type")

        /**
         * Bound with the name first, then the type, in queryAccount.
         */
        private const val ACCOUNT_SELECTION = "account_name=? AND account_type=?"

        /**
         * A # segment matches only digits, so images/media/42 maps to IMAGES_MEDIA_ID while
         * images/media/abc maps to nothing. That is why the handlers can call ContentUris.parseId
         * on *_ID matches without a format check.
         */
        init {
            URI_MATCHER.addURI(AUTHORITY, IMAGES_EXTERNAL, IMAGES_MEDIA)
            URI_MATCHER.addURI(AUTHORITY, "$IMAGES_EXTERNAL/#", IMAGES_MEDIA_ID)
            URI_MATCHER.addURI(AUTHORITY, IMAGES_THUMBNAILS_EXTERNAL, IMAGES_THUMBNAILS)
            URI_MATCHER.addURI(AUTHORITY, "$IMAGES_THUMBNAILS_EXTERNAL/#", IMAGES_THUMBNAILS_ID)
            URI_MATCHER.addURI(AUTHORITY, IMAGES_PATH_EXTERNAL, IMAGES_MEDIA_PATH)

            URI_MATCHER.addURI(AUTHORITY, VIDEOS_EXTERNAL, VIDEO_MEDIA)
            URI_MATCHER.addURI(AUTHORITY, "$VIDEOS_EXTERNAL/#", VIDEO_MEDIA_ID)
            URI_MATCHER.addURI(AUTHORITY, VIDEOS_THUMBNAILS_EXTERNAL, VIDEO_THUMBNAILS)
            URI_MATCHER.addURI(AUTHORITY, "$VIDEOS_THUMBNAILS_EXTERNAL/#", VIDEO_THUMBNAILS_ID)
            URI_MATCHER.addURI(AUTHORITY, VIDEOS_PATH_EXTERNAL, VIDEO_MEDIA_PATH)

            // Only the collection form of the recycle path URI is registered; there is no id form
            // for it.
            URI_MATCHER.addURI(AUTHORITY, RECYCLE_PATH_EXTERNAL, RECYCLE_MEDIA_PATH)

            URI_MATCHER.addURI(AUTHORITY, ALBUM_EXTERNAL, ALBUM)
            URI_MATCHER.addURI(AUTHORITY, "$ALBUM_EXTERNAL/#", ALBUM_ID)

            URI_MATCHER.addURI(AUTHORITY, ACCOUNT_EXTERNAL, ACCOUNT)
            URI_MATCHER.addURI(AUTHORITY, "$ACCOUNT_EXTERNAL/#", ACCOUNT_ID)

            URI_MATCHER.addURI(AUTHORITY, MEDIA_EXTERNAL, MEDIA)
            URI_MATCHER.addURI(AUTHORITY, "$MEDIA_EXTERNAL/#", MEDIA_ID)

            URI_MATCHER.addURI(AUTHORITY, RECYCLE_EXTERNAL, MEDIA_RECYCLE)
            URI_MATCHER.addURI(AUTHORITY, "$RECYCLE_EXTERNAL/#", MEDIA_RECYCLE_ID)

            // The inner/... URIs can only be read: insert, update and delete have no branch for
            // them and throw IllegalArgumentException.
            URI_MATCHER.addURI(AUTHORITY, INNER_MEDIA_EXTERNAL, INNER_MEDIA)
            URI_MATCHER.addURI(AUTHORITY, INNER_RECYCLE_EXTERNAL, INNER_MEDIA_RECYCLE)

            URI_MATCHER.addURI(AUTHORITY, THUMBNAILS_COUNT_EXTERNAL, THUMBNAILS_COUNT)

            // query answers this code with a one-row cursor that it builds itself, not with a
            // table.
            URI_MATCHER.addURI(AUTHORITY, RUN_ENVI, ENVIRONMENT)
        }

        /**
         * Allows a read only when the path is a regular file with the group read bit (paths under
         * /storage/) or the others read bit (all other paths), and every parent directory passes
         * checkLeadingPathComponentsWorldExecutable. Example outside /storage/: mode 0644 has
         * S_IROTH (0004) set and passes this test, while 0640 does not. Below API 23 the method
         * returns without checking anything.
         */
        private fun checkWorldReadAccess(path: String) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val accessBits = if (path.startsWith("/storage/")) OsConstants.S_IRGRP else OsConstants.S_IROTH
                try {
                    val stat = Os.stat(path)
                    // A SecurityException from the parent check is also caught by the catch below
                    // and only logged. So any failure, whether from stat, the mode bits or a
                    // parent, ends at the single throw after the try.
                    if (OsConstants.S_ISREG(stat.st_mode) and (stat.st_mode and accessBits == accessBits)) {
                        checkLeadingPathComponentsWorldExecutable(path)
                        return
                    }
                } catch (ignore: Exception) {
                    LogUtil.e(TAG, "checkWorldReadAccess $ignore")
                }
                throw SecurityException("Can not access $path")
            }
        }

        /**
         * Walks from the file's parent up to the root and requires each directory to exist and to
         * carry the search bit for group (under /storage/) or for others (elsewhere). Example
         * outside /storage/: a parent with mode 0755 has S_IXOTH (0001) and passes, while one with
         * 0750 fails. A stat error and a missing bit raise the same SecurityException, because the
         * catch rethrows.
         */
        private fun checkLeadingPathComponentsWorldExecutable(filePath: String) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                var parent = File(filePath).parentFile
                val permissionBits = if (filePath.startsWith("/storage/")) {
                    OsConstants.S_IXGRP
                } else {
                    OsConstants.S_IXOTH
                }
                while (parent != null) {
                    if (!parent.exists()) {
                        throw SecurityException("access denied")
                    }
                    try {
                        val stat = Os.stat(parent.path)
                        if ((stat.st_mode and permissionBits) != permissionBits) {
                            throw SecurityException("Can't access $filePath")
                        }
                    } catch (ignore: Exception) {
                        throw SecurityException("Can't access $filePath")
                    }
                    parent = parent.parentFile
                }
            }
        }
    }

    /**
     * Created in onCreate, and every read and write in this class goes through it. applyBatch
     * relies on it handing back the same writable database, so that nested operations join one
     * transaction.
     */
    private lateinit var mAlbumSQLiteOpenHelper: AlbumSQLiteOpenHelper

    /**
     * Assigned in onCreate before the first scheduleBackgroundTask call; scheduling any earlier
     * would touch an uninitialized lateinit property.
     */
    private lateinit var mTaskScheduler: AsyncTaskScheduler

    /**
     * Canonical external storage root with a trailing separator, set by updateStoragePaths.
     * checkAccess uses it as a prefix, and the trailing separator stops a sibling directory, whose
     * name merely starts with the root's last component, from matching.
     */
    private var mExternalPath: String? = null

    /**
     * Canonical download cache directory with a trailing separator; it is the second prefix tested
     * in checkAccess.
     */
    private var mCachePath: String? = null

    /**
     * Set only on API 23 and above; below that it stays null.
     */
    private var mAppOpsManager: AppOpsManager? = null

    private lateinit var mStorageManager: StorageManager

    /**
     * Guards registerLoginState and unRegisterLoginState, so the receiver and the account listener
     * are added or removed at most once per state change.
     */
    private var mAccountUpdateListenerRegistered = false

    /**
     * Reacts to the login-status broadcast by queuing the account reconciliation task. The intent
     * is only logged; the task reads the login state again itself.
     */
    private val loginListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            LogUtil.d(TAG, "${intent?.action} receive")
            scheduleBackgroundTask(BACKGROUND_TASK_UPDATE_ACCOUNTS)
        }
    }

    /**
     * Order matters: the helper and storage paths are set up first, then mTaskScheduler, and only
     * then is the first account task queued and the listeners registered, since both of those end
     * in scheduleBackgroundTask. Returning true tells the framework the provider loaded.
     */
    override fun onCreate(): Boolean {
        mAlbumSQLiteOpenHelper = AlbumSQLiteOpenHelper(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAppOpsManager = context!!.getSystemService(AppOpsManager::class.java)
        }
        mStorageManager = context!!.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        // A failure to resolve canonical paths escapes as a RuntimeException and aborts provider
        // creation.
        updateStoragePaths()

        // Background work runs through AsyncTaskScheduler's onPerformTask, which forwards the task
        // id and the optional arg to performBackgroundTask.
        mTaskScheduler = object : AsyncTaskScheduler(TAG) {
            override fun onPerformTask(taskId: Int, arg: Any?) {
                performBackgroundTask(taskId, arg)
            }
        }

        scheduleBackgroundTask(BACKGROUND_TASK_UPDATE_ACCOUNTS)

        registerLoginState()

        return true
    }

    private fun scheduleBackgroundTask(task: Int) {
        mTaskScheduler.scheduleTask(task)
    }

    private fun scheduleBackgroundTask(task: Int, arg: Any?) {
        mTaskScheduler.scheduleTask(task, arg)
    }

    /**
     * For the account task, builds the current account list from the platform AccountManager plus
     * the account LsfWrapper reports when a user is signed in. That account is added only if no
     * equal Account (same name and type) is already present, and then the list is reconciled. The
     * cleanup task prunes both the media and the recycle thumbnail stores.
     */
    private fun performBackgroundTask(task: Int, arg: Any?) {
        when (task) {
            BACKGROUND_TASK_UPDATE_ACCOUNTS -> {
                var account: Account? = null
                if (LsfWrapper.isUserLogin()) {
                    account = Account(LsfWrapper.getUserName(), "com.lenovo.lsf.account")
                }
                var accounts = AccountManager.get(context).accounts
                if (account != null && !accounts.contains(account)) {
                    accounts += account
                }
                updateAccountsInBackground(accounts)
            }
            BACKGROUND_TASK_CLEANUP_THUMBNAILS -> {
                pruneThumbnails()
                pruneRecycleThumbnails()
            }
        }
    }

    /**
     * Compares the stored account rows with the given list; if nothing changed, it only queues
     * thumbnail cleanup. Otherwise it deletes, in one transaction, each stored account that is not
     * local, is marked to be cleaned when removed and is missing from the list, and then prunes
     * thumbnails directly. Example: stored {A, B}, current {A}; if B is not local and carries the
     * clean flag, B's row is deleted and pruning runs. A null or empty list is logged and still
     * processed.
     */
    private fun updateAccountsInBackground(accounts: Array<Account>?) {
        if (accounts.isNullOrEmpty()) {
            LogUtil.d(TAG, "updateAccountsInBackground accounts empty")
        }
        // Filled by checkAccountsChanged with one AccountWithDataSet per stored row; this is the
        // only place here where the clean flag of each stored account becomes available.
        val knownAccount = HashSet<AccountWithDataSet>()
        if (!checkAccountsChanged(accounts, knownAccount)) {
            LogUtil.d(TAG, "updateAccountsInBackground accounts no changed")
            scheduleBackgroundTask(BACKGROUND_TASK_CLEANUP_THUMBNAILS)
            return
        }
        val needAccountDeleted = ArrayList<AccountWithDataSet>()
        for (account in knownAccount) {
            // isInAccounts tests membership in the current list; local accounts and accounts not
            // marked for cleanup are kept even when they have disappeared.
            if (!account.isLocalAccount && account.isCleanWhenRemoved && !account.isInAccounts(accounts)) {
                needAccountDeleted.add(account)
            }
        }
        LogUtil.d(TAG, "updateAccountsInBackground need deleted find ${needAccountDeleted.joinToString(" ")}")
        if (needAccountDeleted.isNotEmpty()) {
            // The transaction makes the deletes all-or-nothing: if any execSQL throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back every delete in
            // this batch.
            var db = mAlbumSQLiteOpenHelper.writableDatabase
            try {
                db.beginTransaction()
                for (account in needAccountDeleted) {
                    db.execSQL("DELETE FROM accounts WHERE account_name=? AND account_type=?", arrayOf(account.accountName, account.accountType))
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            LogUtil.d(TAG, "updateAccountsInBackground delete thumbnail cache")
            // Pruning runs here only when rows were deleted. A changed list with nothing to delete
            // leaves thumbnails alone until a later unchanged check queues cleanup.
            pruneThumbnails()
            pruneRecycleThumbnails()
        }
    }

    /**
     * Canonical paths resolve symlinks, so the prefix tests in checkAccess, which also
     * canonicalize the file path, compare like with like.
     */
    private fun updateStoragePaths() {
        try {
            mExternalPath = Environment.getExternalStorageDirectory().canonicalPath + File.separator
            mCachePath = Environment.getDownloadCacheDirectory().canonicalPath + File.separator
        } catch (e: IOException) {
            throw RuntimeException("Unable to resolve canonical paths", e)
        }
    }

    /**
     * For non-null values, returns the accounts row id for account_type and account_name,
     * inserting a new row when none matches, so the caller gets either an id of 0 or more or an
     * exception. A missing type switches to AccountWithDataSet.DEFAULT; a type with no name uses
     * the type as the name, so {account_type=t} looks up name t, type t. Null values return -1
     * without touching the table. The keys stay in values; callers strip them.
     */
    private fun queryAccount(db: SQLiteDatabase, values: ContentValues?, tag: String): Long {
        if (values == null) {
            return -1
        }
        var accountType: String? = values.get("account_type")?.toString()
        var accountName: String? = values.get("account_name")?.toString()
        if (TextUtils.isEmpty(accountType)) {
            LogUtil.w(TAG, "$tag with no account info")
            accountType = AccountWithDataSet.DEFAULT.accountType
            accountName = AccountWithDataSet.DEFAULT.accountName
        } else if (TextUtils.isEmpty(accountName)) {
            accountName = accountType
        }
        var account = -1L
        var cursor: Cursor? = null
        try {
            // Distinct query bound with ACCOUNT_SELECTION; if duplicates exist, only the first
            // row's _id is used.
            cursor = db.query(true, "accounts", ACCOUNT_COLUMNS, ACCOUNT_SELECTION, arrayOf(accountName, accountType), null, null, null, null)
            if (cursor != null && cursor.moveToNext()) {
                account = cursor.getLong(0)
            }
            if (account < 0) {
                val cv = ContentValues()
                cv.put("account_name", accountName)
                cv.put("account_type", accountType)
                account = db.insert("accounts", null, cv)
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "$tag query account error $e")
            account = -1
        } finally {
            cursor?.close()
        }
        if (account < 0) {
            LogUtil.e(TAG, "$tag no account info")
            throw IllegalArgumentException("$tag no account info")
        }
        return account
    }

    /**
     * Writes one albums row through db.replace, so a row that clashes with an existing one on a
     * unique or primary key replaces it instead of failing. Requires a non-empty cloud_id; account
     * is the caller's resolved id, or -1 to resolve it from values. Modifies values in place:
     * account_name and account_type are removed, and account, date_added and date_modified are
     * set, in seconds (5500 ms becomes 5). On a write error, replace returns -1 and the URI ends
     * in /-1.
     */
    private fun insertAlbum(values: ContentValues?, account: Long = -1): Uri {
        if (values == null) {
            LogUtil.e(TAG, "insertAlbum null values")
            throw IllegalArgumentException("insertAlbum null values")
        }

        val db = mAlbumSQLiteOpenHelper.readableDatabase
        val cloudId = values["cloud_id"]?.toString()
        if (TextUtils.isEmpty(cloudId)) {
            LogUtil.e(TAG, "insertAlbum no cloudId info")
            throw IllegalArgumentException("insertAlbum no cloudId info")
        }
        var accountId = account
        if (accountId == -1L) {
            accountId = queryAccount(db, values, "insertAlbum")
        }
        LogUtil.d(TAG, "insertAlbum account id $accountId")
        values.remove("account_name")
        values.remove("account_type")
        values.put("account", accountId)
        values.put("date_added", System.currentTimeMillis() / 1000)
        values.put("date_modified", System.currentTimeMillis() / 1000)
        val rowInserted = db.replace("albums", "date_modified", values)
        val resultUri = ContentUris.withAppendedId(Uri.withAppendedPath(MEDIA_URI, ALBUM_EXTERNAL), rowInserted)
        LogUtil.d(TAG, "insertAlbum $resultUri")
        context!!.contentResolver.notifyChange(resultUri, null)
        return resultUri
    }

    /**
     * Maps a cloud album id within one account to the local albums _id. No match and a query error
     * both return -1, which insertImages and insertVideo turn into an exception.
     */
    private fun queryAlbumByCloudId(db: SQLiteDatabase, cloudId: Long, accountId: Long, tag: String): Long {
        var cursor: Cursor? = null
        try {
            cursor = db.query("albums", arrayOf("_id"), "cloud_id=? and account=?",
                    arrayOf(cloudId.toString(), accountId.toString()), null, null, null, null)
            return if (cursor != null && cursor.moveToNext()) cursor.getLong(0) else -1
        } catch (e: Exception) {
            LogUtil.e(TAG, "queryAlbumByCloudId $tag failed $e")
        } finally {
            cursor?.close()
        }
        return -1
    }

    /**
     * Routes on the string form of mime_type: exactly "0" (an Integer 0 or the text "0") goes to
     * insertImages, and anything else, such as 1 or other text, goes to insertVideo. The key must
     * be present, but its value may be null, which also routes to video.
     */
    private fun insertMedia(values: ContentValues?, account: Long = -1): Uri {
        if (values == null) {
            LogUtil.e(TAG, "insertMedia null values")
            throw IllegalArgumentException("insertMedia null values")
        }
        if (!values.containsKey("mime_type")) {
            LogUtil.e(TAG, "insertMedia  values do not contains MIME_TYPE")
            throw IllegalArgumentException("insertMedia values do not contains MIME_TYPE")
        }

        val mimeType = values["mime_type"]
        return if (mimeType?.toString() == "0") {
            insertImages(values, account)
        } else {
            insertVideo(values, account)
        }
    }

    /**
     * Reads the cover flag and cover_order of the existing files row with this account and
     * cloud_id. The insert paths call it before db.replace because replace rewrites the whole row,
     * so a cover set earlier would otherwise be lost when the item is written again. No matching
     * row gives CoverData(false, 0).
     */
    private fun isCoverForItAlbum(account: Long, cloudId: String): CoverData {
        val db = mAlbumSQLiteOpenHelper.readableDatabase
        return db.rawQuery("select isCover,cover_order from files where account=? and cloud_id=?", arrayOf(account.toString(), cloudId)).use { c ->
            if (c != null && c.moveToNext()) {
                CoverData(c.getInt(0) == 1, c.getInt(1))
            } else {
                CoverData(false, 0)
            }
        }
    }

    /**
     * Inserts or replaces an image row in files: force mime_type 0, resolve the account, resolve
     * the local album, carry over an existing cover, stamp the times, then replace. The album
     * comes from album_id if it is non-empty, otherwise from album_cloud_id looked up in the same
     * account; for example, album_cloud_id 555 with no album_id finds albums._id 3 and stores
     * album_id 3. Both empty, or no match, throws IllegalArgumentException, and a non-numeric id
     * throws NumberFormatException from toLong.
     */
    private fun insertImages(values: ContentValues?, account: Long = -1): Uri {
        if (values == null) {
            LogUtil.e(TAG, "insertImages null values")
            throw IllegalArgumentException("insertImages null values")
        }
        // Remove-then-put replaces whatever type the caller used with an Integer 0, which
        // checkMimeType and insertMedia both read as "0".
        values.remove("mime_type")
        values.put("mime_type", 0)
        val db = mAlbumSQLiteOpenHelper.writableDatabase
        val accountId = if (account != -1L) {
            account
        } else {
            queryAccount(db, values, "insertImages")
        }
        LogUtil.d(TAG, "insertImages account id $accountId")
        values.remove("account_name")
        values.remove("account_type")
        values.put("account", accountId)

        val cloudAlbumId = values["album_cloud_id"]?.toString()
        if (TextUtils.isEmpty(cloudAlbumId)) {
            LogUtil.w(TAG, "insertImages cloudAlbumId is null")
        }
        // The cloud album id was read above, so the key can be removed here and is not written
        // into files.
        values.remove("album_cloud_id")
        val albumId = values["album_id"]?.toString()
        if (TextUtils.isEmpty(cloudAlbumId) && TextUtils.isEmpty(albumId)) {
            LogUtil.w(TAG, "insertImages albumId is null")
            throw IllegalArgumentException("insertImages albumId is null")
        }
        val queriedAlbumId = if (TextUtils.isEmpty(albumId)) {
            queryAlbumByCloudId(db, cloudAlbumId?.toLong() ?: -1, accountId, "insertImages")
        } else {
            albumId?.toLong()
        }
        if (queriedAlbumId == null || queriedAlbumId < 0) {
            LogUtil.e(TAG, "insertImages no albumId")
            throw IllegalArgumentException("insertImages no albumId")
        }
        // album_id is removed here and added back at the end as the resolved Long, so a string id
        // from the caller is stored as a number.
        values.remove("album_id")
        val (isCover, coverOrder) = isCoverForItAlbum(accountId, values["cloud_id"].toString())
        // A cover flag is copied back only when the stored row is a cover; otherwise the isCover
        // and cover_order the caller supplied are kept.
        if (isCover) {
            values.remove("isCover")
            values.remove("cover_order")
            values.put("isCover", 1)
            values.put("cover_order", coverOrder)
            LogUtil.d(TAG, "insertImages keep cover info ${values["cloud_id"]}")
        }
        LogUtil.d(TAG, "insertImages queryAlbumByCloudId $queriedAlbumId and values ${values["album_id"]}]")
        LogUtil.w(TAG, "insertImages ${values["cloud_id"]}")
        values.put("album_id", queriedAlbumId)
        values.put("date_added", System.currentTimeMillis() / 1000)
        values.put("date_modified", System.currentTimeMillis() / 1000)
        val rowInserted = db.replace("files", "date_modified", values)
        val resultUri = ContentUris.withAppendedId(Uri.withAppendedPath(MEDIA_URI, IMAGES_EXTERNAL), rowInserted)
        LogUtil.d(TAG, "insertImages $resultUri")
        context!!.contentResolver.notifyChange(resultUri, null)
        return resultUri
    }

    /**
     * Same steps as insertImages, with mime_type forced to 1 and the result URI under video/media.
     * Both write to the files table, so images and videos share one id space and differ by
     * mime_type.
     */
    private fun insertVideo(values: ContentValues?, account: Long = -1): Uri {
        if (values == null) {
            LogUtil.e(TAG, "insertVideo null values")
            throw IllegalArgumentException("insertVideo null values")
        }
        values.remove("mime_type")
        values.put("mime_type", 1)
        val db = mAlbumSQLiteOpenHelper.writableDatabase
        val accountId = if (account != -1L) {
            account
        } else {
            queryAccount(db, values, "insertVideo")
        }
        LogUtil.d(TAG, "insertVideo account id $accountId")
        values.remove("account_name")
        values.remove("account_type")
        values.put("account", accountId)

        val cloudAlbumId = values["album_cloud_id"]?.toString()
        if (TextUtils.isEmpty(cloudAlbumId)) {
            LogUtil.w(TAG, "insertVideo cloudAlbumId is null")
        }
        values.remove("album_cloud_id")
        val albumId = values["album_id"]?.toString()
        if (TextUtils.isEmpty(cloudAlbumId) && TextUtils.isEmpty(albumId)) {
            LogUtil.w(TAG, "insertVideo albumId is null")
            throw IllegalArgumentException("insertVideo albumId is null")
        }
        val queriedAlbumId = if (TextUtils.isEmpty(albumId)) {
            queryAlbumByCloudId(db, cloudAlbumId?.toLong() ?: -1, accountId, "insertVideo")
        } else {
            albumId?.toLong()
        }
        if (queriedAlbumId == null || queriedAlbumId < 0) {
            LogUtil.e(TAG, "insertVideo no albumId")
            throw IllegalArgumentException("insertVideo no albumId")
        }
        values.remove("album_id")
        val (isCover, coverOrder) = isCoverForItAlbum(accountId, values["cloud_id"].toString())
        if (isCover) {
            values.remove("isCover")
            values.remove("cover_order")
            values.put("isCover", 1)
            values.put("cover_order", coverOrder)
            LogUtil.d(TAG, "insertImages keep cover info ${values["cloud_id"]}")
        }
        LogUtil.d(TAG, "insertVideo queryAlbumByCloudId $queriedAlbumId and values ${values["album_id"]}]")
        LogUtil.w(TAG, "insertVideo ${values["cloud_id"]}")
        values.put("album_id", queriedAlbumId)
        values.put("date_added", System.currentTimeMillis() / 1000)
        values.put("date_modified", System.currentTimeMillis() / 1000)
        val rowInserted = db.replace("files", "date_modified", values)
        val resultUri = ContentUris.withAppendedId(Uri.withAppendedPath(MEDIA_URI, VIDEOS_EXTERNAL), rowInserted)
        LogUtil.d(TAG, "insertVideo $resultUri")
        context!!.contentResolver.notifyChange(resultUri, null)
        return resultUri
    }

    /**
     * Records a thumbnail file for a media row; image_id and _data must be non-empty. Unlike the
     * media inserts, a missing field returns null instead of throwing, and no change notification
     * is sent. openFile later finds the row by image_id and json_key.
     */
    private fun insertImageThumbnail(values: ContentValues?): Uri? {
        if (values == null) {
            LogUtil.e(TAG, "insertImageThumbnail null values")
            return null
        }
        if (TextUtils.isEmpty(values["image_id"]?.toString())) {
            LogUtil.e(TAG, "insertImageThumbnail no image info")
            return null
        }
        if (TextUtils.isEmpty(values["_data"]?.toString())) {
            LogUtil.e(TAG, "insertImageThumbnail no path")
            return null
        }

        val db = mAlbumSQLiteOpenHelper.writableDatabase
        values.put("date_added", System.currentTimeMillis() / 1000)
        values.put("date_modified", System.currentTimeMillis() / 1000)
        val rowInserted = db.replace("thumbnails", "date_modified", values)
        val resultUri = ContentUris.withAppendedId(Uri.withAppendedPath(MEDIA_URI, IMAGES_THUMBNAILS_EXTERNAL), rowInserted)
        LogUtil.d(TAG, "insertImageThumbnail $resultUri")
        return resultUri
    }

    /**
     * Writes to the same thumbnails table as image thumbnails, because image and video rows share
     * ids in files; only the returned URI path differs.
     */
    private fun insertVideoThumbnail(values: ContentValues?): Uri? {
        if (values == null) {
            LogUtil.e(TAG, "insertVideoThumbnail null values")
            return null
        }
        if (TextUtils.isEmpty(values["image_id"]?.toString())) {
            LogUtil.e(TAG, "insertVideoThumbnail no image info")
            return null
        }
        if (TextUtils.isEmpty(values["_data"]?.toString())) {
            LogUtil.e(TAG, "insertVideoThumbnail no path")
            return null
        }

        val db = mAlbumSQLiteOpenHelper.writableDatabase
        values.put("date_added", System.currentTimeMillis() / 1000)
        values.put("date_modified", System.currentTimeMillis() / 1000)
        val rowInserted = db.replace("thumbnails", "date_modified", values)
        val resultUri = ContentUris.withAppendedId(Uri.withAppendedPath(MEDIA_URI, VIDEOS_THUMBNAILS_EXTERNAL), rowInserted)
        LogUtil.d(TAG, "insertVideoThumbnail $resultUri")
        return resultUri
    }

    /**
     * Records a row in file_path; json_key is required on top of image_id and _data, and a missing
     * one returns null. The image and video variants write the same table and differ only in the
     * URI they return.
     */
    private fun insertVideoPaths(values: ContentValues?): Uri? {
        if (values == null) {
            LogUtil.e(TAG, "insertVideoPaths null values")
            return null
        }
        if (TextUtils.isEmpty(values["image_id"]?.toString())) {
            LogUtil.e(TAG, "insertVideoPaths no image info")
            return null
        }
        if (TextUtils.isEmpty(values["_data"]?.toString())) {
            LogUtil.e(TAG, "insertVideoPaths no path")
            return null
        }
        if (TextUtils.isEmpty(values["json_key"]?.toString())) {
            LogUtil.e(TAG, "insertVideoPaths no JSON_KEY")
            return null
        }

        val db = mAlbumSQLiteOpenHelper.writableDatabase
        values.put("date_added", System.currentTimeMillis() / 1000)
        values.put("date_modified", System.currentTimeMillis() / 1000)
        val rowInserted = db.replace("file_path", "date_modified", values)
        val resultUri = ContentUris.withAppendedId(Uri.withAppendedPath(MEDIA_URI, VIDEOS_PATH_EXTERNAL), rowInserted)
        LogUtil.d(TAG, "insertVideoPaths $resultUri")
        return resultUri
    }

    private fun insertImagePaths(values: ContentValues?): Uri? {
        if (values == null) {
            LogUtil.e(TAG, "insertImagePaths null values")
            return null
        }
        if (TextUtils.isEmpty(values["image_id"]?.toString())) {
            LogUtil.e(TAG, "insertImagePaths no image info")
            return null
        }
        if (TextUtils.isEmpty(values["_data"]?.toString())) {
            LogUtil.e(TAG, "insertImagePaths no path")
            return null
        }
        if (TextUtils.isEmpty(values["json_key"]?.toString())) {
            LogUtil.e(TAG, "insertImagePaths no JSON_KEY")
            return null
        }

        val db = mAlbumSQLiteOpenHelper.writableDatabase
        values.put("date_added", System.currentTimeMillis() / 1000)
        values.put("date_modified", System.currentTimeMillis() / 1000)
        val rowInserted = db.replace("file_path", "date_modified", values)
        val resultUri = ContentUris.withAppendedId(Uri.withAppendedPath(MEDIA_URI, IMAGES_PATH_EXTERNAL), rowInserted)
        LogUtil.d(TAG, "insertImagePaths $resultUri")
        return resultUri
    }

    /**
     * Same checks as insertImagePaths, but the row goes into recycle_file_path and the result is a
     * recycle/path URI.
     */
    private fun insertRecyclePaths(values: ContentValues?): Uri? {
        if (values == null) {
            LogUtil.e(TAG, "insertVideoPaths null values")
            return null
        }
        if (TextUtils.isEmpty(values["image_id"]?.toString())) {
            LogUtil.e(TAG, "insertVideoPaths no image info")
            return null
        }
        if (TextUtils.isEmpty(values["_data"]?.toString())) {
            LogUtil.e(TAG, "insertVideoPaths no path")
            return null
        }
        if (TextUtils.isEmpty(values["json_key"]?.toString())) {
            LogUtil.e(TAG, "insertVideoPaths no JSON_KEY")
            return null
        }

        val db = mAlbumSQLiteOpenHelper.writableDatabase
        values.put("date_added", System.currentTimeMillis() / 1000)
        values.put("date_modified", System.currentTimeMillis() / 1000)
        val rowInserted = db.replace("recycle_file_path", "date_modified", values)
        val resultUri = ContentUris.withAppendedId(Uri.withAppendedPath(MEDIA_URI, RECYCLE_PATH_EXTERNAL), rowInserted)
        LogUtil.d(TAG, "insertRecyclePaths $resultUri")
        return resultUri
    }

    /**
     * The cloud_id and mime_type keys must be present, but their content is not checked; the
     * method then resolves the account and replaces a row in recycle. Unlike insertImages, there
     * is no album lookup and no cover carry-over.
     */
    private fun insertRecycle(values: ContentValues?, account: Long = -1): Uri {
        if (values == null) {
            LogUtil.e(TAG, "insertRecycle null values")
            throw IllegalArgumentException("insertRecycle null values")
        }
        if (!values.containsKey("cloud_id")) {
            LogUtil.e(TAG, "insertRecycle values do not containsKey CLOUD_ID")
            throw IllegalArgumentException("insertRecycle  values do not containsKey CLOUD_ID")
        }
        if (!values.containsKey("mime_type")) {
            LogUtil.e(TAG, "insertRecycle values do not containsKey MIME_TYPE")
            throw IllegalArgumentException("insertRecycle  values do not containsKey MIME_TYPE")
        }

        val db = mAlbumSQLiteOpenHelper.writableDatabase
        val accountId = if (account != -1L) {
            account
        } else {
            queryAccount(db, values, "insertRecycle")
        }
        LogUtil.d(TAG, "insertRecycle account id $accountId")
        values.remove("account_name")
        values.remove("account_type")
        values.put("account", accountId)
        values.put("date_added", System.currentTimeMillis() / 1000)
        values.put("date_modified", System.currentTimeMillis() / 1000)
        val rowInserted = db.replace("recycle", "date_modified", values)
        val resultUri = ContentUris.withAppendedId(Uri.withAppendedPath(MEDIA_URI, RECYCLE_EXTERNAL), rowInserted)
        LogUtil.d(TAG, "insertRecycle $resultUri")
        context!!.contentResolver.notifyChange(resultUri, null)
        return resultUri
    }

    /**
     * Only collection URIs accept inserts; every *_ID form throws. Path and thumbnail inserts
     * return null on bad values, while media, album and recycle inserts throw
     * IllegalArgumentException.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? { return when (URI_MATCHER.match(uri)) {
        IMAGES_MEDIA -> insertImages(values)
        IMAGES_MEDIA_ID -> throw IllegalArgumentException("$uri do not support insert")

        VIDEO_MEDIA -> insertVideo(values)
        VIDEO_MEDIA_ID -> throw IllegalArgumentException("$uri do not support insert")

        IMAGES_THUMBNAILS -> insertImageThumbnail(values)
        IMAGES_THUMBNAILS_ID -> throw IllegalArgumentException("$uri do not support insert")

        VIDEO_THUMBNAILS -> insertVideoThumbnail(values)
        VIDEO_THUMBNAILS_ID -> throw IllegalArgumentException("$uri do not support insert")

        IMAGES_MEDIA_PATH -> insertImagePaths(values)
        VIDEO_MEDIA_PATH -> insertVideoPaths(values)

        RECYCLE_MEDIA_PATH -> insertRecyclePaths(values)

        // With a cloud_id, an album insert is an upsert keyed on cloud_id and the resolved
        // account. When the update hits a row, that row's _id is looked up to return uri/<id>; if
        // the lookup finds nothing, this branch yields null.
        ALBUM -> if (values != null && values.containsKey("cloud_id")) {
            // update the album of this account first, insert it when nothing updated
            val db = mAlbumSQLiteOpenHelper.readableDatabase
            // values is copied, so the fields stripped here stay in the original handed to
            // insertAlbum on the fallback path. account is removed as well, so the update cannot
            // move the album to a different account row.
            var valuesHack = ContentValues(values)
            val account = queryAccount(db, valuesHack, "update album")
            valuesHack.remove("account_type")
            valuesHack.remove("account_name")
            valuesHack.remove("account")
            // The account id is a Long from queryAccount, so writing it into the where clause
            // keeps a numeric literal; only cloud_id goes through an argument.
            val rowUpdated = db.updateWithOnConflict("albums", valuesHack, "cloud_id=? and account=${account}", arrayOf(values.getAsString("cloud_id")), SQLiteDatabase.CONFLICT_IGNORE)
            if (rowUpdated <= 0) {
                LogUtil.d(TAG, "insert when insert ALBUM")
                return insertAlbum(values, account)
            }
            db.query("albums", arrayOf("_id"), "cloud_id=? and account=${account}", arrayOf(values.getAsString("cloud_id")), null, null, null)?.use {
                if (it.moveToNext()) {
                    return ContentUris.withAppendedId(uri, it.getLong(0))
                }
            }
            LogUtil.e(TAG, "inser album update but do not query")
            null
        } else insertAlbum(values)

        ALBUM_ID -> throw IllegalArgumentException("$uri do not support insert")

        ACCOUNT, ACCOUNT_ID -> throw IllegalArgumentException("$uri do not support insert")

        MEDIA -> insertMedia(values)
        MEDIA_ID -> throw IllegalArgumentException("$uri do not support insert")

        MEDIA_RECYCLE -> insertRecycle(values)
        MEDIA_RECYCLE_ID -> throw IllegalArgumentException("$uri do not support insert")

        else -> throw IllegalArgumentException("$uri do not support insert")
    } }

    /**
     * Reads one row by _id, or the whole table when id is negative; the caller's selection and
     * sort order are not applied on this path.
     */
    private fun query(table: String, id: Long, projection: Array<out String>?): Cursor? {
        LogUtil.d(TAG, "query table $table id $id")
        val db = mAlbumSQLiteOpenHelper.readableDatabase
        return if (id < 0) {
            db.query(table, projection, null, null, null, null, null)
        } else {
            db.query(table, projection, "_id=?", arrayOf(id.toString()), null, null, null, null)
        }
    }

    /**
     * Collection URIs pass projection, selection, args and sort order straight to the named table
     * or view, while *_ID URIs read one row by the numeric last segment. Cursors get a
     * notification URI so that the notifyChange calls in insert, update and delete reach
     * observers; the ACCOUNT and inner/... cursors do not register one.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return when (URI_MATCHER.match(uri)) {
            IMAGES_MEDIA -> {
                mAlbumSQLiteOpenHelper.readableDatabase.query(TABLE_IMAGES, projection, selection, selectionArgs, null, null, sortOrder)?.apply {
                    setNotificationUri(context!!.contentResolver, uri)
                }
            }
            IMAGES_MEDIA_ID -> {
                query(TABLE_IMAGES, ContentUris.parseId(uri), projection)?.apply {
                    setNotificationUri(context!!.contentResolver, uri)
                }
            }
            VIDEO_MEDIA -> {
                mAlbumSQLiteOpenHelper.readableDatabase.query(TABLE_VIDEOS, projection, selection, selectionArgs, null, null, sortOrder)?.apply {
                    setNotificationUri(context!!.contentResolver, uri)
                }
            }
            VIDEO_MEDIA_ID -> {
                query(TABLE_VIDEOS, ContentUris.parseId(uri), projection)?.apply {
                    setNotificationUri(context!!.contentResolver, uri)
                }
            }
            ALBUM -> {
                mAlbumSQLiteOpenHelper.readableDatabase.query(TABLE_ALBUMS, projection, selection, selectionArgs, null, null, sortOrder)?.apply {
                    setNotificationUri(context!!.contentResolver, uri)
                }
            }
            ALBUM_ID -> {
                query(TABLE_ALBUMS, ContentUris.parseId(uri), projection)?.apply {
                    setNotificationUri(context!!.contentResolver, uri)
                }
            }
            MEDIA -> {
                mAlbumSQLiteOpenHelper.readableDatabase.query(VIEW_MEDIA, projection, selection, selectionArgs, null, null, sortOrder)?.apply {
                    setNotificationUri(context!!.contentResolver, uri)
                }
            }
            MEDIA_ID -> {
                query(VIEW_MEDIA, ContentUris.parseId(uri), projection)?.apply {
                    setNotificationUri(context!!.contentResolver, uri)
                }
            }
            ACCOUNT -> {
                mAlbumSQLiteOpenHelper.readableDatabase.query("accounts", projection, selection, selectionArgs, null, null, sortOrder)
            }
            MEDIA_RECYCLE -> {
                mAlbumSQLiteOpenHelper.readableDatabase.query(VIEW_RECYCLE, projection, selection, selectionArgs, null, null, sortOrder)?.apply {
                    setNotificationUri(context!!.contentResolver, uri)
                }
            }
            MEDIA_RECYCLE_ID -> {
                query(VIEW_RECYCLE, ContentUris.parseId(uri), projection)?.apply {
                    setNotificationUri(context!!.contentResolver, uri)
                }
            }
            INNER_MEDIA -> {
                mAlbumSQLiteOpenHelper.readableDatabase.query("inner_media", projection, selection, selectionArgs, null, null, sortOrder)
            }
            INNER_MEDIA_RECYCLE -> {
                mAlbumSQLiteOpenHelper.readableDatabase.query("inner_view_recycle", projection, selection, selectionArgs, null, null, sortOrder)
            }
            THUMBNAILS_COUNT -> {
                mAlbumSQLiteOpenHelper.readableDatabase.query(VIEW_THUMBNAILS_COUNT, projection, selection, selectionArgs, null, null, sortOrder)?.apply {
                    setNotificationUri(context!!.contentResolver, uri)
                }
            }
            // Builds a one-row cursor with a single state column holding the ordinal of
            // LPCSManager.queryState(). Projection, selection and sort order are ignored, and each
            // query creates a new LPCSManager.
            ENVIRONMENT -> {
                val lpcsManager = LPCSManager(context!!)
                val columnNames = arrayOf("state")
                MatrixCursor(columnNames, 1).apply {
                    addRow(arrayOf(lpcsManager.queryState().ordinal))
                }
            }
            else -> throw IllegalArgumentException("$uri do not support query")
        }
    }

    /**
     * Compares the string form of mime_type with the target, so Integer 1 and "1" both match "1".
     * A missing key or null values gives null, which never equals the target, so the update
     * throws.
     */
    private fun checkMimeType(values: ContentValues?, targetValue: String, tag: String) {
        val mimeType = values?.get("mime_type")?.toString()
        if (mimeType != targetValue) {
            throw IllegalArgumentException("$tag try to update images but mime_type set $mimeType")
        }
    }

    /**
     * For each files row matched by selection, compares the stored origin with the new checksum
     * and drops the cached thumbnail when they differ. A null stored origin keeps the thumbnail.
     * Example: stored abc and new abd removes it; stored abc and new abc keeps it. Callers run
     * this before their update, so it still sees the old origin.
     */
    private fun removeThumbnailIfChecksumChange(db: SQLiteDatabase, newChecksum: String, selection: String?, selectionArgs: Array<out String>?) {
        db.query("files", arrayOf("_id", "origin", "mime_type"), selection, selectionArgs,
                null, null, null).use { c ->
            while (c != null && c.moveToNext()) {
                val dbChecksum = c.getString(1)
                if (dbChecksum != null && newChecksum != dbChecksum) {
                    LogUtil.d(TAG, "removeThumbnailIfChecksumChange need to remove thumbnail for id ${c.getString(0)}")
                    // mime_type 0 picks the images URI and anything else the videos URI;
                    // getThumbnailTable resolves both to the thumbnails table.
                    val volume = if (c.getInt(2) == 0) IMAGES_EXTERNAL else VIDEOS_EXTERNAL
                    removeThumbnailFor(Uri.withAppendedPath(MEDIA_URI, volume), c.getLong(0))
                }
            }
        }
    }

    /**
     * The database is opened writable once, up front, for every branch. Media, album and recycle
     * collection updates are upserts scoped to the caller's account: queryAccount resolves (or
     * creates) the account from values, the selection is wrapped as (selection) and account=N, and
     * when no row changes, the original values are inserted with that account, reporting 1 if the
     * insert returned an id above 0.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val db = mAlbumSQLiteOpenHelper.writableDatabase
        return when (URI_MATCHER.match(uri)) {
            // checkMimeType runs for both forms, so every image update must carry mime_type 0 even
            // when it changes only another column.
            IMAGES_MEDIA, IMAGES_MEDIA_ID -> {
                checkMimeType(values, "0", uri.toString())
                var rowUpdated = 0
                if (URI_MATCHER.match(uri) == IMAGES_MEDIA_ID) {
                    val id = ContentUris.parseId(uri)
                    // The id form accepts only a positive id with no selection; anything else
                    // throws, so callers cannot combine an id with extra filters.
                    if (id > 0 && TextUtils.isEmpty(selection)) {
                        if (values != null && values.containsKey("origin")) {
                            LogUtil.d(TAG, "update Image checksum $uri")
                            val newChecksum = values["origin"]?.toString()
                            if (!TextUtils.isEmpty(newChecksum)) {
                                removeThumbnailIfChecksumChange(db, newChecksum!!, "_id=?", arrayOf(id.toString()))
                            }
                        }
                        // Unlike the collection form, this write is not scoped to an account and
                        // does not fall back to an insert; a result of 0 means the id was not
                        // found or the conflict was ignored.
                        rowUpdated = db.updateWithOnConflict("files", values, "_id=?", arrayOf(id.toString()), SQLiteDatabase.CONFLICT_IGNORE)
                        context!!.contentResolver.notifyChange(uri, null)
                    } else {
                        throw IllegalArgumentException("$uri do not support update")
                    }
                } else {
                    if (values != null && values.containsKey("origin")) {
                        LogUtil.d(TAG, "update Image checksum $uri")
                        val newChecksum = values["origin"]?.toString()
                        if (!TextUtils.isEmpty(newChecksum)) {
                            removeThumbnailIfChecksumChange(db, newChecksum!!, selection, selectionArgs)
                        }
                    }
                    val valuesHack = ContentValues(values)
                    val account = queryAccount(db, valuesHack, "update image")
                    valuesHack.remove("account_type")
                    valuesHack.remove("account_name")
                    valuesHack.remove("album_cloud_id")
                    // A null selection becomes the literal text (null) and account=N, which
                    // matches no row in SQLite, so nothing updates and the insert path below runs.
                    rowUpdated = db.updateWithOnConflict("files", valuesHack, "($selection) and account=$account", selectionArgs, SQLiteDatabase.CONFLICT_IGNORE)
                    if (rowUpdated <= 0) {
                        LogUtil.d(TAG, "insert when update image")
                        // The original values, not the stripped copy, are passed on, so
                        // insertImages still sees album_cloud_id for its album lookup;
                        // insertImages modifies that object in place.
                        val resultUri = insertImages(values, account)
                        if (resultUri != null && ContentUris.parseId(resultUri) > 0) {
                            rowUpdated = 1
                        }
                    }
                    context!!.contentResolver.notifyChange(uri, null)
                }
                rowUpdated
            }
            VIDEO_MEDIA, VIDEO_MEDIA_ID -> {
                checkMimeType(values, "1", uri.toString())
                var rowUpdated = 0
                if (URI_MATCHER.match(uri) == VIDEO_MEDIA_ID) {
                    val id = ContentUris.parseId(uri)
                    if (id > 0 && TextUtils.isEmpty(selection)) {
                        if (values != null && values.containsKey("origin")) {
                            LogUtil.d(TAG, "update Image checksum $uri")
                            val newChecksum = values["origin"].toString()
                            removeThumbnailIfChecksumChange(db, newChecksum, "_id=?", arrayOf(id.toString()))
                        }
                        rowUpdated = db.updateWithOnConflict("files", values, "_id=?", arrayOf(id.toString()), SQLiteDatabase.CONFLICT_IGNORE)
                        context!!.contentResolver.notifyChange(uri, null)
                    } else {
                        throw IllegalArgumentException("$uri do not support update")
                    }
                } else {
                    if (values != null && values.containsKey("origin")) {
                        LogUtil.d(TAG, "update Image checksum $uri")
                        val newChecksum = values["origin"].toString()
                        removeThumbnailIfChecksumChange(db, newChecksum, selection, selectionArgs)
                    }
                    val valuesHack = ContentValues(values)
                    val account = queryAccount(db, valuesHack, "update video")
                    valuesHack.remove("account_type")
                    valuesHack.remove("account_name")
                    valuesHack.remove("album_cloud_id")
                    rowUpdated = db.updateWithOnConflict("files", valuesHack, "($selection) and account=$account", selectionArgs, SQLiteDatabase.CONFLICT_IGNORE)
                    if (rowUpdated <= 0) {
                        LogUtil.d(TAG, "insert when update video")
                        val resultUri = insertVideo(values, account)
                        if (resultUri != null && ContentUris.parseId(resultUri) > 0) {
                            rowUpdated = 1
                        }
                    }
                    context!!.contentResolver.notifyChange(uri, null)
                }
                rowUpdated
            }
            // Thumbnail collection updates pass straight through, with no account scoping and no
            // change notification.
            IMAGES_THUMBNAILS, VIDEO_THUMBNAILS -> {
                db.updateWithOnConflict("thumbnails", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE)
            }
            IMAGES_THUMBNAILS_ID, VIDEO_THUMBNAILS_ID -> {
                throw IllegalArgumentException("$uri do not support update")
            }
            // Same shape as the image branch but without a mime_type check: the id form needs a
            // positive id and an empty selection and updates by _id, while the collection form
            // upserts through insertAlbum.
            ALBUM, ALBUM_ID -> {
                var rowUpdated: Int
                if (URI_MATCHER.match(uri) == ALBUM_ID) {
                    val id = ContentUris.parseId(uri)
                    if (id > 0 && TextUtils.isEmpty(selection)) {
                        rowUpdated = db.updateWithOnConflict("albums", values, "_id=?", arrayOf(id.toString()), SQLiteDatabase.CONFLICT_IGNORE)
                        context!!.contentResolver.notifyChange(uri, null)
                    } else {
                        throw IllegalArgumentException("$uri do not support update when selection $selection or id $id")
                    }
                } else {
                    val valuesHack = ContentValues(values)
                    val account = queryAccount(db, valuesHack, "update album")
                    valuesHack.remove("account_type")
                    valuesHack.remove("account_name")
                    valuesHack.remove("account")
                    rowUpdated = db.updateWithOnConflict("albums", valuesHack, "($selection) and account=$account", selectionArgs, SQLiteDatabase.CONFLICT_IGNORE)
                    if (rowUpdated <= 0) {
                        LogUtil.d(TAG, "insert when update ALBUM")
                        val resultUri = insertAlbum(values, account)
                        if (resultUri != null && ContentUris.parseId(resultUri) > 0) {
                            rowUpdated = 1
                        }
                    }
                    context!!.contentResolver.notifyChange(uri, null)
                }
                rowUpdated
            }
            IMAGES_MEDIA_PATH, VIDEO_MEDIA_PATH -> {
                // The selection must mention both image_id and json_key as text. This is only a
                // substring check, so it constrains what the caller writes, not which rows match.
                if (selection != null && selection.contains("image_id") && selection.contains("json_key")) {
                    db.updateWithOnConflict("file_path", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE)
                } else {
                    throw IllegalArgumentException("$uri do not support update when selection $selection")
                }
            }
            ACCOUNT -> {
                // Only clean_up changes are accepted, with a selection that names account_type;
                // account_name and account_type are removed from the caller's values, so this
                // route cannot rename an account.
                if (selection != null && selection.contains("account_type") && values != null && values.containsKey("clean_up")) {
                    values.remove("account_name")
                    values.remove("account_type")
                    db.updateWithOnConflict("accounts", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE)
                } else {
                    throw IllegalArgumentException("$uri do not support update when selection $selection")
                }
            }
            // Same upsert as the image collection branch but without a mime_type check. The
            // fallback goes through insertMedia, which routes to image or video by mime_type and
            // throws if the key is absent.
            MEDIA -> {
                if (values != null && values.containsKey("origin")) {
                    LogUtil.d(TAG, "update Image checksum $uri")
                    val newChecksum = values["origin"]?.toString()
                    if (!TextUtils.isEmpty(newChecksum)) {
                        removeThumbnailIfChecksumChange(db, newChecksum!!, selection, selectionArgs)
                    }
                }
                val valuesHack = ContentValues(values)
                val account = queryAccount(db, valuesHack, "update media")
                valuesHack.remove("account_type")
                valuesHack.remove("account_name")
                valuesHack.remove("album_cloud_id")
                var rowUpdated = db.updateWithOnConflict("files", valuesHack, "($selection) and account=$account", selectionArgs, SQLiteDatabase.CONFLICT_IGNORE)
                if (rowUpdated <= 0) {
                    LogUtil.d(TAG, "insert when update media")
                    val resultUri = insertMedia(values, account)
                    if (resultUri != null && ContentUris.parseId(resultUri) > 0) {
                        rowUpdated = 1
                    }
                }
                context!!.contentResolver.notifyChange(uri, null)
                rowUpdated
            }
            // Upsert into recycle without checksum handling; as in the album branch, account is
            // removed from the copy, and the fallback insertRecycle requires cloud_id and
            // mime_type in values.
            MEDIA_RECYCLE -> {
                var valuesHack = ContentValues(values)
                val account = queryAccount(db, valuesHack, "update recycle")
                valuesHack.remove("account_type")
                valuesHack.remove("account_name")
                valuesHack.remove("account")
                var rowUpdated = db.updateWithOnConflict("recycle", valuesHack, "($selection) and account=$account", selectionArgs, SQLiteDatabase.CONFLICT_IGNORE)
                if (rowUpdated <= 0) {
                    LogUtil.d(TAG, "insert when update ALBUM")
                    val resultUri = insertRecycle(values, account)
                    if (resultUri != null && ContentUris.parseId(resultUri) > 0) {
                        rowUpdated = 1
                    }
                }
                context!!.contentResolver.notifyChange(uri, null)
                rowUpdated
            }
            else -> throw IllegalArgumentException("$uri do not support update")
        }
    }

    /**
     * Media, album and recycle deletes are soft by default and set deleted=1; they become real row
     * deletes when the URI carries deleted_anyway=1, so images/media/42?deleted_anyway=1 removes
     * row 42 from files. Either way, the rows stop counting as live for thumbnail pruning, which
     * keeps only thumbnails of deleted=0 rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        LogUtil.d(TAG, "delete $uri   $selection $selectionArgs")

        val db = mAlbumSQLiteOpenHelper.writableDatabase
        return when (URI_MATCHER.match(uri)) {
            IMAGES_MEDIA, VIDEO_MEDIA, MEDIA -> {
                // Only the exact value 1 forces a hard delete; deleted_anyway=true still
                // soft-deletes.
                val rowDeleted = if (uri.getQueryParameter("deleted_anyway") == "1") {
                    db.delete("files", selection, selectionArgs)
                } else {
                    val values = ContentValues()
                    values.put("deleted", 1)
                    db.update("files", values, selection, selectionArgs)
                }
                // Bulk deletes do not collect the matched ids, so a full pruneThumbnails runs
                // afterwards instead.
                if (rowDeleted > 0) {
                    pruneThumbnails()
                }

                context!!.contentResolver.notifyChange(uri, null)
                rowDeleted
            }
            IMAGES_MEDIA_ID, VIDEO_MEDIA_ID -> {
                val id = ContentUris.parseId(uri)
                val rowDeleted = if (uri.getQueryParameter("deleted_anyway") == "1") {
                    db.delete("files", "_id=?", arrayOf(id.toString()))
                } else {
                    val values = ContentValues()
                    values.put("deleted", 1)
                    db.update("files", values, "_id=?", arrayOf(id.toString()))
                }
                if (rowDeleted > 0) {
                    // Only this id's thumbnails are removed, through removeThumbnailFor, rather
                    // than running a full prune.
                    val volume = if (URI_MATCHER.match(uri) == IMAGES_MEDIA_ID) IMAGES_EXTERNAL else VIDEOS_EXTERNAL
                    removeThumbnailFor(Uri.withAppendedPath(MEDIA_URI, volume), id)
                }

                context!!.contentResolver.notifyChange(uri, null)
                rowDeleted
            }
            IMAGES_THUMBNAILS, VIDEO_THUMBNAILS -> {
                val besDeleted = HashSet<String>()
                // The cached file paths are gathered before the rows go, because the _data values
                // can no longer be read once the delete has run.
                queryThumbnailsCache(db, selection, selectionArgs, besDeleted)
                val rowDeleted = db.delete("thumbnails", selection, selectionArgs)
                if (rowDeleted > 0) {
                    for (cache in besDeleted) {
                    }
                }

                context!!.contentResolver.notifyChange(uri, null)
                rowDeleted
            }
            IMAGES_THUMBNAILS_ID, VIDEO_THUMBNAILS_ID -> {
                val id = ContentUris.parseId(uri)
                val besDeleted = HashSet<String>()
                queryThumbnailsCache(db, "_id=?", arrayOf(id.toString()), besDeleted)
                val rowDeleted = db.delete("thumbnails", "_id=?", arrayOf(id.toString()))
                if (rowDeleted > 0) {
                    for (cache in besDeleted) {
                    }
                }

                context!!.contentResolver.notifyChange(uri, null)
                rowDeleted
            }
            // Resolves the selection against albums to a list of ids, then deletes or soft-deletes
            // the files in those albums; ids [3, 7] give album_id in (3,7). The album rows
            // themselves stay in place. If no album matches, the method returns 0 without a change
            // notification.
            ALBUM -> {
                val deleteAnyway = uri.getQueryParameter("deleted_anyway")
                val c = db.query("albums", arrayOf("_id"), selection, selectionArgs, null, null, null)
                val ids = ArrayList<Long>()
                if (c == null || c.count <= 0) {
                    c?.close()
                    return 0
                }
                c.use {
                    while (it.moveToNext()) {
                        ids.add(it.getLong(0))
                    }
                }
                val rowDeleted = if (deleteAnyway == "1") {
                    db.delete("files", "album_id in (${TextUtils.join(",", ids)})", null)
                } else {
                    val values = ContentValues()
                    values.put("deleted", 1)
                    db.update("files", values, "album_id in (${TextUtils.join(",", ids)})", null)
                }
                if (rowDeleted > 0) {
                    pruneThumbnails()
                }

                context!!.contentResolver.notifyChange(uri, null)
                rowDeleted
            }
            ALBUM_ID -> {
                // Acts on the files whose album_id equals the id; the albums row itself is kept.
                val id = ContentUris.parseId(uri)
                val rowDeleted = if (uri.getQueryParameter("deleted_anyway") == "1") {
                    db.delete("files", "album_id=?", arrayOf(id.toString()))
                } else {
                    val values = ContentValues()
                    values.put("deleted", 1)
                    db.update("files", values, "album_id=?", arrayOf(id.toString()))
                }
                if (rowDeleted > 0) {
                    pruneThumbnails()
                }

                context!!.contentResolver.notifyChange(uri, null)
                rowDeleted
            }
            IMAGES_MEDIA_PATH, VIDEO_MEDIA_PATH -> {
                // For the registered path URIs the last segment is the word path, so id is -1 and
                // the caller's selection decides which rows go.
                val id = uri.lastPathSegment?.toLongOrNull() ?: -1L
                val rowDeleted: Int
                if (id < 0) {
                    rowDeleted = db.delete("file_path", selection, selectionArgs)
                } else {
                    rowDeleted = db.delete("file_path", "_id=?", arrayOf(id.toString()))
                }

                context!!.contentResolver.notifyChange(uri, null)
                rowDeleted
            }
            ACCOUNT -> {
                // Deletes account rows by selection and, when any went, runs a full thumbnail
                // prune.
                val rowDeleted = db.delete("accounts", selection, selectionArgs)
                if (rowDeleted > 0) {
                    pruneThumbnails()
                }

                context!!.contentResolver.notifyChange(uri, null)
                rowDeleted
            }
            MEDIA_RECYCLE -> {
                // Mirrors the media branch on the recycle table and prunes recycle_thumbnails
                // instead of thumbnails.
                val rowDeleted = if (uri.getQueryParameter("deleted_anyway") == "1") {
                    db.delete("recycle", selection, selectionArgs)
                } else {
                    val values = ContentValues()
                    values.put("deleted", 1)
                    db.update("recycle", values, selection, selectionArgs)
                }
                if (rowDeleted > 0) {
                    pruneRecycleThumbnails()
                }
                context!!.contentResolver.notifyChange(uri, null)
                rowDeleted
            }
            MEDIA_RECYCLE_ID -> {
                val id = ContentUris.parseId(uri)
                val rowDeleted = if (uri.getQueryParameter("deleted_anyway") == "1") {
                    db.delete("recycle", "_id=?", arrayOf(id.toString()))
                } else {
                    val values = ContentValues()
                    values.put("deleted", 1)
                    db.update("recycle", values, "_id=?", arrayOf(id.toString()))
                }
                if (rowDeleted > 0) {
                    // The recycle/media path makes getThumbnailTable pick recycle_thumbnails.
                    val volume = RECYCLE_EXTERNAL
                    removeThumbnailFor(Uri.withAppendedPath(MEDIA_URI, volume), id)
                }
                context!!.contentResolver.notifyChange(uri, null)
                rowDeleted
            }
            else -> throw IllegalArgumentException("$uri do not support delete")
        }
    }

    /**
     * Recycle, media, inner, thumbnails-count and recycle-path URIs have no type here and throw
     * UnsupportedOperationException, as does any unmatched URI.
     */
    override fun getType(uri: Uri): String? {
        return when (URI_MATCHER.match(uri)) {
            IMAGES_MEDIA -> IMAGES_TYPE
            IMAGES_MEDIA_ID -> IMAGES_ITEM_TYPE

            VIDEO_MEDIA -> VIDEOS_TYPE
            VIDEO_MEDIA_ID -> VIDEOS_ITEM_TYPE

            IMAGES_THUMBNAILS -> THUMBNAILS_TYPE
            IMAGES_THUMBNAILS_ID -> THUMBNAILS_ITEM_TYPE

            VIDEO_THUMBNAILS -> THUMBNAILS_TYPE
            VIDEO_THUMBNAILS_ID -> THUMBNAILS_ITEM_TYPE

            ALBUM -> ALBUM_TYPE
            ALBUM_ID -> ALBUM_ITEM_TYPE

            IMAGES_MEDIA_PATH -> IMAGES_PATH_ITEM_TYPE
            VIDEO_MEDIA_PATH -> VIDEOS_PATH_ITEM_TYPE

            ACCOUNT -> ACCOUNT_TYPE
            ACCOUNT_ID -> ACCOUNT_ITEM_TYPE

            ENVIRONMENT -> ENVIRONMENT_TYPE

            else -> throw UnsupportedOperationException("Not supported for write-only URI $uri")
        }
    }

    /**
     * Runs all operations inside one transaction on the shared writable database; the nested
     * insert, update and delete calls reuse that database, so their writes join the transaction.
     * If any operation throws, setTransactionSuccessful is skipped and endTransaction rolls
     * everything back. Change notifications sent inside the operations go out before the commit.
     */
    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult?> {
        val db = mAlbumSQLiteOpenHelper.writableDatabase
        db.beginTransaction()
        return try {
            val results = super.applyBatch(operations)
            db.setTransactionSuccessful()
            results
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Checks the caller's access to the canonical path before testing whether the file exists, so
     * a forbidden path fails with SecurityException rather than returning null. A missing file
     * returns null, which the openFile branches treat as a cache miss and then fall through to
     * downloading.
     */
    private fun openFileAndEnforcePathPermissionsHelper(uri: Uri, file: File, mode: String): ParcelFileDescriptor? {
        val modeBits = ParcelFileDescriptor.parseMode(mode)

        // check path permission
        checkAccess(uri, file, modeBits)

        if (!file.exists()) {
            LogUtil.e(TAG, "openFileAndEnforcePathPermissionsHelper file $file no exist")
            return null
        }

        // use Environment.maybeTranslateEmulatedPathToInternal to fixed file path
        if (modeBits == ParcelFileDescriptor.MODE_WRITE_ONLY) {
            try {
                // The method is looked up by reflection; any failure, or a result that is not a
                // File, falls back to opening the untranslated path below. This branch runs only
                // when the parsed mode equals MODE_WRITE_ONLY exactly.
                val path = Environment::class.java.getDeclaredMethod("maybeTranslateEmulatedPathToInternal", File::class.java).invoke(null, file)
                val translatedFile = path as? File
                if (translatedFile != null) {
                    return ParcelFileDescriptor.open(translatedFile, modeBits)
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "openFileAndEnforcePathPermissionsHelper maybeTranslateEmulatedPathToInternal $e")
            }
        }
        return ParcelFileDescriptor.open(file, modeBits)
    }

    /**
     * Decides by where the canonical path lies. Under the external root, a URI grant for the
     * requested direction is enough; otherwise WRITE_EXTERNAL_STORAGE or READ_EXTERNAL_STORAGE is
     * enforced. Under the cache directory, ACCESS_CACHE_FILESYSTEM is enforced for any write,
     * because forRead is false on the write path, and for a read unless a read grant exists.
     * Anywhere else, writes throw and reads need world-readable bits via checkWorldReadAccess.
     */
    private fun checkAccess(uri: Uri, file: File, modeBits: Int) {
        // Any mode containing the write-only bit counts as a write; rw parses to MODE_READ_WRITE,
        // which includes that bit, so it takes the write path.
        val isWrite = modeBits and ParcelFileDescriptor.MODE_WRITE_ONLY != 0
        var filePath: String
        try {
            // Canonicalizing resolves .. and symlinks before the prefix tests, so a path such as
            // root/../other cannot pass as lying under the external root.
            filePath = file.canonicalPath
        } catch (e: Exception) {
            throw IllegalArgumentException("Unable to resolve canonical path for $file", e)
        }

        val forWrite: Boolean
        val forRead: Boolean
        if (isWrite) {
            forWrite = context!!.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED
            forRead = false
        } else {
            forRead = context!!.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED
            forWrite = false
        }

        if (mExternalPath != null && filePath.startsWith(mExternalPath!!)) {
            if (isWrite) {
                if (!forWrite) {
                    enforceCallingOrSelfPermissionAndAppOps("android.permission.WRITE_EXTERNAL_STORAGE", "External path: $filePath")
                }
                return
            } else {
                if (!forRead) {
                    enforceCallingOrSelfPermissionAndAppOps("android.permission.READ_EXTERNAL_STORAGE", "External path: $filePath")
                }
                return
            }
        }

        if (mCachePath != null && filePath.startsWith(mCachePath!!)) {
            if ((isWrite && !forWrite) || !forRead) {
                context!!.enforceCallingOrSelfPermission("android.permission.ACCESS_CACHE_FILESYSTEM",
                        "Cache path:$filePath")
            }
            return
        }

        if (isWrite) {
            throw SecurityException("Can't access $filePath")
        } else {
            // Allow access to files that have UGO set to WORLD_READABLE
            checkWorldReadAccess(filePath)
        }
    }

    /**
     * Logs, then enforces only the permission; enforceCallingOrSelfPermission throws
     * SecurityException when neither the calling process nor this one holds it.
     */
    private fun enforceCallingOrSelfPermissionAndAppOps(permission: String, message: String) {
        LogUtil.d(TAG, "enforceCallingOrSelfPermissionAndAppOps $permission $message")
        context!!.enforceCallingOrSelfPermission(permission, message)
    }

    /**
     * Serves thumbnail files, treating image and video id URIs as media ids. The thumbnail_type
     * query parameter is an ordinal passed to ThumbnailType.value; if it is absent or anything in
     * parsing throws, SMALLER_THUMBNAIL is used. thumbnail_force defaults to true and allows a
     * download when no usable cached file exists; with thumbnail_force=false, a miss throws
     * FileNotFoundException.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        var match = URI_MATCHER.match(uri)
        if (match == IMAGES_MEDIA_ID || match == VIDEO_MEDIA_ID) {
            match = MEDIA_ID
        }
        return when (match) {
            MEDIA_RECYCLE_ID -> {
                val id = ContentUris.parseId(uri)
                val thumbnailType = try {
                    val type = uri.getQueryParameter("thumbnail_type")
                    ThumbnailType.value(type?.toInt() ?: ThumbnailType.SMALLER_THUMBNAIL.ordinal)
                } catch (ignore: Exception) {
                    ThumbnailType.SMALLER_THUMBNAIL
                }
                val needDownload = uri.getBooleanQueryParameter("thumbnail_force", true)
                LogUtil.d(TAG, "openFile MEDIA_RECYCLE_ID $id thumbnailType $thumbnailType needDownload $needDownload")
                val db = mAlbumSQLiteOpenHelper.writableDatabase
                val c = db.rawQuery("select count(*) from recycle where _id=?", arrayOf(id.toString()))
                // The row must exist in recycle; a count of zero throws IllegalArgumentException
                // before any file work starts.
                if (c == null || c.moveToNext() && c.getInt(0) <= 0) {
                    LogUtil.e(TAG, "openFile image_id $id no exist")
                    throw IllegalArgumentException("image_id $id no exist")
                }
                c.close()
                // The cached path is keyed by media id and the thumbnail type's json_key, so each
                // thumbnail size has its own row.
                val cursor = db.query("recycle_thumbnails", arrayOf("_data"), "image_id=? and json_key=?",
                        arrayOf(id.toString(), thumbnailType.json_key), null, null, null)
                try {
                    if (cursor != null && cursor.moveToNext()) {
                        val path = cursor.getString(0)
                        if (!TextUtils.isEmpty(path)) {
                            val fd = openFileAndEnforcePathPermissionsHelper(uri, File(path), mode)
                            if (fd != null) {
                                return fd
                            }
                        }
                    }
                } finally {
                    cursor?.close()
                }
                if (!needDownload) {
                    throw FileNotFoundException("No file but you forbid download")
                }

                // Keeps the path and id but replaces the query with thumbnail_type alone, so
                // recycle/media/9?thumbnail_type=1&thumbnail_force=true becomes
                // recycle/media/9?thumbnail_type=1 before it goes to MediaThumbRequest.
                val requestUri = uri.buildUpon().clearQuery().appendQueryParameter("thumbnail_type", thumbnailType.ordinal.toString()).build()
                // no cached thumbnail, request it
                val thumbFile = MediaThumbRequest(db, requestUri, thumbnailType.json_key).execute()
                        ?: throw FileNotFoundException("can not get recycle thumbnail")
                // A downloaded file goes through the same permission checks as a cached one; a
                // null from the helper reaches the caller as a null descriptor.
                return openFileAndEnforcePathPermissionsHelper(uri, thumbFile, mode)
            }
            // Same lookup as the recycle branch, but against files and thumbnails. Image, video
            // and media ids all reach this branch, and the original URI path is what ends up in
            // requestUri.
            MEDIA_ID -> {
                val id = ContentUris.parseId(uri)
                val thumbnailType = try {
                    val type = uri.getQueryParameter("thumbnail_type")
                    ThumbnailType.value(type?.toInt() ?: ThumbnailType.SMALLER_THUMBNAIL.ordinal)
                } catch (ignore: Exception) {
                    ThumbnailType.SMALLER_THUMBNAIL
                }
                val needDownload = uri.getBooleanQueryParameter("thumbnail_force", true)
                LogUtil.d(TAG, "openFile IMAGES_MEDIA_ID $id thumbnailType $thumbnailType needDownload $needDownload")
                val db = mAlbumSQLiteOpenHelper.writableDatabase
                val c = db.rawQuery("select count(*) from files where _id=?", arrayOf(id.toString()))
                if (c == null || c.moveToNext() && c.getInt(0) <= 0) {
                    LogUtil.e(TAG, "openFile image_id $id no exist")
                    throw IllegalArgumentException("image_id $id no exist")
                }
                c.close()
                val cursor = db.query("thumbnails", arrayOf("_data"), "image_id=? and json_key=?",
                        arrayOf(id.toString(), thumbnailType.json_key), null, null, null)
                try {
                    if (cursor != null && cursor.moveToNext()) {
                        val path = cursor.getString(0)
                        if (!TextUtils.isEmpty(path)) {
                            val fd = openFileAndEnforcePathPermissionsHelper(uri, File(path), mode)
                            if (fd != null) {
                                return fd
                            }
                        }
                    }
                } finally {
                    cursor?.close()
                }
                if (!needDownload) {
                    throw FileNotFoundException("No file but you forbid download")
                }

                val requestUri = uri.buildUpon().clearQuery().appendQueryParameter("thumbnail_type", thumbnailType.ordinal.toString()).build()

                // no cached thumbnail, request it
                val thumbFile = MediaThumbRequest(db, requestUri, thumbnailType.json_key).execute()
                        ?: throw FileNotFoundException("can not get thumbnail")
                return openFileAndEnforcePathPermissionsHelper(uri, thumbFile, mode)
            }
            // Shows an album by redirecting to one image's thumbnail: first the undeleted cover
            // with the lowest cover_order, otherwise the undeleted file with the lowest _id. The
            // redirect URI is images/media/<id> with thumbnail_type set, so the recursive openFile
            // lands in the MEDIA_ID branch and, since thumbnail_force is absent, may download.
            ALBUM_ID -> {
                val id = ContentUris.parseId(uri)
                LogUtil.d(TAG, "openFile ALBUM_ID $id")
                val db = mAlbumSQLiteOpenHelper.readableDatabase
                val c = db.rawQuery("select count(*) from albums where _id=?", arrayOf(id.toString()))
                if (c == null || c.moveToNext() && c.getInt(0) <= 0) {
                    LogUtil.e(TAG, "openFile album_id $id no exist")
                    throw IllegalArgumentException("album_id $id no exist")
                }
                c.close()
                // when query thumbnail, we will return 'SMALLER_THUMBNAIL'
                val thumbnailType = ThumbnailType.SMALLER_THUMBNAIL
                val coverSql = "select _id from files where isCover!=0 and album_id=? and deleted=0 order by cover_order LIMIT 1"
                val coverCursor = db.rawQuery(coverSql, arrayOf(id.toString()))
                try {
                    if (coverCursor != null && coverCursor.moveToNext()) {
                        val imageId = coverCursor.getLong(0)
                        // appendId works on a builder, so the query parameter can be added in the
                        // same chain; image 12 gives images/media/12?thumbnail_type=<ordinal of
                        // SMALLER_THUMBNAIL>.
                        val smallerThumbnail = ContentUris.appendId(Uri.withAppendedPath(MEDIA_URI, IMAGES_EXTERNAL).buildUpon(), imageId)
                                .appendQueryParameter("thumbnail_type", thumbnailType.ordinal.toString())
                                .build()
                        return openFile(smallerThumbnail, mode)
                    }
                } finally {
                    coverCursor?.close()
                }
                LogUtil.w(TAG, "ALBUM $id no cover attach")

                // don't have any cover for this album
                // use the first image of it
                val firstImageSql = "select _id from files where album_id=? and deleted=0 order by _id LIMIT 1"
                val firstImageCursor = db.rawQuery(firstImageSql, arrayOf(id.toString()))
                try {
                    if (firstImageCursor != null && firstImageCursor.moveToNext()) {
                        val imageId = firstImageCursor.getLong(0)
                        val smallerThumbnail = ContentUris.appendId(Uri.withAppendedPath(MEDIA_URI, IMAGES_EXTERNAL).buildUpon(), imageId)
                                .appendQueryParameter("thumbnail_type", thumbnailType.ordinal.toString())
                                .build()
                        return openFile(smallerThumbnail, mode)
                    }
                } finally {
                    firstImageCursor?.close()
                }

                // An album with no live file falls through to the base ContentProvider.openFile,
                // which by default throws FileNotFoundException.
                super.openFile(uri, mode)
            }
            else -> throw UnsupportedOperationException("openFile not supported for URI $uri")
        }
    }

    /**
     * Removes thumbnail rows whose image_id has no files row with deleted=0, which covers
     * hard-deleted and soft-deleted media alike, and deletes their cached files. The paths are
     * read before the delete statement so the files can still be found. If no stale row exists and
     * the table is empty, ThumbFile.deleteMediaThumbnails clears any files left without a row. If
     * the path query throws, the error is logged and the row delete still runs, without the file
     * deletes.
     */
    private fun pruneThumbnails() {
        LogUtil.d(TAG, "pruneThumbnails")
        val db = mAlbumSQLiteOpenHelper.writableDatabase
        val besDeleted = HashSet<String>()
        var c: Cursor? = null
        try {
            c = db.rawQuery("select _data from thumbnails where image_id not in (select _id from files where deleted=?)",
                    arrayOf("0"))
            while (c != null && c.moveToNext()) {
                besDeleted.add(c.getString(0))
            }
            LogUtil.d(TAG, "pruneThumbnails clean cache ${besDeleted.size}")
        } catch (e: Exception) {
            LogUtil.e(TAG, "pruneThumbnails query all thumbnails error $e")
        } finally {
            c?.close()
        }
        // The subquery repeats the selection above with a literal 0, so the same set of rows that
        // was read is the one removed.
        db.execSQL("delete from thumbnails where image_id not in (select _id from files where deleted=0)")
        if (besDeleted.isNotEmpty()) {
            for (cache in besDeleted) {
                try {
                    File(cache).delete()
                } catch (e: SecurityException) {
                    LogUtil.e(TAG, "pruneThumbnails delete cache error $e")
                }
            }
        } else {
            // nothing stale found, remove all thumbnail files when the table is empty
            db.rawQuery("select count(*) from thumbnails", null).use {
                if (it.moveToNext()) {
                    val count = it.getInt(0)
                    LogUtil.d(TAG, "pruneThumbnails count $count")
                    if (count <= 0) {
                        ThumbFile.deleteMediaThumbnails()
                    }
                }
            }
        }
    }

    /**
     * Same procedure as pruneThumbnails, applied to recycle and recycle_thumbnails; it ends in
     * ThumbFile.deleteRecycleThumbnails when that table is empty.
     */
    private fun pruneRecycleThumbnails() {
        LogUtil.d(TAG, "pruneRecycleThumbnails")
        val db = mAlbumSQLiteOpenHelper.writableDatabase
        val besDeleted = HashSet<String>()
        var c: Cursor? = null
        try {
            c = db.rawQuery("select _data from recycle_thumbnails where image_id not in (select _id from recycle where deleted=?)",
                    arrayOf("0"))
            while (c != null && c.moveToNext()) {
                besDeleted.add(c.getString(0))
            }
            LogUtil.d(TAG, "pruneRecycleThumbnails clean cache ${besDeleted.size}")
        } catch (e: Exception) {
            LogUtil.e(TAG, "pruneRecycleThumbnails query all thumbnails error $e")
        } finally {
            c?.close()
        }
        db.execSQL("delete from recycle_thumbnails where image_id not in (select _id from recycle where deleted=0)")
        if (besDeleted.isNotEmpty()) {
            for (cache in besDeleted) {
                try {
                    File(cache).delete()
                } catch (e: SecurityException) {
                    LogUtil.e(TAG, "pruneRecycleThumbnails delete cache error $e")
                }
            }
        } else {
            // nothing stale found, remove all recycle thumbnail files when the table is empty
            db.rawQuery("select count(*) from recycle_thumbnails", null).use {
                if (it.moveToNext()) {
                    val count = it.getInt(0)
                    LogUtil.d(TAG, "pruneRecycleThumbnails count $count")
                    if (count <= 0) {
                        ThumbFile.deleteRecycleThumbnails()
                    }
                }
            }
        }
    }

    /**
     * Deletes the thumbnail rows and files for one media id. uri must be a collection path that
     * getThumbnailTable accepts once the id is appended (images/media, video/media, media or
     * recycle/media), otherwise IllegalArgumentException. Paths are collected before the delete,
     * and a file that fails to delete is logged while the rest are still deleted.
     */
    private fun removeThumbnailFor(uri: Uri, id: Long) {
        LogUtil.d(TAG, "removeThumbnailFor $uri $id")
        val db = mAlbumSQLiteOpenHelper.readableDatabase
        val besDeleted = HashSet<String>()
        var c: Cursor? = null
        try {
            c = db.query(getThumbnailTable(ContentUris.withAppendedId(uri, id)), arrayOf("_data"), "image_id=?",
                    arrayOf(id.toString()), null, null, null, null)
            while (c != null && c.moveToNext()) {
                besDeleted.add(c.getString(0))
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "removeThumbnailFor query cache path error $e")
        } finally {
            c?.close()
        }
        // The id is a Long, so placing it directly into the SQL keeps the statement numeric.
        db.execSQL("delete from ${getThumbnailTable(ContentUris.withAppendedId(uri, id))} where image_id=$id")
        for (cache in besDeleted) {
            try {
                File(cache).delete()
            } catch (e: Exception) {
                LogUtil.e(TAG, "removeThumbnailFor delete file $cache error $e")
            }
        }
    }

    /**
     * Picks the thumbnail table from the URI's match code: images/media/42 gives thumbnails, and
     * recycle/media/42 gives recycle_thumbnails.
     */
    private fun getThumbnailTable(uri: Uri): String = when (URI_MATCHER.match(uri)) {
        IMAGES_MEDIA_ID, VIDEO_MEDIA_ID, MEDIA_ID -> "thumbnails"
        MEDIA_RECYCLE_ID -> "recycle_thumbnails"
        else -> throw IllegalArgumentException("getThumbnailTable error uri $uri")
    }

    /**
     * Adds the _data path of each thumbnails row matching selection to besDeleted. A null set
     * reads nothing, and a query error is logged and leaves the set as filled so far.
     */
    private fun queryThumbnailsCache(db: SQLiteDatabase, selection: String?, selectionArgs: Array<out String>?, besDeleted: HashSet<String>?) {
        LogUtil.d(TAG, "queryThumbnailsCache $selection $selectionArgs")
        var c: Cursor? = null
        try {
            c = db.query("thumbnails", arrayOf("_data"), selection, selectionArgs, null, null, null, null)
            while (c != null && besDeleted != null && c.moveToNext()) {
                besDeleted.add(c.getString(0))
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "queryThumbnailsCache query error $e")
        } finally {
            LogUtil.d(TAG, "queryThumbnailsCache size ${besDeleted?.size}")
            c?.close()
        }
    }

    /**
     * Registers both the login-status receiver and this provider as an AccountManager listener,
     * with callbacks on the main thread and no immediate call. The flag is set only after both
     * calls succeed; an exception is printed and leaves the flag false, so a later call would try
     * again.
     */
    private fun registerLoginState() {
        try {
            if (!mAccountUpdateListenerRegistered) {
                val filter = IntentFilter("com.lenovo.leos.cloud.sync.android.intent.action.LENOVOUSER_STATUS")
                context?.registerReceiver(loginListener, filter)
                AccountManager.get(context).addOnAccountsUpdatedListener(this, null, false)
                mAccountUpdateListenerRegistered = true
                LogUtil.d(TAG, "registerLoginState")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Undoes registerLoginState only when the flag says it ran; an exception is printed and leaves
     * the flag true.
     */
    private fun unRegisterLoginState() {
        try {
            if (mAccountUpdateListenerRegistered) {
                context?.unregisterReceiver(loginListener)
                AccountManager.get(context).removeOnAccountsUpdatedListener(this)
                mAccountUpdateListenerRegistered = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Removes the receiver and the account listener after the base shutdown.
     */
    override fun shutdown() {
        super.shutdown()
        unRegisterLoginState()
    }

    /**
     * The passed list is ignored; the queued task reads AccountManager and LsfWrapper again, so
     * the signed-in account is included as well.
     */
    override fun onAccountsUpdated(accounts: Array<out Account>?) {
        scheduleBackgroundTask(BACKGROUND_TASK_UPDATE_ACCOUNTS)
    }

    /**
     * Looks up the accounts row for an account, or for DEFAULT when null, matching name and type
     * with null-aware comparisons. clean_up is bound as 0 when isCleanWhenRemoved is true and as 1
     * otherwise. simpleQueryForLong throws when no row matches, and that becomes null here.
     */
    private fun getAccountIdOrNull(accountWithDataSet: AccountWithDataSet?): Long? {
        val account = accountWithDataSet ?: AccountWithDataSet.DEFAULT
        val db = mAlbumSQLiteOpenHelper.writableDatabase
        // ?1 and ?2 each appear twice but are bound once, so a null name matches only rows whose
        // name is NULL, where a plain = comparison with NULL is never true.
        val sql = "SELECT _id FROM accounts WHERE ((?1 IS NULL AND account_name IS NULL) OR (account_name=?1)) AND " +
                "((?2 IS NULL AND account_type IS NULL) OR (account_type=?2)) AND clean_up=?3"
        return db.compileStatement(sql).use { stmt ->
            DatabaseUtils.bindObjectToProgram(stmt, 1, account.accountName)
            DatabaseUtils.bindObjectToProgram(stmt, 2, account.accountType)
            DatabaseUtils.bindObjectToProgram(stmt, 3, if (account.isCleanWhenRemoved) 0 else 1)
            try {
                stmt.simpleQueryForLong()
            } catch (e: Exception) {
                LogUtil.e(TAG, "getAccountIdOrNull $account error $e")
                null
            }
        }
    }

    /**
     * Loads the stored accounts into a set, and into knownAccount when one is given, then compares
     * them with the current list by Account equality. Stored {A, B} against current {A} is a
     * change, and {A} against {A} is not. Any stored rows against a null or empty list is a
     * change, while no stored rows counts as unchanged whatever the list holds. Reaching the set
     * comparison means accounts is non-null and non-empty, which the !! relies on.
     */
    private fun checkAccountsChanged(accounts: Array<out Account>?, knownAccount: HashSet<AccountWithDataSet>? = null): Boolean {
        val db = mAlbumSQLiteOpenHelper.readableDatabase
        val needAccountName = HashSet<Account>()
        db.query("accounts", arrayOf("account_name", "account_type", "clean_up"), null, null, null, null, null).use { c ->
            while (c != null && c.moveToNext()) {
                val account = Account(c.getString(0), c.getString(1))
                needAccountName.add(account)
                // clean_up 0 is passed to AccountWithDataSet.get as true, the same mapping
                // getAccountIdOrNull uses when it binds clean_up.
                knownAccount?.add(AccountWithDataSet.get(account, (c.getInt(2) == 0)))
            }
        }
        if (accounts.isNullOrEmpty() && needAccountName.isNotEmpty()) {
            return true
        }
        if (needAccountName.isEmpty()) {
            return false
        }
        val accountMap = HashSet<Account>()
        accountMap.addAll(accounts!!)
        // Set equality ignores order and duplicates, so the same accounts in a different order
        // count as unchanged.
        return (needAccountName != accountMap)
    }
}
