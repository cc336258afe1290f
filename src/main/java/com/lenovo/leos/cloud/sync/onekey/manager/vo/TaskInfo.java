/*
 * Holds the state of one sync task (id, status, progress, result code, message and a finish
 * bundle) so it can be passed between components inside a Parcel. writeToParcel and CREATOR must
 * handle the fields in the same order. The task and lcptask references are not written to the
 * Parcel, so a copy read back from one has both set to null.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.vo;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.sync.common.task.Task;

import java.io.Serializable;

public class TaskInfo implements Parcelable, Serializable {

    private static final long serialVersionUID = -1550061972322330014L;

    public Task task;

    public LCPSyncAPI lcptask;

    public Bundle finishBundle;

    public String _id;

    public int status;

    public int progress;

    public int result;

    public String message;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here (id, status, progress, result, message, bundle) must match the read
        // order in createFromParcel, or the fields come back shifted.
        dest.writeString(_id);
        dest.writeInt(status);
        dest.writeInt(progress);
        dest.writeInt(result);
        dest.writeString(message);
        dest.writeBundle(finishBundle);
    }

    public static final Parcelable.Creator<TaskInfo> CREATOR = new Parcelable.Creator<TaskInfo>() {
        @Override
        public TaskInfo createFromParcel(Parcel source) {
            // Only the six parceled fields are restored, so task and lcptask stay null on the new
            // instance.
            TaskInfo info = new TaskInfo();
            info._id = source.readString();
            info.status = source.readInt();
            info.progress = source.readInt();
            info.result = source.readInt();
            info.message = source.readString();
            info.finishBundle = source.readBundle();
            return info;
        }

        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public String toString() {
        return "TaskInfo [_id=" + _id + ", task=" + task + ", status=" + status + ", progress=" + progress
                + ", result=" + result + ", message=" + message + ", finishBundle=" + finishBundle + "]";
    }
}
