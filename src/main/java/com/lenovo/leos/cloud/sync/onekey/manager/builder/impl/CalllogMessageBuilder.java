/*
 * Call-log message builder: it keeps every result text from BaseMessageBuilder and overrides
 * getModuleName with the call-log string resource.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.builder.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.R;

public class CalllogMessageBuilder extends BaseMessageBuilder {

    public CalllogMessageBuilder(Context context, int taskType) {
        super(context, taskType);
    }
    
    @Override
    protected String getModuleName() {
        return context.getString(R.string.onekey_module_calllog);
    }

}
