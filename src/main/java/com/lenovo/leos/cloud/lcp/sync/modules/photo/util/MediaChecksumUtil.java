/*
 * Fills ImageInfo.originalAdlerKey, using a private database as a cache keyed by the photo's local
 * UID. When allowed and the key is empty, a database lookup runs first. Only if the key is still
 * empty is an Adler checksum computed from the file, and the new value is then stored together
 * with the info's realAdlerKey. The DAO is one static instance shared by every caller, including
 * the worker threads of MediaChecksumComputePool.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.CrcAdlerUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.ImagePrivateDBDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateDBImageVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;

import java.util.List;

public final class MediaChecksumUtil {
    public static final String COMPRESS_ADLER_PREFIX = "compressed_";
    public static final String ORIGINAL_ADLER_PREFIX = "origin_";

    private static final String TAG = "MediaChecksumUtil";
    private static final String COMPRESS_ADLER = "compressed";
    private static final String ORIGINAL_ADLER = "origin";
    private static ImagePrivateDBDao privateDBDao = new ImagePrivateDBDao();

    private MediaChecksumUtil() {
    }

    /**
     * 为一个ImageInfo计算校验码
     * 
     * @param info
     */
    public static void computeChecksum(ImageInfo info, boolean findDb) {
        if (info == null) {
            return;
        }
        // A key that is already set skips both the lookup and the file read.
        if (TextUtils.isEmpty(info.originalAdlerKey) && findDb) {
            long s = System.currentTimeMillis();
            findAdlerByDatabase(info);
            LogUtil.devDebug(TAG, "find db use:" + (System.currentTimeMillis() - s));
        }
        if (TextUtils.isEmpty(info.originalAdlerKey)) {
            computeAdler(info);
        }

    }

    /**
     * 为ImageInfo列表计算校验码
     * 
     * @param infos
     */
    public static void computeChecksum(List<ImageInfo> infos, boolean findDb) {
        if (infos == null) {
            return;
        }
        for (ImageInfo info : infos) {
            computeChecksum(info, findDb);
        }
    }

    /**
     * A found record overwrites the key even when its stored value is empty; in that case
     * computeChecksum still falls through to the file checksum.
     */
    public static void findAdlerByDatabase(ImageInfo info) {
        String uid = PhotoUtils.getPhotoLocalUID(info);
        PrivateDBImageVO imageVO = privateDBDao.getByUid(uid);
        if (imageVO != null) {
            info.originalAdlerKey = imageVO.originalAdler;
        }
    }

    private static void computeAdler(ImageInfo info) {
        long s = System.currentTimeMillis();
        info.originalAdlerKey = CrcAdlerUtil.getAdlerByFile(info.dataPath);
        LogUtil.devDebug(TAG, "compute adler use:" + (System.currentTimeMillis() - s));
        s = System.currentTimeMillis();
        insertDatabase(info);
        LogUtil.devDebug(TAG, "insert db use:" + (System.currentTimeMillis() - s));
    }

    /**
     * The UID must be built the same way as in findAdlerByDatabase, so that the next lookup finds
     * this row.
     */
    private static void insertDatabase(ImageInfo info) {
        PrivateDBImageVO imageVO = new PrivateDBImageVO();
        imageVO.uid = PhotoUtils.getPhotoLocalUID(info);
        imageVO.originalAdler = info.originalAdlerKey;
        imageVO.compressAdler = info.realAdlerKey;
        privateDBDao.insert(imageVO);
    }

    /**
     * Example: a file named a.jpg with size 2048 gives origin_a.jpg2048.
     */
    public static String getOriginalNameSizeKey(ImageInfo info) {
        return ORIGINAL_ADLER_PREFIX + PhotoUtils.getLocalCacheKey(info);
    }
}
