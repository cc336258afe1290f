/*
 * Turns finished sync task records (TaskInfo) into user-facing text for a backup or a restore: a
 * UserLog entry for one task, a dialog title, and a multi-line dialog message. The builder holds
 * an Android Context for string lookups and an operation type fixed at construction, which picks
 * backup or restore wording in most helpers; buildUserLog instead reads each task's own
 * operationType. buildResultMessage walks the checked tasks and hands each one to a private
 * overload. That overload picks count lines, no-change text or an error tip from the task's
 * result, and the caller then appends merge lines and an optional flow line.
 */
package com.lenovo.leos.cloud.sync.common.activity.taskrel;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.Devices;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.constants.SyncConstants;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.Utility;

/**
 * 任务完成消息构造器
 */
public class TaskMessageBuilder {
	public static final int TASK_TYPE_CONTACT = 0;
	public static final int TASK_TYPE_SMS = 1;
	public static final int TASK_TYPE_CALLLOG = 2;
	public static final int TASK_TYPE_PHOTO = 3;
	public static final int TASK_TYPE_APP = 4;

	/**
	 * Every branch that tests the operation type compares only against this value, so any value
	 * other than 1 gets restore wording.
	 */
	private static final int OP_TYPE_BACKUP = 1;
	private static final int OP_TYPE_REGAIN = 2;

	/**
	 * Used for every string lookup and for the connectivity check, so it must be non-null before
	 * any build method runs.
	 */
	Context context = null;
	int operationType;

	public TaskMessageBuilder(Context context, int operationType) {
		this.context = context;
		this.operationType = operationType;
	}
	/**
	 * Starts from failure defaults (zero flux, no-change operate text, failed status) and
	 * overwrites them by result. Result 0 is marked successful with counts and flow. Result 1 gets
	 * a cancel status but stays unsuccessful. Results 100 and 110 are successful, but they keep
	 * the no-change operate text and zero flux. Any other result keeps all the defaults.
	 */
	public UserLog buildUserLog(TaskInfo task) {
		UserLog userLog = new UserLog();
		userLog.setSuccess(false);
		userLog.setFlux(SyncConstants.calculateFlowStr(0));
		userLog.setOperate(Utility.getAllLog(context, "", R.string.result_nochange));
		// Only contact, SMS and call log have a header string; any other task type leaves type at
		// 0.
		int type = 0;
		if (task.taskType == TASK_TYPE_CONTACT) {
			type = R.string.head_contact;
		} else if (task.taskType == TASK_TYPE_SMS) {
			type = R.string.head_sms;
		} else if (task.taskType==TASK_TYPE_CALLLOG) {
			type = R.string.head_calllog;
		}
		// Every status description passes the same arguments in the order action, left, type,
		// right, outcome; only the outcome string differs between cases.
		int operateType=getUserLogActionType(task);
		userLog.setStatusDescription(Utility.getAllLog(context,
				"", operateType,
				R.string.left,type,R.string.right, 
				R.string.result_failed));
		
		switch (task.result) {
		case 0:
			userLog.setSuccess(true);
			// 设置流量信息
			if (needShowFlow(task)) {
				userLog.setFlux(SyncConstants.calculateFlowStr(task.realFlow));
			}
			// 设置操作信息
			userLog.setOperate(buildSuccessLogMessage(task));
			userLog.setStatusDescription(Utility.getAllLog(context,
					"", operateType,
					R.string.left,type,R.string.right, 
					R.string.result_success));
			break;
		case 1:
			userLog.setStatusDescription(Utility.getAllLog(context,
					"", operateType,
					R.string.left,type,R.string.right, 
					R.string.result_cancel));
			break;
		case 100:
		case 110:
			userLog.setSuccess(true);
			userLog.setStatusDescription(Utility.getAllLog(context,
					"", operateType,
					R.string.left,type,R.string.right, 
					R.string.result_success));
			break;
		}
		return userLog;
	}
	/**
	 * Reads the task's operationType rather than the builder's field; any value other than 1
	 * yields the recovery action.
	 */
	private int getUserLogActionType(TaskInfo task){
		int operateType=R.string.action_backup;
		if (task.operationType==OP_TYPE_BACKUP){
			operateType=R.string.action_backup;
		}else{
			operateType=R.string.action_recovery;
		}
		return operateType;
	}
	/**
	 * For each positive count, in add, update, delete order, appends the tip string followed by
	 * the number. For example, add 3, update 0, delete 2 gives the insert tip + "3" then the
	 * delete tip + "2". When all three counts are zero or less, the no-change text is used
	 * instead.
	 */
	private String buildSuccessLogMessage(TaskInfo task) {
		int countOfAdd = task.countOfAdd;
		int countOfUpdate = task.countOfUpdate;
		int countOfDel = task.countOfDel;
		
		StringBuffer message = new StringBuffer();

		// [1]增量
		if (countOfAdd > 0 || countOfUpdate > 0 || countOfDel > 0) {
			if (countOfAdd > 0)
				message.append(context.getString(R.string.tip_insert_first_msg)
						+ countOfAdd);
			if (countOfUpdate > 0)
				message.append(context.getString(R.string.tip_update_first_msg)
						+ countOfUpdate);
			if (countOfDel > 0)
				message.append(context.getString(R.string.tip_delete_first_msg)
						+ countOfDel);
			// 去除第一个","符号
			int pos = message.indexOf(",");
			// Only the first comma in the buffer is removed, whichever tip supplied it.
			message.delete(pos, pos + 1);
		} else {
			message.append(context.getString(R.string.result_nochange));
		}
		return message.toString();
	}


