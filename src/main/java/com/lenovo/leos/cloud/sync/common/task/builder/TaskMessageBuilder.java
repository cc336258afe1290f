/*
 * Turns the outcome of sync tasks, held in TaskInfo records, into user-facing text: a result
 * dialog title, a multi-line result message and a UserLog entry. Every string comes from app
 * resources through the application context kept at construction, and the builder's operationType
 * (1 selects backup wording, any other value restore wording) steers most helpers. The public
 * buildResultMessage walks the checked tasks and asks the private overload for a main line and a
 * merge-note part for each, then adds a traffic note when needShowFlow accepts any task.
 * buildUserLog fills failure defaults first and overwrites them according to the task's result
 * code.
 */
package com.lenovo.leos.cloud.sync.common.task.builder;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.util.Map;

public class TaskMessageBuilder {

	/**
	 * Always an application context, so holding it in a long-lived builder does not pin a screen.
	 */
	protected Context context = null;
	
	/**
	 * Only the value 1 is tested for backup wording; getNoDataMessage also tests 2 but gives the
	 * same string as its final else.
	 */
	int operationType = 0;
	
	public TaskMessageBuilder(int operationType){
		// Takes the context from ApplicationUtil, so this form needs no caller context.
		this.context = ApplicationUtil.getAppContext();
		this.operationType= operationType;
	}

	/** The screens' form; the builder keeps only the application context. */
	public TaskMessageBuilder(Context context, int operationType){
		this.context = context.getApplicationContext();
		this.operationType = operationType;
	}

	/**
	 * The result dialog's title: all checked tasks succeeded (0), nothing to do (100, 110) or a
	 * mix (-1), a slow network (-3) or a refused sign-in (4); other results have no title.
	 */
	public String buildResultTitle(TaskInfo... infos) {
		// The first element's result is the baseline even if that task is unchecked, and an empty
		// array throws ArrayIndexOutOfBoundsException. Example: checked results 0 and 0 keep 0
		// (success title); checked results 0 and 100 turn into -1 (finish title).
		int result = infos[0].result;
		for (TaskInfo info : infos) {
			if (info.checked && info.result != result) {
				result = -1;
			}
		}
		boolean backup = operationType == 1;
		int id;
		switch (result) {
		case 110:
		case 100:
		case -1:
			id = backup ? R.string.dialog_backup_finish_title : R.string.dialog_regain_finish_title;
			break;
		case 0:
			id = backup ? R.string.backup_dialog_succsee_title : R.string.regain_dialog_succsee_title;
			break;
		case -3:
			id = R.string.network_slow_message;
			break;
		case 4:
			id = R.string.dialog_authorization_error_title;
			break;
		default:
			// Callers get null for any other code, such as 1 or 2, and must handle it.
			return null;
		}
		return context.getString(id);
	}
	
	public UserLog buildUserLog(TaskInfo info, Bundle args) {
		// Starts as a failure with zero traffic and the no-change wording; only the result cases
		// below change these.
		UserLog userLog = new UserLog();
		userLog.setSuccess(false);
		userLog.setFlux(getLargeUnit(0));
		// args must not be null; a missing key gives null, which isEmpty treats as empty, so the
		// account name stays unset.
		String accountName = args.getString("username");
		if (!TextUtils.isEmpty(accountName)) {
			userLog.setAccountName(accountName);
		}
		userLog.setOperate(this.context.getString(R.string.result_nochange));
		
		// task types: 0/11 contact, 1 sms, 2 call log, 3 app, 4 photo
		int headResId = R.string.head_contact;
		if (info.taskType == 0 || info.taskType == 11) {
			headResId = R.string.head_contact;
		} else if (info.taskType == 1) {
			headResId = R.string.head_sms;
		} else if (info.taskType == 2) {
			headResId = R.string.head_calllog;
		} else if (info.taskType == 3) {
			headResId = R.string.head_app;
		} else if (info.taskType == 4) {
			headResId = R.string.navigation_photo;
		} else {
			// Unknown task types pass resource id 0 into the status text.
			headResId = 0;
		}
		
		// Uses the task's own operationType, not the builder's, so the action word can differ from
		// the dialog wording.
		int actionResId = getUserLogActionType(info);
		
		StringBuilder messagePart = new StringBuilder();
		// This failed-status text stays for every result not matched below, for example error
		// codes 2 or 4.
		Utility.appendLog(this.context ,messagePart, new int[]{actionResId, R.string.left, headResId, R.string.right, R.string.result_failed});
		userLog.setStatusDescription(messagePart.toString());
		
		switch (info.result) {
			// success
			case 0:
				buildOkUserLog(info, userLog, headResId, actionResId, args);
				break;
			
			// canceled
			case 1:
				// Clears the shared builder so the cancel text replaces the failed text instead of
				// being appended to it.
				messagePart.setLength(0);
				Utility.appendLog(this.context ,messagePart, new int[]{actionResId, R.string.left, headResId, R.string.right, R.string.result_cancel});
				userLog.setStatusDescription(messagePart.toString());
				userLog.setCanceled(true);
				break;
				
			// no data change / no data
			case 100:
			case 110:
				// No change (100) and no data (110) both count as a successful log entry.
				userLog.setSuccess(true);
				messagePart.setLength(0);
				Utility.appendLog(this.context ,messagePart, new int[]{actionResId, R.string.left, headResId, R.string.right, R.string.result_success});
				userLog.setStatusDescription(messagePart.toString());
				break;
		}
		
		return userLog;
	}
	
