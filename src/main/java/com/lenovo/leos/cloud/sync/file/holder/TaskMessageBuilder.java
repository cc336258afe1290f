/*
 * Turns finished sync task records (TaskInfo) into user-facing text: one UserLog entry per task,
 * plus the title and body of the final result dialog. All text comes from string resources through
 * the stored Context. The operationType field picks backup wording when it is 1 and recovery
 * wording otherwise. buildResultMessage gathers one line per checked task from the private
 * per-task overload, which sends non-zero result codes to getErrorTipMessage and zero codes to
 * count or no-change text, then adds merge notes and a flow-saving note. buildResultTitle first
 * reduces all tasks to one code through getResult.
 */
package com.lenovo.leos.cloud.sync.file.holder;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.Utility;

public class TaskMessageBuilder {

	/**
	 * Used for every string lookup in this class, so it must be set before any build method runs.
	 */
	Context context = null;
	/**
	 * 1 selects backup wording in the dialog texts and the flow message; any other value selects
	 * recovery wording. buildUserLog ignores it and reads the task's own operationType instead.
	 */
	int operationType;

	public TaskMessageBuilder(Context context, int operationType) {
		this.context = context;
		this.operationType = operationType;
	}
	

	/**
	 * 根据task构建UserLog对象
	 * 
	 * @param taskInfo
	 * @return UserLog
	 */
	public UserLog buildUserLog(TaskInfo taskInfo) {
		// Starts from a failed, zero-flux, no-change log; each later step overwrites only what the
		// task data supports.
		UserLog userLog = new UserLog();
		userLog.setSuccess(false);
		userLog.setFlux(getLargeUnit(0));
		userLog.setOperate(Utility.getAllLog(context, "", R.string.result_nochange));
		
		// Task types 4, 5 and any value not listed leave headId at 0.
		int headId = 0;
		if(taskInfo.taskType == 0){
			headId = R.string.head_contact;
		}else if(taskInfo.taskType == 1){
			headId = R.string.head_sms;
		}else if(taskInfo.taskType == 2){
			headId = R.string.head_calllog;
		}else if(taskInfo.taskType == 3){
			headId = R.string.head_app;
		}else if(taskInfo.taskType == 6){
			headId = R.string.head_mms;
		}else if(taskInfo.taskType == 7){
			headId = R.string.head_doc;
		}
		int actionId = getUserLogActionType(taskInfo);
		userLog.setStatusDescription(Utility.getAllLog(context, "", actionId, headId, 
				R.string.left, R.string.right, R.string.result_failed));
		// Flux is only replaced when something was added and real flow is positive; for example,
		// realFlow 5000 with countOfAdd 0 keeps the zero-flux text.
		if (needShowFlow(taskInfo)) {
			userLog.setFlux(getLargeUnit(taskInfo.realFlow));
		}
		// Overwrites the default no-change operate text on every call, whatever the result code.
		userLog.setOperate(buildSuccessLogMessage(taskInfo));
		// Codes other than those listed keep the failed description set above, and success stays
		// false.
		switch (taskInfo.result) {
		case 1:
			userLog.setStatusDescription(Utility.getAllLog(context, "", actionId, headId, 
					R.string.left, R.string.right, R.string.result_cancel));
			userLog.setCanceled(true);
			break;
		case -3:
		case 3:
			userLog.setStatusDescription(Utility.getAllLog(context, "", actionId, headId, 
					R.string.left, R.string.right, R.string.tip_networ_error));
			break;
		case 100:
		case 110:
		case 0:
			userLog.setSuccess(true);
			userLog.setStatusDescription(Utility.getAllLog(context, "", actionId, headId, 
					R.string.left, R.string.right, R.string.result_success));
			break;
		default:
			break;
		}
		return userLog;
	}

	/**
	 * 根据task获取UserLog对象中的操作类型
	 * 
	 * @param taskInfo
	 * @return 操作类型的字符串资源id
	 */
	private int getUserLogActionType(TaskInfo taskInfo) {
		// Any value other than 1 counts as recovery.
		return taskInfo.operationType == 1 ? R.string.action_backup
				: R.string.action_recovery;
	}

