/*
 * Keeps a per-user deduplication store in one static table. The table holds adler keys mapped to
 * name-size sets in two maps, one general and one for files LeSync finished downloading, plus a
 * map of backed-up flags. The table is read from an app-private file named "v2" plus the user, and
 * it is replaced whenever a call names a different user. Deletions are written back to that file
 * at once through persist, while lookups only read memory. deleteAllByDbAndCache clears the maps,
 * removes the file and drops the table, so the next call starts empty.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.mock;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.ImageAdlerHashMap;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateTableV2;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Set;

/**
 * 去重专用存储模块
 */
public final class PrivateDBProviderV2 {

    private PrivateDBProviderV2() {
        ;
    }

    /**
     * Null until first use or after deleteAllByDbAndCache; every accessor goes through checkInit
     * before touching it.
     */
    private static PrivateTableV2 db;

    /**
     * Prepended to the user name to form the file name, e.g. user "user1" is stored in "v2user1",
     * apart from PrivateDBProvider's file named by the bare user.
     */
    private static final String FILE_NAME_PREFIX = "v2";

    /**
     * 根据name size 获取adler
     */
    public static synchronized Set<String> getAdlerByNameSize(Context context, String nameSize,
            String currentUser) {
        checkInit(context, currentUser);
        return db.imageAdlerHashMap.getAdlerSetByNameSize(nameSize);
    }

    /**
     * 根据adler值获取lesync download文件表中的name size集
     */
    public static synchronized Set<String> getNameSizeByAdlerWithLeSyncDownloadFile(Context ctx,
            String key, String currentUser) {
        checkInit(ctx, currentUser);
        return db.imageLesyncDownloadMap.getNameSizeSetByAdler(key);

    }

    /**
     * 根据adler值获取name size集
     */
    public static synchronized Set<String> getNameSizeByAdler(Context ctx, String key,
            String currentUser) {
        checkInit(ctx, currentUser);
        return db.imageAdlerHashMap.getNameSizeSetByAdler(key);
    }

    /**
     * 获取缓存备份值，若为true，说明已备份成功
     */
    public static synchronized Boolean getBackupedImageCache(Context ctx, String key,
            String currentUser) {
        checkInit(ctx, currentUser);
        // Map.get gives null, not false, when the key was never recorded, so null here means no
        // entry.
        return db.backuped.get(key);
    }