	private void buildOkUserLog(TaskInfo info, UserLog userLog, int headResId, int actionResId, Bundle extras) {
		userLog.setSuccess(true);
		if(needShowFlow(info)) {
			// Prefers the compressed byte count when it is positive; example gzipFlow 0 and
			// realFlow 2048 logs the size of 2048.
			long flux = (info.gzipFlow > 0) ? info.gzipFlow : info.realFlow;
			userLog.setFlux(getLargeUnit(flux));
	    }
		userLog.setOperate(buildSuccessLogMessage(info, extras));
		
		StringBuilder messagePart = new StringBuilder();
		Utility.appendLog(this.context ,messagePart, new int[]{actionResId, R.string.left, headResId, R.string.right, R.string.result_success});
		userLog.setStatusDescription(messagePart.toString());
	}
	
	protected String buildSuccessLogMessage(TaskInfo info, Bundle extras) {
		int insert = info.countOfAdd;
		int delete = info.countOfDel;
		int update = info.countOfUpdate;
		String split = this.context.getString(R.string.word_split);
		StringBuilder messageBuilder = new StringBuilder();
		// Zero or negative counts all count as nothing changed.
		if(insert <= 0 && delete <= 0 && update <= 0) {
			Utility.appendLog(this.context ,messageBuilder, new int[]{R.string.result_nochange});
		} else {
		    if(insert > 0) {
		    	// Each part is label, separator and count; only positive counts are written.
		    	Utility.appendLog(this.context ,messageBuilder, new int[]{R.string.tip_insert_first_msg}).append(split).append(insert);
		    }
		    if(update > 0) {
		    	Utility.appendLog(this.context ,messageBuilder, new int[]{R.string.tip_update_first_msg}).append(split).append(update);
		    }
		    if(delete > 0) {
		    	Utility.appendLog(this.context ,messageBuilder, new int[]{R.string.tip_delete_first_msg}).append(split).append(delete);
		    }
		    // Deletes one character at the first place the separator occurs; with a one-character
		    // separator only the first separator goes. Example with insert 3 and update 2: the
		    // separator before 3 goes, the one before 2 stays.
		    int index = messageBuilder.indexOf(split);
		    if(index != -1) {
		    	messageBuilder.delete(index,index+1);
		    }
		}
		return messageBuilder.toString();
	}
	
	private int getUserLogActionType(TaskInfo info) {
		// operation type 1 is backup
		return info.operationType == 1 ? R.string.action_backup : R.string.action_restore;
	}
	
	public String buildFlowMessage(long gzipFlow,long flow) {
		// Integer division makes any flow below 1024 return an empty string; example 1023 gives 0
		// and "", 2048 gives 2 and a message.
		if(flow / 1024 < 1) {
			return "";
		}
		
		// Fills the format with the action word, the sized flow, the same-app text and the
		// calculateSpareFlux value.
		return this.context.getString(R.string.tip_zip_message, getMimeTypeMessage(this.context,this.operationType),
				getLargeUnit(flow), getSameAppMessage(this.context),calculateSpareFlux());
	}
	
	/**
	 * @return 是否显示流量
	 */
	protected boolean needShowFlow(TaskInfo info) {
		// True only for a successful task that moved some bytes and added, deleted or updated at
		// least one item.
		return ((info.realFlow>0 || info.gzipFlow>0) && info.result==0 && (info.countOfAdd >0 || info.countOfDel >0 || info.countOfUpdate > 0));
	}
	
