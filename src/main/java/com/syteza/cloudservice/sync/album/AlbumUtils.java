/*
 * Keeps a local provider-side mirror of a cloud photo library in step with the server, and adds
 * helpers for album naming, album classification and auto-backup sizing. The sync entry points
 * (syncAlbum, syncMedia, syncMediaByIds, syncRecycleMedia and the two deleted-stat methods) read
 * from the cloud managers and DAOs. They write album, media, path and recycle rows through
 * ContentProviderOperation batches under CloudAlbumProvider's media URI, and cleanup then deletes
 * local rows the server did not report. Rows are matched by account name and type, while deletes
 * filter on the local account row id from queryAccount. Long loops call isSyncCanceled, which
 * turns a thread interrupt into an exception so a canceled sync stops between steps.
 */
package com.syteza.cloudservice.sync.album;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.ImageDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.NetWorkImageDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.RecycleImageDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.BackupAlbumInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageDetail;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimelineAlbum;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.ImageManager;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaManager;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudImageManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudMediaManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.syteza.cloudservice.album.CloudAlbumProvider;
import com.syteza.cloudservice.sync.dao.LeSyncStat;
import com.syteza.cloudservice.sync.dao.LeSyncStatDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static methods and string constants, with no mutable fields, so each call works from its
 * arguments, the content resolver and the manager or DAO singletons it fetches.
 */
public class AlbumUtils {

    public static final String WEIXIN = "WeiXin";

    public static final String SCREENSHOTS = "Screenshots";

    public static final String SCREENRECORDER = "Screenrecorder";

    public static final String CAMERA = "Camera";

    public static final String  BLUETOOTH = "Bluetooth";

    /**
     * Server path that syncMediaByIds posts its JSON array of media ids to.
     */
    public static final String QUERY_MEDIA_BY_ID = "v5/photo/metaInfo";

    public static final String MOTO_SCREENRECORDER = "Screenrecord";

    /**
     * Builds one ImageInfo from a server media JSON string, creating a VideoImageInfo when
     * mediaType is 1 and a plain ImageInfo otherwise. Absent optional keys become 0 or empty
     * strings. Any JSONException is printed and logged, and null is returned; syncMediaByIds then
     * drops that entry.
     */
    public static ImageInfo parseJson(String object) {
        try {
            JSONObject jsonObject = new JSONObject(object);
            ImageInfo imageInfo;
            if(jsonObject.optInt("mediaType") == 1) {
                imageInfo = new VideoImageInfo();
            } else {
                imageInfo = new ImageInfo();
            }
            imageInfo._id = jsonObject.optLong("id");
            // Reads albumid and falls back to albumId, so either spelling fills bucketId; with
            // neither key bucketId is an empty string.
            imageInfo.bucketId = jsonObject.optString("albumid", jsonObject.optString("albumId"));
            imageInfo.title = jsonObject.optString("name");
            imageInfo.dataPath = jsonObject.optString("url");
            imageInfo.thumbnail = jsonObject.optString("thumbnail");
            imageInfo.orderTime = jsonObject.optLong("orderTime");
            imageInfo.size = jsonObject.optLong("size");
            imageInfo.downUrl = jsonObject.optString("downurl");
            // supportRange defaults to true when the key is absent; every other boolean or number
            // here defaults to false or 0.
            imageInfo.supportRange = jsonObject.optBoolean("supportRange", true);
            imageInfo.storageType = jsonObject.optString("type");
            imageInfo.cacheKey = jsonObject.optString("cacheKey");
            imageInfo.originalAdlerKey = jsonObject.optString("origin");
            imageInfo.realAdlerKey = jsonObject.optString("compressed");
            imageInfo.updateTime = jsonObject.optLong("updateTime");
            imageInfo.originalTime = jsonObject.optLong("originalTime");
            imageInfo.width = jsonObject.optLong("width");
            imageInfo.height = jsonObject.optLong("height");
            // Unlike the opt calls above, getString throws when thumb200 is missing, so such an
            // entry goes to the catch and yields null.
            imageInfo.thumail_200_url = jsonObject.getString("thumb200");
            return imageInfo;
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.e("AlbumUtils", "parseJson " + e);
            return null;
        }
    }

    /**
     * Normalizes the name with formatAlbumName, then returns the path of the first LeSyncStat row
     * with that album_name. With no matching row it falls back to the largest storage root plus
     * /Photo/; for example, a root of /storage/emulated/0 gives /storage/emulated/0/Photo/.
     */
    public static String getAlbumDefaultRoot(String albumName) {
        albumName = LeSyncStatDao.formatAlbumName(albumName);
        List<LeSyncStat> stats = LeSyncStatDao.getInstance().queryBy("album_name=?", new String[] { albumName });
        if (stats == null || stats.isEmpty()) {
            return ExternalStorage.getBiggestStorageRootPath() + "/Photo/";
        } else {
            return stats.get(0).path;
        }
    }

    /**
     * Renames every LeSyncStat row whose album_name equals oldAlbumName, matched exactly as passed
     * without formatAlbumName, and saves them together. Returns the save result, or true when no
     * row matched, so false only comes from a failed save.
     */
    public static boolean updateAlbumName(String oldAlbumName, String newAlbumName) {
        List<LeSyncStat> stats = LeSyncStatDao.getInstance().queryBy("album_name=?", new String[] { oldAlbumName });
        if (stats != null && !stats.isEmpty()) {
            for (LeSyncStat s : stats) {
                s.albumName = newAlbumName;
            }
            return LeSyncStatDao.getInstance().save(stats);
        }
        return true;
    }

