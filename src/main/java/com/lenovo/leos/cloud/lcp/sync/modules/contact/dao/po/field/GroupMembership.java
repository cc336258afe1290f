package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;

/**
 * A contact's membership of a group: the value (data1) is the group row id. Group rows carry no
 * type, so the flag is always NA_FLAG and no type columns are written.
 */
public class GroupMembership extends Field {

    private static final long serialVersionUID = 2914516213584741623L;

    public GroupMembership() {
        mimetype = MIMETYPE_GROUP;
    }

    @Override
    protected void fetchFlagFromData(Data data) {
        flag = NA_FLAG;
    }

    @Override
    protected void flagToData(Data data) {
        // group rows have no data2/data3 type columns
        data.data2 = null;
        data.data3 = null;
    }
}
