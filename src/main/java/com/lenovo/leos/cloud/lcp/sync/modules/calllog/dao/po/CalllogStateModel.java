/*
 * Stored row in table calllog_state holding one call-log uid, unique within the table; clone
 * copies that uid into a new instance.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.DBModel;

@Table(name = "calllog_state")
public class CalllogStateModel extends DBModel<CalllogStateModel> {

    @Column(name = "calllog_uid", unique = true)
    public String calllogUid;

    @Override
    public CalllogStateModel clone() {
        CalllogStateModel model = new CalllogStateModel();
        model.calllogUid = calllogUid;
        return model;
    }
}
