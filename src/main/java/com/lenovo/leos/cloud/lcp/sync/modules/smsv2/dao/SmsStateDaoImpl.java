/*
 * Stores per-message state records, each with a uid, a type and a thread id, in a local table
 * through a CustomDBHelper. Every filter goes through buildQueryWhere, so an empty filter selects
 * all rows. Failures are logged and become empty results, zero counts or no-ops instead of being
 * thrown. Saving one record replaces any row with the same uid, while saving a list appends
 * without that check.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao;

import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.CustomDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsStateModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SmsStateDaoImpl implements SmsStateDao {
    private CustomDBHelper<SmsStateModel> mSmsStateDBHelper = new CustomDBHelper<SmsStateModel>(SmsStateModel.class);

    /**
     * Prefixes '1=1' so an empty filter still forms a clause; null or empty input selects every
     * row.
     */
    private String buildQueryWhere(String where) {
        String whereSQL = "1=1";
        if (!TextUtils.isEmpty(where)) {
            whereSQL = "1=1 and " + where;
        }
        return whereSQL;
    }

    @Override
    public int getBackupCount(String where) {
        int result = 0;
        try {
            String mWhere = buildQueryWhere(where);
            List<SmsStateModel> list = mSmsStateDBHelper.queryBy(mWhere);
            result = list.size();
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return result;
    }

    @Override
    public void insert(SmsStateModel t) {
        if (t == null) {
            return;
        }
        try {
            deleteBySmsUid(t.smsUid);
            mSmsStateDBHelper.save(t);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public synchronized void insert(List<SmsStateModel> list) {
        try {
            mSmsStateDBHelper.save(list);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void deleteAll() {
        try {
            mSmsStateDBHelper.deleteAll();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void deleteBySmsUid(String mmsUid) {
        try {
            mSmsStateDBHelper.deleteBy("sms_uid = ?", mmsUid);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public HashMap<String, Integer> queryBy(String where) {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        try {
            String mWhere = buildQueryWhere(where);
            List<SmsStateModel> list = mSmsStateDBHelper.queryBy(mWhere);
            if (list != null) {
                for (SmsStateModel smsState : list) {
                    if (TextUtils.isEmpty(smsState.smsUid)) continue;
                    map.put(smsState.smsUid, smsState.type);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return map;
    }

    @Override
    public synchronized void deleteBy(String where) {
        try {
            String mWhere = buildQueryWhere(where);
            mSmsStateDBHelper.deleteBy(mWhere);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public synchronized List<Integer> getAllBackupThreadIds() {
        List<Integer> result = new ArrayList<Integer>();
        try {
            String mWhere = buildQueryWhere("");
            List<SmsStateModel> list = new Select().from(SmsStateModel.class).where(mWhere).groupBy("thread_id").having("count(thread_id)>=1").execute();
            if (list != null) {
                for (SmsStateModel smsState : list) {
                    result.add(smsState.threadId);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return result;
    }
}