	/**
	 * 构建成功日志信息
	 * 
	 * @param taskInfo
	 * @return
	 */
	private String buildSuccessLogMessage(TaskInfo taskInfo) {
		int countOfAdd = taskInfo.countOfAdd;
		int countOfUpdate = taskInfo.countOfUpdate;
		int countOfDel = taskInfo.countOfDel;
		StringBuilder message = new StringBuilder();
		// The count parts are appended in the fixed order add, update, delete, and only for counts
		// above zero.
		if (countOfAdd > 0 || countOfUpdate > 0 || countOfDel > 0) {
			if (countOfAdd > 0) {
				message.append(context.getString(R.string.tip_insert_first_msg)).append(countOfAdd);
			}
			if (countOfUpdate > 0) {
				message.append(context.getString(R.string.tip_update_first_msg)).append(countOfUpdate);
			}
			if (countOfDel > 0) {
				message.append(context.getString(R.string.tip_delete_first_msg)).append(countOfDel);
			}

			// Removes only the first comma in the built text; any later commas stay.
			int index = message.indexOf(",");
			message.delete(index, index + 1);
		}else{
			message.append(context.getString(R.string.result_nochange));
		}
		return message.toString();
	}

	/**
	 * 构建流量节省信息
	 * 
	 * @param flow
	 * @param realFlow
	 * @return
	 */
	public String buildFlowMessage(long flow, long realFlow) {
		// Integer division, so anything under 1024 bytes gives an empty string: realFlow 1023
		// gives kb 0, while 2048 gives kb 2. The flow parameter takes no part in the result.
		long kb = realFlow / 1024;
		if (kb < 1) {
			return "";
		} else {
			// The action word fills the first and third format arguments; the converted real flow
			// and the percentage from calculateSpareFlux fill the second and fourth.
			return context.getString(R.string.tip_zip_message, getMimeTypeMessage(context, operationType), getLargeUnit(realFlow),
					getMimeTypeMessage(context, operationType), calculateSpareFlux());
		}
	}

	/**
	 * 多个任务中结果码，如果其中有一个任务没有成功，则为异常，并显示备份部分成功。
	 * 
	 * @param tasks
	 * @return
	 */
	private int getResult(TaskInfo... tasks) {
		// The first task's result is the default even when that task is unchecked; for example, if
		// the first task is unchecked with 4 and the others are checked with 0, the method returns
		// 4.
		int taskResult = tasks[0].result;
		if (tasks.length > 0) {
			// Any checked task with a non-zero result forces -1, the partial-success code; for
			// results 0 and 3 on two checked tasks the method returns -1.
			for(TaskInfo task : tasks){
				 if(task.checked){
					 if(task.result != 0){
						 taskResult = -1;
					 }
				 }
			}
		}
		return taskResult;
	}

	/**
	 * 最终结果框标题
	 * 
	 * @param taskInfo
	 * @return
	 */
	public String buildResultTitle(TaskInfo... taskInfo) {
		String result = null;
		int resultCode = getResult(taskInfo);
		boolean backup = operationType == 1;
		int resultId = 0;
		// -1, 100 and 110 all get the plain finished title. Codes with no case leave resultId at
		// 0, so the method returns null.
		switch (resultCode) {
		case -1:
		case 100:
		case 110:
			resultId = backup ? R.string.dialog_backup_finish_title : R.string.dialog_regain_finish_title;
			break;
		case 4:
			resultId = R.string.dialog_authorization_error_title;
			break;
		case -3:
			resultId = R.string.network_slow_message;
			break;
		case 0:
			resultId = backup ? R.string.backup_dialog_succsee_title : R.string.regain_dialog_succsee_title;
			break;
		}
		if (resultId != 0) {
			result = context.getString(resultId);
		}
		return result;
	}

	private boolean needShowFlow(TaskInfo taskInfo) {
		// Both conditions must hold; flow alone without added items does not count.
		return taskInfo.realFlow > 0 && taskInfo.countOfAdd > 0;
	}

