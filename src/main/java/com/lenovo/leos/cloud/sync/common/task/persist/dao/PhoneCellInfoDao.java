package com.lenovo.leos.cloud.sync.common.task.persist.dao;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.CustomDBHelper;

import java.util.List;

/**
 * The local cache of phone number places, one row per seven-digit prefix.
 */
public class PhoneCellInfoDao {

    private CustomDBHelper<PhoneCellInfo> customDBHelper = new CustomDBHelper<PhoneCellInfo>(PhoneCellInfo.class);

    /**
     * @return the cached place of the prefix, or null when not cached or on a database error
     */
    public PhoneCellInfo queryByPref(String pref) {
        try {
            return customDBHelper.querySingleBy("pref = ?", new Object[]{pref}, false);
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }

    /**
     * A prefix already cached gets its row replaced.
     */
    public synchronized void save(List<PhoneCellInfo> infos) {
        if (infos == null || infos.isEmpty()) {
            return;
        }
        try {
            for (PhoneCellInfo info : infos) {
                customDBHelper.deleteBy("pref = ?", new Object[]{info.pref});
            }
            customDBHelper.save(infos);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
