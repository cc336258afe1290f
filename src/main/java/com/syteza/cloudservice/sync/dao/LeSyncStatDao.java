/*
 * Keeps the gallery's per-album sync toggles, plus the global sync and Wi-Fi switches, as
 * LeSyncStat rows in one table through a CustomDBHelper, and tells the kinds of row apart by the
 * type ordinal. init reads the album list from a gallery content provider and saves it with
 * default toggles. merge reads the list again but keeps the toggle that each album already has in
 * the table. Every save passes album names through formatAlbumName, and merge compares formatted
 * names, so different names for the same special album map to one stored key.
 */
package com.syteza.cloudservice.sync.dao;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.CustomDBHelper;
import com.syteza.cloudservice.sync.album.AlbumUtils;
import com.syteza.cloudservice.sync.common.LPCSSyncType;

import java.util.ArrayList;
import java.util.List;

public class LeSyncStatDao {

    /**
     * The one helper behind every read and write; since the class is a singleton, the static init
     * and merge reach it through getInstance.
     */
    private CustomDBHelper<LeSyncStat> customDBHelper = new CustomDBHelper<LeSyncStat>(
            LeSyncStat.class);

    private static final LeSyncStatDao instance = new LeSyncStatDao();

    private LeSyncStatDao() {
    }

    public static LeSyncStatDao getInstance() {
        return instance;
    }


