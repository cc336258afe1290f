/*
 * Declares storage for per-message state records: counting, saving, deleting by uid or filter,
 * mapping uids to types, and listing thread ids.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsStateModel;

import java.util.HashMap;
import java.util.List;

public interface SmsStateDao {

    int getBackupCount(String where);

    void insert(SmsStateModel t);

    void insert(List<SmsStateModel> list);

    void deleteAll();

    void deleteBySmsUid(String mmsUid);

    HashMap<String, Integer> queryBy(String where);

    void deleteBy(String where);

    List<Integer>  getAllBackupThreadIds();
}