	/**
	 * 构建同步/备份结果信息
	 */
	public String buildResultMessage(TaskInfo... infos) {
		boolean needShowFlow = false;
		StringBuilder result = new StringBuilder();
		StringBuilder otherMessage = new StringBuilder();
		// Counts every task passed in, checked or not, so two tasks with one checked still get
		// type prefixes.
		int counts = infos.length;
		
		long totalFlow = 0;
		long totalGzipFlow = 0;
		
		for(TaskInfo info : infos) {
			if(info.checked) {
				if(needShowFlow(info)) {
					needShowFlow = true;
				}
				boolean isMulti = counts > 1;
				String[] message = buildResultMessage(info, isMulti);
				// Each line is preceded by a newline, so the returned text starts with '\n'.
				result.append('\n').append(message[0]);
				// Merge notes are joined with a trailing comma after each; the comma after the
				// last is removed below.
				if(!TextUtils.isEmpty(message[1])){Utility.appendLog(this.context, otherMessage, new String[]{message[1]}).append(',');}
				// Totals add every checked task, including ones needShowFlow rejects.
				totalGzipFlow += info.gzipFlow;
				totalFlow += info.realFlow;
			}
		}
		// Strips the trailing comma before putting the notes after a blank line.
		if(otherMessage.length() > 1) {
			otherMessage.deleteCharAt(otherMessage.length()-1);
			result.append('\n').append('\n').append(otherMessage);
		}
		if(needShowFlow) {
			// Even when flow is shown, buildFlowMessage can still return empty if the total is
			// below 1024 bytes.
			String message = buildFlowMessage(totalGzipFlow,totalFlow);
			if(!TextUtils.isEmpty(message)) {
				result.append('\n').append('\n').append(message);
			}
		}
		result.append('\n');
		return result.toString();
	}
	
	/**
	 * Returns two strings: index 0 is the main line and index 1 the merge notes, empty when there
	 * are none.
	 */
	private String[] buildResultMessage(TaskInfo info , boolean isMulti) {
		int result = info.result;
		int countAdd = info.countOfAdd;
		int countUpdate = info.countOfUpdate;
		int countDelete = info.countOfDel;
		int countLocalMerge = info.countOfLocalMerge;
		int countCloudMerge = info.countOfCloudMerge;
		int type = info.taskType;
		StringBuilder otherMessage = new StringBuilder();
		StringBuilder messageBuilder = new StringBuilder();
		// With several tasks the line gets a type label; only types 1, 2 and 11 have one, others
		// get a bare " : ".
		if(isMulti) {
			switch(type) {
				case 1:
					Utility.appendLog(this.context ,messageBuilder, new int[]{R.string.sms_text});
					break;
				case 2:
					Utility.appendLog(this.context ,messageBuilder, new int[]{R.string.calllog_text});
					break;
				case 11:
					Utility.appendLog(this.context ,messageBuilder, new int[]{R.string.contact_text});
					break;
				default:
					break;
			}
			messageBuilder.append(" : ");
		}
		if(result == 0) {
		    // Nothing changed locally, but merge counts are still reported in the notes part.
		    if((countAdd <= 0 && countUpdate <= 0 && countDelete <= 0)) {
		    	Utility.appendLog(this.context ,messageBuilder, new String[]{getDataNoChangeMessage(type)});
		    	if(countLocalMerge > 0) {
			    	otherMessage.append("\n");
			    	Utility.appendLog(this.context ,otherMessage, new String[]{getCountLocalMergeMessage(type)}).append(countLocalMerge);
			    	Utility.appendLog(this.context ,otherMessage, new int[]{R.string.tip_merg_last_msg});
			    }
			    if(countCloudMerge > 0) {
			    	otherMessage.append("\n");
			    	Utility.appendLog(this.context ,otherMessage, new String[]{getCountCloudMergeMessage(type)}).append(countCloudMerge);
			    	Utility.appendLog(this.context ,otherMessage, new int[]{R.string.tip_merg_last_msg});
			    }
		    } else {
			    // Counts follow their labels directly, with no separator, unlike
			    // buildSuccessLogMessage.
			    Utility.appendLog(this.context, messageBuilder, new String[]{getSuccessMessageHeader(type)});
			    if(countAdd > 0) {
			    	Utility.appendLog(this.context, messageBuilder, new int[]{R.string.tip_insert_first_msg}).append(countAdd);
			    }
			    if(countUpdate > 0) {
			    	Utility.appendLog(this.context, messageBuilder, new int[]{R.string.tip_update_first_msg}).append(countUpdate);
			    }
			    if(countDelete > 0) {
			    	Utility.appendLog(this.context, messageBuilder, new int[]{R.string.tip_delete_first_msg}).append(countDelete);
			    }
			    if(countLocalMerge > 0) {
			    	otherMessage.append("\n");
			    	Utility.appendLog(this.context, otherMessage, new String[]{getCountLocalMergeMessage(type)}).append(countLocalMerge);
			    	Utility.appendLog(this.context, otherMessage, new int[]{R.string.tip_merg_last_msg});
			    }
			    if(countCloudMerge > 0) {
			    	otherMessage.append("\n");
			    	Utility.appendLog(this.context, otherMessage, new String[]{getCountCloudMergeMessage(type)}).append(countCloudMerge);
			    	Utility.appendLog(this.context, otherMessage, new int[]{R.string.tip_merg_last_msg});
			    }
			    
			    // Removes the first comma character in the assembled line, whichever string
			    // contributed it.
			    int index = messageBuilder.indexOf(",");
		    	if(index != -1) {
		    		messageBuilder.delete(index, index+1);
		    	}
		    }
		} else {
			// Any non-zero result, including 100 and 110, goes through the error-tip mapping.
			Utility.appendLog(this.context, messageBuilder, new String[]{getErrorTipMessage(result, type)});
		}
		return new String[]{messageBuilder.toString(),otherMessage.toString()};
	}
	