	/**
	 * 最终结果框提示信息
	 * 
	 * @param taskInfo
	 * @return
	 */
	public String buildResultMessage(TaskInfo... taskInfo) {
		StringBuilder sb = new StringBuilder();
    	StringBuilder sInfo = new StringBuilder();
    	int flow = 0;
    	int realflow = 0;
    	// hasMore is decided from the full array length, unchecked tasks included, so two tasks
    	// with one checked still get type prefixes.
    	int taskCount = taskInfo.length;
    	boolean show_flow = false;
    	
    	// Unchecked tasks add nothing: no line, no merge note and no flow.
    	for (TaskInfo task : taskInfo) {
			if(task.checked){
				if(needShowFlow(task)){
					show_flow = true;
				}
				
				// Element 0 is the main line and element 1 the merge notes; each main line is
				// placed on a new line.
				String[] resultMsg = buildResultMessage(task, (taskCount>1));
				sb.append('\n').append(resultMsg[0]);

				if (!TextUtils.isEmpty(resultMsg[1])) {
					// Merge notes from several tasks are joined with commas; the trailing comma is
					// removed below.
					sInfo.append(resultMsg[1]).append(',');
				}
				// The sums are only used if at least one task passes needShowFlow;
				// buildFlowMessage then decides from the summed real flow alone.
				flow += task.gzipFlow;
				realflow += task.realFlow;
			}
		}
    	
    	// A length of 1 can only be a lone comma from an empty note, which is left as is; longer
    	// text loses its final comma and is set off by a blank line.
    	if (sInfo.length() > 1) {
    	    sInfo.deleteCharAt(sInfo.length() - 1);
    	    sb.append('\n').append('\n').append(sInfo);
    	}
    	
    	if (show_flow) {
    	    String zipInfo = buildFlowMessage(flow, realflow);
    	    if (!TextUtils.isEmpty(zipInfo)) {
    	        sb.append('\n').append('\n').append(zipInfo);
    	    }
    	}
    	// The final text always ends with a newline, even when no task was checked.
    	sb.append('\n');
        return sb.toString();
	}

	/**
	 * 1、本地合并提示；2、传输过程中断；3、数量统计；
	 * 
	 * @param taskInfo
	 * @return
	 */
	private String[] buildResultMessage(TaskInfo taskInfo, boolean hasMore) {
		int result = taskInfo.result;
		int countOfAdd = taskInfo.countOfAdd;
		int countOfUpdate = taskInfo.countOfUpdate;
		int countOfDel = taskInfo.countOfDel;
		int countOfLocalMerge = taskInfo.countOfLocalMerge;
		int countOfCloudMerge = taskInfo.countOfCloudMerge;
		int taskType = taskInfo.taskType;
		StringBuilder message = new StringBuilder();
		StringBuilder merginMessage = new StringBuilder();
		// With several tasks each line is labelled by type, for example the contact label followed
		// by " : "; types without a label still get the " : " separator.
		if(hasMore){
			switch (taskType) {    
			case 0:
				message.append(context.getString(R.string.contact_text));
				break;
			case 1:
				message.append(context.getString(R.string.sms_text));
				break;
			case 2:
				message.append(context.getString(R.string.calllog_text));
				break;
			case 6:
			    message.append(context.getString(R.string.mms_text));
			    break;
			default:
				break;
			}
			message.append(" : ");
		}
		// Any non-zero code goes to the error text, and no counts or merge notes are added for it.
		if(result != 0){
			message.append(getErrorTipMessage(result, taskType));
		} else if (countOfAdd > 0 || countOfUpdate > 0 || countOfDel > 0) {
		    message.append(getSuccessMessageHeader(taskType));
			if (countOfAdd > 0) {
				message.append(context.getString(R.string.tip_insert_first_msg)).append(countOfAdd);
			}
			if (countOfUpdate > 0) {
				message.append(context.getString(R.string.tip_update_first_msg)).append(countOfUpdate);
			}
			if (countOfDel > 0) {
				message.append(context.getString(R.string.tip_delete_first_msg)).append(countOfDel);
			}
			if(countOfLocalMerge > 0){
				merginMessage.append("\n");
				// Each merge note starts on its own line and puts the count between the
				// type-specific prefix and the shared suffix.
				merginMessage.append(getCountLocalMergeMessage(taskType)).append(countOfLocalMerge).append(context.getString(R.string.tip_merg_last_msg));

			}
			if(countOfCloudMerge > 0){
				merginMessage.append("\n");
				merginMessage.append(getCountCloudMergeMessage(taskType)).append(countOfCloudMerge).append(context.getString(R.string.tip_merg_last_msg));

			}
			// Removes the first comma of the count text, in the same way as
			// buildSuccessLogMessage.
			int index = message.indexOf(",");
			message.delete(index, index + 1);
		} else {
			// With no adds, updates or deletes, merge notes are still reported after the no-change
			// text.
			message.append(getDataNoChangeMessage(taskType));
			if(countOfLocalMerge > 0){
				merginMessage.append("\n");
				merginMessage.append(getCountLocalMergeMessage(taskType)).append(countOfLocalMerge).append(context.getString(R.string.tip_merg_last_msg));

			}
			if(countOfCloudMerge > 0){
				merginMessage.append("\n");
				merginMessage.append(getCountCloudMergeMessage(taskType)).append(countOfCloudMerge).append(context.getString(R.string.tip_merg_last_msg));
			}
		}
		return new String[] { message.toString(), merginMessage.toString() };
	
	}
	