	/**
	 * Only zipflow decides whether text is produced: integer division makes 1023 / 1024 equal 0,
	 * so anything under 1024 returns an empty string. Otherwise tip_zip_short_message is filled
	 * with the action word, zipflow in large units, the action word again, and calculateSpareFlux.
	 */
	public String buildFlowMessage(long flow, long zipflow) {
		String flowMessage;
		if (zipflow / 1024 < 1) {
			// 流量忽略不计 
			flowMessage="";
		} else {
			flowMessage = context.getString(
					R.string.tip_zip_short_message,
					getMimeTypeMessage(context, operationType),
					getLargeUnit(zipflow),
					getMimeTypeMessage(context, operationType),
					calculateSpareFlux());
		}
		return flowMessage;
	}

	/**
	 * Returns -1 if any checked task's result differs from the first task's. Otherwise it returns
	 * the first task's result, even when that task is unchecked.
	 */
	private int getResult(TaskInfo... taskInfos) {
		int result = taskInfos[0].result;

		if (taskInfos.length > 0) {

			for (TaskInfo taskInfo : taskInfos) {
				if (taskInfo.checked) {
					if (taskInfo.result != result) {
						result = -1;
					}
				}
			}
		}
		return result;
	}

	/**
	 * 获取返回标题信息
	 */
	public String buildResultTitle(TaskInfo... taskInfos) {
		String title = null;
		int id = -1;
		boolean backup = (operationType == OP_TYPE_BACKUP);
		// getResult gives -1 when checked tasks disagree, so a mixed batch gets the generic finish
		// title.
		int result = getResult(taskInfos);
		switch (result) {
		case 110:
		case 100:
		case -1:
			id = backup ? R.string.dialog_backup_finish_title
					: R.string.dialog_regain_finish_title;
			break;
		case 0:
			id = backup ? R.string.backup_dialog_succsee_title
					: R.string.regain_dialog_succsee_title;
			break;
		case -3:
			id = R.string.network_slow_message;
			break;
        case 4:
            id = R.string.dialog_authorization_error_title;
            break;
        // A result with no title mapping returns null, so callers must handle a null title.
        default:
        	return title;
		}
		title = context.getString(id);

		return title;
	}

