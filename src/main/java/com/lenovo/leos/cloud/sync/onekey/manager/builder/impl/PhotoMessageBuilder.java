/*
 * Photo message builder: like the base, except that result code 4 can give restore-specific
 * authorization text; the module name comes from the photo string resource.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.builder.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;

public class PhotoMessageBuilder extends BaseMessageBuilder {

    public PhotoMessageBuilder(Context context, int taskType) {
        super(context, taskType);
    }
    
    /**
     * A backup keeps the base authorization text; any other task type gets the photo restore text.
     */
    @Override
    protected String buildSTAuthorizationExceptionMessage() {
        if(taskType==TaskManager.TASK_TYPE_BACKUP){
            return context.getString(R.string.dialog_authorization_error_message);
        }else{
            return context.getString(R.string.photo_finish_dialog_auth_fail_restore);
        }
    }

    @Override
    protected String getModuleName() {
        return context.getString(R.string.onekey_module_photo);
    }

}