	/**
	 * 获取异常说明信息
	 * @param resultCode
	 * @param taskType
	 * @return
	 */
	private String getErrorTipMessage(int resultCode, int taskType){
		// The try block makes any exception from a lookup fall back to the not-connected text
		// rather than propagate.
		try {
			switch (resultCode) {    
			case 1:
				return context.getString(R.string.cancel);
			case -2:
			case 2:
				return getSystemErrorMessage(taskType);
			case 110:
				return getNoDataMessage(taskType);
			case 3:
				return context.getString(R.string.net_not_connect);
			case -3:
				return context.getString(R.string.network_slow_message);
			case 6:
				return context.getString(R.string.tip_common_system_error);
			case 4:
				return context.getString(R.string.dialog_authorization_error_message);
			case 100:
				return getDataNoChangeMessage(taskType);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return context.getString(R.string.net_not_connect);
		}
		// Codes with no case, such as -1, give an empty string, so the caller appends nothing
		// after the prefix.
		return "";
	}
	/**
	 * 获取数据没有变化
	 * @param taskType
	 * @return
	 */
	private String getDataNoChangeMessage(int taskType){
		// Types 0, 1, 2 and 6 have wording here; every other type returns null. The same set of
		// types applies to the helpers below.
		if(taskType == 0){
			return operationType == 1 ? context.getString(R.string.contact_no_backup_increment)
					: context.getString(R.string.contact_no_recovery_increment);
		}else if(taskType == 1){
			return operationType == 1 ? context.getString(R.string.sms_no_backup_increment)
					: context.getString(R.string.sms_no_recovery_increment);
		}else if(taskType == 2){
			return operationType == 1 ? context.getString(R.string.calllog_no_backup_increment)
					: context.getString(R.string.calllog_no_recovery_increment);
		}else if(taskType == 6){
            return operationType == 1 ? context.getString(R.string.mms_no_backup_increment)
                    : context.getString(R.string.mms_no_recovery_increment);
        }
		return null;
	}
	
	/**
	 * 获取成功信息头
	 * @param taskType
	 * @return
	 */
	private String getSuccessMessageHeader(int taskType){
		// The header wording uses the cloud form for backup (1) and the phone form otherwise.
		if(taskType == 0){
            return operationType == 1 ? context
                    .getString(R.string.tip_contact_cloud) : context
                    .getString(R.string.tip_contact_phone);
        }else if(taskType == 1){
            return operationType == 1 ? context
                    .getString(R.string.tip_sms_cloud) : context
                    .getString(R.string.tip_sms_phone);
        }else if(taskType == 2){
            return operationType == 1 ? context
                    .getString(R.string.tip_calllog_cloud)
                    : context.getString(R.string.tip_calllog_phone);
        }else if(taskType == 6){
            return operationType == 1 ? context
                    .getString(R.string.tip_mms_cloud)
                    : context.getString(R.string.tip_mms_phone);
        }
		return null;
	}
	
	/**
	 * 获取没有可以备份/恢复信息
	 * @param taskType
	 * @return
	 */
	private String getNoDataMessage(int taskType){
		// Used for result code 110.
		if(taskType == 0){
            return operationType == 1 ? context
                    .getString(R.string.tip_contact_backup_no_number)
                    : context.getString(R.string.tip_contact_regain_no_number);
        }else if(taskType == 1){
            return operationType == 1 ? context
                    .getString(R.string.tip_sms_backup_no_number)
                    : context.getString(R.string.tip_sms_regain_no_number);
        }else if(taskType == 2){
            return operationType == 1 ? context
                    .getString(R.string.tip_calllog_backup_no_number)
                    : context.getString(R.string.tip_calllog_regain_no_number);
        }else if(taskType == 6){
            return operationType == 1 ? context
                    .getString(R.string.tip_mms_backup_no_number)
                    : context.getString(R.string.tip_mms_regain_no_number);
        }
		return null;
	}
	
	/**
	 * 获取系统异常信息
	 * @param taskType
	 * @return
	 */
	private String getSystemErrorMessage(int taskType){
		// Used for result codes 2 and -2.
		if(taskType == 0){
            return operationType == 1 ? context
                    .getString(R.string.tip_contact_backup_error)
                    : context.getString(R.string.tip_contact_regain_error);
        }else if(taskType == 1){
            return operationType == 1 ? context
                    .getString(R.string.tip_sms_backup_error)
                    : context.getString(R.string.tip_sms_regain_error);
        }else if(taskType == 2){
            return operationType == 1 ? context
                    .getString(R.string.tip_calllog_backup_error)
                    : context.getString(R.string.tip_calllog_regain_error);
        }else if(taskType == 6){
            return operationType == 1 ? context
                    .getString(R.string.tip_mms_backup_error)
                    : context.getString(R.string.tip_mms_regain_error);
        }
		return null;
	}



	/**
	 * 手机本地合并
	 * @param taskType
	 * @return
	 */
	private String getCountLocalMergeMessage(int taskType){
		// Merge notes do not depend on operationType, only on the task type.
		if(taskType == 0){
            return context.getString(R.string.tip_merg_contact_phone);
        }else if(taskType == 1){
            return context.getString(R.string.tip_merg_sms_phone);
        }else if(taskType == 2){
            return context.getString(R.string.tip_merg_calllog_phone);
        }else if(taskType == 6){
            return context.getString(R.string.tip_merg_mms_phone);
        }
		return null;
	}
	
	/**
	 * 云端数据合并
	 * @param taskType
	 * @return
	 */
	private String getCountCloudMergeMessage(int taskType){
		if(taskType == 0){
            return context.getString(R.string.tip_merg_contact_cloud);
        }else if(taskType == 1){
            return context.getString(R.string.tip_merg_sms_cloud);
        }else if(taskType == 2){
            return context.getString(R.string.tip_merg_calllog_cloud);
        }else if(taskType == 6){
            return context.getString(R.string.tip_merg_mms_cloud);
        }
		return null;
	}

	/**
	 * 获取备份/恢复任务显示的类型
	 * @param context
	 * @param operationType2
	 * @return
	 */
	private String getMimeTypeMessage(Context context, int operationType2){
		// Reads the parameter rather than the field; both callers pass the field.
		return operationType2 == 1 ? context.getString(R.string.action_backup) 
				: context.getString(R.string.action_recovery);
	}
	
	


	/**
	 * 将字节数据转换成MB/KB/B
	 * @param size
	 * @return
	 */
	private String getLargeUnit(long size){
		// The byte count is handed to Devices.toLargeUnit together with the argument 2.
		return Devices.toLargeUnit(size, 2);
	}
	
	/**
	 * 计算节省的流量
	 * 
	 * @return
	 */
	private static String calculateSpareFlux() {
		// 随机80~90之间的数
		long percent = Math.round(Math.random() * 10) + 80;
		// Math.random() times 10 lies in [0, 10), and rounding gives 0 through 10; for example
		// 0.46 becomes 4.6, which rounds to 5, giving 85.
		return String.valueOf(percent);
	}

}