	/**
	 * Used both for the user log flux and to decide whether buildResultMessage appends a flow
	 * line.
	 */
	private boolean needShowFlow(TaskInfo taskInfo) {
		return taskInfo.realFlow > 0
				&& taskInfo.result == 0
				&& (taskInfo.countOfAdd > 0 || taskInfo.countOfUpdate > 0 || taskInfo.countOfDel > 0);
	}

	/**
	 * 获取返回信息
	 */
	public String buildResultMessage(TaskInfo... taskInfos) {
		// Unchecked tasks are skipped entirely and add no text or flow. The per-task label is
		// added whenever more than one task was passed, counting unchecked ones: two tasks with
		// one checked still get labelled.
		StringBuilder message = new StringBuilder();
		StringBuilder merginMessage = new StringBuilder();

		long totalFlow = 0, totalRealFlow = 0;
		int taskLength = taskInfos.length;
		String[] msgs;
		boolean showFlow = false;
		for (TaskInfo _taskInfo : taskInfos) {
			if (_taskInfo.checked) {
				if (needShowFlow(_taskInfo)) {
					showFlow = true;
				}
				msgs = buildResultMessage(_taskInfo, taskLength > 1);
				// Each task line is preceded by a newline, so the message starts with '\n'; the
				// final append also ends it with one.
				message.append('\n').append(msgs[0]);
				if (!TextUtils.isEmpty(msgs[1])) {
					merginMessage.append(msgs[1]).append(',');
				}
				totalFlow += _taskInfo.flow;
				totalRealFlow += _taskInfo.realFlow;
			}
		}
		// Merge parts are joined by commas, and the trailing comma is removed here. Each part
		// already begins with its own "\n" from the overload.
		if (merginMessage.length() > 1) {
			merginMessage.deleteCharAt(merginMessage.length() - 1);
			message.append('\n').append('\n').append(merginMessage);
		}
		if (showFlow) {
			// The summed real flow goes in as zipflow, so only real flow decides the 1024
			// threshold.
			String flowMsg = buildFlowMessage(totalFlow, totalRealFlow);
			if (!TextUtils.isEmpty(flowMsg)) {
				message.append('\n').append('\n').append(flowMsg);
			}
		}
		return message.append('\n').toString();
	}

