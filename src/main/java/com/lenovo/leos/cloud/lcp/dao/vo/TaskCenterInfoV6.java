package com.lenovo.leos.cloud.lcp.dao.vo;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.common.TaskGroup;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.DBModel;

@Table(name = "task_center_info_v6")
public class TaskCenterInfoV6 extends DBModel<TaskCenterInfoV6> {

	/**
	 * Saving a row whose uuid already exists replaces the stored row instead of failing.
	 */
	@Column(name = "uuid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	public String uuid;

	@Column(name = "type")
	public int type;

	@Column(name = "is_auto")
	public int isAuto;

	@Column(name = "status")
	public int status;

	@Column(name = "task_count")
	public int taskCount;

	@Column(name = "success_count")
	public int successCount;

	@Column(name = "failed_count")
	public int failedCount;

	@Column(name = "extra")
	public String extra;

	@Column(name = "type_ops")
	public int typeOpsState;

	@Column(name = "time")
	public long time;

	@Column(name = "group_info")
	public String groupInfo;


	@Column(name="user_pause")
	public int isUserPause;
	
	public boolean equals(Object o){
		// Two records are equal when the superclass says so, or when they share both uuid and
		// type; the receiver's uuid must be non-null.
		boolean equal = super.equals(o) || (o instanceof TaskCenterInfoV6 && this.uuid.equals(((TaskCenterInfoV6) o).uuid) && this.type == ((TaskCenterInfoV6) o).type);
		return equal;
	}
	
	public TaskCenterInfoV6 clone() {
		// Copies each of the thirteen column fields into a fresh instance.
		TaskCenterInfoV6 centerInfo = new TaskCenterInfoV6();
		centerInfo.type = this.type;
		centerInfo.uuid = this.uuid;
		centerInfo.isAuto = this.isAuto;
		centerInfo.status = this.status;
		centerInfo.taskCount = this.taskCount;
		centerInfo.successCount = this.successCount;
		centerInfo.failedCount = this.failedCount;
		centerInfo.extra = this.extra;
		centerInfo.typeOpsState = this.typeOpsState;
		centerInfo.time = this.time;
		centerInfo.groupInfo = this.groupInfo;
		centerInfo.networkEnv = this.networkEnv;
		centerInfo.isUserPause = this.isUserPause;
		return centerInfo;
	}

	public TaskGroup group;

	@Column(name = "network_env")
	public int networkEnv;
}
