/*
 * Fills ImageInfo.originalAdlerKey. It first looks the value up in a private database by the
 * photo's local UID; failing that, it computes an Adler checksum of the file at dataPath and
 * stores it under that UID, with realAdlerKey as the compressed value. Images that already have a
 * key are left untouched, and the list form applies the same steps to each element.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.CrcAdlerUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.ImagePrivateDBDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateDBImageVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;

import java.util.List;

public final class ImageChecksumUtil {
    private static final String TAG = "MediaChecksumUtil";
    private static ImagePrivateDBDao privateDBDao = new ImagePrivateDBDao();
    private static final String ORIGINAL_ADLER = "origin";
    private static final String COMPRESS_ADLER = "compressed";
    public static final String ORIGINAL_ADLER_PREFIX = "origin_"; // used for identify original
    public static final String COMPRESS_ADLER_PREFIX = "compressed_";

    private ImageChecksumUtil() {
    }

    public static void computeChecksum(ImageInfo info, boolean findDB) {
        if (info == null)
            return;
        // The lookup is skipped when a key is already set or findDB is false.
        if (TextUtils.isEmpty(info.originalAdlerKey) && findDB) {
            findAdlerByDatabase(info);
        }
        // Runs when the database had no record, or its record held an empty value.
        if (TextUtils.isEmpty(info.originalAdlerKey)) {
            computeAdler(info);
        }
    }

    public static void computeChecksum(List<ImageInfo> list, boolean findDB) {
        if (list == null)
            return;
        for (ImageInfo info : list) {
            computeChecksum(info, findDB);
        }
    }

    public static void findAdlerByDatabase(ImageInfo info) {
        String name = PhotoUtils.getPhotoLocalUID(info);
        PrivateDBImageVO vo = privateDBDao.getByUid(name);
        // With no record, the key is left as it was.
        if (vo != null) {
            info.originalAdlerKey = vo.originalAdler;
        }
    }

    private static void computeAdler(ImageInfo info) {
        // The computed value is stored even when findDB was false, so later calls with findDB true
        // can find it.
        info.originalAdlerKey = CrcAdlerUtil.getAdlerByFile(info.dataPath);
        insertDatabase(info);
    }

    private static void insertDatabase(ImageInfo info) {
        PrivateDBImageVO vo = new PrivateDBImageVO();
        vo.uid = PhotoUtils.getPhotoLocalUID(info);
        vo.originalAdler = info.originalAdlerKey;
        vo.compressAdler = info.realAdlerKey;
        privateDBDao.insert(vo);
    }

    /**
     * Builds the key from the prefix and the local cache key only; no checksum is involved.
     */
    public static String getOriginalNameSizeKey(ImageInfo info) {
        return ORIGINAL_ADLER_PREFIX + PhotoUtils.getLocalCacheKey(info);
    }

}
