/*
 * Group-membership field whose flag is fixed to NA_FLAG on read and is never written to a row, so
 * only the value is stored.
 */
package com.lenovo.leos.cloud.sync.contact.manager.vo.field;

import com.lenovo.leos.cloud.sync.contact.dao.po.Data;

public class GroupMembership extends Field {

    public GroupMembership() {
        mimetype = MIMETYPE_GROUP;
    }

    @Override
    protected void fetchFlagFromData(Data data) {
        flag = NA_FLAG;
    }

    @Override
    protected void flagToData(Data data) {
    }

}