	/**
	 * 返回对话操作信息
	 * 
	 * @param task
	 * @param appendLeading
	 *            是否"联系人:"类似信息提示
	 * @return
	 */
	private String[] buildResultMessage(TaskInfo task, boolean appendLeading) {
		// Returns two strings: index 0 is the main line, index 1 holds merge lines, each starting
		// with "\n", or is empty when there are no merge counts.
		int result = task.result;
		int countOfAdd = task.countOfAdd;
		int countOfUpdate = task.countOfUpdate;
		int countOfDel = task.countOfDel;
		int countOfLocalMerge = task.countOfLocalMerge;
		int countOfCloudMerge = task.countOfCloudMerge;
		int taskType = task.taskType;

		StringBuffer message = new StringBuffer();
		StringBuilder merginMessage = new StringBuilder();
		if (appendLeading) {
			switch (taskType) {
			case TASK_TYPE_CONTACT:
				message.append(context.getString(R.string.contact_text));
				break;
			case TASK_TYPE_SMS:
				message.append(context.getString(R.string.sms_text));
				break;
			case TASK_TYPE_CALLLOG:
				message.append(context.getString(R.string.calllog_text));
				break;
			default:
				break;
			}
			// The " : " separator is appended even for task types that have no label.
			message.append(" : ");
		}

		if (result == 0) {
			// [1]增量
			if (countOfAdd > 0 || countOfUpdate > 0 || countOfDel > 0) {
				message.append(getSuccessMessageHeader(taskType));
				if (countOfAdd > 0)
					message.append(context
							.getString(R.string.tip_insert_first_msg)
							+ countOfAdd);
				if (countOfUpdate > 0)
					message.append(context
							.getString(R.string.tip_update_first_msg)
							+ countOfUpdate);
				if (countOfDel > 0)
					message.append(context
							.getString(R.string.tip_delete_first_msg)
							+ countOfDel);
				// [2] 合并数
				if (countOfLocalMerge > 0) {
					merginMessage.append("\n");
					merginMessage.append(getCountLocalMergeMessage(taskType)
							+ countOfLocalMerge
							+ context.getString(R.string.tip_merg_last_msg));
				}
				if (countOfCloudMerge > 0) {
					merginMessage.append("\n");
					merginMessage.append(getCountCloudMergeMessage(taskType)
							+ countOfCloudMerge
							+ context.getString(R.string.tip_merg_last_msg));
				}

				// 去除第一个","符号
				int pos = message.indexOf(",");
				// indexOf searches the whole buffer, including the leading label and header, so
				// the first comma anywhere in them is the one removed.
				message.delete(pos, pos + 1);
			} else {
				message.append(getDataNoChangeMessage(taskType));
				if (countOfLocalMerge > 0) {
					merginMessage.append("\n");
					merginMessage.append(getCountLocalMergeMessage(taskType)
							+ countOfLocalMerge
							+ context.getString(R.string.tip_merg_last_msg));
				}
				if (countOfCloudMerge > 0) {
					merginMessage.append("\n");
					merginMessage.append(getCountCloudMergeMessage(taskType)
							+ countOfCloudMerge
							+ context.getString(R.string.tip_merg_last_msg));
				}
			}
		} else {
			// Every non-zero result lands here, including 100 and 110, which map to the no-change
			// and no-data texts.
			message.append(getErrorTipMessage(result, taskType));
		}
		return new String[] { message.toString(), merginMessage.toString() };
	}

	/**
	 * Results -3 and 6 depend on live connectivity: when connected they show the common system
	 * error, otherwise a network message. Results -2 and 2 share the per-type system error.
	 * Unlisted results return an empty string.
	 */
	private String getErrorTipMessage(int result, int taskType) {
		String tip = "";
		boolean isconncted = Networks.isConnected(context);
		switch (result) {
		case 1:
			tip = context.getString(R.string.cancel);
			break;
		case 100:
			tip = getDataNoChangeMessage(taskType);
			break;
		case 110:
			tip = getNoDataMessage(taskType);
			break;
		case -3:
			tip = isconncted ? context
					.getString(R.string.tip_common_system_error) : context
					.getString(R.string.network_slow_message);
			break;
		case -2:
		case 2:
			tip = getSystemErrorMessage(taskType);
			break;
		case 3:
			tip = context.getString(R.string.net_not_connect);
			break;
		case 6:
			tip = isconncted ? context
					.getString(R.string.tip_common_system_error)
					: context.getString(R.string.net_not_connect);
			break;
        case 4:
            tip = context.getString(R.string.dialog_authorization_error_message);
            break;
		}
		return tip;
	}

	/**
	 * The default branch covers call log and every other task type, such as photo or app.
	 */
	private String getDataNoChangeMessage(int taskType) {
		String message;
		switch (taskType) {
		case TASK_TYPE_CONTACT:
			message = operationType == OP_TYPE_BACKUP ? context
					.getString(R.string.contact_no_backup_increment)
					: context
							.getString(R.string.contact_no_recovery_increment);
			break;

		case TASK_TYPE_SMS:
			message = operationType == OP_TYPE_BACKUP ? context
					.getString(R.string.sms_no_backup_increment) : context
					.getString(R.string.sms_no_recovery_increment);
			break;
		default:
			message = operationType == OP_TYPE_BACKUP ? context
					.getString(R.string.calllog_no_backup_increment) : context
					.getString(R.string.calllog_no_recovery_increment);
			break;
		}
		return message;
	}