    /**
     * Returns true only when the package lookup succeeds; a NameNotFoundException prints its stack
     * trace and yields false.
     */
    private static boolean isMotoGallery(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.motorola.cn.gallery", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Picks one of two provider authorities; init and merge read the "name" and "path" columns of
     * whichever listing is returned.
     */
    private static Uri getCompatUri(Context context) {
        return Uri.parse(isMotoGallery(context) ? "content://com.motorola.cn.gallery.provider/local_album_and_path" : "content://com.syteza.gallery.provider/local_album_and_path");
    }

    /**
     * Each provider row becomes an ALBUM row whose toggle is on only when one of the four
     * AlbumUtils checks (camera, screen recorder, screenshots, Bluetooth) matches its name. Any
     * exception is logged and swallowed, so callers get no failure signal.
     */
    public static void init(Context context) {
        Uri uri = getCompatUri(context);
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null)) {
            List<LeSyncStat> stats = new ArrayList<>();
            // A null cursor simply skips the loop, so nothing is saved.
            while (cursor != null && cursor.moveToNext()) {
                LeSyncStat stat = new LeSyncStat();
                stat.albumName = cursor.getString(cursor.getColumnIndex("name"));
                stat.path = cursor.getString(cursor.getColumnIndex("path"));
                // The ALBUM ordinal keeps these rows apart from the switch rows written by
                // setEnableByType, which queryAll and queryBy filter out.
                stat.type = LPCSSyncType.ALBUM.ordinal();
                stat.syncToggle = AlbumUtils.isCameraAlbum(stat.albumName)
                        || AlbumUtils.isScreenRecorder(stat.albumName)
                        || AlbumUtils.isScreenShotsAlbum(stat.albumName)
                        || AlbumUtils.isBlueTooth(stat.albumName);
                stats.add(stat);
            }
            // Skipping an empty list avoids the log line; save(List) would return false for it
            // anyway.
            if (!stats.isEmpty()) {
                LeSyncStatDao.getInstance().save(stats);
                LogUtil.d("LeSyncStatDao", "album size " + stats.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("LeSyncStatDao", "init error " + e);
        }
    }

    /**
     * Unlike init, albums with no stored row come in switched off, and albums with a stored row
     * inherit its toggle.
     */
    public static void merge(Context context) {
        Uri uri = getCompatUri(context);
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null)) {
            // Read before the save below, so the toggles come from the state before this merge.
            List<LeSyncStat> existErsSyncStatList = LeSyncStatDao.getInstance().queryAll();
            List<LeSyncStat> stats = new ArrayList<>();

            while (cursor != null && cursor.moveToNext()) {
                LeSyncStat stat = new LeSyncStat();
                stat.albumName = cursor.getString(cursor.getColumnIndex("name"));
                stat.path = cursor.getString(cursor.getColumnIndex("path"));
                stat.type = LPCSSyncType.ALBUM.ordinal();
                stat.syncToggle = mergeToggle(stat.albumName, existErsSyncStatList);
                stats.add(stat);
            }
            if (!stats.isEmpty()) {
                LeSyncStatDao.getInstance().save(stats);
                LogUtil.d("LeSyncStatDao", "merge album size " + stats.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("LeSyncStatDao", "merge error " + e);
        }
    }

    /**
     * Returns the toggle of the first stored row whose name equals the formatted album name. It
     * returns false when the list is null or empty, the name is empty, or nothing matches.
     * Example: a stored row "Camera" with toggle true; an incoming name that isCameraAlbum accepts
     * formats to "Camera" and inherits true.
     */
    private static boolean mergeToggle(String albumName, List<LeSyncStat> existErsSyncStatList) {
        if (null != existErsSyncStatList && !existErsSyncStatList.isEmpty() && !TextUtils.isEmpty(albumName)) {
            for (LeSyncStat leSyncStat : existErsSyncStatList) {

                // Only the incoming name is formatted, because stored names were already formatted
                // by save.
                if (formatAlbumName(albumName).equals(leSyncStat.albumName)) {
                    return leSyncStat.syncToggle;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * The first matching check wins, in this order: camera, WeiXin, screenshots, screen recorder,
     * Bluetooth. A matched name becomes that fixed name, and any other name is returned unchanged.
     */
    public static String formatAlbumName(String albumName) {
        if (AlbumUtils.isCameraAlbum(albumName)) {
            albumName = "Camera";
        } else if (AlbumUtils.isWeiXinAlbum(albumName)) {
            albumName = "WeiXin";
        } else if (AlbumUtils.isScreenShotsAlbum(albumName)) {
            albumName = "Screenshots";
        } else if (AlbumUtils.isScreenRecorder(albumName)) {
            albumName = "Screenrecorder";
        } else if (AlbumUtils.isBlueTooth(albumName)) {
            albumName = "Bluetooth";
        }
        return albumName;
    }

    /**
     * A null stat counts as success and touches nothing. The name is rewritten in place on the
     * caller's object, and a non-negative helper result means success.
     */
    public boolean save(LeSyncStat stat) {
        if (stat == null) return true;
        stat.albumName = formatAlbumName(stat.albumName);
        long result = customDBHelper.save(stat);
        return result >= 0;
    }

    /**
     * A null or empty list returns false. Names are rewritten in place, and unlike the single-row
     * overload this reports success only when the helper returns exactly 0.
     */
    public boolean save(List<LeSyncStat> stats) {
        if (stats == null || stats.isEmpty()) return false;
        for (LeSyncStat stat : stats) {
            stat.albumName = formatAlbumName(stat.albumName);
        }
        long result = customDBHelper.save(stats);
        return result == 0;
    }

    /**
     * The caller's condition gets the album type filter appended, so it must be a complete clause.
     * Example: "path=?" becomes "path=? and type=" plus the ALBUM ordinal.
     */
    public List<LeSyncStat> queryBy(String customSelectArgs, Object[] objects) {
        customSelectArgs += " and type=" + LPCSSyncType.ALBUM.ordinal();
        return customDBHelper.queryBy(customSelectArgs, objects);
    }

    public boolean isSyncEnable() {
        return isEnableByType(LPCSSyncType.ALL);
    }

    public boolean isWIFIEnable() {
        return isEnableByType(LPCSSyncType.WIFI);
    }

    public boolean setSyncEnable(boolean enable) {
        return setEnableByType(enable, LPCSSyncType.ALL);
    }

    public boolean setWIFIEnable(boolean enable) {
        return setEnableByType(enable, LPCSSyncType.WIFI);
    }

    /**
     * Each switch is its own row: the name is the type name plus a fixed suffix, the path is the
     * type name, and the type is its ordinal. Example: WIFI gives name "WIFI&*&SYNC" and path
     * "WIFI". Going through save(LeSyncStat) also runs formatAlbumName on that name.
     */
    private boolean setEnableByType(boolean enable, LPCSSyncType type) {
        LeSyncStat leSyncStat = new LeSyncStat();
        leSyncStat.albumName = type.name() + "&*&SYNC";
        leSyncStat.path = type.name();
        leSyncStat.type = type.ordinal();
        leSyncStat.syncToggle = enable;
        return save(leSyncStat);
    }

    /**
     * Reads the row whose type equals this ordinal; with no such row the switch reads as off.
     */
    private boolean isEnableByType(LPCSSyncType type) {
        LeSyncStat data = customDBHelper.querySingleBy("type=?", new String[]{String.valueOf(type.ordinal())}, false);
        if (data != null) {
            return data.syncToggle;
        }
        return false;
    }

    /**
     * Only album rows are returned; merge uses them as the previous toggle state.
     */
    public List<LeSyncStat> queryAll() {
        return customDBHelper.queryBy("type=?", new String[]{String.valueOf(LPCSSyncType.ALBUM.ordinal())});
    }

}
