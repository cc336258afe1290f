package com.lenovo.leos.cloud.lcp.dao.vo;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;

public class TaskInfo implements Parcelable {
	public String  puid;
	public int     taskId;
	public String  trackEvent;
	public int     status;
	public String  extra;
	public String  uuid;
	public boolean isAuto;
	public String  group;
	public Bundle  params;
	
	public MessageCenter.HolderType holderType;
	public TaskHolder.TaskType   taskType;
	public int        result;

	public boolean equals(Object o){
		// Equal when the superclass says so, when both share a non-null puid and the same taskId,
		// or when the uuids match.
		boolean equal = super.equals(o) || (o instanceof TaskInfo && this.puid != null && this.puid.equals(((TaskInfo) o).puid) && this.taskId == (((TaskInfo) o).taskId))|| 
				(o instanceof TaskInfo&&this.uuid.equals(((TaskInfo) o).uuid));
		return equal;
	}
	public TaskInfo(){
		
	}
	
	protected TaskInfo(Parcel in) {
		puid       = in.readString();
		taskId     = in.readInt();
		trackEvent = in.readString();
		status     = in.readInt();
		extra      = in.readString();
		uuid       = in.readString();
		// isAuto travels as one byte, 1 for true and 0 for false.
		isAuto     = in.readByte()!=0;
		params     = in.readBundle(Bundle.class.getClassLoader());
		// Enums are sent as ints: holderType through its Index value and taskType through its
		// ordinal, rebuilt here by the matching lookups.
		holderType = MessageCenter.HolderType.getValue(in.readInt());
		taskType   = TaskHolder.TaskType.valueOf(in.readInt());
		result     = in.readInt();
		group      = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(puid);
		dest.writeInt(taskId);
		dest.writeString(trackEvent);
		dest.writeInt(status);
		dest.writeString(extra);
		dest.writeString(uuid);
		dest.writeByte((byte) (isAuto ? 1 : 0));
		dest.writeBundle(params);
		// holderType and taskType are dereferenced here, so both must be set before the object is
		// written.
		dest.writeInt(holderType.Index());
		dest.writeInt(taskType.ordinal());
		dest.writeInt(result);
		dest.writeString(group);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<TaskInfo> CREATOR = new Creator<TaskInfo>() {
		
		@Override
		public TaskInfo createFromParcel(Parcel in) {
			return new TaskInfo(in);
		}

		@Override
		public TaskInfo[] newArray(int size) {
			return new TaskInfo[size];
		}
	};
}