    /**
     * Sends the cloud an Album that carries only the id and the new name. Returns what updateAlbum
     * reports; IO, JSON or cancel failures are printed and give false.
     */
    public static boolean renameCloudAlbumName(Context context, String albumId, String albumName) {
        ImageManager imageManager = CloudImageManagerImpl.getInstance(context);
        Album cloudAlbum = new Album();
        cloudAlbum.albumId = albumId;
        cloudAlbum.albumName = albumName;
        try {
            boolean success = imageManager.updateAlbum(cloudAlbum);
            return success;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UserCancelException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True for a non-null name equal to Camera in any case, or exactly equal to the localized
     * literal; getAlbumType checks this before any other type.
     */
    public static boolean isCameraAlbum(String albumName) {
        try {
            if (null != albumName) {
                if (albumName.equalsIgnoreCase(CAMERA) || albumName.equals("相机")) {
                    return true;
                }
            }
        } catch (Exception ignore) {

        }
        return false;
    }

    /**
     * True only when the name equals WeiXin ignoring case; null gives false. getAlbumType maps
     * such albums to type 3.
     */
    public static boolean isWeiXinAlbum(String albumName) {
        try {
            if (null != albumName) {
                if (albumName.equalsIgnoreCase(WEIXIN)) {
                    return true;
                }
            }
        } catch (Exception ignore) {

        }
        return false;
    }

    /**
     * Case-insensitive match against ScreenShots, so Screenshots or SCREENSHOTS also give true;
     * null gives false.
     */
    public static boolean isScreenShotsAlbum(String albumName) {

        try {
            if (null != albumName) {
                if (albumName.equalsIgnoreCase("ScreenShots".toString())) {
                    return true;
                }
            }
        } catch (Exception ignore) {

        }
        return false;
    }

    /**
     * Returns true only when the name equals Screenrecorder ignoring case; null gives false.
     */
    public static boolean isScreenRecorder(String albumName) {
        try {
            if (null != albumName) {
                albumName.equalsIgnoreCase(MOTO_SCREENRECORDER);
                if (albumName.equalsIgnoreCase("Screenrecorder")) {
                    return true;
                }
            }
        } catch (Exception ignore) {

        }
        return false;
    }

    /**
     * Case-insensitive match against the Bluetooth constant; null gives false.
     */
    public static boolean isBlueTooth(String albumName) {
        try {
            if (null != albumName) {
                if (albumName.equalsIgnoreCase(BLUETOOTH)) {
                    return true;
                }
            }
        } catch (Exception ignore) {

        }
        return false;
    }

    /**
     * Asks the cloud to create an album with this name, using the application context. Returns the
     * string createAlbum returns, or null after printing an IO, JSON or cancel failure.
     */
    public static String createAlbum(String albumName) {
        ImageManager imageManager = CloudImageManagerImpl.getInstance(TheApp.getApp());
        Album album = new Album();
        album.albumName = albumName;
        try {
            return imageManager.createAlbum(album);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UserCancelException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any exception from the media manager is printed and null is returned, so callers must handle
     * a null detail.
     */
    public static ImageDetail queryImageDetail(String albumId, String mediaId) {
        MediaManager mediaManager = CloudMediaManagerImpl.getInstance();
        ImageDetail detail = null;
        try {
            // LPCSManager.fetchPhotoDetails passes the media's cloud id first and the language
            // second, so the first argument is the id the detail is asked for.
            detail = mediaManager.getImageDetail(albumId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return detail;
    }

    /**
     * Refreshes specific media rows from the server, and does nothing when no user is logged in.
     * Recycle-bin rows for the ids are deleted first. The ids are then posted as a JSON array,
     * e.g. ["12","15"], and every parsable entry of the returned data is inserted into the media
     * table by replaceMedias. A response whose result is not true throws an Exception carrying the
     * raw body.
     */
    public static void syncMediaByIds(Context ctx, List<String> ids) throws Exception {
        if (!LsfWrapper.isUserLogin(ctx)) {
            LogUtil.e("AlbumUtils", "syncMediaByIds account info error");
            return;
        }

        String userName = LsfWrapper.getUserName();
        // The account name comes from the logged-in user and the type is fixed; the delete and
        // insert helpers resolve this pair to the local account row.
        Account account = new Account(userName, "com.lenovo.lsf.account");
        // Runs before the server request, so these ids leave the local recycle table even if the
        // request later fails or returns no data.
        deleteRecycleMedias(ctx, ids, account);

        HttpRequestMachine httpMachine = new HttpRequestMachine();
        LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
        // The request URI joins the photo server address, the metaInfo path and the current id
        // taken from LcpConfigHub.
        BizURIRoller rollUri = new BizURIRoller(LDSUtil.getPhotoServer(),
                QUERY_MEDIA_BY_ID
                , lenovoId
                , "photo.cloud.example");
        JSONArray jsonArray = new JSONArray();
        for (String v : ids) {
            jsonArray.put(v);
        }
        String json = httpMachine.postJsonForJson(rollUri
                , jsonArray.toString());
        // The whole body is parsed as one object; invalid JSON throws JSONException out to the
        // caller.
        JSONObject retJsonObject = new JSONObject(json);
        // Only result true is accepted; a true result with a missing or empty data array changes
        // nothing further.
        if (retJsonObject.optBoolean("result")) {
            JSONArray jsonData = retJsonObject.optJSONArray("data");
            if (jsonData != null && jsonData.length() > 0) {
                List<ImageInfo> imageInfoList = new ArrayList<>();
                for (int i = 0; i < jsonData.length(); i++) {
                    // Each element is read as a string and parsed again; entries that parseJson
                    // rejects are skipped rather than failing the whole list.
                    ImageInfo imageInfo = parseJson(jsonData.getString(i));
                    if (imageInfo != null) {
                        imageInfoList.add(imageInfo);
                    }
                }
                replaceMedias(ctx, imageInfoList,  new Account(userName, "com.lenovo.lsf.account"));
            }
        } else {
            throw new Exception(json + "error");
        }
    }

    /**
     * Deletes local recycle rows of this account whose cloud_id is in ids. A null or empty list,
     * or an account with no local row (queryAccount gives -1), deletes nothing. The ids are joined
     * directly into the IN list, e.g. ["7","9"] gives cloud_id in (7,9), and deleted_anyway=1 is
     * passed to the provider as a query parameter.
     */
    private static void deleteRecycleMedias(Context context, List<String> ids, Account account) {
        if (ids != null && ids.size() != 0) {
            long accountId = queryAccount(context, account.name, account.type);
            if (accountId < 0) {
                LogUtil.e("AlbumUtils", "deleteRecycleMedias account " + account.name + "  " + account.type + "  do not exist");
                return;
            }
            Uri uri = Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), "recycle/media").buildUpon().appendQueryParameter("deleted_anyway", "1").build();
            int count = context.getContentResolver().delete(uri, "cloud_id in (" + TextUtils.join(",", ids)+")"+ " and account=?", new String[]{String.valueOf(accountId)});
            LogUtil.d("AlbumUtils", "deleteRecycleMedias deleted " + count + " origin size " + ids.size());
        }
    }

    /**
     * Same steps as deleteRecycleMedias, but against the main media table instead of
     * recycle/media.
     */
    private static void deleteMedias(Context context, List<String> ids, Account account) {
        if (ids != null && ids.size() != 0) {
            long accountId = queryAccount(context, account.name, account.type);
            if (accountId < 0) {
                LogUtil.e("AlbumUtils", "deleteMedias account " + account.name + "  " + account.type + "  do not exist");
                return;
            }
            Uri uri = Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), "media").buildUpon().appendQueryParameter("deleted_anyway", "1").build();
            int count = context.getContentResolver().delete(uri, "cloud_id in (" + TextUtils.join(",", ids)+")"+ " and account=?", new String[]{String.valueOf(accountId)});
            LogUtil.d("AlbumUtils", "deleteMedias deleted " + count + " origin size " + ids.size());
        }
    }

    /**
     * Inserts one media row per ImageInfo, resolving each bucketId to a local album id through
     * queryAlbum, which creates the album row when it is missing. Operations are applied in
     * batches, and path rows are added afterwards by insertMediaPaths. Failures while adding paths
     * are logged and not rethrown.
     */
    private static void replaceMedias(Context context, List<ImageInfo> imageInfoList, Account account) {
        String preAlbumId = null;
        long albumId = -1;
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Uri uri = Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), "media");
        for (ImageInfo info : imageInfoList) {
            // queryAlbum runs only when bucketId differs from the previous item or no id is known
            // yet. For example, buckets A, A, B, A cost three lookups, so input grouped by album
            // needs one lookup per album.
            if (!Objects.equals(preAlbumId, info.bucketId) || (albumId == -1)) {
                albumId = queryAlbum(context, info.bucketId, info.bucketDisplayName, account);
            }
            preAlbumId = info.bucketId;
            // Timestamps are stored in seconds (milliseconds / 1000), and deleted is 0, so
            // syncMediaDeletedStat, which reads deleted=1 rows, does not pick the new row up.
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri)
                    .withValue("date_added", System.currentTimeMillis() / 1000)
                    .withValue("date_modified", System.currentTimeMillis() / 1000)
                    .withValue("album_id", albumId)
                    .withValue("account_name", account.name)
                    .withValue("account_type", account.type)
                    .withValue("cloud_id", info._id)
                    .withValue("mime_type", info.getMediaType())
                    .withValue("deleted", 0)
                    .withValue("supportRange", info.supportRange ? 1 : 0);
            if (info.cacheKey != null) {
                builder.withValue("cache_key", info.cacheKey);
            }
            if (info.storageType != null) {
                builder.withValue("source", info.storageType);
            }
            // original_time prefers originalTime and falls back to orderTime; when both are 0 or
            // less the column is not set.
            if(info.originalTime > 0) {
                builder.withValue("original_time", info.originalTime);
            } else if(info.orderTime > 0) {
                builder.withValue("original_time", info.orderTime);
            }
            if(info.updateTime > 0) {
                builder.withValue("backup_time", info.updateTime);
            }

            // Optional columns are written only for non-null or positive values, so missing server
            // data leaves the provider's defaults in place instead of writing nulls or zeros.
            if (info.realAdlerKey != null) {
                builder.withValue("compressd", info.realAdlerKey);
            }
            if (info.originalAdlerKey != null) {
                builder.withValue("origin", info.originalAdlerKey);
            }
            if (info.title != null) {
                builder.withValue("title", info.title);
            }
            if (info.size > 0) {
                builder.withValue("_size", info.size);
            }
            if (info.height > 0) {
                builder.withValue("height", info.height);
            }
            if (info.width > 0) {
                builder.withValue("width", info.width);
            }
            // Cover columns are written only when isCover is set, and isCover is then stored as 1.
            if (info.isCover) {
                builder.withValue("cover_order", info.coverOrder).withValue("isCover", info.isCover ? 1 : 0);
            }
            operations.add(builder.build());
            // The flush happens once the list passes 20, so each full batch holds 21 operations;
            // for example, 50 items are applied as 21, 21 and a final 8.
            if (operations.size() > 20) {
                applayBatch(context, "com.lenovo.leos.cloud.sync.CloudAlbum", operations);
                operations.clear();
            }
        }
        if (operations.size() > 0) {
            applayBatch(context, "com.lenovo.leos.cloud.sync.CloudAlbum", operations);
        }
        operations.clear();
        try {
            // Path rows need the local _id of each media row, so they are written only after every
            // batch above has been applied.
            insertMediaPaths(context, account, imageInfoList);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("AlbumUtils", "replaceMedias " + e);
        }
    }

    /**
     * Applies the operations to the authority in one applyBatch call.
     * OperationApplicationException and RemoteException are logged and swallowed, so callers get
     * no failure signal and go on with their next step; other runtime exceptions propagate.
     */
    private static void applayBatch(Context context, String authority, ArrayList<ContentProviderOperation> operations) {
        try {
            context.getContentResolver().applyBatch(authority, operations);
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            LogUtil.e("AlbumUtils", "applayBatch " + e);
        } catch (RemoteException e) {
            e.printStackTrace();
            LogUtil.e("AlbumUtils", "applayBatch " + e);
        }
    }

    /**
     * Returns the _id of the local account row matching name and type, or -1 when there is no such
     * row or the cursor is null. The delete and cleanup helpers put this id into their account=?
     * clause.
     */
    private static long queryAccount(Context context, String name, String type) {
        long accountId = -1;
        Uri uri = Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), "account");
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, "account_name=? and account_type=?", new String[]{name, type}, null)) {
            if (cursor != null && cursor.moveToNext()) {
                accountId = cursor.getLong(0);
            }
        }
        return accountId;
    }

    /**
     * Find-or-create for an album row. It returns the _id of the row with this cloud id for the
     * account; otherwise it inserts a row with account, cloud id and name and returns the id taken
     * from the new URI. Because of this, syncMedia and replaceMedias can link media even when
     * syncAlbum has not created their album.
     */
    private static long queryAlbum(Context context, String cloudId, String albumName, Account account) {
        Uri uri = Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), "album");
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"},
                "cloud_id=? and account_type=? and account_name=?",
                new String[]{cloudId, account.type, account.name}, null)) {
            if (cursor != null && cursor.moveToNext()) {
                LogUtil.d("AlbumUtils", "queryAlbum find albumId");
                return cursor.getLong(0);
            }
        }

        ContentValues values = new ContentValues();
        values.put("account_name", account.name);
        values.put("account_type", account.type);
        values.put("cloud_id", cloudId);
        values.put("album_name", albumName);
        // ContentUris.parseId reads the last path segment of the insert URI; a URI without one
        // yields -1, which syncMedia's albumId < 0 check skips.
        long id = ContentUris.parseId(context.getContentResolver().insert(uri, values));
        LogUtil.d("AlbumUtils", "queryAlbum new albumId " + id);
        return id;
    }

    /**
     * A null album, or one whose cover list holds any image with a negative _id, counts as
     * virtual, and syncAlbum and syncMedia skip it. An album with a null or empty cover list
     * counts as real.
     */
    private static boolean isVirtualAlbum(Album album) {
        if (album == null) {
            return true;
        }
        if (album.coverImageList != null && album.coverImageList.size() > 0) {
            for (ImageInfo info : album.coverImageList) {
                if (info._id < 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mirrors the server's album list into the local album table for one account and returns that
     * list, or null on a null server list, a cancel or any failure. Each non-virtual album is
     * inserted with its cloud id and name, and its new cover images are written as media updates.
     * When the loop ends, cleanup deletes every album row of the account whose _id was not
     * collected in this run.
     */
    public static List<Album> syncAlbum(Context context, Account account) {
        if (account == null) {
            LogUtil.e("AlbumUtils", "syncAlbum no account ");
            return null;
        }
        ImageManager imageManager = CloudImageManagerImpl.getInstance(context);
        List<Album> albumList;
        try {
            long startTime = System.currentTimeMillis();
            albumList = imageManager.getAlbumListV5();
            LogUtil.d("AlbumUtils", "query album list cost " + (System.currentTimeMillis() - startTime));
            if (albumList == null) {
                return null;
            }
            // Checked once right after the network call, so an interrupt during the fetch stops
            // the sync before any local write.
            isSyncCanceled();
            startTime = System.currentTimeMillis();
            Uri uri = Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), "album");
            List<Long> albumIds = new ArrayList<>();
            for (Album album : albumList) {
                if (isVirtualAlbum(album)) {
                    LogUtil.d("AlbumUtils", "skip album " + album.albumName);
                    continue;
                }
                // On cancel, the albums inserted so far are kept and every other album row of the
                // account is removed. The exception is then rethrown to the outer catch, which
                // returns null.
                try {
                    isSyncCanceled();
                } catch (Exception e) {
                    LogUtil.d("AlbumUtils", "syncAlbum canceled and cleanup");
                    cleanup(context, uri, account, "_id", albumIds);
                    throw e;
                }
                ContentValues values = new ContentValues();
                values.put("date_added", System.currentTimeMillis() / 1000);
                values.put("date_modified", System.currentTimeMillis() / 1000);
                values.put("account_name", account.name);
                values.put("account_type", account.type);
                values.put("cloud_id", album.albumId);
                values.put("album_name", album.albumName);
                // Only ids from non-null insert URIs reach albumIds, so an album whose insert
                // returns null is removed by the final cleanup together with albums the server no
                // longer lists.
                Uri insertAlbumUri = context.getContentResolver().insert(uri, values);
                if (insertAlbumUri != null) {
                    long albumId = ContentUris.parseId(insertAlbumUri);
                    albumIds.add(Long.valueOf(albumId));
                    LogUtil.d("AlbumUtils", "insert album " + album.albumName + " id " + albumId);
                    if (albumId >= 0 && album.coverImageList != null) {
                        // Covers already stored for this album are skipped by cloud_id, so
                        // repeated syncs write only new covers; for example, stored covers 5 and 6
                        // with server covers 5 and 7 write only 7.
                        List<Long> oldCovers = queryAlbumCovers(context, account, String.valueOf(albumId));
                        List<ImageInfo> newCovers = new ArrayList<>();
                        for (ImageInfo info : album.coverImageList) {
                            if (!oldCovers.contains(info._id)) {
                                newCovers.add(info);
                            }
                        }

                        if (!newCovers.isEmpty()) {
                            // No cover id list is passed, so isCover is whatever each ImageInfo
                            // from getAlbumListV5 already carries.
                            applayInsertImages(context, newCovers, account, String.valueOf(albumId), null);
                        }
                    }
                }
            }
            LogUtil.d("AlbumUtils", "insert album list cost " + (System.currentTimeMillis() - startTime));
            // Runs only after the whole loop, with every id from this run; an empty id list
            // deletes every album row of the account.
            cleanup(context, uri, account, "_id", albumIds);
        } catch (UserCancelException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("AlbumUtils", "syncAlbum " + e);
            return null;
        }
        return albumList;
    }

    /**
     * Pages through all cloud photos, 500 per request, and writes each page's images for
     * non-virtual, non-empty albums into the media table under their local album id. The cloud ids
     * of all written images are collected, and in the finally block cleanup deletes media rows of
     * the account whose cloud_id is not among them.
     */
    public static void syncMedia(Context context, Account account) {
        if (account == null) {
            LogUtil.e("AlbumUtils", "syncMedia no account ");
            return;
        }
        ImageManager imageManager = CloudImageManagerImpl.getInstance(context);
        List<Long> cloudIds = new ArrayList<>();
        int count = -1;
        try {
            count = imageManager.getCloudPhotoCount();
            // The return still runs the finally block with count 0, so cleanup there receives an
            // empty list and deletes every media row of the account.
            if (count == 0) {
                LogUtil.d("AlbumUtils", "syncMedia no medias");
                return;
            }
            // The page count is ceil(count / 500.0); for example, 1200 photos need 3 pages. A
            // negative count gives no pages, and since count stays below 0, no cleanup runs.
            int pageTimes = (int) Math.ceil(count / 500.0);
            for (int i = 0; i < pageTimes; i++) {
                isSyncCanceled();
                // The second argument to getCloudPhotoInfos is 500 while the page ends before
                // count, otherwise the remainder. For 1200 this gives 500, 500, then 1200 - 1000 =
                // 200. For exactly 1000, the second page takes the remainder branch and still asks
                // for 500.
                int retain = count - i * 500;
                // 页号从0开始
                List<Album> albums = imageManager.getCloudPhotoInfos(i * 500, (i + 1) * 500 - count < 0 ? 500 : retain);

                for (Album album : albums) {
                    if (isVirtualAlbum(album)) {
                        LogUtil.d("AlbumUtils", "syncMedia skip " + album.albumName);
                        continue;
                    }

                    // Albums reporting no images are skipped, so their media ids never reach
                    // cloudIds and the final cleanup removes those rows.
                    if(album.getTotalImageCount() <= 0) {
                        LogUtil.d("AlbumUtils", "album " + album.albumName + " with no images");
                        continue;
                    }
                    // queryAlbum creates the album row if syncAlbum has not, so a negative id only
                    // comes from an insert URI without an id segment.
                    long albumId = queryAlbum(context, album.albumId, album.albumName, account);
                    if(albumId < 0) {
                        LogUtil.w("AlbumUtils", "syncMedia can not find local album info against " + album.albumName);
                        continue;
                    }
                    // Every returned id is kept for the final cleanup, whether or not its update
                    // matched a local row.
                    List<Long> ids = applayInsertImages(context, album.imagesList, account, String.valueOf(albumId), null);
                    cloudIds.addAll(ids);

                }
            }
        } catch (Exception e) {
            LogUtil.e("AlbumUtils", "syncMedia " + e);
            // a failed or canceled sync must not clean up local media
            count = -1;
        }  finally {
            LogUtil.d("AlbumUtils", "syncMedia count " + count);
            // Cleanup runs only when count is 0 or more. That covers a finished run and the
            // zero-count return; a failed count request or a thrown exception leaves count at -1
            // and keeps local media.
            if (count >= 0) {
                cleanup(context, Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), "media"), account, "cloud_id", cloudIds);
            }
        }
    }

    /**
     * Writes the image rows of one local album and returns the cloud ids of all given infos in
     * order. Infos whose id is in coverImageIdList are first flagged as covers on the ImageInfo
     * object itself, so the caller's objects keep the flag afterwards. Operations are applied in
     * batches of 21 as in replaceMedias, then path rows are added by insertMediaPaths. A null list
     * writes nothing and returns an empty list.
     */
    public static List<Long> applayInsertImages(Context context, List<ImageInfo> imageInfoList, Account account, String albumId, List<Long> coverImageIdList) {
        List<Long> imageIds = new ArrayList<>();
        if (imageInfoList != null) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            Uri uri = Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), "media");
            for (ImageInfo info : imageInfoList) {
                if (coverImageIdList != null && coverImageIdList.contains(info._id)) {
                    info.isCover = true;
                }
                imageIds.add(info._id);
                // Each operation is an update, not an insert; it is selected by cloud_id alone,
                // without an account condition, and it also sets album_cloud_id from bucketId.
                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri)
                        .withSelection("cloud_id=?", new String[]{String.valueOf(info._id)})
                        .withValue("date_added", System.currentTimeMillis() / 1000)
                        .withValue("date_modified", System.currentTimeMillis() / 1000)
                        .withValue("album_id", albumId)
                        .withValue("account_name", account.name)
                        .withValue("account_type", account.type)
                        .withValue("supportRange", info.supportRange ? 1 : 0)
                        .withValue("album_cloud_id", info.bucketId)
                        .withValue("cloud_id", info._id)
                        .withValue("mime_type", info.getMediaType());
                if (info.cacheKey != null) {
                    builder.withValue("cache_key", info.cacheKey);
                }
                if (info.storageType != null) {
                    builder.withValue("source", info.storageType);
                }
                if(info.originalTime > 0) {
                    builder.withValue("original_time", info.originalTime);
                } else if(info.orderTime > 0) {
                    builder.withValue("original_time", info.orderTime);
                }
                if(info.updateTime > 0) {
                    builder.withValue("backup_time", info.updateTime);
                }

                if (info.realAdlerKey != null) {
                    builder.withValue("compressd", info.realAdlerKey);
                }
                if (info.originalAdlerKey != null) {
                    builder.withValue("origin", info.originalAdlerKey);
                }
                if (info.title != null) {
                    builder.withValue("title", info.title);
                }
                if (info.size > 0) {
                    builder.withValue("_size", info.size);
                }
                if (info.height > 0) {
                    builder.withValue("height", info.height);
                }
                if (info.width > 0) {
                    builder.withValue("width", info.width);
                }
                if (info.isCover) {
                    builder.withValue("cover_order", info.coverOrder).withValue("isCover", info.isCover ? 1 : 0);
                }
                operations.add(builder.build());
                if (operations.size() > 20) {
                    applayBatch(context, "com.lenovo.leos.cloud.sync.CloudAlbum", operations);
                    operations.clear();
                }
            }
            if (operations.size() > 0) {
                applayBatch(context, "com.lenovo.leos.cloud.sync.CloudAlbum", operations);
                operations.clear();
            }
            LogUtil.d("AlbumUtils", "insert images " + imageInfoList.size());
            insertMediaPaths(context, account, imageInfoList);
        }
        return imageIds;
    }

    /**
     * For each info, looks up the local media _id by cloud id and account and passes it to
     * insertMediaPath; infos with no local row are skipped. The first exception is logged and ends
     * the whole loop, so the remaining infos get no path rows.
     */
    private static void insertMediaPaths(Context context, Account account, List<ImageInfo> imageInfoList) {
        if (imageInfoList != null && imageInfoList.size() != 0) {
            for (ImageInfo info : imageInfoList) {
                try (Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), "media"), new String[]{"_id"}, "cloud_id=? and account_name=? and account_type=?", new String[]{String.valueOf(info._id), account.name, account.type}, null)) {
                    LogUtil.d("AlbumUtils", "insertMediaPaths find Local imageInfo " + (cursor == null ? 0 : cursor.getCount()));
                    if (cursor != null && cursor.moveToNext()) {
                        insertMediaPath(context, String.valueOf(cursor.getLong(0)), info);
                    }
                } catch (Exception e) {
                    LogUtil.e("AlbumUtils", "insertMediaPaths " + e);
                    return;
                }
            }
        }
    }

    /**
     * Builds up to four path rows for one media row, keyed by json_key thumbnail, downurl,
     * thumb200 and url. Each row holds the matching URL in _data and is linked by image_id. Videos
     * go to video/path and every other info goes to images/path; empty or null URLs are skipped,
     * and all rows are applied in one batch.
     */
    public static void insertMediaPath(Context context, String imageId, ImageInfo info) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        String path = info instanceof VideoImageInfo ? "video/path" : "images/path";
        if (!TextUtils.isEmpty(info.thumbnail)) {
            operations.add(ContentProviderOperation.newInsert(Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), path)).withValue("json_key", "thumbnail").withValue("image_id", imageId).withValue("_data", info.thumbnail).withValue("date_added", System.currentTimeMillis() / 1000).withValue("date_modified", System.currentTimeMillis() / 1000).build());
        }
        if (!TextUtils.isEmpty(info.downUrl)) {
            operations.add(ContentProviderOperation.newInsert(Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), path)).withValue("json_key", "downurl").withValue("image_id", imageId).withValue("_data", info.downUrl).withValue("date_added", System.currentTimeMillis() / 1000).withValue("date_modified", System.currentTimeMillis() / 1000).build());
        }
        if (!TextUtils.isEmpty(info.thumail_200_url)) {
            operations.add(ContentProviderOperation.newInsert(Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), path)).withValue("json_key", "thumb200").withValue("image_id", imageId).withValue("_data", info.thumail_200_url).withValue("date_added", System.currentTimeMillis() / 1000).withValue("date_modified", System.currentTimeMillis() / 1000).build());
        }
        if (!TextUtils.isEmpty(info.dataPath)) {
            operations.add(ContentProviderOperation.newInsert(Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), path)).withValue("json_key", "url").withValue("image_id", imageId).withValue("_data", info.dataPath).withValue("date_added", System.currentTimeMillis() / 1000).withValue("date_modified", System.currentTimeMillis() / 1000).build());
        }

        applayBatch(context, "com.lenovo.leos.cloud.sync.CloudAlbum", operations);
    }

    /**
     * Returns the cloud ids of rows flagged isCover=1 in this local album for the account. A
     * failure is logged and yields an empty list, which makes syncAlbum treat every server cover
     * as new.
     */
    private static List<Long> queryAlbumCovers(Context context, Account account, String albumId) {
        try (Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), "media"), new String[]{"cloud_id"}, "isCover=? and album_id=? and account_name=? and account_type=?", new String[]{"1", albumId, account.name, account.type}, null)) {
            List<Long> imageIdList = new ArrayList<>();
            while (cursor != null && cursor.moveToNext()) {
                imageIdList.add(cursor.getLong(0));
            }
            return imageIdList;
        } catch (Exception e) {
            LogUtil.e("AlbumUtils", "queryAlbumCovers " + e);
            return Collections.emptyList();
        }
    }

    /**
     * Deletes rows of the account from uri whose idColumn value is not in keepIds, with
     * deleted_anyway=1 appended to the URI. For example, keepIds [3, 8] with idColumn _id builds
     * "_id not in(3,8) and account=?". A null or empty keepIds deletes every row of the account,
     * and an unknown account passes -1.
     */
    private static void cleanup(Context context, Uri uri, Account account, String idColumn, List<Long> keepIds) {
        int effected = 0;
        Uri deleteUri = uri.buildUpon().appendQueryParameter("deleted_anyway", "1").build();
        long accountId = queryAccount(context, account.name, account.type);
        if (keepIds == null || keepIds.isEmpty()) {
            effected = context.getContentResolver().delete(deleteUri, "account=?", new String[]{String.valueOf(accountId)});
        } else {
            effected = context.getContentResolver().delete(deleteUri, idColumn + " not in(" + TextUtils.join(",", keepIds) + ") and account=?", new String[]{String.valueOf(accountId)});
        }
        LogUtil.d("AlbumUtils", "cleanup " + uri + " count " + effected);
    }

    /**
     * Throws when the current thread's interrupt flag is set. isInterrupted does not clear the
     * flag, so every later check in the same run also throws.
     */
    private static void isSyncCanceled() throws Exception {
        if (Thread.currentThread().isInterrupted()) {
            throw new Exception("sync canceled");
        }
    }

    /**
     * Replaces the local recycle table with the server's recycle bin. It reads the count from
     * getAllPhotoParams, fetches that many items in one request from offset 0, and passes them to
     * insertRecycleMedia with cleanup on. A count of 0 or less sends an empty list, which clears
     * every recycle row of the account. All exceptions, including a missing count entry, are
     * logged and swallowed.
     */
    public static void syncRecycleMedia(Context context, Account account) {
        try {
            RecycleImageDaoImpl recycleImageDao = RecycleImageDaoImpl.getInstance(context);
            Map<String, Long> recyclePhotoParams = recycleImageDao.getAllPhotoParams();
            long RecyclePhotoCount = (long) recyclePhotoParams.get("count");
            List<ImageInfo> imageInfoList;
            if (RecyclePhotoCount <= 0) {
                LogUtil.d("AlbumUtils", "syncRecycleMedia recycle count " + RecyclePhotoCount);
                imageInfoList = new ArrayList<>();
            } else {
                imageInfoList = recycleImageDao.getImageList(0, (int) RecyclePhotoCount);
            }
            isSyncCanceled();
            insertRecycleMedia(context, account, imageInfoList, true);
        } catch (Exception e) {
            LogUtil.e("AlbumUtils", "syncRecycleMedia " + e);
        }
    }

    /**
     * Writes recycle-bin rows as updates selected by cloud_id. remain_days defaults to 30, and
     * deleted_time defaults to the current time in seconds, when the info has no positive value.
     * Afterwards, with needClearup set, recycle rows not written in this run are deleted. In both
     * modes, media rows whose cloud id was written are removed from the media table, and recycle
     * path rows are added last.
     */
    private static void insertRecycleMedia(Context context, Account account, List<ImageInfo> imageInfos, boolean needClearup) throws Exception {
        if (account == null) {
            LogUtil.e("AlbumUtils", "insertRecycleMedia no account isAll " + needClearup);
            return;
        }

        if (imageInfos != null) {
            ArrayList<ContentProviderOperation> operations = new ArrayList();
            Uri uri = Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), "recycle/media");
            List<Long> retainIds = new ArrayList<>();
            List<Long> currentIds = new ArrayList<>();
            for (ImageInfo info : imageInfos) {
                try {
                    // On cancel with needClearup set, rows from batches already applied are kept
                    // and every other recycle row of the account is deleted before the exception
                    // is rethrown; operations not yet applied are dropped.
                    isSyncCanceled();
                } catch (Exception e) {
                    if (needClearup) {
                        LogUtil.d("AlbumUtils", "insertRecycleMedia canceled and cleanup");
                        cleanup(context, uri, account, "cloud_id", retainIds);
                    } else {
                        LogUtil.d("AlbumUtils", "insertRecycleMedia canceled");
                    }
                    throw e;
                }
                currentIds.add(info._id);
                operations.add(ContentProviderOperation.newUpdate(uri).withSelection("cloud_id=?", new String[]{String.valueOf(info._id)}).withValue("date_added", System.currentTimeMillis() / 1000).withValue("date_modified", System.currentTimeMillis() / 1000).withValue("origin", info.originalAdlerKey).withValue("account_name", account.name).withValue("account_type", account.type).withValue("cloud_id", info._id).withValue("name", info.title).withValue("remain_days", info.remainDay > 0 ? info.remainDay : 30).withValue("_size", info.size).withValue("deleted_time", info.deleteTime > 0 ? info.deleteTime : System.currentTimeMillis() / 1000).withValue("mime_type", info.getMediaType()).build());
                // Ids move into retainIds only after their batch is applied; for example, 45 infos
                // commit as 21, 21 and 3, and retainIds grows by the same counts.
                if (operations.size() > 20) {
                    applayBatch(context, "com.lenovo.leos.cloud.sync.CloudAlbum", operations);
                    operations.clear();
                    retainIds.addAll(currentIds);
                    currentIds.clear();
                }
            }

            if (operations.size() > 0) {
                applayBatch(context, "com.lenovo.leos.cloud.sync.CloudAlbum", operations);
                operations.clear();
                retainIds.addAll(currentIds);
                currentIds.clear();
            }

            LogUtil.d("AlbumUtils", "insert recycle images " + imageInfos.size() + "  " + needClearup);
            if (needClearup) {
                cleanup(context, uri, account, "cloud_id", retainIds);
            }

            // Runs in both modes, so items now in the recycle bin leave the main media table; this
            // is how rows moved by syncMediaDeletedStat disappear from it.
            cleanupMediaInRecycle(context, account, "cloud_id", retainIds);

            insertRecycleMediaPaths(context, account, imageInfos);
        }
    }

    /**
     * Deletes media rows of the account whose idColumn value is in keepIds, the opposite filter to
     * cleanup; clearQuery removes any existing query before deleted_anyway=1 is added.
     */
    private static void cleanupMediaInRecycle(Context context, Account account, String idColumn, List<Long> keepIds) {
        int effected;
        Uri.Builder builder = Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), "media").buildUpon();
        Uri uri = builder.clearQuery().appendQueryParameter("deleted_anyway", "1").build();
        long accountId = queryAccount(context, account.name, account.type);
        effected = context.getContentResolver().delete(uri, idColumn + " in (" + TextUtils.join(",", keepIds) + ") and account=?", new String[]{String.valueOf(accountId)});
        LogUtil.d("AlbumUtils", "cleanupMediaInRecycle " + effected);
    }

    /**
     * Checks for cancel once, then handles each info that has at least one of url, thumbnail or
     * thumb200. It finds the info's local recycle row by cloud id and account and adds path rows.
     * A failure on one info is logged and the loop continues with the next.
     */
    private static void insertRecycleMediaPaths(Context context, Account account, List<ImageInfo> imageInfos) throws Exception {
        if (imageInfos != null && imageInfos.size() != 0) {
            isSyncCanceled();
            for (ImageInfo info : imageInfos) {
                if (TextUtils.isEmpty(info.dataPath) && TextUtils.isEmpty(info.thumbnail) && TextUtils.isEmpty(info.thumail_200_url)) {
                    LogUtil.d("AlbumUtils", "insertRecycleMediaPaths no url " + info._id);
                } else {
                    try (Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), "recycle/media"), new String[]{"_id"}, "cloud_id=? and account_name=? and account_type=?", new String[]{String.valueOf(info._id), account.name, account.type}, null)) {
                        LogUtil.d("AlbumUtils", "insertRecycleMediaPaths find Local imageInfo " + (cursor == null ? 0 : cursor.getCount()));
                        if (cursor != null && cursor.moveToNext()) {
                            insertRecycleMediaPath(context, String.valueOf(cursor.getLong(0)), info);
                        }
                    } catch (Exception e) {
                        LogUtil.e("AlbumUtils", "insertRecycleMediaPaths " + e);
                    }
                }
            }

        }
    }

    /**
     * Like insertMediaPath, but writes into recycle/path and only for the thumbnail, thumb200 and
     * url keys; downUrl is not stored here.
     */
    private static void insertRecycleMediaPath(Context context, String imageId, ImageInfo info) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        if (!TextUtils.isEmpty(info.thumbnail)) {
            operations.add(ContentProviderOperation.newInsert(Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), "recycle/path")).withValue("json_key", "thumbnail").withValue("image_id", imageId).withValue("_data", info.thumbnail).withValue("date_added", System.currentTimeMillis() / 1000).withValue("date_modified", System.currentTimeMillis() / 1000).build());
        }
        if (!TextUtils.isEmpty(info.thumail_200_url)) {
            operations.add(ContentProviderOperation.newInsert(Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), "recycle/path")).withValue("json_key", "thumb200").withValue("image_id", imageId).withValue("_data", info.thumail_200_url).withValue("date_added", System.currentTimeMillis() / 1000).withValue("date_modified", System.currentTimeMillis() / 1000).build());
        }
        if (!TextUtils.isEmpty(info.dataPath)) {
            operations.add(ContentProviderOperation.newInsert(Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), "recycle/path")).withValue("json_key", "url").withValue("image_id", imageId).withValue("_data", info.dataPath).withValue("date_added", System.currentTimeMillis() / 1000).withValue("date_modified", System.currentTimeMillis() / 1000).build());
        }

        applayBatch(context, "com.lenovo.leos.cloud.sync.CloudAlbum", operations);
    }

    /**
     * Sends local deletions to the server. It collects media rows of the account marked deleted=1
     * from inner/media and asks the server to delete them. Only when the server reports success
     * are they written into the local recycle table without cleanup, which also removes them from
     * the media table. Query or server failures are logged and leave the rows marked for the next
     * run.
     */
    public static void syncMediaDeletedStat(Context context, Account account) {
        if (account == null) {
            LogUtil.e("AlbumUtils", "syncMediaDeletedStat no account ");
            return;
        }
        List<ImageInfo> imageInfoArrayList = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), "inner/media"), new String[]{"cloud_id", "origin", "compressd", "title", "_size", "mime_type"}, "deleted=? and account_name=? and account_type=?", new String[]{"1", account.name, account.type}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ImageInfo info;
                // mime_type 0 builds an ImageInfo and any other value builds a VideoImageInfo;
                // only the id, keys, title and size are copied.
                if (cursor.getInt(5) == 0) {
                    info = new ImageInfo();
                } else {
                    info = new VideoImageInfo();
                }
                info._id = cursor.getLong(0);
                info.originalAdlerKey = cursor.getString(1);
                info.realAdlerKey = cursor.getString(2);
                info.title = cursor.getString(3);
                info.size = cursor.getLong(4);
                imageInfoArrayList.add(info);
            }
        } catch (Exception e) {
            LogUtil.e("AlbumUtils", "syncMediaDeletedStat " + e);
        }
        if (!imageInfoArrayList.isEmpty()) {
            ImageDao imageDao = new NetWorkImageDaoImpl();

            try {
                boolean deleted = imageDao.deleteImages(imageInfoArrayList);
                if (deleted) {
                    List<String> cloudIds = new ArrayList<>();
                    for (ImageInfo info : imageInfoArrayList) {
                        cloudIds.add(String.valueOf(info._id));
                    }
                    insertRecycleMedia(context, account, imageInfoArrayList, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("AlbumUtils", "syncMediaDeletedStat " + e);
            }
        }
    }

    /**
     * Sends permanent deletions from the recycle bin. It gathers recycle rows of the account
     * marked deleted=1, sends their ids and origin keys to deleteRecycleSingle, and deletes
     * locally only the ids the result returns. A null result or a missing ids entry changes
     * nothing local, so the rows stay marked and are sent again on the next call.
     */
    public static void syncRecycleMediaDeletedStat(Context context, Account account) {
        if (account == null) {
            LogUtil.e("AlbumUtils", "syncRecycleMediaDeletedStat no account ");
            return;
        }
        List<ImageInfo> imageInfoArrayList = new ArrayList<>();
        List<Long> idList = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(CloudAlbumProvider.Companion.getMEDIA_URI(), "inner/recycle/media"), new String[]{"cloud_id", "origin"}, "deleted=? and account_name=? and account_type=?", new String[]{"1", account.name, account.type}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ImageInfo info = new ImageInfo();
                info._id = cursor.getLong(0);
                info.originalAdlerKey = cursor.getString(1);
                imageInfoArrayList.add(info);
                idList.add(info._id);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("AlbumUtils", "syncRecycleMediaDeletedStat " + e);
        }

        if (!imageInfoArrayList.isEmpty()) {
            RecycleImageDaoImpl recycleImageDao = new RecycleImageDaoImpl(context);
            try {
                isSyncCanceled();
                Map<String, Object> deleted = recycleImageDao.deleteRecycleSingle(idList, imageInfoArrayList);
                if (deleted != null && deleted.get("ids") != null) {
                    List<String> realDeletedIds = new ArrayList<>();
                    // The ids entry is cast to List<Long> and null entries are skipped; for
                    // example, requested 4, 5, 6 with a returned [4, null, 6] removes local rows 4
                    // and 6 only.
                    for (Long id : (List<Long>) deleted.get("ids")) {
                        if (id != null) {
                            realDeletedIds.add(String.valueOf(id));
                        }
                    }
                    LogUtil.d("AlbumUtils", "syncRecycleMediaDeletedStat desire deleted " + TextUtils.join(",", idList) + " real deleted " + TextUtils.join(",", realDeletedIds));
                    deleteRecycleMedias(context, realDeletedIds, account);
                } else {
                    LogUtil.d("AlbumUtils", "syncRecycleMediaDeletedStat delete failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("AlbumUtils", "syncRecycleMediaDeletedStat " + e);
            }
        }
    }

    /**
     * Returns syncToggle of the first LeSyncStat whose albumName is the same reference as name or
     * equals it ignoring case; the reference check also pairs a null name with a null albumName.
     * Null stats or no match give false, so albums without a stored setting count as unselected.
     */
    private static boolean getFlagByName(List<LeSyncStat> stats, String name) {
        if (null == stats) {
            return false;
        }
        for (LeSyncStat stat : stats) {
            if (stat.albumName == name) {
                return stat.syncToggle;
            }
            if (null != stat.albumName) {
                if (stat.albumName.equalsIgnoreCase(name)) {
                    return stat.syncToggle;
                }
            }
        }
        return false;
    }

    /**
     * Pairs each album with its type and its stored backup toggle. The albums list is sorted in
     * place by name first, and the result is then sorted by BackupAlbumInfo's own ordering. In
     * autoBackupMode, albums whose toggle is off are left out; a null list gives an empty result.
     */
    private static List<BackupAlbumInfo> wrapBackupDirInfos(List<Album> albums, boolean autoBackupMode) {
        List<BackupAlbumInfo> backupAlbumInfos = new ArrayList<>();
        if (null != albums) {
            Collections.sort(albums, new Album.AlbumNameComparator());
            // 获取同步设置
            List<LeSyncStat> stats = LeSyncStatDao.getInstance().queryAll();
            for (Album album : albums) {
                BackupAlbumInfo backupAlbumInfo = new BackupAlbumInfo();
                backupAlbumInfo.album = album;
                backupAlbumInfo.type = getAlbumType(album);
                backupAlbumInfo.backupFlag = getFlagByName(stats, album.albumName);
                // 如果是自动备份模式，只添加已勾选的相册。
                if(autoBackupMode && !backupAlbumInfo.backupFlag) {
                    continue;
                }
                backupAlbumInfos.add(backupAlbumInfo);
            }
            Collections.sort(backupAlbumInfos);
        }
        return backupAlbumInfos;
    }

    /**
     * Maps an album to a type code: camera 0, video (albumId -2) 1, WeiXin 3, anything else 2. The
     * camera check runs first, so a camera-named album with id -2 still gets 0.
     */
    private static int getAlbumType(Album album) {
        if (isCameraAlbum(album.albumName)) {
            return 0;
        } else {
            if (isVideoAlbum(album)) {
                return 1;
            } else if (isWeiXinAlbum(album.albumName)) {
                return 3;
            }
        }
        return 2;
    }

    /**
     * True only for a non-null album whose albumId is the string -2.
     */
    private static boolean isVideoAlbum(Album album) {
        if (null != album) {
            if ("-2".equals(album.albumId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an auto-backup chooser for every local album whose stored toggle is on, with manual
     * choices excluded and chooser mode 2. Only choosers that still select at least one image are
     * kept. IO or cancel failures are printed, and the choosers collected before the failure are
     * returned.
     */
    public static List<ImageChooser> getAutoBackupChoosers() {
        List<ImageChooser> autoBackupChoosers = new ArrayList<>();
        try {
            List<Album> allAlbumList = LocalMediaManagerImpl.getInstance().getAllAlbumList();
            // 判断是否需要备份
            if( allAlbumList != null &&  allAlbumList.size() > 0) {
                List<BackupAlbumInfo> backupAlbumInfoList = wrapBackupDirInfos(allAlbumList, true);
                for (BackupAlbumInfo backupAlbumInfo : backupAlbumInfoList) {
                    ImageChooser autoBackupChooser = new ImageChooser(backupAlbumInfo.album);
                    autoBackupChooser.setExcludeManual(true);
                    autoBackupChooser.setChooserMode(2);
                    if(autoBackupChooser.getChoiceCount() > 0) {
                        autoBackupChoosers.add(autoBackupChooser);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UserCancelException e) {
            e.printStackTrace();
        }
        return autoBackupChoosers;
    }

    /**
     * Sums the byte sizes of all images the choosers select, reading each album in pages of 500; a
     * null list gives 0 and choosers selecting nothing are skipped. Above 500 images the page
     * count is total / 500 + 1, so 1200 images are read at offsets 0, 500 and 1000. 500 or fewer
     * images take one page from offset 0.
     */
    public static long checkAutoBackupSize(List<ImageChooser> choosers) {
        if(choosers == null) {
            return 0;
        }
        long size = 0;
        for (ImageChooser chooser : choosers) {
            if(chooser.getChoiceCount() == 0) {
                continue;
            }
            int batchSize = 500;
            int totalCount = chooser.getAlbumImageCount();
            if(totalCount > batchSize) {
                int batchCount = totalCount / batchSize + 1;
                for (int i =0 ; i < batchCount; i++) {
                    size += pagedBackupImages(chooser, i*batchSize, batchSize);
                }
            } else {
                size += pagedBackupImages(chooser, 0, batchSize);
            }
        }
        return size;
    }

    /**
     * Reads one page of an album's local media and adds the size of each image the chooser
     * selects. Timeline albums page through their base album id and timeline id; other albums page
     * by album key, where JSON, IO or business failures are printed and count as an empty page. A
     * chooser without an album adds 0.
     */
    private static long pagedBackupImages(ImageChooser chooser, int start, int pageSize) {
        Album album = chooser.getAlbum();
        if(album == null) {
            return 0;
        }
        MediaManager mediaManager = LocalMediaManagerImpl.getInstance();
        List<ImageInfo> result = null;
        if(album instanceof TimelineAlbum) {
            TimelineAlbum timelineAlbum = (TimelineAlbum)album;
            result = mediaManager.getImageListByAlbumAndTimeline(timelineAlbum.baseAlbumId, album.albumId, start, pageSize, false, true);
        } else {
            try {
                result = mediaManager.getMediaListByAlbumKey(chooser.getAlbumKey(), start, pageSize, false);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (BusinessException e) {
                e.printStackTrace();
            }
        }
        long size = 0;
        if(result != null) {
            for (ImageInfo info : result) {
                if(chooser.isChoseImage(info)) {
                    size += info.size;
                }
            }
        }
        return size;
    }

}
