/*
 * Turns a task result bundle into localized text. buildResultMessage reads the int under "result"
 * and sends it to a helper. Most helpers choose backup or restore wording from the taskType fixed
 * at construction. The count helpers read countOfAdd, countOfUpdate, countOfDel and countOfFast
 * from the same bundle. Subclasses change the output by overriding the protected helpers, such as
 * the authorization text, and by returning a module name from getModuleName.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.builder.impl;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.IMessageBuilder;

public class BaseMessageBuilder implements IMessageBuilder {
    
    protected int taskType;
    protected Context context;
    
    public BaseMessageBuilder(Context context, int taskType){
        this.taskType = taskType;
        this.context = context;
    }
    

    @Override
    public String buildResultMessage(Bundle extraData) {
        String msg = "";
        // Bundle.getInt returns 0 for a missing key, so a bundle without "result" takes case 0;
        // with all counts also 0 it yields the no-operate text.
        int resultCode = extraData.getInt("result");
        switch (resultCode) {
            case -2:
            case 5:
                msg = getServiceErrorMessage();
                break;
            // Codes 13 and 12 put the partial counts, each ending in a comma, in front of the
            // failure reason.
            case 13:
                msg = buildFormatMessage(extraData);
                break;
            case 12:
                msg = buildExceedMessage(extraData);
                break;
            case 11:
                msg = buildNospaceMessage(extraData);
                break;
            case 699:
            case 6:
            	msg = context.getString(R.string.net_not_connect);
            	break;
            case 0:
                msg = buildOKMessage(extraData);
                break;
            case 1://cancel
            	msg = context.getString(R.string.cancel);
            	break;
            // Codes 100 and 110 produce the same no-operate text for the task type, through
            // separate helpers that a subclass can override apart.
            case 100:
                msg = buildNoOperateMessage();
                break;
            case 4:
            	msg = buildSTAuthorizationExceptionMessage();
            	break;
            case 503:
            	msg = buildNospaceMessage(extraData);
            	break;
			case 110:
				msg = buildNoDataMessage();
				break;
			case 505:
				msg = context.getString(R.string.onekey_resource_not_found);
				break;
            default:
                msg = getSystemErrorMessage();
                break;
        }
        return msg;
    }
    
    /**
     * Overridable; PhotoMessageBuilder replaces it so restore tasks get a different text.
     */
    protected String buildSTAuthorizationExceptionMessage() {
        return context.getString(R.string.dialog_authorization_error_message);
    }
    
    /**
     * A backup gets the no-space text, and every other task type gets the no-SD-card text; codes
     * 11 and 503 both land here.
     */
    private String buildNospaceMessage(Bundle extraData){
        if(taskType==TaskManager.TASK_TYPE_BACKUP){
            return context.getString(R.string.photo_backup_no_space);
        }else{
            return context.getString(R.string.no_sdcard);
        }
    }
    
    /**
     * With add 2 and del 1 the result is "<add> 2,<delete> 1," directly followed by the
     * format-failure text.
     */
    private String buildFormatMessage(Bundle extraData){
        String message = "";
        message += buildPartialOKMessage(extraData);
        
        message += context.getString(R.string.photo_finish_dialog_format_fail);
        return message;
    }
    
    private String buildExceedMessage(Bundle extraData){
        String message = "";
        message += buildPartialOKMessage(extraData);
        
        message += context.getString(R.string.photo_finish_dialog_out_limit);
        return message;
    }
    
    /**
     * Appends "<label> n," for each positive count in add, update, delete order and keeps the
     * final comma, so the caller's text follows it directly. With all counts zero, msg stays empty
     * and the method returns "".
     */
    protected String buildPartialOKMessage(Bundle extraData){
        int countOfAdd = extraData.getInt("countOfAdd");
        int countOfUpdate = extraData.getInt("countOfUpdate");
        int countOfDel = extraData.getInt("countOfDel");
        int count = countOfAdd + countOfDel + countOfUpdate;
        
        StringBuilder msg = new StringBuilder();
        if(count>0){
            if(countOfAdd>0){
                msg.append(context.getString(R.string.onekey_result_add)).append(" ").append(countOfAdd).append(",");
            }
            if(countOfUpdate>0){
                msg.append(context.getString(R.string.onekey_result_update)).append(" ").append(countOfUpdate).append(",");
            }
            if(countOfDel>0){
                msg.append(context.getString(R.string.onekey_result_delete)).append(" ").append(countOfDel).append(",");
            }
        }
        
        String message = "";
        if(msg.length()>1){
            message = msg.toString();
        }
        return message;
    }
    
    /**
     * Fallback for any code not listed in the switch; the task type picks the backup or restore
     * wording.
     */
    protected String getSystemErrorMessage(){
        if(taskType==TaskManager.TASK_TYPE_BACKUP){
            return context.getString(R.string.onekey_error_undefined_backup);
        }else{
            return context.getString(R.string.onekey_error_undefined_restore);
        }
    }
    
    private String getServiceErrorMessage(){
        if(taskType==TaskManager.TASK_TYPE_BACKUP){
            return context.getString(R.string.onekey_error_undefined_backup_service);
        }else{
            return context.getString(R.string.onekey_error_undefined_restore_service);
        }
    }
    
    protected String buildNoOperateMessage(){
        if(taskType==TaskManager.TASK_TYPE_BACKUP){
            return context.getString(R.string.onekey_no_operate_backup);
        }else{
            return context.getString(R.string.onekey_no_operate_restore);
        }
    }
    
    protected String buildNoDataMessage(){
        if(taskType==TaskManager.TASK_TYPE_BACKUP){
			return context.getString(R.string.onekey_no_operate_backup);
		}else{
			return context.getString(R.string.onekey_no_operate_restore);
		}
    }
    
    /**
     * Fast items are taken off the total and off the add entry only; countOfFast defaults to 0
     * when absent. For example, add 4, update 1, del 0 and fast 2 give a count of 3.
     */
    protected String buildOKMessage(Bundle extraData){
        int countOfAdd = extraData.getInt("countOfAdd");
        int countOfUpdate = extraData.getInt("countOfUpdate");
        int countOfDel = extraData.getInt("countOfDel");
        int countOfFast = extraData.getInt("countOfFast",0);
        int count = countOfAdd + countOfDel + countOfUpdate - countOfFast;

        StringBuilder msg = new StringBuilder();

        // A zero count, e.g. add 2 with fast 2 and nothing else, yields the no-operate text; its
        // comma is appended only so the final cut treats it like the count entries.
        if(count==0){
            if(taskType==TaskManager.TASK_TYPE_BACKUP){
                msg.append(context.getString(R.string.onekey_no_operate_backup));
            }else{
                msg.append(context.getString(R.string.onekey_no_operate_restore));
            }
            msg.append(",");
        }else{
            // The add entry appears only if adds exceed fast items, and it prints adds minus
            // fast items: add 5 with fast 2 shows 3.
            if(countOfAdd-countOfFast>0){
                msg.append(context.getString(R.string.onekey_result_add)).append(" ").append(countOfAdd-countOfFast).append(",");
            }
            if(countOfUpdate>0){
                msg.append(context.getString(R.string.onekey_result_update)).append(" ").append(countOfUpdate).append(",");
            }
            if(countOfDel>0){
                msg.append(context.getString(R.string.onekey_result_delete)).append(" ").append(countOfDel).append(",");
            }
        }
        
        
        // Cuts the comma that each appended piece ends with, so "<add> 2,<update> 1," becomes
        // "<add> 2,<update> 1".
        return msg.substring(0, msg.length()-1);
    }
    
    /**
     * Subclasses override this to return their module's localized name; the base gives an empty
     * string.
     */
    protected String getModuleName(){
        return "";
    }

}