	protected String getErrorTipMessage(int result, int type) {
		String tip = null;
		try {
			switch(result) {
			    case -2:
			    case 2:
					tip = getSystemErrorMessage(type);
				    break;
			    // authentication required
			    case 4:
				    tip = this.context.getString(R.string.dialog_authorization_error_message);
				    break;
			    case 100:
				    tip = getDataNoChangeMessage(type);
				    break;
			    case 110:
				    tip = getNoDataMessage(type);
					break;
			    case 1:
			    	tip = this.context.getString(R.string.cancel);
			    	break;
			    default:
			    	// Codes not listed fall back to the network message if ResultCodeUtil classes
			    	// them as network errors, else the unknown-error message.
			    	if (ResultCodeUtil.isResultNetErr(result)) {
			    		tip = this.context.getString(R.string.net_not_connect);
					}else {
						tip = this.context.getString(R.string.unknown_error);
					}
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			tip = this.context.getString(R.string.net_not_connect);
		}
		return tip;
	}
	
	protected String getDataNoChangeMessage(int type) {
		String message = null;
		// Counts are read from the statistics store as strings; a non-numeric value makes
		// Integer.parseInt throw NumberFormatException.
		Map<String, String> hashMap = StatisticsInfoDataSource.getInstance(this.context).getStatisticsData();
		if(type == 11) {
			String countLocal = hashMap.get("CONTACTS_LOCAL");
			String countRemote = hashMap.get("CONTACTS_REMOTE");
			if(this.operationType == 1){
				// Example: backup with CONTACTS_LOCAL "12" gives the no-increment text; "0" or a
				// missing key gives the no-data text.
				if(!TextUtils.isEmpty(countLocal) && Integer.parseInt(countLocal)>0){
					message = this.context.getString(R.string.contact_no_backup_increment);
				}else{
					message = this.context.getString(R.string.tip_contact_backup_no_number);
				}
			}else{
				if(!TextUtils.isEmpty(countRemote) && Integer.parseInt(countRemote)>0){
					message = this.context.getString(R.string.contact_no_recovery_increment);
				}else{
				    message = this.context.getString(R.string.tip_contact_regain_no_number);	
				}
			}
		} else if(type == 1) {
			// SMS ignores the stored counts and always gives the no-increment text.
			if(this.operationType == 1){
				message = this.context.getString(R.string.sms_no_backup_increment);
			} else {
				message = this.context.getString(R.string.sms_no_recovery_increment);
			}
	    }	else if(type == 2) {
				String countLocal = hashMap.get("CALLLOG_LOCAL");
				String countRemote = hashMap.get("CALLLOG_REMOTE");
				if(this.operationType == 1){
					if(!TextUtils.isEmpty(countLocal) && Integer.parseInt(countLocal)>0){
						message = this.context.getString(R.string.calllog_no_backup_increment);
					}else{
						message = this.context.getString(R.string.tip_calllog_backup_no_number);
					}
				}else{
					if(!TextUtils.isEmpty(countRemote) && Integer.parseInt(countRemote)>0){
						message = this.context.getString(R.string.calllog_no_recovery_increment);
					}else{
					    message = this.context.getString(R.string.tip_calllog_regain_no_number);	
					}
				}
		}
		// Types other than 11, 1 and 2 return null.
		return message;	
	}
	
	protected String getSuccessMessageHeader(int type) {
		String header = null;
		// Backup wording names the cloud as the target and restore wording names the phone; other
		// types return null.
		if(type == 11) {
			if(this.operationType == 1) {
				header = this.context.getString(R.string.tip_contact_cloud);
			} else {
				header = this.context.getString(R.string.tip_contact_phone);
			}
		} else if(type == 1) {
			if(this.operationType == 1) {
				header = this.context.getString(R.string.tip_sms_cloud);
			} else {
				header = this.context.getString(R.string.tip_sms_phone);
			}
		} else if(type == 2) {
			if(this.operationType == 1) {
				header = this.context.getString(R.string.tip_calllog_cloud);
			} else {
				header = this.context.getString(R.string.tip_calllog_phone);
			}
	    }
		return header;
	}
	
	protected String getSystemErrorMessage(int type) {
		String network = null;
		// Per-type error text for result codes 2 and -2; null for types other than 11, 1 and 2.
		if(type == 11) {
			if(this.operationType == 1) {
				network=this.context.getString(R.string.tip_contact_backup_error);
			} else {
				network=this.context.getString(R.string.tip_contact_regain_error);
			}
		} else if(type == 1) {
			if(this.operationType == 1) {
				network=this.context.getString(R.string.tip_sms_backup_error);
			} else {
				network=this.context.getString(R.string.tip_sms_regain_error);
			}
		} else if(type == 2) {
			if(this.operationType == 1) {
				network=this.context.getString(R.string.tip_calllog_backup_error);
			} else {
				network=this.context.getString(R.string.tip_calllog_regain_error);
			}
	    }
		return network;
	}
	
	protected String getNoDataMessage(int type) {
		String noData = null;

		// Same type and operation mapping as the no-change message, but always the no-data strings
		// and no stored counts.
		if (type == 11) {
			if (this.operationType == 1) {
				noData = this.context.getString(R.string.tip_contact_backup_no_number);
			} else if (this.operationType == 2) {
				noData = this.context.getString(R.string.tip_contact_regain_no_number);
			} else {
				noData = this.context.getString(R.string.tip_contact_regain_no_number);
			}
		} else if (type == 1) {
			if (this.operationType == 1) {
				noData = this.context.getString(R.string.tip_sms_backup_no_number);
			} else {
				noData = this.context.getString(R.string.tip_sms_regain_no_number);
			}
		} else if (type == 2) {
			if (this.operationType == 1) {
				noData = this.context.getString(R.string.tip_calllog_backup_no_number);
			} else {
				noData = this.context.getString(R.string.tip_calllog_regain_no_number);
			}
		}
		return noData;
	}
	
	protected String getCountLocalMergeMessage(int type) {
		String countLocalMerge = null;
		// Merge-note label for items merged on the phone; null for other types, which appendLog
		// then receives.
		if(type == 11) {
			countLocalMerge =this.context.getString(R.string.tip_merg_contact_phone);
		} else if(type == 1) {
			countLocalMerge =this.context.getString(R.string.tip_merg_sms_phone);
		} else if(type == 2) {
			countLocalMerge =this.context.getString(R.string.tip_merg_calllog_phone);
	    }
		return countLocalMerge;
	}
	
	protected String getCountCloudMergeMessage(int type) {
		String countCloudMerge = null;
		// Merge-note label for items merged in the cloud, with the same type mapping and null
		// fallback.
		if(type == 11) {
			countCloudMerge =this.context.getString(R.string.tip_merg_contact_cloud);
		} else if(type == 1) {
			countCloudMerge =this.context.getString(R.string.tip_merg_sms_cloud);
		} else if(type == 2) {
			countCloudMerge =this.context.getString(R.string.tip_merg_calllog_cloud);
	    }
		return countCloudMerge;
	}
	
	protected String getMimeTypeMessage(Context context,int operationType){
		String mimeType = "";
		// Uses the parameters, not the fields, so a caller may pass another context or type.
		if(operationType == 1){
			mimeType = context.getString(R.string.action_backup);
		}else{
			mimeType = context.getString(R.string.action_restore);
		}
		return mimeType;
	}
	
	protected String getSameAppMessage(Context context){
		String sameApp = "";
		sameApp = context.getString(R.string.common_save_flow_same_app);
		return sameApp;
	}
	
	/**
	 * Delegates the size formatting to Devices.toLargeUnit with 1 as its second argument.
	 */
	protected String getLargeUnit(long flux) {
		return Devices.toLargeUnit(flux, 1);
	}
	
	protected static String calculateSpareFlux() {
		// Math.random()*10 lies in [0, 10), so rounding gives 0 to 10 and the result is a string
		// from "80" to "90".
		return String.valueOf(Math.round(Math.random() *10) +80);
	}

}
