/*
 * Chooses the message builder for a module name: each of five module names from TaskManager maps
 * to a new builder made with the given context and task type. Any other name, mms and onekey
 * included, returns null. Callers therefore need a null check before they call buildResultMessage.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.builder;

import android.content.Context;

import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.impl.AppMessageBuilder;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.impl.CalllogMessageBuilder;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.impl.ContactMessageBuilder;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.impl.PhotoMessageBuilder;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.impl.SMSMessageBuilder;

public class MessageBuilderFactory {
    
    public static IMessageBuilder getMessageBuilder(Context context, String modName, int taskType){
        
        // The constant is the receiver of equals, so a null modName falls through every branch and
        // returns null instead of throwing.
        if(TaskManager.TASK_MOD_CONTACT.equals(modName)){
            return new ContactMessageBuilder(context, taskType);
        }else if(TaskManager.TASK_MOD_SMS.equals(modName)){
            return new SMSMessageBuilder(context, taskType);
        }
        else if(TaskManager.TASK_MOD_CALLLOG.equals(modName)){
            return new CalllogMessageBuilder(context, taskType);
        }
        else if(TaskManager.TASK_MOD_PHOTO.equals(modName)){
            return new PhotoMessageBuilder(context, taskType);
        }
        else if(TaskManager.TASK_MOD_APP.equals(modName)){
            return new AppMessageBuilder(context, taskType);
        }
        return null;
      
    }

}
