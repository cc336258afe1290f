/*
 * Declares lookups of sync settings, either for one account type or the default.
 */
package com.lenovo.leos.cloud.sync.contact.dao;

import com.lenovo.leos.cloud.sync.contact.dao.po.SyncSettings;

import java.util.List;

public interface SettingDao {  
    List<SyncSettings> queryContactSetting(String acctype);

    SyncSettings queryDefaultSetting();
    
}
