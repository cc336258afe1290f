/*
 * Identity field whose flag reads as NA_FLAG. toData skips both the flag and the value, setting
 * only _id and mimetype.
 */
package com.lenovo.leos.cloud.sync.contact.manager.vo.field;

import com.lenovo.leos.cloud.sync.contact.dao.po.Data;

public class Identity extends Field {

    public Identity() {
        mimetype = MIMETYPE_IDENTITY;
    }

    @Override
    protected void fetchFlagFromData(Data data) {
        flag = NA_FLAG;
    }

    @Override
    protected void flagToData(Data data) {
    }

    @Override
    protected void valueToData(Data data) {
    }

}