	private String getSuccessMessageHeader(int taskType) {
		String message;
		switch (taskType) {
		case TASK_TYPE_CONTACT:
			message = operationType == OP_TYPE_BACKUP ? context
					.getString(R.string.tip_contact_cloud) : context
					.getString(R.string.tip_contact_phone);
			break;

		case TASK_TYPE_SMS:
			message = operationType == OP_TYPE_BACKUP ? context
					.getString(R.string.tip_sms_cloud) : context
					.getString(R.string.tip_sms_phone);
			break;
		default:
			message = operationType == OP_TYPE_BACKUP ? context
					.getString(R.string.tip_calllog_cloud) : context
					.getString(R.string.tip_calllog_phone);
			break;
		}
		return message;
	}

	private String getNoDataMessage(int taskType) {
		String message;
		switch (taskType) {
		case TASK_TYPE_CONTACT:
			message = operationType == OP_TYPE_BACKUP ? context
					.getString(R.string.tip_contact_backup_no_number) : context
					.getString(R.string.tip_contact_regain_no_number);
			break;

		case TASK_TYPE_SMS:
			message = operationType == OP_TYPE_BACKUP ? context
					.getString(R.string.tip_sms_backup_no_number) : context
					.getString(R.string.tip_sms_regain_no_number);
			break;
		default:
			message = operationType == OP_TYPE_BACKUP ? context
					.getString(R.string.tip_calllog_backup_no_number) : context
					.getString(R.string.tip_calllog_regain_no_number);
			break;
		}
		return message;
	}

	private String getSystemErrorMessage(int taskType) {
		String message;
		switch (taskType) {
		case TASK_TYPE_CONTACT:
			message = operationType == OP_TYPE_BACKUP ? context
					.getString(R.string.tip_contact_backup_error) : context
					.getString(R.string.tip_contact_regain_error);
			break;

		case TASK_TYPE_SMS:
			message = operationType == OP_TYPE_BACKUP ? context
					.getString(R.string.tip_sms_backup_error) : context
					.getString(R.string.tip_sms_regain_error);
			break;
		default:
			message = operationType == OP_TYPE_BACKUP ? context
					.getString(R.string.tip_calllog_backup_error) : context
					.getString(R.string.tip_calllog_regain_error);
			break;
		}
		return message;
	}

	/**
	 * Merge labels depend only on the task type, not on the operation type.
	 */
	private String getCountLocalMergeMessage(int taskType) {
		String message;
		switch (taskType) {
		case TASK_TYPE_CONTACT:
			message = context.getString(R.string.tip_merg_contact_phone);
			break;

		case TASK_TYPE_SMS:
			message = context.getString(R.string.tip_merg_sms_phone);
			break;
		default:
			message = context.getString(R.string.tip_merg_calllog_phone);
			break;
		}
		return message;
	}

	private String getCountCloudMergeMessage(int taskType) {
		String message;
		switch (taskType) {
		case TASK_TYPE_CONTACT:
			message = context.getString(R.string.tip_merg_contact_cloud);
			break;
		case TASK_TYPE_SMS:
			message = context.getString(R.string.tip_merg_sms_cloud);
			break;
		default:
			message = context.getString(R.string.tip_merg_calllog_cloud);
			break;
		}
		return message;
	}

	/**
	 * The parameters shadow the fields of the same names; callers pass the fields themselves.
	 */
	private String getMimeTypeMessage(Context context, int operationType) {
		return (operationType == OP_TYPE_BACKUP) ? context
				.getString(R.string.action_backup) : context
				.getString(R.string.action_recovery);
	}

	private String getLargeUnit(long realFlow) {
		return Devices.toLargeUnit(realFlow, 0);
	}

	private static String calculateSpareFlux() {

		return String.valueOf(Math.round(Math.random() * 10) + 80);
	}
}
