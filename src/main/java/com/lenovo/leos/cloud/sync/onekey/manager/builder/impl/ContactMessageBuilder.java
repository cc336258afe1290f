/*
 * Contact message builder: it keeps every result text from BaseMessageBuilder and overrides
 * getModuleName with the contact string resource.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.builder.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.R;

public class ContactMessageBuilder extends BaseMessageBuilder {

    public ContactMessageBuilder(Context context, int taskType) {
        super(context, taskType);
    }

    @Override
    protected String getModuleName() {
        return context.getString(R.string.onekey_module_contact);
    }

}
