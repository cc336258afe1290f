/*
 * Keeps per-uid records of private image backup state through a CustomDBHelper. Each record holds
 * original and compressed Adler keys, an is_backup flag and a mark. insert adds a record only when
 * no complete one exists for its uid. updateBackupTag and clearBackupTag rewrite the flag, and the
 * getters look records up by uid, by either key, or all at once. Most methods synchronize on the
 * instance. insert calls getByUid and delete through isExist while holding that lock, which works
 * because Java monitors are reentrant.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.CustomDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateDBImageVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImagePrivateDBDao {

    private static final String TAG = "ImagePrivateDBDao";
    private CustomDBHelper<PrivateDBImageVO> customDBHelper;

    public ImagePrivateDBDao() {
        customDBHelper = new CustomDBHelper<PrivateDBImageVO>(PrivateDBImageVO.class);
    }

    public synchronized void insert(PrivateDBImageVO imageVO) {
        if (imageVO != null) {
            // An existing record with both keys set blocks the insert, so the new values are
            // dropped rather than merged.
            if (!isExist(imageVO)) {
                LogUtil.d(TAG, "insert imageVo ");
                customDBHelper.save(imageVO);
            }
        }
    }

    public synchronized void update(List<PrivateDBImageVO> imageVOs) {
        if (imageVOs != null) {
            // The whole list goes straight to the helper, with no existence check as in insert.
            customDBHelper.save(imageVOs);
        }
    }

    private boolean isExist(PrivateDBImageVO imageVO) {

        LogUtil.d(TAG, " imageVo isExist");
        PrivateDBImageVO vo = getByUid(imageVO.uid);
        if (vo == null) {
            LogUtil.d(TAG, "vo == null");
            return false;
        }
        // A record missing either key counts as absent. It is deleted so that insert writes a
        // fresh one for the same uid.
        if(vo.originalAdler == null || vo.compressAdler == null){
            LogUtil.d(TAG, "vo.originalAdler == null ||  vo.compressAdler == null");
            delete(vo.uid);
            return false;
        }
        return true;
    }

    public synchronized PrivateDBImageVO getByUid(String uid) {
        return customDBHelper.querySingleBy("uid = ?", new Object[] {uid}, false);
    }

    /**
     * Differs from getByUid only in passing true as the helper's third argument.
     */
    public synchronized PrivateDBImageVO getByUidCached(String uid) {
        return customDBHelper.querySingleBy("uid = ?", new Object[] {uid}, true);
    }

    public synchronized List<PrivateDBImageVO> getAll() {
        return customDBHelper.queryAll();
    }

    public synchronized List<PrivateDBImageVO> getByAdler(String key) {
        // The same key is bound twice, so a record matches if either its original or its
        // compressed key equals it.
        return customDBHelper.queryBy("original_adler = ? OR compress_adler = ?", new Object[] {key, key});
    }

    public boolean isBackuped(String uid) {
        PrivateDBImageVO vo = getByUid(uid);
        // Only an is_backup of exactly 1 counts. A missing record gives false.
        return vo != null && vo.isBackup == 1;
    }

    public synchronized void updateBackupTag(String uid, int backuped, String mark) {
        customDBHelper.update("is_backup = ?,mark = ?", new Object[] {backuped, mark}, "uid = ?", new Object[] {uid});
    }

    public synchronized void updateBackupTag(String uid, int backuped) {
        customDBHelper.update("is_backup = ?", new Object[] {backuped}, "uid = ?", new Object[] {uid});
    }

    public synchronized void delete(String uid) {
        customDBHelper.deleteBy("uid = ?", new Object[] {uid});
    }

    public synchronized void clearBackupTag() {
        customDBHelper.update("is_backup = ?", new Object[] {0}, null, null);
    }

    public synchronized void clearBackupTag(String anId) {
        // Rows whose mark equals anId keep their flag. A row with a NULL mark also keeps it, since
        // NULL <> anId is not true in SQL.
        customDBHelper.update("is_backup = ?", new Object[] {0}, "mark <> ?", new Object[] {anId});
    }

    public synchronized Map<String, PrivateDBImageVO> getAllVOMap() {
        List<PrivateDBImageVO> list = getAll();
        Map<String, PrivateDBImageVO> map = new HashMap<String, PrivateDBImageVO>();
        if (list != null) {
            for (PrivateDBImageVO imageVO : list) {
                // If two records share a uid, the later one in list order wins. The map is empty,
                // not null, when the helper returns null.
                map.put(imageVO.uid, imageVO);
            }
        }
        return map;
    }

}
