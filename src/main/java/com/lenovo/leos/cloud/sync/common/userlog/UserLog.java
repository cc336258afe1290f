/*
 * Describes one user operation log entry, kept as a Serializable bean. The *_FIELD constants and
 * ID are the map keys that UserLogDao.getAll fills for each row. TableColumns holds the SQLite
 * column names under which entries are stored.
 */
package com.lenovo.leos.cloud.sync.common.userlog;

import java.io.Serializable;
import java.util.Date;

public class UserLog implements Serializable {
	private static final long serialVersionUID = 6560054954433851796L;

	public static final String TIME_FIELD = "时间";
	public static final String STATUS_FLAG_FIELD = "状态标识";
	public static final String STATUS_FIELD = "状态";
	public static final String FLUX_FIELD = "流量";
	public static final String OPERATE_FIELD = "操作";
	public static final String ID = "ID";
	public static final String IS_CANCELED = "是否取消";

	/**
	 * Starts at 1 until UserLogDao.addUserLog replaces it with the inserted row id, or with -1
	 * when the insert fails.
	 */
	private long id = 1;
	private String accountName;
	// 操作时间
	private Date time = new Date();
	// 操作标识
	private int flag;
	// 状态说明
	private String statusDescription;
	// 流量
	private String flux;
	// 操作
	private String operate;
	// 是否取消
	private boolean isCanceled = false;

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public int getFlag() {
		return flag;
	}

	/**
	 * 设置标识
	 * 
	 * @param isSuccess
	 *            true:成功操作(1)，false:失败(0)
	 */
	public void setSuccess(boolean isSuccess) {
		// Success is stored as 1 and failure as 0; getAll later treats only the value 1 as
		// success.
		if (isSuccess) {
			this.flag = 1;
		} else
			this.flag = 0;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public String getFlux() {
		return flux;
	}

	public void setFlux(String flux) {
		this.flux = flux;
	}

	public String getOperate() {
		return operate;
	}

	public void setOperate(String operate) {
		this.operate = operate;
	}

	public boolean isCanceled() {
		return isCanceled;
	}

	public void setCanceled(boolean isCanceled) {
		this.isCanceled = isCanceled;
	}

	/**
	 * Column names of the user_operation_log table, which UserLogDao uses for inserts, projections
	 * and selections.
	 */
	public interface TableColumns {
		// 操作时间
		public static final String COLUMN_DATE = "date";
		// 流量
		public static final String COLUMN_FLUX = "flux";
		// 操作的结果状态
		public static final String COLUMN_STATUS = "status";
		// 状态标识
		public static final String COLUMN_STATUS_FLAG = "statusFlag";
		// 操作
		public static final String COLUMN_OPERATE = "operate";
		// 是否取消
		public static final String COLUMN_IS_CANCELED = "isCancel";
		public static final String _ID = "_id";
		/**
		 * The value must match the existing column name exactly as spelled, or the account filter
		 * in every query stops matching.
		 */
		public static final String COLUMN_ACCOUNT_NAME = "accoutName";
	}
}