    /**
     * 删除备份成功标识缓存
     */
    public static synchronized void delBackupedImage(Context ctx, String key, String currentUser) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        checkInit(ctx, currentUser);
        // The file is rewritten only when an entry was actually removed.
        if (db.backuped.get(key) != null) {
            db.backuped.remove(key);
            persist(ctx);
        }
    }

    /**
     * 根据adler缓存key，删除图库基础缓存
     */
    public static synchronized void delAdlerImageCache(Context ctx, String key, String currentUser) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        checkInit(ctx, currentUser);
        // The key is removed from both adler maps, and the file is rewritten even if neither map
        // held it.
        db.imageLesyncDownloadMap.removeByAdlerKey(key);
        db.imageAdlerHashMap.removeByAdlerKey(key);
        persist(ctx);
    }

    /**
     * 初始化本地存储管理的存储模块（若不存在则创建新的）
     */
    private static synchronized void checkInit(Context ctx, String currentUser) {
        // Switching users replaces the in-memory table by loading the new user's file; the old
        // table is not written out here, as each deletion was written when made. Matching is
        // case-insensitive.
        if (db == null || !(db.currentUser.equalsIgnoreCase(currentUser))) {
            init(ctx, currentUser);
        }

        // A loaded table may carry null maps; giving them empty ones lets every later call
        // dereference them without a check.
        if (db.imageAdlerHashMap == null) {
            db.imageAdlerHashMap = new ImageAdlerHashMap<>();
        }
        if (db.imageLesyncDownloadMap == null) {
            db.imageLesyncDownloadMap = new ImageAdlerHashMap<>();
        }

    }

    private static synchronized void init(Context ctx, String currentUser) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        PrivateTableV2 tempDb = null;
        try {
            fis = ctx.openFileInput(FILE_NAME_PREFIX + currentUser);
            ois = new ObjectInputStream(fis);
            tempDb = (PrivateTableV2)ois.readObject();
            // If the read or cast throws, db keeps the table it held before, which the check in
            // finally replaces when its user differs.
            db = tempDb;
        } catch (Exception e) {
            // 加载存储空间失败
            e.printStackTrace();
        } finally {
            // E.g. a new user with no file leaves db null here, so an empty table for that user is
            // created.
            if (db == null || !(db.currentUser.equalsIgnoreCase(currentUser))) {
                db = new PrivateTableV2(currentUser);
            }
            IOUtil.close(fis);
            IOUtil.close(ois);
        }
    }

    /**
     * Writes the loaded table over its user's file, so a deletion outlasts a user switch or restart.
     */
    private static synchronized void persist(Context ctx) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = ctx.openFileOutput(FILE_NAME_PREFIX + db.currentUser, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(db);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.close(oos);
            IOUtil.close(fos);
        }
    }

    /**
     * 判断数据是否为空 (对于此存储接口，目前仅需判断adler是否有存储数据即可，如无数据则为空)
     */
    public static synchronized boolean isEmptyDb(Context context) {
        // When no table is loaded yet, the current user's table is loaded first. It looks only at
        // imageAdlerHashMap.
        if (db == null) {
            // LSFUtil.getUserName supplies the user since none is passed in; if a table is already
            // loaded, it is used whatever its user.
            checkInit(context, LSFUtil.getUserName());
            return db.imageAdlerHashMap.isEmpty();
        } else {
            return db.imageAdlerHashMap.isEmpty();
        }
    }

    /**
     * 删除数据库中缓存中存储数据源
     */
    public static void deleteAllByDbAndCache(Context context) {
        synchronized (PrivateDBProviderV2.class) {
            // With nothing loaded, no maps are touched and only the current user's file is
            // deleted.
            if (db == null) {
                // 未加载时仍删除当前用户的持久化本地文件
                context.deleteFile(FILE_NAME_PREFIX + LSFUtil.getUserName());
            }
            if (db != null) {
                synchronized (PrivateDBProviderV2.class) {
                    try {
                        // 成功标识缓存
                        db.backuped.clear();
                        // adler缓存
                        db.imageAdlerHashMap.clear();
                        // lesync下载完成的adler缓存器
                        db.imageLesyncDownloadMap.clear();
                        // 持久化本地文件删除
                        context.deleteFile(FILE_NAME_PREFIX + db.currentUser);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Set in finally, so even if a clear or the delete throws, the next call
                        // reloads from the file or starts empty.
                        db = null;
                    }
                }
            }
        }
    }

    /**
     * lesync下载完成的缓存Map中，是否adler存在，同时是否有name size 存在
     */
    public static synchronized boolean checkLesyncDownloadFileExist(Context ctx, ImageInfo info,
            String currentUser) {
        // The original adler key is checked first, then the compressed one; either one with a
        // non-empty set gives true, and nulls or empty sets for both give false. These nested
        // calls take the same class lock again, which Java's reentrant locks allow.
        Set<String> originNamesizeSet = getNameSizeByAdlerWithLeSyncDownloadFile(ctx,
                info.originalAdlerKey, currentUser);
        if (originNamesizeSet != null && originNamesizeSet.size() > 0) {
            // 原始传上去的文件在完成列表中也能匹配到值，表明adler存在
            return true;
        }
        Set<String> realNamesizeSet = getNameSizeByAdlerWithLeSyncDownloadFile(ctx,
                info.realAdlerKey, currentUser);
        if (realNamesizeSet != null && realNamesizeSet.size() > 0) {
            // 压缩后的adler文件能在完成列表中匹配到，表明adler存在
            return true;
        }
        return false;
    }

    // 复制一份lesync下载完成的缓存map
    public static synchronized ImageAdlerHashMap<String, String> cloneLesyncDownloadCacheMap(
            Context ctx) {
        // Takes the logged-in user from LSFUtil rather than a parameter, so this call may switch
        // the loaded table.
        String currentUser = LSFUtil.getUserName();
        checkInit(ctx, currentUser);
        return db.imageLesyncDownloadMap.clone();
    }

}
