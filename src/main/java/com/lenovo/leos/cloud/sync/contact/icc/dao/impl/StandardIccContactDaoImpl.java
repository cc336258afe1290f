package com.lenovo.leos.cloud.sync.contact.icc.dao.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.contact.icc.dao.IccContactDao;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;

import java.util.List;

public class StandardIccContactDaoImpl extends IccContactDaoAdapter implements IccContactDao {

    private static final String ICC_URI_SIM = "content://icc/adn";

    /**
     * These are the columns requested from the provider, in the order the inherited query receives
     * them.
     */
    private String[] projection = new String[]{
            "name",
            "number",
            "emails",
            "anrs"
    };

    public StandardIccContactDaoImpl(Context context) {
        super(context);
    }

    @Override
    public List<IccContact> queryAll() {
        return query(ICC_URI_SIM, projection);
    }
}
