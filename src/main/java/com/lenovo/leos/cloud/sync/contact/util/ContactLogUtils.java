/*
 * Turns a contact sync result bundle into a user log entry and saves it through OperateLogTools.
 * The int under result picks the entry: 0 gives a success entry with six cloud and local counts, 1
 * gives the same entry marked canceled, 2 and -2 give the generic failure text, and 699 gives the
 * network error text. Any other value saves nothing.
 */
package com.lenovo.leos.cloud.sync.contact.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;

import java.util.Date;

public class ContactLogUtils {

	// 构建成功日志
	private static UserLog buildSuccessLog(Context context, Bundle bundle) {
		UserLog log = new UserLog();
		log.setSuccess(true);
		log.setTime(new Date());
		log.setStatusDescription(context
				.getString(R.string.sync_contact_success));
		// Bundle.getInt returns 0 for absent keys, so missing counts show as zeros.
		int addU = bundle.getInt("CONTACT_CLOUD_ADD");
		int diffU = bundle.getInt("CONTACT_CLOUD_DIFF");
		int delU = bundle.getInt("CONTACT_CLOUD_DELETE");
		int addD = bundle.getInt("CONTACT_LOCAL_ADD");
		int diffD = bundle.getInt("CONTACT_LOCAL_DIFF");
		int delD = bundle.getInt("CONTACT_LOCAL_DELETE");
		log.setOperate(buildOperationText(addU, diffU, delU, addD, diffD, delD));
		return log;
	}

	private static UserLog buildErrorLog(Context context, String msg) {
		String description = msg;
		// A null or empty message falls back to the generic sync failure string.
		if (TextUtils.isEmpty(msg)) {
			description = context.getString(R.string.sync_contact_failed);
		}
		UserLog log = new UserLog();
		log.setSuccess(false);
		log.setTime(new Date());
		log.setStatusDescription(description);
		return log;
	}

	public static void save(Context context, Bundle bundle) {
		if (context  == null || bundle == null) {
			return;
		}

		// An absent result key also reads as 0, which logs as success.
		int ret = bundle.getInt("result");
		UserLog log = null;
		if (ret == 0) {
			log = buildSuccessLog(context, bundle);
		} else if (ret == 1) {
			log = buildSuccessLog(context, bundle);
			log.setCanceled(true);
		} else if (ret == 2) {
			log = buildErrorLog(context, null);
		} else if (ret == -2) {
			log = buildErrorLog(context, null);
		} else if (ret == 699) {
			log = buildErrorLog(context,
					context.getString(R.string.tip_networ_error));
		}
		
        if (log != null) {
            OperateLogTools.save(context, log);
        }
	}

	/**
	 * Joins the six counts with commas in the order the parameters are declared, e.g. 3, 0, 1, 2,
	 * 0, 0 gives 3,0,1,2,0,0.
	 */
	public static String buildOperationText(long addU, long diffU, long delU,
			long addD, long diffD, long delD) {
		StringBuilder builder = new StringBuilder();
		// 云端新增，云端冲突，云端删除，手机新增，手机冲突，手机删除
		builder.append(addU).append(",").append(diffU).append(",")
				.append(delU).append(",").append(addD).append(",")
				.append(diffD).append(",").append(delD);
		return builder.toString();
	}
}
