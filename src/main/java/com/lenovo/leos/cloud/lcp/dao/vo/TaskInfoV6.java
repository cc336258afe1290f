package com.lenovo.leos.cloud.lcp.dao.vo;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.DBModel;

@Table(name = "task_info_v6")
public class TaskInfoV6 extends DBModel<TaskInfoV6> {
	@Column(name = "puid")
	public String puid;
	
	@Column(name = "uuid")
	public String uuid;

	@Column(name = "holder_type")
	public int holderType;

	@Column(name = "task_id")
	public int taskId;

	@Column(name = "track_event")
	public String trackEvent;

	@Column(name = "status")
	public int status;

	@Column(name = "extra")
	public String extra;

	/**
	 * Stored in the groupid column rather than a column named group.
	 */
	@Column(name = "groupid")
	public String group;

	@Column(name = "result")
	public int result;

	@Column(name = "type")
	public int type;
	
	public boolean equals(Object o){
		// && binds tighter than ||, so records match either on taskId plus a non-null equal puid,
		// or on a non-null equal uuid.
		boolean equal = super.equals(o) || (o instanceof TaskInfoV6 && this.taskId == ((TaskInfoV6) o).taskId && this.puid != null && this.puid.equals(((TaskInfoV6) o).puid)|| 
				(o instanceof TaskInfoV6&&this.uuid != null&&this.uuid.equals(((TaskInfoV6) o).uuid)));
		return equal;
	}

	public TaskInfoV6 clone() {
		// Copies all ten column fields into a new instance.
		TaskInfoV6 taskInfo = new TaskInfoV6();
		taskInfo.puid = this.puid;
		taskInfo.holderType = this.holderType;
		taskInfo.taskId = this.taskId;
		taskInfo.trackEvent = this.trackEvent;
		taskInfo.status = this.status;
		taskInfo.extra = this.extra;
		taskInfo.group = this.group;
		taskInfo.uuid = this.uuid;
		taskInfo.type = this.type;
		taskInfo.result = this.result;
		return taskInfo;
	}
}
